/*
 * Phone version of the product detail screen: tapping Next or the product image rebuilds the
 * current product from the chosen product id and sends the user to the screen that the intent
 * extras and product category call for. When no direct route applies, a managed choice dialog
 * offers camera, SD card or photo album. The camera path keeps its MediaStore target in imageUri,
 * which is carried across configuration changes, and onActivityResult hands the photo's file path
 * to ImageWorkspace. A layout selector's result is written back into this screen's intent, and the
 * Next routine runs again.
 */
package com.quameno.view.makebasket.productdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.Utils;
import com.quameno.view.makebasket.imageCrop.CoreWorkspaceFragment;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.quameno.view.makebasket.labelPrinting.TemplateScreen;
import com.quameno.view.makebasket.productdetail.selectImage.SelectImageScreen;
import com.quameno.view.makebasket.products.CarouselCollageTypeSelectorScreen;
import com.ephoto.photonew.R;

import java.io.File;
import java.util.ArrayList;

public class ProductDetailScreenPhone extends ProductDetailScreen {

	/**
	 * The Next button and the product image share this listener, so both taps run the same
	 * routing.
	 */
	private View.OnClickListener nextButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onNextButtonClicked();
		}
	};

	PermissionHelper permissionHelper = new PermissionHelper(this);
	private int code;

	/**
	 * Resets the global current product and picks the next screen. The order of checks matters: a
	 * categoriesNum of 113 on a large screen wins first, then a background colour of 17 or 18,
	 * then the layout selector, then the category templates, and the choice dialog comes last.
	 */
	private void onNextButtonClicked() {
		int productId = getIntent().getExtras().getInt("productId");
		// Captured before any renewal, so its background colour survives into the rebuilt product
		// below.
		Product currentProduct = ApplicationMgr.getInstance().getCurrentProduct();
		if (!Utils.isTablet(this)) {
			CoreWorkspaceFragment.setCoverPage(true);
		}

		if (getIntent().getExtras().getInt("categoriesNum") == 113) {
			ApplicationMgr.getInstance().renewCurrentProduct();
		}
		// Builds a fresh copy from the catalogue entry, so edits from an earlier session do not
		// carry over. Only the background colour is copied from the previous product.
		Product product = new Product(bussinessClass.getProductById(productId));
		Product currentProductRenewed = new Product(product);
		currentProductRenewed.setmBackgroundColor(currentProduct.getmBackgroundColor());
		ApplicationMgr.getInstance().setCurrentProduct(currentProductRenewed);

		// A new product starts with no recipients and no images. Any later screen fills these
		// lists again.
		ApplicationMgr.getInstance().getCurrentProduct().setRecipients(new ArrayList<>());
		ApplicationMgr.getInstance().getCurrentProduct().setImages(new ArrayList<EcceImage>());

		ImageWorkspace.mEffectsCount = 0;
		int cat = getIntent().getIntExtra("categoriesNum", -1);

		boolean isScreenBig = Utils.phoneScreenIsLargeEnoughForDoubleWorkspace(getCurrentActivity());
		if (cat == 113 && isScreenBig) {
			Intent prodDetail;
			prodDetail = new Intent(getApplicationContext(), EditorTypeSelectionScreenPhone.class);
			prodDetail.putExtras(getIntent().getExtras());
			startActivity(prodDetail);
		} else if (getIntent().getExtras().getInt("intentAutoCollageBackgroundColor") == 18
				|| getIntent().getExtras().getInt("intentAutoCollageBackgroundColor") == 17) {

			// If the storage check fails, nothing is started here. The user stays on this screen.
			if (new PermissionHelper(this).checkStoragePermission()) {
				Intent ic53SelectImageScreen;
				ic53SelectImageScreen = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(this));
				ic53SelectImageScreen.putExtras(getIntent().getExtras());
				ic53SelectImageScreen.putExtra("selectMode", "gallery");
				startActivity(ic53SelectImageScreen);
			}
		} else {

			/*
			 * If the product is one with many predefined layouts from which
			 * the user can choose one (i.e. Constants.CATEGORIES_AUTOCOLLAGE),
			 * the user is supposed to choose a layout before choosing any image
			 * and the Intent contains neither the layout type nor the
			 * background color preference
			 */
			if (Constants.CATEGORIES_AUTOCOLLAGE.contains(ApplicationMgr.getInstance().getCurrentProduct().getDisplayCategory())
					&& ApplicationMgr.getInstance().getCurrentCountry().isProductDetailBeforeLayoutSelection()
					&& !getIntent().getExtras().containsKey("intentLayoutType")
					&& !getIntent().getExtras().containsKey("intentAutoCollageBackgroundColor")) {
				Intent intent = new Intent(getApplicationContext(), CarouselCollageTypeSelectorScreen.class);
				intent.putExtras(getIntent().getExtras());
				// The result comes back through onActivityResult under SELECT_LAYOUT_TYPE_REQUEST_CODE.
				startActivityForResult(intent, SELECT_LAYOUT_TYPE_REQUEST_CODE);
			} else {

				// These display categories skip image selection and open the label template screen
				// with the product id.
				if ("spirituosen".equals(ApplicationMgr.getInstance().getCurrentProduct().getDisplayCategory())
						|| "bier".equals(ApplicationMgr.getInstance().getCurrentProduct().getDisplayCategory())
						|| "gewuerze".equals(ApplicationMgr.getInstance().getCurrentProduct().getDisplayCategory())
						|| "lebensmittel".equals(ApplicationMgr.getInstance().getCurrentProduct().getDisplayCategory())
						|| "kosmetik".equals(ApplicationMgr.getInstance().getCurrentProduct().getDisplayCategory())) {

					Intent intent = new Intent(this, TemplateScreen.class);
					intent.putExtras(getIntent().getExtras());
					intent.putExtra("product_id", ApplicationMgr.getInstance().getCurrentProduct().getProductId());
					startActivity(intent);
				} else {
					// Shown through the Activity's managed dialog mechanism, which calls
					// onCreateDialog with this id.
					showDialog(65809);
				}
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setLocale(this);
		// Clears both ImageWorkspace flags so that returning to the workspace does not drop items
		// from this new session.
		ImageWorkspace.setShouldRemoveLastProduct(false);
		ImageWorkspace.shouldRemoveLastItems = false;
		Button nextBtn = ((Button) findViewById(R.id.makebasket_productdetail_NextButton));
		nextBtn.setOnClickListener(nextButtonClickListener);
		if (Utils.isCarouselEnabled(this)) {
			((ImageView) findViewById(R.id.product_detail_view_carousel_product_image)).setOnClickListener(nextButtonClickListener);
		} else {
			((ImageView) findViewById(R.id.makebasket_productdetail_imageview)).setOnClickListener(nextButtonClickListener);
		}
		// Discards any cached copy of the dialog. The next showDialog then rebuilds it, so the
		// options reflect whether DCIM exists now.
		removeDialog(65809);
		ApplicationMgr.getInstance().setSelectedImagesURL(new ArrayList<String>());
	}

	/**
	 * Builds the dialog only for id 65809, and returns null for any other id. The item indices 0,
	 * 1 and 2 match the order of the labels from getDialogOptions.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 65809:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.common_choice_title));

			builder.setItems(getDialogOptions(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent ic53SelectImageScreen;
					switch (which) {
					case (0): {
						code = 100;
						if (permissionHelper.checkCameraPermission()) {
							// Inserts an empty MediaStore entry first so the camera app has a
							// target URI to write the photo into.
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.TITLE, "new-photo-name.jpg");
							values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
							imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
							intent.putExtra("android.intent.extra.videoQuality", 1);
							// The outcome arrives in onActivityResult under request code 4113.
							startActivityForResult(intent, 4113);
						}
						break;
					}
					case (1): {
						code = 101;
						if (permissionHelper.checkCameraPermission()) {
							String sdCardState = Environment.getExternalStorageState();
							if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
								ic53SelectImageScreen = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(ProductDetailScreenPhone.this));
								ic53SelectImageScreen.putExtras(getIntent().getExtras());
								ic53SelectImageScreen.putExtra("selectMode", "fromsd");
								startActivity(ic53SelectImageScreen);
								// Closes this screen, so going back from image selection skips the
								// product detail.
								finish();
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.common_choice_errormsg), Toast.LENGTH_SHORT).show();
							}
						}
						break;
					}
					// Reachable only when getDialogOptions added the photo album entry, because
					// the DCIM folder existed.
					case (2): {
						code = 102;
						if (permissionHelper.checkCameraPermission()) {
							if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
								ic53SelectImageScreen = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(ProductDetailScreenPhone.this));
								ic53SelectImageScreen.putExtras(getIntent().getExtras());
								ic53SelectImageScreen.putExtra("selectMode", "gallery");
								startActivity(ic53SelectImageScreen);
								finish();
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.common_choice_errormsg), Toast.LENGTH_SHORT).show();
							}
						}
						break;
					}
					}
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * The Activity passes this object to its recreated instance after a configuration change such
	 * as rotation. It keeps the camera target URI from being lost while the camera app is open.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return imageUri;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 4113) {
			if (resultCode == Activity.RESULT_OK) {
				// After recreation the field starts empty, so the URI is taken from the retained
				// instance.
				if (imageUri == null) {
					imageUri = (Uri) getLastNonConfigurationInstance();
				}
				File realFile = FileUtils.convertImageUriToFile(imageUri, this);
				final EcceImage resultImage = new EcceImage();
				resultImage.setFilename(realFile.getName());
				resultImage.setFilepath(realFile.getPath());
				final ArrayList<String> fromFileImport = new ArrayList<String>();
				fromFileImport.add(resultImage.getFilepath());

				Intent imageWorkspace;
				imageWorkspace = new Intent(getApplicationContext(), ImageWorkspace.class);
				// The workspace receives a one-item list holding the captured photo's path, along
				// with this screen's original extras.
				imageWorkspace.putExtra("images", fromFileImport);
				imageWorkspace.putExtras(getIntent().getExtras());
				startActivity(imageWorkspace);
				finish();
			} else {
				Toast.makeText(this, getString(R.string.common_msgerror_photonottaken), Toast.LENGTH_SHORT).show();
				// Deletes the placeholder file behind the MediaStore entry created for the
				// cancelled or failed shot.
				removeImageError();
			}
		} else if (requestCode == SELECT_LAYOUT_TYPE_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// Stores the selector's chosen colour (1 if it sent none) in this screen's intent.
				// On the rerun, the layout-selector branch is therefore skipped; for example, a
				// returned colour of 17 leads straight to gallery selection.
				getIntent().putExtra("intentAutoCollageBackgroundColor", data.getIntExtra("intentAutoCollageBackgroundColor", 1));
				// A position is copied only when the selector supplied one, so -1 never overwrites
				// an existing value.
				if (data.getIntExtra("position", -1) != -1) {
					getIntent().putExtra("position", data.getIntExtra("position", -1));
				}
				onNextButtonClicked();
			}
		}

	}

	/**
	 * Any failure while resolving or deleting the file is printed and swallowed, so a cancelled
	 * capture never crashes the screen.
	 */
	private void removeImageError() {
		try {
			if (imageUri == null) {
				imageUri = (Uri) getLastNonConfigurationInstance();
			}
			File realFile = FileUtils.convertImageUriToFile(imageUri, this);
			FileUtils.deleteFile(realFile.getPath());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Always returns the camera and SD card labels in that order. The album label is added as a
	 * third entry only when the DCIM folder exists, giving two or three options.
	 */
	private String[] getDialogOptions() {
		ArrayList<String> options = new ArrayList<String>();

		options.add(getString(R.string.common_choice_takeashot));
		options.add(getString(R.string.common_choice_sdcard));

		final File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		if (dcim.exists()) {
			options.add(getString(R.string.common_choice_photoalbum));
		}

		String[] result = new String[options.size()];
		for (String op : options) {
			result[options.indexOf(op)] = op;
		}
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Shows the choice dialog again once request 103 comes back with its first two permissions
		// granted, so the user can pick a source again.
		if (requestCode == 103 && grantResults.length != 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED &&
				grantResults[1] == PackageManager.PERMISSION_GRANTED) {

			showDialog(65809);
		}

	}

	/**
	 * Gives the outer Activity to helpers that are called from inside listener code.
	 */
	private Activity getCurrentActivity() {
		return ProductDetailScreenPhone.this;
	}
}
