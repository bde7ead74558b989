/*
 * Drives a horizontal strip of calendar page thumbnails, one per month plus an optional cover, and
 * keeps the left workspace frame in step with the selected page. Each page's views, a background
 * DrawingPanel at child 0 and any SubImageView layers, are kept in the static mPhotoAlbum list.
 * selectPage saves the shown page from the frame into that list, renders its thumbnail, empties
 * the frame and restores the chosen page. Export first checks that every page has an image, then
 * ExportCalendarTask writes each page to a file in the background and hands off to the activity.
 * Auto-fill places images from the bottom thumbnail list through a chain of AutoFillTask
 * instances, one per page; the code casts its activity to both CalendarWorkspace and
 * ImageWorkspace.
 */
package com.quameno.view.makebasket.imageCrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.view.customview.SafeImageView;
import com.ephoto.photonew.R;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener with an empty onClick; page clicks are handled by
 * mPhotoAlbumPageExportListener instead.
 */
public class CalendarTopThumbsFragment extends Fragment implements View.OnClickListener {

	private HorizontalScrollView  mHorizontalScrollView;
	private LinearLayout mThumbnailsContainer;
	/**
	 * Static, so the page list is shared by every instance of this fragment and outlives it;
	 * onActivityCreated replaces it with a fresh list. Index i holds the page for thumbnail i, and
	 * an entry becomes null when savePhotoAlbumPage is given a null frame.
	 */
	private static ArrayList<PhotoAlbumPage> mPhotoAlbum;
	private String[] mMonthsOfTheYear;
	/**
	 * Index of the page currently shown in the workspace; selectPage saves into this index before
	 * switching, so it must be a valid page whenever selectPage runs.
	 */
	private static int mSelectedPage;
	/**
	 * Last position passed to setPhotoAlbumPageSelection, whether selecting or deselecting; read
	 * through getCurrentPage.
	 */
	private static int pageNumber;
	ProgressDialog mExportProgressDialog;
	/**
	 * Images still to be placed by auto-fill; AutoFillTask takes from the head of this list and
	 * removes each image it places.
	 */
	ArrayList<String> mAvailableImages;
	/**
	 * Size of the bottom thumbnail list when autoFill started, compared at the end of auto-fill to
	 * decide whether to warn the user.
	 */
	int mInitialImageCount;
	/**
	 * Pages without an image when autoFill started; used as the progress maximum of the auto-fill
	 * dialog, and set to the whole album size in replace mode.
	 */
	int mInitialEmptyPages;
	/**
	 * Size of mAvailableImages just before the first AutoFillTask; in fill mode the end-of-run
	 * check treats it as the number of filled pages.
	 */
	int mInitialAvailableImagesCount;
	/**
	 * Shared by the whole AutoFillTask chain: created only by the first task when null, and set
	 * back to null when the chain ends.
	 */
	public ProgressDialog mAutoFillDialog;
	private ImageView mWorkspaceFramePreview;
	public int thumbNumber = 0;

	/**
	 * Mode strings for AutoFillTask: replace places an image on every page in turn, fill only on
	 * pages whose workspace is empty.
	 */
	public final static String AUTOFILL_MODE_FILL = "fill";
	public final static String AUTOFILL_MODE_REPLACE = "replace";

	@Override
	public final View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.calendar_top_thumbnails_fragment, container,false);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reset before generateCalendarTopThumbs, whose selectPage(0) deselects and saves into
		// mSelectedPage first.
		mSelectedPage = 0;

		// Must run before the thumbnails are generated, since that step adds views to
		// mThumbnailsContainer and reads mMonthsOfTheYear.
		initViews();

		// A fresh list on each activity creation, so pages from an earlier instance are dropped;
		// generateCalendarTopThumbs then appends one empty page per thumbnail.
		mPhotoAlbum = new ArrayList<PhotoAlbumPage>();

		generateCalendarTopThumbs();

	}

	/**
	 * Looks the views up through the activity rather than this fragment's own root, so they must
	 * already be in the activity's view hierarchy when this runs.
	 */
	public void initViews() {
		mHorizontalScrollView = (HorizontalScrollView) getActivity().findViewById(R.id.top_thumbnail_list);
		mThumbnailsContainer = (LinearLayout) getActivity().findViewById(R.id.top_thumbnails_container);
		// Twelve localized names with January at index 0; getCalendarThumbnail indexes it by month
		// page, so month pages must number at most twelve.
		mMonthsOfTheYear = new String[] { getString(R.string.january), getString(R.string.february), getString(R.string.march),
										  getString(R.string.april), getString(R.string.may), getString(R.string.june),
									      getString(R.string.july), getString(R.string.august), getString(R.string.september),
									      getString(R.string.october), getString(R.string.november), getString(R.string.december) };
		// Preview image that restorePhotoAlbumPage shows when a page has no background and hides
		// when it has one.
		mWorkspaceFramePreview = (ImageView) getActivity().findViewById(R.id.frame_layout_preview);
	}

	private View.OnClickListener mPhotoAlbumPageExportListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The click lands on the thumbnail image, whose parent is the strip item and whose
			// grandparent is the strip container, so the item's index in the container is the page
			// number, matching mPhotoAlbum's indexing.
			LinearLayout parentView = (LinearLayout) v.getParent();
			LinearLayout mThumbsLayout = (LinearLayout) parentView.getParent();

			int position = mThumbsLayout.indexOfChild(parentView);

			selectPage(position);

		}
	};

	/**
	 * Switches the workspace to another page: moves the highlight, and if the frame holds views,
	 * saves them into the outgoing page and exports its thumbnail before emptying the frame,
	 * because the save reads the frame's children. It then restores the target page, refreshes the
	 * crop quality indicator, scrolls the strip and updates the add-frame button. Calling it with
	 * the current page saves and reloads that page, which export and auto-fill rely on to store
	 * pending edits.
	 */
	@SuppressWarnings("deprecation")
	private void selectPage(int page) {
		// Captured before mSelectedPage changes, so the save and thumbnail export target the
		// outgoing page.
		int actualPage = mSelectedPage;
		setPhotoAlbumPageSelection(mSelectedPage, false);
		setPhotoAlbumPageSelection(page, true);
		FrameLayout mWorkspaceFrame = getWorkspace();
		CoreWorkspaceFragment mWorkspaceFragment = getLeftWorkspaceFragment();
		WorkspaceBottomControlsFragment mWorkspaceBottomControlsFragment = ((CalendarWorkspace) getActivity()).getBottomWorkspaceRef();

		int mWorkspaceChildCount = mWorkspaceFrame.getChildCount();
		// An empty frame has nothing to save; the outgoing page keeps whatever the album already
		// holds.
		if (mWorkspaceChildCount > 0) {
			savePhotoAlbumPage(actualPage, mWorkspaceFrame);

			Bitmap mExportedThumbnail = NLUtils.exportThumbnail(getActivity(),mWorkspaceFragment.getDrawingPanel(), mWorkspaceFrame,actualPage, mPhotoAlbum.get(actualPage));
			setCalendarThumbnailImageBitmap(actualPage, mExportedThumbnail);

			((CalendarWorkspace) getActivity()).hideQualityBar();
		}

		// The saved page keeps references to these view objects, so restorePhotoAlbumPage can add
		// the same views back later.
		Utils.removeAllViews(mWorkspaceFrame);
		mWorkspaceFragment.clearCurrentImagePath();

		PhotoAlbumPage mPhotoAlbumPage = mPhotoAlbum.get(page);
		Log.e("currentPageNumber", ""+page);
		restorePhotoAlbumPage(mPhotoAlbumPage, mWorkspaceFrame);

		// Without a background there is no crop to grade, so the quality bar is hidden.
		if (mPhotoAlbumPage.getmBackground() == null) {
				((CalendarWorkspace) getActivity()).hideQualityBar();
			} else {
				mWorkspaceFragment.refreshCropQualityIndex(mPhotoAlbumPage.getmBackground().getImageSource(), mWorkspaceFrame);
			}

		// Scroll the Thumbnail Carousel to the selected Page

		View childView = mThumbnailsContainer.getChildAt(page);

		int itemMargin = (int) getActivity().getResources().getDimension(R.dimen.horizontal_list_item_margin);
		// Right edge minus width is the item's left edge, so this scrolls the item to start one
		// margin from the strip's left. Example: right 500, width 150, margin 10 gives 340.
		int scrollToDestination = childView.getRight() - itemMargin - childView.getWidth();

		// The first page scrolls fully left instead of to its left edge minus a margin.
		if (page == 0) {
			mHorizontalScrollView.smoothScrollTo(0, 0);
		} else {
			mHorizontalScrollView.smoothScrollTo(scrollToDestination, 0);
		}
		mHorizontalScrollView.invalidate();

		if (mWorkspaceBottomControlsFragment.shouldShowAddFrameButton())
			mWorkspaceBottomControlsFragment.showAddFrameButton();
		else
			mWorkspaceBottomControlsFragment.hideAddFrameButton();

		// Updated last, so every step above still treats mSelectedPage as the outgoing page.
		mSelectedPage = page;

	}

	@Override
	public void onClick(View v) {

	}

    /**
     * After selectPage finishes this equals the selected page, because the last
     * setPhotoAlbumPageSelection call there passes the new page.
     */
    public static int getCurrentPage() {
        return pageNumber;
    }

	/**
	 * Rebuilds the workspace frame from a saved page; the frame should be empty beforehand, as
	 * selectPage ensures. A null page gets the placeholder border and zero rotation. Otherwise
	 * borders and rotation come from the page, the background is added at child index 0 and
	 * sub-images after it, the layout savePhotoAlbumPage expects when reading the frame back.
	 */
	public void restorePhotoAlbumPage(PhotoAlbumPage mPhotoAlbumPage, FrameLayout mWorkspaceFrame) {

		
		ImageWorkspace workspaceActivity = (ImageWorkspace) getActivity();
		
		
		if (mPhotoAlbumPage != null) {

			DrawingPanel mExistingBackground = mPhotoAlbumPage.getmBackground();

			Utils.setWorkspaceBorders(getActivity(), mExistingBackground, mWorkspaceFrame);

			workspaceActivity.rotateWorkspace(getLeftWorkspaceFragment(), getLeftWorkspaceFragment().getmWorkspaceFrame(), mPhotoAlbumPage.getRotationDegree());


			if (mExistingBackground != null) {

				// The original image path is tracked on the left workspace fragment only for the
				// main frame.
				if (mWorkspaceFrame.getId() == R.id.frame_layout) {
					((CoreWorkspaceFragment) getLeftWorkspaceFragment()).setOriginalImagePathLeft(null);
					((CoreWorkspaceFragment) getLeftWorkspaceFragment()).setOriginalImagePathLeft(mPhotoAlbumPage.getOriginalImagePath());
					mWorkspaceFramePreview.setVisibility(View.GONE);
				}

				final DrawingPanel mBackgroundFinal = mExistingBackground;
				final FrameLayout mWorkspaceFrameFinal = mWorkspaceFrame;

				// On older platforms the view is added through a posted Runnable, so it joins the
				// frame only after this method returns, after the padding and invalidate below.
				if (NLUtils.isPreJelly()) {
					Handler mBGHandler = new Handler();
					mBGHandler.post(new Runnable() {
						@Override
						public void run() {
							mWorkspaceFrameFinal.addView(mBackgroundFinal, 0);

						}
					});
				} else {
					mWorkspaceFrame.addView(mBackgroundFinal, 0);
				}

				// ImageWorkspace.mEffectsCount is a static counter raised once for each restored
				// view that has effects.
				if (ImageWorkspace.hasEffects(mBackgroundFinal,getLeftWorkspaceFragment(), "bg-left")) {
					ImageWorkspace.mEffectsCount++;
				}
			} else {
				((CoreWorkspaceFragment) getLeftWorkspaceFragment()).setOriginalImagePathLeft(null);
				// No background: the frame shows the placeholder border and the preview image
				// instead.
				mWorkspaceFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.crop_borders_with_placeholder));
				mWorkspaceFramePreview.setVisibility(View.VISIBLE);

			}

			ArrayList<SubImageView> mExistingSubImages = mPhotoAlbumPage.getmSubImages();

			if ((mPhotoAlbumPage != null && mExistingSubImages != null)) {
				int subImageCount = mExistingSubImages.size();

				if (subImageCount > 0) {

					for (int i = 0; i < subImageCount; i++) {

						SubImageView mSubImageView = mExistingSubImages.get(i);

						// Same deferred add as the background; rotateBitmapForOldDevices(0) runs
						// only once the view is attached.
						if (NLUtils.isPreJelly()) {
							final SubImageView mSubImageViewFinal = mSubImageView;
							final FrameLayout mWorkspaceFrameFinal = mWorkspaceFrame;

							Handler mBGHandler = new Handler();
							mBGHandler.post(new Runnable() {
								@Override
								public void run() {
									mWorkspaceFrameFinal.addView(mSubImageViewFinal);
									mSubImageViewFinal.rotateBitmapForOldDevices(0);
								}
							});
						} else {
							mWorkspaceFrame.addView(mSubImageView);
						}

						if (workspaceActivity.hasEffects(mSubImageView, null,"sub")) {
							ImageWorkspace.mEffectsCount++;
						}

					}
				}

			}
		}
		 else {
				((CoreWorkspaceFragment) getLeftWorkspaceFragment()).setOriginalImagePathLeft(null);
				mWorkspaceFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.crop_borders_with_placeholder));
				mWorkspaceFramePreview.setVisibility(View.VISIBLE);
				workspaceActivity.rotateWorkspace(getLeftWorkspaceFragment(), getLeftWorkspaceFragment().getmWorkspaceFrame(), 0);

		 }

		// Converts 2 dp to whole pixels: density 1.5 gives 3.5, truncated to 3; density 2 gives
		// 4.5, truncated to 4.
		int padding = (int) (2 * getActivity().getResources().getDisplayMetrics().density + 0.5f);
		mWorkspaceFrame.setPadding(padding, padding, padding, padding);

		((ImageWorkspace) getActivity()).updateRemoveEffectsButtonState();
		mWorkspaceFrame.invalidate();
	}

	/**
	 * Expects a strip item at position; a null bitmap shows the empty crop border instead, and the
	 * white background is set in both cases.
	 */
	private void setCalendarThumbnailImageBitmap(int position, Bitmap bitmap) {
		Log.w("thumbnail", "setting thumb for pg "+position);
		SafeImageView mThumbImageView = (SafeImageView) mThumbnailsContainer.getChildAt(position).findViewById(R.id.thumbnail);
		if (mThumbImageView != null) {
			mThumbImageView.setBackgroundColor(Color.WHITE);
			if (bitmap == null) {
				mThumbImageView.setImageResource(R.drawable.crop_borders);
			} else {
				mThumbImageView.setImageBitmap(bitmap);
			}
		}
	}

	/*
	 * Returns the workspace frame of the left workspace fragment
	 */
	public FrameLayout getWorkspace() {
		return getLeftWorkspaceFragment().getmWorkspaceFrame();
	}

	/*
	 * Returns the left workspace fragment of the calendar workspace
	 */
	private CoreWorkspaceFragment getLeftWorkspaceFragment() {
		return (CoreWorkspaceFragment) ((CalendarWorkspace) getActivity()).getLeftWorkspaceFragment();
	}

	/**
	 * Builds one thumbnail and one empty PhotoAlbumPage per page so that strip position and album
	 * index line up, then shows page 0.
	 */
	private void generateCalendarTopThumbs() {

		Product mProduct = ApplicationMgr.getInstance().getCurrentProduct();
		int mRealPages = mProduct.getRealPages();
		
		// A front cover adds one page, so twelve months with a cover gives 13; export and
		// auto-fill recompute the same count.
		if (Utils.calendarHasFrontCover(mProduct)) {
			mRealPages++;
		}

		for (int i = 0; i < mRealPages; i++) {
			Log.e(getTag(), "adding thumb "+i);
			// Add the corresponding Page Number and Thumbnail to the front view
			mThumbnailsContainer.addView(getCalendarThumbnail(i));
			// Add to the Collection for controlling Pages
			mPhotoAlbum.add(new PhotoAlbumPage());

		}

		// Runs with mSelectedPage already 0, so any views already in the frame are saved into page
		// 0.
		selectPage(0);

	}

	/**
	 * Stores the frame's current views into the given page. A null frame empties the slot instead,
	 * and a negative page saves nothing. Otherwise the existing page object is updated, or a new
	 * one made if the slot is null; child 0 becomes the background and the other children whose
	 * class is exactly SubImageView become the sub-image list.
	 */
	public void savePhotoAlbumPage(int page, FrameLayout mWorkspaceFrame) {

		PhotoAlbumPage mBasePhotoAlbumPage = null;

		if (mWorkspaceFrame == null) {

			mPhotoAlbum.set(page, null);
			
			
		} else {
			if (page >= 0) {
				mBasePhotoAlbumPage = mPhotoAlbum.get(page);

				if (mBasePhotoAlbumPage == null) {
					mBasePhotoAlbumPage = new PhotoAlbumPage();
				}

				// The original image path is copied only for the main frame.
				if (mWorkspaceFrame.getId() == R.id.frame_layout) {
					mBasePhotoAlbumPage.setOriginalImagePath(((CoreWorkspaceFragment) getLeftWorkspaceFragment()).getOriginalImagePathLeft());
				}
				
				mBasePhotoAlbumPage.setRotationDegree(getLeftWorkspaceFragment().getWorkspaceRotationDegree());
				int mFrameChildCount = mWorkspaceFrame.getChildCount();

				if (mFrameChildCount > 0) {
					// Child 0 must be a DrawingPanel or this cast throws; restorePhotoAlbumPage
					// keeps the background at that index.
					mBasePhotoAlbumPage.setmBackground((DrawingPanel) mWorkspaceFrame.getChildAt(0));

					// Sub-images are always replaced, so a frame holding only a background
					// stores an empty sub-image list.
					if (mFrameChildCount >= 1) {
						ArrayList<SubImageView> mSubImageLayers = new ArrayList<SubImageView>();

						for (int i = 1; i < mFrameChildCount; i++) {
							// Exact class comparison, so subclasses of SubImageView and any other
							// child views are left out of the saved list.
							if (mWorkspaceFrame.getChildAt(i).getClass() == SubImageView.class)
								mSubImageLayers.add((SubImageView) (mWorkspaceFrame).getChildAt(i));
						}

						mBasePhotoAlbumPage.setmSubImages(mSubImageLayers);
					}
				}

				// Skips the write on an empty album, where set would throw for any index.
				if (mPhotoAlbum.size() > 0){
					mPhotoAlbum.set(page, mBasePhotoAlbumPage);
				}
				
			}
			Log.e("save", "saving page "+page+" with "+(mBasePhotoAlbumPage == null ? null : mBasePhotoAlbumPage.getOriginalImagePath()));
		}
	}

	/**
	 * Inflates one strip item sized to the product's proportions, labels it with its month or
	 * cover, and wires it for tap-to-select and long-press drag.
	 */
	private View getCalendarThumbnail(final int index) {

		View photobookThumbnailView = LayoutInflater.from(getActivity()).inflate(R.layout.photobook_thumbnail, null);

		// Set Thumbnail ratios programmatically;
		SafeImageView mThumbnailImageView = (SafeImageView) photobookThumbnailView.findViewById(R.id.thumbnail);
		ViewGroup.LayoutParams params = mThumbnailImageView.getLayoutParams();

		Product product = ApplicationMgr.getInstance().getCurrentProduct();

		float thumbWidth, thumbHeight;

		float measureRatio = product.getOptimalWidth()
				/ product.getOptimalHeight();
		float aspectRatio = product.getAspectRatioWidth()
				/ product.getAspectRatioHeight();

		// When the optimal size and aspect ratio disagree, the thumbnail is made square from the
		// aspect ratio times the larger optimal side; e.g. ratio 1.5 and optimal 1000 by 800 gives
		// 1500 by 1500. Otherwise the optimal size is used as is.
		if (measureRatio != aspectRatio) {
			thumbWidth = (int) (aspectRatio * Math.max(
					product.getOptimalWidth(), product.getOptimalHeight()));
			thumbHeight = thumbWidth;
		} else {
			thumbWidth = product.getOptimalWidth();
			thumbHeight = product.getOptimalHeight();
		}

		float maxThumbWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.photobook_thumb_maxwidth);
		float maxThumbHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.photobook_thumb_maxheight);

		// Fits the proportions into the maximum dimensions: a wider thumbnail keeps the max width
		// and derives its height, a taller or square one keeps the max height. Example: 300 by 200
		// with a max width of 120 gives scale 1.5 and height 80.
		if (thumbWidth > thumbHeight) {
			float scale = thumbWidth / thumbHeight;
			maxThumbHeight = maxThumbWidth / scale;
		} else {
			float scale = thumbHeight / thumbWidth;
			maxThumbWidth = maxThumbHeight / scale;
		}

		params.width = (int) maxThumbWidth;
		params.height = (int) maxThumbHeight;

		mThumbnailImageView.setLayoutParams(params);

		// Now, set available margins between the thumbnails
		int itemMargin = (int) getActivity().getResources().getDimension(R.dimen.horizontal_list_item_margin) * 2;

		// Set LayoutParams for each Thumbnail
		LinearLayout.LayoutParams listThumbParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Side margins are the list margin truncated to int and then doubled, with a fixed 10 px
		// below each item.
		listThumbParams.setMargins(itemMargin, 0, itemMargin, 10);

		photobookThumbnailView.setLayoutParams(listThumbParams);

		// Only the image takes taps; the listener finds the page from the item's index in the
		// container.
		mThumbnailImageView.setOnClickListener(mPhotoAlbumPageExportListener);

		// Assign the proper Month of the Year to each calendar Page
		TextView mThumbnailNumberView = (TextView) photobookThumbnailView.findViewById(R.id.thumbnail_number);

		Product albumProduct = ApplicationMgr.getInstance().getCurrentProduct();

		// With a cover, index 0 reads cover and index k shows month k - 1, so index 1 is January;
		// without one, index 0 is January.
		if (Utils.calendarHasFrontCover(albumProduct)) {

			if (index == 0)
				mThumbnailNumberView.setText(getString(R.string.cover));
			else
				mThumbnailNumberView.setText(mMonthsOfTheYear[index - 1]);

		} else
			mThumbnailNumberView.setText(mMonthsOfTheYear[index]);
		
		Log.w("thumbs", "creating thumb: "+index+" - "+mThumbnailNumberView.getText());

		// Set a Long Click Listener to allow this
		// Thumbnail to be dragged to a different
		// position in the Thumbnail List
		mThumbnailImageView.setOnLongClickListener(new View.OnLongClickListener() {
			// Starts a drag whose clip text is index - 1, so thumbnail 3 sends "2"; the drop is
			// handled by the activity set as drag listener below. Returning false reports the long
			// click as not consumed.
			@Override
			public boolean onLongClick(View v) {
				// Set-up the Dragging

				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);

				// Pass the thumbnail position as the drag data
				ClipData data = ClipData.newPlainText(Constants.DRAGGED_PHOTO_POSITION,
						String.format("%d", index - 1));

				// The dragged view itself is passed as the drag's local state.
				v.startDrag(data, shadowBuilder, v, 0);

				vibrate(100);

				return false;
			}
		});

		// Now supply a Message Receptor to be able to handle the Message
		// provided by the Draggable View

		photobookThumbnailView.setOnDragListener((CalendarWorkspace) getActivity());

		return photobookThumbnailView;
	}

	/*
	 * Used to vibrate device
	 * 
	 * @param duration
	 */
	private void vibrate(int duration) {
		// Vibrating needs the VIBRATE permission.
		Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(duration);
	}

	/**
	 * Reselecting the current page first saves the workspace into mPhotoAlbum so unsaved edits
	 * count. A page counts as filled when its original image path is non-empty, and export starts
	 * only when the filled count equals the page count, cover included; otherwise an alert states
	 * how many pages are needed.
	 */
	public void startExportCalendarTask() {

		System.gc();

		selectPage(mSelectedPage);

		int mFilledPages = 0;

		for (PhotoAlbumPage mPhotoAlbumPage : mPhotoAlbum) {

			if ((mPhotoAlbumPage != null && mPhotoAlbumPage.getOriginalImagePath() != null && !mPhotoAlbumPage.getOriginalImagePath().isEmpty())) {
				mFilledPages = mFilledPages + 1;

			}

		}

		Product mProduct = ApplicationMgr.getInstance().getCurrentProduct();
		int mRealPages = mProduct.getRealPages();

		if (Utils.calendarHasFrontCover(mProduct)) {
			mRealPages++;
		}

		if (mFilledPages == mRealPages) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ExportCalendarTask mExportCalendarTask = new ExportCalendarTask(mPhotoAlbum);
			// The array argument is ignored; the task works on the list given to its constructor.
			mExportCalendarTask.execute(new ArrayList[0]);

		} else {
			Utils.showAlert(getString(R.string.makebasket_pageoverview_alertbeforenumber) + " " + mRealPages
					+ " "
					+ getString(R.string.makebasket_pageoverview_alertafternumber), getActivity(), getActivity());
		}

	}
	
	public ArrayList<PhotoAlbumPage> getmPhotoAlbum() {
		return mPhotoAlbum;
	}

	/**
	 * Highlights the item at position in light blue, or clears it to white, and records position
	 * in pageNumber either way.
	 */
	private void setPhotoAlbumPageSelection(int position, boolean value) {
		Log.d("state", ""+value);
		pageNumber = position;
		int mColor = R.color.lite_blue;

		if (!value) {
			mColor = R.color.white;
		}

		mColor = getResources().getColor(mColor);

		mThumbnailsContainer.getChildAt(position).setBackgroundColor(mColor);
	}

	/**
	 * Same behavior as setCalendarThumbnailImageBitmap without logging; autoFill passes null to
	 * reset every thumbnail to the empty border.
	 */
	public void setPhotobookThumbnailImageBitmap(int position, Bitmap bitmap) {
		SafeImageView mThumbnailImageView = (SafeImageView) mThumbnailsContainer.getChildAt(position)
				.findViewById(R.id.thumbnail);
		if (mThumbnailImageView != null) {
			mThumbnailImageView.setBackgroundColor(Color.WHITE);

			if (bitmap == null) {
				mThumbnailImageView.setImageResource(R.drawable.crop_borders);
			} else {
				mThumbnailImageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * getChildAt returns null when no item exists at index, so an out-of-range index throws here.
	 */
	public SafeImageView getTopThumbnailImageViewAt(int index) {

		return (SafeImageView) mThumbnailsContainer.getChildAt(index).findViewById(R.id.thumbnail);
	}

	/**
	 * Exports every page to a file off the UI thread. The constructor runs on the caller's thread
	 * and shows a non-cancelable progress dialog whose maximum is the page count; each exported
	 * page publishes one step. The result is 1 when all pages export and 0 at the first failure,
	 * which stops the loop.
	 */
	private class ExportCalendarTask extends AsyncTask<ArrayList<PhotoAlbumPage>, Integer, Integer> {
		int mTotalPages = 0;
		ArrayList<PhotoAlbumPage> mAlbumPages;
		
		public ExportCalendarTask(ArrayList<PhotoAlbumPage> photoAlbumPages) {
			mTotalPages = photoAlbumPages.size();
			mAlbumPages = photoAlbumPages;
			
			mExportProgressDialog = new ProgressDialog(getActivity());

			mExportProgressDialog.setTitle(getResources().getString(R.string.photobook_export_dialog));
			mExportProgressDialog.setIndeterminate(false);

			Product mProduct = ApplicationMgr.getInstance().getCurrentProduct();
			Utils.calendarHasFrontCover(mProduct);
			
			Log.d("mTotalPages", ""+mTotalPages);
			
			mExportProgressDialog.setMax(mTotalPages);
			mExportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mExportProgressDialog.setCancelable(false);
			mExportProgressDialog.setCanceledOnTouchOutside(false);

			mExportProgressDialog.show();

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Ignores the published value and advances one step per call.
			mExportProgressDialog.incrementProgressBy(1);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(ArrayList<PhotoAlbumPage>... params) {
			PhotoAlbumPage mPhotoAlbumPage;
			String mExportedFilepath = "";

			DrawingPanel mBackground;
			ArrayList<SubImageView> mSubImages;

			int mPageCount = mAlbumPages.size();
			for (int i = 0; i < mPageCount; i++) {
				mPhotoAlbumPage = mAlbumPages.get(i);

				// Pages are read without a null check; the task is only started after every page
				// counted as filled.
				mBackground = mPhotoAlbumPage.getmBackground();
				mSubImages = mPhotoAlbumPage.getmSubImages();

				try {
					mExportedFilepath = NLUtils.exportImage(getActivity(), mBackground, mSubImages, ApplicationMgr
							.getInstance().getCurrentProduct(), null, false);
				} catch (OutOfMemoryError e) {
					System.gc();
					e.printStackTrace();
					// Out-of-memory becomes the same -1 marker checked below, so both cases end
					// the export with 0.
					mExportedFilepath = "-1";
				}

				if (mExportedFilepath.equals("-1")) {
					return 0;
				} else {

					// Stored on the page object shared with mPhotoAlbum, since the task holds the
					// same list.
					mPhotoAlbumPage.setmExportedFilepath(mExportedFilepath);
					publishProgress(1);
				}

			}

			return 1;
		}

		@Override
		protected void onPostExecute(Integer exportResult) {
			mExportProgressDialog.dismiss();

			// 0 means a page failed to export and is reported as low memory; 1 hands off to the
			// activity.
			if (exportResult.intValue() == 0) {
				Utils.showLowMemoryDialog(getActivity(), null);
			} else {
				((CalendarWorkspace) getActivity()).exportCalendar();
			}

		}

	}
	
	/**
	 * Fills calendar pages from the images in the bottom thumbnail list. It splits pages into used
	 * ones, recording their images, and empty ones, and builds mAvailableImages from images not
	 * already on a page. If any page has content the user picks replace, which clears every page
	 * and uses all images, or fill, which keeps pages and uses only unused ones; with all pages
	 * empty it goes straight to replace. Both dialog choices disable the autofill button, which
	 * the end of the AutoFillTask chain re-enables.
	 */
	public void autoFill() {
		
		final CalendarWorkspace actRef = (CalendarWorkspace) getActivity();
		final WorkspaceBottomControlsFragment botRef = 
				actRef.mWorkspaceBottomControlsFragment;
		
		ArrayList<String> paths = new ArrayList<String>(
				botRef.getThumbsList());

		mInitialImageCount = paths.size();
		
		ArrayList<String> usedDrawingPanelImages = new ArrayList<String>();
		mInitialEmptyPages = 0;
		boolean isFinalMatch = true;
		mAvailableImages = new ArrayList<String>();
		for (PhotoAlbumPage page : mPhotoAlbum) {
			if (page != null && page.getOriginalImagePath() != null) {
				String source = page.getOriginalImagePath();
				// The loader prefix is stripped so stored paths compare against plain thumbnail
				// paths.
				source = FileUtils.removeImageLoaderPrefix(source);
				usedDrawingPanelImages.add(source);
			} else
				mInitialEmptyPages++;
		}
		
		// An image is unused when no used source equals it or contains it as a substring;
		// isFinalMatch ends false after a match and true after a full scan without one. With no
		// used sources the inner loop never runs and it stays true, so every image is available.
		for (int i = 0; i < paths.size(); i++) {
			for (String source : usedDrawingPanelImages) {
				if (source.equals(paths.get(i))
						|| source.contains(paths.get(i))) {
					isFinalMatch = false;
					break;
				}
				isFinalMatch = true;
			}
			if (isFinalMatch) {
				mAvailableImages.add(paths.get(i));
			}
		}
		Product current = ApplicationMgr.getInstance().getCurrentProduct();
		int mRealPages = current.getRealPages();

		if (Utils.calendarHasFrontCover(current)) {
			mRealPages++;
		}

		// True when at least one page holds an image, e.g. 13 pages with 12 empty.
		boolean hasContentinPhotoboook = mInitialEmptyPages != mRealPages;
		
		if (hasContentinPhotoboook) {

		    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

		    b.setTitle(getResources().getString(
		    		R.string.editor_auto_import_method_title));
			
			b.setPositiveButton(getResources().getString(
					R.string.editor_auto_import_method_replace),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							View mAutofillBtn = actRef
									.findViewById(R.id.workspace_button_autofill);
							mAutofillBtn.setEnabled(false);
							
							Product current = ApplicationMgr.getInstance()
									.getCurrentProduct();
							int mRealPages = current.getRealPages();

							if (Utils.calendarHasFrontCover(current)) {
								mRealPages++;
							}

							// A selected page of 0 or equal to the page count reselects page 0;
							// either way the current workspace is saved before the reset below.
							if (getSelectedPage() == 0
									|| getSelectedPage() == mRealPages)
								selectPage(0);
							else
								selectPage(getSelectedPage());
							setPhotoAlbumPageSelection(
									getSelectedPage(), false);
							// Every page is refilled, so the progress maximum becomes the whole
							// album.
							mInitialEmptyPages = mPhotoAlbum.size();

							PhotoAlbumPage mPhotoAlbumPage;
							FrameLayout mWorkspaceFrame = getWorkspace();

							// Replaces each page with a new empty one and resets its thumbnail;
							// the old page objects are dropped.
							for (int i = 0; i < mPhotoAlbum.size(); i++) {

								mPhotoAlbumPage = new PhotoAlbumPage();
								mPhotoAlbum.set(i, mPhotoAlbumPage);

								setPhotobookThumbnailImageBitmap(i, null);

							}

							mAvailableImages = new ArrayList<String>(botRef
									.getThumbsList());
							mInitialAvailableImagesCount = mAvailableImages
									.size();
							// Emptied so the first task's selectPage finds nothing to save and
							// does not write the old views back into the fresh page.
							Utils.removeAllViews(mWorkspaceFrame);
							new AutoFillTask(getActivity(), 0,
									getSelectedPage(), AUTOFILL_MODE_REPLACE)
									.execute("");
						}
					});
			b.setNegativeButton(getResources().getString(
					R.string.editor_auto_import_method_fill),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							View mAutofillBtn = actRef
									.findViewById(R.id.workspace_button_autofill);
							mAutofillBtn.setEnabled(false);
							
							Product current = ApplicationMgr.getInstance()
									.getCurrentProduct();
							int mRealPages = current.getRealPages();
							
							// Here the selected page is compared with half the real page count,
							// without the cover added.
							if (getSelectedPage() == 0
									|| getSelectedPage() == (mRealPages / 2))
								selectPage(0);
							else
								selectPage(getSelectedPage());
							setPhotoAlbumPageSelection(
									getSelectedPage(), false);

							// Reuses mAvailableImages from the scan above, so only images not
							// already on a page are placed.
							mInitialAvailableImagesCount = mAvailableImages
									.size();
							
							// Nothing left to place: the user is told, the button is re-enabled
							// and no task starts.
							if (mInitialAvailableImagesCount == 0) {
								AlertDialog.Builder b = new AlertDialog.Builder(
										getActivity());
								b.setTitle(getResources()
										.getString(
												R.string.editor_auto_import_method_title));
								b.setMessage(getResources()
										.getString(
												R.string.editor_auto_import_method_aready_added));
								b.setPositiveButton(getResources()
										.getString(R.string.common_button_ok),
										null);
								AlertDialog dialog1 = b.create();
								dialog1.setCancelable(true);
								dialog1.setCanceledOnTouchOutside(true);
								
								dialog1.show();
								View mAutofillBtn1 = actRef
										.findViewById(R.id.workspace_button_autofill);
								mAutofillBtn1.setEnabled(true);
								
								return;
							}

							new AutoFillTask(getActivity(), 0,
									getSelectedPage(), AUTOFILL_MODE_FILL)
									.execute("");
						}
					});
			AlertDialog dialog = b.create();
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} else {
			// Every page is empty, so replace mode runs directly with all unused images, and the
			// button is not disabled on this path.
			int mRealPagesWithCover = current.getRealPages();

			if (Utils.calendarHasFrontCover(current)) {
				mRealPagesWithCover++;
			}
			
			if (getSelectedPage() == 0
					|| getSelectedPage() == mRealPagesWithCover)
				selectPage(0);
			else
				selectPage(getSelectedPage());
			setPhotoAlbumPageSelection(
					getSelectedPage(), false);

			mInitialAvailableImagesCount = mAvailableImages
					.size();
			
			new AutoFillTask(getActivity(), 0,
					getSelectedPage(), AUTOFILL_MODE_REPLACE)
					.execute("");
		}
	}
	
	/**
	 * One auto-fill step per instance. doInBackground does no work, so each task only defers its
	 * step to onPostExecute on the UI thread, where it selects page pageNumber, may place one
	 * image, and then either starts the next task with pageNumber + 1 or ends the chain.
	 */
	private class AutoFillTask extends AsyncTask<String, Integer, Bitmap> {

		/**
		 * Page this step handles; it shadows the outer static pageNumber, which getCurrentPage
		 * reads.
		 */
		private int pageNumber;
		private Activity mActivity;
		private String mMode;
		/**
		 * Page shown before auto-fill began, reselected when the chain ends.
		 */
		private int selectedPageBeforeStart;

		public AutoFillTask(Activity activity, int pageNumber,
				int selectedPageBeforeStart, String mode) {

			this.selectedPageBeforeStart = selectedPageBeforeStart;
			
			// Only the first step creates the dialog, so later steps update the same shared one.
			if (pageNumber == 0 && mAutoFillDialog == null) {

		        mAutoFillDialog = new ProgressDialog(getActivity());
	
		        mAutoFillDialog.setTitle(getResources().getString(
		        		R.string.editor_autofill_title));
		        mAutoFillDialog.setCancelable(false);
		        mAutoFillDialog.setCanceledOnTouchOutside(false);
		        mAutoFillDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        
		        mAutoFillDialog.setMax(mInitialEmptyPages);
		        
		        mAutoFillDialog.show();
			}

			mActivity = activity;
			this.pageNumber = pageNumber;
			Log.w("autofill", "constructor: "+this.pageNumber);
			mMode = mode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			System.gc();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return null;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			Log.w("selectedPageBeforeStart", ""+selectedPageBeforeStart);
			super.onPostExecute(result);
			
			Product current = ApplicationMgr.getInstance()
					.getCurrentProduct();
			
			int mRealPages = current.getRealPages();

			if (Utils.calendarHasFrontCover(current)) {
				mRealPages++;
			}

			Log.w("autofill", "page: "+pageNumber);
			if (pageNumber < mRealPages) {
				// Saves the previous step's page, including any image just placed, and loads this
				// one.
				selectPage(pageNumber);
				SafeImageView mWorkspaceColage =  (SafeImageView) getActivity().findViewById(R.id.frame_layout_preview);
				mWorkspaceColage.setVisibility(View.GONE);
				FrameLayout mWorkspaceFrame = (FrameLayout) getWorkspace();
				int mWorkspaceChildCount = mWorkspaceFrame.getChildCount();
				
				boolean pageIsEmpty = false;
				boolean okForFill = false;
				
				// No children after the restore means the page had no saved views.
				if (mWorkspaceChildCount <= 0) {
					pageIsEmpty = true;
				}
				
				// Replace mode places an image on every page, fill mode only on empty ones.
				okForFill = mMode.equals(AUTOFILL_MODE_REPLACE);

				Log.w("fill", "page is empty: "+pageIsEmpty);
				Log.w("fill", "page should be filled/replaced: "+okForFill);

				if (pageIsEmpty || okForFill) {
					CoreWorkspaceFragment mWorkspaceFragment = (CoreWorkspaceFragment) getLeftWorkspaceFragment();
				
					String chosenElement =  "";
					// With no images left an empty path is passed.
					if (mAvailableImages.size() > 0) {
						chosenElement = mAvailableImages.get(0);
					}

					// On success the image is consumed so the next page gets the next one; on
					// failure it stays at the head and is tried again on the next page, without a
					// progress step.
					if (mWorkspaceFragment.createBackgroundImageForWorkspaceSync(chosenElement,mWorkspaceFrame)!=null) {
						mAutoFillDialog.incrementProgressBy(1);
						mAvailableImages.remove(chosenElement);
					}
				}
			}
			// The chain stops after the last page or once images run out.
			if (pageNumber >= mRealPages || mAvailableImages.size() == 0) {
				
				// Reselecting saves the last filled page into the album before returning to the
				// original page.
				selectPage(selectedPageBeforeStart);
				SafeImageView mWorkspaceColage =  (SafeImageView) getActivity().findViewById(R.id.frame_layout_preview);
				mWorkspaceColage.setVisibility(View.GONE);
				final CalendarWorkspace actRef = (CalendarWorkspace) getActivity();
				View mAutofillBtn = actRef
						.findViewById(R.id.workspace_button_autofill);
				mAutofillBtn.setEnabled(true);
				mAutoFillDialog.dismiss();
				// Cleared so the next auto-fill run creates a new dialog.
				mAutoFillDialog = null;
				
				// Replace counts every page as filled, fill counts the images available at the
				// start. Example: replace with 13 pages and 20 images gives 13 < 20, so the
				// warning shows; fill with 5 available of 8 images gives 5 < 8 and also warns.
				int mFilledPages = mMode.equals(AUTOFILL_MODE_REPLACE)?(mRealPages):mInitialAvailableImagesCount;
				boolean imagesAreUsed = mFilledPages < mInitialImageCount;
				boolean imagesAreLeft = mAvailableImages.size() > 0;
				
				if (imagesAreUsed || imagesAreLeft) {
					AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					b.setTitle(getResources().getString(
							R.string.editor_autofill_title));
					b.setMessage(getResources().getString(
									R.string.editor_autofill_could_not_import_all));
					b.setPositiveButton(getResources().getString(
							R.string.common_button_ok), null);
					AlertDialog dialog = b.create();
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
				
			} else {
				
				// Pre-increments the field before passing it, starting the task for the next page.
				new AutoFillTask(mActivity, ++pageNumber,
						selectedPageBeforeStart, mMode).execute("");
			}
		}

	}

	/**
	 * Static, so it can be read without a fragment reference; selectPage updates it as its last
	 * step.
	 */
	public static int getSelectedPage() {
		return mSelectedPage;
	}

}
