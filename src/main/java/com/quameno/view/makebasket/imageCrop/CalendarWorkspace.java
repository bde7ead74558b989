/*
 * Runs the calendar editing screen: a workspace built by its parent class plus a strip of top page
 * thumbnails, a left workspace fragment and bottom controls. onCreate lays out the screen and
 * creates the business object before it resolves the product and fragments, since the product
 * lookup goes through getBusinessClass. Dropping a thumbnail onto another swaps both the album
 * pages and their thumbnail bitmaps, then rebuilds the selected page in the workspace.
 * exportCalendar checks that the expected number of pages have export files and hands them to the
 * basket as a cover and numbered inside pages.
 */
package com.quameno.view.makebasket.imageCrop;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.FileUtils;
import com.quameno.util.Utils;
import com.quameno.view.makebasket.basket.BasketScreenPhone;
import com.quameno.view.makebasket.basket.BasketScreenTablet;
import com.ephoto.photonew.R;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

public class CalendarWorkspace extends ImageWorkspace implements View.OnClickListener, View.OnDragListener {
	/**
	 * Same fragment as mTopThumbsFragment, cast to the calendar type in setUpCalendarWorkspace;
	 * null until then.
	 */
	private CalendarTopThumbsFragment mCalendarTopThumbsFragment;
	private Fragment mTopThumbsFragment;
	private BussinessClass mBusinessClass;
	/**
	 * Copy of the inherited bottom-controls fragment, used to decide whether the fragments are
	 * shown together.
	 */
	private Fragment _mWorkspaceBottomControlsFragment;
	private CoreWorkspaceFragment mLeftWorkspaceFragment;
	private ImageView mBasketImageView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.calendar_workspace_container);
		setUpWorkspace();
		setUpViews();
		Log.d("CalendarWorkspace", "ONCREATE");
		// Created before setUpCalendarWorkspace because that method finds the product through
		// getBusinessClass, which returns this field.
		mBusinessClass = new BussinessClass(this);
		this.setUpCalendarWorkspace();
		
		mBasketImageView = (ImageView) findViewById(R.id.title_bar_basket);
		mBasketImageView.setOnClickListener(mBasketClickLIstener);
		
	}

	
	
	private void setUpCalendarWorkspace() {
	
		// The intent must carry extras; the product found for productId becomes mCurrentProduct
		// for the rest of the screen.
		int selectedProductId = getIntent().getExtras().getInt("productId");
		mCurrentProduct = getBusinessClass().getProductById(selectedProductId);
		
		FragmentManager fm = getSupportFragmentManager();
		this.mTopThumbsFragment = fm.findFragmentById(R.id.workspace_top_thumbs);
		mLeftWorkspaceFragment = (CoreWorkspaceFragment) fm.findFragmentById(R.id.left_workspace);
		_mWorkspaceBottomControlsFragment = mWorkspaceBottomControlsFragment;
		
		// The three fragments are shown in one transaction only when both the left workspace and
		// the bottom controls exist; the top thumbs fragment is not checked.
		if (mLeftWorkspaceFragment != null
				&& _mWorkspaceBottomControlsFragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.show(mLeftWorkspaceFragment);
			ft.show(mTopThumbsFragment);
			ft.show(_mWorkspaceBottomControlsFragment);
			ft.commit();
		}
		this.mCalendarTopThumbsFragment = (CalendarTopThumbsFragment) this.mTopThumbsFragment;
		showFirstTour();
		
	}
	
	private void showFirstTour() {
		ShowcaseConfig config = new ShowcaseConfig();
		config.setDelay(200); // delay between each showcase view

		// The sequence id names this tour to the showcase library; items appear in the order they
		// are added below.
		MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "calendar_workspace");

		sequence.setConfig(config);

		View mWorkspaceView = findViewById(R.id.workspace_dummy);
		View mImagesBarView = findViewById(R.id.image_select_dummy);
		View mTopThumbsView = findViewById(R.id.dummy_top_thumb);
		Button mAlbumSelectButton = (Button) findViewById(R.id.workspace_button_album_select);
		ImageButton mAutofillButton = (ImageButton) findViewById(R.id.workspace_button_autofill);
		View mToolsMenuView  = findViewById(R.id.bottom_controls_dummy);
		ImageButton mNextButton = (ImageButton) findViewById(R.id.workspace_button_next);
		
		sequence.addSequenceItem(mTopThumbsView, getResources().getString(R.string.tablet_calendar_editor_page_selection), getResources().getString(R.string.first_time_tour_next));
		sequence.addSequenceItem(mWorkspaceView, getResources().getString(R.string.tablet_calendar_workspace), getResources().getString(R.string.first_time_tour_next));
		sequence.addSequenceItem(mAlbumSelectButton, getResources().getString(R.string.tablet_calendar_album_selection), getResources().getString(R.string.first_time_tour_next));
		sequence.addSequenceItem(mImagesBarView, getResources().getString(R.string.tablet_calendar_images_bar), getResources().getString(R.string.first_time_tour_next));
		sequence.addSequenceItem(mAutofillButton, getResources().getString(R.string.tablet_photobook_autofill), getResources().getString(R.string.first_time_tour_next));
		// The rectangle sized to the tools menu view is set just before that item is added, and a
		// new config follows so later items do not keep it.
		config.setShape(new RectangleShape(mToolsMenuView.getWidth(), mToolsMenuView.getHeight()));
		sequence.setConfig(config);
		sequence.addSequenceItem(mToolsMenuView, getResources().getString(R.string.tablet_calendar_tools_menu), getResources().getString(R.string.first_time_tour_next));
		
		ShowcaseConfig config2 = new ShowcaseConfig(); // used to reset the shape configuration
		config2.setDelay(200);
		sequence.setConfig(config2);
		sequence.addSequenceItem(mNextButton, getResources().getString(R.string.tablet_calendar_bottom_right_arrow), getResources().getString(R.string.first_time_tour_end));
		
		sequence.start();
	}



	View.OnClickListener mBasketClickLIstener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The categoriesNum extra is passed on unchanged, and a tablet check picks which
			// basket screen opens.
			int categoriesNum = getIntent().getExtras().getInt("categoriesNum");
			Intent i = null;
			if (Utils.isTablet(CalendarWorkspace.this)) {
				i = new Intent(CalendarWorkspace.this, BasketScreenTablet.class);
			} else {
				i = new Intent(CalendarWorkspace.this, BasketScreenPhone.class);
			}
			
			i.putExtra("categoriesNum", categoriesNum);
			startActivity(i);
			
		}
	};

	@Override
	public BussinessClass getBusinessClass() {
		return mBusinessClass;
	}

	/**
	 * Acts only on ACTION_DROP and returns true for every event, which keeps the view receiving
	 * the rest of the drag.
	 */
	@Override
	public boolean onDrag(View v, DragEvent event) {
		// Here is where we check to see if the item has been dropped on this new location.
	    if(event.getAction() == DragEvent.ACTION_DROP) {

	        //Obtain the ClipData.
	        ClipData.Item item = event.getClipData().getItemAt(0);
	        
	        int draggedIndex = -1;
	        int dropIndex = -1;
	        
	        
	        try {
	        	// The clip text holds the dragged thumbnail's index; if it is not a number the
	        	// exception is swallowed, draggedIndex stays -1 and the drop is ignored.
	        	draggedIndex = Integer.parseInt(item.getText().toString());
	        	
	        } catch (Exception e) {
	        	
	        }
	        
	        if (draggedIndex != -1) {
	        	LinearLayout mThumbsIndexesView = (LinearLayout) v.getParent();
		        dropIndex = mThumbsIndexesView.indexOfChild(v);
		        dropIndex = dropIndex - 1; //we need to substract 1 because titlePage is always on the first page
		        
		        // Both indexes shift by one into album positions. Example: clip text "2" dropped
		        // on the child at index 4 gives draggedIndex 2 and dropIndex 3, so album pages 3
		        // and 4 are swapped.
		        int swappingPageA = draggedIndex+1;
		        int swappingPageB = dropIndex+1;
		        
		        //update the mPhotoAlbum bitmaps array
		        PhotoAlbumPage originalPageA = mCalendarTopThumbsFragment.getmPhotoAlbum().get(swappingPageA);
		        mCalendarTopThumbsFragment.getmPhotoAlbum().set(swappingPageA, mCalendarTopThumbsFragment.getmPhotoAlbum().get(swappingPageB));
		        mCalendarTopThumbsFragment.getmPhotoAlbum().set(swappingPageB, originalPageA);
		        
		        ImageView thumbA = mCalendarTopThumbsFragment.getTopThumbnailImageViewAt(swappingPageA);
		        ImageView thumbB = mCalendarTopThumbsFragment.getTopThumbnailImageViewAt(swappingPageB);
		        
		        Bitmap bitmapA = null;
		        Bitmap bitmapB = null;
		        
		        // A thumbnail whose drawable is null or not a BitmapDrawable leaves its bitmap
		        // null after the stack trace, and that null is then set on the other thumbnail.
		        try {
		        	bitmapA = ((BitmapDrawable) thumbA.getDrawable()).getBitmap();
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		        try {
		        	bitmapB = ((BitmapDrawable) thumbB.getDrawable()).getBitmap();
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		        
		        //Swap the thumbs images
		        mCalendarTopThumbsFragment.setPhotobookThumbnailImageBitmap(swappingPageA, bitmapB);
		        mCalendarTopThumbsFragment.setPhotobookThumbnailImageBitmap(swappingPageB, bitmapA);
		        
		        FrameLayout mFrame = mCalendarTopThumbsFragment.getWorkspace();
		        // The selected index is kept, so after the swap the workspace shows whichever page
		        // now sits at that position.
		        int mSelectedPageBeforeUpdate = CalendarTopThumbsFragment.getSelectedPage(); //save the index of the selected page
		        
		        //We have to remove all the views of the workspace before restoring a new PhotoAlbumPage
		        Utils.removeAllViews(mFrame);
				// Reset together with the emptied frame so the restored page starts counting
				// effects from zero.
				mEffectsCount = 0;
		        mCalendarTopThumbsFragment.restorePhotoAlbumPage(mCalendarTopThumbsFragment.getmPhotoAlbum().get(mSelectedPageBeforeUpdate), mFrame);
		        PhotoAlbumPage mCurrentPhotoAlbumPage = mCalendarTopThumbsFragment.getmPhotoAlbum().get(mSelectedPageBeforeUpdate);
		        ((CoreWorkspaceFragment)this.getLeftWorkspaceFragment()).refreshCropQualityIndex("file:///" + mCurrentPhotoAlbumPage.getOriginalImagePath(), mFrame);
		        
		        
				//BottomControlsFragment refresh its views completely
				WorkspaceBottomControlsFragment bottomWorkspaceFragment = this.getBottomWorkspaceRef();
				// The add-frame button is recomputed for the page now shown in the workspace.
				if (bottomWorkspaceFragment.shouldShowAddFrameButton()) {
					bottomWorkspaceFragment.showAddFrameButton();
				} else {
					bottomWorkspaceFragment.hideAddFrameButton();
				}
		        
	        }
	        
	    }
	    return true;
	}

	@Override
	protected void hideQualityBar() {
		// The quality indicator is the first child of the quality_bar layout; INVISIBLE keeps its
		// space so the layout does not shift.
		QualityIndicator qualityIndicatorView = (QualityIndicator) ((LinearLayout) findViewById(R.id.quality_bar)).getChildAt(0);
		qualityIndicatorView.setVisibility(View.INVISIBLE);
	}


	protected void showQualityBar() {
		QualityIndicator qualityIndicatorView = (QualityIndicator) ((LinearLayout) findViewById(R.id.quality_bar)).getChildAt(0);
		qualityIndicatorView.setVisibility(View.VISIBLE);
		
	}


	public Fragment getLeftWorkspaceFragment() {
		return mLeftWorkspaceFragment;
	}
	
	public WorkspaceBottomControlsFragment getBottomWorkspaceRef() {
		// Returns the inherited bottom controls field, not the copy kept in
		// _mWorkspaceBottomControlsFragment.
		return mWorkspaceBottomControlsFragment;
	}
	
	public CalendarTopThumbsFragment getTopWorkspaceRef() {
		return this.mCalendarTopThumbsFragment;
	}
	
	public void exportCalendar() {
        ArrayList<PhotoAlbumPage> photoAlbum = mCalendarTopThumbsFragment.getmPhotoAlbum();
        //Validate export each page 
        for (int i = 0 ; i < photoAlbum.size(); i++) {
        	// Logging only; the completeness check below counts the pages again itself.
        	if (photoAlbum.get(i).getmExportedFilepath() != null && !photoAlbum.get(i).getmExportedFilepath().isEmpty()) {
        		Log.w("export", "page: " + i + " has been exported");
        	} else {
 	        	Log.e("export", "page: " + i + " has NOT been exported");       		
        	}
        }
        //Check if we still have empty pages (not exported) before sending to basket, publishing, etc
        if (! this.albumIsComplete(photoAlbum)) {
            // Shown when the count of exported pages differs from the expected count, quoting the
            // product's real page count.
            Utils.showAlert(getString(R.string.makebasket_pageoverview_alertbeforenumber) + " " + this.getSelectedProduct().getRealPages() + " " + getString(R.string.makebasket_pageoverview_alertafternumber), this.getApplicationContext(), this);		
        } else {
        	//All pages exported -> send to basket
            ArrayList<EcceImage> ecceimages = new ArrayList<EcceImage>();
            int iterator = 0; //counter
            int numberOfInsidePages = 1;
            for (PhotoAlbumPage page : photoAlbum) {
            	
               EcceImage img = new EcceImage();
               String exportedFilePath = page.getmExportedFilepath();
               // Pages with no export path, or the text "null" as the path, are skipped and get no
               // role.
               if (exportedFilePath != null && !exportedFilePath.equalsIgnoreCase("null")) {
            	   img.setFilepath(exportedFilePath);
                   img.setFilename(FileUtils.getFileName(exportedFilePath));
                   //First photoAlbum image is the frontCover if has cover
                   if (iterator == 0 && Utils.calendarHasFrontCover(this.getSelectedProduct())) {
                	   // iterator counts every page, skipped ones too, so only album position 0
                	   // can become the front cover. Example with a cover and three exported
                	   // pages: cover_front, insertpage_1, insertpage_2; without a cover:
                	   // insertpage_1 to insertpage_3.
                	   img.setRole("cover_front");
	               } else {
	            	   img.setRole("insertpage_" + numberOfInsidePages);
	                   numberOfInsidePages++;
	               }
                   ecceimages.add(img);
               }
               iterator++;
            }
            ApplicationMgr.getInstance().getCurrentProduct().setImages(ecceimages); //  We pass the images to the basket so they are displayed
            // The basket opens on the tablet screen here whatever the device, with categoriesNum
            // fixed at 111.
            Intent i = new Intent(getApplicationContext(), BasketScreenTablet.class);
            i.putExtra("categoriesNum", 111);
            startActivity(i);        	
        }
	}
	
	/**
	 * Counts non-null pages with a non-empty export path and compares that count with the current
	 * product's real pages, plus one when the calendar has a front cover. Example: 12 real pages
	 * with a cover need exactly 13 exported pages; 14 also fails.
	 */
	private boolean albumIsComplete(ArrayList<PhotoAlbumPage> photoAlbum) {
		int sinceWeHaveTitlePagesInTheArray = 0;
        for (int i = 0 ; i < photoAlbum.size(); i++) {
           PhotoAlbumPage page = photoAlbum.get(i);
           if (page != null && page.getmExportedFilepath() != null && ! page.getmExportedFilepath().isEmpty()) {
                sinceWeHaveTitlePagesInTheArray++;
           }
       }
       Product currentProduct = ApplicationMgr.getInstance().getCurrentProduct();
       if (Utils.calendarHasFrontCover(currentProduct)) {
    	   return (sinceWeHaveTitlePagesInTheArray == currentProduct.getRealPages() + 1);
       }
       return (sinceWeHaveTitlePagesInTheArray == currentProduct.getRealPages());
	}

	public void autoFillCalendar() {
		// Delegates to the top thumbs fragment, so setUpCalendarWorkspace must have run first.
		this.mCalendarTopThumbsFragment.autoFill();
	}


}
