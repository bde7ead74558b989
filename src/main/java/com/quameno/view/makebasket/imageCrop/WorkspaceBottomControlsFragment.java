/*
 * Builds and wires the bottom control bar of the image workspace, picking one of several layouts
 * in onCreateView from the "categoriesNum" intent extra, from whether the device is a tablet and
 * from the "phonePhotobookProOrder" flag. onActivityCreated then finds the buttons in the host
 * activity's view tree, hides the ones the category doesn't use, and sends most clicks through the
 * single onClick switch, which forwards to the host cast to ImageWorkspace, ImageDoubleWorkspace
 * or CalendarWorkspace. Phones without a pro order move their buttons into one arc menu. Two-page
 * photobooks get left and right arc menus with buttons built in code and one shared backdrop. Page
 * state is read and replaced through WorkspaceTopThumbsFragment's static album, indexed by
 * NLUtils.getActualPageNumber on the selected page pair, and auto-collage (dice) pages are laid
 * out again in a background task behind a blocking progress dialog.
 */
package com.quameno.view.makebasket.imageCrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.capricorn.ArcLayout;
import com.capricorn.ArcMenu;
import com.quameno.application.ApplicationMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.util.AlwaysSquareView;
import com.quameno.util.Constants;
import com.quameno.util.ImageUtils;
import com.quameno.util.MediaStoreBucket;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.view.customview.SafeImageView;
import com.quameno.view.makebasket.categories.CategoryScreenInfo;
import com.quameno.view.makebasket.pageoverview.CalendarPreviewActivity;
import com.solsadex.autolayoutlibrary.ETImageData;
import com.solsadex.autolayoutlibrary.ETLayoutData;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WorkspaceBottomControlsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Passed to startExportPBTask when next is pressed on a two-page photobook.
	 */
	private static final int LEFT_WORKSPACE_BUTTON_PRESSED = 1;
	private static final int RIGHT_WORKSPACE_BUTTON_PRESSED = 2;
	/**
	 * Put in front of absolute paths so the image loader gets a file URI; the same prefixed string
	 * is the drag payload of a thumbnail.
	 */
	private static final String FILE_PREFIX = "file://";

	private static final String TAG = WorkspaceBottomControlsFragment.class.getSimpleName();

	/**
	 * Reset to false only in onCreateView's default branch; other code reads it through
	 * getNextIsPressed.
	 */
	private boolean mNextIsPressed;

	/**
	 * Read from the "categoriesNum" extra and checked everywhere to choose layouts and buttons;
	 * the code's own comments mark 113 as the photobook category and 111 as the calendar category.
	 */
	private int mCategoryNumber;

	// PHOTOBOOKS
	private HorizontalScrollView mHorizontalScrollView;
	private LinearLayout mThumbnailsContainer;

	private static final int[] ITEM_DRAWABLES = {
			android.R.drawable.btn_plus, android.R.drawable.btn_star
	};
	private int mIndex = 0;

	/**
	 * Holds the thumbnails shown in the bottom gallery; updateBottomThumbnails replaces it with a
	 * filtered, reversed copy, while setThumbsList replaces it as given.
	 */
	private ArrayList<String> mThumbsList;

	/**
	 * True from LoadingAsyncTask.onPreExecute until its onPostExecute.
	 */
	private boolean mAsyncIsRunning = false;

	public HListView mHorizontalListView;
	private HorizontalListViewAdapter mHorizontalListViewAdapter;

	/**
	 * Static, so it outlives this fragment instance; initBottomGallery fills it with the paths of
	 * every album, and a thumbnail that fails to load removes its own path.
	 */
	private static ArrayList<String> mAllImagesPaths;

	private static boolean isListViewScrolling = false;

	/**
	 * Created in initPhotobookArcMenuItems and null before that; hide/showRediceButtonForPage pick
	 * one of the pair by the frame's id.
	 */
	ImageButton rediceLeft;
	ImageButton rediceRight;
	ImageButton infoButtonLeft;
	ImageButton infoButtonRight;
	ImageButton deleteElementLeft;
	ImageButton deleteElementRight;

	private ImageButton mAutofillButton;

	private ImageButton mTakePhotoButtonLeft;
	private ImageButton mClearWorkspaceLeftButton;
	private ImageButton mClearWorkspaceRightButton;
	private ImageButton mAddSubImageButton;
	private ImageButton mEditTitleButton;
	private ImageButton mEffectsButton;
	private ImageButton mRemoveEffectsButton;
	private ImageButton mBackButton;
	private ImageButton mNextButton;
	private ImageButton mPreviewButton;
	private ImageButton mRoomPreviewButton;
	private ImageButton mRotateWorkspaceButton;
	private ImageButton mRotateBackgroundButton;

	/**
	 * Set only by initArcMenu on the phone single workspace, so it stays null on two-page layouts;
	 * the show/hide helpers test it to decide whether a button must also be moved into the arc
	 * menu.
	 */
	private ArcMenu mArcMenu;

	/**
	 * When true, a phone takes the tablet code paths: the two-page layout, the bottom gallery and
	 * the two photobook arc menus.
	 */
	private boolean mIsPhonePhotobookProOrder;

	private ImageButton mAviaryAddFrame;
	private Button mAlbumSelectButton;
	private ArcMenu arcMenuLeft;
	private ArcMenu arcMenuRight;
	/**
	 * The page switched to dice mode while no default dice color existed;
	 * showSetBackgroundColorDialog gives it the chosen color and then clears this field.
	 */
	private PhotoAlbumPage mPageAwaitingDiceColor;

	/**
	 * The layout chosen here decides which view ids exist later, which is why onActivityCreated
	 * null-checks some of its lookups.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intent intent = getActivity().getIntent();
		mIsPhonePhotobookProOrder = getActivity().getIntent().getBooleanExtra("phonePhotobookProOrder",
				false);
		// Any value other than 113 or 111 falls through to the default layout, which also resets
		// mNextIsPressed.
		mCategoryNumber = intent.getExtras().getInt("categoriesNum");
		System.out.println("CATEGORY NR: " + mCategoryNumber);

		if (mCategoryNumber == 113) {

			// Photobooks use the two-page layout on tablets and on phone pro orders, and the
			// single-page phone layout otherwise.
			if (Utils.isTablet(getActivity()) || mIsPhonePhotobookProOrder) {
				System.out.println("FRAGMENT TABLET");
				return inflater.inflate(R.layout.workspace_photobook_bottom_controls_fragment_tablet, container, false);
			} else {
				System.out.println("FRAGMENT PHONE");
				return inflater.inflate(R.layout.workspace_photobook_bottom_controls_fragment_phone, container, false);
			}
		} else if (mCategoryNumber == 111) {
			// Only tablets get the calendar layout; calendar on a phone reuses the phone photobook
			// layout.
			if (Utils.isTablet(getActivity())) {
				return inflater.inflate(R.layout.workspace_calendar_bottom_controls_tablet, container, false);

			} else {
				return inflater.inflate(R.layout.workspace_photobook_bottom_controls_fragment_phone, container, false);
			}
		} else {
			mNextIsPressed = false;
			return inflater.inflate(R.layout.workspace_bottom_controls_fragment_calendar, container, false);
		}

	}

	/**
	 * Runs once the layout from onCreateView is attached, so every lookup goes through the
	 * activity's view tree. The later steps depend on this order: visibility is settled first, and
	 * the arc menus are built last, so they pick up the buttons in their final visible state.
	 */
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// PHONE
		if (!Utils.isTablet(getActivity()) && !mIsPhonePhotobookProOrder) {
			final View arcMenuBackdrop = getActivity().findViewById(R.id.arc_menu_backdrop);
			if (arcMenuBackdrop != null && arcMenuBackdrop.getVisibility() == View.VISIBLE) {
				setBackdropVisibility();
			}
			arcMenuBackdrop.setOnClickListener(this);
		}

		// TABLET DOUBLE WORKSPACE
		if (Utils.isTablet(getActivity()) || mIsPhonePhotobookProOrder) {
			// Two-page photobooks (tablet or phone pro order) share one backdrop between the left and right menus.
			if (mCategoryNumber == 113) {
				final View arcMenuBackdrop = getActivity().findViewById(R.id.double_arc_menu_backdrop);
				if (arcMenuBackdrop != null && arcMenuBackdrop.getVisibility() == View.VISIBLE) {
					setPhotobookBackdropVisibility();
				}
				arcMenuBackdrop.setOnClickListener(this);
			}

		}

		if (!Utils.isTablet(getActivity()) && !mIsPhonePhotobookProOrder) {
			// The add-subimage button exists only in the single-page phone layout, so it is looked
			// up only there.
			mAddSubImageButton = (ImageButton) getActivity().findViewById(R.id.workspace_button_add_subimage);
			mAddSubImageButton.setOnClickListener(this);
		}
		if (!Utils.isTablet(getActivity()) && mCategoryNumber == 110) {
			mAddSubImageButton.setVisibility(View.GONE);
		}
		mBackButton = (ImageButton) getActivity().findViewById(R.id.workspace_button_back);
		mBackButton.setOnClickListener(this);

		mNextButton = (ImageButton) getActivity().findViewById(R.id.workspace_button_next);
		mNextButton.setOnClickListener(this);

		mEffectsButton = (ImageButton) getActivity().findViewById(R.id.workspace_button_special_effects);
		mEffectsButton.setOnClickListener(this);

		// Gets no click listener here; show/hidePreviewButton only toggle its visibility, and on
		// tablet calendars the field is replaced below by the calendar preview button, which does
		// get one.
		mPreviewButton = (ImageButton) getActivity().findViewById(R.id.workspace_button_3d);

		mRemoveEffectsButton = (ImageButton) getActivity().findViewById(R.id.workspace_button_remove_effects);
		mRemoveEffectsButton.setOnClickListener(this);

		mRotateWorkspaceButton = (ImageButton) getActivity().findViewById(R.id.rotate_workspace);
		mRotateWorkspaceButton.setOnClickListener(this);

		mRotateBackgroundButton = (ImageButton) getActivity().findViewById(R.id.rotate_image);
		mRotateBackgroundButton.setOnClickListener(this);

		if (mCategoryNumber == 110) {
			mEffectsButton.setVisibility(View.GONE);
			mRemoveEffectsButton.setVisibility(View.GONE);
		}

		mAutofillButton = (ImageButton) getActivity().findViewById(R.id.workspace_button_autofill);
		// The autofill listener is set only on tablets or pro orders and only for photobooks or
		// calendars; other categories in those layouts hide the button.
		if (Utils.isTablet(getActivity()) || mIsPhonePhotobookProOrder) {
			if (mCategoryNumber == 113
					|| mCategoryNumber == 111) {
				mAutofillButton.setOnClickListener(this);
			} else {
				if (mAutofillButton != null) mAutofillButton.setVisibility(View.GONE);
			}

		}

		if (mCategoryNumber == 111 && Utils.isTablet(getActivity())) {
			mPreviewButton = (ImageButton) getActivity().findViewById(R.id.calendar_preview);
			mPreviewButton.setOnClickListener(this);
		}

		mRoomPreviewButton = (ImageButton) getActivity().findViewById(R.id.workspace_preview_room);
		if (mRoomPreviewButton != null) {
			// Room preview uses its own listener rather than the onClick switch, and is shown only
			// when the host's shouldShowRoomPreview is true.
			mRoomPreviewButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d("TEST", "START PREVIEW");
					((ImageWorkspace) getActivity()).startRoomPreview();
				}
			});
			if (!((ImageWorkspace) getActivity()).shouldShowRoomPreview()) {
				mRoomPreviewButton.setVisibility(View.GONE);
			} else {
				mRoomPreviewButton.setVisibility(View.VISIBLE);
			}
		}

		//AVIARY
		mAviaryAddFrame = (ImageButton) getActivity().findViewById(R.id.workspace_add_frames);
		mAviaryAddFrame.setOnClickListener(this);
		// mArcMenu is still null at this point, so only visibility changes here; on phones
		// initArcMenuItems later moves whichever container buttons are still visible into the arc
		// menu.
		if (shouldShowAddFrameButton()) {
			showAddFramesButton();
		} else {
			hideAddFramesButton();
		}

		mAlbumSelectButton = (Button) getActivity().findViewById(R.id.workspace_button_album_select);
		mClearWorkspaceLeftButton = (ImageButton) getActivity().findViewById(R.id.workspace_button_clear_workspace);
		mClearWorkspaceRightButton = (ImageButton) getActivity().findViewById(
				R.id.workspace_button_clear_workspace_right);
		if (mClearWorkspaceLeftButton != null) {
			mClearWorkspaceLeftButton.setOnClickListener(this);
			if (mCategoryNumber == 110)
				mClearWorkspaceLeftButton.setVisibility(View.GONE);
		}

		if (mClearWorkspaceRightButton != null) {
			mClearWorkspaceRightButton.setOnClickListener(this);
			if (mCategoryNumber == 110)
				mClearWorkspaceRightButton.setVisibility(View.GONE);
		}

		mAlbumSelectButton.setOnClickListener(this);
		// A host of type 1 hides album select; the same type also sends next to printsNext and
		// leaves the bottom gallery out on tablets.
		if (((ImageWorkspace) getActivity()).getType() == 1) {
			mAlbumSelectButton.setVisibility(View.GONE);
		}

		// Phones without a pro order have no bottom gallery or title button; all other layouts
		// load the gallery and wire the book title button when it exists.
		if (!Utils.isTablet(getActivity()) && !mIsPhonePhotobookProOrder) {
			if (mAlbumSelectButton != null) mAlbumSelectButton.setVisibility(View.GONE);
		} else {
			initBottomGallery();
			mEditTitleButton = (ImageButton) getActivity().findViewById(R.id.book_title);
			if (mEditTitleButton != null) {
				mEditTitleButton.setOnClickListener(this);
			}
		}

		mTakePhotoButtonLeft = (ImageButton) getActivity().findViewById(R.id.take_photo);
		mTakePhotoButtonLeft.setOnClickListener(this);

		if (!shouldShowTakePhotoButton()) {
			mTakePhotoButtonLeft.setVisibility(View.GONE);
		}

		Log.e(TAG + "count: ", "" + ImageWorkspace.mEffectsCount);
		// The effect count is static on ImageWorkspace and shared with it; zero applied effects
		// hides the remove-effects button.
		if (ImageWorkspace.mEffectsCount == 0) {
			Log.e("effectsCount", "activityCreated");
			hideRemoveEffectsButton();
		} else {
			showRemoveEffectsButton();
		}

		// Tablets and pro orders keep this container as a plain visible row, while phones hand it
		// to initArcMenu, which empties it into the arc menu.
		LinearLayout arc_buttons_container = (LinearLayout) getActivity().findViewById(R.id.arc_buttons_container);
		if (Utils.isTablet(getActivity()) || mIsPhonePhotobookProOrder) {
			if (arc_buttons_container != null) {
				arc_buttons_container.setVisibility(View.VISIBLE);
			}

		} else {
			initArcMenu(arc_buttons_container);
		}

		// Each two-page photobook menu is given the other one, so opening one can collapse the
		// other.
		if ((Utils.isTablet(getActivity()) || mIsPhonePhotobookProOrder) && mCategoryNumber == 113) {
			// These ids exist only in the two-page photobook layout.
			arcMenuLeft = (ArcMenu) getActivity().findViewById(R.id.arc_menu_left);
			arcMenuRight = (ArcMenu) getActivity().findViewById(R.id.arc_menu_right);
			initPhotobookArcMenu(arcMenuLeft, arcMenuRight);
			initPhotobookArcMenu(arcMenuRight, arcMenuLeft);
		}

	}

	/**
	 * Looks the id up in the whole activity and uses GONE, so a hidden control also gives up its
	 * space.
	 */
	public void setVisibilityToControls(int buttonId, boolean visible) {
		final View buttonView = getActivity().findViewById(buttonId);
		buttonView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private boolean shouldShowTakePhotoButton() {
		if (mCategoryNumber == 110)
			return false;
		else
			return true;
	}

	/**
	 * On a tablet photobook the button is shown if either page frame has sub images; every other
	 * case, phone pro orders included, checks only the left workspace frame.
	 */
	public boolean shouldShowAddFrameButton() {
		if (Utils.isTablet(getActivity()) && mCategoryNumber == 113) {
			ImageDoubleWorkspace workspaceActivity = (ImageDoubleWorkspace) getActivity();
			FrameLayout leftWorkspaceFrame = ((CoreWorkspaceFragment) workspaceActivity
					.getLeftWorkspaceFragment()).getmWorkspaceFrame();
			FrameLayout rightWorkspaceFrame = ((CoreWorkspaceFragment) workspaceActivity
					.getRightWorkspaceFragment()).getmWorkspaceFrameRight();
			return ImageWorkspace.hasSubImages(leftWorkspaceFrame)
					|| ImageWorkspace.hasSubImages(rightWorkspaceFrame);
		} else {
			FrameLayout frameLayout = ((ImageWorkspace) getActivity()).mLeftWorkspaceFragment
					.getmWorkspaceFrame();
			Log.w("DBG20", "shouldShowAddFrameButton" + ImageWorkspace.hasSubImages(frameLayout));
			return ImageWorkspace.hasSubImages(frameLayout);
		}

	}

	/**
	 * Changes visibility only; hideAddFramesButton below also takes the button out of the arc
	 * menu.
	 */
	public void hideAddFrameButton() {
		mAviaryAddFrame.setVisibility(View.GONE);
	}

	public void showAddFrameButton() {
		mAviaryAddFrame.setVisibility(View.VISIBLE);
	}

	public void hidePreviewButton() {
		if (mPreviewButton != null) {
			mPreviewButton.setVisibility(View.GONE);
		}
	}

	public void showPreviewButton() {
		if (mPreviewButton != null) {
			mPreviewButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When an arc menu exists the button is also detached from its parent, so a hidden frame
	 * button leaves the arc menu.
	 */
	public void hideAddFramesButton() {
		mAviaryAddFrame.setVisibility(View.GONE);
		if (mArcMenu != null) {
			ViewGroup parent = (ViewGroup) mAviaryAddFrame.getParent();
			if (parent != null) parent.removeView(mAviaryAddFrame);
		}
	}

	/**
	 * A view can have only one parent, so the button is detached before the arc menu adds it, and
	 * it gets the round background used by arc items.
	 */
	public void showAddFramesButton() {
		mAviaryAddFrame.setVisibility(View.VISIBLE);
		if (mArcMenu != null) {
			ViewGroup parent = (ViewGroup) mAviaryAddFrame.getParent();
			if (parent != null) parent.removeView(mAviaryAddFrame);
			mAviaryAddFrame.setBackgroundResource(R.drawable.round_button_background);
			mArcMenu.addItem(mAviaryAddFrame, this);
		}
	}

	/**
	 * Same pattern as the add-frames pair: visibility always changes, and the arc menu membership
	 * changes only when mArcMenu exists.
	 */
	public void hideRemoveEffectsButton() {
		mRemoveEffectsButton.setVisibility(View.GONE);
		if (mArcMenu != null) {
			ViewGroup parent = (ViewGroup) mRemoveEffectsButton.getParent();
			if (parent != null) parent.removeView(mRemoveEffectsButton);
		}
	}

	public void showRemoveEffectsButton() {
		mRemoveEffectsButton.setVisibility(View.VISIBLE);
		if (mArcMenu != null) {
			ViewGroup parent = (ViewGroup) mRemoveEffectsButton.getParent();
			if (parent != null) parent.removeView(mRemoveEffectsButton);
			mRemoveEffectsButton.setBackgroundResource(R.drawable.round_button_background);
			mArcMenu.addItem(mRemoveEffectsButton, this);
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the back button's space, so neighbouring controls don't
	 * shift.
	 */
	public void hideBackButton() {
		mBackButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Runs for tablets whose host type isn't 1 and for pro orders, and only if
	 * PermissionHelper.checkCameraPermission passes; otherwise the list is hidden. It can be
	 * called again from onRequestPermissionsResult once permission is granted.
	 */
	public void initBottomGallery() {
		mHorizontalListView = (HListView) getActivity().findViewById(R.id.listview);
		if ((Utils.isTablet(getActivity()) && ((ImageWorkspace) getActivity()).getType() != 1)
				|| mIsPhonePhotobookProOrder) {
			if (new PermissionHelper(getActivity()).checkCameraPermission()) {
				ArrayList<MediaStoreBucket> albums = MediaStoreBucket.getAlbumList(getActivity());
				mAllImagesPaths = new ArrayList<String>();
				// First pass: every album's paths go into the static mAllImagesPaths, so albums of
				// 0, 5 and 3 images give 8 paths.
				for (MediaStoreBucket album : albums) {
					ArrayList<String> allImages = MediaStoreBucket.listImagePaths(getActivity(),
							album.getBucketId());
					Log.e("bucket", "size: " + allImages.size());
					mAllImagesPaths.addAll(allImages);
				}
				mThumbsList = new ArrayList<String>();
				// Second pass: only the first album with any images becomes the thumbnail list, so
				// in the example above the gallery starts with the album of 5.
				for (MediaStoreBucket album : albums) {
					ArrayList<String> thumbImages = MediaStoreBucket.listImagePaths(getActivity(),
							album.getBucketId());
					if (thumbImages.size() > 0) {
						mThumbsList.addAll(thumbImages);
						break;
					}
				}
				updateBottomThumbnails(mThumbsList);
				mHorizontalListViewAdapter = new HorizontalListViewAdapter(getActivity(),
						R.layout.gallery_item, mThumbsList, mIsPhonePhotobookProOrder);
				if (mIsPhonePhotobookProOrder) {
					// Converts dp to pixels with rounding; at density 2.0 the margins are
					// (int)(112.5)=112 px, the height 92 px and the top margin 6 px.
					float dpi = getResources().getDisplayMetrics().density;
					int margins = (int) (56 * dpi + 0.5f); //56dp;
					int height = (int) (46 * dpi + 0.5f);// 46dp
					RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, height);
					listParams.setMargins(margins, (int) (3 * dpi + 0.5f), margins, 0);
					mHorizontalListView.setLayoutParams(listParams);
				}
				mHorizontalListView.setVisibility(View.VISIBLE);
			} else {
				mHorizontalListView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Both arc menu backdrops are hidden before dispatching, so a click on any menu item or
	 * control leaves no backdrop behind. Buttons built in code get their ids with setId, which is
	 * how they reach this switch.
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();
		Log.e("WorkspaceBottomControlsFragment", "onClick");

		final View arcMenuBackdrop = getActivity().findViewById(R.id.arc_menu_backdrop);
		if (arcMenuBackdrop != null && arcMenuBackdrop.getVisibility() == View.VISIBLE) {
			arcMenuBackdrop.setVisibility(View.INVISIBLE);
		}

		final View arcMenuBackdrop2 = getActivity().findViewById(R.id.double_arc_menu_backdrop);
		if (arcMenuBackdrop2 != null && arcMenuBackdrop2.getVisibility() == View.VISIBLE) {
			arcMenuBackdrop2.setVisibility(View.INVISIBLE);
		}
		// The host must be an ImageWorkspace; the photobook and calendar branches below also cast
		// it to ImageDoubleWorkspace or CalendarWorkspace.
		ImageWorkspace workspace = (ImageWorkspace) getActivity();

		switch (id) {
		case R.id.workspace_button_add_subimage:
			workspace.addNewSubImage();
			break;
		case R.id.workspace_button_back:
			workspace.showLoseWorkDialog(false);
			break;
		case R.id.workspace_button_clear_workspace:
			clearWorkspaceLeft();
			Log.d("TAG", "DELETE"); // deletes the image
			break;
		case R.id.workspace_button_clear_workspace_right:
			System.out.println("CLEAR WORKSPACE ON CLICK");
			clearWorkspaceRight();
			break;
		case R.id.workspace_button_3d:
			workspace.goToPreviewScreen();
			break;
		case R.id.workspace_button_next:
			// Two-page photobooks and calendars (tablet or pro order) export through their top
			// workspace; everything else either goes to printsNext (host type 1) or exports and
			// adds to the basket.
			if (mCategoryNumber == 113
					&& (Utils.isTablet(getActivity()) || mIsPhonePhotobookProOrder)) {
				((ImageDoubleWorkspace) getActivity()).getTopWorkspaceRef().startExportPBTask(
						LEFT_WORKSPACE_BUTTON_PRESSED);

			} else if (mCategoryNumber == 111
					&& (Utils.isTablet(getActivity()) || mIsPhonePhotobookProOrder)) {
				((CalendarWorkspace) getActivity()).getTopWorkspaceRef().startExportCalendarTask();

			} else {
				if (((ImageWorkspace) getActivity()).getType() == 1) {
					((ImageWorkspace) getActivity()).printsNext();
				} else {
					exportAndAddToBasket();
				}
			}
			// On phones, pressing next always clears the static cover-page flag on
			// CoreWorkspaceFragment.
			if (!Utils.isTablet(getActivity())) {
				CoreWorkspaceFragment.setCoverPage(false);
			}

			break;
		// Effects, remove effects, add frames and element delete all work the same way: they put
		// the host into image-selection mode with a code (1, 2, 3, and 4 or 5 for left or right),
		// and the host acts on the next image the user selects.
		case R.id.workspace_button_special_effects:
			startAviaryIntent(1);
			break;
		case R.id.workspace_button_remove_effects:
			removeEffects();
			break;
		case R.id.workspace_add_frames:
			startAviaryIntent(3);
			break;
		case R.id.workspace_button_album_select:
			showAlbumListDialog(v);
			break;
		case R.id.book_title:
			showBookTitleDialog();
			break;
		// Re-dice shuffles the page's auto-collage images and lays them out again; the task gets
		// false, so it leaves the host's selection mode alone afterwards. Pages without a dice
		// panel are ignored.
		case R.id.redice_left:
			int pageNumberLeft = NLUtils.getActualPageNumber(
					WorkspaceTopThumbsFragment.getSelectedPagePair(), true);
			PhotoAlbumPage pageLeft = WorkspaceTopThumbsFragment.getPhotoAlbum().get(
					pageNumberLeft);
			if (pageLeft.getDicePanel() != null) {
				randomizeImages(pageLeft.getDicePanel(),
						pageLeft.getDicePanel().getmDiceImages());
				RecreateAutoCollageAsyncTask task = new RecreateAutoCollageAsyncTask(
						pageLeft.getDicePanel(), false);
				task.execute("");

			}
			break;
		case R.id.redice_right:
			int pageNumberRight = NLUtils.getActualPageNumber(
					WorkspaceTopThumbsFragment.getSelectedPagePair(), false);
			PhotoAlbumPage pageRight = WorkspaceTopThumbsFragment.getPhotoAlbum().get(
					pageNumberRight);
			if (pageRight.getDicePanel() != null) {
				randomizeImages(pageRight.getDicePanel(),
						pageRight.getDicePanel().getmDiceImages());
				RecreateAutoCollageAsyncTask task = new RecreateAutoCollageAsyncTask(
						pageRight.getDicePanel(), false);
				task.execute("");

			}
			break;
		case R.id.delete_element_left:
			startElementDeleteIntent(4);
			break;
		case R.id.delete_element_right:
			startElementDeleteIntent(5);
			break;
		case R.id.info_left:
			openInfoWebview(true);
			break;
		case R.id.info_right:
			openInfoWebview(false);
			break;
		case R.id.change_page_mode_left:
			showChangePageModeDialog(true);
			break;
		case R.id.change_page_mode_right:
			showChangePageModeDialog(false);
			break;
		case R.id.change_bg_color_left:
			showChangeBackgroundColorDialog(true);
			break;
		case R.id.change_bg_color_right:
			showChangeBackgroundColorDialog(false);
			break;
		case R.id.take_photo:
			workspace.takePictureIntent(4113);
			break;
		case R.id.rotate_workspace:
			workspace.rotateWorkspace(workspace.mLeftWorkspaceFragment,
					workspace.mLeftWorkspaceFragment.getmWorkspaceFrame(), -1);
			break;
		case R.id.rotate_image:
			Log.d("TEST", "ROTATE IMAGE");
			// On the two-page photobook workspace, auto-collage pages can't be rotated
			if ((Utils.isTablet(getActivity()) || mIsPhonePhotobookProOrder) && mCategoryNumber == 113) {
				int pageNumber = NLUtils.getActualPageNumber(
						WorkspaceTopThumbsFragment.getSelectedPagePair(), true);
				PhotoAlbumPage page = WorkspaceTopThumbsFragment.getPhotoAlbum().get(pageNumber);
				if (!page.isDiceMode()) {

					workspace.rotateBackgroundImage(
							((ImageWorkspace) getActivity()).mLeftWorkspaceFragment,
							((ImageWorkspace) getActivity()).mLeftWorkspaceFragment
									.getmWorkspaceFrame());
				} else {
					Toast.makeText(getActivity(), R.string.no_rotate_on_autocollage, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				workspace.rotateBackgroundImage(
						((ImageWorkspace) getActivity()).mLeftWorkspaceFragment,
						((ImageWorkspace) getActivity()).mLeftWorkspaceFragment.getmWorkspaceFrame());
			}

			break;
		// Unlike the left side, a dice-mode right page is skipped without a toast.
		case R.id.rotate_image_right:
			int pageNumber = NLUtils.getActualPageNumber(
					WorkspaceTopThumbsFragment.getSelectedPagePair(), false);
			PhotoAlbumPage page = WorkspaceTopThumbsFragment.getPhotoAlbum().get(pageNumber);
			if (!page.isDiceMode()) {
				workspace.rotateBackgroundImage(
						((ImageWorkspace) getActivity()).mRightWorkspaceFragment,
						((ImageWorkspace) getActivity()).mRightWorkspaceFragment
								.getmWorkspaceFrameRight());
			}
			break;

		// Tapping the phone backdrop collapses an expanded arc menu and then syncs the backdrop
		// with the new state.
		case R.id.arc_menu_backdrop:
			ArcLayout itemLayout = (ArcLayout) mArcMenu.findViewById(R.id.item_layout);
			if (itemLayout.isExpanded()) {
				itemLayout.switchState(true);
				setBackdropVisibility();
			}
			break;
		// The shared two-page backdrop collapses both menus, then syncs its own visibility.
		case R.id.double_arc_menu_backdrop:
			closePhotobookArcMenus();
			setPhotobookBackdropVisibility();
			break;
		case R.id.workspace_button_autofill:
			if (mCategoryNumber == 113)
				((ImageDoubleWorkspace) getActivity()).startAutoFill();
			else if (mCategoryNumber == 111) {
				((CalendarWorkspace) getActivity()).autoFillCalendar();
			}
			break;
		case R.id.calendar_preview:
			startActivity(new Intent(getActivity(), CalendarPreviewActivity.class));
			break;

		}
	}

	private void removeEffects() {
		((ImageWorkspace) getActivity()).setWaitForImageSelection(2);
	}

	private void showBookTitleDialog() {
		((ImageDoubleWorkspace) getActivity()).showBookTitleDialog();
	}

	private void showAlbumListDialog(View v) {
		((ImageWorkspace) getActivity()).showAlbumListDialog(v);
	}

	private void startAviaryIntent(int frameOrEffect) {
		((ImageWorkspace) getActivity()).setWaitForImageSelection(frameOrEffect);
	}

	private void startElementDeleteIntent(int selectDeletedElement) {
		((ImageWorkspace) getActivity()).setWaitForImageSelection(selectDeletedElement);
	}

	private void exportAndAddToBasket() {
		((ImageWorkspace) getActivity()).exportAndAddToBasket();
	}

	/**
	 * Builds a new list rather than filtering the argument, keeps only entries that
	 * ImageUtils.isValidImage accepts and reverses them; ["a","bad","c"] becomes ["c","a"]. The
	 * list view gets a fresh adapter each call.
	 */
	public void updateBottomThumbnails(List<String> thumbsList) {

		mThumbsList = new ArrayList<String>();
		for (String item : thumbsList) {

			if (ImageUtils.isValidImage(item)) {
				mThumbsList.add(item);
			}
		}

		Collections.reverse(mThumbsList);

		mHorizontalListViewAdapter = new HorizontalListViewAdapter(getActivity(), R.layout.gallery_item,
				mThumbsList, mIsPhonePhotobookProOrder);
		mHorizontalListView.setAdapter(mHorizontalListViewAdapter);
	}

	public boolean getNextIsPressed() {
		return mNextIsPressed;
	}

	/**
	 * Builds one draggable thumbnail view: the image loads asynchronously from a file URI, a
	 * failed load drops the path from mAllImagesPaths and the view from its parent, and a long
	 * press starts a drag whose ClipData, labelled Constants.DRAGGED_IMAGE_URL, carries the file
	 * URI.
	 */
	private View getThumbnail(String path) {
		Log.v("imagePath", "" + path);
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View view = layoutInflater.inflate(R.layout.thumbnail, null);
		SafeImageView iv = (SafeImageView) view.findViewById(R.id.thumbnail);

		final String imagePath = path;
		final String imageSource = String.format("%s%s", FILE_PREFIX, imagePath);

		ImageLoader.getInstance().displayImage(imageSource, iv,
				ApplicationMgr.getImageDisplayOptionsConsideringExif(), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						int index = mAllImagesPaths.indexOf(imagePath);
						mAllImagesPaths.remove(index);
						((ViewGroup) view.getParent()).removeView(view);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

		iv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
				ClipData data = ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, imageSource);
				v.startDrag(data, shadowBuilder, v, 0);

				return false;
			}
		});

		// The item is a square of horizontal_list_height, with the item margin as horizontal
		// padding and half of it as vertical padding; a margin of 8 gives padding 8, 4, 8, 4.
		int dimen = (int) getActivity().getResources().getDimension(R.dimen.horizontal_list_height);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				dimen, dimen);
		int margin = (int) getActivity().getResources().getDimension(R.dimen.horizontal_list_item_margin);
		view = Utils.removeBackground(view);
		view.setPadding(margin, margin / 2, margin, margin / 2);
		view.setLayoutParams(layoutParams);
		return view;
	}

	/**
	 * Called on every global layout of the arc menu. The Y offset is parentHeight - menuHeight/2 -
	 * controlHeight/2 - 8, so a 200 px parent, 300 px menu and 60 px control give 200-150-30-8 =
	 * 12.
	 */
	private void positionArcMenu() {
		Log.d("CACA", "POSITION ARC MENU");
		int cacaHeight, myheight, dif;
		ViewGroup add_sub_image_layout = (ViewGroup) mArcMenu.findViewById(R.id.control_layout);
		View fragView = (View) mArcMenu.getParent();// relative layout
		myheight = mArcMenu.getMeasuredHeight();
		cacaHeight = fragView.getMeasuredHeight();
		dif = cacaHeight - myheight / 2 - add_sub_image_layout.getMeasuredHeight() / 2
				- 8;
		mArcMenu.setY(dif);
		if (!Utils.isTablet(getActivity()) && mCategoryNumber == 113) {
			// Integer division happens before the float conversion, so a 500 px wide parent gives
			// X = 62.
			float mX = fragView.getWidth() / 8; // 1/8 of the parent width
			mArcMenu.setX(mX);
		}

		ArcLayout arcLayout = (ArcLayout) mArcMenu.findViewById(R.id.item_layout);
		// initArcMenuItems sets each moved button to GONE, so this makes them visible again inside
		// the arc; the exact-class test leaves subclasses of ImageButton out.
		for (int i = 0; i < arcLayout.getChildCount(); i++) {
			View item = arcLayout.getChildAt(i);
			if (item.getClass() == ImageButton.class) {
				item.setVisibility(View.VISIBLE);
			}

		}
		Utils.tooltipWasShown(getActivity(), 100);
	}

	/**
	 * Uses the same Y formula as positionArcMenu; the listener stays registered, so the menu is
	 * placed again on every layout pass.
	 */
	private void positionPhotobookArcMenu(final ArcMenu menu) {
		menu.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						int cacaHeight, myheight, dif;
						ViewGroup add_sub_image_layout = (ViewGroup) menu.findViewById(R.id.control_layout);
						View fragView = (View) menu.getParent();// relative layout
						myheight = menu.getMeasuredHeight();
						cacaHeight = fragView.getMeasuredHeight();
						dif = cacaHeight - myheight / 2 - add_sub_image_layout.getMeasuredHeight() / 2
								- 8;
						menu.setY(dif);
						// Two-page menus are set up only for tablets or pro orders, so inside this
						// method the X shift applies only to phone pro orders.
						if (!Utils.isTablet(getActivity()) && mCategoryNumber == 113) {
							float mX = fragView.getWidth() / 8; // 1/8 of the parent width
							menu.setX(mX);
						}

						ArcLayout arcLayout = (ArcLayout) menu.findViewById(R.id.item_layout);
					}
				});

	}

	/**
	 * Builds the menu items, swaps in the photobook hint icon and hooks positioning. Tapping the
	 * hint syncs the shared backdrop and, if the other menu is expanded, collapses it after 450
	 * ms, so both menus are never left open together.
	 */
	private void initPhotobookArcMenu(final ArcMenu menu, final ArcMenu otherMenu) {
		initPhotobookArcMenuItems(menu);
		FrameLayout hintLayout = (FrameLayout) menu.findViewById(R.id.control_layout);
		hintLayout.setClickable(true);
		hintLayout.setBackgroundResource(0);
		ImageView hint = (ImageView) hintLayout.findViewById(R.id.control_hint);
		hint.setImageResource(R.drawable.ic_photobook_arcmenu);

		positionPhotobookArcMenu(menu);

		hintLayout.setClickable(true);
		hintLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setPhotobookBackdropVisibility();

				final ArcLayout arcLayout = (ArcLayout) otherMenu
						.findViewById(R.id.item_layout);
				if (arcLayout.isExpanded()) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									arcLayout.switchState(true);
								}
							});

						}
					}, 450);
				}

			}

		});

	}

	/**
	 * For a menu whose id is arc_menu_left or arc_menu_right this adds four items: page mode,
	 * background color, re-dice and delete element. Ids are picked by side so onClick knows which
	 * page to act on, and the re-dice buttons are also kept in fields for
	 * hide/showRediceButtonForPage.
	 */
	private void initPhotobookArcMenuItems(ArcMenu menu) {
		final ImageButton button1, button2;
		final boolean isLeft = menu.getId() == R.id.arc_menu_left;

		button1 = new ImageButton(getActivity());
		Drawable drawable1 = ContextCompat.getDrawable(getActivity(), R.drawable.ic_photobook_change_layout_mode);
		button1.setBackgroundDrawable(drawable1);
		button1.setId(isLeft ? R.id.change_page_mode_left : R.id.change_page_mode_right);

		menu.addItem(button1, this);

		button2 = new ImageButton(getActivity());
		Drawable drawable2 = ContextCompat.getDrawable(getActivity(), R.drawable.ic_photobook_bg_color);
		button2.setBackgroundDrawable(drawable2);
		button2.setId(isLeft ? R.id.change_bg_color_left : R.id.change_bg_color_right);

		menu.addItem(button2, this);

		if (menu.getId() == R.id.arc_menu_left) {
			rediceLeft = new ImageButton(getActivity());
			Drawable drawable4 = ContextCompat.getDrawable(getActivity(),
					R.drawable.photobook_redice_bg);
			rediceLeft.setBackgroundDrawable(drawable4);
			rediceLeft.setId(R.id.redice_left);
			menu.addItem(rediceLeft, this);
		} else if (menu.getId() == R.id.arc_menu_right) {
			rediceRight = new ImageButton(getActivity());
			Drawable drawable5 = ContextCompat.getDrawable(getActivity(),
					R.drawable.photobook_redice_bg);
			rediceRight.setBackgroundDrawable(drawable5);
			rediceRight.setId(R.id.redice_right);
			menu.addItem(rediceRight, this);
		}

		if (menu.getId() == R.id.arc_menu_left) {
			deleteElementLeft = new ImageButton(getActivity());
			Drawable drawable6 = ContextCompat.getDrawable(getActivity(),
					R.drawable.photobook_delete_element_bg);
			deleteElementLeft.setBackgroundDrawable(drawable6);
			deleteElementLeft.setId(R.id.delete_element_left);
			menu.addItem(deleteElementLeft, this);
		} else {
			deleteElementRight = new ImageButton(getActivity());
			Drawable drawable8 = ContextCompat.getDrawable(getActivity(),
					R.drawable.photobook_delete_element_bg);
			deleteElementRight.setBackgroundDrawable(drawable8);
			deleteElementRight.setId(R.id.delete_element_right);
			menu.addItem(deleteElementRight, this);
		}

	}

	/**
	 * Every child must be an ImageButton. Each visible child is marked GONE, removed and added to
	 * the arc menu; already-GONE children stay in the container.
	 */
	private void initArcMenuItems(LinearLayout buttonsContainer) {
		int count = buttonsContainer.getChildCount();
		// count is fixed before removals shift the children, so indexes past the shrinking end
		// return null and are skipped. With visible A, B, C, one pass moves A and C and leaves B,
		// which the still-registered layout listener moves on a later pass.
		for (int i = 0; i < count; i++) {
			ImageButton v = (ImageButton) buttonsContainer.getChildAt(i);
			if (v == null) continue;
			if (v.getVisibility() != View.GONE) {
				v.setVisibility(View.GONE);
				buttonsContainer.removeView(v);
				v.setBackgroundResource(R.drawable.round_button_background);
				mArcMenu.addItem(v, this);
			}
		}

	}

	// Initializes the Arc Menu
	private void initArcMenu(final LinearLayout buttonsContainer) {
		// Both listeners stay registered: the container one keeps moving buttons that become
		// visible into the menu, and the menu one places it again after each layout.
		mArcMenu = (ArcMenu) getActivity().findViewById(R.id.arc_menu);

		buttonsContainer.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						initArcMenuItems(buttonsContainer);
					}
				});

		FrameLayout hintLayout = (FrameLayout) mArcMenu.findViewById(R.id.control_layout);
		hintLayout.setClickable(true);
		hintLayout.setBackgroundResource(0);
		ImageView hint = (ImageView) hintLayout.findViewById(R.id.control_hint);
		hint.setImageResource(R.drawable.ic_photobook_arcmenu);
		mArcMenu.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						positionArcMenu();
					}
				});

		hintLayout.setClickable(true);
		hintLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setBackdropVisibility();
			}

		});

	}

	/**
	 * The shared backdrop is visible while either menu is expanded; the view lookup is
	 * null-checked, but both menu fields must already be set by onActivityCreated.
	 */
	private void setPhotobookBackdropVisibility() {
		final View arcMenuBackdrop2 = getActivity().findViewById(R.id.double_arc_menu_backdrop);

		final ArcLayout arcLayoutLeft = (ArcLayout) arcMenuLeft
				.findViewById(R.id.item_layout);
		final ArcLayout arcLayoutRight = (ArcLayout) arcMenuRight
				.findViewById(R.id.item_layout);

		if (arcMenuBackdrop2 != null) {
			if (arcLayoutLeft.isExpanded() || arcLayoutRight.isExpanded()) {
				arcMenuBackdrop2.setVisibility(View.VISIBLE);
			} else {
				arcMenuBackdrop2.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Collapses only the menus that are expanded, so calling it with both already closed changes
	 * nothing.
	 */
	private void closePhotobookArcMenus() {
		final ArcLayout arcLayoutLeft = (ArcLayout) arcMenuLeft
				.findViewById(R.id.item_layout);
		final ArcLayout arcLayoutRight = (ArcLayout) arcMenuRight
				.findViewById(R.id.item_layout);
		if (arcLayoutLeft.isExpanded()) {
			arcLayoutLeft.switchState(true);
		}
		if (arcLayoutRight.isExpanded()) {
			arcLayoutRight.switchState(true);
		}
	}

	/**
	 * Makes the phone backdrop follow the arc menu's expanded state; mArcMenu must already be set
	 * by initArcMenu.
	 */
	public void setBackdropVisibility() {
		final View arcMenuBackdrop = getActivity().findViewById(R.id.arc_menu_backdrop);
		final ArcLayout arcLayout = (ArcLayout) mArcMenu.findViewById(R.id.item_layout);
		if (arcMenuBackdrop != null) {
			arcMenuBackdrop.setVisibility(arcLayout.isExpanded() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * A frame with id frame_layout maps to the left re-dice button and any other frame to the
	 * right one; the button is disabled, not hidden, so the arc keeps its layout.
	 */
	public void hideRediceButtonForPage(FrameLayout frameLayout) {
		ImageButton button = frameLayout.getId() == R.id.frame_layout ? rediceLeft
				: rediceRight;
		button.setEnabled(false);
	}

	public void showRediceButtonForPage(FrameLayout frameLayout) {
		ImageButton button = frameLayout.getId() == R.id.frame_layout ? rediceLeft
				: rediceRight;
		ArcMenu menu = frameLayout.getId() == R.id.frame_layout ? arcMenuLeft
				: arcMenuRight;
		button.setEnabled(true);
	}

	/**
	 * Stores the list as given, with no validity filter, reversal or adapter update, unlike
	 * updateBottomThumbnails.
	 */
	public void setThumbsList(ArrayList<String> thumbsList) {
		this.mThumbsList = thumbsList;
	}

	public ArrayList<String> getThumbsList() {
		return mThumbsList;
	}

	/**
	 * Marks the page's current mode with a disabled overlay and focuses the other option, so
	 * pressing select straight away switches modes; a dice page with no other input becomes a
	 * free-layout page.
	 */
	private void showChangePageModeDialog(final boolean isLeftSide) {
		final View pageModeDialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_change_page_mode, null);

		final View diceDisabledView = pageModeDialogView
				.findViewById(R.id.dice_layout_disabled_view);
		final View freeDisabledView = pageModeDialogView
				.findViewById(R.id.free_layout_disabled_view);

		final RelativeLayout mPageModeDice = (RelativeLayout) pageModeDialogView
				.findViewById(R.id.mode_dice);
		final RelativeLayout mPageModeFree = (RelativeLayout) pageModeDialogView
				.findViewById(R.id.mode_free);

		final CheckBox mCheckboxSetForAll = (CheckBox) pageModeDialogView
				.findViewById(R.id.set_default_mode);

		int pageNumber = NLUtils.getActualPageNumber(
				WorkspaceTopThumbsFragment.getSelectedPagePair(), isLeftSide);
		PhotoAlbumPage page = WorkspaceTopThumbsFragment.getPhotoAlbum().get(pageNumber);
		Log.d("LOG", "PAGE IS: " + page.isDiceMode());
		if (page.isDiceMode()) {
			diceDisabledView.setVisibility(View.VISIBLE);
			freeDisabledView.setVisibility(View.INVISIBLE);
			mPageModeFree.requestFocus();
		} else {
			diceDisabledView.setVisibility(View.INVISIBLE);
			freeDisabledView.setVisibility(View.VISIBLE);
			mPageModeDice.requestFocus();
		}

		final LinearLayout modeContainer = (LinearLayout) pageModeDialogView
				.findViewById(R.id.mode_container);
		ImageButton infoButtonDice = (ImageButton) pageModeDialogView.findViewById(R.id.info_dice);
		ImageButton infoButtonFree = (ImageButton) pageModeDialogView.findViewById(R.id.info_free);
		infoButtonDice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openInfoWebviewForMode(true);

			}
		});
		infoButtonFree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openInfoWebviewForMode(true);

			}
		});
		new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.PhotobookPromptDialog))
				.setView(pageModeDialogView)
				.setTitle(null)
				.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The side is cleared before the new mode is set, so the page's contents
						// are gone before it changes mode.
						if (isLeftSide) {
							clearWorkspaceLeft();
						} else {
							clearWorkspaceRight();
						}
						int pageNumber = NLUtils
								.getActualPageNumber(
										WorkspaceTopThumbsFragment.getSelectedPagePair(),
										isLeftSide);
						View focusedView = modeContainer.findFocus();
						Log.d("LOG",
								"FOCUSED ON DICE: " + (pageModeDialogView.getId() == R.id.mode_dice));
						// Looked up after the clear, because a free-layout clear on a tablet
						// photobook can replace the page object in the album with a fresh copy.
						PhotoAlbumPage page = WorkspaceTopThumbsFragment.getPhotoAlbum().get(pageNumber);
						page.setDiceMode(focusedView.getId() == R.id.mode_dice);

						WorkspaceTopThumbsFragment thumbsFragment = (WorkspaceTopThumbsFragment) getActivity()
								.getSupportFragmentManager().findFragmentById(
										R.id.workspace_top_thumbs);

						// A default of -1 means no dice color was chosen yet; the page is
						// remembered only if it became a dice page, and the color dialog then sets
						// the global default.
						if (WorkspaceTopThumbsFragment.getDefaultDiceModeColorId() == -1) {
							//No background color has been set for dice mode. Ask user to choose one and set it.
							mPageAwaitingDiceColor = page.isDiceMode() ? page : null;
							showSetBackgroundColorDialog();
						} else if (page.isDiceMode()) {
							page.setBackgroundColorId(WorkspaceTopThumbsFragment.getDefaultDiceModeColorId());
						}

						// Setting the mode for all only changes pages still marked empty, so
						// edited pages keep their mode.
						if (mCheckboxSetForAll.isChecked()) {
							for (PhotoAlbumPage uneditedPage : WorkspaceTopThumbsFragment.getPhotoAlbum()) {
								if (uneditedPage.isEmpty()) {
									//page was not changed yet, so we set it to the selected mode
									uneditedPage.setDiceMode(focusedView.getId() == R.id.mode_dice);
								}
							}
						}
						toggleRediceButtonsOnChangePageMode();
					}
				})
				.setNegativeButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel dialog
					}
				})
				.setCancelable(false)
				.create()
				.show();
	}

	/**
	 * The chosen swatch is the focused AlwaysSquareView in the color container; its tag is a color
	 * resource name turned into an id with getIdentifier. Dice pages repaint their panel container
	 * directly, free pages get a new colored background image, and the checkbox also makes the
	 * color the dice default.
	 */
	private void showChangeBackgroundColorDialog(final boolean isLeftSide) {
		final View bgColorDialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_change_background_color, null);
		final LinearLayout container = (LinearLayout) bgColorDialogView
				.findViewById(R.id.color_container);
		new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.PhotobookPromptDialog))
				.setView(bgColorDialogView)
				.setTitle(null)
				.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int pageNumber = NLUtils
								.getActualPageNumber(
										WorkspaceTopThumbsFragment.getSelectedPagePair(),
										isLeftSide);
						PhotoAlbumPage page = WorkspaceTopThumbsFragment.getPhotoAlbum().get(pageNumber);
						CheckBox mSetDiceModeDefaultBg = (CheckBox) bgColorDialogView
								.findViewById(R.id.checkbox_bg_color_dice_default);

						AlwaysSquareView colorView = (AlwaysSquareView) container
								.findFocus();
						String tag = (String) colorView.getTag();
						int drawableImage = getResources().getIdentifier(tag, "color",
								getActivity().getPackageName());

						WorkspaceTopThumbsFragment thumbsFragment = (WorkspaceTopThumbsFragment) getActivity()
								.getSupportFragmentManager().findFragmentById(
										R.id.workspace_top_thumbs);
						page.setBackgroundColorId(drawableImage);

						if (page.isDiceMode()) {
							DicePanel dicePanel = page.getDicePanel();
							if (dicePanel != null) dicePanel.mContainer.setBackgroundColor(ContextCompat
									.getColor(getActivity(), drawableImage));
						} else {
							ImageView previewImageView = (ImageView) getActivity().findViewById(
									R.id.frame_layout_preview);
							ImageView previewImageViewRight = (ImageView) getActivity().findViewById(
									R.id.frame_layout_preview_right);
							CoreWorkspaceFragment mWorkSpaceFragment = null;
							FrameLayout mWorkspaceFrame = null;
							// The free-layout branch casts the host to both ImageWorkspace and
							// ImageDoubleWorkspace, so it requires a host that is both.
							ImageWorkspace imageWorkspace = (ImageWorkspace) getActivity();
							ImageDoubleWorkspace doubleImageWorkspace = (ImageDoubleWorkspace) getActivity();
							if (isLeftSide) { //if Photobook left side
								mWorkSpaceFragment = (CoreWorkspaceFragment) doubleImageWorkspace
										.getLeftWorkspaceFragment();
								previewImageView.setVisibility(View.INVISIBLE);
								mWorkspaceFrame = imageWorkspace.mRightWorkspaceFragment
										.getmWorkspaceFrame();
								imageWorkspace.mRightWorkspaceFragment.setOriginalImagePathLeft(null);
							} else { //right side
								mWorkSpaceFragment = (CoreWorkspaceFragment) doubleImageWorkspace
										.getRightWorkspaceFragment();
								previewImageViewRight.setVisibility(View.INVISIBLE);
								mWorkspaceFrame = imageWorkspace.mRightWorkspaceFragment
										.getmWorkspaceFrameRight();
								imageWorkspace.mRightWorkspaceFragment.setOriginalImagePathRight(null);
							}

							mWorkSpaceFragment.createColorBackgroundImageForWorkspace(
									mWorkspaceFrame, drawableImage, isLeftSide);
						}

						if (mSetDiceModeDefaultBg.isChecked())
							WorkspaceTopThumbsFragment.setDiceModeDefaultBackground(drawableImage);
					}
				})
				.setNegativeButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel dialog
					}
				})
				.setCancelable(false)
				.create()
				.show();
	}

	/**
	 * Has no cancel button and can't be dismissed, so the user has to pick a color. The choice
	 * becomes the global dice default and, if a page is waiting, is applied to it before the wait
	 * is cleared.
	 */
	private void showSetBackgroundColorDialog() {
		final View selectColorDialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_select_background_color, null);
		final LinearLayout container = (LinearLayout) selectColorDialogView
				.findViewById(R.id.color_container);
		new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.PhotobookPromptDialog))
				.setView(selectColorDialogView)
				.setTitle(null)
				.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlwaysSquareView colorView = (AlwaysSquareView) container
								.findFocus();
						String tag = (String) colorView.getTag();
						int drawableImage = getResources().getIdentifier(tag, "color",
								getActivity().getPackageName());
						WorkspaceTopThumbsFragment thumbsFragment = (WorkspaceTopThumbsFragment) getActivity()
								.getSupportFragmentManager().findFragmentById(
										R.id.workspace_top_thumbs);
						WorkspaceTopThumbsFragment
								.setDiceModeDefaultBackground(drawableImage);
						if (mPageAwaitingDiceColor != null) {
							mPageAwaitingDiceColor.setBackgroundColorId(drawableImage);
							mPageAwaitingDiceColor = null;
						}
					}
				})
				.setCancelable(false)
				.create()
				.show();
	}

	/**
	 * Clears the right page of the current pair. Dice pages keep their object but lose panel
	 * views, images, layout data, background color and sub images; free pages are replaced in the
	 * album by a new empty free page that keeps the old background color. The preview placeholder
	 * is shown again and the quality bar hidden.
	 */
	public void clearWorkspaceRight() {
		ImageWorkspace imageWorkspace = (ImageWorkspace) getActivity();
		int rightPageNumber = NLUtils.getActualPageNumber(
				WorkspaceTopThumbsFragment.getSelectedPagePair(), false);
		PhotoAlbumPage page = WorkspaceTopThumbsFragment.getPhotoAlbum().get(
				rightPageNumber);
		FrameLayout mWorkspaceFrame = imageWorkspace.mRightWorkspaceFragment
				.getmWorkspaceFrameRight();
		if (imageWorkspace.mRightWorkspaceFragment
				.getmViewUncertaintyAreaRight() != null)
			imageWorkspace.mRightWorkspaceFragment.getmViewUncertaintyAreaRight().setVisibility(
					View.GONE);
		final ImageView previewImageView = (ImageView) getActivity().findViewById(
				R.id.frame_layout_preview_right);
		if (previewImageView != null){
			previewImageView.setVisibility(View.VISIBLE);
		}
		if (page != null && page.isDiceMode()) {
			DicePanel dicePanel = page.getDicePanel();
			if (dicePanel != null) {
				dicePanel.mContainer.removeAllViews();
				dicePanel.mDiceImages = new ArrayList<ETImageData>();
				dicePanel.mLayoutData = null;
			}
			page.setBackgroundColorId(-1);
			page.setmSubImages(null);
			imageWorkspace.mWorkspaceTopThumbsFragment.setPhotobookThumbnailImage(
					rightPageNumber, null);
			Utils.setWorkspaceBorders(getActivity(), null, mWorkspaceFrame);

		} else { //free layout mode
			imageWorkspace.mRightWorkspaceFragment.clearCurrentImagePathRight();
			imageWorkspace.clearWorkspace(mWorkspaceFrame);
			imageWorkspace.mRightWorkspaceFragment.setOriginalImagePathRight(null);
			int bgColorId = page.getBackgroundColorId();
			final PhotoAlbumPage newPageCopy = new PhotoAlbumPage(); //create a new PhotoAlbumPage
			newPageCopy.setDiceMode(false);
			newPageCopy.setBackgroundColorId(bgColorId); //and replace it in mPhotoAlbum
			Log.d("TEST", "pageNumber replaced: " + rightPageNumber);
			WorkspaceTopThumbsFragment.getPhotoAlbum().set(rightPageNumber, newPageCopy);
			imageWorkspace.mWorkspaceTopThumbsFragment.setPhotobookThumbnailImage(
					rightPageNumber, null);
		}
		imageWorkspace.hideRightQualityBar();
		page.setEmpty(true);
	}

	/**
	 * Has three paths. Tablet calendars empty the page slot, save and clear the thumbnail, then
	 * return before hideQualityBar. Photobooks clear dice or free content as clearWorkspaceRight
	 * does, with the free page replaced only on tablets. Other categories just clear the frame.
	 */
	public void clearWorkspaceLeft() {
		ImageWorkspace imageWorkspace = (ImageWorkspace) getActivity();

		FrameLayout mWorkspaceFrame;

		mWorkspaceFrame = imageWorkspace.mLeftWorkspaceFragment.getmWorkspaceFrame();

		final ImageView previewImageView = (ImageView) getActivity().findViewById(
				R.id.frame_layout_preview);
		if (previewImageView != null){
			previewImageView.setVisibility(View.VISIBLE);
		}

		if (imageWorkspace.mLeftWorkspaceFragment.getmViewUncertaintyAreaLeft() != null)
			imageWorkspace.mLeftWorkspaceFragment.getmViewUncertaintyAreaLeft().setVisibility(
					View.GONE);
		final boolean isTablet = Utils.isTablet(imageWorkspace);

		if (isTablet && mCategoryNumber == 111) { // Tablet Calendar Category
			imageWorkspace.mLeftWorkspaceFragment.clearCurrentImagePath();
			imageWorkspace.clearWorkspace(mWorkspaceFrame);
			imageWorkspace.mLeftWorkspaceFragment.setOriginalImagePathLeft(null);

			if (((CalendarWorkspace) getActivity()).getTopWorkspaceRef().getmPhotoAlbum() != null) {
				// The calendar album slot is set to null before savePhotoAlbumPage stores the
				// now-empty frame for the selected page.
				int selectedPage = CalendarTopThumbsFragment.getSelectedPage();
				((CalendarWorkspace) getActivity()).getTopWorkspaceRef().getmPhotoAlbum().set(
						selectedPage, null);
				((CalendarWorkspace) getActivity()).getTopWorkspaceRef().savePhotoAlbumPage(
						selectedPage, mWorkspaceFrame);
				((CalendarWorkspace) getActivity()).getTopWorkspaceRef()
						.setPhotobookThumbnailImageBitmap(selectedPage, null);
			}
			return;

		}

		if (mCategoryNumber == 113) { //Tablet or Phone Photobook Category

			int pageNumber = NLUtils.getActualPageNumber(
					WorkspaceTopThumbsFragment.getSelectedPagePair(), true);
			PhotoAlbumPage page = WorkspaceTopThumbsFragment.getPhotoAlbum().get(pageNumber);
			if (page != null && page.isDiceMode()) {
				DicePanel dicePanel = page.getDicePanel();
				if (dicePanel != null) {
					dicePanel.mContainer.removeAllViews();
					dicePanel.mDiceImages = new ArrayList<ETImageData>();
					dicePanel.mLayoutData = null;
				}
				page.setBackgroundColorId(-1);
				page.setmSubImages(null);
				Utils.setWorkspaceBorders(getActivity(), null, mWorkspaceFrame);
				imageWorkspace.mWorkspaceTopThumbsFragment.setPhotobookThumbnailImage(pageNumber,
						null);

			} else { //free layout mode
				imageWorkspace.mLeftWorkspaceFragment.clearCurrentImagePath();
				imageWorkspace.clearWorkspace(mWorkspaceFrame);
				imageWorkspace.mLeftWorkspaceFragment.setOriginalImagePathLeft(null);
				if (isTablet && mCategoryNumber == 113) {
					if (imageWorkspace.mWorkspaceTopThumbsFragment.getmPhotoAlbum() != null) {
						int bgColorId = page.getBackgroundColorId();
						final PhotoAlbumPage newPageCopy = new PhotoAlbumPage(); //create a new PhotoAlbumPage
						newPageCopy.setDiceMode(false);
						newPageCopy.setBackgroundColorId(bgColorId); //and replace it in mPhotoAlbum
						Log.d("TEST", "pageNumber replaced: " + pageNumber);
						WorkspaceTopThumbsFragment.getPhotoAlbum().set(pageNumber, newPageCopy);
						imageWorkspace.mWorkspaceTopThumbsFragment.setPhotobookThumbnailImage(
								pageNumber, null);
					}
				}
				page.setEmpty(true);
			}

		} else {
			imageWorkspace.mLeftWorkspaceFragment.clearCurrentImagePath();
			imageWorkspace.clearWorkspace(mWorkspaceFrame);
			imageWorkspace.mLeftWorkspaceFragment.setOriginalImagePathLeft(null);
		}
		imageWorkspace.hideQualityBar();

	}

	/* Deletes the selected free layout element
	 *
	 * @param subImage sub image to be deleted
	 */
	public void deleteFreeLayoutElement(SubImageView subImage, boolean isLeftSide) {
		ImageWorkspace workspace = ((ImageWorkspace) getActivity());
		FrameLayout mWorkspaceFrame;
		if (isLeftSide) {
			mWorkspaceFrame = workspace.mLeftWorkspaceFragment.getmWorkspaceFrame();
		} else {
			mWorkspaceFrame = workspace.mLeftWorkspaceFragment.getmWorkspaceFrameRight();
		}

		CoreWorkspaceFragment mWorkSpaceFragment = workspace.mLeftWorkspaceFragment;

		if (ImageWorkspace.hasEffects(subImage, mWorkSpaceFragment,
				"sub"))
			ImageWorkspace.mEffectsCount--;

		// Matches by view id, then removes the given view itself from the frame.
		for (int i = 0; i < mWorkspaceFrame.getChildCount(); i++) {
			if (mWorkspaceFrame.getChildAt(i).getId() == subImage.getId()) {
				Log.d("TEST", "Found the view");
				mWorkspaceFrame.removeView(subImage);
			}
		}

		workspace.setWaitForImageSelection(0);
		Log.e(TAG + "count: ", "" + ImageWorkspace.mEffectsCount);
		if (ImageWorkspace.mEffectsCount == 0) {
			Log.e("effectsCount", "activityCreated");
			hideRemoveEffectsButton();
		} else {
			showRemoveEffectsButton();
		}
	}

	/**
	 * Works on a copy of the panel's image list. Deleting the only image clears the whole side,
	 * chosen by the container id; otherwise the entry and the view tagged with its id are removed,
	 * the copy is stored and the layout is rebuilt with selection true, so the host leaves
	 * selection mode once it finishes.
	 */
	public void deleteDiceElement(DicePanel dicePanel,
			String mSelectedImageID) {
		Log.d("delete element", "DELETE LEFT");
		ArrayList<ETImageData> newDiceImages = new ArrayList<ETImageData>();
		newDiceImages.addAll(dicePanel.getmDiceImages());
		if (newDiceImages.size() == 1) {
			// This is the last image in the RL, so we clear the workspace.
			if (dicePanel.mContainer.getId() == R.id.frame_layout) {
				clearWorkspaceLeft();
			} else if (dicePanel.mContainer.getId() == R.id.frame_layout_right) {
				clearWorkspaceRight();
			}
			((ImageWorkspace) getActivity()).setWaitForImageSelection(0);

		} else {
			removeImageFromDiceImageList(newDiceImages, mSelectedImageID);
			dicePanel.mContainer.removeView(dicePanel.mContainer
					.findViewWithTag(mSelectedImageID));
			dicePanel.setmDiceImages(newDiceImages);
			RecreateAutoCollageAsyncTask task = new RecreateAutoCollageAsyncTask(
					dicePanel, true);
			task.execute("");

		}
	}

	/**
	 * Uses the iterator's remove so the list can shrink during the walk; every entry whose id
	 * equals the given one is dropped.
	 */
	private void removeImageFromDiceImageList(ArrayList<ETImageData> diceImages,
			String mSelectedImageID) {
		Iterator<ETImageData> iter = diceImages.iterator();
		while (iter.hasNext()) {
			ETImageData data = iter.next();
			if (mSelectedImageID.equals(data.id()))
				iter.remove();
		}
	}

	/**
	 * Null or empty lists leave the panel untouched. Each of size steps moves a randomly chosen
	 * entry to the end, re-appended as new ETImageData(pic); with [A,B,C] and picks 1, 0, 0 the
	 * order becomes A C B, then C B A, then B A C.
	 */
	private void randomizeImages(DicePanel dicePanel, List<ETImageData> currentDiceImages) {
		if (currentDiceImages != null && !currentDiceImages.isEmpty()) {
			ArrayList<ETImageData> newDiceImages = new ArrayList<ETImageData>(currentDiceImages);
			final int size = newDiceImages.size();
			for (int i = 0; i < size; i++) {
				int pos = (int) (newDiceImages.size() * Math.random());
				ETImageData pic = newDiceImages.get(pos);
				newDiceImages.remove(pos);
				newDiceImages.add(new ETImageData(pic));
			}
			dicePanel.setmDiceImages(newDiceImages);
		}
	}

	/**
	 * Rebuilds an auto-collage: the layouter makes new layout data from the panel's images, page
	 * rectangle and minimum border distance, and then the images are positioned. The flag says
	 * whether the host's selection mode is reset to 0 when done.
	 */
	private class RecreateAutoCollageAsyncTask extends LoadingAsyncTask {
		DicePanel panel;
		boolean selection;

		public RecreateAutoCollageAsyncTask(DicePanel p, boolean b) {
			panel = p;
			selection = b;
		}

		@Override
		protected String doInBackground(String... params) {
			ETLayoutData newLayoutData = panel.getmLayouter().createLayout(
					panel.getmDiceImages(),
					panel.getmWorkspacePageRect(),
					panel.getMinBorderDistanceForScreen());
			panel.setmLayoutData(newLayoutData);
			panel.positionDiceImagesInRectangleAniamting();
			panel.positionDiceImagesInRectangleAniamting();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Calling super first is what dismisses the progress dialog and clears
			// mAsyncIsRunning.
			super.onPostExecute(result);
			if (selection){
				((ImageWorkspace) getActivity()).setWaitForImageSelection(0);
			}
		}
	}

	/**
	 * Base for tasks that need a blocking spinner: the dialog is built and shown in the
	 * constructor, before execute is called, so the task must be constructed on the UI thread
	 * while the fragment is attached. Subclasses must call super.onPostExecute so it is dismissed.
	 */
	private class LoadingAsyncTask extends AsyncTask<String, Void, String> {

		private ProgressDialog mDialog = new ProgressDialog(getActivity());
		int orientation;

		public LoadingAsyncTask() {

			mDialog.setMessage(getString(R.string.please_wait));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
			Log.v("showing progressbar",
					"showing progressbar");
		}

		@Override
		protected String doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			final Activity activity = getActivity();
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// The display rotation at start is stored in the task's orientation field.
			orientation = display.getRotation();
			mAsyncIsRunning = true;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			final Activity activity = getActivity();

			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getRotation();
			mAsyncIsRunning = false;

		}

	}
	
	/**
	 * Opens the info screen with "allowedUrl" and "infoUrl" extras; the page's mode is read, but
	 * both modes get the same info.
	 */
	private void openInfoWebview(boolean isLeftSide) {
		Intent intent = new Intent(getActivity(), CategoryScreenInfo.class);
		int pageNumber = NLUtils.getActualPageNumber(
				WorkspaceTopThumbsFragment.getSelectedPagePair(), isLeftSide);
		// Both page modes currently share the same info page
		WorkspaceTopThumbsFragment.getPhotoAlbum().get(pageNumber).isDiceMode();
		String URL = "http://photo-shop.example";

		String URLInfo = "http://m.photo-shop.example/app/de/fotoprodukte/fotogeschenke.html";
		intent.putExtra("allowedUrl", URL);
		intent.putExtra("infoUrl", URLInfo);
		startActivity(intent);
	}

	public void openInfoWebviewForMode(boolean isDiceMode) {
		Intent intent = new Intent(getActivity(), CategoryScreenInfo.class);
		String URL = "http://photo-shop.example";

		String URLInfo = "http://m.photo-shop.example/app/de/fotoprodukte/fotogeschenke.html";
		intent.putExtra("allowedUrl", URL);
		intent.putExtra("infoUrl", URLInfo);
		startActivity(intent);
	}

	/**
	 * Enables re-dice for each visible page in dice mode and disables it otherwise. The right page
	 * index is checked against the album size first, so when it is past the end the right button
	 * is left as it was.
	 */
	private void toggleRediceButtonsOnChangePageMode() {

		WorkspaceTopThumbsFragment thumbsFragment = (WorkspaceTopThumbsFragment) getActivity()
				.getSupportFragmentManager().findFragmentById(R.id.workspace_top_thumbs);
		FrameLayout leftWorkspace = thumbsFragment.getLeftWorkspace();
		FrameLayout rightWorkspace = thumbsFragment.getRightWorkspace();

		int pageNumberLeft = NLUtils.getActualPageNumber(
				WorkspaceTopThumbsFragment.getSelectedPagePair(), true);
		boolean isDiceMode = WorkspaceTopThumbsFragment.getPhotoAlbum().get(pageNumberLeft).isDiceMode();
		if (isDiceMode) {
			showRediceButtonForPage(leftWorkspace);
		} else {
			hideRediceButtonForPage(leftWorkspace);
		}

		int pageNumberRight = NLUtils.getActualPageNumber(
				WorkspaceTopThumbsFragment.getSelectedPagePair(), false);
		ArrayList<PhotoAlbumPage> pages = WorkspaceTopThumbsFragment.getPhotoAlbum();

		if (pages.size() > pageNumberRight) {

			if (pages.get(pageNumberRight).isDiceMode()) {
				showRediceButtonForPage(rightWorkspace);
			} else {
				hideRediceButtonForPage(rightWorkspace);
			}
		}

	}

	/**
	 * Request code 103 rebuilds the bottom gallery only when the first two results are both
	 * granted; an empty result array leaves it as it was.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 103:
			if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				initBottomGallery();
			}
			break;
		}
	}

}
