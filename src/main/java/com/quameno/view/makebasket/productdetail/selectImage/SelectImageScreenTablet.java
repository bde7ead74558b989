/*
 * Drives the tablet version of the image picker. It keeps selected paths, the folder being shown
 * and the listed file paths in a RetainObject that survives rotation. initData fills that object
 * from the ApplicationMgr singleton and the intent extras. onFileItemClick either opens a folder
 * or toggles an image's checkbox and its place in the selection. onNextButtonClick passes the
 * selection to AutoCollage or to handlePrints. In auto-collage mode, images already on the current
 * product count toward a product-specific maximum, the counter shows "count/max", and Next is
 * enabled only from 3 up to that maximum. The click and counter handlers call checkRetain before
 * using retainObject.
 */
package com.quameno.view.makebasket.productdetail.selectImage;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.ImageMgr;
import com.quameno.util.FileUtils;
import com.quameno.util.ImageUtils;
import com.quameno.util.Utils;
import com.quameno.view.customview.FileItem;
import com.quameno.view.makebasket.autocollage.AutoCollage;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.ephoto.photonew.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observer;

public class SelectImageScreenTablet extends SelectImageScreen implements Observer {

	@Override
	protected void initData() {
		
		ApplicationMgr appMgr = ApplicationMgr.getInstance();
		// init retain object
		retainObject = (RetainObject) getLastNonConfigurationInstance();
		if (retainObject == null) {
			retainObject = new RetainObject();
		}		
		if (retainObject.getSelectedImages() == null) {
			// The selection starts as a shallow copy of the app-wide selected paths. Toggling here
			// does not touch the singleton's list until Next writes it back in collage mode.
			retainObject.setSelectedImages((ArrayList<String>) appMgr.getSelectedImagesURL().clone());
			
			try {
				String sel=this.getIntent().getStringExtra("selectMode");
				// These select modes always start with an empty selection, whatever the singleton
				// already holds.
				if("gallery".equals(sel) || "fromsd".equals(sel)){
					retainObject.setSelectedImages(new ArrayList<String>());
				}
	            if("new_images_from_album".equals(sel)) {
	            	retainObject.setSelectedImages(new ArrayList<String>());
	            }
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				String sel=this.getIntent().getStringExtra("selectOption");
				// The first-use-from-albums option also clears the selection, even when the select
				// mode would have kept it.
				if("first_use_from_albums".equals(sel)) {
					retainObject.setSelectedImages(new ArrayList<String>());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (retainObject.getViewPath() == null) {
			retainObject.setViewPath(homeDir);
		}
		if (retainObject.getFileList() == null) {
			String type = getIntent().getStringExtra("categoryType");
			
			boolean isAlbum = false;
			try {
				String sel=this.getIntent().getStringExtra("selectOption");
				if("first_use_from_albums".equals(sel)){
					isAlbum = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// For the saveyourmemories category, the grid lists the app-wide selected paths when
			// there is no select mode, when the option is first_use_from_albums, or when the mode
			// is new_images_from_album. Every other case lists the entries of homeDir.
			if (type.equals("saveyourmemories") && (getIntent().getStringExtra("selectMode") == null || isAlbum==true
	            		|| getIntent().getStringExtra("selectMode").equals("new_images_from_album"))) {
	            retainObject.setFileList(appMgr.getSelectedImagesURL());
	        } else {
	        	retainObject.setFileList(getFilePaths(homeDir));
	        }
		}
		retainObject.setRotate(false);
		
		// The folder thumbnail is decoded at 150x150 only once and then reused while the field
		// stays set.
		if (folderImage == null) {
			folderImage = ImageUtils.getThumbnailFromResourceId(getResources(), R.drawable.others_folder, 150, 150);
		}
		
		configureSelectAllButtons();
		
		Utils.isSelectingForAutoCollage(this.getIntent().getExtras(),appMgr.getCurrentProduct());
	}
	
	@Override
	protected void onNextButtonClick() {
		removeDialog(0);
		checkRetain();
		try {
			// In collage mode, the selection goes to AutoCollage as the "images" extra, together
			// with all of this screen's extras. It is also stored in the singleton.
			boolean isSelectingForCollage = Utils.isSelectingForAutoCollage(this.getIntent().getExtras(),ApplicationMgr.getInstance().getCurrentProduct());
			if(isSelectingForCollage){
				
				ArrayList<String> images = (ArrayList<String>) retainObject.getSelectedImages().clone();
				Intent intent = new Intent(getApplicationContext(), AutoCollage.class);
				intent.putExtras(getIntent().getExtras());
				
				intent.putExtra("images", images);

				//save all paths of selected images to singleton
				ApplicationMgr.getInstance().setSelectedImagesURL(retainObject.getSelectedImages());
				startActivity(intent);
			} else if (retainObject.getSelectedImages() != null && !retainObject.getSelectedImages().isEmpty()) {
				ArrayList<String> images = (ArrayList<String>) retainObject.getSelectedImages().clone();
				this.handlePrints(images);
			}
		} catch (Exception e) {
			Log.d("SelectImageScreen", e.toString());
		}
	}
	
	@Override
	protected void onFileItemClick(final View v, int position) {
		checkRetain();
		
		// position indexes the current file list, so the list and the adapter must stay in step.
		// That is why every list change below ends with notifyDataSetChanged.
		File file = new File(retainObject.getFileList().get(position));
		try {
			if (file.isDirectory()) {
				Log.d("album", file.getName() + " is directory.");
				
				//prepare to show the contents of the directory
				retainObject.setViewPath(file);
				// Scrolling back to the top is posted so that it runs after the click handling,
				// once the new folder's list is in place.
				gridview.post(new Runnable() {
					public void run() {
						gridview.setSelection(0);
					}
				});
			
				String sMode="";
				try {
					sMode=this.getIntent().getStringExtra("selectMode");
					this.getIntent().getStringExtra("categoryType");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Gallery mode lists only images via getImgPaths. Other modes list every path in
				// the folder.
				if("gallery".equals(sMode)){
					retainObject.setFileList(this.getImgPaths(retainObject.getViewPath()));
				}else{
					retainObject.setFileList(this.getFilePaths(retainObject.getViewPath()));
				} 
				
				checkParentFolder(file);
				// For saveyourmemories, gallery mode re-lists all paths and selects every image,
				// while new_images_from_album lists images and selects only new ones. A missing
				// extra throws a NullPointerException inside this block, and it is swallowed, so
				// neither branch runs.
				try {
					String oCategory = this.getIntent().getStringExtra("categoryType");
					if (oCategory.equals("saveyourmemories") && this.getIntent().getStringExtra("selectMode").equals("gallery")) {
						retainObject.setFileList(this.getFilePaths(retainObject.getViewPath()));
						this.selectAllImages();
			        } else if(oCategory.equals("saveyourmemories") && this.getIntent().getStringExtra("selectMode").equals("new_images_from_album")) {
			        	retainObject.setFileList(this.getImgPaths(retainObject.getViewPath()));
			        	this.selectNewImagesInAlbum();
			        }
				}catch(Exception ex2){}
				
				try {
					String oCategory = this.getIntent().getStringExtra("categoryType");
					String oOption = this.getIntent().getStringExtra("selectOption");
					// First-use-from-albums also re-lists the folder and selects everything. As
					// above, a missing extra simply skips this.
					if(oCategory.equals("saveyourmemories") && oOption.equals("first_use_from_albums")) {
			        	retainObject.setFileList(this.getFilePaths(retainObject.getViewPath()));
			        	this.selectAllImages();
			        }
					
				}catch(Exception ex2){}
				
				adapter.notifyDataSetChanged();
			} else {
				//get the state of the image
				
				if (ImageMgr.getInstance().getDataByPath(file.getPath()).getStatus().equals("loading")
						|| ImageMgr.getInstance().getDataByPath(file.getPath()).getStatus().equals("load fail"))
					return;

				// if file is an image file
				// when a file is selected, the checkbox become visible, and add
				// this file to selectedImages list

				FileItem fi = (FileItem) v.getTag();
				
				boolean isSelectingForCollage = Utils.isSelectingForAutoCollage(this.getIntent().getExtras(),ApplicationMgr.getInstance().getCurrentProduct());
				if(isSelectingForCollage){
					
					int maxImageCount = Utils.getMaxCollageImageNumberByProductName(ApplicationMgr.getInstance().getCurrentProduct(),this);
					int pageImageCount = ApplicationMgr.getInstance().getCurrentProduct().getImages().size();
					// An image is added only if it is unchecked and the total stays below the
					// maximum. Example: max 10, 4 page images and 6 selected gives 6+4=10, which
					// is not below 10, so a click on an unchecked image falls into the else branch
					// and leaves it unchecked.
					if(fi.getCheckBox().getVisibility() == View.INVISIBLE 
							&& retainObject.getSelectedImages().size() + pageImageCount < maxImageCount){
						fi.getCheckBox().setVisibility(View.VISIBLE);
						retainObject.getSelectedImages().add(file.toString());
					} else {
						fi.getCheckBox().setVisibility(View.INVISIBLE);
						retainObject.getSelectedImages().remove(file.toString());
					}
					int selectedImages = retainObject.getSelectedImages().size() + pageImageCount;
					
					Log.v("selectedImages", "" + selectedImages);
					
					
					// Example: 1 page image plus 2 selected gives 3, which enables Next. Dropping
					// to 2, or going above the maximum, disables it.
					if(selectedImages >= 3 && selectedImages <= maxImageCount){
						mNextButton.setEnabled(true);
						Log.v("mNextButton","mNextButton.setEnabled(true)");
					}else{
						mNextButton.setEnabled(false);
						Log.v("mNextButton","mNextButton.setEnabled(false)");
					}
					updateCounterText(selectedImages +"/"+ maxImageCount);
					
				}else{
					// When the screen is picking one image for a template in the workspace, the
					// tapped path is returned to the caller as "subimage_path" with RESULT_OK and
					// the screen closes. The intent only carries the result data.
					if (getIntent().getExtras().getBoolean("returnToWorkspace", false) && getIntent().getExtras().getBoolean("isTemplate",false)) {

						Intent intent = new Intent(getApplicationContext(), ImageWorkspace.class);
						intent.putExtras(this.getIntent().getExtras());

						intent.putExtra("subimage_path", file.toString());
						this.setResult(Activity.RESULT_OK, intent);
						this.finish();

					} else {
						// Without collage mode there is no cap: each tap flips the checkbox and
						// adds or removes the path.
						if (fi.getCheckBox().getVisibility() == View.INVISIBLE) {
							fi.getCheckBox().setVisibility(View.VISIBLE);
							retainObject.getSelectedImages().add(file.toString());
						} else {
							fi.getCheckBox().setVisibility(View.INVISIBLE);
							retainObject.getSelectedImages().remove(file.toString());
						}
					}
				}
			}
			// The select-all bar is re-evaluated after each successful click, because the listed
			// folder may have changed.
			configureSelectAllButtons();
		} catch (Exception ex) {
		}
	}
	

	@Override
	protected void configureSelectAllButtons(){

		// categoriesNum is read with a default of 0. Only the value 110 sets up the select-all bar
		// and its labels.
		int id = this.getIntent().getExtras().getInt("categoriesNum");

		Button selectAllButton = (Button)  findViewById(R.id.button_select_all);
		Button selectNewButton = (Button) findViewById(R.id.button_deselect_all);
		if (id == 110) {

			Iterator<String> iterator = retainObject.getFileList().listIterator();

			// The bar stays GONE unless at least one listed entry is not a directory. For example,
			// a list made only of subfolders hides it.
			int isdir = View.GONE;

			while ( iterator.hasNext()) {
				if(!FileUtils.isDirectory(iterator.next()))
					isdir = View.VISIBLE;
			}

			selectBtnView.setVisibility(isdir);

			selectAllButton.setText(getString(R.string.common_button_selectall));
			selectNewButton.setText(getString(R.string.common_button_deselectall));

			Button selectnewImg = ((Button) findViewById(R.id.button_select_new));
			selectnewImg.setText(getString(R.string.common_button_selectnew));
		}

		//in autoCollage dont select all images
		if (Utils.isSelectingForAutoCollage(this.getIntent().getExtras(),ApplicationMgr.getInstance().getCurrentProduct())) {
			// Both bulk-selection buttons are hidden in collage mode, even after the 110 branch
			// above has made the bar visible.
			selectAllButton.setVisibility(View.GONE);
			selectNewButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void configureCounterText(){
		checkRetain();
		mCounterText = ((TextView)findViewById(R.id.textView_counter));
		
		boolean isSelectingForCollage = Utils.isSelectingForAutoCollage(this.getIntent().getExtras(),ApplicationMgr.getInstance().getCurrentProduct());
		if(isSelectingForCollage){
			Log.v("Collage", "counter should be visible");
			
			int maxImageCount = Utils.getMaxCollageImageNumberByProductName(ApplicationMgr.getInstance().getCurrentProduct(),this);
			int pageImageCount = ApplicationMgr.getInstance().getCurrentProduct().getImages().size();
			// The counter adds the current selection to the images already on the product.
			// retainObject and its list are null-checked because this can run before they are
			// filled.
			if(retainObject!=null && retainObject.getSelectedImages()!=null){
				pageImageCount += retainObject.getSelectedImages().size();
			}
			updateCounterText(pageImageCount +"/"+ maxImageCount); 

			// This uses the same 3-to-maximum rule as the click handler, so Next starts in the
			// right state.
			if(pageImageCount >= 3 && pageImageCount <= maxImageCount){
				mNextButton.setEnabled(true);
				Log.v("mNextButton","mNextButton.setEnabled(true)");
			}else{
				mNextButton.setEnabled(false);
				Log.v("mNextButton","mNextButton.setEnabled(false)");
			}
			
			mCounterText.setVisibility(View.VISIBLE);
		}
	}

}
