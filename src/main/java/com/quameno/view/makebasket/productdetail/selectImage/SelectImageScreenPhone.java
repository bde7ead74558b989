/*
 * Phone picker that browses folders and builds a list of chosen image paths, then hands that list
 * on. initData restores the RetainObject kept across orientation changes, or starts a new one, and
 * fills in its selected paths, current folder and file list from intent extras and the
 * application-wide selection. onFileItemClick either opens a folder or applies one of several tap
 * rules chosen by categoriesNum and other extras: a capped toggle, an uncapped toggle, a collage
 * toggle, or an immediate return or launch. onNextButtonClick copies the selection and sends it to
 * the print handler, ImageWorkspace or AutoCollage. configureCounterText and
 * configureSelectAllButtons keep the counter, the Next button and the select bar in step with the
 * same limits.
 */
package com.quameno.view.makebasket.productdetail.selectImage;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.ImageMgr;
import com.quameno.bussinesslayer.Product;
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

public class SelectImageScreenPhone extends SelectImageScreen implements
		Observer {

	// =======================================================================
	// Constant
	// =======================================================================

	private final static String PAGEOVERVIEW_MODE = "pageOverviewMode";

	// =======================================================================
	// Fields
	// =======================================================================

	private boolean isCalledFromPageOverView;

	// =======================================================================
	// Get initial data here
	// =======================================================================
	@Override
	protected void initData() {
		ApplicationMgr.getInstance();
		// Retain object in orientation change
		retainObject = (RetainObject) getLastNonConfigurationInstance();
		if (retainObject == null) {
			retainObject = new RetainObject();
		}

		isCalledFromPageOverView = getIntent().getBooleanExtra(
				PAGEOVERVIEW_MODE, false);

		// The selection is seeded only when none was retained, so a rotation keeps the user's
		// picks.
		if (retainObject.getSelectedImages() == null) {

			retainObject.setSelectedImages(new ArrayList<String>());

			if (isCalledFromPageOverView) {
				retainObject.setSelectedImages(new ArrayList<String>());
			} else {
				// A clone, so taps on this screen leave the application list unchanged until Next
				// writes the selection back with setSelectedImagesURL.
				retainObject.setSelectedImages((ArrayList<String>) ApplicationMgr
						.getInstance().getSelectedImagesURL().clone());
			}

			// [FROM_GALLERY] select new images from latest album
			try {
				String selectMode = getIntent().getStringExtra("selectMode");
				Log.d("selectMode", selectMode);
				// Modes new_images_from_album, gallery and fromsd all start from an empty
				// selection, overriding the clone above.
				if ("new_images_from_album".equals(selectMode)) {
					retainObject.setSelectedImages(new ArrayList<String>());
				}
				// [FROM_GALLERY] Select From Folder
				if ("gallery".equals(selectMode)) {
					retainObject.setSelectedImages(new ArrayList<String>());
				}
				// saveyourmemories + fromsd
				if ("fromsd".equals(selectMode)) {
					retainObject.setSelectedImages(new ArrayList<String>());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// first use from albums
			try {
				String selectOption = getIntent()
						.getStringExtra("selectOption");
				// First use from albums also starts empty.
				if ("first_use_from_albums".equals(selectOption)) {
					retainObject.setSelectedImages(new ArrayList<String>());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Browsing starts at homeDir unless a folder was retained.
		if (retainObject.getViewPath() == null) {
			retainObject.setViewPath(homeDir);
		}

		if (retainObject.getFileList() == null) {
			String catalogName = getIntent().getStringExtra("categoryType");

			boolean isFirstUse = false;
			try {
				isFirstUse = "first_use_from_albums".equals(getIntent()
						.getStringExtra("selectOption"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// For saveyourmemories outside page overview, with no selectMode, first use, or
			// new_images_from_album, the grid lists the application's selected URLs as they are;
			// every other case lists homeDir.
			if (!isCalledFromPageOverView && catalogName.equals("saveyourmemories")
					&& (getIntent().getStringExtra("selectMode") == null
							|| isFirstUse || getIntent().getStringExtra(
							"selectMode").equals("new_images_from_album"))) {
				retainObject.setFileList(ApplicationMgr.getInstance()
						.getSelectedImagesURL());
			} else {
				retainObject.setFileList(getFilePaths(homeDir));
			}
		}
		// The rotate flag is cleared on every init.
		retainObject.setRotate(false);

		// The folder icon is decoded once at 150 by 150 and reused while the field holds it.
		if (folderImage == null) {
			folderImage = ImageUtils.getThumbnailFromResourceId(getResources(),
					R.drawable.others_folder, 150, 150);
		}
		// Must follow the file-list setup, since it scans that list for non-folder entries.
		configureSelectAllButtons();

		Product currentProduct = ApplicationMgr.getInstance()
				.getCurrentProduct();

		Utils.isSelectingForAutoCollage(getIntent().getExtras(), currentProduct);
	}

	// =======================================================================
	// On next button click
	// =======================================================================
	@Override
	protected void onNextButtonClick() {
		
		// Dialog id 0 is removed before leaving.
		removeDialog(0);
		checkRetain();
		// With nothing selected, Next does nothing.
		if (retainObject.getSelectedImages() == null
				|| retainObject.getSelectedImages().isEmpty()) {
			
		} else {
			// The next screen gets a copy, so later changes to retainObject do not reach it.
			ArrayList<String> selectedImages = (ArrayList<String>) retainObject
					.getSelectedImages().clone();
			

			// collage prints
			if (getIntent().getExtras().getInt("categoriesNum") == 110) {

				handlePrints(selectedImages);
			}
			// regular
			else {
				Log.w("arcmenu", "setting result!");
				Intent intent = new Intent(getApplicationContext(),
						ImageWorkspace.class);

				intent.putExtras(getIntent().getExtras());
				intent.putExtra("images", selectedImages);

				// When returnToWorkspace is set, the result goes to the parent activity if there
				// is one, and the screen closes.
				if (getIntent().getExtras().getBoolean("returnToWorkspace",
						false)) {
				
					Log.w("arcmenu", "setting result!");
					if (getParent() == null)
						setResult(RESULT_OK, intent);
					else
						getParent().setResult(RESULT_OK, intent);
					finish();
				} else {
					if (isCalledFromPageOverView) {
						Log.e("arcmenu", "isCalledFromPageOverView");
						ApplicationMgr.getInstance().setSelectedImagesURL(
								retainObject.getSelectedImages());
						startActivity(intent);
						finish();
					} else {

						// auto collage handler
						Product currentProduct = ApplicationMgr.getInstance()
								.getCurrentProduct();

						boolean isSelecting = Utils.isSelectingForAutoCollage(
								getIntent().getExtras(), currentProduct);
						// The auto-collage path starts AutoCollage without finish(), so this
						// screen stays on the back stack; the other paths finish.
						if (isSelecting) {
					
							Intent goToCollage = new Intent(
									getApplicationContext(),
									AutoCollage.class);
							goToCollage.putExtras(getIntent().getExtras());
							goToCollage.putExtra("images", selectedImages);
							ApplicationMgr.getInstance().setSelectedImagesURL(
									retainObject.getSelectedImages());
							startActivity(goToCollage);
						} else {
							Log.e("arcmenu", "else");
							ApplicationMgr.getInstance().setSelectedImagesURL(
									retainObject.getSelectedImages());
							startActivity(intent);
							finish();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onFileItemClick(View view, int position) {
		checkRetain();
		// Position indexes the retained file list, the same list the adapter's paths come from.
		File file = new File(retainObject.getFileList().get(position));

		try {
			// On folder select
			if (file.isDirectory()) {
				// Load list file of folder
				retainObject.setViewPath(file);
				String selectMode = "";
				// Posted so the scroll to the top runs after the grid has processed the new
				// folder.
				gridview.post(new Runnable() {
					@Override
					public void run() {
						
						gridview.setSelection(0);
						
					}
				});

				try {
					selectMode = getIntent().getStringExtra("selectMode");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Gallery mode lists only images through getImgPaths; other modes list every entry
				// through getFilePaths.
				if ("gallery".equals(selectMode)) {

					retainObject.setFileList(getImgPaths(retainObject
							.getViewPath()));

				} else {

					retainObject.setFileList(getFilePaths(retainObject
							.getViewPath()));

				}

				// Check parent folder
				checkParentFolder(file);

				try {
					// [FROM_GALLERY] select images from latest album
					String catalogName = getIntent()
							.getStringExtra("categoryType");

					// For saveyourmemories, gallery mode relists all entries and selects all
					// images, while new_images_from_album lists images and selects the new ones; a
					// missing extra throws, and the catch skips this step.
					if (catalogName.equals("saveyourmemories")
							&& getIntent().getStringExtra("selectMode").equals(
									"gallery")) {
						retainObject.setFileList(getFilePaths(retainObject
								.getViewPath()));
						selectAllImages();
					} else if (catalogName.equals("saveyourmemories")
							&& getIntent().getStringExtra("selectMode").equals(
									"new_images_from_album")) {
						retainObject.setFileList(getImgPaths(retainObject
								.getViewPath()));
						selectNewImagesInAlbum();
					}

				} catch (Exception ex) {
				}

				// saveyourmemories + fromalbum : saveyourmemories@first use
				// from albums
				try {
					// select all
					if (getIntent().getStringExtra("categoryType").equals(
							"saveyourmemories")
							&& getIntent().getStringExtra("selectOption")
									.equals("first_use_from_albums")) {
						retainObject.setFileList(getFilePaths(retainObject
								.getViewPath()));
						selectAllImages();
					}
				} catch (Exception ex) {
				}

				// Called once, after the last replacement of the file list.
				adapter.notifyDataSetChanged();

			} // on image file select
			else {
				// Taps on images that ImageMgr reports as loading or load fail are ignored.
				if (ImageMgr.getInstance().getDataByPath(file.getPath())
						.getStatus().equals("loading")
						|| ImageMgr.getInstance().getDataByPath(file.getPath())
								.getStatus().equals("load fail"))
					return;
				int categoryID = getIntent().getExtras().getInt("categoriesNum");

				// Capped toggle, unless returnToWorkspace is set. The limit is the real page
				// count, plus one when the calendar has a front cover, and it counts product
				// images with a non-empty file path. Example: 12 pages plus a cover gives 13; with
				// 5 filled and 7 selected, 12 < 13 so a tap adds; with 8 selected, an unchecked
				// tap falls to the else branch and removes nothing.
				if ((categoryID == 113
						|| categoryID == 111
						|| isCalledFromPageOverView)
						&& !getIntent().getExtras().getBoolean(
								"returnToWorkspace", false)) {
					if (isCalledFromPageOverView) {
						getIntent().getExtras().getInt("imgpos");
					}

					Product currentProduct = ApplicationMgr.getInstance()
							.getCurrentProduct();

					int maxamount = currentProduct.getRealPages();

					if (Utils.calendarHasFrontCover(currentProduct)) {
						maxamount += 1;
					}
					Log.w("selection", "current product is: "
							+ currentProduct.getDisplayName());

					int currentTotalImage = 0;
					for (int i = 0; i < currentProduct.getImages().size(); i++) {
						if (currentProduct.getImages().get(i).getFilepath() != null
								&& !"".equals(currentProduct.getImages().get(i)
										.getFilepath()))
							currentTotalImage++;
					}

					Log.e("selection", "totalImage: " + maxamount);
					Log.e("selection", "currentTotalImage: "
							+ currentTotalImage);

					for (String i : retainObject.getSelectedImages()) {
						Log.w("imgs", "i: " + i);
					}

					// The FileItem holder was set as the tag by FolderViewAdapter.
					FileItem fileItem = (FileItem) view.getTag();

					if (fileItem.getCheckBox().getVisibility() == View.INVISIBLE
							&& (retainObject.getSelectedImages().size() + currentTotalImage) < maxamount) {
						fileItem.getCheckBox().setVisibility(View.VISIBLE);
						retainObject.getSelectedImages()
								.add(file.toString());
					} else {
						fileItem.getCheckBox()
								.setVisibility(View.INVISIBLE);
						retainObject.getSelectedImages().remove(
								file.toString());
					}

					// Shows filled plus selected over the maximum, as in "12/13".
					updateCounterText(retainObject.getSelectedImages().size()
							+ currentTotalImage + "/" + maxamount);

				} // prints
				else if (categoryID == 110)// prints
				{
					// Category 110 toggles with no limit.
					FileItem fileItem = (FileItem) view.getTag();
					if (fileItem.getCheckBox().getVisibility() == View.INVISIBLE) {
						fileItem.getCheckBox().setVisibility(View.VISIBLE);

						retainObject.getSelectedImages()
								.add(file.toString());
					} else {
						fileItem.getCheckBox()
								.setVisibility(View.INVISIBLE);

						retainObject.getSelectedImages().remove(
								file.toString());
					}
				} // auto collage
				else if (Utils.isSelectingForAutoCollage(getIntent()
						.getExtras(), ApplicationMgr.getInstance()
						.getCurrentProduct())) {
					// Collage limit from the product. Here every product image counts, filled or
					// not.
					int maxamount = Utils.getMaxCollageImageNumberByProductName(
							ApplicationMgr.getInstance().getCurrentProduct(),
							SelectImageScreenPhone.this);
					int currentTotalImage = ApplicationMgr.getInstance()
							.getCurrentProduct().getImages().size();
					FileItem fileItem = (FileItem) view.getTag();
					if (fileItem.getCheckBox().getVisibility() == View.INVISIBLE
							&& retainObject.getSelectedImages().size()
									+ currentTotalImage < maxamount) {
						fileItem.getCheckBox().setVisibility(View.VISIBLE);

						retainObject.getSelectedImages()
								.add(file.toString());
					} else {
						fileItem.getCheckBox()
								.setVisibility(View.INVISIBLE);

						retainObject.getSelectedImages().remove(
								file.toString());
					}
					
					int totalSelected = retainObject.getSelectedImages().size()
							+ currentTotalImage;
					Log.v("selectedImages", totalSelected + "");
					// Next is enabled only from 3 up to the maximum inclusive; for example, 1
					// product image plus 2 selected gives 3, which enables it.
					if (totalSelected >= 3 && totalSelected <= maxamount) {
						mNextButton.setEnabled(true);
						Log.v("mNextButton", "mNextButton.setEnabled(true)");
					} else {
						mNextButton.setEnabled(false);
						Log.v("mNextButton", "mNextButton.setEnabled(false)");
					}
					updateCounterText(totalSelected + "/" + maxamount);
				} // if we have to return to workspace
				else if (getIntent().getExtras().getBoolean(
						"returnToWorkspace", false)) {
					
					Log.w("DBG10", "should return to workspace");
					Log.w("DBG10", "path is: " + file.toString());

					// A single tap returns that path as subimage_path and closes the screen.
					Intent intent = new Intent(getApplicationContext(),
							ImageWorkspace.class);
					intent.putExtras(getIntent().getExtras());

					intent.putExtra("subimage_path", file.toString());
					setResult(RESULT_OK, intent);
					finish();
				} // else
				else {
					Intent intent = new Intent(getApplicationContext(),
							ImageWorkspace.class);

					// In the default case one tap sends a one-item copy, then clears the list
					// before starting the workspace.
					retainObject.getSelectedImages()
							.add(file.toString());

					intent.putExtra("images",
							(ArrayList<String>) retainObject
									.getSelectedImages().clone());
					retainObject.getSelectedImages().clear();
					intent.putExtras(getIntent().getExtras());
					startActivity(intent);
					finish();
				}

			}
			// Runs after either branch, since the file list or selection may have changed; any
			// exception is only printed.
			configureSelectAllButtons();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	// =======================================================================
	// Handle activity result
	// =======================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// finish this activity
		if (requestCode == android.R.attr.hand_hour) {
	
			// Only a result whose request code equals android.R.attr.hand_hour closes this screen;
			// other results are ignored.
			finish();
		}
	}

	@Override
	protected void configureSelectAllButtons() {
		// configure visibility for buttons
		boolean hasPictures = false;
		// Stops at the first entry that is not a directory; folders alone, or an empty list, leave
		// hasPictures false.
		for (Iterator<String> iter = retainObject.getFileList().listIterator(); iter
				.hasNext();) {
			if (!FileUtils.isDirectory(iter.next())) {
				hasPictures = true;
				break;
			}
		}

		int isVisibleFlag = View.VISIBLE;
		if (!hasPictures) {
			isVisibleFlag = View.GONE;
		}
		int categoryID = getIntent().getExtras().getInt("categoriesNum");
		// Category 110 shows the select bar and sets its three button labels on every call; the
		// capped categories only toggle the counter.
		if (categoryID == 110) {
			selectBtnView.setVisibility(isVisibleFlag);
			Button mSelectAllButton = (Button) findViewById(R.id.button_select_all);
			mSelectAllButton.setText(getString(R.string.common_button_selectall));
			Button mDeSelectAllButton = (Button) findViewById(R.id.button_deselect_all);
			mDeSelectAllButton.setText(getString(R.string.common_button_deselectall));
			Button mNewImagesButton = (Button) findViewById(R.id.button_select_new);
			mNewImagesButton.setText(getString(R.string.common_button_selectnew));
		} else if (categoryID == 113
				|| categoryID == 111
				|| isCalledFromPageOverView) {
			mCounterText.setVisibility(isVisibleFlag);
		}
	}

	@Override
	protected void configureCounterText() {
		// configure visibility for counter
		checkRetain();

		// The view is looked up here, and the page-overview flag is read from the intent again, so
		// this method does not rely on initData.
		mCounterText = (TextView) findViewById(R.id.textView_counter);

		isCalledFromPageOverView = getIntent().getBooleanExtra(
				PAGEOVERVIEW_MODE, false);
		// check for visibility

		int categoryID = getIntent().getExtras().getInt("categoriesNum");

		// When the subimage extra is true, the capped counter is skipped even for those
		// categories.
		boolean noOverlay = getIntent().getExtras().getBoolean("subimage",
				false);
		if ((categoryID == 113
				|| categoryID == 111 || isCalledFromPageOverView)
				&& !noOverlay) {
			mCounterText.setVisibility(View.VISIBLE);

			// we need this to get filled pages
			Product currentProduct = ApplicationMgr.getInstance()
					.getCurrentProduct();

			// The maximum and the filled count follow the same rules as the capped tap handler, so
			// the counter matches its limit.
			int maxamount = currentProduct.getRealPages();

			int currentAmount = 0;
			for (int i = 0; i < currentProduct.getImages().size(); i++) {
				if (currentProduct.getImages().get(i).getFilepath() != null
						&& !"".equals(currentProduct.getImages().get(i).getFilepath()))
					currentAmount++;
			}
			// The front cover raises the maximum by one, as in the tap handler.
			if (Utils.calendarHasFrontCover(currentProduct))
				maxamount++;
			// The selection may not exist yet, so it adds only when present.
			if (retainObject != null && retainObject.getSelectedImages() != null)
				currentAmount += retainObject.getSelectedImages().size();
			updateCounterText(currentAmount + "/" + maxamount);
		} else if (Utils.isSelectingForAutoCollage(getIntent().getExtras(),
				ApplicationMgr.getInstance().getCurrentProduct())) {
			Log.v("Collage", "counter should be visible");
			// get max for collage
			int maxamount = Utils.getMaxCollageImageNumberByProductName(
					ApplicationMgr.getInstance().getCurrentProduct(),
					SelectImageScreenPhone.this);
			
			// The collage count adds every product image, as in the collage tap handler.
			int currentAmount = ApplicationMgr.getInstance().getCurrentProduct()
					.getImages().size()
					+ (retainObject == null || retainObject.getSelectedImages() == null ? 0
							: retainObject.getSelectedImages().size());
			updateCounterText(currentAmount + "/" + maxamount);

			// The same 3-to-maximum rule as a collage tap decides whether Next is enabled.
			if (currentAmount >= 3 && currentAmount <= maxamount) {
				mNextButton.setEnabled(true);
				Log.v("mNextButton", "mNextButton.setEnabled(true)");
			} else {
				mNextButton.setEnabled(false);
				Log.v("mNextButton", "mNextButton.setEnabled(false)");
			}
			mCounterText.setVisibility(View.VISIBLE);
		} else {
			// All other modes hide the counter.
			mCounterText.setVisibility(View.GONE);
		}
	}

}
