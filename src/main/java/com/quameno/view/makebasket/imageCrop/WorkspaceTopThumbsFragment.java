/*
 * Drives the horizontal strip of page thumbnails above the image workspace, in one of two modes
 * chosen by the activity's category number. In photobook mode each thumbnail stands for a page of
 * the static mPhotoAlbum list, and pages are shown two at a time in a left and a right workspace
 * frame. There, selectPagePair saves the old spread's frames into the album, renders their
 * thumbnails, and then rebuilds the frames of the new spread with restorePhotoAlbumPage. In prints
 * mode each thumbnail is an image path; mPrints and mThumbsList run parallel to the strip's
 * children, and selectPrintsPage saves, exports and swaps the single prints frame. Autofill and
 * crop-all step through pages as chains of AsyncTasks that do their work in onPostExecute, while
 * photobook export and dice positioning do theirs in doInBackground.
 */
package com.quameno.view.makebasket.imageCrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.capricorn.ArcMenu;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.view.customview.SafeImageView;
import com.solsadex.autolayoutlibrary.ETImageData;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents the Photo Album page thumbnail list.
 */
public class WorkspaceTopThumbsFragment extends Fragment implements View.OnClickListener {

    private LinearLayout mThumbnailsContainer;
    private HorizontalScrollView mHorizontalScrollView;
    /**
     * Thumbnail ImageView of the print last selected; getThumbnail sets it to the first thumbnail
     * built, and restorePrintsPage and cropImage move it.
     */
    private ImageView mLastClicked = null;
    /**
     * Strip index paired with mLastClicked, read by cropImage through getLastClickedPz.
     */
    private int mLastClickedPz = 0;
    /**
     * Static, so one album is shared by every instance and by getPhotoAlbum callers;
     * onActivityCreated replaces it in photobook mode. Page i maps to strip child i + 1, except
     * pages 0 and 1 of a product with a back cover, which map to children 0 and 1.
     */
    private static ArrayList<PhotoAlbumPage> mPhotoAlbum;
    /**
     * Modes passed to AutoFillTask: in replace mode a page that already holds content may be
     * filled again, in fill mode only pages found empty are touched.
     */
    public static final String AUTOFILL_MODE_REPLACE = "replace";
    public static final String AUTOFILL_MODE_FILL = "fill";
    /**
     * Images autofill still has to place; each AutoFillTask step removes the ones it used from the
     * front.
     */
    ArrayList<String> mAvailableImages;
    ProgressDialog mExportProgressDialog;

    /**
     * Image paths of the prints strip, kept index-aligned with mPrints and the strip children;
     * clicks look their index up by path, so earlier removals do not break them.
     */
    private ArrayList<String> mThumbsList;
    /**
     * Static pair index of the spread shown; during selectPagePair it still holds the previous
     * pair until the end, which is how the old spread's pages are found, saved and un-highlighted.
     */
    private static int mSelectedPagePair = 0;
    /**
     * Resource id of the color used behind dice pages whose own color id is -1; -1 here means no
     * default has been set.
     */
    private static int defaultDiceModeColorId = -1;
    private int mTopThumbnailLeftMargin;
    /**
     * Set by setAvailablePageSizesArray to whether a product with more pages exists; addPlusBtn
     * reads it.
     */
    private boolean mShouldShowPlusButton = false;
    private boolean mIsPhonePhotobookProOrder;
    private ImageView mWorkspaceFramePreview;
    private ImageView mWorkspaceFramePreviewRight;
    private View mViewUncertaintyAreaRight, mViewUncertaintyAreaLeft;
    int mInitialAvailableImagesCount;
    /**
     * Host activity, reassigned in onActivityCreated to the same object under the subtype matching
     * the category.
     */
    private ImageWorkspace mActivity;

    /**
     * Created only in photobook mode and handed out by getBackgroundProcessCounter.
     */
    public AtomicInteger mBackgroundProcessCounter;

    /**
     * Static flag: true while a PositionImagesTask started by restorePhotoAlbumPage runs, cleared
     * in its onPostExecute or when restorePhotoAlbumPage cancels it.
     */
    public static boolean isExecuting = false;
    /**
     * Dice positioning task for the left frame; restorePhotoAlbumPage cancels it before starting
     * another, so its onPostExecute no longer runs.
     */
    private PositionImagesTask positionImagesInDiceTask = null;
    /**
     * Same as the left task, for the right frame.
     */
    private PositionImagesTask positionImagesInDiceTaskRight = null;
    private int nrOfUsedFreeLayoutPages;
    private ProgressDialog mCropProgressDialog;
    public ProgressDialog mAutoFillDialog;
    private int numberOfUseablePages;
    /**
     * Album index of the first page autofill may fill: 0, plus one for a back cover and one for a
     * front cover.
     */
    int useablePagesStartIndex;
    /**
     * Images left over after dividing evenly among dice pages; each dice page filled while it is
     * above 0 takes one extra image and lowers it by one.
     */
    int mRestDicePages;
    /**
     * Empty usable pages counted by autoFill; it is also the maximum of the autofill progress
     * dialog.
     */
    int mInitialEmptyPages;
    /**
     * Empty free-layout pages counted by autoFill, never below 0; calculateNrOfPhotosPerDicePage
     * reserves one image for each.
     */
    private int mInitialEmptyFreelayoutPages = 0;
    int mInitialImageCount;
    /**
     * Index of the print shown in the prints frame, 0 at start.
     */
    int mSelectedPrintsPage = 0;

    /**
     * Casts the activity to PrintsWorkspace, so it is only for prints mode.
     */
    private CoreWorkspaceFragment getPrintsWorkspaceFragment() {
        CoreWorkspaceFragment fragRef = (CoreWorkspaceFragment) ((PrintsWorkspace) getActivity())
                .getLeftWorkspaceFragment();
        return fragRef;
    }

    /**
     * Prints frame, taken from the left workspace fragment of the prints activity.
     */
    private FrameLayout getPrintsFrame() {
        return getPrintsWorkspaceFragment().getmWorkspaceFrame();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Read here so it is in place before onActivityCreated; false when the intent lacks the
        // extra.
        mIsPhonePhotobookProOrder = getActivity().getIntent().getBooleanExtra(
                "phonePhotobookProOrder", false);
        View root = inflater.inflate(R.layout.workspace_top_thumbnails_fragment, container,
                false);
        return root;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The static pair survives from an earlier instance, so it is reset; the first
        // selectPagePair then saves from pair 0, whose frames are still empty.
        mSelectedPagePair = 0;
        mActivity = (ImageWorkspace) getActivity();
        // 113 = photobook category
        if (mActivity.getCategoryNumber() == 113) {
            // Runs before the thumbnails are built because addPlusBtn reads the flag it sets.
            setAvailablePageSizesArray();
        }
        // Looks up views in the activity's layout, which is why this runs in onActivityCreated
        // rather than onCreateView.
        initViews();
        if (mActivity.getCategoryNumber() == 113) {
            mActivity = (ImageDoubleWorkspace) getActivity();
            // A new album replaces the static list; it must exist before generatePhotobookThumbs
            // adds pages to it.
            mPhotoAlbum = new ArrayList<PhotoAlbumPage>();
            mBackgroundProcessCounter = new AtomicInteger(0);
            generatePhotobookThumbs();
        } else if (mActivity.getCategoryNumber() == 110) {
            // 110 = prints category
            mActivity = (PrintsWorkspace) getActivity();
        }
    }

    /**
     * Finds the strip, the two preview placeholders and the two uncertainty overlays in the
     * activity layout; a view the layout lacks comes back null.
     */
    public void initViews() {
        mHorizontalScrollView = (HorizontalScrollView) getActivity().findViewById(
                R.id.top_thumbnail_list);
        mThumbnailsContainer = (LinearLayout) getActivity().findViewById(
                R.id.top_thumbnails_container);
        mWorkspaceFramePreview = (ImageView) getActivity().findViewById(R.id.frame_layout_preview);
        mWorkspaceFramePreviewRight = (ImageView) getActivity().findViewById(
                R.id.frame_layout_preview_right);
        mViewUncertaintyAreaRight = (View) getActivity().findViewById(
                R.id.view_uncertainty_area_right);
        mViewUncertaintyAreaLeft = (View) getActivity().findViewById(R.id.view_uncertainty_area_left);
    }

    /**
     * Prints mode entry: shows the strip, keeps thumbsList as mThumbsList (the same list object,
     * so later removals change the caller's list too) and builds one thumbnail per path.
     */
    public void initThumbnailsWithList(ArrayList<String> thumbsList) {
        mHorizontalScrollView = (HorizontalScrollView) getActivity().findViewById(
                R.id.top_thumbnail_list);
        mThumbnailsContainer = (LinearLayout) getActivity().findViewById(
                R.id.top_thumbnails_container);
        mHorizontalScrollView.setVisibility(View.VISIBLE);
        mThumbsList = thumbsList;
        generateThumbnails(thumbsList);
    }

    /**
     * No view id is handled; thumbnails use their own listeners.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * Removes only the views; mPrints and mThumbsList keep their entries.
     */
    public void clearThumbnailList() {
        mThumbnailsContainer.removeAllViews();
    }

    /**
     * Replaces mPrints with one empty page per path, so print i and child i stay aligned; an entry
     * gets content only through savePrintsPage.
     */
    public void generateThumbnails(List<String> mImageList) {
        mPrints = new ArrayList<PhotoAlbumPage>();

        for (int i = 0; i < mImageList.size(); i++) {
            mPrints.add(new PhotoAlbumPage());
            mThumbnailsContainer.addView(getThumbnail(mImageList, i));
        }
    }

    /**
     * Switches the spread shown in the two workspace frames. It first saves the old spread
     * (mSelectedPagePair) into mPhotoAlbum and refreshes its thumbnails, then clears the frames,
     * picks which frames the new pair uses, restores those pages, moves the highlight and scrolls.
     * Pair p normally shows pages 2p-1 and 2p; pair 0 shows 0 and 1 with a back cover and only
     * page 0 without; pair 1 shows only page 2; the pair whose 2p equals realPages + 1, less one
     * for a back cover, shows only its left page.
     */
    public void selectPagePair(int pagePair) {
        boolean hasBackCover = NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct());
        Log.e("pagePair", "pagePair is :  " + pagePair);
        int pages = ApplicationMgr.getInstance().getCurrentProduct().getRealPages();
        // Zeroed before restorePhotoAlbumPage counts the effects of the pages it restores.
        ImageWorkspace.mEffectsCount = 0;
        // Old spread: pair 3 had pages 5 and 6; pair 0 without a back cover gives -1 and 0, and -1
        // is skipped below.
        int leftPageNumber = mSelectedPagePair * 2 - 1;
        int rightPageNumber = mSelectedPagePair * 2;
        if (mSelectedPagePair == 0 && hasBackCover) {
            leftPageNumber = 0;
            rightPageNumber = 1;
        }
        Log.d("TEST", "lastLeftPageNumber: " + leftPageNumber);
        Log.d("TEST", "lastRightPageNumber: " + rightPageNumber);
        Bitmap thumbnail;
        FrameLayout leftPage = getLeftWorkspace();
        FrameLayout rightPage = getRightWorkspace();

        CoreWorkspaceFragment coreLeftFragment = getLeftWorkspaceFragment();
        CoreWorkspaceFragment coreRightFragment = getRightWorkspaceFragment();
        WorkspaceBottomControlsFragment workspaceBottomControlsFragment = ((ImageDoubleWorkspace) getActivity())
                .getBottomWorkspaceRef();

        //export thumbnail for left page
        if (leftPage.getChildCount() > 0) {
            // Page -1 has no album entry.
            if (leftPageNumber >= 0) {
                // Must run before the thumbnail export, which reads the album page just saved.
                savePhotoAlbumPage(leftPageNumber, leftPage);
                PhotoAlbumPage page = mPhotoAlbum.get(leftPageNumber);

                // Dice pages get their thumbnail from an asynchronous collage export that receives
                // this fragment and the page index; a dice page with no images keeps its old
                // thumbnail.
                if (page.isDiceMode()) {
                    if (page.getDicePanel() != null && page.getDicePanel().getmDiceImages().size() > 0) {
                        int path;
                        // A page color id of -1 falls back to the static default.
                        if (page.getBackgroundColorId() != -1) {
                            path = page.getBackgroundColorId();
                        } else {
                            path = WorkspaceTopThumbsFragment.getDefaultDiceModeColorId();
                        }
                        new NLUtils.ExportAutoCollageThumbTask(leftPageNumber, this, page.getDicePanel().getPageRect(),
                                page.getDicePanel().getLayoutData(),
                                getResources().getColor(path), page.getDicePanel()).execute();

                    }
                } else {
                    // Free-layout pages are rendered synchronously; a null result is treated as
                    // out of memory.
                    thumbnail = NLUtils.exportThumbnail(getActivity(),
                            coreLeftFragment.getDrawingPanel(), leftPage, mSelectedPagePair, mPhotoAlbum.get(leftPageNumber));
                    if (thumbnail == null) {
                        Utils.showLowMemoryDialog(getActivity(), null);
                        // Returns before the frames are cleared and before mSelectedPagePair
                        // changes, so the old spread stays shown and selected.
                        return;
                    } else {
                        setPhotobookThumbnailImageBitmap(leftPageNumber, thumbnail);
                    }
                }
            }
        }

        //export thumbnail for right page
        if ((rightPage.getChildCount() > 0) && rightPageNumber < pages) {
            // The right page is saved only while its index is below realPages.
            savePhotoAlbumPage(rightPageNumber, rightPage);

            PhotoAlbumPage page = mPhotoAlbum.get(rightPageNumber);

            if (page.isDiceMode()) {
                if (page.getDicePanel() != null && page.getDicePanel().getmDiceImages().size() > 0) {
                    int path;
                    if (page.getBackgroundColorId() != -1) {
                        path = page.getBackgroundColorId();
                    } else {
                        path = WorkspaceTopThumbsFragment.getDefaultDiceModeColorId();
                    }
                    new NLUtils.ExportAutoCollageThumbTask(rightPageNumber, this, page.getDicePanel().getPageRect(),
                            page.getDicePanel().getLayoutData(),
                            getResources().getColor(path), page.getDicePanel()).execute();

                }
            } else {
                thumbnail = NLUtils.exportThumbnail(getActivity(),
                        coreRightFragment.getDrawingPanel(), rightPage, mSelectedPagePair, mPhotoAlbum.get(rightPageNumber));
                if (thumbnail == null) {
                    Utils.showLowMemoryDialog(getActivity(), null);
                    return;
                } else {
                    setPhotobookThumbnailImageBitmap(rightPageNumber, thumbnail);
                }
            }
        }

        // The saved album pages hold references to these views, and a View can have only one
        // parent, so the frames are emptied before restorePhotoAlbumPage adds panels to them
        // again.
        Utils.removeAllViews(leftPage);
        Utils.removeAllViews(rightPage);
        // Clears the image paths on both fragments so nothing from the old spread is read as
        // current.
        coreLeftFragment.clearCurrentImagePath();
        coreLeftFragment.clearCurrentImagePathRight();
        coreRightFragment.clearCurrentImagePath();
        coreRightFragment.clearCurrentImagePathRight();

        // New spread: pair 4 gives ind 8, so pages 7 and 8.
        int ind = pagePair * 2;
        leftPageNumber = ind - 1;
        rightPageNumber = ind;
        Log.d("TEST", "currentLeftPageNumber: " + leftPageNumber);
        Log.d("TEST", "currentRightPageNumber: " + rightPageNumber);
        PhotoAlbumPage currentLeftPage = null;
        PhotoAlbumPage currentRightPage = null;

        boolean shouldShowPreviewButton = false;
        // Pair 0 without a back cover: only the right frame is used, holding album page 0.
        if (pagePair == 0 && !NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct())) {
            Log.d("TEST", "pagePair 0 and no backcover");
            //show only right page
            ArcMenu menu = (ArcMenu) getActivity().findViewById(R.id.arc_menu_left);
            if (menu != null) {
                menu.setVisibility(View.INVISIBLE);
            }
            leftPage.setVisibility(View.GONE);
            mWorkspaceFramePreview = (ImageView) getActivity().findViewById(R.id.frame_layout_preview);
            mWorkspaceFramePreview.setVisibility(View.GONE);

            rightPage.setVisibility(View.VISIBLE);
            ((ImageDoubleWorkspace) getActivity()).hideQualityBar();
            ((ImageDoubleWorkspace) getActivity()).showPhotobookTitle();
            workspaceBottomControlsFragment.setVisibilityToControls(R.id.left_controls, false);
            workspaceBottomControlsFragment.setVisibilityToControls(R.id.right_controls, true);
            ((ImageDoubleWorkspace) getActivity()).showPhotobookTitleEditButton();

            currentRightPage = mPhotoAlbum.get(rightPageNumber);
            restorePhotoAlbumPage(currentRightPage, rightPage);

            // Either a dice layout with images or a free-layout background enables the preview
            // button.
            if (currentRightPage.isDiceMode() && currentRightPage.getDicePanel() != null) {
                if (currentRightPage.getDicePanel().getmDiceImages().size() > 0) {
                    shouldShowPreviewButton = true;
                }
            }

            if (currentRightPage.getmBackground() == null) {
                ((ImageDoubleWorkspace) getActivity()).hideRightQualityBar();
            } else {
                coreLeftFragment.refreshCropQualityIndex(
                        currentRightPage.getmBackground().getImageSource(), rightPage);
                shouldShowPreviewButton = true;
            }

        } else if (pagePair == 1) {
            // Pair 1 shows only album page 2 in the right frame; page 1 is not shown with it.
            Log.d("TEST", "pagePair 1");
            //show only right page
            leftPage.setVisibility(View.GONE);
            mWorkspaceFramePreview = (ImageView) getActivity().findViewById(R.id.frame_layout_preview);
            mWorkspaceFramePreview.setVisibility(View.GONE);
            //hide pink uncertainty area
            if (mViewUncertaintyAreaLeft != null) mViewUncertaintyAreaLeft.setVisibility(View.GONE);
            ArcMenu menu = (ArcMenu) getActivity().findViewById(R.id.arc_menu_left);
            if (menu != null) {
                menu.setVisibility(View.INVISIBLE);
            }
            rightPage.setVisibility(View.VISIBLE);
            ((ImageDoubleWorkspace) getActivity()).hideQualityBar();
            ((ImageDoubleWorkspace) getActivity()).hidePhotobookTitle();
            workspaceBottomControlsFragment.setVisibilityToControls(R.id.left_controls, false);
            workspaceBottomControlsFragment.setVisibilityToControls(R.id.right_controls, true);
            ((ImageDoubleWorkspace) getActivity()).hidePhotobookTitleEditButton();

            currentRightPage = mPhotoAlbum.get(rightPageNumber);
            restorePhotoAlbumPage(currentRightPage, rightPage);

            if (currentRightPage.isDiceMode() && currentRightPage.getDicePanel() != null) {
                if (currentRightPage.getDicePanel().getmDiceImages().size() > 0) {
                    shouldShowPreviewButton = true;
                }
            }

            if (currentRightPage.getmBackground() == null) {
                ((ImageDoubleWorkspace) getActivity()).hideRightQualityBar();
            } else {
                coreLeftFragment.refreshCropQualityIndex(
                        currentRightPage.getmBackground().getImageSource(), rightPage);
                shouldShowPreviewButton = true;
            }

        } else {
            // Last-spread check, e.g. realPages 20 with a back cover: pair 10 gives ind 20 == 20 +
            // 1 - 1, so only left page 19 is shown.
            if (ind == pages + 1 - (NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct()) ? 1 : 0)) {
                //selected pagepair is the last page of photobook
                //show only left page
                ArcMenu menu = (ArcMenu) getActivity().findViewById(R.id.arc_menu_left);
                if (menu != null) {
                    menu.setVisibility(View.VISIBLE);
                }
                menu = (ArcMenu) getActivity().findViewById(R.id.arc_menu_right);
                if (menu != null) menu.setVisibility(View.INVISIBLE);

                rightPage.setVisibility(View.GONE);
                mWorkspaceFramePreviewRight = (ImageView) getActivity().findViewById(
                        R.id.frame_layout_preview_right);
                mWorkspaceFramePreviewRight.setVisibility(View.GONE);
                leftPage.setVisibility(View.VISIBLE);
                ((ImageDoubleWorkspace) getActivity()).hideRightQualityBar();
                ((ImageDoubleWorkspace) getActivity()).hidePhotobookTitle();
                ((ImageDoubleWorkspace) getActivity()).hidePhotobookTitleEditButton();
                workspaceBottomControlsFragment.setVisibilityToControls(R.id.left_controls, true);
                workspaceBottomControlsFragment.setVisibilityToControls(R.id.right_controls, false);
                currentLeftPage = mPhotoAlbum.get(leftPageNumber);
                restorePhotoAlbumPage(currentLeftPage, leftPage);

                if (currentLeftPage.isDiceMode() && currentLeftPage.getDicePanel() != null) {
                    if (currentLeftPage.getDicePanel().getmDiceImages().size() > 0) {
                        shouldShowPreviewButton = true;
                    }
                }

                if (currentLeftPage.getmBackground() != null) {
                    coreLeftFragment.refreshCropQualityIndex(
                            currentLeftPage.getmBackground().getImageSource(), leftPage);
                    shouldShowPreviewButton = true;
                } else {
                    ((ImageWorkspace) getActivity()).hideQualityBar();
                }
            } else {
                // Ordinary spread, and also pair 0 when the product has a back cover.
                Log.d("TEST", "other page pair");
                //show both pages
                ArcMenu menu = (ArcMenu) getActivity().findViewById(R.id.arc_menu_right);
                if (menu != null) {
                    menu.setVisibility(View.VISIBLE);
                }

                menu = (ArcMenu) getActivity().findViewById(R.id.arc_menu_left);
                if (menu != null) {
                    menu.setVisibility(View.VISIBLE);
                }

                ((ImageDoubleWorkspace) getActivity()).hidePhotobookTitle();
                ((ImageDoubleWorkspace) getActivity()).hidePhotobookTitleEditButton();
                leftPage.setVisibility(View.VISIBLE);
                rightPage.setVisibility(View.VISIBLE);
                workspaceBottomControlsFragment.setVisibilityToControls(R.id.left_controls, true);
                workspaceBottomControlsFragment.setVisibilityToControls(R.id.right_controls, true);

                // Pair 0 reaches here only with a back cover, so it uses pages 0 and 1 instead of
                // -1 and 0.
                if (pagePair == 0) {
                    ((ImageDoubleWorkspace) getActivity()).showPhotobookTitleEditButton();
                    ((ImageDoubleWorkspace) getActivity()).showPhotobookTitle();
                    leftPageNumber = 0;
                    rightPageNumber = 1;
                }

                Log.d("TEST", "SETTING PATH FROM LEFT PAGE NR: " + leftPageNumber);
                Log.d("TEST", "SETTING PATH FROM RIGHT PAGE NR: " + rightPageNumber);
                Log.d("TEST", "photoalbum pages: " + mPhotoAlbum.size());

                currentLeftPage = mPhotoAlbum.get(leftPageNumber);
                // Emptied again right before this page's panels are added.
                leftPage.removeAllViews();

                restorePhotoAlbumPage(currentLeftPage, leftPage);
                if (currentLeftPage.getmBackground() != null) {
                    coreLeftFragment.refreshCropQualityIndex(
                            currentLeftPage.getmBackground().getImageSource(), leftPage);
                    shouldShowPreviewButton = true;
                } else {
                    ((ImageWorkspace) getActivity()).hideQualityBar();
                }

                currentRightPage = mPhotoAlbum.get(rightPageNumber);
                Log.d("TEST", "right page: " + currentRightPage.getClass());

                rightPage.removeAllViews();
                restorePhotoAlbumPage(currentRightPage, rightPage);

                if (currentLeftPage.isDiceMode() && currentLeftPage.getDicePanel() != null) {
                    if (currentLeftPage.getDicePanel().getmDiceImages().size() > 0) {
                        shouldShowPreviewButton = true;
                    }
                }

                if (currentRightPage.getmBackground() != null) {
                    coreLeftFragment.refreshCropQualityIndex(
                            currentRightPage.getmBackground().getImageSource(), rightPage);
                    shouldShowPreviewButton = true;
                } else {
                    ((ImageDoubleWorkspace) getActivity()).hideRightQualityBar();
                }

                if (currentRightPage.isDiceMode() && currentRightPage.getDicePanel() != null) {
                    if (currentRightPage.getDicePanel().getmDiceImages().size() > 0) {
                        shouldShowPreviewButton = true;
                    }
                }
            }
        }

        // mSelectedPagePair still holds the old pair here, so the old pair is un-highlighted
        // before the new one is highlighted.
        setPhotoAlbumPairSelection(WorkspaceTopThumbsFragment.mSelectedPagePair, false);
        setPhotoAlbumPairSelection(pagePair, true);

        // Scrolls to child index rightPageNumber: pos is that child's left edge less one item
        // margin, e.g. right 560, width 80, margin 8 gives 472. This needs finished layout, which
        // is why the first call waits for a global layout pass.
        View justSelectedView = mThumbnailsContainer.getChildAt(rightPageNumber);
        justSelectedView = mThumbnailsContainer.getChildAt(rightPageNumber);
        int imageViewPadding = (int) getActivity().getResources().getDimension(
                R.dimen.horizontal_list_item_margin);
        int totalPadding = imageViewPadding;
        int xx = justSelectedView.getRight();
        int w = justSelectedView.getWidth();
        int pos = xx - totalPadding - w;

        // Pair 0 scrolls back to the start.
        if (pagePair == 0) {
            mHorizontalScrollView.smoothScrollTo(0, 0);
        } else {
            mHorizontalScrollView.smoothScrollTo(pos, 0);
        }

        mHorizontalScrollView.invalidate();
        // Only now does the static selection change; getSelectedPagePair returned the old pair up
        // to here.
        mSelectedPagePair = pagePair;
        if (workspaceBottomControlsFragment.shouldShowAddFrameButton()) {
            workspaceBottomControlsFragment.showAddFrameButton();
        } else {
            workspaceBottomControlsFragment.hideAddFrameButton();
        }

        if (shouldShowPreviewButton) workspaceBottomControlsFragment.showPreviewButton();
        else workspaceBottomControlsFragment.hidePreviewButton();

        // Both original paths are cleared first, so a side that is not shown stays null; then the
        // path of each shown page is set.
        coreLeftFragment.setOriginalImagePathLeft(null);
        coreRightFragment.setOriginalImagePathRight(null);
        if (currentLeftPage != null)
            coreLeftFragment.setOriginalImagePathLeft(currentLeftPage.getOriginalImagePath());
        if (currentRightPage != null)
            coreRightFragment.setOriginalImagePathRight(currentRightPage.getOriginalImagePath());
    }

    /**
     * Static, so other classes read the shown pair without a fragment reference.
     */
    public static int getSelectedPagePair() {
        return mSelectedPagePair;
    }

    /**
     * Album page to strip child: +1, except pages 0 and 1 with a back cover. E.g. without a back
     * cover page 4 is child 5; with one, page 1 is child 1 and page 2 is child 3. A null bitmap
     * shows the empty-crop drawable on white.
     */
    public void setPhotobookThumbnailImageBitmap(int pageNo, Bitmap bitmap) {
        boolean hasBackCover = NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct());
        if (!(pageNo < 2 && hasBackCover)) {
            pageNo++;
        }
        Log.w("thumbnail", "setting thumb for pg " + pageNo);
        SafeImageView iv = (SafeImageView) mThumbnailsContainer.getChildAt(pageNo).findViewById(
                R.id.thumbnail);
        if (iv != null) {
            iv.setBackgroundColor(Color.WHITE);
            if (bitmap == null) {
                iv.setImageResource(R.drawable.crop_borders);
            } else {
                iv.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Same page-to-child mapping as setPhotobookThumbnailImageBitmap, returning the thumbnail
     * ImageView.
     */
    public ImageView getTopThumbnailImageViewAt(int index) {
        boolean hasBackCover = NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct());
        if (!(index < 2 && hasBackCover)) {
            index++;
        }
        ImageView iv = (ImageView) mThumbnailsContainer.getChildAt(index).findViewById(
                R.id.thumbnail);
        return iv;
    }

    /**
     * Same mapping; hands the image file to the image loader for display, or shows the empty-crop
     * drawable when the path is null.
     */
    public void setPhotobookThumbnailImage(int pageNo, String imagePath) {
        boolean hasBackCover = NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct());
        if (!(pageNo < 2 && hasBackCover)) {
            pageNo++;
        }
        Log.w("thumbnail", "setting thumb for pg " + pageNo);
        ImageView iv = (ImageView) mThumbnailsContainer.getChildAt(pageNo).findViewById(R.id.thumbnail);
        if (iv != null) {
            iv.setBackgroundColor(Color.WHITE);
            if (imagePath == null) {
                iv.setImageResource(R.drawable.crop_borders);
            } else {
                ImageLoader.getInstance().displayImage(FileUtils.getFileUrl(imagePath), iv,
                        ApplicationMgr.getImageDisplayOptionsConsideringExif());
            }
        }
    }

    /**
     * Copies a workspace frame into album page pagepair, which is a page index despite its name.
     * The original path comes from the left or right fragment by frame id. For a free-layout page,
     * child 0 is taken as the DrawingPanel background and later children whose class is exactly
     * SubImageView become sub-images; dice pages keep their stored DicePanel and only get the
     * path. The page object is updated in place; a new one is made only for a null slot.
     */
    public void savePhotoAlbumPage(int pagepair, FrameLayout page) {
        PhotoAlbumPage pagePair = null;
        if (pagepair >= 0) {
            pagePair = mPhotoAlbum.get(pagepair);
            if (pagePair == null) {
                pagePair = new PhotoAlbumPage();
            }
            Log.e("pageModeForPage:" + pagepair, pagePair.isDiceMode() ? "dice" : "free");
            if (page.getId() == R.id.frame_layout) {
                pagePair.setOriginalImagePath(getLeftWorkspaceFragment().getOriginalImagePathLeft());
            } else if (page.getId() == R.id.frame_layout_right) {
                pagePair.setOriginalImagePath(getRightWorkspaceFragment().getOriginalImagePathRight());
            }
            int childcount = page.getChildCount();
            if (childcount > 0) {
                if (!pagePair.isDiceMode()) {
                    // Child 0 is cast to DrawingPanel, so a free-layout frame must hold its
                    // background first.
                    pagePair.setmBackground((DrawingPanel) page.getChildAt(0));

                    if (childcount >= 1) {
                        ArrayList<SubImageView> subImages = new ArrayList<SubImageView>();
                        for (int k = 1; k < childcount; k++) {
                            // getClass() equality leaves out subclasses of SubImageView and any
                            // other views.
                            if (page.getChildAt(k).getClass() == SubImageView.class)
                                subImages.add((SubImageView) page.getChildAt(k));
                        }
                        pagePair.setmSubImages(subImages);
                    }
                }
            }
            // Writes the page back to its slot, which matters when a new page was made for a null
            // slot.
            if (mPhotoAlbum.size() > 0)
                mPhotoAlbum.set(pagepair, pagePair);
        }
        Log.e("save", "saving page " + pagepair + " with " + pagePair.getOriginalImagePath());
    }

    /**
     * Returns the list object itself, not a copy.
     */
    public ArrayList<PhotoAlbumPage> getPrintsAlbum() {
        return mPrints;
    }

    /**
     * Rebuilds one workspace frame, expected empty, from album page p. It first cancels the
     * pending dice positioning task for that side and hides its spinner. A dice page with images
     * gets half padding and a new PositionImagesTask that adds the image views; a dice page
     * without images shows the preview placeholder. A free-layout page gets its background at
     * index 0 and its sub-images on top, adds to the effects count, gets 2dp padding and updates
     * the remove-effects button.
     */
    public void restorePhotoAlbumPage(PhotoAlbumPage p, final FrameLayout page) {
        Log.d("restore", "restorePhotoAlbumPage called");

        final WorkspaceBottomControlsFragment wbcf =
                ((ImageDoubleWorkspace) getActivity()).mWorkspaceBottomControlsFragment;

        ProgressBar spinner = null;

        // The frame id decides the side, and with it the spinner and task used.
        if (page.getId() == R.id.frame_layout) {
            spinner = (ProgressBar) getActivity().findViewById(R.id.progress_spinner_left);
            if (positionImagesInDiceTask != null) {
                if (!positionImagesInDiceTask.isCancelled()) {
                    Log.d("TEST", "TASK WAS CANCELED");
                    // cancel(false) lets a running doInBackground finish, but AsyncTask then skips
                    // onPostExecute, so the flag it would clear is cleared here.
                    positionImagesInDiceTask.cancel(false);
                    isExecuting = false;
                }
            }

        } else if (page.getId() == R.id.frame_layout_right) {
            spinner = (ProgressBar) getActivity().findViewById(R.id.progress_spinner_right);
            if (positionImagesInDiceTaskRight != null) {
                if (!positionImagesInDiceTaskRight.isCancelled()) {
                    Log.d("TEST", "TASK WAS CANCELED");
                    positionImagesInDiceTaskRight.cancel(false);
                    isExecuting = false;
                }
            }
        }
        spinner.setVisibility(View.INVISIBLE);

        if (p.isDiceMode()) {

            wbcf.showRediceButtonForPage(page);

            Log.d("restore", "restorePhotoAlbumPage called in dice mode");
            DicePanel dicePanel = p.getDicePanel();

            int backgroundColor;

            if (dicePanel != null && !dicePanel.mDiceImages.isEmpty()) {
                Log.d("restore", "dice panel not null");
                // 2dp rounded to pixels, then halved: density 3.0 gives 6, so 3px on each side.
                int paddingInPixels = (int) (2 * getActivity().getResources().getDisplayMetrics().density + 0.5f);
                int paddingInPixels2 = paddingInPixels / 2;
                page.setPadding(paddingInPixels2, paddingInPixels2, paddingInPixels2, paddingInPixels2);

                backgroundColor = p.getBackgroundColorId() != -1 ? p.getBackgroundColorId() :
                        WorkspaceTopThumbsFragment.getDefaultDiceModeColorId();

                int pageNumber = -1;
                if (page.getId() == R.id.frame_layout) {
                    mWorkspaceFramePreview.setVisibility(View.GONE);
                    spinner = (ProgressBar) getActivity().findViewById(R.id.progress_spinner_left);
                    pageNumber = NLUtils.getActualPageNumber(getSelectedPagePair(), true);

                    if (mViewUncertaintyAreaLeft != null)
                        mViewUncertaintyAreaLeft.setVisibility(View.VISIBLE);
                    if (mViewUncertaintyAreaRight != null)
                        mViewUncertaintyAreaRight.setVisibility(View.GONE);

                    // The task builds the image views in the background and adds them to the dice
                    // panel's own container when done; no callback is passed.
                    positionImagesInDiceTask = new PositionImagesTask(spinner, dicePanel,
                            backgroundColor, null);
                    positionImagesInDiceTask.execute();

                } else if (page.getId() == R.id.frame_layout_right) {
                    mWorkspaceFramePreviewRight.setVisibility(View.GONE);
                    spinner = (ProgressBar) getActivity().findViewById(R.id.progress_spinner_right);
                    pageNumber = NLUtils.getActualPageNumber(getSelectedPagePair(), false);

                    if (mViewUncertaintyAreaRight != null)
                        mViewUncertaintyAreaRight.setVisibility(View.VISIBLE);

                    positionImagesInDiceTaskRight = new PositionImagesTask(spinner, dicePanel,
                            backgroundColor, null);
                    positionImagesInDiceTaskRight.execute();
                }
                Log.d("TEST", "page number: " + pageNumber);

                // Set after execute, for either side.
                isExecuting = true;

            } else {
                // Dice page without images: borders with no panel, and the preview placeholder in
                // place of a layout.
                Utils.setWorkspaceBorders(getActivity(), null, page);
                if (page.getId() == R.id.frame_layout) {
                    mWorkspaceFramePreview.setVisibility(View.VISIBLE);
                    if (mViewUncertaintyAreaLeft != null)
                        mViewUncertaintyAreaLeft.setVisibility(View.GONE);
                    if (mViewUncertaintyAreaRight != null)
                        mViewUncertaintyAreaRight.setVisibility(View.GONE);
                } else if (page.getId() == R.id.frame_layout_right) {
                    mWorkspaceFramePreviewRight.setVisibility(View.VISIBLE);
                    mViewUncertaintyAreaRight.setVisibility(View.GONE);
                }
            }

        } else {//not dice mode
            wbcf.hideRediceButtonForPage(page);
            DrawingPanel bgIm = p.getmBackground();
            Utils.setWorkspaceBorders(getActivity(), bgIm, page);
            if (bgIm != null) {
                final DrawingPanel background = bgIm;
                // When NLUtils.isPreJelly() is true, the add is posted to this thread's looper and
                // runs after the current message.
                if (NLUtils.isPreJelly()) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Index 0 keeps the background under the sub-images added afterwards.
                            page.addView(background, 0);
                        }
                    });
                } else {
                    page.addView(background, 0);
                }
                CoreWorkspaceFragment lcf = page.getId() == R.id.frame_layout ?
                        getLeftWorkspaceFragment() : getRightWorkspaceFragment();
                String edittedImageSide = page.getId() == R.id.frame_layout ? "bg-left" : "bg-right";
                // Adds to the effects counter that selectPagePair zeroed;
                // updateRemoveEffectsButtonState reads it at the end.
                if (ImageWorkspace.hasEffects(bgIm, lcf, edittedImageSide))
                    ((ImageWorkspace) getActivity()).mEffectsCount++;


                if (page.getId() == R.id.frame_layout) {
                    mWorkspaceFramePreview.setVisibility(View.GONE);
                    if (mViewUncertaintyAreaLeft != null)
                        mViewUncertaintyAreaLeft.setVisibility(View.VISIBLE);
                    if (mViewUncertaintyAreaRight != null)
                        mViewUncertaintyAreaRight.setVisibility(View.GONE);
                } else if (page.getId() == R.id.frame_layout_right) {
                    mWorkspaceFramePreviewRight.setVisibility(View.GONE);
                    if (mViewUncertaintyAreaRight != null)
                        mViewUncertaintyAreaRight.setVisibility(View.VISIBLE);
                }
            } else {
                if (page.getId() == R.id.frame_layout) {
                    // No background means no original image for this side.
                    getLeftWorkspaceFragment().setOriginalImagePathLeft(null);
                    mWorkspaceFramePreview.setVisibility(View.VISIBLE);
                    //hide pink uncertainty areas:
                    if (mViewUncertaintyAreaLeft != null)
                        mViewUncertaintyAreaLeft.setVisibility(View.GONE);
                    if (mViewUncertaintyAreaRight != null)
                        mViewUncertaintyAreaRight.setVisibility(View.GONE);
                } else if (page.getId() == R.id.frame_layout_right) {
                    getRightWorkspaceFragment().setOriginalImagePathRight(null);
                    mWorkspaceFramePreviewRight.setVisibility(View.VISIBLE);
                    if (mViewUncertaintyAreaRight != null)
                        mViewUncertaintyAreaRight.setVisibility(View.GONE);
                }
            }
            // Sub-images are added after the background so they draw above it; posted adds run in
            // posting order, so they still follow the posted background.
            ArrayList<SubImageView> subImages = p.getmSubImages();
            if (subImages != null) {
                int subImagesCount = subImages.size();
                if (subImagesCount > 0) {
                    for (int k = 0; k < subImagesCount; k++) {
                        final SubImageView subImage = subImages.get(k);
                        if (NLUtils.isPreJelly()) {
                            Handler handler = new Handler();
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    page.addView(subImage);
                                    subImage.rotateBitmapForOldDevices(0);
                                }
                            });
                        } else {
                            page.addView(subImage);
                        }
                        if (ImageWorkspace.hasEffects(subImage, null, "sub"))
                            ((ImageWorkspace) getActivity()).mEffectsCount++;
                    }
                }
            }
            // Free-layout padding is the full 2dp (4px at density 2.0), twice the dice padding.
            int paddingInPixels = (int) (2 * getActivity().getResources().getDisplayMetrics().density + 0.5f);
            page.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);

            ((ImageWorkspace) getActivity()).updateRemoveEffectsButtonState();
            page.invalidate();
        }
    }


    public FrameLayout getLeftWorkspace() {
        return getLeftWorkspaceFragment().getmWorkspaceFrame();
    }

    /**
     * The right fragment exposes its frame as getmWorkspaceFrameRight.
     */
    public FrameLayout getRightWorkspace() {
        return getRightWorkspaceFragment().getmWorkspaceFrameRight();
    }

    /**
     * Casts to ImageDoubleWorkspace, so photobook mode only; the right-hand getter below does the
     * same.
     */
    private CoreWorkspaceFragment getLeftWorkspaceFragment() {
        CoreWorkspaceFragment fragLeft = (CoreWorkspaceFragment) ((ImageDoubleWorkspace) getActivity())
                .getLeftWorkspaceFragment();
        return fragLeft;
    }

    private CoreWorkspaceFragment getRightWorkspaceFragment() {
        CoreWorkspaceFragment fragRight = (CoreWorkspaceFragment) ((ImageDoubleWorkspace) getActivity())
                .getRightWorkspaceFragment();
        return fragRight;
    }

    /**
     * Prints-mode pages, one per strip child; an entry stays an empty PhotoAlbumPage until
     * savePrintsPage stores the frame's content.
     */
    private ArrayList<PhotoAlbumPage> mPrints;
    /**
     * Products of the current display category with the same optimal size as the current product,
     * built by setAvailablePageSizesArray.
     */
    public ArrayList<Product> mProductList;

    /**
     * Fills mProductList and sets mShouldShowPlusButton to whether getNextProduct finds a larger
     * product; a product matches only if both optimal width and height are equal.
     */
    private void setAvailablePageSizesArray() {
        BussinessClass businessClass = new BussinessClass(getActivity());
        Product prod = ApplicationMgr.getInstance().getCurrentProduct();
        mProductList = businessClass.productList_GetProduct(prod.getDisplayCategory());
        ArrayList<Product> newArray = new ArrayList<Product>();
        for (Product product : mProductList) {
            if (product.getOptimalWidth() == prod.getOptimalWidth() &&
                    product.getOptimalHeight() == prod.getOptimalHeight()) {
                newArray.add(product);
            }
        }
        mProductList = new ArrayList<Product>(newArray);
        if (getNextProduct() == null) {
            mShouldShowPlusButton = false;
        } else {
            mShouldShowPlusButton = true;
        }
    }

    /**
     * Picks the product with the fewest pages above the current realPages; the strict comparison
     * keeps the first of equal candidates. E.g. current 20, list 28, 24, 40: diffs 8 then 4, so 24
     * wins. The start diff of 10000 means a product 10000 or more pages larger is never picked;
     * null when none qualifies.
     */
    private Product getNextProduct() {
        Product currentProduct = ApplicationMgr.getInstance().getCurrentProduct();
        int numberOfPages = currentProduct.getRealPages();
        int diff = 10000;
        int index = -1;
        for (int i = 0; i < mProductList.size(); i++) {
            int pages = mProductList.get(i).getRealPages();
            if (pages > numberOfPages) {
                if (diff > pages - numberOfPages) {
                    diff = pages - numberOfPages;
                    index = i;
                }
            }
        }
        if (index != -1) {
            return mProductList.get(index);
        } else {
            return null;
        }
    }

    /**
     * Asks whether to grow the book; the message gets the pages added and the new total, e.g. 20
     * to 24 gives 4 and 24.
     */
    private void changeNumberOfPages() {
        Product currentProduct = ApplicationMgr.getInstance().getCurrentProduct();
        int numberOfPages = currentProduct.getRealPages();
        Product nextProduct = getNextProduct();
        int nextnumberOfPages = 0;
        if (nextProduct != null)
            nextnumberOfPages = nextProduct.getRealPages();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(getResources().getString(R.string.photobook_add_more_pages,
                nextnumberOfPages - numberOfPages, nextnumberOfPages));
        alertDialog.setPositiveButton(getResources().getString(R.string.common_button_ok),
                confirmAddMorePages);
        alertDialog.setNegativeButton(getResources().getString(R.string.common_button_no), null);
        AlertDialog createdAlertDialog = alertDialog.create();
        createdAlertDialog.show();
    }

    /**
     * Switches the current product to the next larger one and extends strip and album in place.
     * The last child, the plus button, is removed; the thumbnail at the old realPages index gets
     * label old - 2; then thumbnails, and album pages in the default mode, are added for child
     * indexes from the current count up to the new realPages. E.g. with a back cover, 20 to 24
     * pages: 21 children remain, and children 21 to 24 and four album pages are added.
     */
    private DialogInterface.OnClickListener confirmAddMorePages = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Product nextProduvt = getNextProduct();
            int numberOfPages = ApplicationMgr.getInstance().getCurrentProduct()
                    .getRealPages();
            ApplicationMgr.getInstance().setCurrentProduct(nextProduvt);
            mThumbnailsContainer.removeViewAt(mThumbnailsContainer.getChildCount() - 1);
            View view = mThumbnailsContainer.getChildAt(numberOfPages);
            ((TextView) view.findViewById(R.id.thumbnail_number)).setText(""
                    + (numberOfPages - 2));
            Log.w("current_pages", "" + (numberOfPages - 1));
            numberOfPages = nextProduvt.getRealPages();

            for (int i = mThumbnailsContainer.getChildCount(); i <= numberOfPages; i++) {
                mThumbnailsContainer.addView(getPhotobookThumbnail(i));
                PhotoAlbumPage page = new PhotoAlbumPage();
                page.setDiceMode(WorkspaceTopThumbsFragment.this.photobookEditorDefaultModeIsDice);
                mPhotoAlbum.add(page);
            }
            // mShouldShowPlusButton is not recomputed, so the button is re-added and then removed
            // at once when no product beyond the new one exists.
            addPlusBtn();
            if (getNextProduct() == null)
                mThumbnailsContainer.removeViewAt(mThumbnailsContainer.getChildCount() - 1);
        }
    };

    private boolean shouldShowPlusButton() {
        return mShouldShowPlusButton;
    }

    /**
     * Appends the plus thumbnail when mShouldShowPlusButton is set, sized like a page thumbnail
     * and spaced as if it were child realPages + 1; a click opens changeNumberOfPages.
     */
    private void addPlusBtn() {
        if (shouldShowPlusButton()) {
            View thumbnail = LayoutInflater.from(getActivity()).inflate(R.layout.photobook_thumbnail, null);
            ImageView iv = (ImageView) thumbnail.findViewById(R.id.thumbnail);
            iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.plus_btn_bg));
            iv.setImageDrawable(getResources().getDrawable(R.drawable.pb_pages_expand));
            ViewGroup.LayoutParams params = iv.getLayoutParams();
            float maxWidth;
            float maxHeight = 0;
            float imageWidth;
            float imageHeight;
            Product product = ApplicationMgr.getInstance().getCurrentProduct();
            // If the optimal ratio differs from the aspect ratio, the size is made square, which
            // leads to the else branch below and a square of the max height.
            float ratio = product.getOptimalWidth() / product.getOptimalHeight();
            float aspectRatio = product.getAspectRatioWidth() / product.getAspectRatioHeight();
            if (ratio != aspectRatio) {
                maxWidth = (int) (aspectRatio * Math.max(product.getOptimalWidth(),
                        product.getOptimalHeight()));
                maxHeight = maxWidth;
                imageWidth = maxWidth;
                imageHeight = maxHeight;
            } else {
                imageWidth = product.getOptimalWidth();
                imageHeight = product.getOptimalHeight();
            }

            maxWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.photobook_thumb_maxwidth);
            maxHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.photobook_thumb_maxheight);

            // Fits the page ratio into the max box: landscape keeps the max width, e.g. 3000 by
            // 2000 with max width 120 gives height 80; otherwise the max height is kept.
            if (imageWidth > imageHeight) {
                maxHeight = maxWidth / (imageWidth / imageHeight);
            } else {
                maxWidth = maxHeight / (imageHeight / imageWidth);
            }

            params.width = (int) maxWidth;
            params.height = (int) maxHeight;
            iv.setLayoutParams(params);
            int pagesCount = ApplicationMgr.getInstance().getCurrentProduct().getRealPages() + 1;
            int thumbnailHorizontalMargin = (int) getActivity().getResources().getDimension(R.dimen.horizontal_list_item_margin);
            int bottomMargin = 10;
            LinearLayout.LayoutParams label_params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
            // Even positions get a wide left margin and odd ones a wide right margin, so children
            // 2k and 2k + 1 sit close as one spread and spreads are set apart; e.g. margin 8 gives
            // an even child 16 left and 4 right.
            if (pagesCount % 2 == 0) {
                label_params.setMargins(thumbnailHorizontalMargin * 2,
                        0, thumbnailHorizontalMargin / 2, bottomMargin);
            } else {
                label_params.setMargins(thumbnailHorizontalMargin / 2,
                        0, thumbnailHorizontalMargin * 2, bottomMargin);
            }
            thumbnail.setLayoutParams(label_params);
            mThumbnailsContainer.addView(thumbnail);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeNumberOfPages();
                }
            });
        }
    }

    /**
     * Builds realPages + 2 thumbnails, one fewer with a back cover, then the plus button, and one
     * album page per thumbnail minus the first. E.g. 20 pages without a back cover: 22 thumbnails
     * and an album of 21; with a back cover: 21 thumbnails and an album of 20. The first selection
     * waits for layout.
     */
    private void generatePhotobookThumbs() {
        int pagesCount = ApplicationMgr.getInstance().getCurrentProduct().getRealPages() + 2;

        boolean hasBackCover = NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct());

        if (hasBackCover) {
            pagesCount--;
        }

        for (int i = 0; i < pagesCount; i++) {
            mThumbnailsContainer.addView(getPhotobookThumbnail(i));
            mPhotoAlbum.add(new PhotoAlbumPage());
        }
        addPlusBtn();
        // Dropping entry 0 sets up the offset used by setPhotobookThumbnailImageBitmap: without a
        // back cover, page i is child i + 1.
        mPhotoAlbum.remove(0);
        final LinearLayout rootView = (LinearLayout) getActivity().findViewById(R.id.workspace_container);
        if (rootView != null) {
            // selectPagePair scrolls by child positions, which exist only after layout; the
            // listener removes itself, so pair 0 is selected once.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    selectPagePair(0);
                    Utils.removeOnGlobalLayoutListener(rootView, this);
                }
            });
        }
    }

    /**
     * Strip index over 2 gives the pair: child 3 is pair 1, children 4 and 5 are pair 2. The
     * clicked view is the thumbnail image, whose parent is taken to be the strip child.
     */
    private View.OnClickListener mPhotoAlbumPageExportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LinearLayout tv = (LinearLayout) v.getParent();
            int index = ((LinearLayout) tv.getParent()).indexOfChild(tv);
            selectPagePair(index / 2);
        }
    };

    /**
     * Inflates the thumbnail for strip position ind: sized to the page ratio like addPlusBtn,
     * spaced by parity, labelled, and wired for selection, drag and drop. Position 0 is the back
     * cover or an invisible placeholder, 1 the cover, 2 is invisible, and n from 3 shows n - 2.
     */
    private View getPhotobookThumbnail(final int ind) {
        View thumbnail = LayoutInflater.from(getActivity()).inflate(R.layout.photobook_thumbnail, null);
        ImageView iv = (ImageView) thumbnail.findViewById(R.id.thumbnail);
        ViewGroup.LayoutParams params = iv.getLayoutParams();
        float maxWidth;
        float maxHeight = 0;
        float imageWidth;
        float imageHeight;

        Product product = ApplicationMgr.getInstance().getCurrentProduct();
        float ratio = product.getOptimalWidth() / product.getOptimalHeight();
        float aspectRatio = product.getAspectRatioWidth() / product.getAspectRatioHeight();
        if (ratio != aspectRatio) {
            maxWidth = (int) (aspectRatio * Math.max(product.getOptimalWidth(),
                    product.getOptimalHeight()));
            maxHeight = maxWidth;
            imageWidth = maxWidth;
            imageHeight = maxHeight;
        } else {
            imageWidth = product.getOptimalWidth();
            imageHeight = product.getOptimalHeight();
        }

        maxWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.photobook_thumb_maxwidth);
        maxHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.photobook_thumb_maxheight);

        if (imageWidth > imageHeight) {
            maxHeight = (maxWidth / (imageWidth / imageHeight));
        } else {
            maxWidth = (maxHeight / (imageHeight / imageWidth));
        }

        params.width = (int) maxWidth;
        params.height = (int) maxHeight;
        iv.setLayoutParams(params);

        int thumbnailHorizontalMargin = (int) getActivity().getResources().getDimension(R.dimen.horizontal_list_item_margin);
        int bottomMargin = 10;
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
        if (ind % 2 == 0) {
            labelParams.setMargins(thumbnailHorizontalMargin * 2,
                    0, thumbnailHorizontalMargin / 2, bottomMargin);
        } else {
            labelParams.setMargins(thumbnailHorizontalMargin / 2,
                    0, thumbnailHorizontalMargin * 2, bottomMargin);
        }
        thumbnail.setLayoutParams(labelParams);
        iv.setOnClickListener(mPhotoAlbumPageExportListener);
        TextView tv = (TextView) thumbnail.findViewById(R.id.thumbnail_number);
        if (ind == 0) {
            if (NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct())) {
                tv.setText(R.string.back_cover);
                iv.setVisibility(View.VISIBLE);
            } else {
                //first empty page stays invisible but keeps its place in the list
                iv.setVisibility(View.INVISIBLE);
            }

        } else if (ind == 1) {//front cover
            tv.setText(R.string.cover);
        } else if (ind == 2) {
            // Position 2 keeps its place but is hidden; with a back cover no album page maps to
            // it.
            iv.setVisibility(View.INVISIBLE);
        } else {
            tv.setText(String.format("%d", ind - 2));
        }
        Log.w("thumbs", "creating thumb: " + ind + " - " + tv.getText());

        // A long press starts a drag carrying ind - 1 as plain text under DRAGGED_PHOTO_POSITION,
        // with a 100 ms vibration; returning false leaves the press unconsumed.
        iv.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                        view);
                view.startDrag(ClipData.newPlainText(
                        Constants.DRAGGED_PHOTO_POSITION, String.format("%d",
                                ind - 1)), shadowBuilder, view, 0);
                vibrate(100);
                return false;
            }
        });

        // Drops on any thumbnail are handled by the photobook activity.
        thumbnail.setOnDragListener((ImageDoubleWorkspace) getActivity());

        return thumbnail;
    }

    /**
     * Moves the prints frame from mSelectedPrintsPage to print pozNo. Normally it saves the shown
     * print, renders its thumbnail, exports it into the activity's cropped-image list and restores
     * pozNo, returning false only when that export reports -1. With the quality question triggered
     * it returns true at once, and the rest runs later from the dialog.
     */
    private boolean selectPrintsPage(final int pozNo, boolean shouldSaveIndicator) {
        Log.w("prints", "should select page: " + pozNo);
        final FrameLayout page = getPrintsFrame();
        CoreWorkspaceFragment prints = getPrintsWorkspaceFragment();
        if (mSelectedPrintsPage != -1) {
            // The question appears only when shouldSaveIndicator is set and the left quality
            // indicator's check position is above 2; crop-all passes false and never sees it.
            if (shouldSaveIndicator && prints.getQualityIndicatorLeft().getCheckPosition() > 2) {
                String alertMessage = getString(R.string.makebasket_imagecrop_popup);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage(alertMessage);
                alertDialog.setCancelable(false);

                alertDialog.setPositiveButton(getResources().getString(
                        R.string.makebasket_imageselection_needcropping_button_skip),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int nextElement = -1;
                                int windowCurrent = mSelectedPrintsPage;
                                // Skipping the print already shown selects the next print, else
                                // the previous one, else leaves for the basket screen.
                                if (mSelectedPrintsPage == pozNo) {
                                    Log.w("skip", "mSelectedPrintsPage: " + mSelectedPrintsPage);
                                    Log.w("skip", "mThumbsList.size(): " + mThumbsList.size());
                                    if (mThumbsList.size() == 0) {
                                        nextElement = -1;
                                        Log.w("skip", "ne: " + nextElement);
                                    } else if (mThumbsList.size() > pozNo + 1) {
                                        nextElement = pozNo + 1;
                                        Log.w("skip", "ne: " + nextElement);
                                    } else if (pozNo - 1 >= 0) {
                                        nextElement = pozNo - 1;
                                        Log.w("skip", "ne: " + nextElement);
                                    }

                                    if (nextElement == -1) {
                                        ((PrintsWorkspace) getActivity()).goToBasketScreen();
                                    } else {
                                        // Restores before the removal below, so nextElement still
                                        // indexes the lists as they were.
                                        restorePrintsPage(mPrints.get(nextElement), page, nextElement, false);
                                        Log.w("prints", "restoring: " + nextElement);
                                        mSelectedPrintsPage = nextElement;
                                    }
                                } else {
                                    restorePrintsPage(mPrints.get(pozNo), page, pozNo, false);
                                    Log.w("prints", "restoring: " + pozNo);
                                    mSelectedPrintsPage = pozNo;
                                }
                                Log.w("skip", "should remove: " + windowCurrent);
                                // The skipped print leaves all four parallel lists, and the
                                // selection moves down one if it came after it: print 2 shown and
                                // 5 chosen means 5 is restored, 2 removed and the selection
                                // becomes 4.
                                mThumbsList.remove(windowCurrent);
                                mPrints.remove(windowCurrent);
                                ((PrintsWorkspace) getActivity()).mCroppedImages.remove(windowCurrent);
                                mThumbnailsContainer.removeViewAt(windowCurrent);
                                if (windowCurrent < mSelectedPrintsPage) {
                                    mSelectedPrintsPage--;
                                }
                            }
                        });

                // Keeps the flagged print: it is saved and exported as is before pozNo is shown,
                // and an export failure only shows the low-memory dialog.
                alertDialog.setNegativeButton(getString(R.string.makebasket_imagecrop_order),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                savePrintsPage(mSelectedPrintsPage, page);
                                Bitmap bitmap = NLUtils.exportThumbnail(getActivity(),
                                        getPrintsWorkspaceFragment().getDrawingPanel(), page, -1,
                                        mPrints.get(mSelectedPrintsPage));
                                setPrintsPageThumb(mSelectedPrintsPage, bitmap);
                                String exportedImagePath = ((PrintsWorkspace) getActivity())
                                        .exportAndAddToArray(mSelectedPrintsPage, page);
                                if (exportedImagePath.equals("-1")) {//adding to array failed
                                    Utils.showLowMemoryDialog(getActivity(), null);
                                }
                                restorePrintsPage(mPrints.get(pozNo), page, pozNo, false);
                                Log.w("prints", "restoring: " + pozNo);
                                mSelectedPrintsPage = pozNo;
                            }
                        });

                final AlertDialog alert = alertDialog.create();
                alert.show();
            } else {
                savePrintsPage(mSelectedPrintsPage, page);
                Log.w("prints", "saving: " + mSelectedPrintsPage);
                Bitmap bitmap = NLUtils.exportThumbnail(getActivity(), prints.getDrawingPanel(), page, -1,
                        mPrints.get(mSelectedPrintsPage));
                setPrintsPageThumb(mSelectedPrintsPage, bitmap);
                String exportedImagePath = ((PrintsWorkspace) getActivity()).exportAndAddToArray(mSelectedPrintsPage, page);
                if (exportedImagePath.equals("-1")) {//adding to array failed
                    Utils.showLowMemoryDialog(getActivity(), null);
                    return false;
                }
                restorePrintsPage(mPrints.get(pozNo), page, pozNo, false);
                Log.w("prints", "restoring: " + pozNo);
                mSelectedPrintsPage = pozNo;
            }
        }
        return true;
    }

    /**
     * In prints mode the strip child index equals the print index; a null bitmap shows the
     * empty-crop drawable.
     */
    private void setPrintsPageThumb(int pozNo, Bitmap bitmap) {
        SafeImageView iv = (SafeImageView) mThumbnailsContainer.getChildAt(pozNo).findViewById(
                R.id.thumbnail);
        if (iv != null) {
            iv.setBackgroundColor(Color.WHITE);
            if (bitmap == null) {
                iv.setImageResource(R.drawable.crop_borders);
            } else {
                iv.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Builds a square thumbnail for path poz whose image loads asynchronously. A failed load
     * removes the thumbnail, path and print at the path's current index, found with indexOf so
     * earlier removals do not shift it. A click selects that print with the quality question
     * enabled.
     */
    private View getThumbnail(List<String> mImageList, final int poz) {
        final String imagePath = mImageList.get(poz);
        Log.d("topthumb", imagePath);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View thumbnail = inflater.inflate(R.layout.thumbnail, null);
        SafeImageView iv = (SafeImageView) thumbnail.findViewById(R.id.thumbnail);
        // The first thumbnail built becomes the initial last-clicked one.
        if (mLastClicked == null)
            mLastClicked = iv;

        String imageSource = String.format("%s%s", WorkspaceTopThumbsFragment.FILE_PREFIX, imagePath);
        ImageLoader.getInstance().displayImage(imageSource, iv,
                ApplicationMgr.getThumbImageDisplayOptions(), new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        Log.e("onLoadingFailed", imageUri);
                        // indexOf finds the first equal path, so duplicate paths resolve to the
                        // first.
                        int index = mThumbsList.indexOf(imagePath);
                        mThumbnailsContainer.removeViewAt(index);
                        mThumbsList.remove(index);
                        mPrints.remove(index);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int toSelect = mThumbsList.indexOf(imagePath);
                selectPrintsPage(toSelect, true);
            }
        });

        Resources r = getActivity().getResources();
        // Square of the list height, with the item margin as padding.
        int size = (int) r.getDimension(R.dimen.horizontal_list_height);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size);
        int margin = (int) r.getDimension(R.dimen.horizontal_list_item_margin);
        thumbnail.setPadding(margin, margin, margin, margin);
        thumbnail.setLayoutParams(params);
        return thumbnail;
    }

    /**
     * Exports and saves the print at getLastClickedPz, then loads the exported file into
     * mLastClicked; once loaded, v and the index of imagePath become the last clicked. An export
     * result of -1 stops with the low-memory dialog.
     */
    private void cropImage(final View v, final String imagePath) {
        final int toSelect = mThumbsList.indexOf(imagePath);
        String path = ((PrintsWorkspace) getActivity()).exportAndAddToArray(
                getLastClickedPz(), getPrintsFrame());
        if (path.equals("-1")) {
            Utils.showLowMemoryDialog(getActivity(), null);
            return;
        }
        savePrintsPage(getLastClickedPz(), getPrintsFrame());
        ImageLoader.getInstance().displayImage("file:///" + path, mLastClicked,
                ApplicationMgr.getImageDisplayOptions(), new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        int poz = mThumbsList.indexOf(imagePath);
                        mLastClicked = (ImageView) v;
                        setLastClickedPz(poz);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
    }

    public static ArrayList<PhotoAlbumPage> getPhotoAlbum() {
        return mPhotoAlbum;
    }

    ProgressDialog mProgressDialog;
    private static final String FILE_PREFIX = "file://";

    /**
     * Stores the prints frame as a fresh page at pozNo: background (child 0), original path and
     * workspace rotation. An empty frame stores an empty page, which restorePrintsPage then
     * reloads from its path.
     */
    private void savePrintsPage(int pozNo, FrameLayout page) {
        if (pozNo >= 0) {
            PhotoAlbumPage pagePair = new PhotoAlbumPage();
            if (page.getChildCount() > 0) {
                DrawingPanel bg = (DrawingPanel) page.getChildAt(0);
                pagePair.setOriginalImagePath(getPrintsWorkspaceFragment().getOriginalImagePathLeft());
                pagePair.setmBackground(bg);
                pagePair.setRotationDegree(getPrintsWorkspaceFragment().getWorkspaceRotationDegree());
                Log.w("rotation", "rotation is : " + getPrintsWorkspaceFragment().getWorkspaceRotationDegree());
            }
            // Nothing is stored while the list is empty.
            if (mPrints.size() > 0) {
                mPrints.set(pozNo, pagePair);
            }
        }
    }

    /**
     * Counterpart of savePrintsPage: shows print pozNo in the frame and marks its thumbnail as the
     * last clicked one. A saved print gets its panel and workspace rotation back; a print not
     * shown yet is loaded from its path. The flag is not read.
     */
    private void restorePrintsPage(PhotoAlbumPage p, FrameLayout page, int pozNo, boolean flag) {
        CoreWorkspaceFragment prints = getPrintsWorkspaceFragment();
        // Clears the previous print's views first; its saved page keeps the panel for a later
        // restore.
        Utils.removeAllViews(page);
        prints.setWorkspaceRotationDegree(p.getRotationDegree());
        prints.setOriginalImagePathLeft(null);
        DrawingPanel bg = p.getmBackground();
        if (bg != null) {
            prints.setFrameSize(bg.getImageSource());
            page.addView(bg, 0);
            prints.setCurrentImagePath(bg.getImageSource());
            prints.setOriginalImagePathLeft(p.getOriginalImagePath());
            Utils.setWorkspaceBorders(getActivity(), bg, page);
            prints.refreshCropQualityIndex(p.getOriginalImagePath(), page);
        } else {
            // Print not shown yet: its path is loaded synchronously as a new background.
            String imagePath = FileUtils.getFileUrl(mThumbsList.get(pozNo));
            prints.setFrameSize(imagePath);
            prints.createBackgroundImageForWorkspaceSync(imagePath, page);
        }
        // Child index lookup relies on strip children staying aligned with prints.
        mLastClicked = (ImageView) mThumbnailsContainer.getChildAt(pozNo).findViewById(R.id.thumbnail);
        setLastClickedPz(pozNo);
    }

    /**
     * Flushes the shown print with selectPrintsPage(current, false), then counts empty entries in
     * the activity's cropped-image list. With none empty the prints go straight to the basket;
     * otherwise CropAllPrintsTask walks all prints from 0.
     */
    public void cropAll(final FrameLayout frameForCropping) {
        if (mPrints.size() > 0) {
            final PrintsWorkspace wActivity = (PrintsWorkspace) getActivity();
            selectPrintsPage(mSelectedPrintsPage, false);
            ArrayList<String> list = wActivity.mCroppedImages;
            int counter = 0;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isEmpty())
                    counter++;
            }
            // Zero empty entries means every print is already exported.
            if (counter == 0) {
                ((PrintsWorkspace) getActivity()).addProductsToBasket();
            } else {
                new CropAllPrintsTask(0, true).execute();
            }
        }
    }

    /**
     * One step per task: doInBackground does nothing, and onPostExecute handles print poz on the
     * UI thread, then starts a new task for poz + 1, so the dialog can redraw between prints.
     * Selecting a print saves and exports the one shown before it, so the last print is exported
     * by the final selectPrintsPage(0, false).
     */
    private class CropAllPrintsTask extends AsyncTask<Void, Void, Void> {

        int poz;

        public CropAllPrintsTask(int poz, boolean shouldCreateProgressDialog) {
            super();
            this.poz = poz;
            // Only the first task of the chain creates the dialog; later ones reuse
            // mProgressDialog, whose max is one step per print.
            if (shouldCreateProgressDialog) {
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setTitle(getString(R.string.please_wait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMax(mPrints.size());
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // publishProgress is called from onPostExecute; each call adds one.
            mProgressDialog.incrementProgressBy(1);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Prints already exported are passed over but still count progress: 3 prints with
            // print 1 done run steps 0, 1 (skipped), 2, then the final step.
            if (poz < mPrints.size()) {
                if (isNotCropped(poz)) {
                    if (!selectPrintsPage(poz, false)) {//problem low memory -> stop the task
                        mProgressDialog.dismiss();
                        Utils.showLowMemoryDialog(getActivity(), null);
                        return;
                    }
                    publishProgress();
                    new CropAllPrintsTask(++poz, false).execute();
                } else {
                    publishProgress();
                    new CropAllPrintsTask(++poz, false).execute();
                }
            } else {
                // Reselecting print 0 exports the print shown last and leaves print 0 in the
                // frame.
                if (!selectPrintsPage(0, false)) {//problem low memory -> stop the task
                    mProgressDialog.dismiss();
                    Utils.showLowMemoryDialog(getActivity(), null);
                    return;
                }
                mProgressDialog.dismiss();
                ((PrintsWorkspace) getActivity()).addProductsToBasket();

            }
        }

        /**
         * An empty string in mCroppedImages marks a print not exported yet.
         */
        private boolean isNotCropped(int poz) {
            final PrintsWorkspace wActivity = (PrintsWorkspace) getActivity();
            String image = wActivity.mCroppedImages.get(poz);
            return image.isEmpty();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }

    /**
     * Colors a pair's strip children light blue when selected and white otherwise. Pair p from 2
     * covers child 2p and, while 2p is below realPages, child 2p + 1; pair 1 covers child 3; pair
     * 0 covers child 1, and child 0 too with a back cover. E.g. pair 3 colors children 6 and 7.
     */
    private void setPhotoAlbumPairSelection(int pairIndex, boolean selected) {
        int ind = pairIndex * 2;
        int pg2 = ind - 1;
        int pageNumber = (selected) ? 1 : 0;
        int color;
        if (pageNumber == 1)
            color = getResources().getColor(R.color.lite_blue);
        else
            color = getResources().getColor(R.color.white);
        if (pairIndex == 0) {
            if (NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct())) {
                mThumbnailsContainer.getChildAt(0).setBackgroundColor(color);
                mThumbnailsContainer.getChildAt(1).setBackgroundColor(color);
            } else {
                mThumbnailsContainer.getChildAt(1).setBackgroundColor(color);
            }
        }
        if (pg2 > 1) {
            mThumbnailsContainer.getChildAt(pg2 + 1).setBackgroundColor(color);
        }
        if (ind < ApplicationMgr.getInstance().getCurrentProduct().getRealPages()) {
            View v = mThumbnailsContainer.getChildAt(ind + 1);
            if (v != null)
                v.setBackgroundColor(color);
        }
    }

    private void vibrate(int milliseconds) {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    public int getLastClickedPz() {
        return mLastClickedPz;
    }

    public void setLastClickedPz(int lastClickedPz) {
        this.mLastClickedPz = lastClickedPz;
    }

    /**
     * Images each dice page gets in autofill, set by calculateNrOfPhotosPerDicePage; it keeps its
     * old value when there are no dice pages.
     */
    private int imagesPerDicePage = 0;

    /**
     * One autofill step per task: doInBackground does nothing and onPostExecute, on the UI thread,
     * fills the spread holding page pageNumber, then starts a task for pageNumber + 2 until the
     * last spread is reached or images run out. The last step restores the spread the user had and
     * re-enables the autofill button.
     */
    private class AutoFillTask extends AsyncTask<String, Integer, Bitmap> {
        private Activity mActivity;
        private String mMode;
        private int selectedPairBeforeStart;

        public AutoFillTask(Activity activity, int currentPageNr, int initialSelectedPairNr, String mode) {
            super();
            selectedPairBeforeStart = initialSelectedPairNr;
            // Only the first task of a run creates the dialog, because autoFill sets
            // mAutoFillDialog to null before starting; its max is mInitialEmptyPages.
            if (mAutoFillDialog == null) {
                mAutoFillDialog = new ProgressDialog(getActivity());
                mAutoFillDialog.setTitle(getResources().getString(R.string.editor_autofill_title));
                mAutoFillDialog.setCancelable(false);
                mAutoFillDialog.setCanceledOnTouchOutside(false);
                mAutoFillDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mAutoFillDialog.setMax(mInitialEmptyPages);
                mAutoFillDialog.show();
            }
            mActivity = activity;
            this.pageNumber = currentPageNr;
            mMode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.gc();
        }

        private int pageNumber;

        @Override
        protected Bitmap doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Log.w("selectedPairBeforeStart", "" + selectedPairBeforeStart);
            super.onPostExecute(result);

            int pagesTotal = ApplicationMgr.getInstance().getCurrentProduct()
                    .getRealPages();
            int i = pageNumber;

            // Page to pair: even page i gives i / 2 and odd gives (i + 1) / 2, so 2 gives 1, 3
            // gives 2 and 4 gives 2.
            int destinationPair = (i % 2 == 0) ? i : i + 1;
            destinationPair = destinationPair / 2;
            Log.w("autofill", "page: " + i + " -> " + destinationPair);
            // Saves the spread shown so far into the album and shows the destination, so the
            // frames below belong to it.
            selectPagePair(destinationPair);
            ImageView leftPreview = (ImageView) getActivity().findViewById(R.id.frame_layout_preview);
            ImageView rightPreview = (ImageView) getActivity().findViewById(R.id.frame_layout_preview_right);
            // The placeholders are hidden because the frames are about to be filled.
            leftPreview.setVisibility(View.GONE);
            rightPreview.setVisibility(View.GONE);
            FrameLayout leftPage = getLeftWorkspace();
            FrameLayout rightPage = getRightWorkspace();
            // A page frame shown for the first time gets its size in the next layout pass, so the
            // step runs again after it.
            if (isPageVisibile(leftPage) && leftPage.getWidth() == 0 || isPageVisibile(rightPage) && rightPage.getWidth() == 0) {
                // Retries the same page and mode; pageNumber does not advance.
                new AutoFillTask(mActivity, pageNumber, selectedPairBeforeStart, mMode).execute("");
                return;
            }

            Log.d("TEST", "CURRENT PAGE NR: " + i);
            Log.d("TEST", "leftPage childs: " + leftPage.getChildCount());
            Log.d("TEST", "rightPage childs: " + leftPage.getChildCount());

            if (isPageVisibile(leftPage)) {

                // selectPagePair has just set the static pair, so this resolves to the left page
                // of the destination spread.
                int currentPageNr = NLUtils.getActualPageNumber(WorkspaceTopThumbsFragment.getSelectedPagePair(), true);
                PhotoAlbumPage currentLeftPage = getPhotoAlbum().get(currentPageNr);

                if (currentLeftPage.isDiceMode()) {
                    if (mAvailableImages.size() > 0) {
                        CoreWorkspaceFragment coreLeftFragment = getLeftWorkspaceFragment();
                        int leftPageChildsCount = leftPage.getChildCount();

                        boolean shouldReplaceDicePage = false;
                        int imagesLeft;

                        shouldReplaceDicePage = mMode.equals(WorkspaceTopThumbsFragment.AUTOFILL_MODE_REPLACE);
                        imagesLeft = imagesPerDicePage;
                        int currDicePanelAdded = 0;
                        if (currentLeftPage.getDicePanel() != null)
                            currDicePanelAdded = currentLeftPage.getDicePanel().getmDiceImages().size();

                        // Cap: if the share alone, or together with images already on the page,
                        // exceeds the limit, the page takes the limit; limit 9, share 4 and 7
                        // present gives 11 > 9, so 9.
                        if (imagesLeft > Utils.getPhotobookDicePageImageLimit() ||
                                currDicePanelAdded + imagesLeft > Utils.getPhotobookDicePageImageLimit()) {
                            imagesLeft = Utils.getPhotobookDicePageImageLimit();
                        }

                        // Only empty pages, unless in replace mode; a page also needs a positive
                        // count and either enough images or leftover images still owed.
                        if (currentLeftPage.isEmpty() || shouldReplaceDicePage) {
                            if (imagesLeft > 0 && (imagesLeft <= mAvailableImages.size() || mRestDicePages != 0)) {
                                // One extra image per page while leftovers remain: share 4 with 2
                                // leftovers gives the next two dice pages 5 each.
                                if (mRestDicePages > 0) {
                                    imagesLeft++;
                                    mRestDicePages--;
                                }

                                Log.d("TEST1", "CURRENT PAGE NUMBER: " + currentPageNr);
                                Log.d("TEST1", "PAGE LIMIT: " + imagesLeft);

                                ArrayList<String> imagesPaths = new ArrayList<>();

                                // Takes the first imagesLeft images; the same number is then
                                // removed from the front.
                                for (int k = 0; k < imagesLeft; k++) {
                                    imagesPaths.add(mAvailableImages.get(k));
                                }

                                coreLeftFragment.addImagesToDiceLayout(leftPage, leftPreview, imagesPaths,
                                        currentPageNr, currentLeftPage);
                                // One progress step per filled page.
                                mAutoFillDialog.incrementProgressBy(1);
                                Iterator<String> imgIterator = mAvailableImages.iterator();
                                int iteratorCount = 0;
                                while (imgIterator.hasNext() && iteratorCount < imagesLeft) {
                                    String img = imgIterator.next();
                                    imgIterator.remove();
                                    iteratorCount++;
                                }
                                // Marks the page filled so fill mode passes over it later.
                                currentLeftPage.setEmpty(false);
                                Log.d("TEST1", "REMAINING PAGES: " + mAvailableImages.size());
                            }
                        }
                    }
                } else {
                    int leftPageChildsCount = leftPage.getChildCount();

                    boolean shouldReplaceImage = false;
                    // In free layout, emptiness is judged by the frame's child count, not by the
                    // page's empty flag.
                    boolean leftPageIsEmpty = leftPageChildsCount <= 0;
                    shouldReplaceImage = mMode.equals(WorkspaceTopThumbsFragment.AUTOFILL_MODE_REPLACE);

                    Log.w("fill", "leftPage is empty: " + leftPageIsEmpty);
                    Log.w("fill", "leftPage should be filled/replaced: " + shouldReplaceImage);

                    if (leftPageIsEmpty || shouldReplaceImage) {
                        CoreWorkspaceFragment coreLeftFragment = getLeftWorkspaceFragment();
                        String imgPath = mAvailableImages.get(0);
                        // Loads synchronously; only a non-null panel consumes the image and counts
                        // progress.
                        DrawingPanel bmp = coreLeftFragment.createBackgroundImageForWorkspaceSync(
                                imgPath, leftPage);
                        if (bmp != null) {
                            mAutoFillDialog.incrementProgressBy(1);
                            // remove(Object) drops the first path equal to imgPath.
                            mAvailableImages.remove(imgPath);
                            Log.d("TEST", "REMOVED IMAGE LEFT, NEW IMAGE COUNT: " + mAvailableImages.size());
                            currentLeftPage.setEmpty(false);
                        }
                    }
                }
            }


            if (isPageVisibile(rightPage)) {

                // Right page of the destination spread.
                int currentPageNr = NLUtils.getActualPageNumber(WorkspaceTopThumbsFragment.getSelectedPagePair(), false);

                // The variable named currentLeftPage holds the right page's album entry here.
                PhotoAlbumPage currentLeftPage = getPhotoAlbum().get(currentPageNr);

                if (currentLeftPage.isDiceMode()) {
                    if (mAvailableImages.size() > 0) {
                        CoreWorkspaceFragment coreLeftFragment = getLeftWorkspaceFragment();
                        int leftPageChildsCount = leftPage.getChildCount();

                        boolean shouldReplaceDicePage = false;
                        int imagesLeft;

                        shouldReplaceDicePage = mMode.equals(WorkspaceTopThumbsFragment.AUTOFILL_MODE_REPLACE);
                        imagesLeft = imagesPerDicePage;
                        int currDicePanelAdded = 0;
                        if (currentLeftPage.getDicePanel() != null)
                            currDicePanelAdded = currentLeftPage.getDicePanel().getmDiceImages().size();

                        if (imagesLeft > Utils.getPhotobookDicePageImageLimit() ||
                                currDicePanelAdded + imagesLeft > Utils.getPhotobookDicePageImageLimit()) {
                            imagesLeft = Utils.getPhotobookDicePageImageLimit();
                        }

                        if (currentLeftPage.isEmpty() || shouldReplaceDicePage) {
                            if (imagesLeft > 0 && (imagesLeft <= mAvailableImages.size() || mRestDicePages != 0)) {
                                if (mRestDicePages > 0) {
                                    imagesLeft++;
                                    mRestDicePages--;
                                }

                                Log.d("TEST1", "CURRENT PAGE NUMBER: " + currentPageNr);
                                Log.d("TEST1", "PAGE LIMIT: " + imagesLeft);

                                ArrayList<Integer> random = new ArrayList<>();

                                ArrayList<String> imagesPaths = new ArrayList<>();

                                for (int k = 0; k < imagesLeft; k++) {
                                    imagesPaths.add(mAvailableImages.get(k));
                                }

                                // The right frame is filled through the left fragment's method,
                                // given the right frame and preview.
                                coreLeftFragment.addImagesToDiceLayout(rightPage, rightPreview, imagesPaths,
                                        currentPageNr, currentLeftPage);
                                mAutoFillDialog.incrementProgressBy(1);
                                Iterator<String> imgIterator = mAvailableImages.iterator();
                                int iteratorCount = 0;
                                while (imgIterator.hasNext() && iteratorCount < imagesLeft) {
                                    String img = imgIterator.next();
                                    imgIterator.remove();
                                    iteratorCount++;
                                }
                                currentLeftPage.setEmpty(false);
                                Log.d("TEST1", "REMAINING PAGES: " + mAvailableImages.size());
                            }
                        }
                    }
                } else {
                    int leftPageChildsCount = rightPage.getChildCount();

                    boolean shouldReplaceImage = false;
                    boolean leftPageIsEmpty = leftPageChildsCount <= 0;
                    shouldReplaceImage = mMode.equals(WorkspaceTopThumbsFragment.AUTOFILL_MODE_REPLACE);

                    Log.w("fill", "rightPage is empty: " + leftPageIsEmpty);
                    Log.w("fill", "rightPage should be filled/replaced: " + shouldReplaceImage);

                    if (leftPageIsEmpty || shouldReplaceImage) {

                        CoreWorkspaceFragment coreRightFragment = getRightWorkspaceFragment();
                        if (mAvailableImages.size() > 0) {
                            String imgPath = mAvailableImages.get(0);

                            DrawingPanel bmp = coreRightFragment.createBackgroundImageForWorkspaceSync(
                                    imgPath, rightPage);
                            if (bmp != null) {
                                mAutoFillDialog.incrementProgressBy(1);
                                mAvailableImages.remove(imgPath);
                                Log.d("TEST", "REMOVED IMAGE RIGHT, NEW IMAGE COUNT: " + mAvailableImages.size());
                                currentLeftPage.setEmpty(false);
                            }
                        }
                    }
                }
            }
            // Continues while a later spread (the last is realPages / 2) and images remain.
            // Otherwise it restores the spread the user had before and re-enables the autofill button.
            if (destinationPair < pagesTotal / 2
                    && mAvailableImages.size() != 0) {
                // E.g. realPages 20 starting at page 2 visits pairs 1, 2 up to 10; after pair 10
                // the run ends even with images left.
                pageNumber += 2;
                new AutoFillTask(mActivity, pageNumber, selectedPairBeforeStart, mMode).execute("");
            } else {
                pageNumber = 0;
                // Selecting the original pair saves the last filled spread into the album before
                // it leaves the frames.
                selectPagePair(selectedPairBeforeStart);
                ((ImageDoubleWorkspace) getActivity()).findViewById(R.id.workspace_button_autofill).setEnabled(true);
                mAutoFillDialog.dismiss();
                Log.d("TEST1", "LAST PAGE, IMAGE COUNT: " + mAvailableImages.size());
                // Leftover images get a message that not all could be placed.
                if (mAvailableImages.size() > 0) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setTitle(getResources().getString(R.string.editor_autofill_title));

                    adb.setMessage(getResources().getString(R.string.editor_autofill_could_not_import_all));

                    adb.setPositiveButton(getResources().getString(R.string.common_button_ok), null);

                    AlertDialog ad = adb.create();
                    ad.setCancelable(true);
                    ad.setCanceledOnTouchOutside(true);
                    ad.show();
                }
            }
        }
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE frames are passed over by autofill.
     */
    private boolean isPageVisibile(FrameLayout pageFrame) {
        if (pageFrame.getVisibility() == View.VISIBLE)
            return true;
        else
            return false;
    }

    /**
     * Dice pages from useablePagesStartIndex; autoFill zeroes it and
     * calculateNrOfPhotosPerDicePage adds to it.
     */
    int nrOfDicePages;


    /**
     * Splits mAvailableImages into imagesPerDicePage and a remainder mRestDicePages. If, after
     * reserving one per empty free-layout page, fewer images remain than empty pages, each gets 1.
     * Replace mode (mode true) divides what remains after free-layout pages among all dice pages;
     * fill mode divides among empty dice pages (empty pages minus empty free-layout ones). A
     * capped share drops the remainder. E.g. replace, 31 images, 2 empty and 4 used free-layout
     * pages, 6 dice pages: 25 / 6 = 4, remainder 1.
     */
    private void calculateNrOfPhotosPerDicePage(int initialEmptyPages,
                                                boolean mode) {
        int realPages = ApplicationMgr.getInstance().getCurrentProduct()
                .getRealPages();
        ArrayList<Integer> random = new ArrayList<Integer>();
        mRestDicePages = 0;
        for (int i = useablePagesStartIndex; i < mPhotoAlbum.size(); i++) {
            if (mPhotoAlbum.get(i).isDiceMode()) {
                nrOfDicePages++;
            }
        }

        if (nrOfDicePages != 0) {
            Log.d("AUTOFILL", "mAvailableImages: " + mAvailableImages.size());
            Log.d("AUTOFILL", "mInitialEmptyPages: " + mInitialEmptyPages);
            if (mAvailableImages.size() - mInitialEmptyFreelayoutPages < mInitialEmptyPages) {
                    imagesPerDicePage = 1;
            } else if (mode) {
                    imagesPerDicePage = (mAvailableImages.size() -
                                       (mInitialEmptyFreelayoutPages + nrOfUsedFreeLayoutPages)) / nrOfDicePages;
                    mRestDicePages = (mAvailableImages.size() -
                        (mInitialEmptyFreelayoutPages + nrOfUsedFreeLayoutPages))
                      % nrOfDicePages;
            } else if (mInitialEmptyPages - mInitialEmptyFreelayoutPages > 0) {
                imagesPerDicePage = (mAvailableImages.size() -
                    mInitialEmptyFreelayoutPages) /
                             (mInitialEmptyPages - mInitialEmptyFreelayoutPages);
                mRestDicePages = (mAvailableImages.size() -
                        mInitialEmptyFreelayoutPages) %
                        (mInitialEmptyPages - mInitialEmptyFreelayoutPages);
            } else {
                imagesPerDicePage = 0;
                mRestDicePages = 0;
            }
            if (imagesPerDicePage > Utils.getPhotobookDicePageImageLimit()) {
                imagesPerDicePage = Utils.getPhotobookDicePageImageLimit();
                mRestDicePages = 0;
            }
            Log.d("AUTOFILL", "mInitialEmptyFreelayoutPages: " + mInitialEmptyFreelayoutPages);
            Log.d("AUTOFILL", "nrOfDicePages: " + nrOfDicePages);
            Log.d("AUTOFILL", "mRestDicePages: " + mRestDicePages);
            Log.d("AUTOFILL", "images per dice page: " + imagesPerDicePage);
        }
    }

    /**
     * Fills photobook pages from the bottom strip's images. From the first usable page past the
     * covers it counts empty pages and collects images already used, and keeps in mAvailableImages
     * only images matching no used one. When the empty count differs from the usable page count it
     * asks whether to replace or fill; otherwise it starts replacing at once. Each path sets the
     * per-dice-page share, selects a start spread and starts the AutoFillTask chain at
     * useablePagesStartIndex.
     */
    public void autoFill() {
        // fills the photobook pages with the images that are not used yet

        final ImageDoubleWorkspace activity = (ImageDoubleWorkspace) getActivity();
        final WorkspaceBottomControlsFragment workspaceBottomFragment = activity.mWorkspaceBottomControlsFragment;
        // Without an image list there is nothing to fill.
        if (workspaceBottomFragment.getThumbsList() == null) return;


        ArrayList<String> jsonImages = new ArrayList<>(workspaceBottomFragment.getThumbsList());
        mInitialImageCount = jsonImages.size();
        ArrayList<String> usedImages = new ArrayList<>();
        mInitialEmptyPages = 0;
        mInitialEmptyFreelayoutPages = 0;
        useablePagesStartIndex = 0;
        nrOfDicePages = 0;
        nrOfUsedFreeLayoutPages = 0;
        mAvailableImages = new ArrayList<String>();

        numberOfUseablePages = mPhotoAlbum.size();
        if (NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct())) {
            useablePagesStartIndex++;
            numberOfUseablePages--;
        }
        if (NLUtils.hasFrontCover(ApplicationMgr.getInstance().getCurrentProduct())) {
            useablePagesStartIndex++;
            numberOfUseablePages--;
        }

        for (int i = useablePagesStartIndex; i < mPhotoAlbum.size(); i++) {
            PhotoAlbumPage page = mPhotoAlbum.get(i);
            // A null slot ends the count; pages after it are not looked at.
            if (page == null) {
                break;
            }

            if (!page.isDiceMode()) {
                // A free-layout page counts as used when it has an original path, stripped of the
                // loader prefix so it compares with plain paths.
                if (page.getOriginalImagePath() != null) {
                    usedImages.add(FileUtils.removeImageLoaderPrefix(page.getOriginalImagePath()));
                    nrOfUsedFreeLayoutPages++;

                } else {
                    mInitialEmptyFreelayoutPages++;
                    mInitialEmptyPages++;
                }
            } else if (page.isDiceMode() && page.getDicePanel() != null) {
                if (page.getDicePanel().getmDiceImages().size() > 0) {
                    for (ETImageData image : page.getDicePanel().getmDiceImages()) {
                        usedImages.add(image.getMyPath());
                    }
                } else mInitialEmptyPages++;
            } else {
                mInitialEmptyPages++;
            }

        }
        Log.d("TEST", "nr of useable pages " + numberOfUseablePages);
        Log.d("TEST", "pages size: " + usedImages.size());


        // Net effect: without a back cover one page fewer counts as empty and as empty
        // free-layout; with a back cover the counts stay as counted.
        mInitialEmptyPages--;
        mInitialEmptyFreelayoutPages--;
        if (NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct())) {

            mInitialEmptyPages++;
            mInitialEmptyFreelayoutPages++;
        }
        if (mInitialEmptyFreelayoutPages < 0) {
            mInitialEmptyFreelayoutPages = 0;
        }

        int duplicateImageCount = 0;
        // An image is left out when it equals a used path or either contains the other, which
        // tolerates prefixes; a short path inside a longer one matches as well.
        for (int i = 0; i < jsonImages.size(); i++) {
            boolean shouldAdd = true;

            for (String imgPath : usedImages) {
                if (imgPath.equals(jsonImages.get(i))
                        || imgPath.contains(jsonImages.get(i))
                        || jsonImages.get(i).contains(imgPath)) {
                    shouldAdd = false;
                    duplicateImageCount++;
                    break;
                }
            }

            if (shouldAdd) {
                mAvailableImages.add(jsonImages.get(i));
            }
        }
        Log.d("TEST", "DUPLICATE IMAGES: " + duplicateImageCount);

        // E.g. album of 20 with back and front cover: 18 usable; if all 18 are empty the counts
        // are equal and no question is asked.
        boolean usedPhotobookProductNotEmpty = mInitialEmptyPages != numberOfUseablePages;

        thumbNumber = 0;
        // Null so the first AutoFillTask creates a new dialog.
        mAutoFillDialog = null;


        Log.d("TEST", "initialImageCount: " + mInitialImageCount);
        Log.d("TEST", "REAL PAGES: " +
                ApplicationMgr.getInstance().getCurrentProduct().getRealPages());
        Log.d("TEST", "EMPTY PAGES: " + mInitialEmptyPages);
        Log.d("TEST", "nrOfUsedFreelayoutPages: " + nrOfUsedFreeLayoutPages);
        if (usedPhotobookProductNotEmpty) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getResources().getString(R.string.editor_auto_import_method_title));

            builder.setPositiveButton(getResources().getString(R.string.editor_auto_import_method_replace),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Replace uses every image again, since all pages are about to be
                            // cleared.
                            mAvailableImages = new ArrayList<String>(workspaceBottomFragment.getThumbsList());
                            calculateNrOfPhotosPerDicePage(mInitialEmptyFreelayoutPages, true);

                            // Disabled for the run; the last AutoFillTask step enables it again.
                            activity.findViewById(R.id.workspace_button_autofill).setEnabled(false);
                            int actualPageNr = ApplicationMgr.getInstance().getCurrentProduct().getRealPages() / 2;

                            // Pair 0 and pair realPages / 2 show a single page, so the run starts
                            // from pair 1; any other pair is reselected, which first saves its
                            // frames into the album.
                            if (getSelectedPagePair() == 0 || getSelectedPagePair() == actualPageNr) {
                                selectPagePair(1);
                            } else {
                                selectPagePair(getSelectedPagePair());
                            }

                            setPhotoAlbumPairSelection(WorkspaceTopThumbsFragment.getSelectedPagePair(), false);
                            // In replace mode the progress max becomes the whole album size.
                            mInitialEmptyPages = mPhotoAlbum.size();

                            for (int i = useablePagesStartIndex; i < mPhotoAlbum.size(); i++) {
                                Log.d("TEST", "page: " + i + " is dice: " +
                                        mPhotoAlbum.get(i).isDiceMode());
                                // Each usable page becomes a blank page keeping its mode, and its
                                // thumbnail is blanked.
                                PhotoAlbumPage newPage = new PhotoAlbumPage();
                                newPage.setDiceMode(mPhotoAlbum.get(i).isDiceMode());
                                mPhotoAlbum.set(i, newPage);
                                setPhotobookThumbnailImageBitmap(i, null);
                            }

                            TextView photobookTitleTextView =
                                    (TextView) getActivity().findViewById(R.id.photobook_title_textview);
                            photobookTitleTextView.setText("");

                            mInitialAvailableImagesCount = mAvailableImages.size();
                            // Emptied frames mean the first task's selectPagePair has nothing to
                            // save back over the blank pages.
                            Utils.removeAllViews(getLeftWorkspace());
                            Utils.removeAllViews(getRightWorkspace());
                            new AutoFillTask(getActivity(), useablePagesStartIndex,
                                    getSelectedPagePair(),
                                    AUTOFILL_MODE_REPLACE).execute("");
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.editor_auto_import_method_fill),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            calculateNrOfPhotosPerDicePage(mInitialEmptyFreelayoutPages, false);

                            activity.findViewById(R.id.workspace_button_autofill).setEnabled(false);
                            int actualPageNr = ApplicationMgr.getInstance().getCurrentProduct().getRealPages() / 2;

                            if (getSelectedPagePair() == 0 || getSelectedPagePair() == actualPageNr) {
                                selectPagePair(1);
                            } else {
                                selectPagePair(getSelectedPagePair());
                            }
                            setPhotoAlbumPairSelection(WorkspaceTopThumbsFragment.getSelectedPagePair(), false);

                            mInitialAvailableImagesCount = mAvailableImages.size();
                            // Fill with no unused images: a message, the button re-enabled, and no
                            // task.
                            if (mInitialAvailableImagesCount == 0) {
                                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                                adb.setTitle(getResources().getString(R.string.editor_auto_import_method_title));
                                adb.setMessage(getResources().getString(R.string.editor_auto_import_method_aready_added));
                                adb.setPositiveButton(getResources().getString(R.string.common_button_ok), null);
                                AlertDialog ad = adb.create();
                                ad.setCancelable(true);
                                ad.setCanceledOnTouchOutside(true);
                                ad.show();
                                activity.findViewById(R.id.workspace_button_autofill).setEnabled(true);
                                return;
                            }
                            new AutoFillTask(getActivity(), useablePagesStartIndex,
                                    getSelectedPagePair(),
                                    AUTOFILL_MODE_FILL).execute("");
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            // No page holds content: no question; the share is computed as for fill, then the
            // chain runs in replace mode.
            calculateNrOfPhotosPerDicePage(mInitialEmptyFreelayoutPages, false);
            int actualPageNr = ApplicationMgr.getInstance().getCurrentProduct().getRealPages() / 2;

            if (getSelectedPagePair() == 0 || getSelectedPagePair() == actualPageNr) {
                selectPagePair(1);
            } else {
                selectPagePair(getSelectedPagePair());
            }

            setPhotoAlbumPairSelection(WorkspaceTopThumbsFragment.getSelectedPagePair(), false);
            mInitialAvailableImagesCount = mAvailableImages.size();
            new AutoFillTask(getActivity(), useablePagesStartIndex,
                    getSelectedPagePair(),
                    AUTOFILL_MODE_REPLACE).execute("");
        }
    }

    /**
     * Reselects the shown pair to flush its frames into the album, then counts filled pages (dice
     * with images, or a non-empty original path). For whereToGo 1 the count must equal realPages,
     * else an alert names the required count; otherwise every album page is exported.
     */
    public void startExportPBTask(int whereToGo) {
        System.gc();
        selectPagePair(WorkspaceTopThumbsFragment.getSelectedPagePair());
        int count = 0;
        for (PhotoAlbumPage a : mPhotoAlbum) {
            if (a != null && ((a.isDiceMode() && a.getDicePanel() != null && a.getDicePanel().mDiceImages.size() > 0)
                    || (a.getOriginalImagePath() != null && !a.getOriginalImagePath().isEmpty()))) {
                count++;
            }
        }

        // The count covers every album entry, covers included.
        if (count != ApplicationMgr.getInstance().getCurrentProduct().getRealPages() && whereToGo == 1) {
            Utils.showAlert(getString(R.string.makebasket_pageoverview_alertbeforenumber)
                            + " "
                            + ApplicationMgr.getInstance().getCurrentProduct()
                            .getRealPages() + " "
                            + getString(R.string.makebasket_pageoverview_alertafternumber),
                    getActivity(), getActivity());

        } else {
            for (PhotoAlbumPage p : mPhotoAlbum) {
                Log.d("TEST", "PAGE NULL? : " + p.getmBackground());
            }
            ExportPhotobookTaskNew exportPB = new ExportPhotobookTaskNew(mPhotoAlbum);
            exportPB.whereToGo = whereToGo;
            exportPB.execute(mPhotoAlbum);
        }

    }

    /**
     * Exports every album page to a file in doInBackground, storing each path on its page, then in
     * onPostExecute goes on by whereToGo: 1 to exportPhotoBook, 2 to the preview screen, anything
     * else nowhere.
     */
    private class ExportPhotobookTaskNew extends AsyncTask<ArrayList<PhotoAlbumPage>, Integer, Integer> {
        int mTotalPages;
        int whereToGo = -1;

        public ExportPhotobookTaskNew(ArrayList<PhotoAlbumPage> passed) {
            super();
            mTotalPages = passed.size();
            mExportProgressDialog = new ProgressDialog(getActivity());
            mExportProgressDialog.setTitle(getResources().getString(R.string.photobook_export_dialog));
            mExportProgressDialog.setIndeterminate(false);//show numbers
            int COVER_ADJUST = NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct()) ? 1 : 0;
            // E.g. 21 pages without a back cover give 20; 20 pages with one give 20.
            mExportProgressDialog.setMax(mTotalPages - 1 + COVER_ADJUST);
            mExportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mExportProgressDialog.setCancelable(false);
            mExportProgressDialog.setCanceledOnTouchOutside(false);
            mExportProgressDialog.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mExportProgressDialog.incrementProgressBy(1);
        }

        @Override
        protected Integer doInBackground(ArrayList<PhotoAlbumPage>... params) {
            PhotoAlbumPage current;
            int size = params[0].size();
            for (int i = 0; i < size; i++) {
                current = params[0].get(i);
                String path = "-1";
                TextView titleView = null;
                // index of the page that carries the photobook title
                int COVER_ADJUST = 0;
                // Title page: index 1 on a tablet with a back cover, else 0; only there is the
                // title view looked up.
                if (NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct())) {
                    if (Utils.isTablet(getActivity()))
                        COVER_ADJUST++;
                }
                if (i == COVER_ADJUST) {
                    titleView = (TextView) getActivity().findViewById(R.id.photobook_title_textview);
                }
                if (current.isDiceMode()) {
                    DicePanel currentDP = current.getDicePanel();
                    if (currentDP != null) {
                        int color;
                        if (current.getBackgroundColorId() != -1) {
                            color = current.getBackgroundColorId();
                        } else {
                            color = WorkspaceTopThumbsFragment.getDefaultDiceModeColorId();
                        }
                        try {
                            // Title text is drawn only on the title page and only when it is not
                            // empty.
                            if (i == COVER_ADJUST && !titleView.getText().toString().isEmpty()) {//add title text on first page (cover)
                                path = NLUtils.exportAutoCollageForPhotoBook(false,
                                        ApplicationMgr.getInstance().getCurrentProduct(),
                                        currentDP.getPageRect(),
                                        currentDP.getLayoutData(),
                                        ContextCompat.getColor(getActivity(), color), titleView);
                            } else {
                                path = NLUtils.exportAutoCollageForPhotoBook(false,
                                        ApplicationMgr.getInstance().getCurrentProduct(),
                                        currentDP.getPageRect(),
                                        currentDP.getLayoutData(),
                                        ContextCompat.getColor(getActivity(), color));
                            }
                        } catch (OutOfMemoryError oom) {
                            // Out of memory leaves path at -1, which ends the export below.
                            System.gc();
                            oom.printStackTrace();
                        }
                    } else {
                        // A dice page without a panel exports as an empty path, not as a failure.
                        path = "";
                    }
                } else {
                    DrawingPanel bg = current.getmBackground();
                    ArrayList<SubImageView> subImages = current.getmSubImages();
                    try {
                        path = NLUtils.exportImage(getActivity(), bg, subImages,
                                ApplicationMgr.getInstance().getCurrentProduct(), titleView, false);
                    } catch (OutOfMemoryError oom) {
                        // As for dice pages, out of memory leaves path at -1.
                        System.gc();
                        oom.printStackTrace();
                    }
                }
                // -1 stops the loop at once; later pages get no new export path.
                if (path.equals("-1")) {//low memory
                    return 0;
                }
                current.setmExportedFilepath(path);
                publishProgress(1);
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mExportProgressDialog.dismiss();

            if (result == 0) {
                Utils.showLowMemoryDialog(getActivity(), null);
                return;
            }

            switch (whereToGo) {
                case 1:
                    ((ImageDoubleWorkspace) getActivity()).exportPhotoBook();
                    break;
                case 2:
                    ((ImageWorkspace) getActivity()).goToPreviewScreen();
                    break;
                default:
                    break;
            }
        }
    }

    public ArrayList<PhotoAlbumPage> getmPhotoAlbum() {
        return mPhotoAlbum;
    }

    public AtomicInteger getBackgroundProcessCounter() {
        return mBackgroundProcessCounter;
    }

    /**
     * Sets the mode of every existing page and keeps it for pages added later by
     * confirmAddMorePages.
     */
    public void setAlbumDefaultMode(boolean photobookEditorDefaultModeIsDice) {
        for (PhotoAlbumPage page : mPhotoAlbum) {
            page.setDiceMode(photobookEditorDefaultModeIsDice);
        }
        this.photobookEditorDefaultModeIsDice = photobookEditorDefaultModeIsDice;
    }

    public static int getDefaultDiceModeColorId() {
        return defaultDiceModeColorId;
    }

    /**
     * Static, so the default applies across instances; it is used wherever a page's color id is
     * -1.
     */
    public static void setDiceModeDefaultBackground(int defaultDiceModeColorId) {
        WorkspaceTopThumbsFragment.defaultDiceModeColorId = defaultDiceModeColorId;
    }

    /**
     * Sets the color id on every album page, replacing the -1 that falls back to the default.
     */
    public void setAllPagesDefaultBackground(int colorId) {
        for (PhotoAlbumPage page : mPhotoAlbum) {
            page.setBackgroundColorId(colorId);
        }
    }

    public int thumbNumber = 0;
    /**
     * Mode given to pages added by confirmAddMorePages.
     */
    public boolean photobookEditorDefaultModeIsDice = false;

    /**
     * Builds one ImageView per entry of a dice panel's layout data in the background, then on the
     * UI thread adds them to the panel's container with the panel's touch listener, sets the
     * background color, hides the spinner, clears isExecuting and calls the optional callback.
     * When cancelled, AsyncTask skips onPostExecute, so none of that happens.
     */
    public static class PositionImagesTask extends AsyncTask<Void, Void, ArrayList<ImageView>> {


        private DicePanel mDicePanel;
        private int colorID;
        private CoreWorkspaceFragment.TaskFinishedCallback taskFinishedCallback;
        private ProgressBar spinner;

        public PositionImagesTask(ProgressBar spinner, DicePanel diceP, int colorID,
                                  CoreWorkspaceFragment.TaskFinishedCallback callback) {
            this.mDicePanel = diceP;
            this.colorID = colorID;
            this.spinner = spinner;
            this.taskFinishedCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<ImageView> doInBackground(Void... params) {
            Log.d("TEST", "DOINBACKGROUND");
            ArrayList<ImageView> imageViews = new ArrayList<>();

            if (mDicePanel.getLayoutData() != null) {
                Log.d("dice", "layoutData not null");
                // Entries for which getImageViewFromData returns null are left out.
                for (final ETImageData imageData : mDicePanel.getLayoutData().keySet()) {
                    final ImageView imgView = new ImageView(mDicePanel.mContext);

                    ImageView diceImage = DicePanel.getImageViewFromData(mDicePanel.getLayoutData(),
                            mDicePanel.mWorkspacePageRect,
                            imageData, imgView, true);

                    if (diceImage != null) {
                        imageViews.add(diceImage);
                    }
                }
            }
            return imageViews;
        }

        @Override
        protected void onPostExecute(ArrayList<ImageView> result) {
            super.onPostExecute(result);
            Log.d("TEST", "ON POST EXECUTE");
            if (!result.isEmpty()) {
                Log.d("TEST", "IMAGES NOT EMPTY");
                for (ImageView view : result) {
                    view.setClickable(true);
                    mDicePanel.mContainer.addView(view);
                    view.setOnTouchListener(mDicePanel.onTouchListener);
                }
            }
            try {
                // A color id of -1 keeps the container's color; an exception while resolving the
                // color is swallowed.
                if (colorID != -1) {
                    mDicePanel.mContainer.setBackgroundColor(
                            ContextCompat.getColor(mDicePanel.mContext, colorID));
                }
            } catch (Exception e) {

            }

            spinner.setVisibility(View.INVISIBLE);
            isExecuting = false;
            // The callback may be null, as restorePhotoAlbumPage passes it.
            if (taskFinishedCallback != null) taskFinishedCallback.onFinished();
        }
    }

}
