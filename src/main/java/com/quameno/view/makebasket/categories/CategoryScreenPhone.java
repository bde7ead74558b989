/*
 * Builds the phone version of the category screen as one horizontal strip. A vertical list of the
 * shown categories comes first, followed by one full-height card per category, and the strip is
 * shifted left so the list starts hidden. onCreate inflates the main view before calling the
 * parent, then measures the display, sizes the items, and adds the list before the cards, so the
 * list sits at the left end. Two touch listeners share the drag fields and mMoveStepNumber:
 * dragging a card either snaps the strip by one card or springs back, and the list decides for
 * each gesture between sliding sideways and scrolling vertically. A release with almost no
 * movement opens the products of the touched category, found through the view id.
 */
package com.quameno.view.makebasket.categories;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.CategorySetting;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.ImageUtils;
import com.quameno.util.Utils;
import com.quameno.view.customview.SafeImageView;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CategoryScreenPhone extends CategoryScreen {

	/**
	 * Drag distance in pixels that counts as a slide; setupView sets it to a quarter of the screen
	 * width. Shorter drags are undone on release.
	 */
	private int mLengthToSlide = 0;
	/**
	 * Drag distance in pixels below which a release counts as a tap; onCreate replaces it with the
	 * value from a dimension resource.
	 */
	private int mLengthToClick = 4;
	/**
	 * Width of one card and of the list panel, three quarters of the screen width. It is also the
	 * negative left margin that hides the list panel.
	 */
	private int mLengthOfCategories = 0;

	private LinearLayout mMainLiniarLayout;
	private LinearLayout mListLiniarLayout;
	private LayoutInflater mLayoutInflator;

	private ViewGroup.LayoutParams mLayoutParamsBigCategories = new ViewGroup.LayoutParams(
			0, 0);
	private ViewGroup.LayoutParams mLayoutParamsSmallCategories = new ViewGroup.LayoutParams(
			0, 0);
	/**
	 * Index of the card the strip is snapped to. A right slide raises it and a left slide lowers
	 * it, and it can reach -1, where the list panel is shown.
	 */
	private int mMoveStepNumber = 0;

	/**
	 * False when all list rows fit inside the panel; vertical list scrolling is then turned off.
	 */
	private boolean mCheckScroll = true;
	/**
	 * Room left to scroll the list in each direction while scrolling is enabled. Min is zero or
	 * negative and max is zero or positive, and max minus min stays equal to how far the rows
	 * overflow the panel.
	 */
	private int mScrollLengthMin = 0;
	private int mScrollLengthMax = 0;

	/**
	 * Net drag of the current gesture in pixels, positive when the finger moves left or up. Both
	 * listeners reset it on ACTION_DOWN.
	 */
	private int mMoveLength = 0;
	/**
	 * True in portrait; selects the cached image list and the card setup method used.
	 */
	private boolean mOrientation;
	// for list view
	private float mCurrentY = 0;
	/**
	 * Last raw pointer position, updated on every move so that each move scrolls only by the step
	 * since the previous event.
	 */
	private float mCurrentX = 0;
	/**
	 * Which axes the current list gesture may still drive; both stay true until the direction is
	 * decided.
	 */
	private boolean mMoveByX,mMoveByY;
	/**
	 * Becomes true once the finger has moved 5 px or more on either axis, after which the list
	 * gesture keeps to one direction.
	 */
	private boolean mCheckOrientation;
	/**
	 * Movement gathered before the direction is decided, replayed as a single scroll once it is.
	 */
	private float mMoveLengthByX,mMoveLengthByY;

	/**
	 * Rows actually added to the list panel, leaving out skipped categories; it bounds the card
	 * snapping and the list overflow.
	 */
	private int numberOfCategories = 0;
	// end for list view

	

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The locale is applied first so that the title string and every label below are resolved
		// in it.
		Utils.setLocale(this);

		// Needed before any touch arrives, because both listeners compare drags with it.
		mLengthToClick = lengthToClick();
		ActivityManager am = (ActivityManager) getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);

		Log.v("Test",
				"Large Memory Limit " + am.getLargeMemoryClass() + " MB");
		Log.v("Test", " Memory Limit  " + am.getMemoryClass() + " MB");
		try {

			// Reuses the object kept across a configuration change, so the chosen category and the
			// background thumbnail survive rotation; a new one is made on first launch.
			retainObject = (RetainObject) getLastNonConfigurationInstance();
			if (retainObject == null)
				retainObject = new RetainObject();

			// If no background is present, use the default one.
			if (retainObject.getThumbnailBackground() == null)
				retainObject
						.setThumbnailBackground(ImageUtils
								.getThumbnailFromResourceId(
										getResources(),
										R.drawable.categories_background1280x600,
										468, 158));

			// Inflate the main screen view.
			LayoutInflater mLayoutLIReference = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.title = this.getString(R.string.makebasket_categories_title);
			Log.d("TAG", "title: " + title);
			// mainView is assigned before super.onCreate, so it already exists when the parent's
			// setup runs.
			mainView = mLayoutLIReference.inflate(
					R.layout.makebasket_categories,
					(ViewGroup) findViewById(R.id.makebasket_categories));

			super.onCreate(savedInstanceState);

			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mOrientation = true;
			} else {
				mOrientation = false;
			}
			// Picks the cached category bitmaps stored for the current orientation.
			if (mOrientation) {
				categoryImageList = ApplicationMgr.getInstance()
						.getCategoryimages();
			} else {
				categoryImageList = ApplicationMgr.getInstance()
						.getCategoryimagesLand();
			}

			// Getting display dimensions.
			setupView();

			// Initializing Controls
			setupLayoutParams();
			// The list panel must be added before the cards so that it is the first child of the
			// strip, at its left end.
			setupCategoriesListView();
			if (mOrientation) {
				setupCategoriesView();
			} else {
				setupCategoriesViewLand();
			}

			super.setCategoryScreen(this);

			Log.e("selection", "current product before: "
					+ ApplicationMgr.getInstance().getCurrentProduct()
							.getDisplayName());
			ApplicationMgr.getInstance().renewCurrentProduct();
			Log.e("selection", "current product after: "
					+ ApplicationMgr.getInstance().getCurrentProduct()
							.getDisplayName());

			this.removeDialog(android.R.attr.cacheColorHint);

		} catch (Exception e) {

			// Any setup failure is rethrown unchecked, so the activity stops rather than showing a
			// half-built screen.
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}
	
	

	@Override
	protected void onStart() {
		super.onStart();
		
		View v;
		SafeImageView imgv;
        int svIndex;

        // Walks the strip from its last child backwards. svIndex counts down from the number of
        // configured categories, so no more images are requested than there are categories. The
        // list panel has no product image view, so it is passed over.
        svIndex = ApplicationMgr.getInstance().getConfigCategories().size() - 1;
        for (int j = mMainLiniarLayout.getChildCount() - 1; j > -1; j--) {
            imgv = (SafeImageView) mMainLiniarLayout.getChildAt(j).findViewById(R.id.makebasket_categories_product_image);
            if(imgv != null && svIndex > -1) {
	            // A card's view id is the category index given in setupCategoriesView, and
	            // categorySettingForIndex maps it back to its setting.
	            final int categoryId = mMainLiniarLayout.getChildAt(j).getId();
				CategorySetting cs = categorySettingForIndex(categoryId);

	            categoryNameList.indexOf(cs.getType());
	            String imgUri = "drawable://" + getResources().getIdentifier(cs.getImage(), "drawable", getPackageName());
	            ImageLoader.getInstance().displayImage(imgUri,imgv);
	            svIndex--;
            }
        }
	}
	
	

	@Override
	protected void onStop() {
		super.onStop();

		// Empties the bitmap cache and stores the empty list for both orientations.
		categoryImageList.clear();
		ApplicationMgr.getInstance().setCategoryimages(categoryImageList);
		ApplicationMgr.getInstance().setCategoryimagesLand(categoryImageList);
		
		SafeImageView imgv;

		// Clears the bitmaps from the card images while the screen is stopped; onStart loads them
		// again.
		for (int j = 0; j < mMainLiniarLayout.getChildCount(); j++) {
			imgv = (SafeImageView) mMainLiniarLayout.getChildAt(j).findViewById(R.id.makebasket_categories_product_image);
			if(imgv != null) {
				imgv.setImageBitmap(null);
			}
		}
	}

	private void setupLayoutParams() {
		// Both item types are three quarters of the screen wide, for example 1080 / 4 * 3 = 810
		// px. Cards use the full height minus the starred note's height. Rows use an integer dp
		// height scaled by density, so 60 at density 2.0 gives 120 px.
		mLayoutParamsBigCategories = new ViewGroup.LayoutParams(width / 4 * 3,
				height - getResources().getInteger(R.integer.starred_text_height));
		mLayoutParamsSmallCategories = new ViewGroup.LayoutParams(width / 4 * 3,
				(int) (getResources().getInteger(R.integer.category_list_item_height) * getResources().getDisplayMetrics().density));
	}

	private void setupView() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// The full display size drives every slide distance below.
		width = display.getWidth();
		height = display.getHeight();
		mLayoutInflator = this.getLayoutInflater();

		// With a width of 1080 the slide threshold is 270 px and a card is 810 px.
		mLengthToSlide = width / 4;
		mLengthOfCategories = width / 4 * 3;

		bussinessClass = new BussinessClass(this);

		mMainLiniarLayout = (LinearLayout) findViewById(R.id.main);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The negative margin equals the list panel's width, so at rest the list is fully off
		// screen and the first card starts at the left edge. Scrolling the strip by -810 reveals
		// the list.
		llp.setMargins(-mLengthOfCategories, 0, 0, 0);
		mMainLiniarLayout.setLayoutParams(llp);
		
		RelativeLayout mTitleViewLayout = (RelativeLayout) findViewById(R.id.title_view_layout);
		// Makes the title bar 10 px taller than its layout height.
		int oldHeight = mTitleViewLayout.getLayoutParams().height;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, oldHeight + 10);
		if (mTitleViewLayout != null) {
			mTitleViewLayout.setLayoutParams(layoutParams);
		}
		
		TextView mTitleView = (TextView) findViewById(R.id.title_view_text_view);
		if (mTitleView != null) {
			RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) mTitleView.getLayoutParams();
			Log.v("", "topMargin: " + lparams.topMargin + ", leftMargin: " + lparams.leftMargin);
			lparams.topMargin = lparams.topMargin + 5;
			// Moves the title right by 1/32 inch using the horizontal dpi; at 320 dpi that is 10
			// px.
			lparams.leftMargin = (int) (lparams.leftMargin + 0.03125 * getResources().getDisplayMetrics().xdpi);
			mTitleView.setLayoutParams(lparams);
			mTitleView.setTextColor(getResources().getColor(R.color.categoryview_title));
			mTitleView.setTypeface(Typeface.create("sans-serif-condensed",Typeface.NORMAL));
			mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.categoryview_title_size));
		}
		
		// The stretched background is added last, so it would cover the title bar's earlier
		// children. For that reason the title, the cart and the settings button are brought to the
		// front afterwards.
		SafeImageView mTitleBGView = new SafeImageView(this);
		RelativeLayout.LayoutParams bgLParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mTitleBGView.setLayoutParams(bgLParams);
		mTitleBGView.setImageResource(R.drawable.title_bg);
		mTitleBGView.setScaleType(ImageView.ScaleType.FIT_XY);
		mTitleViewLayout.addView(mTitleBGView);
		
		mTitleView.bringToFront();
		
		findViewById(R.id.title_view_shopping_cart).bringToFront();
		// The settings button is raised only on devices without a hardware menu key.
		if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
			findViewById(R.id.settingsBtn).bringToFront();
		}
		
		((TextView) findViewById(R.id.star_note)).setOnClickListener(shipmentClickListener);
	}

	private void setupCategoriesListView() {
		checkRetain();
		mListLiniarLayout = new LinearLayout(this);
		mListLiniarLayout.setOrientation(LinearLayout.VERTICAL);
		mListLiniarLayout.setLayoutParams(mLayoutParamsBigCategories);
		mListLiniarLayout.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.cat_bg_frame));

		numberOfCategories = 0;
		int index = 0;

		ArrayList<CategorySetting> cs = ApplicationMgr.getInstance()
				.getConfigCategories();
		// If the configuration is not loaded yet, it is read from the local file and fetched
		// again.
		if (cs == null) {
			Utils.readCategoryConfigLocalFile(this);
			cs = ApplicationMgr.getInstance().getConfigCategories();
		}
		for (CategorySetting c : cs) {
			// check Your saveyourmemories
			if (c.getType().equals("saveyourmemories")) {
				if (!enableSaveYourMemories())
					continue;
			} else {
				ArrayList<Product> prodList = bussinessClass
						.productList_GetProduct(c.getType());
				ArrayList<Product> productList = bussinessClass
						.productList_GetGroupProduct(prodList);
				if (productList.size() == 0)
				// no products in product list.
				{
					index++;
					continue;
				}
			}
			// A row's id is the same index its card gets in setupCategoriesView, so a tap on
			// either one opens the same category.
			mListLiniarLayout.addView(setupViewListViewItem(c, index));

			index++;
			numberOfCategories++;
		}
		// How far the rows overflow the panel: 10 rows of 120 px in a 1000 px panel leave 200 px
		// to scroll. A negative result means all rows fit.
		mScrollLengthMax = numberOfCategories
				* mLayoutParamsSmallCategories.height
				- mLayoutParamsBigCategories.height;

		if (mScrollLengthMax < 0) {
			mCheckScroll = false;
		}

		mMainLiniarLayout.addView(mListLiniarLayout);
	}

	/**
	 * Inflates one list row with the small layout params, sets the category index as its view id
	 * and attaches the list touch listener. The "from" word is used when the category has several
	 * prices and "for" otherwise.
	 */
	private View setupViewListViewItem(CategorySetting cs, int id) {

		View categoriesViewItem = null;
		TextView tv = null;
		// set onTouchlistenner
		categoriesViewItem = mLayoutInflator.inflate(
				R.layout.makebasket_categories_small_item, null);
		categoriesViewItem.setLayoutParams(mLayoutParamsSmallCategories);
		categoriesViewItem.setId(id);

		categoriesViewItem.setOnTouchListener(listViewOnTouchEvent);

		
		TextView categoriesTextName = (TextView) categoriesViewItem
				.findViewById(R.id.CategoriesTextName);
		TextView categoriesTextFrom = (TextView) categoriesViewItem
				.findViewById(R.id.CategoriesTextFrom);
		TextView categoriesTextPrice = (TextView) categoriesViewItem
				.findViewById(R.id.CategoriesTextPrice);

		categoriesTextPrice.setText(this.getPriceLabelString(cs.getType()));
		tv = categoriesTextFrom;
		if (bussinessClass.category_HasMultiplePrices(cs.getType())) {
			tv.setText(this.getString(R.string.makebasket_categories_from));
		} else {
			tv.setText(this.getString(R.string.makebasket_categories_for));
		}

		tv = categoriesTextName;
		tv.setText(cs.getTitle());
		
		return categoriesViewItem;
	}

	/**
	 * Appends one card per shown category after the list panel and rebuilds categoryNameList.
	 * Categories skipped for having no products still go into the name list, so its positions
	 * follow the card ids; a disabled saveyourmemories entry is left out of both.
	 */
	private void setupCategoriesView() {

		boolean createImages = false;
		if (categoryImageList.isEmpty())
			createImages = true;

		categoryNameList = new ArrayList<String>();
		int index = 0;
		for (CategorySetting c : ApplicationMgr.getInstance()
				.getConfigCategories()) {
			// check Your saveyourmemories
			if (c.getType().equals("saveyourmemories")) {
				if (!enableSaveYourMemories())
					continue;
			} else {
				ArrayList<Product> prodList = bussinessClass
						.productList_GetProduct(c.getType());
				ArrayList<Product> productList = bussinessClass
						.productList_GetGroupProduct(prodList);
				if (productList.size() == 0)
				// no products in product list.
				{
					index++;
					categoryNameList.add(c.getType());
					continue;
				}
			}
			mMainLiniarLayout
					.addView(stupCategoriesViewItem(c, index, createImages));

			index++;
			categoryNameList.add(c.getType());
		}

	}

	/**
	 * Same walk as the portrait method; onCreate chooses between the two by orientation.
	 */
	private void setupCategoriesViewLand() {

		boolean createImages = false;
		if (categoryImageList.isEmpty())
			createImages = true;

		categoryNameList = new ArrayList<String>();
		int index = 0;
		for (CategorySetting c : ApplicationMgr.getInstance()
				.getConfigCategories()) {
			// check Your saveyourmemories
			if (c.getType().equals("saveyourmemories")) {
				if (!enableSaveYourMemories())
					continue;
			} else {

				ArrayList<Product> prodList = bussinessClass
						.productList_GetProduct(c.getType());
				ArrayList<Product> productList = bussinessClass
						.productList_GetGroupProduct(prodList);
				if (productList.size() == 0)
				// no products in product list.
				{
					index++;
					categoryNameList.add(c.getType());
					continue;
				}
			}
			mMainLiniarLayout
					.addView(stupCategoriesViewItem(c, index, createImages));

			index++;
			categoryNameList.add(c.getType());
		}

	}

	/**
	 * With createImage it decodes the drawable named by the setting as a thumbnail at 267 and 387
	 * dp in portrait, or 468 and 158 dp in landscape, scaled to pixels (534 and 774 px at scale
	 * 2). It then appends the thumbnail to the cache and stores the cache for that orientation.
	 * Otherwise it returns the cached entry at position.
	 */
	private Bitmap setupCategoriesImage(boolean createImage, CategorySetting cs,
			int position) {

		if (mOrientation) {
			if (createImage) {
				Bitmap icon;
				float scale = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
				int id = getResources().getIdentifier(cs.getImage(),
						"drawable", this.getApplicationContext().getPackageName());
				icon = ImageUtils.getThumbnailFromResourceId(getResources(), id,
						(int) (267 * scale), (int) (387 * scale));
				System.gc();

				categoryImageList.add(icon);
				ApplicationMgr.getInstance().setCategoryimages(
						categoryImageList);

				return icon;
			} else {
				// The cache must hold an entry at position, or get throws
				// IndexOutOfBoundsException.
				return categoryImageList.get(position);
			}
		} else {
			if (createImage) {
				Bitmap icon;
				float scale = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
				int id = getResources().getIdentifier(cs.getImage(),
						"drawable", this.getApplicationContext().getPackageName());
				icon = ImageUtils.getThumbnailFromResourceId(getResources(), id,
						(int) (468 * scale), (int) (158 * scale));
				System.gc();

				categoryImageList.add(icon);
				ApplicationMgr.getInstance().setCategoryimagesLand(
						categoryImageList);

				return icon;
			} else {
				return categoryImageList.get(position);
			}
		}

	}

	/**
	 * Runs setupCategoriesImage for its caching effect; the returned bitmap is not used here.
	 */
	private void loadImage(CategorySetting cs, int position,
			boolean createImage) {
		setupCategoriesImage(createImage, cs, position);
	}

	/**
	 * Inflates one full-height card, gives it the category index as its id and the card touch
	 * listener, and fills in the name, price label, "from" or "for" word and description.
	 */
	private View stupCategoriesViewItem(CategorySetting cs, int pos,
			boolean createImages) {
		// set onTouchlistenner
		SafeImageView sv = null;
		TextView tv = null;
		View categoriesViewItem = null;
		categoriesViewItem = mLayoutInflator.inflate(
				R.layout.makebasket_categories_big_item, null);
		categoriesViewItem.setLayoutParams(mLayoutParamsBigCategories);
		categoriesViewItem.setOnTouchListener(categoriesOnTouchEvent);
		categoriesViewItem.setId(pos);

		sv = (SafeImageView) categoriesViewItem
				.findViewById(R.id.makebasket_categories_product_image);
		TextView tvName = (TextView) categoriesViewItem
				.findViewById(R.id.makebasket_categories_product_name_text);
		TextView tvFrom = (TextView) categoriesViewItem
				.findViewById(R.id.makebasket_categories_from_text);
		TextView tvPrice = (TextView) categoriesViewItem
				.findViewById(R.id.makebasket_categories_price_text);
		TextView tvDescription = (TextView) categoriesViewItem
				.findViewById(R.id.makebasket_categories_product_description_text);
		ImageButton ibInfo = (ImageButton) categoriesViewItem
				.findViewById(R.id.makebasket_categories_info_button);

		// process format string
		tv = tvPrice;
		tv.setText(this.getPriceLabelString(cs.getType()));

		tv = tvFrom;
		if (bussinessClass.category_HasMultiplePrices(cs.getType())) {
			tv.setText(this.getString(R.string.makebasket_categories_from));
		} else {
			tv.setText(this.getString(R.string.makebasket_categories_for));
		}

		tvName.setText(cs.getTitle());

		tv = tvDescription;
		tv.setText(cs.getDescription());
		

		// Hides the info button when the setting has no info URL. Otherwise its tag holds the
		// setting's position in the configuration list, which can differ from the view id when
		// entries were left out.
		if (cs.getInfoUrl() == null || cs.getInfoUrl().trim().equals(""))
			ibInfo.setVisibility(View.GONE);
		else
			ibInfo.setTag(ApplicationMgr.getInstance().getConfigCategories()
					.indexOf(cs));

		return categoriesViewItem;
	}

	/**
	 * Release shorter than the slide threshold: it scrolls back by the drag to undo it and records
	 * the card's id as the chosen category. If the drag was also shorter than the tap threshold,
	 * it opens that category's products.
	 */
	private void categoriesTouchEventBackup(int length, View v) {
		checkRetain();
		mMainLiniarLayout.scrollBy(-length, 0);
		retainObject.setCategoryIndex(v.getId());
		if (Math.abs(length) < mLengthToClick) {
			moveToProducts(retainObject.getCategoryIndex());
		}
	}

	/**
	 * Leftward drag past the threshold: it finishes the move to the next card. A normal step
	 * scrolls the rest of one card, so with 810 px cards and a 300 px drag it scrolls 510 more.
	 * From the second-to-last card it scrolls only 2*810-1080-300 = 240, which lines the last
	 * card's right edge up with the screen. On the last card it undoes the drag.
	 */
	private void categoriesTouchEventSlideRight(int length, View v) {

		if (mMoveStepNumber == (numberOfCategories - 2)) {

			mMoveStepNumber++;
			mMainLiniarLayout.scrollBy(2 * mLengthOfCategories - width
					- length, 0);
		} else if (mMoveStepNumber == (numberOfCategories - 1)) {

			mMainLiniarLayout.scrollBy(-length, 0);
		} else {

			mMoveStepNumber++;
			mMainLiniarLayout.scrollBy(mLengthOfCategories - length, 0);
		}
	}

	/**
	 * Rightward drag past the threshold (length negative): it moves back one card. From the last
	 * card it reverses the shorter final step, -540+300 = -240 with the numbers above; otherwise
	 * it scrolls -810+300 = -510. From the first card this reaches step -1 and shows the list
	 * panel.
	 */
	private void categoriesTouchEventSlideLeft(int length, View v) {

		if (mMoveStepNumber == (numberOfCategories - 1)) {
			mMainLiniarLayout.scrollBy(
					-(2 * mLengthOfCategories - width) - length, 0);
			mMoveStepNumber--;
		} else {
			mMoveStepNumber--;
			mMainLiniarLayout.scrollBy(-mLengthOfCategories - length, 0);
		}
	}

	/**
	 * Release of a sideways drag on the list. Short drags are undone and, when below the tap
	 * threshold, open the row's category. A leftward drag past the threshold moves on to the first
	 * card and raises the step back to 0. A rightward one is undone, since nothing lies left of
	 * the list.
	 */
	private void listviewTouchEventSlide(int mMoveLength, View v) {
		checkRetain();
		if (Math.abs(mMoveLength) < mLengthToSlide) {
			mMainLiniarLayout.scrollBy(-mMoveLength, 0);
			if (Math.abs(mMoveLength) < mLengthToClick) {
				retainObject.setCategoryIndex(v.getId());
				moveToProducts(retainObject.getCategoryIndex());
			}
		}

		if (mMoveLength >= mLengthToSlide) {
			mMoveStepNumber++;
			mMainLiniarLayout.scrollBy(mLengthOfCategories - mMoveLength, 0);
		}

		if (mMoveLength <= -mLengthToSlide) {
			mMainLiniarLayout.scrollBy(-mMoveLength, 0);
		}
	}

	/**
	 * Keeps the list inside its bounds after a vertical drag that has already been scrolled. If
	 * the drag went past the remaining room, it scrolls back the excess and sets that bound to
	 * zero; otherwise it moves both bounds by the drag. With max 200 and min 0, a 260 px drag
	 * scrolls back 60 and leaves min at -200 and max at 0.
	 */
	private void listviewTouchEventScroll(int mMoveLength, View v) {
		if (mMoveLength < 0) {
			if (mMoveLength < mScrollLengthMin) {
				mListLiniarLayout.scrollBy(0, -mMoveLength + mScrollLengthMin);
				mScrollLengthMax -= mScrollLengthMin;
				mScrollLengthMin = 0;

			} else {
				mScrollLengthMin -= mMoveLength;
				mScrollLengthMax -= mMoveLength;
			}
		} else {
			if (mMoveLength > mScrollLengthMax) {
				mListLiniarLayout.scrollBy(0, -mMoveLength + mScrollLengthMax);
				mScrollLengthMin -= mScrollLengthMax;
				mScrollLengthMax = 0;
			} else {
				mScrollLengthMin -= mMoveLength;
				mScrollLengthMax -= mMoveLength;
			}
		}
	}

	/**
	 * Drags the strip with the finger and leaves the snapping to ACTION_UP. The three release
	 * branches cover separate ranges around the slide threshold, so exactly one of them runs.
	 */
	private View.OnTouchListener categoriesOnTouchEvent = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mCurrentX = event.getRawX();
				mMoveLength = 0;
				break;
			case MotionEvent.ACTION_UP:
				if (Math.abs(mMoveLength) < mLengthToSlide) {
					categoriesTouchEventBackup(mMoveLength, v);
				}
				if (mMoveLength >= mLengthToSlide) {
					categoriesTouchEventSlideRight(mMoveLength, v);
				}
				if (mMoveLength <= -mLengthToSlide) {
					categoriesTouchEventSlideLeft(mMoveLength, v);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float x = event.getRawX();
				// Casting each coordinate before subtracting keeps the summed length equal to the
				// pixels actually scrolled.
				mMoveLength += (int) mCurrentX - (int) x;
				mMainLiniarLayout.scrollBy((int) mCurrentX - (int) x, 0);
				mCurrentX = x;
				break;
			}
			// Consuming every event keeps the move and up events of the gesture coming to this
			// view.
			return true;
		}

	};

	/**
	 * Decides the axis for each gesture: movement is only gathered until 5 px, then the larger
	 * axis wins and the gathered amount is replayed. Later moves follow only the chosen axis.
	 */
	private View.OnTouchListener listViewOnTouchEvent = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			float currentX, currentY;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mCurrentX = event.getRawX();
				mCurrentY = event.getRawY();
				mMoveLength = 0;
				mMoveByX = true;
				mMoveByY = true;
				mCheckOrientation = false;
				mMoveLengthByX = 0;
				mMoveLengthByY = 0;
				break;
			case MotionEvent.ACTION_UP:
				if (mMoveByX) {
					listviewTouchEventSlide(mMoveLength, v);
				}
				// If the direction was never decided, both flags are still true, so a tap runs the
				// slide handler, which opens the category, and then a zero-length scroll that
				// leaves the bounds as they are.
				if (mMoveByY&&mCheckScroll) {
					listviewTouchEventScroll(mMoveLength, v);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				currentX = event.getRawX();
				currentY = event.getRawY();

				if (mCheckOrientation) {
					if (mMoveByX && mMoveByY) {

						// A vertical win scrolls the list unless all rows fit; in that case both
						// flags end false and the gesture does nothing more. A horizontal win
						// slides the strip.
						if ((Math.abs(currentY - mCurrentY)) > (Math
								.abs(currentX - mCurrentX))) {
							mMoveByX = false;
							mMoveByY = true;
							if (mCheckScroll) {
								mMoveLength += (int) mMoveLengthByY;
								mListLiniarLayout.scrollBy(0,
										(int) mMoveLengthByY);
							} else
								mMoveByY = false;
						} else {
							mMoveByX = true;
							mMoveByY = false;
							mMoveLength += (int) mMoveLengthByX;
							mMainLiniarLayout
									.scrollBy((int) mMoveLengthByX, 0);

						}
					} else {
						// Once the axis is decided, only that axis follows the finger.
						if (mMoveByX) {
							mMoveLength += (int) mCurrentX - (int)currentX;
							mMainLiniarLayout.scrollBy((int) mCurrentX - (int)currentX, 0);
						}
						if (mMoveByY) {
							mMoveLength += (int) mCurrentY - (int)currentY;
							mListLiniarLayout.scrollBy(0,(int) mCurrentY - (int)currentY);
						}
					}

				} else {
					// Nothing is scrolled until either axis gathers 5 px, so a small jitter during
					// a tap moves nothing.
					if ((Math.abs(mMoveLengthByX) < 5)
							&& (Math.abs(mMoveLengthByY) < 5)) {
						mMoveLengthByX += mCurrentX - currentX;
						mMoveLengthByY += mCurrentY - currentY;
					} else {
						mCheckOrientation = true;
					}

				}
				mCurrentX = currentX;
				mCurrentY = currentY;
				break;
			}

			return true;
		}

	};

	/**
	 * getDimension already returns pixels; the value is rounded to the nearest whole pixel.
	 */
	private int lengthToClick() {
		return Math.round(getResources().getDimension(
				R.dimen.smartphone_categories_length_to_click));
	}
}
