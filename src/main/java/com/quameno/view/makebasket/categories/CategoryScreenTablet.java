/*
 * Shows the basket categories as a grid split into pages of six, with page dots and swipes between
 * pages. onCreate measures the display, sizes the cells, runs setupCategoriesView() over the
 * configured categories to record which names fall on page one or two, rebuilds the grid with page
 * one only, and creates the dots from the count stored in retainObject. onStart fills each visible
 * item's image and onStop clears them. A swipe flips mIsPageOne, rebuilds the grid for the other
 * page and calls onStart again; a tap or long press on an item opens products for the index its
 * touch listener stored.
 */
package com.quameno.view.makebasket.categories;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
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

/**
 * Fields such as width, height, retainObject, categoryImageList, categoryNameList, bussinessClass
 * and mainView are inherited from CategoryScreen; this class fills and reads them.
 */
public class CategoryScreenTablet extends CategoryScreen {

    /**
     * Loads the category images into the displayed items
     */
    @Override
    protected void onStart() {
	super.onStart();
	ArrayList<CategorySetting> categories = ApplicationMgr.getInstance().getConfigCategories();
	// When ApplicationMgr holds no categories yet, the local config file is parsed and the list is
	// fetched again.
	if (categories == null) {
	    Utils.readCategoryConfigLocalFile(this);
	    categories = ApplicationMgr.getInstance().getConfigCategories();
	}
	ArrayList<CategorySetting> pageCategoryList = new ArrayList<CategorySetting>();

	// With more than six categories, page one covers indices 0 to 5 and page two covers 6 to the
	// last, so eight categories put indices 6 and 7 on page two. With six or fewer the list stays
	// empty.
	int maxLocation = 5;
	int firstLocation = 6;
	if (categories.size() > 6) {

	    maxLocation = categories.size() - 1;
	    firstLocation = 6;
	    if (mIsPageOne) {
		maxLocation = 5;
		firstLocation = 0;
	    }
	    for (int i = firstLocation; i <= maxLocation; i++) {
		pageCategoryList.add(categories.get(i));
	    }

	}

	for (int i = 0; i < mMainLiniarLayout.getChildCount(); i++) {
	    LinearLayout pairOfViewLayout = (LinearLayout) mMainLiniarLayout.getChildAt(i);
	    if (pairOfViewLayout != null) {
		for (int k = 0; k < pairOfViewLayout.getChildCount(); k++) {
		    SafeImageView loadImage = (SafeImageView) pairOfViewLayout.getChildAt(k).findViewById(
			    R.id.makebasket_categories_product_image);
		    if (loadImage != null) {
			CategorySetting cat = categorySettingForIndex(pairOfViewLayout.getChildAt(k).getId());
			// getIdentifier returns 0 when no drawable has that name.
			int resID = getResources().getIdentifier(cat.getImage(), "drawable", getPackageName());
			final String slideshowImageUri = "drawable://" + resID;
			ImageLoader.getInstance().displayImage(slideshowImageUri, loadImage);
		    }
		}
	    }
	}

    }

    /**
     * clearBitmaps from categories
     */
    @Override
    protected void onStop() {
	super.onStop();

	// Empties the shared image list and stores the emptied list back in ApplicationMgr, where
	// onCreate reads it on the next creation.
	categoryImageList.clear();
	ApplicationMgr.getInstance().setCategoryimages(categoryImageList);

	// Clears the bitmap from each item's image view in every row, so the views drop their images
	// while the screen is stopped.
	for (int i = 0; i < mMainLiniarLayout.getChildCount(); i++) {
	    LinearLayout pairOfViewLayout = (LinearLayout) mMainLiniarLayout.getChildAt(i);
	    if (pairOfViewLayout != null) {
		for (int k = 0; k < pairOfViewLayout.getChildCount(); k++) {
		    SafeImageView loadImage = (SafeImageView) pairOfViewLayout.getChildAt(k).findViewById(
			    R.id.makebasket_categories_product_image);
		    if (loadImage != null)
			loadImage.setImageBitmap(null);
		}
	    }

	    SafeImageView loadImage = (SafeImageView) mMainLiniarLayout.getChildAt(i).findViewById(
		    R.id.makebasket_categories_product_image);
	    if (loadImage != null)
		loadImage.setImageBitmap(null);
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// Runs before any resource is read below.
	Utils.setLocale(this);

	// Reuses the RetainObject handed over from the previous instance across a configuration
	// change, or starts a new one when there is none.
	retainObject = (RetainObject) getLastNonConfigurationInstance();
	if (retainObject == null) {
	    retainObject = new RetainObject();
	}

	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

	// title and mainView are assigned before super.onCreate, so they are already set when the
	// superclass's onCreate runs.
	title = getResources().getString(R.string.makebasket_categories_title);
	mainView = inflater.inflate(R.layout.makebasket_categories, (ViewGroup) findViewById(R.id.makebasket_categories));

	super.onCreate(savedInstanceState);

	// Touches on the page background store that view's id as the category index and feed the page
	// gesture listener, which acts only on swipes.
	final GestureDetector myGesture = new GestureDetector(CategoryScreenTablet.this, pageGestureListener);
	mainView.setOnTouchListener(new View.OnTouchListener() {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		retainObject.setCategoryIndex(v.getId());
		return myGesture.onTouchEvent(event);
	    }
	});

	// Must be read before the grid is built, because setupCategoriesView checks it for emptiness
	// and setupCategoriesImage appends to it.
	categoryImageList = ApplicationMgr.getInstance().getCategoryimages();

	// Order matters: setupView sets width, height, the inflater, the business object and the grid
	// container; setupLayoutParams needs width and height; setupCategoriesView() needs all of
	// these and fills mPageOne and mPageTwo; setupCategoriesView(1) reads those lists to keep page
	// one only.
	setupView();
	setupLayoutParams();
	setupCategoriesView();
	setupCategoriesView(1);

	super.setCategoryScreen(this);
	ApplicationMgr.getInstance().renewCurrentProduct();
	// Runs last because it reads the category count that setupCategoriesView() stored in
	// retainObject.
	setupDots();
    }

    /**
     * Method override for opening correctly open menu from actionBar (3dots
     * available only on small or normal
     * screen layout size)
     */
    @Override
    public void openOptionsMenu() {
	Configuration config = getResources().getConfiguration();
	// For sizes above LARGE, the whole screenLayout value is replaced by LARGE only for the
	// duration of the super call. The original value, including its non-size bits, is then written
	// back.
	if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
	    int originalScreenLayout = config.screenLayout;

	    config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	    super.openOptionsMenu();
	    config.screenLayout = originalScreenLayout;
	} else
	    super.openOptionsMenu();
    }

    /**
     * Vertical container holding one horizontal LinearLayout per grid row; each row holds the item
     * views.
     */
    private LinearLayout mMainLiniarLayout;
    /**
     * Held by this screen instance only. Each setupDots call replaces it.
     */
    private SafeImageView[] mDotsImg;
    private LinearLayout mDotsLayout;
    /**
     * Number of pages, ceil(categories / 6). Swiping only changes pages when this is above 1.
     */
    private int mDotsCount;

    /**
     * Both start as 0 by 0 and are replaced by setupLayoutParams. The vertical set is for portrait
     * (two columns, three rows) and the horizontal set is for landscape (three columns, two rows).
     */
    private ViewGroup.LayoutParams mLayoutParamsVerticalCategories = new ViewGroup.LayoutParams(0, 0);
    private ViewGroup.LayoutParams mLayoutParamsHorizontalCategories = new ViewGroup.LayoutParams(0, 0);

    private LayoutInflater mLayoutInflater;

    /**
     * True while the grid shows page one. A swipe only switches when this flag shows that the
     * target page is not already displayed.
     */
    private boolean mIsPageOne = true;

    /**
     * Method that sets selected page image at position image position in the
     * dots array
     * 
     * @param positionImage
     */
    private void setSelectedDotImage(int positionImage) {

	// With two pages the array holds three views: dot, arrow, dot. Position 0 lights the first dot
	// with a right arrow; any other position lights the third view with a left arrow, so position
	// 1 maps to index 2.
	if (mDotsCount == 2) {
	    if (positionImage == 0) {
		mDotsImg[0].setImageDrawable(getResources().getDrawable(R.drawable.page_control_selected));
		mDotsImg[1].setImageDrawable(getResources().getDrawable(R.drawable.page_control_arrow_right));
		mDotsImg[2].setImageDrawable(getResources().getDrawable(R.drawable.page_control_deselected));

	    } else {
		mDotsImg[0].setImageDrawable(getResources().getDrawable(R.drawable.page_control_deselected));
		mDotsImg[1].setImageDrawable(getResources().getDrawable(R.drawable.page_control_arrow_left));
		mDotsImg[2].setImageDrawable(getResources().getDrawable(R.drawable.page_control_selected));
	    }
	} else {
	    // With other counts every dot is reset and only the one at positionImage is lit, so
	    // positionImage must be below mDotsCount and mDotsImg must exist. Callers only reach here
	    // when mDotsCount is above 1.
	    for (int i = 0; i < mDotsCount; i++) {
		mDotsImg[i].setImageDrawable(getResources().getDrawable(R.drawable.page_control_deselected));
	    }
	    mDotsImg[positionImage].setImageDrawable(getResources().getDrawable(R.drawable.page_control_selected));
	}

    }

    /**
     * Method that creates the page dots and adds them to the dots layout.
     * Depends of number of categories
     */
    private void setupDots() {
	mDotsLayout = (LinearLayout) findViewById(R.id.image_count);
	// Eight categories give ceil(8/6.0) = 2 and thirteen give 3. Six or fewer give 1, or 0 when
	// there are none, and then neither branch below runs and no dot views are added.
	mDotsCount = (int) Math.ceil(retainObject.getCategoriesNumber() / (float) 6);
	if (mDotsCount == 2) {
	    mDotsImg = new SafeImageView[mDotsCount + 1];
	    // padding is 20 dp in pixels and serves as each dot's width and height; at density 2.0 a
	    // dot is 40 by 40 px and the arrow 48 by 40 px.
	    int padding = (int) (20 * getResources().getDisplayMetrics().density);

	    mDotsImg[0] = new SafeImageView(this);
	    mDotsImg[0].setImageDrawable(getResources().getDrawable(R.drawable.page_control_deselected));
	    mDotsImg[0].setLayoutParams(new LinearLayout.LayoutParams(padding, padding));
	    mDotsImg[0].setPadding(2, 0, 2, 0);
	    mDotsLayout.addView(mDotsImg[0]);

	    mDotsImg[1] = new SafeImageView(this);
	    mDotsImg[1].setImageDrawable(getResources().getDrawable(R.drawable.page_control_arrow_right));
	    mDotsImg[1].setLayoutParams(new LinearLayout.LayoutParams( (int) (padding * 1.2), padding));
	    mDotsImg[1].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    mDotsLayout.addView(mDotsImg[1]);

	    mDotsImg[2] = new SafeImageView(this);
	    mDotsImg[2].setImageDrawable(getResources().getDrawable(R.drawable.page_control_deselected));
	    mDotsImg[2].setLayoutParams(new LinearLayout.LayoutParams(padding, padding));
	    mDotsImg[2].setPadding(2, 0, 2, 0);
	    mDotsLayout.addView(mDotsImg[2]);

	    setSelectedDotImage(0);
	}

	if (mDotsCount > 2) {
	    mDotsImg = new SafeImageView[mDotsCount];
	    int padding = (int) (20 * getResources().getDisplayMetrics().density);

	    for (int i = 0; i < mDotsCount; i++) {
		mDotsImg[i] = new SafeImageView(this);
		mDotsImg[i].setImageDrawable(getResources().getDrawable(R.drawable.page_control_deselected));
		mDotsImg[i].setLayoutParams(new LinearLayout.LayoutParams(padding, padding));
		mDotsImg[i].setPadding(2, 0, 2, 0);
		mDotsLayout.addView(mDotsImg[i]);
	    }
	    setSelectedDotImage(0);
	}
    }

    private void setupLayoutParams() {
	final int heightDiffPortrait = getResources().getInteger(R.integer.heightDiffPortrait);
	final int heightDiffLandscape = getResources().getInteger(R.integer.heightDiffLandscape);

	// The height allowances come from integer resources in dp and are converted to pixels by
	// multiplying with density.
	int convertedHeightDiffPortrait = (int) (heightDiffPortrait * getResources().getDisplayMetrics().density);
	int convertedHeightDiffLandscape = (int) (heightDiffLandscape * getResources().getDisplayMetrics().density);

	// Portrait uses two cells across and three down. With width 800, height 1280, density 1.5 and
	// a portrait allowance of 100, the allowance is 150 px and each cell is (800-2)/2 = 399 by
	// (1280-150)/3 = 376 px.
	mLayoutParamsVerticalCategories = new ViewGroup.LayoutParams((width - 2) / 2, (height - convertedHeightDiffPortrait) / 3);

	// Landscape uses three cells across and two down, so both shapes show six cells, one page.
	mLayoutParamsHorizontalCategories = new ViewGroup.LayoutParams((width - 1) / 3, (height - convertedHeightDiffLandscape) / 2);
    }

    @SuppressWarnings("deprecation")
    private void setupView() {
	// The deprecated Display getters give the display size in pixels once, at creation; grid shape
	// and cell size are both decided from these two values.
	Display display = ( (WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	width = display.getWidth();
	height = display.getHeight();

	mLayoutInflater = getLayoutInflater();
	bussinessClass = new BussinessClass(this);

	mMainLiniarLayout = (LinearLayout) findViewById(R.id.main);
	mMainLiniarLayout.setOrientation(LinearLayout.VERTICAL);

	// title
	RelativeLayout titleViewLayout = (RelativeLayout) findViewById(R.id.title_view_layout);

	// Keeps the title layout's own height and stretches it to the parent's width.
	LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleViewLayout.getLayoutParams().height);
	if (titleViewLayout != null) {
	    titleViewLayout.setLayoutParams(parentLayoutParams);
	}

	TextView titleViewTextView = (TextView) findViewById(R.id.title_view_text_view);

	if (titleViewTextView != null) {
	    RelativeLayout.LayoutParams titleViewParentLayoutParams = (RelativeLayout.LayoutParams) titleViewTextView.getLayoutParams();

	    titleViewParentLayoutParams.topMargin += 0;
	    // xdpi is pixels per inch, so this adds 0.01875 inch of left margin; at xdpi 320 that is 6
	    // px, truncated to an int by the compound assignment.
	    titleViewParentLayoutParams.leftMargin += 0.01875 * getResources().getDisplayMetrics().xdpi;
	    titleViewTextView.setLayoutParams(titleViewParentLayoutParams);

	    titleViewTextView.setTextColor(getResources().getColor(R.color.categoryview_title));
	    titleViewTextView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

	    titleViewTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

	}

	// A full-size title background is added as the last child, which draws above the earlier ones,
	// so the text, cart and settings button are brought to the front afterwards.
	SafeImageView background = new SafeImageView(this);
	RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	background.setLayoutParams(backgroundLayoutParams);

	background.setImageResource(R.drawable.title_bg);

	background.setScaleType(ImageView.ScaleType.FIT_XY);

	titleViewLayout.addView(background);

	titleViewTextView.bringToFront();

	findViewById(R.id.title_view_shopping_cart).bringToFront();

	ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
	// bring settings button to front only if the device has no hardware menu key.
	if (!viewConfiguration.hasPermanentMenuKey()) {

	    findViewById(R.id.settingsBtn).bringToFront();
	}

	TextView starNote = (TextView) findViewById(R.id.star_note);
	starNote.setOnClickListener(this.shipmentClickListener);
    }

    /**
     * Names of the categories placed on page one (the first six placed) and page two (the rest).
     * They are filled by setupCategoriesView() and matched by name in setupCategoriesView(int).
     */
    private ArrayList<String> mPageOne = new ArrayList<String>();
    private ArrayList<String> mPageTwo = new ArrayList<String>();

    /**
     * Builds the full grid once over all configured categories and records page membership. A
     * saveyourmemories category is placed only when enableSaveYourMemories() allows it; any other
     * category is placed only when its grouped product list is non-empty.
     */
    private void setupCategoriesView() {

	final boolean isEmpty = categoryImageList.isEmpty();

	ViewGroup.LayoutParams layoutParams = null;
	int itemsInRow = 0;

	// Landscape when width exceeds height; a square display counts as portrait.
	if (width > height) {
	    layoutParams = mLayoutParamsHorizontalCategories;
	    itemsInRow = 3;
	} else {
	    layoutParams = mLayoutParamsVerticalCategories;
	    itemsInRow = 2;
	}

	// Gets one type per index; each placed view's id equals the index of its type in this list.
	categoryNameList = new ArrayList<String>();
	ArrayList<CategorySetting> categories = ApplicationMgr.getInstance().getConfigCategories();

	if (categories == null) {
	    Utils.readCategoryConfigLocalFile(this);
	    categories = ApplicationMgr.getInstance().getConfigCategories();
	}

	LinearLayout pairOfViewsLayout = null;
	int itemNumber = 0;
	int maxItemPerRow = 0;

	// maxItemPerRow counts the views in the current row. At 0, or at the row limit, a new
	// horizontal row is started and added to the grid; in portrait, categories A, B and C give
	// rows [A, B] and [C].
	for (CategorySetting cat : categories) {
	    if (cat.getType().equals("saveyourmemories")) {
		if (enableSaveYourMemories()) {

		    if (maxItemPerRow < itemsInRow && maxItemPerRow != 0) {

			pairOfViewsLayout.addView(setupCategoriesViewItem(cat, itemNumber, isEmpty, layoutParams));

			// The first six placed categories go to page one and later ones go to page two.
			if (mPageOne.size() < 6) {
			    mPageOne.add(cat.getName());
			} else {
			    mPageTwo.add(cat.getName());
			}
			maxItemPerRow++;
		    } else {

			pairOfViewsLayout = new LinearLayout(getApplicationContext());
			pairOfViewsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			pairOfViewsLayout.setOrientation(LinearLayout.HORIZONTAL);
			pairOfViewsLayout.addView(setupCategoriesViewItem(cat, itemNumber, isEmpty, layoutParams));
			if (mPageOne.size() < 6) {
			    mPageOne.add(cat.getName());
			} else {
			    mPageTwo.add(cat.getName());
			}
			mMainLiniarLayout.addView(pairOfViewsLayout);

			maxItemPerRow = 1;
		    }

		    itemNumber++;

		    categoryNameList.add(cat.getType());
		}
	    } else {

		// The category's products are grouped. With no groups it gets no view, but its index and
		// type are still taken and its image is still loaded, so later ids stay aligned with
		// categoryNameList.
		ArrayList<Product> grids = bussinessClass.productList_GetProduct(cat.getType());
		ArrayList<Product> rows = bussinessClass.productList_GetGroupProduct(grids);

		if (rows.size() == 0) {
		    itemNumber++;
		    categoryNameList.add(cat.getType());
		    loadImage(cat, itemNumber, isEmpty);
		    continue;
		}

		if (maxItemPerRow < itemsInRow && maxItemPerRow != 0) {

		    pairOfViewsLayout.addView(setupCategoriesViewItem(cat, itemNumber, isEmpty, layoutParams));

		    if (mPageOne.size() < 6) {
			mPageOne.add(cat.getName());
		    } else {
			mPageTwo.add(cat.getName());
		    }
		    maxItemPerRow++;
		} else {

		    pairOfViewsLayout = new LinearLayout(getApplicationContext());
		    pairOfViewsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    pairOfViewsLayout.setOrientation(LinearLayout.HORIZONTAL);
		    pairOfViewsLayout.addView(setupCategoriesViewItem(cat, itemNumber, isEmpty, layoutParams));

		    if (mPageOne.size() < 6) {
			mPageOne.add(cat.getName());
		    } else {
			mPageTwo.add(cat.getName());
		    }
		    mMainLiniarLayout.addView(pairOfViewsLayout);

		    maxItemPerRow = 1;
		}

		itemNumber++;

		categoryNameList.add(cat.getType());
	    }
	}

	// Only placed categories are counted; setupDots divides this total by six.
	retainObject.setCategoriesNumber(mPageOne.size() + mPageTwo.size());
    }

    /**
     * Rebuilds the grid with only the categories named on the given page, 1 or 2. Any other value
     * leaves the grid and categoryNameList empty.
     */
    private void setupCategoriesView(int position) {
	if (mMainLiniarLayout.getChildCount() != 0) {
	    // Old rows are dropped without a layout request, and mainView is then invalidated so it
	    // redraws.
	    mMainLiniarLayout.removeAllViewsInLayout();
	    mainView.invalidate();

	}

	final boolean isEmpty = categoryImageList.isEmpty();

	ViewGroup.LayoutParams layoutParams = null;
	int itemsInRow = 0;

	if (width > height) {
	    layoutParams = mLayoutParamsHorizontalCategories;
	    itemsInRow = 3;
	} else {
	    layoutParams = mLayoutParamsVerticalCategories;
	    itemsInRow = 2;
	}

	categoryNameList = new ArrayList<String>();
	ArrayList<CategorySetting> categories = ApplicationMgr.getInstance().getConfigCategories();

	LinearLayout pairOfViewsLayout = null;
	// itemNumber restarts at 0, so ids and categoryNameList positions are local to the page shown;
	// on page two the first item has id 0.
	int itemNumber = 0;
	int maxItemPerRow = 0;

	for (CategorySetting cat : categories) {
	    // Page membership is decided by category name.
	    if (position == 1 && mPageOne.contains(cat.getName())) {

		if (cat.getType().equals("saveyourmemories")) {
		    if (enableSaveYourMemories()) {

			if (maxItemPerRow < itemsInRow && maxItemPerRow != 0) {

			    pairOfViewsLayout.addView(setupCategoriesViewItem(cat, itemNumber, isEmpty, layoutParams));

			    maxItemPerRow++;
			} else {

			    pairOfViewsLayout = new LinearLayout(getApplicationContext());
			    pairOfViewsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			    pairOfViewsLayout.setOrientation(LinearLayout.HORIZONTAL);
			    pairOfViewsLayout.addView(setupCategoriesViewItem(cat, itemNumber, isEmpty, layoutParams));

			    mMainLiniarLayout.addView(pairOfViewsLayout);

			    maxItemPerRow = 1;
			}

			itemNumber++;

			categoryNameList.add(cat.getType());
		    }
		} else {
		    ArrayList<Product> grids = bussinessClass.productList_GetProduct(cat.getType());
		    ArrayList<Product> rows = bussinessClass.productList_GetGroupProduct(grids);

		    if (rows.size() == 0) {
			itemNumber++;
			categoryNameList.add(cat.getType());
			loadImage(cat, itemNumber, isEmpty);
			continue;
		    }

		    if (maxItemPerRow < itemsInRow && maxItemPerRow != 0) {

			pairOfViewsLayout.addView(setupCategoriesViewItem(cat, itemNumber, isEmpty, layoutParams));

			maxItemPerRow++;
		    } else {

			pairOfViewsLayout = new LinearLayout(getApplicationContext());
			pairOfViewsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			pairOfViewsLayout.setOrientation(LinearLayout.HORIZONTAL);
			pairOfViewsLayout.addView(setupCategoriesViewItem(cat, itemNumber, isEmpty, layoutParams));

			mMainLiniarLayout.addView(pairOfViewsLayout);

			maxItemPerRow = 1;
		    }

		    itemNumber++;

		    categoryNameList.add(cat.getType());
		}

	    } else if (position == 2 && mPageTwo.contains(cat.getName())) {
		if (cat.getType().equals("saveyourmemories")) {
		    if (enableSaveYourMemories()) {

			if (maxItemPerRow < itemsInRow && maxItemPerRow != 0) {

			    pairOfViewsLayout.addView(setupCategoriesViewItem(cat, itemNumber, isEmpty, layoutParams));

			    maxItemPerRow++;
			} else {

			    pairOfViewsLayout = new LinearLayout(getApplicationContext());
			    pairOfViewsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			    pairOfViewsLayout.setOrientation(LinearLayout.HORIZONTAL);
			    pairOfViewsLayout.addView(setupCategoriesViewItem(cat, itemNumber, isEmpty, layoutParams));

			    mMainLiniarLayout.addView(pairOfViewsLayout);

			    maxItemPerRow = 1;
			}

			itemNumber++;

			categoryNameList.add(cat.getType());
		    }
		    // A saveyourmemories category never reaches the product lookup below, whether or not
		    // it was placed.
		    continue;
		}
		ArrayList<Product> grids = bussinessClass.productList_GetProduct(cat.getType());
		ArrayList<Product> rows = bussinessClass.productList_GetGroupProduct(grids);

		if (rows.size() == 0) {
		    itemNumber++;
		    categoryNameList.add(cat.getType());
		    loadImage(cat, itemNumber, isEmpty);
		    continue;
		}

		if (maxItemPerRow < itemsInRow && maxItemPerRow != 0) {

		    pairOfViewsLayout.addView(setupCategoriesViewItem(cat, itemNumber, isEmpty, layoutParams));

		    maxItemPerRow++;
		} else {

		    pairOfViewsLayout = new LinearLayout(getApplicationContext());
		    pairOfViewsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    pairOfViewsLayout.setOrientation(LinearLayout.HORIZONTAL);
		    pairOfViewsLayout.addView(setupCategoriesViewItem(cat, itemNumber, isEmpty, layoutParams));

		    mMainLiniarLayout.addView(pairOfViewsLayout);

		    maxItemPerRow = 1;
		}

		itemNumber++;

		categoryNameList.add(cat.getType());

	    } else {
		continue;
	    }
	}
    }

    private Bitmap setupCategoriesImage(boolean isEmpty, CategorySetting cat, int id) {
	Bitmap image;

	// scale is the pixel size of 1 dp, so the thumbnail target is 423 by 220 dp; at density 2.0
	// that is 846 by 440 px.
	float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

	int imageID = getResources().getIdentifier(cat.getImage(), "drawable", getApplicationContext().getPackageName());

	image = ImageUtils.getThumbnailFromResourceId(getResources(), imageID, (int) (423 * scale), (int) (220 * scale));

	System.gc();

	// Each call appends one bitmap and stores the whole list in ApplicationMgr; onCreate reads
	// that list back and onStop empties it.
	categoryImageList.add(image);

	ApplicationMgr.getInstance().setCategoryimages(categoryImageList);

	return image;
    }

    private void loadImage(CategorySetting cat, int id, boolean isEmpty) {
	// The returned bitmap is not used here; only the append to the shared list matters.
	setupCategoriesImage(isEmpty, cat, id);
    }

    private View setupCategoriesViewItem(final CategorySetting cat, int productId, final boolean isEmpty,
	    ViewGroup.LayoutParams layoutParams) {

	// Inflated without a parent so the caller can add it to a row. Every item in one build shares
	// the same LayoutParams object.
	View item = mLayoutInflater.inflate(R.layout.makebasket_categories_item, null);
	item.setLayoutParams(layoutParams);

	final GestureDetector myGesture = new GestureDetector(CategoryScreenTablet.this, itemGestureListener);
	// Each touch first records this item's id as the category index, so the item gesture
	// listener's tap or long press opens the touched category.
	item.setOnTouchListener(new View.OnTouchListener() {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		retainObject.setCategoryIndex(v.getId());
		return myGesture.onTouchEvent(event);
	    }
	});

	item.setId(productId);

	TextView productName = (TextView) item.findViewById(R.id.makebasket_categories_product_name_text);
	TextView priceFromLabel = (TextView) item.findViewById(R.id.makebasket_categories_from_text);
	TextView priceLabel = (TextView) item.findViewById(R.id.makebasket_categories_price_text);
	TextView productDescription = (TextView) item.findViewById(R.id.makebasket_categories_product_description_text);
	ImageButton infoButton = (ImageButton) item.findViewById(R.id.makebasket_categories_info_button);

	// The price text comes from the superclass by category type. The prefix is the "from" string
	// when the category has several prices and the "for" string otherwise.
	priceLabel.setText(getPriceLabelString(cat.getType()));

	if (bussinessClass.category_HasMultiplePrices(cat.getType())) {
	    priceFromLabel.setText(getString(R.string.makebasket_categories_from));
	} else {
	    priceFromLabel.setText(getString(R.string.makebasket_categories_for));
	}
	productName.setText(cat.getTitle());
	productDescription.setText(cat.getDescription());
	productDescription.bringToFront();

	// tag the info button with the category index when an info url is configured
	if (cat.getInfoUrl() != null && !cat.getInfoUrl().trim().equals("")) {
	    // The tag is the category's position in the full config list, not the page-local id given
	    // to the item.
	    int lastId = ApplicationMgr.getInstance().getConfigCategories().indexOf(cat);
	    infoButton.setTag(lastId);
	} else {
	    infoButton.setVisibility(View.GONE);
	}
	return item;
    }

    private boolean isHorizontalSwipe(MotionEvent e1, MotionEvent e2) {
	// True only when horizontal travel exceeds both the touch slop and the vertical travel. With
	// slop 16, a move of 40 across and 10 down counts, but 40 across and 50 down does not.
	float dx = Math.abs(e2.getX() - e1.getX());
	return dx > ViewConfiguration.get(this).getScaledTouchSlop() && dx > Math.abs(e2.getY() - e1.getY());
    }

    /**
     * Handles touches on the page background; only onScroll acts, and it switches pages.
     */
    private GestureDetector.OnGestureListener pageGestureListener = new GestureDetector.OnGestureListener() {
	@Override
	public boolean onDown(MotionEvent e) {
	    // Returning true on down lets the view keep receiving the rest of the gesture, so onScroll
	    // can fire.
	    return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
	    return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

	    // The direction is taken from the whole drag since the first touch. Drags that are mostly
	    // vertical or within the touch slop are ignored. Moving right returns to page one, and
	    // moving left goes to page two.
	    // onScroll fires many times per swipe, and the mIsPageOne check lets each swipe switch
	    // pages only once.
	    if (!isHorizontalSwipe(e1, e2)) {
		return true;
	    }
	    if (e2.getX() > e1.getX()) {
		Log.d("CategoryScreen", "-scroll in right direction");
		if (mDotsCount > 1 && !mIsPageOne) {
		    mIsPageOne = true;

		    // Lights the first dot and rebuilds the grid for page one. onStart is then called
		    // because the new item image views start empty.
		    setSelectedDotImage(0);
		    setupCategoriesView(1);
		    onStart();
		}
	    } else {
		Log.d("CategoryScreen", "-scroll in left direction");
		if (mDotsCount > 1 && mIsPageOne) {
		    mIsPageOne = false;
		    // Index 1 lights the second page's marker, which in the two-page layout is
		    // mDotsImg[2].
		    setSelectedDotImage(1);
		    setupCategoriesView(2);
		    onStart();
		}
	    }

	    return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    // Flings only log; the page change already happened in onScroll during the drag.
	    Log.d("CategoryScreen", "-FLING-");
	    return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}
    };

    /**
     * Handles touches on an item. Tap and long press open products, and scrolls switch pages as on
     * the background, so a swipe that starts on an item still works.
     */
    private GestureDetector.OnGestureListener itemGestureListener = new GestureDetector.OnGestureListener() {
	@Override
	public boolean onDown(MotionEvent e) {
	    return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
	    // The index was stored by the item's touch listener at the start of this gesture.
	    moveToProducts(retainObject.getCategoryIndex());
	    return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	    Log.d("CategoryScreen", "-SHOW PRESS-");
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

	    if (!isHorizontalSwipe(e1, e2)) {
		return true;
	    }
	    if (e2.getX() > e1.getX()) {
		Log.d("CategoryScreen", "-scroll in right direction");
		if (mDotsCount > 1 && !mIsPageOne) {
		    mIsPageOne = true;

		    setSelectedDotImage(0);
		    setupCategoriesView(1);
		    onStart();
		}
	    } else {
		Log.d("CategoryScreen", "-scroll in left direction");
		if (mDotsCount > 1 && mIsPageOne) {
		    mIsPageOne = false;
		    setSelectedDotImage(1);
		    setupCategoriesView(2);
		    onStart();
		}
	    }
	    return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    Log.d("CategoryScreen", "-FLING-");
	    return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	    // A long press opens the same products as a tap.
	    moveToProducts(retainObject.getCategoryIndex());
	}

    };

}
