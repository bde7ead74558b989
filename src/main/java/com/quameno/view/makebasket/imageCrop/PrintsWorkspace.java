/*
 * Tablet crop screen for prints, built on ImageWorkspace. onCreate inflates the layout, finds and
 * shows the left, bottom-controls and top-thumbnail fragments, sets up the views, and then runs a
 * one-time guided tour over the main controls. Clicks on the right workspace's rotate, camera and
 * clear buttons are handled here; every other click goes to the superclass. changeAllSizes resets
 * the cropped-image paths and the page backgrounds together, index by index.
 */
package com.quameno.view.makebasket.imageCrop;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.quameno.view.customview.CustomDialog;
import com.ephoto.photonew.R;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class PrintsWorkspace extends ImageWorkspace implements View.OnClickListener{

	private AlertDialog.Builder mTextSizeDialog = null;
	protected AlertDialog.Builder mTextFontDialog = null;
	private FragmentManager mFragmentManager;


	protected int mTextFontPosition = 0;
	/**
	 * Starting positions for the text font and size choices; the size starts at the ninth entry of
	 * its list.
	 */
	protected int mTextSizePosition = 8;
	private CustomDialog mCustomDialog;
	private AlertDialog mColorPickerDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before setupWorkspace, because findFragmentById only finds
		// fragments declared in that layout. The tour runs last, so the views it points at already
		// exist.
		super.onCreate(savedInstanceState);
		Log.d("PrintsWorkspace","ONCREATE");
		setContentView(R.layout.prints_workspace);
		setupWorkspace();
		setUpViews();

		showFirstTour();
	}


	private void showFirstTour() {

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200); // delay between each showcase view
        
        // MaterialShowcaseSequence remembers a sequence by its id, here "prints_workspace", so the
        // tour is shown only the first time.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(PrintsWorkspace.this, "prints_workspace");

        Spinner aspectRatioSpinner = (Spinner) findViewById(R.id.select_image_aspect_ratio);
        Spinner productSpinner = (Spinner) findViewById(R.id.select_product);
        LinearLayout myPhotosHolder = (LinearLayout) findViewById(R.id.top_thumbnails_container);
        ImageButton nextImageButton	=  (ImageButton) findViewById(R.id.workspace_button_next);
        View rightWorkSpace = findViewById(R.id.workspace_dummy);
		 View bottomContainer = findViewById(R.id.bottom_controls_dummy);

        sequence.setConfig(config);


        sequence.addSequenceItem(aspectRatioSpinner,
                getResources().getString(R.string.tablet_croping_aspect_ration), getResources().getString(R.string.first_time_tour_next));
        
        sequence.addSequenceItem(productSpinner,
                getResources().getString(R.string.tablet_croping_product_selection), getResources().getString(R.string.first_time_tour_next));
        sequence.addSequenceItem(bottomContainer,
                getResources().getString(R.string.tablet_croping_buttons_bottom_middle), getResources().getString(R.string.first_time_tour_next));

        sequence.addSequenceItem(rightWorkSpace,
                getResources().getString(R.string.tablet_croping_workspace), getResources().getString(R.string.first_time_tour_next));

        // Points at the first thumbnail present in the container when the tour is built, not at
        // the container itself.
        sequence.addSequenceItem(myPhotosHolder.getChildAt(0),
                getResources().getString(R.string.tablet_croping_image_selection_bar), getResources().getString(R.string.first_time_tour_next));
            
        // This is the last step, so it uses the "end" label instead of "next".
        sequence.addSequenceItem(nextImageButton,
                getResources().getString(R.string.tablet_croping_right_arrow), getResources().getString(R.string.first_time_tour_end));
               

        sequence.start();	
		
	}


	private void setupWorkspace() {

		mFragmentManager = getSupportFragmentManager();

		// Get reference to the left workspace, bottom controls and top thumbnail fragments
		mLeftWorkspaceFragment = (CoreWorkspaceFragment) mFragmentManager.findFragmentById(R.id.left_workspace);

		mWorkspaceBottomControlsFragment = (WorkspaceBottomControlsFragment) mFragmentManager.findFragmentById(R.id.workspace_bottom_controls);
		mWorkspaceTopThumbsFragment = (WorkspaceTopThumbsFragment) mFragmentManager.findFragmentById(R.id.workspace_top_thumbs);

		// The three fragments are shown in one transaction, and only when the left and bottom
		// fragments were found.
		if (mLeftWorkspaceFragment != null && mWorkspaceBottomControlsFragment != null) {
			// Fragments do exist -- make them visible.

			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

			fragmentTransaction.show(mLeftWorkspaceFragment);
			fragmentTransaction.show(mWorkspaceBottomControlsFragment);
			fragmentTransaction.show(mWorkspaceTopThumbsFragment);

			fragmentTransaction.commit();
		}
	}

	public void changeAllSizes() {


		// The album pages and mCroppedImages are matched by index. The loop runs over
		// mCroppedImages, so the album needs at least that many pages, or get(i) throws
		// IndexOutOfBoundsException.
		ArrayList<PhotoAlbumPage> printsAlbum = mWorkspaceTopThumbsFragment.getPrintsAlbum();

		if(printsAlbum.size() > 0) {

			for (int i = 0; i < mCroppedImages.size(); i++) {
				
				// Entries are set to "" rather than removed, so both lists keep their length and
				// their index pairing.
				mCroppedImages.set(i, ""); // clear the cropped images array
				// The page loses its DrawingPanel, while its paths and other settings are kept.
				printsAlbum.get(i).setmBackground(null);
				
			}
		}

	}

	@Override
	public void onClick(View v) {

		// Only the right workspace's buttons are handled here; other ids, including the left
		// workspace's, fall through to super.onClick.
		switch(v.getId()) {

		case R.id.rotate_workspace_right:
			rotateWorkspace(mRightWorkspaceFragment,mRightWorkspaceFragment.getmWorkspaceFrameRight(),-1); 
			break;
		case R.id.rotate_image_right:
			rotateBackgroundImage(mRightWorkspaceFragment, mRightWorkspaceFragment.getmWorkspaceFrameRight());
			break;
		case R.id.take_photo_right:
			// The number is the request code handed to takePictureIntent.
			takePictureIntent(4369);
			break;
		case R.id.workspace_button_clear_workspace_right:
			// The stored image path is cleared before the frame itself is cleared.
			mRightWorkspaceFragment.clearCurrentImagePath();
			clearWorkspace(mRightWorkspaceFragment.getmWorkspaceFrameRight());		
			break;
		default:

			super.onClick(v);
			break;

		}
	}

	/**
	 * Returns the fragment found in setupWorkspace, so it is null before onCreate has run.
	 */
	public Fragment getLeftWorkspaceFragment() {
		return mLeftWorkspaceFragment;
	}

}
