package com.quameno.view.makebasket.imageCrop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.capricorn.ArcMenu;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.view.customview.SafeImageView;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Registers itself as the drag listener of both frames and as the item-selected listener of the
 * product and aspect-ratio spinners; onItemSelected tells the spinners apart by view id.
 */
public class CoreWorkspaceFragment extends Fragment implements
        View.OnClickListener, View.OnDragListener, AdapterView.OnItemSelectedListener {

    /**
     * Size in pixels last applied to the frames by setFrameSize, truncated from the float
     * workspace size. It is static, and the uncertainty-area border calls in this class read it.
     */
    public static int frameHeight = 0;
    public static int frameWidth = 0;
    /**
     * Intent extra key under which the activity passes the list of image paths read in
     * onActivityCreated.
     */
    private static final String IMAGES = "images";
    /**
     * Path of the image first placed as background on each side, before any shadow copy is made.
     * The setters keep the first value written, and the field is static, so it outlives the
     * fragment instance.
     */
    private static String mOriginalImagePathRight;
    private static String mOriginalImagePathLeft;
    /**
     * Snapshot taken by saveWorkspace in onPause. Later saves update this same object in place,
     * and deleteSavedWorkspace clears it.
     */
    private static PhotoAlbumPage mSavedWorkspace = null;
    /**
     * Results of getHowWorkspaceWillBeFit. By width means the frame takes the full available width
     * and its height is derived; by height is the reverse.
     */
    public static final int WORKSPACE_FITS_BY_WIDTH = 3;
    public static final int WORKSPACE_FITS_BY_HEIGHT = 4;

    // IMAGE WILL BE MOVED LOGIC [ARE WE GOING TO MOVE IMAGE HORIZONTALLY OR
    // VERTICALLY OR IT SHOULD NOT BE MOVED]
    public static final int IMAGE_WILL_BE_MOVED_HORIZONTALLY = 0;
    /**
     * Compared with the panel's movement mode. Not moved gives the frame a green border and
     * anything else gives red; vertical movement also turns the hint arrows by 90 degrees.
     */
    public static final int IMAGE_WILL_BE_MOVED_VERTICALLY = 1;
    public static final int IMAGE_WILL_NOT_BE_MOVED = 2;
    /**
     * Display density, read in onActivityCreated. Margins are derived as (int)(n * mScale + 0.5f),
     * so at density 2.0 a 2dp margin is 4 px.
     */
    private float mScale;
    /**
     * Rotation handed to the panel only by createBackgroundImageForWorkspaceSync. It is reset to 0
     * whenever a background is created from a path other than mCurrentImagePath.
     */
    private int mBgImageRotationDegree;
    /**
     * Workspace rotation in degrees. A value that is not a multiple of 180 makes setFrameSize
     * derive the width from the full height with the ratio swapped, and makes
     * refreshCropQualityIndex swap the target width and height.
     */
    private int mWorkspaceRotationDegree;
    private FrameLayout mWorkspaceFrame;
    private FrameLayout mWorkspaceFrameRight;
    /**
     * Current frame size in pixels as computed by setFrameSize, padding included. It is 0 until
     * the first layout pass, and both background creation methods refuse to run while either value
     * is 0.
     */
    public float mWorkspaceWidth, mWorkspaceHeight;
    /**
     * Frame size captured in onConfigurationChanged before the new layout, so the layout listener
     * can rescale offsets by the new width over the old width.
     */
    private float mOldOrientationWorkspaceWidth, mOldOrientationWorkspaceHeight;
    /**
     * Value of the categoriesNum extra. The numbers 110, 111 and 113 select different paths
     * throughout this class.
     */
    private int mCategoryNumber;
    /**
     * Image paths from the intent. getCurrentImagePath falls back to the entry at mImageIndex when
     * no current path is set.
     */
    private ArrayList<String> mImages;
    private View mViewUncertaintyAreaRight, mViewUncertaintyAreaLeft;
    private int mImageIndex = 0;
    /**
     * Image-loader URL of the last background created on either frame. A right frame also stores
     * its URL in mCurrentImagePathRight.
     */
    private String mCurrentImagePath;
    private String mCurrentImagePathRight;

    /*
     * Maximum width and height available for the workspace.
     */
    private int mMaxAvailableWidth;
    /**
     * Measured size of the crop container the frame may fill, set by the layout listeners. The
     * right listener overwrites these values with the right container's size, so both frames use
     * whichever size was measured last.
     */
    private int mMaxAvailableHeight;

    /**
     * Copy of the product named by the productId extra. It is replaced from mProductList when the
     * product spinner changes.
     */
    private Product mSelectedProduct;
    private ImageView mWorkspaceFramePreview;
    private ImageView mWorkspaceFramePreviewRight;
    public RelativeLayout mCropContainer;
    private RelativeLayout mCropContainerRight;

    /**
     * Products offered by the product spinner, in adapter order, so a spinner position indexes
     * straight into this list. It is null when that spinner is not built, which is what
     * hasProductListSpinner checks.
     */
    private ArrayList<Product> mProductList;
    /** whether the current page is the cover page */
    private static boolean isCoverPage = true;

    public static int getHardcoverSelectedPosition() {
        return hardcoverSelectedPosition;
    }

    public static void setHardcoverSelectedPosition(int hardcoverSelectedPosition) {
        CoreWorkspaceFragment.hardcoverSelectedPosition = hardcoverSelectedPosition;
    }

    /**
     * Selected hardcover position, -1 when none is selected.
     */
    private static int hardcoverSelectedPosition = -1;

    /**
     * Last background panel built by any creation method, on either frame. onActivityCreated puts
     * it back into the left frame when the fragment's view is recreated.
     */
    private DrawingPanel mDrawingPanel;
    private Spinner mAspectRatioSpinner;
    private Spinner mProductListSpinner;
    private QualityIndicator mQualityIndicatorLeft;
    private QualityIndicator mQualityIndicatorRight;
    private int mOriginalImageWidth;
    private int mOriginalImageHeight;
    /**
     * Set by onConfigurationChanged and cleared at the end of the next left layout pass. That pass
     * then rescales the existing content instead of rebuilding it from scratch.
     */
    private boolean mOrientationHasChanged = false;
    private ArcMenu mArcMenu;

    private boolean mIsMovingSubImage = false;
    private boolean mIsMovingBackground = false;
    private float mWidthShrinkRatio;
    private float mHeightShrinkRatio;

    /**
     * Static gate for the snapshot taken in onPause. onActivityCreated sets it false for category
     * 113 on tablets and true otherwise; deleteSavedWorkspace turns it off until the next
     * onActivityCreated.
     */
    private static boolean mShouldSaveWorkspace = true;

    /**
     * Passed to Utils.drawBorder whenever an uncertainty border is shown. It is false for category
     * 113 or the pbsoftcover display category, and true for every other product.
     */
    private boolean isCalender;

    /**
     * Called by the dice positioning task when it finishes; addImageToDiceLayout lifts its touch
     * block there.
     */
    public interface TaskFinishedCallback {
        void onFinished();
    }

    /**
     * Shared by both frames. It finds the frame's panel, then either runs the action the activity
     * is waiting for on a press, or forwards the gesture to the panel so the background can be
     * moved.
     */
    public View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Mode number the activity is waiting for, where 0 means none. Values 1 to 3 pick an
            // activity call for the tapped side, and 4 or 5 ask to clear the left or the right
            // frame.
            final int waitForFiltering = ((ImageWorkspace) getActivity()).getWaitForImageSelection();

            FrameLayout frame = (FrameLayout) v;

            // Returning false on an empty frame leaves the touch unconsumed.
            if (frame.getChildCount() == 0) {
                return false;
            }

            // When the frame's first child is a hint arrow or a quality icon, the touch is
            // consumed with no effect.
            if (NLUtils.isOverlayArrow(frame.getChildAt(0)) || NLUtils.isQualityIndicator(frame.getChildAt(0))) {
                return true;
            }

            boolean isLeft = v.getId() == R.id.frame_layout;
            int actual = -1;
            PhotoAlbumPage page = null;
            // The page is looked up only in the two-page photobook editor (tablet or phone pro
            // order). Elsewhere actual stays -1 and child 0 is always cast to DrawingPanel.
            if (getActivity() instanceof ImageDoubleWorkspace) {
                actual = NLUtils.getActualPageNumber(WorkspaceTopThumbsFragment.getSelectedPagePair(), isLeft);
                page = WorkspaceTopThumbsFragment.getPhotoAlbum().get(actual);
            }

            ImageView aux = null;
            DrawingPanel panel = null;
            // In dice mode child 0 is an ImageView, so panel stays null and none of the panel
            // branches below run; the touch is still consumed.
            if (page != null && actual != -1 && page.isDiceMode()) {
                Log.d("TEST", "DICE MODE");
                aux = (ImageView) frame.getChildAt(0);
            } else {
                panel = (DrawingPanel) frame.getChildAt(0);
            }


            // Masking strips the pointer index, so ACTION_POINTER_UP matches whichever finger goes
            // up.
            final int action = event.getAction() & MotionEvent.ACTION_MASK;

            if (mIsMovingSubImage == false) {
                Log.d("TEST", "NOT MOVING");
                mIsMovingBackground = true;

                // Mode 4 on the left frame or mode 5 on the right frame asks before clearing. OK
                // clears that side through the bottom controls fragment and resets the mode to 0.
                if (null != panel && event.getAction() == MotionEvent.ACTION_DOWN &&
                        ((waitForFiltering == 4 && v.getId() == R.id.frame_layout) ||
                                (waitForFiltering == 5 && v.getId() == R.id.frame_layout_right))) {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage("Deleting the background image will clear the workspace!")
                            .setTitle("Delete")
                            .setNegativeButton("CANCEL", null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (waitForFiltering == 4) {
                                        ((ImageWorkspace) getActivity()).mWorkspaceBottomControlsFragment.clearWorkspaceLeft();
                                    } else {
                                        ((ImageWorkspace) getActivity()).mWorkspaceBottomControlsFragment.clearWorkspaceRight();
                                    }
                                    ((ImageWorkspace) getActivity()).setWaitForImageSelection(0);
                                }
                            }).create();
                    dialog.show();
                }


                if (null != panel) {
                    // A press in an active mode runs one action and is not passed to the panel;
                    // modes 4 and 5 match none of these values, so only the dialog above applies
                    // to them. The right frame is recognised by id, and every other frame counts
                    // as left.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && waitForFiltering != 0) {
                        int id = v.getId();
                        if (mWorkspaceFrameRight != null && id == mWorkspaceFrameRight.getId()) {
                            if (waitForFiltering == 1) {
                                ((ImageWorkspace) getActivity()).startAviaryIntent(panel, "bg-right");
                            } else if (waitForFiltering == 3) {
                                ((ImageWorkspace) getActivity()).showFrameOnBackgroundDialog();
                            } else if (waitForFiltering == 2) {
                                ((ImageWorkspace) getActivity()).removeEffects(panel, "bg-right");
                            }
                        } else {
                            if (waitForFiltering == 1) {
                                ((ImageWorkspace) getActivity()).startAviaryIntent(panel, "bg-left");
                            } else if (waitForFiltering == 3) {
                                ((ImageWorkspace) getActivity()).showFrameOnBackgroundDialog();
                            } else if (waitForFiltering == 2) {
                                ((ImageWorkspace) getActivity()).removeEffects(panel, "bg-left");
                            }
                        }
                    } else {
                        // With no active mode the panel receives the event, so it can move the
                        // background.
                        panel.reactOnTouchEvent(event);
                        mIsMovingSubImage = false;
                    }
                }
            }

            // Lifting any finger ends the gesture: the panel gets the up event, and both movement
            // flags are reset for the next touch.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                if (mIsMovingBackground && null != panel) {
                    panel.reactOnTouchEvent(event);
                }
                mIsMovingSubImage = false;
                mIsMovingBackground = false;
            }

            return true;
        }
    };

    private ViewTreeObserver mVto;
    private ViewTreeObserver mVtoRight;
    /**
     * One-shot listener for the left crop container. It runs after layout, once the container has
     * a measured size, and removes itself at the end; onActivityCreated and onConfigurationChanged
     * register it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            Log.e("cycle", "onGlobalLayout " + new Date());
            // The measured size becomes the space setFrameSize may fill; before this pass it is 0.
            mMaxAvailableWidth = getWorkspaceWidth();
            mMaxAvailableHeight = getWorkspaceHeight();
            // Makes setFrameSize inspect the left frame's panel for its rotation.
            left = true;

            setFrameSize(getCurrentImagePath());

            if (mOrientationHasChanged) {
                Log.v("mWorkspaceWidth", mWorkspaceWidth + "");
                Log.v("mWorkspaceHeight", mWorkspaceHeight + "");
                Log.v("mOldOrientationWorkspaceWidth",
                        mOldOrientationWorkspaceWidth + "");
                Log.v("mOldOrientationWorkspaceHeight",
                        mOldOrientationWorkspaceHeight + "");

                // Offsets scale by the width change alone. Example: old width 800 and new width
                // 1200 give 1.5, so an x offset of 40 becomes 60 and a y offset of 20 becomes 30.
                float shrinkRatio = mWorkspaceWidth
                        / mOldOrientationWorkspaceWidth;

                int childCount = mWorkspaceFrame.getChildCount();

                // The background is rebuilt in every case except category 113 on tablets. An
                // existing panel keeps its rotation and its scaled offsets.
                if (!Utils.isTablet(getActivity()) || mCategoryNumber != 113) {
                    if (childCount > 0) {
                        DrawingPanel panel = (DrawingPanel) mWorkspaceFrame
                                .getChildAt(0);

                        int offsetX = panel.getHorizontalOffset();
                        int offsetY = panel.getVerticalOffset();
                        int imageRotationDegree = panel.getImageRotation();

                        createBackgroundImageForWorkspace(
                                getCurrentImagePath(), mWorkspaceFrame,
                                (int) (offsetX * shrinkRatio),
                                (int) (offsetY * shrinkRatio),
                                imageRotationDegree);
                    } else
                        createBackgroundImageForWorkspace(getCurrentImagePath(), mWorkspaceFrame);
                }

                // Sub-images are rescaled in place with the same ratio. The loop starts after the
                // background, skips arrow and quality overlays, and casts every other child to
                // SubImageView.
                if (childCount > 1) {
                    SubImageView si = null;
                    for (int i = 1; i < childCount; i++) {
                        if (NLUtils.isOverlayArrow(mWorkspaceFrame.getChildAt(i)) ||
                                NLUtils.isQualityIndicator(mWorkspaceFrame.getChildAt(i))) {
                            continue;
                        }

                        si = (SubImageView) mWorkspaceFrame.getChildAt(i);
                        si.updateSubImageTransformationValues(shrinkRatio);
                    }
                }

            } else {
                // Without an orientation change the background is recreated at the new size, again
                // except for category 113 on tablets.
                if(!(Utils.isTablet(getActivity()) && mCategoryNumber == 113)) {
                    createBackgroundImageForWorkspace(getCurrentImagePath(), mWorkspaceFrame);
                }
            }

            mOrientationHasChanged = false;
            // Removing the listener keeps later layout passes from rebuilding the background
            // again; onConfigurationChanged adds it back.
            Utils.removeOnGlobalLayoutListener(mCropContainer,
                    mLayoutListener);
        }
    };


    /**
     * Right-hand counterpart of the left listener. It sizes from the right container, sets left to
     * false so setFrameSize inspects the right panel, and loads the current image into the right
     * frame once.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListenerRight = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            Log.e("cycle", "onGlobalLayoutRight " + new Date());
            int mMaxAvailableWidthRight = getWorkspaceRightWidth();
            int mMaxAvailableHeightRight = getWorkspaceRightHeight();
            left = false;
            Log.e("right w", mMaxAvailableWidthRight + "");
            Log.e("right h", mMaxAvailableHeightRight + "");

            // These setters write the same fields the left listener uses, so whichever listener
            // runs last decides the available size for both frames.
            setMaxAvailableWidth(mMaxAvailableWidthRight);
            setMaxAvailableHeight(mMaxAvailableHeightRight);

            setFrameSize(getCurrentImagePath());
            createBackgroundImageForWorkspace(getCurrentImagePath(),
                    mWorkspaceFrameRight);

            Utils.removeOnGlobalLayoutListener(mCropContainerRight,
                    mLayoutListenerRight);
        }
    };

    /**
     * Lets the first product-spinner callback on tablets for category 110 pass without the resize
     * dialog; onCreateView resets it to false.
     */
    private boolean shouldShowSpinnerSelectDialog = false;
    /**
     * Side targeted by the current operation. The layout listeners, addImageToLayout and
     * setIsLeftSide set it, and setFrameSize and the album-page lookups read it.
     */
    private boolean left;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("fragment", "onCreateView");

        Utils.setLocale(getActivity());
        shouldShowSpinnerSelectDialog = false;
        View view = inflater.inflate(R.layout.workspace_fragment, container,false);

        // Padding is half of 2dp, rounded. At density 3.0, (int)6.5 is 6, so the padding is 3 px.
        int pixels = (int) (2 * getActivity().getResources().getDisplayMetrics().density + 0.5f);
        pixels = pixels/2;
        view.setPadding(pixels, pixels, pixels, pixels);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.setLocale(getActivity());
        // The old size must be saved before the new layout recomputes mWorkspaceWidth. The
        // listener is registered again because it removed itself after its last run, and
        // mCropContainer must already be set by onActivityCreated.
        mOldOrientationWorkspaceWidth = mWorkspaceWidth;
        mOldOrientationWorkspaceHeight = mWorkspaceHeight;
        mOrientationHasChanged = true;

        mVto = mCropContainer.getViewTreeObserver();
        mVto.addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        Log.e("cycle", "onActivityCreated1 " + new Date());
        Log.e("fragment", "onActivityCreated - core");
        super.onActivityCreated(savedInstanceState);
        mScale = getActivity().getResources().getDisplayMetrics().density;

        Intent extras = getActivity().getIntent();
        // The intent must carry categoriesNum and productId in its extras bundle; getExtras()
        // returns null when the intent has no extras.
        mImages = extras.getStringArrayListExtra(IMAGES);

        mCategoryNumber = extras.getExtras().getInt("categoriesNum");

        // Category 113 on tablets never snapshots the workspace in onPause. Every other case turns
        // snapshots back on, undoing an earlier deleteSavedWorkspace.
        if (mCategoryNumber == 113 && Utils.isTablet(getActivity())) {
            mShouldSaveWorkspace = false;
        } else {
            mShouldSaveWorkspace = true;
        }

        mCropContainer = (RelativeLayout) getActivity().findViewById(R.id.crop_container);
        mCropContainerRight = (RelativeLayout) getActivity().findViewById(R.id.crop_container_right);
        mWorkspaceFrame = (FrameLayout) getActivity().findViewById(R.id.frame_layout);
        mWorkspaceFrameRight = (FrameLayout) getActivity().findViewById(R.id.frame_layout_right);
        mWorkspaceFramePreview = (ImageView) getActivity().findViewById(R.id.frame_layout_preview);
        mWorkspaceFramePreviewRight = (ImageView) getActivity().findViewById(R.id.frame_layout_preview_right);
        mViewUncertaintyAreaRight = (View) getActivity().findViewById(R.id.view_uncertainty_area_right);
        mViewUncertaintyAreaLeft = (View) getActivity().findViewById(R.id.view_uncertainty_area_left);


        // Both frames share one touch listener, which tells them apart by view id. The right frame
        // exists only in two-frame layouts.
        if (mWorkspaceFrame != null)
            mWorkspaceFrame.setOnTouchListener(mOnTouchListener);
        if (mWorkspaceFrameRight != null)
            mWorkspaceFrameRight.setOnTouchListener(mOnTouchListener);


        int id = extras.getExtras().getInt("productId");
        // The product matching productId is copied into a fresh Product through its clone method,
        // and that object is then passed to the activity.
        mSelectedProduct = new Product();
        mSelectedProduct.clone(((ImageWorkspace) getActivity()).getBusinessClass().getProductById(id));
        ((ImageWorkspace) getActivity()).setSelectedProduct(mSelectedProduct);


        String category = mSelectedProduct.getDisplayCategory();
        // Category 113 and soft covers reset the shared uncertainty width to its original value,
        // which drawBorder may have changed for a hard cover.
        if (mCategoryNumber == 113 || category.equalsIgnoreCase("pbsoftcover")) {
            Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH = Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH_ORIGINAL;
            isCalender = false;
        } else {
            isCalender = true;
        }

        // Fixed-orientation products hide both workspace rotate buttons.
        if(mSelectedProduct.isIsfixedorientation()){
            hideRotateWorkspaceButtons();
        }

        if (mCropContainer != null) {
            mVto = mCropContainer.getViewTreeObserver();
            mVto.addOnGlobalLayoutListener(mLayoutListener);
        }

        if (null != mCropContainerRight) {
            mVtoRight = mCropContainerRight.getViewTreeObserver();
            mVtoRight.addOnGlobalLayoutListener(mLayoutListenerRight);
        }

        // The left drag listener is set with no null check, so the layout must contain
        // frame_layout.
        mWorkspaceFrame.setOnDragListener(this);
        // A panel kept from an earlier view of this fragment instance is put back as the left
        // frame's first child.
        if(mDrawingPanel != null) { //restore
            Log.e("cycle", "adding drawingpanel from onactivitycreated");
            mWorkspaceFrame.addView(mDrawingPanel, 0);
        }

        if (null != mWorkspaceFrameRight) {
            mWorkspaceFrameRight.setOnDragListener(this);
        }

        // The spinners are set up after the layout listeners are registered. These calls read
        // mSelectedProduct, and the second one reads the product spinner's visibility, so that
        // spinner view must exist.
        initProductListSpinners();
        initAspectRatioSpinnersWhenThereIsNoProductListSpinner();
        initQualityBars();
    }


    /**
     * Turns off onPause snapshots and drops the stored page. Both values are static, so this
     * affects every instance until onActivityCreated resets the flag.
     */
    public static void deleteSavedWorkspace() {
        Log.d("quality", "deleting");
        mShouldSaveWorkspace = false;
        mSavedWorkspace = null;
    }

    /**
     * Stores the frame's current views themselves: child 0 as the background and the later
     * children, minus overlays, as sub-images. An existing snapshot is updated in place, so when
     * the frame holds only a background the old sub-image list is left as it was.
     */
    private void saveWorkspace(FrameLayout workspace) {
        PhotoAlbumPage photoAlbumPage;
        if (null == mSavedWorkspace) {
            photoAlbumPage = new PhotoAlbumPage();
        } else {
            photoAlbumPage = mSavedWorkspace;
        }

        int frameChildCount = workspace.getChildCount();

        // An empty frame still stores the snapshot object, unchanged.
        if (frameChildCount > 0) {    //save images
            photoAlbumPage.setmBackground((DrawingPanel) workspace.getChildAt(0));  //save background

            ArrayList<SubImageView> subImageList;

            if (frameChildCount > 1) {
                subImageList = new ArrayList<>();

                for (int i = 1; i < frameChildCount; i++) {
                    if (NLUtils.isOverlayArrow(workspace.getChildAt(i)) ||
                            NLUtils.isQualityIndicator(workspace.getChildAt(i))) {
                        continue;
                    }

                    subImageList.add((SubImageView) workspace.getChildAt(i));
                }

                photoAlbumPage.setmSubImages(subImageList);
            }
        }

        mSavedWorkspace = photoAlbumPage;
    }

    /**
     * Moves the stored views into frame. The panel's current parent is emptied with
     * removeAllViews, which detaches the panel and any sub-images there; the panel is re-added and
     * resized to the current workspace, and the sub-images are appended after it. The panel must
     * have a parent, and a parent with no children leaves frame untouched.
     */
    public void restoreWorkspace(PhotoAlbumPage page, FrameLayout frame) {
        DrawingPanel drawingPanel = page.getmBackground();
        // Borders are set before the null check, so a page with no background still gets them.
        Utils.setWorkspaceBorders(getActivity(), drawingPanel, frame);
        if (null != drawingPanel) {
            FrameLayout fl = (FrameLayout) drawingPanel.getParent();
            int frameLayoutChildCount = fl.getChildCount();
            if (frameLayoutChildCount > 0) {
                /*
                 * Remove from older parent
                 */
                fl.removeAllViews();

                /*
                 * Add to the new frame layout
                 */
                if (drawingPanel != null) {
                    frame.addView(drawingPanel);
                    // The update runs after addView so the panel takes the current workspace size.
                    // The sub-images are added afterwards, so the background stays at child 0.
                    drawingPanel.update(getActivity(), mWorkspaceWidth, mWorkspaceHeight);
                }

                /*
                 * Restore sub-images
                 */
                ArrayList<SubImageView> list = page.getmSubImages();
                int arraySize;
                if (null != list && (arraySize = list.size()) > 0) {
                    for (int i = 0; i < arraySize; i++) {
                        frame.addView(list.get(i));
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        Log.e("cycle", "onPause " + new Date());
        // Only the left frame is snapshotted here.
        if (mShouldSaveWorkspace) {
            saveWorkspace(mWorkspaceFrame);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        Log.e("cycle", "onResume " + new Date());
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.e("cycle", "onSaveInstanceState" + new Date());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        Log.v("click", "core");
        v.getId();

    }

    @Override
    public boolean onDrag(View v, DragEvent event) {

        // Only drops are handled. Every other drag event returns true, which keeps the frame
        // receiving the rest of the drag.
        if (event.getAction() == DragEvent.ACTION_DROP) {
            ClipData cd = event.getClipData();
            ClipData.Item item = cd.getItemAt(0);
            // Only the first clip item is read; with no item the text stays empty.
            String droppedImage = "";
            if (item != null)
                droppedImage = item.getText().toString();

            boolean flag = true;

            // Text that parses as an integer is ignored, and anything else is treated as an image
            // path. Example: "42" is dropped silently, while a file URL is added to the frame it
            // landed on.
            try {
                Integer.parseInt(droppedImage);
            } catch (Exception e) {
                flag = false;
            }

            if (!flag) {

                if (item != null)
                    Log.d("DBG", "droppedImageUrl " + item.getText().toString());

                int id = v.getId();
                if (id == R.id.frame_layout) {
                    // Frames are told apart by id, and the preview image and side flag follow the
                    // frame.
                    addImageToLayout(mWorkspaceFrame, mWorkspaceFramePreview, droppedImage, true);
                } else if (id == R.id.frame_layout_right) {
                    addImageToLayout(mWorkspaceFrameRight, mWorkspaceFramePreviewRight, droppedImage, false);
                }
            }
        }

        return true;
    }

    public void setIsLeftSide(boolean left) {
        this.left = left;
    }

    /**
     * Routes a dropped path. Outside category 113 it goes to the free layout. In category 113 the
     * side's uncertainty border is shown, the album page for the selected pair and side is marked
     * non-empty, and the image goes to the dice panel when that page is in dice mode.
     */
    private void addImageToLayout(FrameLayout workspace, ImageView workspaceFramePreview, String droppedImage, boolean isLeft) {
        // Recorded first, because the page lookups below and in addImageToFreeLayout read this
        // field.
        left = isLeft;
        if(mCategoryNumber != 113) {
            addImageToFreeLayout(workspace, droppedImage);
        } else {
            if(isLeft) {
                if(mViewUncertaintyAreaLeft != null) {
                    mViewUncertaintyAreaLeft.setVisibility(View.VISIBLE);
                    mViewUncertaintyAreaLeft.setBackground(Utils.drawBorder(getActivity(), isCalender,
                            Utils.uncertaintyAreaWidth(mSelectedProduct, frameWidth, frameHeight, Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH)));
                }
            } else {
                if(mViewUncertaintyAreaRight != null) {
                    mViewUncertaintyAreaRight.setVisibility(View.VISIBLE);
                    mViewUncertaintyAreaRight.setBackground(Utils.drawBorder(getActivity(), isCalender,
                            Utils.uncertaintyAreaWidth(mSelectedProduct, frameWidth, frameHeight, Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH)));
                }
            }

            int index = NLUtils.getActualPageNumber(WorkspaceTopThumbsFragment.getSelectedPagePair(), left);

            PhotoAlbumPage page = WorkspaceTopThumbsFragment.getPhotoAlbum().get(index);

            if(page != null) {
                page.setEmpty(false);
            }

            if(page != null && page.isDiceMode()) {
                addImageToDiceLayout(workspace, workspaceFramePreview, droppedImage, index, page);
            } else {
                addImageToFreeLayout(workspace, droppedImage);
            }
        }
    }

    private void addImageToFreeLayout(FrameLayout workspace, String droppedImage) {

        // Any child counts, so the first image dropped on an empty frame becomes the background
        // and later ones become overlays.
        boolean bg = workspaceHasBackgroundImage(workspace);	//check if already there is a background image on this workspace

        if (bg) {	//if there is add image overlay
            addImageOverlay(workspace, droppedImage);
        } else {	//otherwise, create the image as background
            // The frame is sized from the new image before the panel is built, because the panel
            // takes the frame size and setFrameSize may shrink it for very large images.
            setFrameSize(droppedImage);
            createBackgroundImageForWorkspace(droppedImage, workspace);
            // Records tooltip 101 as shown once a background exists.
            Utils.tooltipWasShown(getActivity(), 101);
        }
        int index = NLUtils.getActualPageNumber(WorkspaceTopThumbsFragment .getSelectedPagePair(), left);

        // On tablets and in the phone's two-page editor the frame is stored in the album page.
        // Category 111 uses the calendar's current page, and double workspaces use the page for
        // the selected pair and side.
        if (Utils.isTablet(getActivity()) || getActivity() instanceof ImageDoubleWorkspace) {
            if (mCategoryNumber == 111) {

                index = NLUtils.getActualPageNumber(CalendarTopThumbsFragment.getSelectedPage(), left);
                index = CalendarTopThumbsFragment.getCurrentPage();
                ((CalendarWorkspace) getActivity()).getTopWorkspaceRef().savePhotoAlbumPage(index, workspace);
            } else if (getActivity() instanceof ImageDoubleWorkspace) {
                ((ImageDoubleWorkspace) getActivity()).getTopWorkspaceRef().savePhotoAlbumPage(index, workspace);
            }
        }
    }

    /**
     * Affects only the pbhardcover display category: the cover uses the hardcover cover width and
     * inner pages the original width. The choice is written to the static
     * Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH, so every later border drawn in this class uses
     * it. Both uncertainty views are redrawn with it at the current frame size.
     */
    public void drawBorder(boolean isCoverPage) {
    if(mSelectedProduct.getDisplayCategory().equalsIgnoreCase("pbhardcover")) {
        if(isCoverPage && mSelectedProduct.getDisplayCategory().equalsIgnoreCase("pbhardcover")) {
            Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH = Constants.PHOTOBOOK_UNCERTAINTY_AREA_HARDCOVER_COVER_WIDTH;
        } else {
            Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH = Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH_ORIGINAL;
        }

        if (mViewUncertaintyAreaLeft != null) {
            mViewUncertaintyAreaLeft.setBackground(Utils.drawBorder(getActivity(), false,
                    Utils.uncertaintyAreaWidth(mSelectedProduct, frameWidth, frameHeight, Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH)));
        }

        if (mViewUncertaintyAreaRight != null) {
            mViewUncertaintyAreaRight.setBackground(Utils.drawBorder(getActivity(), false,
                    Utils.uncertaintyAreaWidth(mSelectedProduct, frameWidth, frameHeight, Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH)));
        }
    }
    }

    @Override
    public void onItemSelected(AdapterView<?> spinner, View container,
                               int position, long id) {
        // Both spinners report here and are told apart by id. The left background's source is read
        // first, because the aspect-ratio case rebuilds from it.
        int i = spinner.getId();
        String sourceUrl = null;

        if (mWorkspaceFrame.getChildCount() > 0)
            sourceUrl = ((DrawingPanel) mWorkspaceFrame.getChildAt(0)).getImageSource();

        switch (i) {
            case R.id.select_product:

                // For category 110 on tablets, the first callback, such as the one for the
                // spinner's initial selection, only sets the flag. Later callbacks ask before
                // applying the product and resizing every print.
                if (mCategoryNumber == 110 && Utils.isTablet(getActivity())) {
                    if (shouldShowSpinnerSelectDialog) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getResources().getString(R.string.prints_change_size_msg));
                        builder.setPositiveButton(getResources().getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setSelectedProduct();
                                ((PrintsWorkspace) getActivity()).changeAllSizes();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                    shouldShowSpinnerSelectDialog = true;
                } else {
                    // Elsewhere the new product applies at once, and its aspect ratio is
                    // re-evaluated.
                    setSelectedProduct();
                }
                break;

            case R.id.select_image_aspect_ratio:
                // A new ratio resizes the frame and reloads the same background, which starts
                // again at offsets 0.
                setFrameSize(sourceUrl);
                createBackgroundImageForWorkspace(sourceUrl, mWorkspaceFrame);
                break;

            default:
                break;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapter) {
    }

    /**
     * Empties one frame: the side's paths are cleared, its quality bar is hidden, the activity
     * clears the views, the placeholder border is restored, and the frame is resized without an
     * image. frame.findViewById searches only the frame and its descendants.
     */
    protected void clearWorkspace(FrameLayout frame) {
        int id = frame.getId();
        if(id == R.id.frame_layout) {
            mCurrentImagePath = null;
            // Passing null clears the static original path, so the next background can set it
            // again.
            setOriginalImagePathLeft(null);
            ViewGroup qualityBar = (ViewGroup) frame.findViewById(R.id.quality_bar);
            qualityBar.setVisibility(View.INVISIBLE);
        } else if(id == R.id.frame_layout_right) {
            mCurrentImagePathRight = null;
            setOriginalImagePathRight(null);
            ViewGroup qualityBar = (ViewGroup) frame.findViewById(R.id.quality_bar_right);
            qualityBar.setVisibility(View.INVISIBLE);
        }

        ((ImageWorkspace) getActivity()).clearWorkspace(frame);
        if(Utils.isTablet(getActivity())) {
            frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.crop_borders_with_placeholder));
        } else {
            frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.crop_borders));
        }
        // Without a path, setFrameSize skips the image-based size limit.
        setFrameSize();
    }

    public void setFrameSize() {
        setFrameSize(null);
    }

    /**
     * Adds one image to the dice panel of an album page. The image is first copied, with its
     * orientation applied, to a unique path for the product. Screen touches are blocked while the
     * panel repositions; the block is lifted either when the image limit is reached or in the
     * positioning task's callback. The page, with its panel and colour, is written back to the
     * album at index.
     */
    public void addImageToDiceLayout(final FrameLayout workspace, final ImageView workspaceFramePreview, String droppedImage, int index, PhotoAlbumPage page) {
        String uniquePath = FileUtils.getUniqueFilePath(mSelectedProduct.getProductId());

        final String path = Utils.applyCorrectOrientation(FileUtils.removeImageLoaderPrefix(droppedImage), uniquePath);

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if(workspace.getId() == R.id.frame_layout_right) {
            if(mViewUncertaintyAreaRight != null) {
                mViewUncertaintyAreaRight.setVisibility(View.VISIBLE);
                mViewUncertaintyAreaRight.setBackground(Utils.drawBorder(getActivity(), isCalender,
                        Utils.uncertaintyAreaWidth(mSelectedProduct, frameWidth, frameHeight, Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH)));
            }
        } else {
            if(mViewUncertaintyAreaLeft != null) {
                mViewUncertaintyAreaLeft.setVisibility(View.VISIBLE);
                mViewUncertaintyAreaLeft.setBackground(Utils.drawBorder(getActivity(), isCalender,
                        Utils.uncertaintyAreaWidth(mSelectedProduct, frameWidth, frameHeight, Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH)));
            }
        }

        final PhotoAlbumPage dicePage = page;

        // A full panel shows a message, lifts the touch block and adds nothing.
        if(dicePage.getDicePanel() != null && dicePage.getDicePanel().getmDiceImages().size() >= Utils.getPhotobookDicePageImageLimit()) {
            Toast.makeText(getActivity(), R.string.max_images_on_dice_mode, Toast.LENGTH_LONG).show();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            return;
        }

        // Padding is half of 2dp, for example 2 px at density 2.0; the panel gets the frame size
        // minus that amount.
        final int padding = (int) (2 * mScale + 0.5f);
        int paddingHalf = padding / 2;

        final int width = workspace.getWidth() - paddingHalf;
        final int height = workspace.getHeight() - paddingHalf;

        workspace.setPadding(paddingHalf, paddingHalf, paddingHalf, paddingHalf);

        workspaceFramePreview.setVisibility(View.GONE);

        DicePanel dp = dicePage.getDicePanel();

        // A new panel is built only for a page without one. When a panel is reused, the frame is
        // emptied first so the task can lay it out again.
        if(dp == null) {
            dp = new DicePanel(getActivity(), width, height, workspace);
        } else {
            workspace.removeAllViews();
        }

        dp.addImageToDiceList(path);

        // The page's own colour wins. Otherwise the album default is used and, unless it is -1,
        // stored on the page.
        int diceColor = dicePage.getBackgroundColorId() != -1 ? dicePage.getBackgroundColorId() : WorkspaceTopThumbsFragment.getDefaultDiceModeColorId();

        Log.d("addImage", " " + diceColor);

        ProgressBar spinner = null;
        if(workspace.getId() == R.id.frame_layout) {
            spinner = (ProgressBar) getActivity().findViewById(R.id.progress_spinner_left);
        } else if(workspace.getId() == R.id.frame_layout_right) {
            spinner = (ProgressBar) getActivity().findViewById(R.id.progress_spinner_right);
        }

        // Positioning runs as a task that shows the side's progress spinner, and its callback
        // lifts the touch block. The page is updated right after execute, without waiting for the
        // task.
        WorkspaceTopThumbsFragment.PositionImagesTask task = new WorkspaceTopThumbsFragment.PositionImagesTask(spinner, dp, diceColor, new TaskFinishedCallback() {
            @Override
            public void onFinished() {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });

        task.execute();

        if(diceColor != -1) {
            dicePage.setBackgroundColorId(diceColor);
        }

        dicePage.setDicePanel(dp);

        WorkspaceTopThumbsFragment.getPhotoAlbum().set(index, dicePage);
    }


    /**
     * Batch variant for several paths. Each path is copied with its orientation applied, the
     * page's panel is created if missing, and the colour is resolved as in the single-image
     * version. The images are positioned at once with positionDiceImagesInRectangle instead of a
     * task, with no touch block, and the left frame is made visible whichever workspace is passed.
     */
    public void addImagesToDiceLayout(FrameLayout workspace, ImageView workspacePreview, ArrayList<String> droppedImages, int index, PhotoAlbumPage page) {
        ArrayList<String> paths = new ArrayList<>();

        for (String s : droppedImages) {
            String productCode = FileUtils.getUniqueFilePath(mSelectedProduct.getProductId());
            paths.add(Utils.applyCorrectOrientation(FileUtils.removeImageLoaderPrefix(s), productCode));
        }

        int padding = (int) (2 * mScale + 0.5f);
        int paddingHalf = padding / 2;
        mWorkspaceFrame.setVisibility(View.VISIBLE);

        int width = workspace.getWidth() - paddingHalf;
        int height = workspace.getHeight() - paddingHalf;

        workspace.setPadding(paddingHalf, paddingHalf, paddingHalf, paddingHalf);

        workspacePreview.setVisibility(View.GONE);

        final PhotoAlbumPage dicePage = page;

        DicePanel dp = dicePage.getDicePanel();

        if(dp == null) {
            dp = new DicePanel(getActivity(), width, height, workspace);
        }

        dp.addImageSToDiceList(paths);

        int diceColor = dicePage.getBackgroundColorId() != -1 ? dicePage.getBackgroundColorId() : WorkspaceTopThumbsFragment.getDefaultDiceModeColorId();
        if(diceColor != -1) {
            dicePage.setBackgroundColorId(diceColor);
        }

        dp.positionDiceImagesInRectangle();

        Log.d("addImage", " " + dicePage.getBackgroundColorId());

        dicePage.setDicePanel(dp);

        WorkspaceTopThumbsFragment.getPhotoAlbum().set(index, dicePage);
    }

    /**
     * Computes the frame size from the product's aspect ratio and the available space. It shrinks
     * the frame when the background would exceed 8192 px at that size, then applies the result to
     * both frames and to the static frameWidth and frameHeight. Call it after a layout listener
     * has set the available size and before building a panel, which takes mWorkspaceWidth and
     * mWorkspaceHeight.
     */
    public void setFrameSize(String bgPath) {
        int aspectRatioWidth = mSelectedProduct.getAspectRatioWidth();
        int aspectRatioHeight = mSelectedProduct.getAspectRatioHeight();

        // With the ratio spinner visible, its "W:H" entry decides. T-shirts take the smaller
        // number as width (4:3 gives 3x4) and other products the larger (3:4 gives 4x3); the max
        // entry uses the product's maximum ratio, turned landscape.
        if (mAspectRatioSpinner != null
                && mAspectRatioSpinner.getVisibility() == View.VISIBLE) {
            String aspectString = mAspectRatioSpinner.getSelectedItem()
                    .toString();

            String[] aspectRatioStringArray = aspectString.split(":");

            if (aspectRatioStringArray[0] != null
                    && !aspectRatioStringArray[0]
                    .equals(Constants.ASPECT_RATIO_MAX)) {
                int customAspectRatioWidth = Integer
                        .parseInt(aspectRatioStringArray[0]);
                int customAspectRatioHeight = Integer
                        .parseInt(aspectRatioStringArray[1]);

                if (mSelectedProduct.getDisplayImage().equals("tshirt")) {
                    aspectRatioWidth = Math.min(customAspectRatioWidth,
                            customAspectRatioHeight);
                    aspectRatioHeight = Math.max(customAspectRatioWidth,
                            customAspectRatioHeight);
                } else {
                    aspectRatioWidth = Math.max(customAspectRatioWidth,
                            customAspectRatioHeight);
                    aspectRatioHeight = Math.min(customAspectRatioWidth,
                            customAspectRatioHeight);
                }
            } else {
                aspectRatioWidth = mSelectedProduct.getMaxAspectRatioWidth();
                aspectRatioHeight = mSelectedProduct.getMaxAspectRatioHeight();

                if (aspectRatioWidth < aspectRatioHeight) {
                    aspectRatioWidth = mSelectedProduct
                            .getMaxAspectRatioHeight();
                    aspectRatioHeight = mSelectedProduct
                            .getMaxAspectRatioWidth();
                }
            }
        } else {
            // Without the spinner, matching optimal and declared ratios use the optimal size.
            // Differing ratios set both sides to ar2 times the larger optimal side, which gives a
            // square ratio.
            float ar1 = mSelectedProduct.getOptimalWidth()
                    / mSelectedProduct.getOptimalHeight();

            float ar2 = mSelectedProduct.getAspectRatioWidth()
                    / mSelectedProduct.getAspectRatioHeight();

            if (ar1 != ar2) {
                int max = Math.max(mSelectedProduct.getOptimalWidth(),
                        mSelectedProduct.getOptimalHeight());
                aspectRatioWidth = aspectRatioHeight = (int) ((float) ar2 * (float) max);
            } else {
                aspectRatioWidth = mSelectedProduct.getOptimalWidth();
                aspectRatioHeight = mSelectedProduct.getOptimalHeight();
            }
        }

        // Padding of 4dp; at density 2.0, (int)8.5 gives 8 px.
        int padding = (int) (4 * mScale + 0.5f);

        int maxWidth = getMaxAvailableWidth();
        int maxHeight = getMaxAvailableHeight();

        // The padding terms keep the content area, not the outer frame, at the ratio: derived side
        // = (full side - padding) * ratio + padding. Example: max width 1000, ratio 3:2 and
        // padding 8 give (2000 - 16 + 24) / 3 = 669.3 px high, which is 992 x 661.3 inside. A
        // workspace turned by 90 or 270 degrees fills the height and swaps the ratio.
        if (mWorkspaceRotationDegree % 180 != 0) {
            mWorkspaceHeight = maxHeight;
            mWorkspaceWidth = (float) ((maxHeight * aspectRatioHeight) - (aspectRatioHeight * padding) + (padding * aspectRatioWidth)) / (float) aspectRatioWidth;
        } else {
            // Unrotated, the frame fills its width when the width needed at full height would not
            // fit, and fills its height otherwise.
            if (getHowWorkspaceWillBeFit(aspectRatioWidth, aspectRatioHeight) == WORKSPACE_FITS_BY_WIDTH) {
                mWorkspaceWidth = maxWidth;
                mWorkspaceHeight = (float) ((maxWidth * aspectRatioHeight) - (aspectRatioHeight * padding) + (padding * aspectRatioWidth)) / (float) aspectRatioWidth;
            } else {
                mWorkspaceHeight = maxHeight;
                mWorkspaceWidth = (float) ((maxHeight * aspectRatioWidth) - (aspectRatioWidth * padding) + (padding * aspectRatioHeight)) / (float) aspectRatioHeight;
            }
        }

        float factor;
        // Upper bound in pixels for the scaled image side that overflows the frame.
        int maxSize = 8192;

        // With a path, the image is measured from its bounds only, with no pixels decoded, and
        // scaled to cover the frame. If the overflowing side would exceed maxSize, both frame
        // sides shrink by the same factor. Example: a 1000 x 100 frame and a 1000 x 10000 image
        // give factor 1 and expected height 10000, so the frame becomes 819.2 x 81.92.
        if (null != bgPath) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(
                    FileUtils.removeImageLoaderPrefix(bgPath), bounds);
            int originalWidth = bounds.outWidth;
            int originalHeight = bounds.outHeight;

            Log.w("DBG10", "originalWidth: " + originalWidth);
            Log.w("DBG10", "originalHeight: " + originalHeight);

            float ratio1 = mWorkspaceWidth / mWorkspaceHeight;
            float ratio2 = (float) originalWidth / (float) originalHeight;

            float expectedImageWidth = 0;
            float expectedImageHeight = 0;

            int imageRotationDegree = 0;


            DrawingPanel drawingPanel;

            // The side flag picks which frame's panel is inspected; an empty frame yields null
            // here.
            if (left) {
                drawingPanel = (DrawingPanel) mWorkspaceFrame
                        .getChildAt(0);
            } else {
                drawingPanel = (DrawingPanel) mWorkspaceFrameRight
                        .getChildAt(0);
            }

            /*
             * Keep the current rotation only when the same image is being
             * edited again, otherwise it stays 0.
             */

            if ((drawingPanel != null) &&
                    (mCategoryNumber == 110)) {
                Log.w("DBG20", "imgPath: " + bgPath);

                // Paths are compared from their first "storage" onward, so a file URL and a plain
                // path to the same file match; both must contain that segment.
                String newImg = bgPath.substring(bgPath.indexOf("storage"), bgPath.length());
                String prevImg = drawingPanel.getImageSource();
                prevImg = prevImg.substring(prevImg.indexOf("storage"), prevImg.length());

                Log.v("SPECIALCHECK", bgPath + "");
                Log.v("SPECIALCHECK", drawingPanel.getImageSource() + "");

                Log.v("SPECIALCHECK", newImg + "");
                Log.v("SPECIALCHECK", prevImg + "");

                if (newImg.equals(prevImg)) {
                    Log.v("SPECIALCHECK", drawingPanel.getImageRotation() + "");
                    imageRotationDegree = drawingPanel.getImageRotation();
                }
            }

            // A quarter-turn rotation swaps the image's width and height in both the ratio test
            // and the expected size. Equal ratios leave both expected sizes at 0, so no limit
            // applies.
            if (imageRotationDegree % 180 == 0) {
                Log.v("SPECIALCHECK", "imageRotationDegree - 0");
                if (ratio1 > ratio2) {
                    Log.v("SPECIALCHECK",
                            "IMAGE_WILL_BE_MOVED_VERTICALLY");
                    factor = mWorkspaceWidth / (float) originalWidth;
                    expectedImageHeight = factor * originalHeight;
                } else if (ratio1 < ratio2) {
                    Log.v("SPECIALCHECK",
                            "IMAGE_WILL_BE_MOVED_HORIZONTALLY");
                    factor = mWorkspaceHeight / (float) originalHeight;
                    expectedImageWidth = factor * originalWidth;
                }
            } else {
                Log.v("SPECIALCHECK", "imageRotationDegree - 90");
                float ratio3 = (float) originalHeight
                        / (float) originalWidth;

                if (ratio1 > ratio3) {
                    Log.v("SPECIALCHECK",
                            "IMAGE_WILL_BE_MOVED_VERTICALLY");
                    factor = mWorkspaceWidth / (float) originalHeight;
                    expectedImageHeight = factor * originalWidth;
                } else if (ratio1 < ratio3) {
                    Log.v("SPECIALCHECK",
                            "IMAGE_WILL_BE_MOVED_HORIZONTALLY");
                    factor = mWorkspaceHeight / (float) originalWidth;
                    expectedImageWidth = factor * originalHeight;
                }
            }

            factor = 1f;
            Log.w("DBG10", "before mWorkspaceWidth: " + mWorkspaceWidth);
            Log.w("DBG10", "before mWorkspaceHeight: " + mWorkspaceHeight);
            Log.w("DBG10", "expectedImageWidth: " + expectedImageWidth);
            Log.w("DBG10", "expectedImageHeight: " + expectedImageHeight);
            if (expectedImageHeight > maxSize) {
                factor = maxSize / expectedImageHeight;
            } else if (expectedImageWidth > maxSize) {
                factor = maxSize / expectedImageWidth;
            }
            mWorkspaceWidth = factor * mWorkspaceWidth;
            mWorkspaceHeight = factor * mWorkspaceHeight;
        }


        Log.w("DBG10", "after mWorkspaceWidth: " + mWorkspaceWidth);
        Log.w("DBG10", "after mWorkspaceHeight: " + mWorkspaceHeight);

        // Both frames get the same size, so the right frame follows the same product and ratio.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWorkspaceFrame.getLayoutParams();
        params.width = (int) mWorkspaceWidth;
        params.height = (int) mWorkspaceHeight;
        mWorkspaceFrame.setLayoutParams(params);

        // On phones the uncertainty border is redrawn for a cover or an inner page; drawBorder
        // changes nothing unless the product is a hard cover.
        if(mViewUncertaintyAreaLeft != null && !Utils.isTablet(getActivity())) {
            if(isCoverPage) {
                drawBorder(true);
            } else {
                drawBorder(false);
            }
        }

        if (null != mWorkspaceFrameRight) {
            params = (RelativeLayout.LayoutParams) mWorkspaceFrameRight.getLayoutParams();
            params.width = (int) mWorkspaceWidth;
            params.height = (int) mWorkspaceHeight;
            mWorkspaceFrameRight.setLayoutParams(params);
        }

        Log.w("title", "from setframe:" + mWorkspaceWidth);

        // Truncated copies, shared statically for the border width calculations.
        frameWidth = (int) mWorkspaceWidth;
        frameHeight = (int) mWorkspaceHeight;
    }

    public void createBackgroundImageForWorkspace(String imagePath, FrameLayout workspace) {
        createBackgroundImageForWorkspace(imagePath, workspace, 0, 0, 0);
    }

    public void createBackgroundImageForWorkspace(String imagePath, FrameLayout workspace, int xOffset, int yOffset) {
        createBackgroundImageForWorkspace(imagePath, workspace, xOffset, yOffset, 0);
    }

    public boolean isCoverPage() {
        return isCoverPage;
    }

    /**
     * Static, so it sets the cover state for every instance; setFrameSize reads it to choose the
     * border on phones.
     */
    public static void setCoverPage(boolean isCoverPage) {
        CoreWorkspaceFragment.isCoverPage = isCoverPage;
    }

    /**
     * Builds a background from a solid colour instead of an image. A bitmap at the current
     * product's optimal size is filled with colorId (0 skips the fill), written to a unique file,
     * and wrapped in a DrawingPanel sized to the frame minus twice the margin. The panel replaces
     * child 0, paths and quality are updated as for an image, and on tablets or in the two-page
     * editor the frame is saved to the album page indexed with the left parameter.
     */
    public void createColorBackgroundImageForWorkspace(FrameLayout workspace, int colorId, boolean left) {
        int pixels = (int) (2 * getActivity().getResources().getDisplayMetrics().density + 0.5f);
        int doublePixels = pixels * 2;

        workspace.setPadding(pixels, pixels, pixels, pixels);

        String productCode = FileUtils.getUniqueFilePath(ApplicationMgr.getInstance().getCurrentProduct().getProductId());
        int height = ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight();
        int width = ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth();

        // RGB_565 takes two bytes per pixel, so a 4000 x 3000 optimal size needs about 24 MB.
        Bitmap newImge = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(newImge);

        try {
            // isAdded guards the resource lookup, which needs an attached activity; any exception
            // leaves the bitmap unfilled.
            if(isAdded() && colorId != 0) {
                int color;
                color = ContextCompat.getColor(getActivity(), colorId);

                c.drawColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("CACA", "SIZE: " + newImge.getWidth());

        try {
            FileUtils.writeBitmapToFile(productCode, newImge);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mDrawingPanel = new DrawingPanel(getActivity(), newImge, productCode, (mWorkspaceWidth - doublePixels), (mWorkspaceHeight - doublePixels), 0, 0, 0, mSelectedProduct.getDisplayCategory(), pixels);
        mDrawingPanel.setOriginalBitmapWidth(width);
        mDrawingPanel.setOriginalBitmapHeight(height);

        try {
            // Only child 0, the old background, is replaced; overlays after it stay.
            if (workspace.getChildCount() > 0) {
                workspace.removeViewAt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        workspace.addView(mDrawingPanel, 0);
        // Green when the panel reports that the image fits without moving, red otherwise.
        if (mDrawingPanel.mHowImageWillBeMoved == IMAGE_WILL_NOT_BE_MOVED) {
            workspace.setBackgroundDrawable(getResources().getDrawable(R.drawable.crop_borders_green));
        } else {
            workspace.setBackgroundDrawable(getResources().getDrawable(R.drawable.crop_borders_red));
        }

        int id = workspace.getId();
        // The generated file becomes the current path and, through the first-write-wins setters,
        // the side's original path if none is stored yet.
        mCurrentImagePath = productCode;
        if (id == R.id.frame_layout) {
            setOriginalImagePathLeft(mCurrentImagePath);
            if (mWorkspaceFramePreview != null)
                mWorkspaceFramePreview.setVisibility(View.GONE);
            refreshCropQualityIndex(mCurrentImagePath, getmWorkspaceFrame());
        } else if (id == R.id.frame_layout_right) {
            mCurrentImagePathRight = mCurrentImagePath;
            setOriginalImagePathRight(mCurrentImagePath);
            mWorkspaceFramePreviewRight.setVisibility(View.GONE);
            refreshCropQualityIndex(mCurrentImagePath, getmWorkspaceFrameRight());
        }

        int index = NLUtils.getActualPageNumber(WorkspaceTopThumbsFragment.getSelectedPagePair(), left);

        if (Utils.isTablet(getActivity()) || getActivity() instanceof ImageDoubleWorkspace) {
            if (mCategoryNumber == 111) {
                ((CalendarWorkspace) getActivity()).getTopWorkspaceRef().savePhotoAlbumPage(index, workspace);
            } else if (getActivity() instanceof ImageDoubleWorkspace) {
                ((ImageDoubleWorkspace) getActivity()).getTopWorkspaceRef().savePhotoAlbumPage(index, workspace);
            }
        }
    }

    /**
     * Asynchronous background loader that needs a nonzero frame size and a path. It copies the
     * image to a shadow file with its orientation applied, measures the copy and loads it with
     * ImageLoader. When loading completes, a DrawingPanel with the given rotation and offsets
     * replaces child 0, hint arrows fade in, and the border, paths, quality index and album page
     * are updated; load failures are only logged.
     */
    public void createBackgroundImageForWorkspace(String imagePath,
                                                  final FrameLayout workspace, final int xOffset, final int yOffset,
                                                  final int bgImageRotationDegree) {

        if (mWorkspaceWidth == 0 || mWorkspaceHeight == 0) {
            Log.e(getTag(), "workspace sizes are 0");
        } else {
            if (null != imagePath) {
                final String currentImgPath = imagePath;

                // A different image starts unrotated; reloading the current image keeps
                // mBgImageRotationDegree.
                if (!imagePath.equals(mCurrentImagePath)) {
                    setBgImageRotationDegree(0);
                }

                if(workspace.getId() == R.id.frame_layout_right) {
                    if(mViewUncertaintyAreaRight != null) {
                        mViewUncertaintyAreaRight.setVisibility(View.VISIBLE);
                        mViewUncertaintyAreaRight.setBackground(Utils.drawBorder(getActivity(), isCalender,
                                Utils.uncertaintyAreaWidth(mSelectedProduct, frameWidth, frameHeight, Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH)));
                    }
                } else {
                    if(mViewUncertaintyAreaLeft != null) {
                        mViewUncertaintyAreaLeft.setVisibility(View.VISIBLE);
                        mViewUncertaintyAreaLeft.setBackground(Utils.drawBorder(getActivity(), isCalender,
                                Utils.uncertaintyAreaWidth(mSelectedProduct, frameWidth, frameHeight, Constants.PHOTOBOOK_UNCERTAINTY_AREA_WIDTH)));
                    }
                }


                // Path of the shadow copy
                String correctPath = FileUtils.shadowCopyPath(currentImgPath);

                // Apply the correct orientation to the shadow copy
                correctPath = Utils.applyCorrectOrientation(
                        FileUtils.removeImageLoaderPrefix(currentImgPath),
                        correctPath);

                // Orientation could not be applied
                if (correctPath.isEmpty()) {
                    // The dialog's button marks the activity to go back and leaves the editor;
                    // nothing is added to the frame.
                    Utils.showLowMemoryDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            ((ImageWorkspace) getActivity()).setShouldGoBack(true);
                            getActivity().onBackPressed();
                        }
                    });

                    return;
                }

                // A bounds-only decode gives the copy's pixel size without loading its pixels; the
                // panel records that size as the original size.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(correctPath, bounds);
                Log.d("asd decoding imageCopyPath", correctPath);
                final String imageCopyPath = FileUtils.getFileUrl(correctPath);
                Log.d("asd imageLoaderImageCopyPath", imageCopyPath);

                final int originalWidth = bounds.outWidth;
                final int originalHeight = bounds.outHeight;


                Log.d("asd originalWidth", originalWidth + " ");
                Log.d("asd originalHeight", originalHeight + " ");

                ImageLoader.getInstance().loadImage(imageCopyPath,
                        ApplicationMgr.getImageDisplayOptions(),
                        new SimpleImageLoadingListener() {

                            private ProgressDialog mDialog;

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                                Log.d("onLoadingStarted", "" + imageUri);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);

                                if (failReason != null) {
                                    try {
                                        if (failReason.getCause().getMessage() != null) {
                                            Log.d("onLoadingFailed", "" + failReason.getCause().getMessage());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                Log.d("onLoadingComplete", "" + imageUri);


                                // The margin is 2dp on each side, and the panel gets the frame
                                // size minus both margins, for example 8 px less at density 2.0.
                                int dpMargin = (int) (2 * mScale + 0.5f);

                                int offset = dpMargin * 2;
                                mDrawingPanel = new DrawingPanel(getActivity(),
                                        loadedImage, imageUri,
                                        mWorkspaceWidth - offset, mWorkspaceHeight
                                        - offset, bgImageRotationDegree, xOffset, yOffset,
                                        mSelectedProduct.getDisplayCategory(),
                                        dpMargin);

                                if (null == mDrawingPanel) {
                                    Log.v("####",
                                            "DrawingPanel could not be initialized in CoreWorkspaceFragment:1454");
                                    Utils.showLowMemoryDialog(getActivity(), null);
                                    return;
                                }

                                mDrawingPanel
                                        .setOriginalBitmapWidth(originalWidth);
                                mDrawingPanel
                                        .setOriginalBitmapHeight(originalHeight);

                                try {
                                    if (workspace.getChildCount() > 0) {
                                        workspace.removeViewAt(0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // The new panel goes in at index 0, which keeps overlays above it.
                                workspace.addView(mDrawingPanel, 0);

                                // The arrows hint at the direction in which the background can be
                                // moved.
                                showFadingArrows(workspace, mDrawingPanel);

                                if (mDrawingPanel.mHowImageWillBeMoved == IMAGE_WILL_NOT_BE_MOVED) {
                                    workspace.setBackgroundDrawable(getResources().getDrawable(R.drawable.crop_borders_green));
                                } else {
                                    workspace.setBackgroundDrawable(getResources().getDrawable(R.drawable.crop_borders_red));
                                }

                                workspace.setPadding(dpMargin, dpMargin, dpMargin, dpMargin);

                                boolean isLeft = false;

                                int id = workspace.getId();
                                // The current path is updated for either side. The original path
                                // keeps the caller's path, so the quality index is measured on
                                // that file rather than on the copy.
                                mCurrentImagePath = imageCopyPath;
                                if (id == R.id.frame_layout) {
                                    isLeft = true;
                                    mCurrentImagePath = imageCopyPath;
                                    Log.i("remove", "imagePath in createBg: " + imageCopyPath);
                                    setOriginalImagePathLeft(currentImgPath);
                                    if (mWorkspaceFramePreview != null)
                                        mWorkspaceFramePreview.setVisibility(View.GONE);
                                    refreshCropQualityIndex(currentImgPath, getmWorkspaceFrame());
                                } else if (id == R.id.frame_layout_right) {
                                    mCurrentImagePathRight = imageCopyPath;
                                    setOriginalImagePathRight(currentImgPath);
                                    mWorkspaceFramePreviewRight.setVisibility(View.GONE);
                                    refreshCropQualityIndex(currentImgPath, getmWorkspaceFrameRight());
                                }

                                // Tablets outside the photobook categories reveal the quality bar,
                                // found through the frame's grandparent.
                                if (Utils.isTablet(getActivity()) && !Constants.CATEGORIES_PHOTOBOOKS.contains(mSelectedProduct.getDisplayCategory())) {
                                    ViewGroup parent = (ViewGroup) workspace.getParent().getParent();
                                    View qualityBar = parent
                                            .findViewById(R.id.quality_bar);
                                    qualityBar.setVisibility(View.VISIBLE);
                                }


                                if (((ImageWorkspace) getActivity()).shouldShowRoomPreview()) {
                                    getActivity().findViewById(R.id.workspace_preview_room).setVisibility(View.VISIBLE);
                                }

                                // The album index comes from the frame actually used, not from the
                                // left field; category 111 replaces it with the calendar's current
                                // page.
                                int index = NLUtils.getActualPageNumber(WorkspaceTopThumbsFragment.getSelectedPagePair(), isLeft);

                                if (Utils.isTablet(getActivity()) || getActivity() instanceof ImageDoubleWorkspace) {
                                    if (mCategoryNumber == 111) {
                                        index = NLUtils.getActualPageNumber(CalendarTopThumbsFragment.getSelectedPage(), isLeft);
                                        index = CalendarTopThumbsFragment.getCurrentPage();
                                        ((CalendarWorkspace) getActivity()).getTopWorkspaceRef().savePhotoAlbumPage(index, workspace);
                                    } else if (getActivity() instanceof ImageDoubleWorkspace) {
                                        ((ImageDoubleWorkspace) getActivity()).getTopWorkspaceRef().savePhotoAlbumPage(index, workspace);
                                    }
                                }
                            }
                        });
            } else {
                Log.i(getTag(), "a gallery should be present at the bottom");
            }
        }

        Log.e("ready", "READY");
    }

    /**
     * Adds a hint image tagged "arrows" on top of the frame, fades it from full to zero opacity
     * over 2000 ms, and then removes it. It is turned 90 degrees when the image moves vertically,
     * and nothing is shown if the drawable cannot be loaded.
     */
    private void showFadingArrows(final FrameLayout root, final DrawingPanel drawingPanel) {
        final ImageView arrows = new SafeImageView(getActivity());
        arrows.setTag("arrows");
        String drawable = FileUtils.getDrawableUrl(R.drawable.workspace_arrows);
        Bitmap image = ImageLoader.getInstance().loadImageSync(drawable, ApplicationMgr.getImageDisplayOptions());

        if (drawingPanel.getHowImageWillBeMoved() == IMAGE_WILL_BE_MOVED_VERTICALLY) {
            arrows.setRotation(90);
        }

        if (image != null && !image.isRecycled()) {

            arrows.setImageBitmap(image);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(image.getWidth(), image.getHeight());
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            root.addView(arrows);

            AlphaAnimation anim = new AlphaAnimation(1f, 0f);
            anim.setDuration(2000);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The removal is posted, so it runs after the animation callback has returned.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            root.removeView(arrows);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            arrows.startAnimation(anim);
        }
    }

    /**
     * Shows a quality icon over the frame: 1 or more is OK, 0.6 up to 1 a warning, and below 0.6
     * bad, so 0.75 shows the warning. The icon stays fully visible for 50 ms, is brought to the
     * front and fades over 3000 ms, and is then removed.
     */
    public void showFadingQualityIndicator(float quality, final FrameLayout root) {
        final ImageView qualityIndicator = new SafeImageView(getActivity());
        qualityIndicator.setTag("sub-quality");
        String drawable;


        int qualityWarningId = -1;

        if (quality >= 1) {
            qualityWarningId = R.drawable.ic_quality_ok;
        } else if (quality >= 0.6) {
            qualityWarningId = R.drawable.ic_quality_warning;
        } else if (quality < 0.6) {
            qualityWarningId = R.drawable.ic_quality_bad;
        }

        drawable = FileUtils.getDrawableUrl(qualityWarningId);

        Bitmap image = ImageLoader.getInstance().loadImageSync(drawable, ApplicationMgr.getImageDisplayOptions());

        if (image != null && !image.isRecycled()) {
            qualityIndicator.setImageBitmap(image);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(image.getWidth(), image.getHeight());
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            root.addView(qualityIndicator);

            AlphaAnimation anim = new AlphaAnimation(1f, 1f);
            anim.setDuration(50);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    AlphaAnimation anim = new AlphaAnimation(1f, 0f);
                    anim.setDuration(3000);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            qualityIndicator.bringToFront();
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            root.removeView(qualityIndicator);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    qualityIndicator.startAnimation(anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            qualityIndicator.startAnimation(anim);
        }
	}

	/**
	 * First write wins: a non-empty stored path is kept, and only null resets it. Example: setting
	 * "a" and then "b" keeps "a"; setting null and then "b" stores "b". The field is static, so
	 * every instance shares it.
	 */
	public void setOriginalImagePathLeft(String mOriginalImagePath) {
		if (mOriginalImagePathLeft == null || mOriginalImagePathLeft.isEmpty()) {
			Log.d("TEST", "SETTING ORIGINA PATH LEFT:" + mOriginalImagePath);
			CoreWorkspaceFragment.mOriginalImagePathLeft = mOriginalImagePath;
		}
		if (mOriginalImagePath == null)
			CoreWorkspaceFragment.mOriginalImagePathLeft = null;
	}

	public String getOriginalImagePathLeft() {
		return mOriginalImagePathLeft;
	}

	/**
	 * Same first-write-wins rule as the left side, applied to the right side.
	 */
	public void setOriginalImagePathRight(String mOriginalImagePath) {
		if (mOriginalImagePathRight == null || mOriginalImagePathRight.isEmpty()) {
			Log.d("TEST", "SETTING ORIGINA PATH RIGHT:" + mOriginalImagePath);
			CoreWorkspaceFragment.mOriginalImagePathRight = mOriginalImagePath;
		}
		if (mOriginalImagePath == null)
			CoreWorkspaceFragment.mOriginalImagePathRight = null;
	}

	public String getOriginalImagePathRight() {
		return mOriginalImagePathRight;
	}

	/**
	 * Synchronous variant that loads the shadow copy on the calling thread and returns the panel.
	 * Unlike the asynchronous loader, it uses the full frame size, the stored
	 * mBgImageRotationDegree and a constructor without offsets, adds no arrows and saves no album
	 * page. It returns null when the bitmap cannot be loaded; otherwise it returns the field
	 * mDrawingPanel, which is still the previous panel when the size is 0 or the path is null.
	 */
	public DrawingPanel createBackgroundImageForWorkspaceSync(String imagePath, FrameLayout workspace) {

		if (mWorkspaceWidth == 0 || mWorkspaceHeight == 0) {
			Log.e(getTag(), "workspace sizes are 0");
		} else {
			if (null != imagePath) {
				final String currentImgPath = imagePath;

				if (!imagePath.equals(mCurrentImagePath)) {
					setBgImageRotationDegree(0);
				}

				// Path of the shadow copy
				String correctPath = FileUtils.shadowCopyPath(currentImgPath);

				// Apply the correct orientation to the shadow copy
				correctPath = Utils.applyCorrectOrientation(
						FileUtils.removeImageLoaderPrefix(currentImgPath),
						correctPath);

				String imageCopyPath = FileUtils.getFileUrl(correctPath);

				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(
						FileUtils.removeImageLoaderPrefix(correctPath), bounds);

				final int originalWidth = bounds.outWidth;
				final int originalHeight = bounds.outHeight;
				Bitmap loadedImage = ImageLoader
						.getInstance()
						.loadImageSync(imageCopyPath,
								ApplicationMgr.getImageDisplayOptions());
				int dpMargin = (int) (2 * mScale + 0.5f);
				if (loadedImage == null || loadedImage.isRecycled()) {
					return null;
				}

				mDrawingPanel = new DrawingPanel(getActivity(), loadedImage,
						imageCopyPath, mWorkspaceWidth, mWorkspaceHeight,
						mBgImageRotationDegree,
						mSelectedProduct.getDisplayCategory(), dpMargin);

				// For category 113 the loaded bitmap is recycled as soon as the panel has been
				// built.
				if (mCategoryNumber == 113 && loadedImage != null && !loadedImage.isRecycled())
					loadedImage.recycle();


				mDrawingPanel.setOriginalBitmapWidth(originalWidth);
				mDrawingPanel.setOriginalBitmapHeight(originalHeight);
				try {
					if (workspace.getChildCount() > 0) {
						workspace.removeViewAt(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				workspace.addView(mDrawingPanel, 0);

				if (mDrawingPanel.mHowImageWillBeMoved == IMAGE_WILL_NOT_BE_MOVED) {
					workspace.setBackgroundDrawable(getResources().getDrawable(R.drawable.crop_borders_green));
				} else {
					workspace.setBackgroundDrawable(getResources().getDrawable(R.drawable.crop_borders_red));
				}

				int id = workspace.getId();
				mCurrentImagePath = imageCopyPath;
				if (id == R.id.frame_layout) {
					mCurrentImagePath = imageCopyPath;
					setOriginalImagePathLeft(imagePath);
					refreshCropQualityIndex(imagePath,
							getmWorkspaceFrame());
				} else if (id == R.id.frame_layout_right) {
					mCurrentImagePathRight = imageCopyPath;
					setOriginalImagePathRight(imagePath);
					refreshCropQualityIndex(imagePath,
							getmWorkspaceFrameRight());
				}
			} else {
				Log.i(getTag(),
						"a gallery should be present at the bottom");
			}
		}

		Log.e("ready", "READY");

		return mDrawingPanel;
	}

	public int getBgImageRotationDegree() {
		return mBgImageRotationDegree;
	}

	public void setBgImageRotationDegree(int degree) {
		mBgImageRotationDegree = degree;
	}

	public int getWorkspaceRotationDegree() {
		return mWorkspaceRotationDegree;
	}

	public void setWorkspaceRotationDegree(int degree) {
		mWorkspaceRotationDegree = degree;
	}

	public int getWorkspaceWidth() {
        // The measured size is 0 before the first layout pass, which is why the layout listeners
        // read it.
        return mCropContainer.getMeasuredWidth();
	}

    public int getWorkspaceHeight() {
        return mCropContainer.getMeasuredHeight();

    }

    public int getWorkspaceRightWidth() {
        return mCropContainerRight.getMeasuredWidth();
    }

    public int getWorkspaceRightHeight() {
        return mCropContainerRight.getMeasuredHeight();
    }

	public int getProductOptimalWidth() {
		return mSelectedProduct.getOptimalWidth();
	}

	public int getProductOptimalHeight() {
		return mSelectedProduct.getOptimalHeight();
	}

	public int getMaxAvailableWidth() {
		return mMaxAvailableWidth;
	}

	public void setMaxAvailableWidth(int width) {
		mMaxAvailableWidth = width;
	}

	public int getMaxAvailableHeight() {
		return mMaxAvailableHeight;
	}

	public void setMaxAvailableHeight(int height) {
		mMaxAvailableHeight = height;
	}

	public int getCategoryNumber() {
		return mCategoryNumber;
	}

	public DrawingPanel getDrawingPanel() {
		return mDrawingPanel;
	}

	public Product getSelectedProduct() {
		return mSelectedProduct;
	}

	public int getOriginalImageWidth() {
		return mOriginalImageWidth;
	}

	public int getOriginalImageHeight() {
		return mOriginalImageHeight;
	}

	public int getImageIndex() {
		return mImageIndex;
	}

	public void setImageIndex(int index) {
		mImageIndex = index;
	}

	public int getImageCount() {
		// 0 when the intent carried no image list.
		return (mImages != null) ? mImages.size() : 0;
	}

	/**
	 * Removing an entry shifts later entries down by one, so every index above it now names the
	 * next image.
	 */
	public void removeImage(int index) {
		mImages.remove(index);
	}

	public FrameLayout getmWorkspaceFrame() {
		return mWorkspaceFrame;
	}

	public FrameLayout getmWorkspaceFrameRight() {
		return mWorkspaceFrameRight;
	}

	public View getmViewUncertaintyAreaRight() {
		return mViewUncertaintyAreaRight;
	}

	public void setmViewUncertaintyAreaRight(View viewUncertaintyAreaRight) {
		this.mViewUncertaintyAreaRight = viewUncertaintyAreaRight;
	}

	public View getmViewUncertaintyAreaLeft() {
		return mViewUncertaintyAreaLeft;
	}

	public void setmViewUncertaintyAreaLeft(View viewUncertaintyAreaLeft) {
		this.mViewUncertaintyAreaLeft = viewUncertaintyAreaLeft;
	}

    /**
     * Replaces the entry at mImageIndex in place, so a later fallback in getCurrentImagePath
     * returns the new path.
     */
    public void updateCurrentImagePath(String imagePath) {
        Log.d("aviaryTAG", "updating " + mImages.get(getImageIndex()) + " to " + imagePath);
        mImages.set(getImageIndex(), imagePath);
    }

    public void setCurrentImagePath(String imagePath) {
        mCurrentImagePath = imagePath;
    }

    /**
     * Converts the stored path at position into an image-loader file URL; returns null when there
     * is no list.
     */
    public String getImagePathAt(int position) {
        if (mImages != null) {
            return FileUtils.getFileUrl(mImages.get(position));
        }

        return null;
    }

    /**
     * The explicit current path wins. Otherwise the intent image at mImageIndex is converted to a
     * file URL, or null is returned when there is no list.
     */
    public String getCurrentImagePath() {
        if(mCurrentImagePath != null) {
            Log.d("orientation", "currentimage is not null");
            return mCurrentImagePath;
        } else {
            Log.d("orientation", "currentimage is null");
            return mImages != null ? FileUtils.getFileUrl(mImages.get(mImageIndex)) : null;
        }
    }

    public String getCurrentImagePathRight() {
        return mCurrentImagePathRight != null ? mCurrentImagePathRight : null;
    }

    public void clearCurrentImagePath() {
        mCurrentImagePath = null;
    }

    public void clearCurrentImagePathRight() {
        mCurrentImagePathRight = null;
    }

    /**
     * Adds a dropped image as a movable overlay. The image is copied to a unique path with its
     * orientation applied, decoded at about a third of the frame size, and wrapped in a
     * SubImageView that a posted runnable adds to the frame; the bottom controls then show the
     * add-frames button. An empty copy path shows the low-memory dialog, and a bitmap that fails
     * to decode adds nothing.
     */
    public void addImageOverlay(final FrameLayout workspace, String droppedImage) {
        String uniquePath = FileUtils.getUniqueFilePath(mSelectedProduct.getProductId());
        String path = Utils.applyCorrectOrientation(FileUtils.removeImageLoaderPrefix(droppedImage), uniquePath);

        if (path != null && !path.equals("")) {
            String imageUrl = FileUtils.getFileUrl(path);

            // Sub-images are loaded at a third of the workspace size
            ImageSize targetSize = new ImageSize((int) (mWorkspaceWidth / 3), (int) (mWorkspaceHeight / 3));
            Log.d("TEST", "SUB SIZE: " + targetSize.getWidth() + " " + targetSize.getHeight());

            Bitmap image = ImageLoader.getInstance().loadImageSync(imageUrl, targetSize,
                    ApplicationMgr.getImageDisplayOptionsScaleDown());

            if (image != null && !image.isRecycled()) {
                final SubImageView subImage = new SubImageView(getActivity(), workspace, this, image,
                        mWorkspaceWidth, mWorkspaceHeight, imageUrl);

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        workspace.addView(subImage);
                    }
                });

                ((ImageWorkspace) getActivity()).mWorkspaceBottomControlsFragment.showAddFramesButton();
            }
            return;
        }

        Utils.showLowMemoryDialog(workspace.getContext(), null);
    }


    /**
     * Chooses whether the height or the width fills. The width needed at full height is arW * maxH
     * / arH, and if that fits, the height fills. Example: with 1000 x 600 available, 3:2 needs
     * 900, so it fits by height; 16:9 needs 1066, so it fits by width.
     */
    private int getHowWorkspaceWillBeFit(int aspectRatioWidth,
                                         int aspectRatioHeight) {
        int maxWidth = getMaxAvailableWidth();
        int maxHeight = getMaxAvailableHeight();
        int workspaceWidth = (int) ((double) aspectRatioWidth * maxHeight / aspectRatioHeight);

        if (workspaceWidth < maxWidth) {
            return WORKSPACE_FITS_BY_HEIGHT;
        } else {
            return WORKSPACE_FITS_BY_WIDTH;
        }
    }


	/**
	 * Hides both rotate buttons the activity exposes; either one may be absent.
	 */
	private void hideRotateWorkspaceButtons() {

		final ImageButton leftRotateButton = ((ImageWorkspace) getActivity())
				.getRotateWorkspaceButtonLeft();
		if (leftRotateButton != null) {
			leftRotateButton.setVisibility(View.GONE);
		}

		final ImageButton rightRotateButton = ((ImageWorkspace) getActivity())
				.getRotateWorkspaceButtonRight();
		if (rightRotateButton != null) {
			rightRotateButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Initializes aspect ratio spinner.
	 * 
	 * @param display whether the spinner should be shown
	 */
	private void initAspectRatioSpinners(boolean display) {
		// When display is true, the spinner is filled with ratios and the frame is resized for the
		// current background; otherwise the spinner is only hidden. A layout without the spinner
		// skips both.
		mAspectRatioSpinner = (Spinner) getActivity().findViewById(
				R.id.select_image_aspect_ratio);

		if (mAspectRatioSpinner != null) {

			if (display) {
				String cropStyle = Utils.readCropstyle(getActivity());

				String[] aspectRatios;
				// Category 110 with crop style print_to_max offers the crop ratio list; everything
				// else gets the standard list.
				if ((mCategoryNumber == 110)
						&& cropStyle.equals("print_to_max")) {
					aspectRatios = Constants.ASPECT_RATIOS_CROP;
				} else {
					aspectRatios = Constants.ASPECT_RATIOS;

				}

				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item,
						aspectRatios);
				spinnerArrayAdapter
						.setDropDownViewResource(R.layout.spinner_view_dropdown);
				mAspectRatioSpinner.setVisibility(View.VISIBLE);

				mAspectRatioSpinner.setAdapter(spinnerArrayAdapter);
				mAspectRatioSpinner.setOnItemSelectedListener(this);


                /*
                Detach the listener for now, keeping a reference
                so it can be set back below.
                */

                final AdapterView.OnItemSelectedListener listener = mAspectRatioSpinner.getOnItemSelectedListener();
                // The listener stays detached until two message-loop turns later, so a selection
                // reported while the spinner settles on its new adapter does not reach
                // onItemSelected.
                mAspectRatioSpinner.setOnItemSelectedListener(null);

				/*
				Set it back after two posted runnables.
				*/
                mAspectRatioSpinner.post(new Runnable() {

                    @Override
                    public void run() {
                        mAspectRatioSpinner.post(new Runnable() {

                            @Override
                            public void run() {
                                mAspectRatioSpinner.setOnItemSelectedListener(listener);
                            }
                        });
                    }
                });

				String bgSrc = null;
                bgSrc = mWorkspaceFrame.getChildCount() > 0 ? ((DrawingPanel) mWorkspaceFrame.getChildAt(0)).getImageSource() : null;
                // The spinner was made visible above, so setFrameSize now reads its selected ratio
                // when resizing for the left background.
                setFrameSize(bgSrc);

				mAspectRatioSpinner.setVisibility(View.VISIBLE);

			} else {
				mAspectRatioSpinner.setVisibility(View.INVISIBLE);
			}
		}
	}

    /**
     * Returns the Product itself, not an id, at the spinner position; positions index mProductList
     * directly.
     */
    public Product getSelectedProductIdFromSpinner() {
        final int index = mProductListSpinner.getSelectedItemPosition();
        return mProductList.get(index);
    }

    public boolean hasProductListSpinner() {
        return (mProductList != null);
    }

    /**
     * Compares two products by name, ignoring case. When the spinner list has duplicate names, the
     * names with non-global variants are compared; otherwise the display names are. A null first
     * name gives false.
     */
    protected boolean areProductsEqualByName(Product product1, Product product2) {
        final BussinessClass businessClass = new BussinessClass(getActivity());
        boolean hasDuplicates = businessClass
                .checkForDuplicateProductNames(mProductList);

        boolean areTheSame = false;
        if (hasDuplicates) {
            final String p1Name = businessClass
                    .getProductNameWithNonGlobalVariants(product1);
            final String p2Name = businessClass
                    .getProductNameWithNonGlobalVariants(product2);
            if (p1Name != null) {
                areTheSame = p1Name.equalsIgnoreCase(p2Name);
            }
        } else {
            if (product1.getDisplayName() != null) {
                areTheSame = product1.getDisplayName().equalsIgnoreCase(
                        product2.getDisplayName());
            }
        }
        return areTheSame;
    }

    /**
     * Builds the product spinner for prints, poster, canvas and autocollage categories. Canvas
     * lists every product of the category, while other categories list only products matching the
     * current product's global variants. The list is grouped, its names fill the adapter, and the
     * current product's name is preselected; any other category hides the spinner and sizes the
     * frame without an image.
     */
    private void initProductListSpinners() {
        final BussinessClass businessClass = new BussinessClass(getActivity());
        mProductListSpinner = (Spinner) getActivity().findViewById(R.id.select_product);

        if (mProductListSpinner != null) {
            if (shouldDisplayProductListSpinner()) {
                ArrayList<Product> globalVariantsFiltered = new ArrayList<Product>();
                ArrayList<String> productNames;

                String category = mSelectedProduct.getDisplayCategory();
                if (Constants.CATEGORIES_LIST_CANVAS.contains(category)) {
                    globalVariantsFiltered = businessClass.getProductListByName(mSelectedProduct.getDisplayCategory());
                } else {
                    globalVariantsFiltered = businessClass.getProductListByNameAndVariant(mSelectedProduct.getDisplayCategory(),
                            ApplicationMgr.getInstance().getCurrentProduct().getAllGlobalVariantValue());
                }

                mProductList = businessClass.productList_GetGroupProductRespectingVariants(globalVariantsFiltered);
                productNames = businessClass.getProductNamesForProductListSpinner(mProductList);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        getActivity(), android.R.layout.simple_spinner_item,
                        productNames);
                adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
                adapter.setDropDownViewResource(R.layout.spinner_view_dropdown);
                mProductListSpinner.setAdapter(adapter);
                mProductListSpinner.setOnItemSelectedListener(this);

                // onItemSelected is already registered, so this selection may arrive as an
                // item-selected callback.
                mProductListSpinner
                        .setSelection(adapter.getPosition(businessClass.getProductNameForProductListSpinner(mSelectedProduct,
                                mProductList)));

            } else {
                mProductListSpinner.setVisibility(View.INVISIBLE);
                setFrameSize();
            }
        }
    }

    /**
     * Acts only when the product spinner is visible and the ratio spinner should show. A product
     * without a declared ratio (either side 0) then gets the ratio spinner; a product with a ratio
     * hides it and reloads the current panel's image at the new size.
     */
    private void initAspectRatioSpinnersWhenThereIsNoProductListSpinner() {
        final boolean hasProductListSpinner = mProductListSpinner.getVisibility() == View.VISIBLE;
        final boolean shouldDisplayAspectRatioSpinner = shouldDisplayAspectRatioSpinner();
        if (hasProductListSpinner && shouldDisplayAspectRatioSpinner) {

            final Product selectedProduct = mSelectedProduct;

            String imagePath = null;
            if (mDrawingPanel != null) {
                imagePath = mDrawingPanel.getImageSource();
            }

            if (selectedProduct != null) {

                if ((selectedProduct.getAspectRatioWidth() == 0 || selectedProduct
                        .getAspectRatioHeight() == 0) && shouldDisplayAspectRatioSpinner == true) {
                    initAspectRatioSpinners(true);
                } else {
                    initAspectRatioSpinners(false);
                    setFrameSize(imagePath);
                    createBackgroundImageForWorkspace(imagePath, mWorkspaceFrame);
                }
            }
        }
    }



    /**
     * Adds a QualityIndicator to each bar container, sized to a fifth of the left container's
     * layout width and its full height. Each indicator is hidden while there is no panel with an
     * image source.
     */
    private void initQualityBars() {


        // Left
        LinearLayout barsContainer = (LinearLayout) getActivity().findViewById(
                R.id.quality_bar);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) barsContainer
                .getLayoutParams();
        mQualityIndicatorLeft = new QualityIndicator(getActivity(),
                params.width / 5, params.height);

        // One MATCH_PARENT params object is shared by both indicators.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mQualityIndicatorLeft.setLayoutParams(params2);
        barsContainer.addView(mQualityIndicatorLeft);

        // Right, sized like the left bar
        barsContainer = (LinearLayout) getActivity().findViewById(
                R.id.quality_bar_right);
        if (barsContainer != null) {
            mQualityIndicatorRight = new QualityIndicator(getActivity(),
                    params.width / 5, params.height);
            mQualityIndicatorRight.setLayoutParams(params2);
            barsContainer.addView(mQualityIndicatorRight);

            DrawingPanel panel = this.getDrawingPanel();
            if (panel == null || panel.getImageSource() == null) {
                Log.v("asdasd", "1");
                mQualityIndicatorRight.setVisibility(View.INVISIBLE);
            } else {
                mQualityIndicatorRight.setVisibility(View.VISIBLE);
            }
        }

        DrawingPanel panel = this.getDrawingPanel();
        if (panel == null || panel.getImageSource() == null) {
            Log.v("asdasd", "2");
            mQualityIndicatorLeft.setVisibility(View.INVISIBLE);
        } else {
            mQualityIndicatorLeft.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The truncated ratio must be above 2, that is, 3:1 or wider. Example: 5:2 gives 2.5,
     * truncated to 2, so it is not a panorama; 3:1 gives 3, so it is.
     */
    private boolean isPanorama(Product p) {

        int division = (int) ((double) p.getAspectRatioWidth() / p.getAspectRatioHeight());

        if (division > 2) {
            return true;
        } else {


            return false;
        }
    }

    /**
     * Rates the image resolution against the product's optimal size and shows the result on the
     * side's bar. Each axis is image pixels over target pixels: the target is swapped when the
     * workspace is turned a quarter, and axes are compared crosswise when the panel is. The lower
     * axis counts: 1 or more gives position 0, above 0.8 gives 1, above 0.6 gives 2, above 0.42
     * gives 3, and anything else 4. Example: 3000 x 2000 against 4000 x 3000 gives 0.75 and 0.67,
     * so position 2.
     */
    public void refreshCropQualityIndex(String imagePath, FrameLayout frame) {

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        int quality = 0;

        if (mWorkspaceWidth != 0 && mWorkspaceHeight != 0) {
            bounds.inJustDecodeBounds = true;
            // A null path returns before the bar is touched; a zero frame size skips the rating
            // and shows position 0.
            if (imagePath == null) {
                return;
            }

            BitmapFactory.decodeFile(
                    FileUtils.removeImageLoaderPrefix(imagePath), bounds);

            mOriginalImageWidth = bounds.outWidth;
            mOriginalImageHeight = bounds.outHeight;

            mWidthShrinkRatio = (float) mOriginalImageWidth
                    / mWorkspaceWidth;
            mHeightShrinkRatio = (float) mOriginalImageHeight
                    / mWorkspaceHeight;

            float width = mOriginalImageWidth;
            float height = mOriginalImageHeight;

            float ar1 = (float) mSelectedProduct.getOptimalWidth()
                    / (float) mSelectedProduct.getOptimalHeight();

            float ar2 = (float) mSelectedProduct.getAspectRatioWidth()
                    / (float) mSelectedProduct.getAspectRatioHeight();

            Log.w("quality", "mSelectedProduct.getAspectRatioWidth(): " + mSelectedProduct.getAspectRatioWidth());

            Log.w("quality", "mSelectedProduct.getAspectRatioHeight(): " + mSelectedProduct.getAspectRatioHeight());

            Log.w("quality", "ar1: " + ar1);
            Log.w("quality", "ar2: " + ar2);

            int targetWidth;
            int targetHeight;

            if (Float.isNaN(ar2) || (ar1 == ar2)) {
                ar2 = mSelectedProduct.getOptimalWidth()
                        / (float) mSelectedProduct.getOptimalHeight();
                targetWidth = mSelectedProduct.getOptimalWidth();
                targetHeight = mSelectedProduct.getOptimalHeight();
            } else {
                int max = Math.max(mSelectedProduct.getOptimalWidth(),
                        mSelectedProduct.getOptimalHeight());

                targetWidth = max;
                targetHeight = max;
            }

            targetWidth = mSelectedProduct.getOptimalWidth();
            targetHeight = mSelectedProduct.getOptimalHeight();

            float temp;
            if (this.getWorkspaceRotationDegree() % 180 != 0) {
                temp = targetWidth;
                targetWidth = targetHeight;
                targetHeight = (int) temp;
            }

            float qualityWidth = width
                    / (float) targetWidth;
            float qualityHeight = height
                    / (float) targetHeight;

            try {
                if (frame.getChildCount() > 0) {
                    DrawingPanel panel = (DrawingPanel) frame.getChildAt(0);
                    int rotation = panel.getImageRotation();

                    Log.w("quality", "isFixed: " + mSelectedProduct.isIsfixedorientation());

                    // A rotated image is compared crosswise against the target size
                    if (targetWidth > targetHeight) { //landscape
                        if (rotation % 180 != 0) {
                            qualityWidth = height / (float) targetWidth;
                            qualityHeight = width / (float) targetHeight;
                        }
                    } else if (targetWidth < targetHeight) {    //portrait
                        if (rotation % 180 != 0) {
                            qualityWidth = height / (float) targetWidth;
                            qualityHeight = width / (float) targetHeight;
                        }
                    }

                }

                float finalQuality = Math.min(qualityWidth, qualityHeight);

                Log.e("quality", "quality is: " + finalQuality);

                if (finalQuality >= 1) {
                    quality = 0;
                } else if (finalQuality > 0.8) {
                    quality = 1;
                } else if (finalQuality > 0.6) {
                    quality = 2;
                } else if (finalQuality > 0.42) {
                    quality = 3;
                } else {
                    quality = 4;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        Log.d("final quality is", "quality" + quality);

        // Only the first child of each bar container is used, which is the indicator added in
        // initQualityBars; it is hidden again when the frame is empty.
        if (frame.getId() == mWorkspaceFrame.getId()) {
            LinearLayout qualityBars = (LinearLayout) getActivity().findViewById(R.id.quality_bar);
            QualityIndicator qualityIndicator = (QualityIndicator) qualityBars
                    .getChildAt(0);
            qualityIndicator.setVisibility(View.VISIBLE);
            qualityIndicator.setCheckPosition(quality);

            if (frame.getChildCount() == 0)
                qualityIndicator.setVisibility(View.INVISIBLE);
        } else if (frame.getId() == mWorkspaceFrameRight.getId()) {
            LinearLayout qualityBarsRight = (LinearLayout) getActivity().findViewById(R.id.quality_bar_right);
            QualityIndicator qualityIndicatorRight = (QualityIndicator) qualityBarsRight
                    .getChildAt(0);
            qualityIndicatorRight.setVisibility(View.VISIBLE);
            qualityIndicatorRight.setCheckPosition(quality);

            if (frame.getChildCount() == 0)
                qualityIndicatorRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The product at the spinner's selected position becomes current, and then the ratio spinner
     * and frame are re-evaluated.
     */
    private void setSelectedProduct() {
        String selectedItem = mProductListSpinner.getSelectedItem().toString();

        for (int x = 0; x < mProductListSpinner.getCount(); x++) {
            String itemAtPosition = (String) mProductListSpinner
                    .getItemAtPosition(x);

            if (itemAtPosition != null && itemAtPosition.equals(selectedItem)) {
                mSelectedProduct = mProductList.get(x);
            }
        }
        int position = mProductListSpinner.getSelectedItemPosition();
        mSelectedProduct = mProductList.get(position);

        setAspectRatioByProduct();
    }

    /**
     * Checks run in order. Panoramas, photobooks, canvas and cards never show the ratio spinner;
     * gifts show it except for cup_panorama, photo_sticker and puzzle images; everything else
     * shows it unless Utils reports a predefined ratio.
     */
    private boolean shouldDisplayAspectRatioSpinner() {

        final String displayCategory = mSelectedProduct.getDisplayCategory();

        if (isPanorama(mSelectedProduct)) {
            return false;
        } else if (Constants.CATEGORIES_PHOTOBOOKS.contains(displayCategory)) {
            return false;
        } else if (Constants.CATEGORIES_LIST_CANVAS.contains(displayCategory)) {
            return false;
        } else if (displayCategory.equals("cards")) {
            return false;
        }
        else if (displayCategory.equals("gifts")) {
            final String displayImage = mSelectedProduct.getDisplayImage();
            if ("cup_panorama".equals(displayImage)
                    || "photo_sticker".equals(displayImage)
                    || "puzzle".equals(displayImage)) {
                return false;
            }
            return true;
        }

        if (Utils.hasPredefinedAspectRatio(mSelectedProduct)) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * True for prints and for any category listed for posters, canvas or autocollage; false for
     * null.
     */
    protected boolean shouldDisplayProductListSpinnerForCategory(
            String displayCategory) {
        return displayCategory != null
                && (displayCategory.equals("prints")
                || Constants.CATEGORIES_LIST_POSTER.contains(displayCategory)
                || Constants.CATEGORIES_LIST_CANVAS.contains(displayCategory)
                || Constants.CATEGORIES_AUTOCOLLAGE.contains(displayCategory));
    }

    private boolean shouldDisplayProductListSpinner() {
        return shouldDisplayProductListSpinnerForCategory(mSelectedProduct.getDisplayCategory());
    }


    /**
     * Applies a newly chosen product in one of two ways. It either shows the ratio spinner, which
     * resizes the frame itself, or hides the spinner and resizes and reloads the current left
     * background.
     */
    private void setAspectRatioByProduct() {
        Product selectedProduct = mSelectedProduct;

        String uri = null;
        if (mWorkspaceFrame.getChildCount() > 0) {
            uri = ((DrawingPanel) mWorkspaceFrame.getChildAt(0)).getImageSource();
        }

        if (selectedProduct != null) {
            if (shouldDisplayAspectRatioSpinner()) {
                Log.v("shouldDisplayAspectRatioSpinner", "true");
                initAspectRatioSpinners(true);
            } else {
                Log.v("shouldDisplayAspectRatioSpinner", "false");
                initAspectRatioSpinners(false);
                setFrameSize(uri);
                createBackgroundImageForWorkspace(uri, mWorkspaceFrame);
            }
        }
    }

    public QualityIndicator getQualityIndicatorLeft() {
        return this.mQualityIndicatorLeft;
    }

    public QualityIndicator getQualityIndicatorRight() {
        return this.mQualityIndicatorRight;
    }

    /**
     * Any child counts, overlays included, so callers treat a non-empty frame as having a
     * background.
     */
    public static boolean workspaceHasBackgroundImage(FrameLayout workspace) {
        return workspace.getChildCount() > 0;
    }
}
