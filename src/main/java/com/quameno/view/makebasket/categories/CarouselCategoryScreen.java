/*
 * Shows product categories as a horizontally paged carousel whose tiles grow toward the centre and
 * shrink toward the sides. Category data comes from the preferences cache, the application-wide
 * config, or a local config file, and expired "virtual" categories are pruned. When started with a
 * "sub-category" extra, the screen shows that entry's sub-categories and a back button. In
 * onCreate the retained object and main view are prepared before super.onCreate. The data loading
 * that builds the carousel, and the title tweaks, follow that call because they look up views with
 * findViewById.
 */
package com.quameno.view.makebasket.categories;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.CategorySetting;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.customViewPager.LoopRecyclerViewPager;
import com.quameno.customViewPager.RecyclerViewPager;
import com.quameno.util.ImageUtils;
import com.quameno.util.Pref;
import com.quameno.util.Utils;
import com.ephoto.photonew.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class CarouselCategoryScreen extends CategoryScreen {

	/**
	 * Side tiles rest at 0.6 height and 0.8 width. Adding the matching factor (0.4 and 0.2) at
	 * full rate brings the centred tile back to 1.0 in both directions.
	 */
	private static final float ANIM_SCALE_AMMOUNT = 0.6F;
	private static final float ANIM_SCALE_FACTOR = 0.4F;
	private static final float X_ANIM_SCALE_AMMOUNT = 0.8F;
	private static final float X_ANIM_SCALE_FACTOR = 0.2F;

	private CarouselCategoryScreenAdapter mCarouselAdapter;
	private RecyclerViewPager mCarouselList;
	private ArrayList<CategorySetting> mCategoriesListData;
	private CategorySetting mCurrentSubCategory;
	/**
	 * Set true only when this instance shows sub-categories. setupMiscViews reads it to show or
	 * hide the back button.
	 */
	private boolean canGoBack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale is applied before any string resource, such as the title, is read, so those
		// strings come out in the chosen language.
		Utils.setLocale(this);

		if (Utils.isTablet(this))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		LayoutInflater inflater = LayoutInflater.from(this);
		this.title = this.getString(R.string.makebasket_categories_title);
		this.setTitleCenter(true);
		mainView = inflater.inflate(R.layout.carousel_category_layout,
				(ViewGroup)findViewById(R.id.makebasket_categories));
		RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mainView.setLayoutParams(bgParams);
		Log.d("title carousel: ","title: "+title);

		this.bussinessClass = new BussinessClass(CarouselCategoryScreen.this);
		// Non-null only after a configuration change, when the previous instance's retained object
		// is handed back. On a first launch a new one is created.
		this.retainObject = (RetainObject) getLastNonConfigurationInstance();
		if (retainObject == null){
			retainObject = new RetainObject();
		}

		// The 468x158 background thumbnail is decoded only once and reused across configuration
		// changes through the retained object.
		if (retainObject.getThumbnailBackground() == null){
			retainObject.setThumbnailBackground(ImageUtils.getThumbnailFromResourceId(
					getResources(),
					R.drawable.categories_background1280x600,
					468,
					158));
		}

		super.onCreate(savedInstanceState);

		// The header touch listener is attached only on the top-level screen, that is, when no
		// sub-category index was passed.
		if (this.getIntent().getIntExtra("sub-category", -1) == -1)
			super.setOnTouchForHeader(onTouchLogoListener);
		// Besides loading data, this call builds the carousel through setupCarouselList, so it
		// must run before anything touches mCarouselList.
		getCategoriesData();
		setupMiscViews();

		super.setCategoryScreen(this);
	}
	
	@Override
	public void openOptionsMenu() {

		Configuration config = getResources().getConfiguration();

		// On screens larger than the LARGE size class, the configuration temporarily reports LARGE
		// while the menu opens. The original value is restored immediately afterwards.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        int originalScreenLayout = config.screenLayout;
	        config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	        super.openOptionsMenu();
	        config.screenLayout = originalScreenLayout;
	    } else {
	        super.openOptionsMenu();
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Loads the categories data
	 */
	private void getCategoriesData() {
		// Rebuilt from scratch on each call, so repeated calls never duplicate entries.
		mCategoriesListData = new ArrayList<CategorySetting>();

		Pref pref = new Pref(this);

        // A list cached in preferences is pushed into the application-wide config first, so it
        // takes priority over the local config file.
        if(pref.getCategoryListData() != null){
            ApplicationMgr.getInstance().setCarouselConfigCategories(pref.getCategoryListData());
        }

        //try to read from Config
        if (ApplicationMgr.getInstance().getCarouselConfigCategories() != null)
            mCategoriesListData.addAll(ApplicationMgr.getInstance().getCarouselConfigCategories());
        else {
            // The local file is read only when no config is loaded yet; the read is expected to
            // fill the application config. If it still yields nothing or throws, the preferences
            // cache is the last fallback.
            try {
                Utils.readCarouselCategoryConfigLocalFile(this);

                if (ApplicationMgr.getInstance().getCarouselConfigCategories() != null)
                    mCategoriesListData.addAll(ApplicationMgr.getInstance().getCarouselConfigCategories());
                else if (pref.getCategoryListData() != null)
                    mCategoriesListData.addAll(pref.getCategoryListData());
            } catch (Exception ex) {
                if (pref.getCategoryListData() != null)
                    mCategoriesListData.addAll(pref.getCategoryListData());
            }
        }

		//prune out virtual items whose date range does not include today
		removeExpiredCategories();

		// The index refers to the top-level list after pruning. The list is then replaced by that
		// entry's sub-categories, and the title bar shows the parent's title.
		if (this.getIntent().getIntExtra("sub-category", -1) != -1) {
			mCurrentSubCategory = mCategoriesListData.get(this.getIntent().getIntExtra("sub-category", -1));
			mCategoriesListData.clear();
			mCategoriesListData.addAll(mCurrentSubCategory.getmSubCategories());
			canGoBack = true;
			TextView title = (TextView)this.findViewById(R.id.title_view_text_view);
			title.setText(mCurrentSubCategory.getTitle());
		}
		
		
		// Both lists run parallel to mCategoriesListData, so index i in each describes the same
		// category.
		this.categoryNameList = new ArrayList<String>();
		this.categoryTitleList = new ArrayList<String>();
		
		for(CategorySetting category:mCategoriesListData){
			this.categoryNameList.add(category.getType());
            this.categoryTitleList.add(category.getTitle());
		}

		setupCarouselList();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 106 is handled. A grant restarts this screen with the same intent; a
		// denial or an empty result does nothing.
		switch (requestCode) {
	        case 106: {
	            if (grantResults.length == 0 || grantResults[0] !=
	                PackageManager.PERMISSION_GRANTED){
	            } else {
	            	finish();
	 				startActivity(getIntent());
	            }
	        }
	    }
	}

	private void setupCarouselList() {
		RelativeLayout carouselContainer = (RelativeLayout) findViewById(R.id.carousel_container);
		// Two or more categories use the looping pager, whose adapter positions can run past the
		// list size; with fewer, a plain pager is used. ViewHolder.onClick maps positions back
		// with a modulo.
		if (mCategoriesListData.size() >= 2)
			mCarouselList = new LoopRecyclerViewPager(this);
		else
			mCarouselList = new RecyclerViewPager(this);
		mCarouselList.setTriggerOffset(-0.5f);
		mCarouselList.setSinglePageFling(false);
		RelativeLayout.LayoutParams carouselLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // One tile width of padding on each side, with clipToPadding off, lets neighbouring tiles
        // show in the padding while the current tile sits centred.
        int leftRightPadding = (int)this.getResources().getDimension(R.dimen.carousel_tile_width);
        mCarouselList.setPadding(leftRightPadding, 0, leftRightPadding, 0);
		mCarouselList.setClipToPadding(false);
		mCarouselList.setLayoutParams(carouselLp);
		carouselContainer.addView(mCarouselList);
		
		final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		mCarouselList.setLayoutManager(layoutManager);

        mCarouselList.setOnScrollListener(mCarouselScrollListener);
        mCarouselList.addOnLayoutChangeListener(mCarouselLayoutChangeListener);

		// With an empty list no adapter is attached, so the carousel stays blank and only the
		// toast appears.
		if (!mCategoriesListData.isEmpty()) {
			mCarouselAdapter = new CarouselCategoryScreenAdapter(mCategoriesListData, this, mCarouselListOnClickListener);
			mCarouselList.setAdapter(mCarouselAdapter);
		} else {
			Toast.makeText(this, "There are no products available in this category", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The position arrives already reduced modulo the list size, so it indexes mCategoriesListData
	 * directly.
	 */
	private CarouselCategoryScreenAdapter.ViewHolder.IViewHolderClicks mCarouselListOnClickListener = new CarouselCategoryScreenAdapter.ViewHolder.IViewHolderClicks() {
		
		@Override
		public void onClick(final int adapterPosition, View caller) {
			CategorySetting category = mCategoriesListData.get(adapterPosition);
			if (caller.getId() == R.id.cat_info_button) {
				infoButtonClick(category);
			} else {
				// A category with sub-categories opens a new instance of this screen carrying its
				// index. Otherwise the products are replaced only when the category supplies a
				// non-empty list, and the screen moves on to products.
				if (!category.getmSubCategories().isEmpty()) {
					Intent subCategoryIntent = new Intent(CarouselCategoryScreen.this, CarouselCategoryScreen.class);
					subCategoryIntent.putExtra("sub-category", adapterPosition);
					startActivity(subCategoryIntent);
				} else {
					if (category.getProductDetailSetting() != null &&
							!category.getProductDetailSetting().isEmpty()) {
						mCurrentProducts.clear();
						mCurrentProducts.addAll(category.getProductDetailSetting());
					}
					moveToProducts(adapterPosition);
				}
			}
		}
	};

    private RecyclerView.OnScrollListener mCarouselScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // padding is the gap between the carousel edge and a centred tile, taken from the
            // first child's width on the assumption that all tiles are equally wide. Example:
            // carousel 1000, tile 400 gives padding 300.
            int childCount = mCarouselList.getChildCount();
            int width = mCarouselList.getChildAt(0).getWidth();
            int padding = (mCarouselList.getWidth() - width) / 2;

            for (int j = 0; j < childCount; j++) {
                View v = recyclerView.getChildAt(j);
                // Left of centre, rate is how far the tile has passed the centre slot. With
                // padding 300 and tile width 400, left 300 gives rate 0 (full size) and left -100
                // gives rate 1 (scale 0.6 high and 0.8 wide). Anything further left stays at 1.
                if (v.getLeft() <= padding) {
                    float rate = 0;
                    if (v.getLeft() >= padding - v.getWidth()) {
                        rate = (padding - v.getLeft()) * 1f / v.getWidth();
                    } else {
                        rate = 1;
                    }
                    ViewCompat.setScaleY(v, 1 - ANIM_SCALE_FACTOR * rate);
                    ViewCompat.setScaleX(v, 1 - X_ANIM_SCALE_FACTOR * rate);
                } else {
                    float rate = 0;
                    // Right of centre, rate grows as the tile nears the centre slot. With carousel
                    // width 1000, padding 300 and tile width 400, left 500 gives rate 0.5 (0.8
                    // high, 0.9 wide), and left 700 or more gives rate 0 (resting side size).
                    if (v.getLeft() <= recyclerView.getWidth() - padding) {
                        rate = (recyclerView.getWidth() - padding - v.getLeft()) * 1f / v.getWidth();
                    }
                    ViewCompat.setScaleY(v, ANIM_SCALE_AMMOUNT + ANIM_SCALE_FACTOR * rate);
                    ViewCompat.setScaleX(v, X_ANIM_SCALE_AMMOUNT + X_ANIM_SCALE_FACTOR * rate);
                }
            }
        }
    };
    private View.OnLayoutChangeListener mCarouselLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            // Sets the side tiles to their resting scale after layout, before any scroll has
            // happened. With fewer than three children, child 1 is treated as the only side tile;
            // otherwise children 0 and 2 flank the centred child 1.
            if (mCarouselList.getChildCount() < 3) {
                if (mCarouselList.getChildAt(1) != null) {
                    View v1 = mCarouselList.getChildAt(1);
                    ViewCompat.setScaleY(v1, ANIM_SCALE_AMMOUNT);
                    ViewCompat.setScaleX(v1, X_ANIM_SCALE_AMMOUNT);
                }
            } else {
                if (mCarouselList.getChildAt(0) != null) {
                    View v0 = mCarouselList.getChildAt(0);
                    ViewCompat.setScaleY(v0, ANIM_SCALE_AMMOUNT);
                    ViewCompat.setScaleX(v0, X_ANIM_SCALE_AMMOUNT);
                }
                if (mCarouselList.getChildAt(2) != null) {
                    View v2 = mCarouselList.getChildAt(2);
                    ViewCompat.setScaleY(v2, ANIM_SCALE_AMMOUNT);
                    ViewCompat.setScaleX(v2, X_ANIM_SCALE_AMMOUNT);
                }
            }
        }
    };
	
	/**
	 * Passes the category's info URL and allowed URL to the info screen as extras; either value
	 * may be null.
	 */
	public void infoButtonClick(CategorySetting category) {
		Intent i = new Intent(this, CategoryScreenInfo.class);

		String allowedUrl = category.getAllowedUrl();
		String usedUrl = category.getInfoUrl();

		i.putExtra("allowedUrl", allowedUrl);
		i.putExtra("infoUrl", usedUrl);
		this.startActivity(i);
	}

	/**
	 * Only categories of type "virtual" that have both a start and an expiration date can be
	 * removed. Any category whose dates fail to parse is kept, and the stack trace is printed.
	 */
	private void removeExpiredCategories() {
		Iterator<CategorySetting> iter = mCategoriesListData.iterator();

		while (iter.hasNext()) {
			CategorySetting currCategory = iter.next();
			String currStartDateStr = currCategory.getStartDate();
			String currExpDateStr = currCategory.getExpirationDate();

			//assume category is valid if no start date or end date has been specified
			if (currStartDateStr == null || currExpDateStr == null)
				continue;

			// Dates in yyyy-MM-dd parse to midnight. As a result, a category appears from the
			// start of its start day and is removed from the first moment of its expiration day.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Utils.getLocale());

			try {
				Date currExpDate = dateFormat.parse(currExpDateStr);
				Date currStartDate = dateFormat.parse(currStartDateStr);
				Date today = new Date();
				
				if (currCategory.getType().equals("virtual")){
					if (today.after(currExpDate) || today.before(currStartDate)) {
						iter.remove();
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	private void setupMiscViews() {
		RelativeLayout currView = (RelativeLayout)findViewById(R.id.title_view_layout);

		LinearLayout.LayoutParams currLayoutParams;

		// On phones the title bar is made 10 px taller than its layout height; on tablets the
		// height is kept.
		if (Utils.isTablet(this))
			currLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, currView.getLayoutParams().height); // Overwriting the layout params
		else
			currLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, currView.getLayoutParams().height+10); // Overwriting the layout params

        if(currView != null)
            currView.setLayoutParams(currLayoutParams);

		TextView titleView = (TextView)findViewById(R.id.title_view_text_view);

		if (titleView != null) {
			/* Adjusting position of the title view */
			RelativeLayout.LayoutParams rltvLayouParams = (RelativeLayout.LayoutParams)titleView.getLayoutParams();
			// Margins shift by a fixed fraction of the screen's horizontal dpi. Example: at xdpi
			// 320 the title moves 10 px right and 8 px down.
			rltvLayouParams.leftMargin = (int)(rltvLayouParams.leftMargin + 0.03125 * this.getResources().getDisplayMetrics().xdpi);
			rltvLayouParams.topMargin = (int)(rltvLayouParams.topMargin + 0.025 * this.getResources().getDisplayMetrics().xdpi);

			/* Adjusting text color */
			titleView.setLayoutParams(rltvLayouParams);
			titleView.setTextColor(this.getResources().getColor(R.color.categoryview_title));

			titleView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

			// Tablets use a fixed 17sp title size; phones take the size from a resource.
			if (Utils.isTablet(this))
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			else
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getResources().getInteger(R.integer.categoryview_title_size));
		}

		TextView shipmentLabel = (TextView)findViewById(R.id.star_note);
		shipmentLabel.setOnClickListener(shipmentClickListener);

		ImageButton btnBack = (ImageButton)this.findViewById(R.id.title_view_back);
		
		// The back button appears only in sub-category mode. On the top level it is hidden and the
		// title's click listener is removed.
		if (this.canGoBack)
			btnBack.setVisibility(ImageButton.VISIBLE);
		else {
			btnBack.setVisibility(ImageButton.GONE);
			titleView.setOnClickListener(null);
		}
	}
}
