/*
 * Builds a photo collage from the image paths passed in the starting intent and lets the user
 * re-roll it, rotate it, preview it, see it in a room, or add it to the basket. Setup waits for
 * the first layout pass, because the workspace size comes from the main container's measured size.
 * Decoding and layout run in LoadingAsyncTask subclasses on a background thread, and view changes
 * are posted to the UI thread with runOnUiThread. The tasks share mAutocollageImageList,
 * mWorkspacePageRect, mLayouter and mLayoutData. Those fields feed both the on-screen ImageViews
 * and NLUtils.exportAutoCollage.
 */
package com.quameno.view.makebasket.autocollage;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.capricorn.ArcLayout;
import com.capricorn.ArcMenu;
import com.quameno.application.ApplicationMgr;
import com.quameno.application.NLActivity;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.FileUtils;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.basket.BasketScreenPhone;
import com.quameno.view.makebasket.basket.BasketScreenTablet;
import com.quameno.view.makebasket.categories.CategoryScreen;
import com.quameno.view.makebasket.productdetail.selectImage.SelectImageScreen;
import com.quameno.view.roomPreview.RoomPreview;
import com.solsadex.autolayoutlibrary.ETImageData;
import com.solsadex.autolayoutlibrary.ETLayoutData;
import com.solsadex.autolayoutlibrary.ETLayouter;
import com.solsadex.autolayoutlibrary.ETRect;
import com.ephoto.photonew.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Clicks on the choose-photos, next, room preview and backdrop views come to onClick here. Rotate,
 * re-roll and preview use their own listener fields.
 */
public class AutoCollage extends NLActivity implements OnClickListener {

	/**
	 * Return values of getHowWorkspaceWillBeFit. They tell whether the available width or the
	 * available height limits the workspace.
	 */
	public static final int WORKSPACE_FITS_BY_WIDTH = 0;
	public static final int WORKSPACE_FITS_BY_HEIGHT = 1;

	private RelativeLayout mCollageImagesContainer;
	private RelativeLayout mCollageMainContainer;
	private Button mNextButton;
	private Button mChoosePhotosButton;
	/**
	 * Intent extra key for the ArrayList of image paths that the collage is built from.
	 */
	private static final String IMAGES = "images";

	/**
	 * Workspace rectangle in container pixels with its origin at 0,0. It is rebuilt by
	 * setWorkspaceSize or setWorkspacePageRect and scaled in place by handleDeviceRotation.
	 */
	private ETRect mWorkspacePageRect;

	// Logical objects for Layout Creation
	private ETLayouter mLayouter;
	/**
	 * Maps each image to its target rectangle inside mWorkspacePageRect, as returned by
	 * mLayouter.createLayout. Positioning and every export read it.
	 */
	private ETLayoutData mLayoutData;
	/**
	 * Filled by setUpImagesForAutoCollage. randomizeImages removes every entry while it builds the
	 * shuffled list, so this list is empty after a shuffle.
	 */
	private List<ETImageData> mAutoCollageImages;
	/**
	 * Shuffled copies handed to the layouter. Null means randomizeImages must rebuild it, which
	 * happens after a broken image is found.
	 */
	private List<ETImageData> mAutocollageImageList;
	/**
	 * Sample size used by the most recent decodeSampledBitmapFromPath call. getImageViewFromData
	 * divides its source crop by it right after decoding the same image, so the two calls must
	 * stay paired.
	 */
	private int mCurrentSampleSize = 1;
	private ArrayList<String> mIntentImages;
	private Product mSelectedProduct;
	/**
	 * Toggled by the rotate listener. When true, the product's optimal width and height are
	 * swapped before the workspace is fitted.
	 */
	private boolean mWorkspaceIsPortrait;
	/**
	 * True from a LoadingAsyncTask's onPreExecute until its onPostExecute. handleDeviceRotation
	 * does nothing while it is set.
	 */
	private boolean mAsyncIsRunning = false;
	/**
	 * Animations for views that already exist, queued by modifyAutoCollageSubImageViewInformation
	 * and started together at the end of positionImagesIntoRectangle.
	 */
	private ArrayList<AnimatorSet> mAnimationList = new ArrayList<AnimatorSet>();
	private BussinessClass mBusinessClass;

	private ArcMenu mArcMenu;
	private ImageView mArcMenuPos;

	/**
	 * Set when an image cannot be decoded during positioning.
	 * SetupAutoCollageAsyncTask.onPostExecute clears it and runs setup again.
	 */
	private boolean mFoundBrokenImage;

	/**
	 * Passed on to the basket screen as the "categoriesNum" extra.
	 */
	private int mCategoryNumber;

	/**
	 * Starts setup only after layout, since the main container's getWidth and getHeight are zero
	 * before the first layout pass. Once started, the listener asks Utils to unregister it.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			new AutoCollage.SetupAutoCollageAsyncTask().execute("");
			Utils.removeOnGlobalLayoutListener(mCollageImagesContainer, mLayoutListener);
		}
	};

	private RotateAutoCollageAsyncTask mRotateAutoCollageAsyncTask;

	/**
	 * Added after a configuration change. It rescales the collage once the container has been laid
	 * out at its new size.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mDeviceRotationLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			handleDeviceRotation();
			Utils.removeOnGlobalLayoutListener(mCollageImagesContainer, mDeviceRotationLayoutListener);
		}

	};

	/**
	 * Rescales the existing collage by the ratio of new to old workspace width instead of laying
	 * it out again. Example: old width 600 and new width 900 give a ratio of 1.5, so a 200x100
	 * view at (60,30) becomes 300x150 at (90,45). Heights use the same ratio because both sizes
	 * keep the product's aspect ratio.
	 */
	private void handleDeviceRotation() {
		// A running task is replacing views and mLayoutData. LoadingAsyncTask.onPostExecute reruns
		// setup if the display rotation changed while it ran.
		if (mAsyncIsRunning) {
			return;
		}

		// save the mWorkspacePageRect width and setup the mWorkspace
		double oldWidth = mWorkspacePageRect.width();
		// Recomputes mWorkspacePageRect from the container's new size, posts new container layout
		// params and creates a new mLayouter.
		setWorkspaceSize();

		double newWidthRatio = mWorkspacePageRect.width() / oldWidth;

		// modify the displayed view
		for (int i = 0; i < mCollageImagesContainer.getChildCount(); i++) {

			View curImgData = mCollageImagesContainer.getChildAt(i);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) curImgData.getLayoutParams();

			// The int casts truncate, so sizes can lose a pixel on each rotation.
			lp.width = (int) (lp.width * newWidthRatio);
			lp.height = (int) (lp.height * newWidthRatio);
			curImgData.setLayoutParams(lp);

			curImgData.setX((float) (curImgData.getX() * newWidthRatio));
			curImgData.setY((float) (curImgData.getY() * newWidthRatio));

		}

		// modify the mLayoutData
		for (ETImageData img : mLayoutData.keySet()) {
			// The rectangle is changed in place. The put stores the same object back under the
			// same key.
			ETRect newRect = mLayoutData.get(img);
			newRect.left *= newWidthRatio;
			newRect.right *= newWidthRatio;
			newRect.top *= newWidthRatio;
			newRect.bottom *= newWidthRatio;

			mLayoutData.put(img, newRect);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_auto_collage);
		super.onCreate(savedInstanceState);
		Log.d("AutoCollage", "onCreate");
		Utils.setLocale(this);
		setUpViews();
		final Intent intent = getIntent();

		// Setup later iterates this list, and a broken image is removed from it before setup is
		// retried.
		mIntentImages = intent.getStringArrayListExtra(IMAGES);
		intent.getExtras().getInt("productId");
		mSelectedProduct = ApplicationMgr.getInstance().getCurrentProduct();

		// Intent value 17 sets the product background to white and 18 sets it to black. Any other
		// value leaves the product's colour as it is.
		if (getIntent().getExtras().getInt("intentAutoCollageBackgroundColor") == 17) {
			mSelectedProduct.setmBackgroundColor("#FFFFFF");
		} else if (getIntent().getExtras().getInt("intentAutoCollageBackgroundColor") == 18) {
			mSelectedProduct.setmBackgroundColor("#000000");
		}

		mBusinessClass = new BussinessClass(this);
		mCategoryNumber = intent.getExtras().getInt("categoriesNum");

		mCollageMainContainer.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Views are kept across the change. Rescaling waits for the next layout, when the
		// container reports its new size.
		mCollageImagesContainer.getViewTreeObserver().addOnGlobalLayoutListener(mDeviceRotationLayoutListener);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.autocollage_choose_photos_button:
			// The choose-photos button behaves like back, which also arms the lose-data warning on
			// the selection screen.
			onBackPressed();
			break;
		case R.id.autocollage_nextbutton:
			Log.d("TAG", "ADD TO BASKET");
			new AddToBasketTask().execute("");

			break;
		case R.id.autocollage_room_preview:
			Log.d("TEST", "START ROOM PREVIEW");
			startRoomPreview();
			break;
		// A tap on the backdrop collapses an expanded arc menu, then sets the backdrop's
		// visibility from the menu's expanded state.
		case R.id.arc_menu_backdrop:
			ArcLayout arcLayout = (ArcLayout) mArcMenu.findViewById(R.id.item_layout);

			if (arcLayout.isExpanded()) {
				arcLayout.switchState(true);
				setBackdropVisibility();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Every SelectImageScreen tracked in BaseScreen.sActivities is told to show its lose-data
		// warning before the normal back handling runs.
		for (Activity activity : BaseScreen.sActivities) {
			if (activity instanceof SelectImageScreen) {
				Log.v("####", "AutoCollage.onBackPressed found SelectImageScreen");
				((SelectImageScreen) activity).setShowLooseDataWarning(true);
			}
		}
		super.onBackPressed();
	}

	/**
	 * Shown when the header bar is tapped. OK discards the work through gotoCategoryScreen, and
	 * Cancel only closes the dialog.
	 */
	private void showLoseWorkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.makebasket_saveyourmemories_warning));
		builder.setMessage(getString(R.string.pageoverview_lose_work));
		builder.setPositiveButton(getResources().getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				gotoCategoryScreen();
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.common_button_cancel), null);

		AlertDialog errorAlert = builder.create();
		errorAlert.show();
	}

	private void gotoCategoryScreen() {

		// The "imagesAdded" extra counts products added earlier. Each is removed from the end of
		// the list and the list is saved again, so an extra of 2 calls removeLastProduct twice and
		// then writeFile once.
		if (getIntent().hasExtra("imagesAdded")) {
			int n = getIntent().getIntExtra("imagesAdded", 0);

			while (n > 0) {
				Log.d("warningtag", "n = " + n);
				mBusinessClass.removeLastProduct();
				n--;
			}

			mBusinessClass.writeFile(getBaseContext());
		}

		// CHECK THAT CATEGORYACTIVITY HAS NOT BEEN CREATED
		boolean categoryScreenFound = false;

		// Finishes each tracked activity whose class differs from the category screen chosen for
		// this context. A new category screen is started only when none was found.
		for (Activity activity : BaseScreen.sActivities) {
			if (activity.getClass() == CategoryScreen.categoryScreenForContext(AutoCollage.this)) {
				categoryScreenFound = true;
			} else {
				activity.finish();
			}
		}

		if (!categoryScreenFound) {

			Intent intent = new Intent(AutoCollage.this, CategoryScreen.categoryScreenForContext(AutoCollage.this));

			intent.setAction(Intent.ACTION_MAIN);

			startActivity(intent);

		}

	}

	public void startRoomPreview() {
		new PrepareRoomPreviewTask().execute("");
	}

	private int getBackgroundColor() {
		// Intent value 18 picks black and every other value picks white. The exports use this
		// colour.
		int backgroundColor = getIntent().getExtras().getInt("intentAutoCollageBackgroundColor") == 18 ? android.R.color.black
				: android.R.color.white;
		return getResources().getColor(backgroundColor);
	}

	/**
	 * Does nothing when the shuffled list already exists, so re-roll and rotate keep the current
	 * order. Otherwise it moves a random entry out of the source list on each pass. Example with 3
	 * images: Math.random() 0.7 gives r = (int)(3*0.7) = 2, so the third image goes first. It is a
	 * copy, and r is always below the remaining size.
	 */
	private void randomizeImages() {

		if (mAutocollageImageList == null) {
			mAutocollageImageList = new ArrayList<ETImageData>();

			int size = mAutoCollageImages.size();
			for (int i = 0; i < size; i++) {
				int r = (int) (mAutoCollageImages.size() * Math.random());

				ETImageData imgData = mAutoCollageImages.get(r);
				mAutoCollageImages.remove(r);

				ETImageData x = new ETImageData(imgData);

				mAutocollageImageList.add(x);
			}

		}

	}

	/**
	 * For each intent path, Utils.applyCorrectOrientation writes an oriented file at a unique path
	 * for the product. Only the bounds of that file are decoded, which gives its width and height
	 * without loading pixels. The same options object is reused, so each decode overwrites
	 * outWidth and outHeight.
	 */
	private void setUpImagesForAutoCollage() {
		Log.v("setUpImagesForAutoCollage", "setUpImagesForAutoCollage");

		mAutoCollageImages = new ArrayList<ETImageData>();

		int imagesSize = mIntentImages.size();
		String unique = "";

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		for (int i = 0; i < imagesSize; i++) {

			unique = FileUtils.getUniqueFilePath(mSelectedProduct.getProductId());
			String filePath = Utils.applyCorrectOrientation(mIntentImages.get(i), unique);

			BitmapFactory.decodeFile(filePath, options);
			ETImageData item = new ETImageData(filePath, options.outWidth, options.outHeight);
			mAutoCollageImages.add(item);
		}
	}

	private void setUpViews() {

		mCollageMainContainer = (RelativeLayout) findViewById(R.id.collage_main_container);
		mCollageImagesContainer = (RelativeLayout) findViewById(R.id.collage_images_container);

		// Intent value 18 also turns the workspace background black on screen.
		if (getIntent().getExtras().getInt("intentAutoCollageBackgroundColor") == 18) {

			mCollageImagesContainer.setBackgroundColor(android.graphics.Color.BLACK);
		}

		mChoosePhotosButton = (Button) findViewById(R.id.autocollage_choose_photos_button);
		mChoosePhotosButton.setOnClickListener(this);

		mNextButton = (Button) findViewById(R.id.autocollage_nextbutton);
		mNextButton.setOnClickListener(this);

		mHeaderBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoseWorkDialog();
			}
		});

		// Tablets get the bottom button row. Phones get the arc menu and a separate re-roll
		// button.
		if (Utils.isTablet(this)) {
			initBottomButtons();
		} else {
			initArcMenu();

			ImageView autocollage_redice = (ImageView) findViewById(R.id.redice_btn);
			autocollage_redice.setOnClickListener(mRecreateCollageClickListener);
		}
	}

	private void startFirstTour() {

		// The 200 ms delay applies between the tour's steps. The sequence is keyed by the id
		// "autocollage".
		ShowcaseConfig config = new ShowcaseConfig();
		config.setDelay(200);

		MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "autocollage");
		sequence.setConfig(config);

		View workspaceDummy = findViewById(R.id.workspace_dummy);

		// The phone tour also highlights the arc menu and the dice button. The tablet tour
		// highlights the whole control button container instead.
		if (!Utils.isTablet(this)) {

			sequence.addSequenceItem(workspaceDummy, getResources().getString(R.string.phone_collage_workspace), getResources().getString(R.string.first_time_tour_next));
			sequence.addSequenceItem(mChoosePhotosButton, getResources().getString(R.string.phone_collage_button_left), getResources().getString(R.string.first_time_tour_next));
			sequence.addSequenceItem(mArcMenu, getResources().getString(R.string.phone_collage_arcmenu), getResources().getString(R.string.first_time_tour_next));
			sequence.addSequenceItem((ImageView) findViewById(R.id.redice_btn), getResources().getString(R.string.phone_collage_dice), getResources().getString(R.string.first_time_tour_next));
			sequence.addSequenceItem(mNextButton, getResources().getString(R.string.phone_collage_right_arrow), getResources().getString(R.string.first_time_tour_end));
			sequence.start();
		} else {
			RelativeLayout control_Buttons_Container = (RelativeLayout) findViewById(R.id.autocollage_control_buttons_container);

			sequence.addSequenceItem(workspaceDummy, getResources().getString(R.string.tablet_collage_workspace), getResources().getString(R.string.first_time_tour_next));
			sequence.addSequenceItem(mChoosePhotosButton, getResources().getString(R.string.tablet_collage_change_selection), getResources().getString(R.string.first_time_tour_next));
			sequence.addSequenceItem(control_Buttons_Container, getResources().getString(R.string.tablet_collage_tools_menu), getResources().getString(R.string.first_time_tour_next));
			sequence.addSequenceItem(mNextButton, getResources().getString(R.string.tablet_collage_bottom_right_arrow), getResources().getString(R.string.first_time_tour_end));
			sequence.start();
		}
	}

	/**
	 * Fits the product's optimal aspect ratio into the main container less a border, then resizes
	 * the image container to match. The border is (int)(2*(int)density + 0.5f): density 1.5 gives
	 * 2 px and density 3 gives 6 px. Example: available 1000x600 with optimal 3000x2000 fits by
	 * height, giving 900x600. Available 800x600 fits by width, giving 800x533.
	 */
	private void setWorkspaceSize() {
		Log.v("setWorkspaceSize", "setWorkspaceSize");
		final int borderThicknessSize = (int) (2 * (int) getResources().getDisplayMetrics().density + 0.5f);
		int availableWidth = mCollageMainContainer.getWidth() - borderThicknessSize;
		int availableHeight = mCollageMainContainer.getHeight() - borderThicknessSize;

		int optimalWidth = mSelectedProduct.getOptimalWidth();
		int optimalHeight = mSelectedProduct.getOptimalHeight();

		// swap width and height for a portrait workspace
		if (mWorkspaceIsPortrait) {
			// Swaps without a temporary variable. With w=3000 and h=2000, the sum is 5000, then
			// h=3000 and w=2000.
			int tempOptimalWidth = optimalWidth + optimalHeight;
			optimalHeight = tempOptimalWidth - optimalHeight;
			optimalWidth = tempOptimalWidth - optimalHeight;
		}

		final int calculatedWorkspaceWidth;
		final int calculatedworkspaceHeight;
		int result = getHowWorkspaceWillBeFit(availableWidth, availableHeight, optimalWidth, optimalHeight);

		Log.v("availableWidth", "" + availableWidth);
		Log.v("availableHeight", "" + availableHeight);
		if (result == WORKSPACE_FITS_BY_WIDTH) {
			availableHeight = (availableWidth * optimalHeight) / optimalWidth;
		} else {
			availableWidth = (availableHeight * optimalWidth) / optimalHeight;
		}

		Log.v("calculatedWorkspaceWidth", "" + availableWidth);
		Log.v("calculatedworkspaceHeight", "" + availableHeight);

		calculatedWorkspaceWidth = availableWidth;
		calculatedworkspaceHeight = availableHeight;

		// This usually runs from doInBackground, so the layout change is posted to the UI thread.
		// mWorkspacePageRect is set at once for the layouter.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCollageImagesContainer.setLayoutParams(new RelativeLayout.LayoutParams(calculatedWorkspaceWidth, calculatedworkspaceHeight));
			}
		});

		mWorkspacePageRect = new ETRect(0, 0, availableWidth, availableHeight);
		mLayouter = new ETLayouter();
	}

	/**
	 * Computes the same rectangle as setWorkspaceSize but leaves the container's layout params
	 * alone. The rotate task animates the container to the new size instead.
	 */
	private void setWorkspacePageRect() {
		Log.v("setWorkspaceSize", "setWorkspaceSize");
		final int borderThicknessSize = (int) (2 * (int) getResources().getDisplayMetrics().density + 0.5f);
		int availableWidth = mCollageMainContainer.getWidth() - borderThicknessSize;
		int availableHeight = mCollageMainContainer.getHeight() - borderThicknessSize;

		int optimalWidth = mSelectedProduct.getOptimalWidth();
		int optimalHeight = mSelectedProduct.getOptimalHeight();

		// swap width and height for a portrait workspace
		if (mWorkspaceIsPortrait) {
			int tempOptimalWidth = optimalWidth + optimalHeight;
			optimalHeight = tempOptimalWidth - optimalHeight;
			optimalWidth = tempOptimalWidth - optimalHeight;
		}

		int result = getHowWorkspaceWillBeFit(availableWidth, availableHeight, optimalWidth, optimalHeight);

		Log.v("availableWidth", "" + availableWidth);
		Log.v("availableHeight", "" + availableHeight);
		if (result == WORKSPACE_FITS_BY_WIDTH) {
			availableHeight = (availableWidth * optimalHeight) / optimalWidth;
		} else {
			availableWidth = (availableHeight * optimalWidth) / optimalHeight;
		}

		mWorkspacePageRect = new ETRect(0, 0, availableWidth, availableHeight);
		mLayouter = new ETLayouter();
	}

	private void initBottomButtons() {
		Log.v("initBottomButtons", "initBottomButtons");
		ImageButton rotateWorkspaceButton = (ImageButton) findViewById(R.id.autocollage_rotate_workspace);
		rotateWorkspaceButton.setOnClickListener(mRotateCollageClickListener);

		ImageButton recreateCollageButton = (ImageButton) findViewById(R.id.autocollage_redice);
		recreateCollageButton.setOnClickListener(mRecreateCollageClickListener);

		ImageButton previewCollageButton = (ImageButton) findViewById(R.id.autocollage_preview);
		previewCollageButton.setOnClickListener(mPreviewCollageClickListener);
		// The preview button is removed where showPreviewButton is false.
		if (!showPreviewButton()) {
			previewCollageButton.setVisibility(View.GONE);
		}

		ImageButton roomPreviweButon = (ImageButton) findViewById(R.id.autocollage_room_preview);
		final Product currentProduct = ApplicationMgr.getInstance().getCurrentProduct();
		// Room preview is offered only when the product has a non-zero physical width and height
		// in centimetres.
		if ((currentProduct.getWidthCm() != 0) && (currentProduct.getHeightCm() != 0)) {

			roomPreviweButon.setOnClickListener(this);
		} else {
			roomPreviweButon.setVisibility(View.GONE);
		}
	}

	private boolean showPreviewButton() {
		// The preview is hidden on devices that report Amazon as their manufacturer.
		return !Build.MANUFACTURER.equalsIgnoreCase("Amazon");
	}

	private void initArcMenu() {
		mArcMenu = (ArcMenu) findViewById(R.id.arc_menu);
		mArcMenuPos = (ImageView) findViewById(R.id.arc_menu_pos);

		// Items start hidden and appear in the layout listener below, after positionArcMenu has
		// placed the menu.
		final ImageButton rotateItem = new ImageButton(this);
		rotateItem.setImageResource(R.drawable.ic_menu_always_landscape_portrait);
		rotateItem.setBackgroundResource(R.drawable.round_button_background);
		rotateItem.setVisibility(View.GONE);
		mArcMenu.addItem(rotateItem, mRotateCollageClickListener);

		final ImageButton previewItem = new ImageButton(this);
		if (showPreviewButton()) {
			previewItem.setImageResource(R.drawable.ic_menu_zoom);
			previewItem.setBackgroundResource(R.drawable.round_button_background);
			previewItem.setVisibility(View.GONE);
			mArcMenu.addItem(previewItem, mPreviewCollageClickListener);
		}

		// This listener is never removed, so the menu is placed again and the items are shown on
		// every global layout.
		mArcMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				positionArcMenu();

				rotateItem.setVisibility(View.VISIBLE);
				if (showPreviewButton()) {
					previewItem.setVisibility(View.VISIBLE);
				}
			}
		});

		FrameLayout menu_control_layout = (FrameLayout) mArcMenu.findViewById(R.id.control_layout);
		menu_control_layout.setClickable(true);
		// Removes the control's default background so only the hint image shows.
		menu_control_layout.setBackgroundDrawable(null);
		ImageView controlHint = (ImageView) menu_control_layout.findViewById(R.id.control_hint);
		controlHint.setImageResource(R.drawable.ic_photobook_arcmenu);

		menu_control_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setBackdropVisibility();
			}
		});

		if (!Utils.isTablet(this)) {
			View backdrop = findViewById(R.id.arc_menu_backdrop);

			// Brings a backdrop that starts visible in line with the menu's expanded state.
			if (backdrop != null && backdrop.getVisibility() == View.VISIBLE) {
				setBackdropVisibility();
			}

			backdrop.setOnClickListener(this);
		}
	}

	/**
	 * The backdrop is visible only while the arc menu is expanded.
	 */
	private void setBackdropVisibility() {
		View backdrop = findViewById(R.id.arc_menu_backdrop);
		ArcLayout arcLayout = (ArcLayout) mArcMenu.findViewById(R.id.item_layout);

		if (backdrop != null) {
			backdrop.setVisibility(arcLayout.isExpanded() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void hideBackdrop() {
		View backdrop = findViewById(R.id.arc_menu_backdrop);

		if (backdrop != null) {
			backdrop.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Bottom-aligns the menu: y = parent height - half the menu height - half the control height -
	 * 16 px. Example: 1200 - 200 - 50 - 16 = 934 for a 400 px menu and a 100 px control. x centres
	 * the menu on the mArcMenuPos placeholder, but only once that placeholder reports an x above
	 * 0.
	 */
	private void positionArcMenu() {

		View arcLayout = mArcMenu.findViewById(R.id.control_layout);
		View parent = (View) mArcMenu.getParent();

		int arcMenuRadius = mArcMenu.getMeasuredHeight() / 2;

		int arcLayoutHeight = arcLayout.getMeasuredHeight();
		arcLayoutHeight /= 2;

		int arcPadding = 16;

		int arcMenuPosY = parent.getMeasuredHeight() - arcMenuRadius - arcLayoutHeight - arcPadding;

		mArcMenu.setY(arcMenuPosY);

		if (mArcMenuPos != null && mArcMenuPos.getX() > 0) {
			float btnX = mArcMenuPos.getX() + (mArcMenuPos.getWidth() / 2);

			float arcMenuX = btnX - mArcMenu.getWidth() / 2;

			mArcMenu.setX(arcMenuX);
		}

	}

	/**
	 * Runs on a background thread. An image with no view tagged with its id gets a new ImageView
	 * placed at once. An existing view is reused and animated to its new rectangle. When decoding
	 * fails, mFoundBrokenImage is set and the image's entry is dropped from mIntentImages before
	 * setup runs again.
	 */
	private void positionImagesIntoRectangle(final ETRect workspaceRectangle) {

		// A fresh list for each pass. The UI-thread runnables from
		// modifyAutoCollageSubImageViewInformation fill it.
		mAnimationList = new ArrayList<AnimatorSet>();
		for (final ETImageData imgInfo : mLayoutData.keySet()) {
			ImageView imageView = (ImageView) mCollageImagesContainer.findViewWithTag(imgInfo.id());
			if (imageView == null) {
				final ImageView vRef = getImageViewFromData(workspaceRectangle, imgInfo, new ImageView(this), true);
				if (vRef != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mCollageImagesContainer.addView(vRef);
						}
					});
				} else {
					mFoundBrokenImage = true;
					for (int i = 0; i < mIntentImages.size(); i++) {
						Log.e("intentImage", mIntentImages.get(i));
					}
					mIntentImages.remove(imgInfo.id());
					for (int i = 0; i < mIntentImages.size(); i++) {
						Log.e("intentImage", mIntentImages.get(i));
					}
				}
			} else {
				getImageViewFromData(workspaceRectangle, imgInfo, imageView, false);
			}
		}

		// The animations are added by the runnables posted above, so the list is read only in a
		// runnable posted after them.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < mAnimationList.size(); i++) {
					mAnimationList.get(i).start();
				}
			}
		});
	}

	/**
	 * Animates position and size together over 500 ms, starting from the view's current width and
	 * height. View has no width or height animation property, so those ValueAnimators write the
	 * layout params and request a layout on each frame.
	 */
	private AnimatorSet createTranslateAndScaleAnimation(View v, float positionX, float positionY, float width, float height) {

		int animationDuration = 500;
		ObjectAnimator animPositionX = ObjectAnimator.ofFloat(v, "x", positionX);
		animPositionX.setDuration(animationDuration);

		ObjectAnimator animPositionY = ObjectAnimator.ofFloat(v, "y", positionY);
		animPositionY.setDuration(animationDuration);

		final View vFinal = v;
		ValueAnimator animWidth = ValueAnimator.ofFloat(v.getWidth(), width);
		animWidth.setDuration(animationDuration);
		animWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float value = (Float) animation.getAnimatedValue();
				vFinal.getLayoutParams().width = value.intValue();
				vFinal.requestLayout();
			}
		});

		ValueAnimator animHeight = ValueAnimator.ofFloat(v.getHeight(), height);
		animHeight.setDuration(animationDuration);
		animHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float value = (Float) animation.getAnimatedValue();
				vFinal.getLayoutParams().height = value.intValue();
				vFinal.requestLayout();
			}
		});

		AnimatorSet animationSet = new AnimatorSet();
		animationSet.playTogether(animPositionX, animPositionY, animWidth, animHeight);

		return animationSet;
	}

	/**
	 * Centre-crops the source to the target rectangle's aspect ratio, decodes a downsampled bitmap
	 * and cuts the crop from it. Example: a 4000x3000 source in a 300x300 target trims 500 px from
	 * each side, leaving left=500 and right=3500. Sample size 8 scales that to 62..437 across and
	 * 0..375 down in the decoded bitmap. Returns null only when the sampled decode fails.
	 */
	private ImageView getImageViewFromData(final ETRect workspaceRectangle, final ETImageData imgInfo, final ImageView v, boolean addToView) {

		ETRect objCrop = mLayoutData.get(imgInfo);

		// The subtraction makes the target relative to the workspace origin. Both callers pass
		// mWorkspacePageRect, which starts at 0,0.
		final int destCropRectLeft = (int) (objCrop.left - workspaceRectangle.left);
		final int destCropRectTop = (int) (objCrop.top - workspaceRectangle.top);
		final int destCropRectRight = (int) (objCrop.right - workspaceRectangle.left);
		final int destCropRectBottom = (int) (objCrop.bottom - workspaceRectangle.top);

		int top = 0;
		int left = 0;
		int right = 0 + imgInfo.width();
		int bottom = 0 + imgInfo.height();

		double curAspectRatio = (double) imgInfo.width() / imgInfo.height();
		double wantedAspectRatio = objCrop.width() / objCrop.height();

		if (curAspectRatio > wantedAspectRatio) {
			double newWidth = imgInfo.height() * wantedAspectRatio;
			double widthRemoved = imgInfo.width() - newWidth;
			widthRemoved *= 0.5f;
			// Compound assignment truncates the double to int, so 500.0 adds 500.
			left += widthRemoved;
			right -= widthRemoved;
		} else {
			double newHeight = imgInfo.width() / wantedAspectRatio;
			double heightRemoved = imgInfo.height() - newHeight;
			heightRemoved *= 0.5f;
			top += heightRemoved;
			bottom -= heightRemoved;
		}

		final int width = (destCropRectRight - destCropRectLeft);
		final int height = (destCropRectBottom - destCropRectTop);

		Bitmap myBitmap = decodeSampledBitmapFromPath(imgInfo.getMyPath(), width, height);

		if (myBitmap == null) {
			return null;
		}

		// The sampled bitmap is re-encoded as PNG so BitmapRegionDecoder, which works on encoded
		// data, can cut the crop from the smaller image.
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		myBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
		byte[] bytesCollageRezultata = ostream.toByteArray();

		// De aici aflam marimile imaginii de decodat
		BitmapRegionDecoder bitmapRegionDecoder = null;
		try {
			bitmapRegionDecoder = BitmapRegionDecoder.newInstance(bytesCollageRezultata, 0, bytesCollageRezultata.length, true);
		} catch (IOException e) {
			e.printStackTrace();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// If the region decoder could not be created, or decodeRegion throws, the exception is
		// caught. pieceOfImage then stays null and the drawable holds no bitmap.
		Bitmap pieceOfImage = null;
		try {
			// mCurrentSampleSize still holds the value from the decodeSampledBitmapFromPath call
			// just above, so this crop matches this image.
			left /= mCurrentSampleSize;
			top /= mCurrentSampleSize;
			right /= mCurrentSampleSize;
			bottom /= mCurrentSampleSize;
			pieceOfImage = bitmapRegionDecoder.decodeRegion(new Rect(left, top, right, bottom), options);
		} catch (Exception e) {
			e.printStackTrace();
		}

		final Drawable d = new BitmapDrawable(getResources(), pieceOfImage);
		// Posted before the caller posts addView, so the UI queue sets the drawable, tag and
		// layout params before the view is added.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				modifyAutoCollageSubImageViewInformation(imgInfo, v, addToView, destCropRectLeft, destCropRectTop, width, height, d);
			}
		});

		return v;
	}

	private void modifyAutoCollageSubImageViewInformation(final ETImageData imgInfo, final ImageView v, boolean addToView, int destCropRectLeft, int destCropRectTop, final int width, final int height,
			Drawable d) {

		// Set as the background, so the crop stretches to the view's bounds. The view is tagged
		// with the image id so later passes find it through findViewWithTag.
		v.setBackgroundDrawable(d);
		v.setTag(imgInfo.id());

		if (addToView) {
			v.setX(destCropRectLeft);
			v.setY(destCropRectTop);
			final android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(width, height);
			v.setLayoutParams(lp);
		} else {
			AnimatorSet animation = createTranslateAndScaleAnimation(v, destCropRectLeft, destCropRectTop, width, height);
			mAnimationList.add(animation);
		}
	}

	/**
	 * Doubles the sample size while both halved dimensions still exceed the request. Example:
	 * 4000x3000 for 300x300 gives halves 2000x1500, and the loop returns 8, since 2000/8 = 250 is
	 * no longer above 300.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Two passes: a bounds-only decode to pick the sample size, then a real decode. The sample
	 * size is stored in mCurrentSampleSize for the crop that follows.
	 */
	private Bitmap decodeSampledBitmapFromPath(String bitmapPathString, int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(bitmapPathString, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		mCurrentSampleSize = options.inSampleSize;

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(bitmapPathString, options);
	}

	private boolean workspaceIsPortrait() {
		return mWorkspaceIsPortrait;
	}

	private Activity getCurrentActivity() {
		return this;
	}
	
	/**
	 * Base for every background task. The constructor shows a spinner that cannot be cancelled, so
	 * tasks must be created on the UI thread. Subclasses that override onPostExecute call super
	 * first, which dismisses the spinner, clears mAsyncIsRunning and handles a rotation that
	 * happened during the run.
	 */
	private class LoadingAsyncTask extends AsyncTask<String, Void, String> {
		private ProgressDialog mDialog;
		int orientation;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// Records the display rotation when the task starts, to compare with it at the end.
			orientation = wm.getDefaultDisplay().getRotation();
			mAsyncIsRunning = true;
		}

		public LoadingAsyncTask() {
			mDialog = new ProgressDialog(AutoCollage.this);
			mDialog.setMessage(getString(R.string.please_wait));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
			Log.v("showing progressbar", "showing progressbar");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			mDialog.dismiss();

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			int newOrientation = wm.getDefaultDisplay().getRotation();

			// handleDeviceRotation skips while a task runs. If the rotation differs from the one
			// at the start, the whole setup runs again at the new size.
			if (!(newOrientation == orientation)) {
				Log.e("autocolaj", "orient is changed!");
				new AutoCollage.SetupAutoCollageAsyncTask().execute("");
			}

			mAsyncIsRunning = false;

		}

		@Override
		protected String doInBackground(String... params) {

			return null;
		}

	}

	/**
	 * The order is required: images, then shuffle, then workspace size, which also creates
	 * mLayouter, then layout, then positioning. The layouter needs both the shuffled list and the
	 * workspace rectangle.
	 */
	private class SetupAutoCollageAsyncTask extends LoadingAsyncTask {

		private SetupAutoCollageAsyncTask() {
			super();
		}

		@Override
		protected String doInBackground(String... params) {
			setUpImagesForAutoCollage();
			randomizeImages();
			setWorkspaceSize();
			mLayoutData = mLayouter.createLayout(mAutocollageImageList, mWorkspacePageRect);
			positionImagesIntoRectangle(mWorkspacePageRect);
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Clearing the shuffled list makes the rerun rebuild and reshuffle from mIntentImages,
			// which no longer holds the image that failed.
			if (mFoundBrokenImage) {
				mFoundBrokenImage = false;
				mAutocollageImageList = null;
				new AutoCollage.SetupAutoCollageAsyncTask().execute("");
			}

			if (!Utils.isTablet(getCurrentActivity())) {
				Utils.tooltipWasShown(getCurrentActivity(), 100);
			}
			startFirstTour();
		}
	}

	/**
	 * Computes the width the workspace would have at full available height. If that width fits
	 * inside the available width, height is the limit. Example: optimal 3000x2000 with 600 px
	 * height gives 900. The double prevents int overflow in optimalWidth*availableHeight.
	 */
	private int getHowWorkspaceWillBeFit(int availableWidth, int availableHeight, int optimalWidth, int optimalHeight) {

		int calculatedWorkspaceWidth = (int) ((optimalWidth * (double) availableHeight) / optimalHeight);

		if (calculatedWorkspaceWidth < availableWidth) {
			return WORKSPACE_FITS_BY_HEIGHT;
		}

		return WORKSPACE_FITS_BY_WIDTH;

	}

	/**
	 * Exports the collage with false as the second argument. Any exception or OutOfMemoryError
	 * becomes "-1", which shows the low-memory dialog. Otherwise the exported file becomes the
	 * only image of the current product, the product is added and saved, and the basket screen for
	 * the device type opens.
	 */
	private class AddToBasketTask extends LoadingAsyncTask {
		@Override
		protected String doInBackground(String... arg0) {
			String result = "";

			try {
				result = NLUtils.exportAutoCollage(AutoCollage.this, false, mSelectedProduct, mWorkspacePageRect, mLayoutData, workspaceIsPortrait(), getBackgroundColor());
			} catch (Exception e) {
				result = "-1";
			} catch (OutOfMemoryError e) {
				result = "-1";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result.equals("-1")) {
				Utils.showLowMemoryDialog(AutoCollage.this, null);
				return;
			}

			Product currentProduct = ApplicationMgr.getInstance().getCurrentProduct();

			ArrayList<EcceImage> ECEECollageImages = new ArrayList<EcceImage>();
			EcceImage ep = new EcceImage();
			ep.setFilepath(result);
			ep.setFilename(FileUtils.getFileName(result));

			ECEECollageImages.add(ep);
			currentProduct.setImages(ECEECollageImages);

			mBusinessClass.addNewProduct();
			mBusinessClass.writeFile(getApplicationContext());

			Intent intent = null;
			if (Utils.isTablet(AutoCollage.this)) {
				intent = new Intent(AutoCollage.this, BasketScreenTablet.class);
			} else {
				intent = new Intent(AutoCollage.this, BasketScreenPhone.class);
			}
			intent.putExtra("categoriesNum", mCategoryNumber);
			startActivity(intent);
		}
	}

	/**
	 * Exports with true as the second argument and opens AutoCollageZoom on the resulting path.
	 * "-1" from a failed export shows the low-memory dialog instead.
	 */
	private class AutoCollagePreviewTask extends LoadingAsyncTask {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				result = NLUtils.exportAutoCollage(AutoCollage.this, true, mSelectedProduct, mWorkspacePageRect, mLayoutData, workspaceIsPortrait(), getBackgroundColor());
			} catch (Exception e) {
				result = "-1";
			} catch (OutOfMemoryError e) {
				result = "-1";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result.equals("-1")) {
				Utils.showLowMemoryDialog(AutoCollage.this, null);
				return;
			}

			Intent intent = new Intent(AutoCollage.this, AutoCollageZoom.class);
			intent.putExtra("ECCE_string_autocollageFilePreviewPath", result);
			startActivity(intent);
		}
	}

	private OnClickListener mPreviewCollageClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.v("mPreviewCollageClickListener", "mPreviewCollageClickListener");
			// Each control listener hides the arc menu backdrop before it starts its task.
			hideBackdrop();
			new AutoCollagePreviewTask().execute("");
		}
	};

	private OnClickListener mRecreateCollageClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.v("mRecreateCollageClickListener", "mRecreateCollageClickListener");
			hideBackdrop();
			new RecreateAutoCollageAsyncTask().execute("");
		}
	};

	private OnClickListener mRotateCollageClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.v("mRotateCollageClickListener", "mRotateCollageClickListener");
			hideBackdrop();
			// Toggled before the task starts, so setWorkspacePageRect fits the new orientation.
			mWorkspaceIsPortrait = !mWorkspaceIsPortrait;
			mRotateAutoCollageAsyncTask = new RotateAutoCollageAsyncTask();
			mRotateAutoCollageAsyncTask.execute("");
		}
	};

	/**
	 * Computes the rotated workspace and a new layout, lets existing images animate to their
	 * rectangles, then animates the container from its current size to the new one over 500 ms.
	 * The same shuffled order is kept.
	 */
	private class RotateAutoCollageAsyncTask extends LoadingAsyncTask {
		private RotateAutoCollageAsyncTask() {
			super();
		}

		@Override
		protected String doInBackground(String... params) {
			randomizeImages();
			setWorkspacePageRect();
			mLayoutData = mLayouter.createLayout(mAutocollageImageList, mWorkspacePageRect);
			positionImagesIntoRectangle(mWorkspacePageRect);

			ValueAnimator animWidth = ValueAnimator.ofFloat(mCollageImagesContainer.getWidth(), (float) mWorkspacePageRect.width());
			int animationDuration = 500;
			animWidth.setDuration(animationDuration);
			animWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					Float value = (Float) animation.getAnimatedValue();
					mCollageImagesContainer.getLayoutParams().width = value.intValue();
					mCollageImagesContainer.requestLayout();
				}
			});

			ValueAnimator animHeight = ValueAnimator.ofFloat(mCollageImagesContainer.getHeight(), (float) mWorkspacePageRect.height());
			animHeight.setDuration(animationDuration);
			animHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					Float value = (Float) animation.getAnimatedValue();
					mCollageImagesContainer.getLayoutParams().height = value.intValue();
					mCollageImagesContainer.requestLayout();
				}
			});

			final AnimatorSet animationSet = new AnimatorSet();
			animationSet.playTogether(animWidth, animHeight);

			// Animators are started on the UI thread because doInBackground runs off it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					animationSet.start();
				}
			});

			return "";
		}
	}

	/**
	 * Keeps the workspace, the layouter and the image order, and asks createLayout for a new
	 * layout. Existing views animate to their new rectangles.
	 */
	private class RecreateAutoCollageAsyncTask extends LoadingAsyncTask {
		private RecreateAutoCollageAsyncTask() {
			super();
		}

		@Override
		protected String doInBackground(String... params) {
			randomizeImages();
			mLayoutData = mLayouter.createLayout(mAutocollageImageList, mWorkspacePageRect);
			positionImagesIntoRectangle(mWorkspacePageRect);
			return "";
		}
	}

	/**
	 * Exports a preview and opens RoomPreview. Physical sizes are swapped by orientation:
	 * landscape sends "h"=heightCm and "w"=widthCm, portrait sends "w"=heightCm and "h"=widthCm.
	 * The optimal pixel sizes are sent unswapped.
	 */
	private class PrepareRoomPreviewTask extends LoadingAsyncTask {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				result = NLUtils.exportAutoCollage(AutoCollage.this, true, mSelectedProduct, mWorkspacePageRect, mLayoutData, workspaceIsPortrait(), getBackgroundColor());
			} catch (Exception e) {
				result = "-1";
			} catch (OutOfMemoryError e) {
				result = "-1";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result.equals("-1")) {
				Utils.showLowMemoryDialog(AutoCollage.this, null);
				return;
			}

			Product currentProduct = ApplicationMgr.getInstance().getCurrentProduct();

			Intent intent = new Intent(getBaseContext(), RoomPreview.class);
			boolean collageIsPortrait = !workspaceIsPortrait();
			intent.putExtra(collageIsPortrait ? "h" : "w", currentProduct.getHeightCm());
			intent.putExtra(collageIsPortrait ? "w" : "h", currentProduct.getWidthCm());
			intent.putExtra("oh", currentProduct.getOptimalHeight());
			intent.putExtra("ow", currentProduct.getOptimalWidth());
			intent.putExtra("path", result);
			intent.putExtra("category", currentProduct.getDisplayCategory());

			startActivityForResult(intent, 15);
		}
	}

}
