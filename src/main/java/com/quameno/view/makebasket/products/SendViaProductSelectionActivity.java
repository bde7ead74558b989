/*
 * Takes a list of image files handed over in an intent and turns each one into a basket entry for
 * a single preset "send via" product, whose id is read from the default shared preferences. Before
 * adding anything, the OK handler checks the current basket for a product-group or global-variant
 * clash, and offers a dialog when one is found. handlePrints then splits the images into those
 * whose aspect ratio fits the product and those that need cropping. Fitting images are saved in
 * background batches by SaveImageTask, which reports progress through the application's shared
 * observer value. Cropping goes to a workspace screen; everything else ends on the basket screen.
 */
package com.quameno.view.makebasket.products;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.BaseApp;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.FileUtils;
import com.quameno.util.ImageUtils;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.basket.BasketScreen;
import com.quameno.view.makebasket.basket.BasketScreenPhone;
import com.quameno.view.makebasket.basket.BasketScreenTablet;
import com.quameno.view.makebasket.countries.CountryScreen;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.quameno.view.makebasket.imageCrop.PrintsWorkspace;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SendViaProductSelectionActivity extends BaseScreen implements
		Observer {
	private static final String TAG = SendViaProductSelectionActivity.class.getSimpleName();

	/**
	 * Used as the dialog id passed to showDialog and matched again in onCreateDialog for the
	 * product-group conflict dialog.
	 */
	private static final int CATEGORY_CONFLIC_DIALOG_ID = android.R.attr.cacheColorHint;
	
	/**
	 * Id of the preset product; -1 means no preference is stored, and both onCreate and onResume
	 * finish the screen in that case.
	 */
	private int mProductId;
	
	private BussinessClass mBussinessClass = new BussinessClass(this);
	/**
	 * File paths of the incoming images; onBackPressed deletes these same files.
	 */
	private ArrayList<String> mImages = new ArrayList<String>();
	
	private BaseApp base;
	protected static final int SELECTIMAGE_DIALOG_ID = 0;
	private RetainObject retainObject;
	private Product mCurrentProduct;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.setLocale(this);

		mainView = getLayoutInflater().inflate(
				R.layout.activity_send_via,
				(ViewGroup) findViewById(R.id.makebasket_products));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mainView.setLayoutParams(params);
		super.onCreate(savedInstanceState);

		setTitle();
		
		base = (BaseApp) this.getApplication();
		base.getObserver().addObserver(this);
		mainView.findViewById(R.id.ok).setEnabled(true);
		mainView.findViewById(R.id.progress_spinner).setVisibility(View.INVISIBLE);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mProductId = prefs.getInt("sendViaProductId", -1);
		Log.e(TAG, ""+mProductId);	
		
		// Without a stored product there is nothing to add the images to, so the screen closes
		// before reading the intent.
		if (mProductId == -1){
			Toast.makeText(this, "No default Send-Via product set", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// The intent must carry a serializable list of path strings under this key; addAll would
		// throw if the extra were missing.
		mImages.addAll((ArrayList<String>)(getIntent().getSerializableExtra("sendViaIntent")));
		
		boolean allImagesDoNotExist = true;
		
		// One existing file is enough to continue; if none of the paths exist the user is sent to
		// the country screen instead.
		for (String uri : mImages) {
			if(new File(uri).exists())
				allImagesDoNotExist = false;
		}
		
		if(allImagesDoNotExist == true)
		{
			Intent intent = new Intent(getApplicationContext(), CountryScreen.class);
			intent.setAction(Intent.ACTION_MAIN);
			startActivity(intent);
			finish();
		}
		
		initData();
		// Registering the product with ApplicationMgr matters later: SaveImageTask reads
		// getCurrentProduct() to build a unique output path for each resized image.
		ApplicationMgr.getInstance().setCurrentProduct(mBussinessClass.getProductById(mProductId));
		
		Button cancelButton = (Button) mainView.findViewById(R.id.cancel);
		Button okButton = (Button) mainView.findViewById(R.id.ok);
		Button settingsButton = (Button) mainView.findViewById(R.id.send_via_settings);
		
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSettingsPressed();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		final BussinessClass biz = new BussinessClass(this);
		mCurrentProduct = biz.getProductById(mProductId);
		
		String productName = "";
		if(mCurrentProduct != null){
			productName = mCurrentProduct.getDisplayName() + " " + mCurrentProduct.getAllVariantValue();
		}
		
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The product is fetched again on each click so the check uses the current
				// database state, not the one seen at creation.
				Product product = biz.getProductById(mProductId);

				ArrayList<Product> products = ApplicationMgr.getInstance()
						.getOrderRequest().getOrderProducts();

				if (product == null) {
					Toast.makeText(SendViaProductSelectionActivity.this, "No default Send-Via product set", Toast.LENGTH_LONG).show();
					return;
				}

				// check the produtct group
				boolean producGroupConflic = false;
				// A clash exists when any basket product and the new product both have a group and
				// the groups differ; products without a group never clash.
				for (Product oProduct : products) {
					if (oProduct.getProductGroup() != null
							&& product.getProductGroup() != null
							&& !oProduct.getProductGroup().equals(
									product.getProductGroup())) {
						producGroupConflic = true;
						break;
					}
				}

				if (producGroupConflic) {
					showDialog(CATEGORY_CONFLIC_DIALOG_ID);
				} else {
					// Second check: for every basket product, any global variant key shared with
					// the new product must carry an equal non-null value. For example, basket
					// value "matte" and new value "glossy" on the same key set the flag, and the
					// flag stays true for the rest of the loops.
					boolean productCannotCombine = false;
					for (Product oProduct : products) {
						Map<String, String> globalVariantsNameMap = product
								.getGlobalVariants();
						for (String globalKey : globalVariantsNameMap.keySet()) {
							Map<String, String> globalVariantsValueMap = oProduct
									.getGlobalVariants();
							for (String globlKey : globalVariantsValueMap
									.keySet()) {
								if (globlKey.equals(globalKey)
										&& globalVariantsValueMap.get(globlKey) != null
										&& product.getGlobalVariants().get(
												globalKey) != null) {
									String globalValue = globalVariantsValueMap
											.get(globlKey);
									if (!globalValue.equals(product
											.getGlobalVariants()
											.get(globalKey))) {
										productCannotCombine = true;
										break;
									}
								}
							}
						}
					}
					if (productCannotCombine) {
						Utils.showAlert(
								getString(R.string.makebakset_products_productcannotcombine),
								getApplicationContext(), SendViaProductSelectionActivity.this);
					} else {
						// Only a basket with no group clash and no variant clash reaches the image
						// handling step.
						handlePrints(mImages);
					}
				}
			}
		});
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The preference is read again on every resume, so a change made in SendViaSettings shows
		// up when the user returns.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mProductId = prefs.getInt("sendViaProductId", -1);
		Log.e(TAG, ""+mProductId);	
		
		if (mProductId == -1){
			Toast.makeText(this, "No default Send-Via product set", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		
		BussinessClass biz = new BussinessClass();	
		mCurrentProduct = biz.getProductById(mProductId);
		
		String productName = "";
		if(mCurrentProduct != null){
			productName = mCurrentProduct.getDisplayName() + " " + mCurrentProduct.getAllVariantValue();
		}
		
		TextView textView = (TextView) mainView.findViewById(R.id.send_via_info);
		
		// With more than one image the plural text is used and receives both the count and the
		// product name; with one image only the name is formatted in.
		int images = mImages == null ? -1 : mImages.size();
		
		if(images > 1)
			textView.setText(String.format(getResources().getString(R.string.send_via_default_product_text_multi), images, productName));
		else
			textView.setText(String.format(getResources().getString(R.string.send_via_default_product_text_single), productName));
		
		ImageView imageView = (ImageView)mainView.findViewById(R.id.send_via_product_image);
		
		if(mCurrentProduct != null){
			String imageUri  = "drawable://" + getResources().getIdentifier(mCurrentProduct.getDisplayImage(), "drawable", getPackageName());
			ImageLoader.getInstance().displayImage(imageUri, imageView);
		}
		else{
			ImageLoader.getInstance().displayImage("", imageView);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (base != null) {
			base.getObserver().deleteObserver(this);
		}
		super.onDestroy();
	}

	private void onSettingsPressed() {
		startActivity(new Intent(this, SendViaSettings.class));
	}

	@Override
	public void onBackPressed() {
		// Cancel closes every screen listed in sActivities as well as this one, and deletes the
		// incoming image files, so nothing from this send is kept.
		for (Activity oActivity : sActivities) {
			oActivity.finish();
		}
		deleteTempImages();
		this.finish();
	}
	
	private void deleteTempImages() {
		// delete the temp images
		for(String path : mImages)
		{
			// Each delete is wrapped on its own so a failure on one path does not stop the
			// remaining deletions.
			try {
				FileUtils.deleteFile(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Pairs an image path with the product it belongs to.
	 */
	class ImgProduct {
		public ImgProduct(String path, Product product) {
			this.path = path;
			this.product = product;
		}

		String path;
		Product product;
	}
	
	/**
	 * Selection state that survives a configuration change through
	 * getLastNonConfigurationInstance; initData creates a fresh one when none was kept.
	 */
	class RetainObject {
		private ArrayList<String> fileList;
		private File viewPath;
		private boolean isRotate = false;
		private ProductVariants variants;
		public void setVariants(ProductVariants variants) {
			this.variants = variants;
		}

		public ProductVariants getVariants() {
			return variants;
		}

		public boolean isRotate() {
			return isRotate;
		}

		public void setRotate(boolean isRotate) {
			this.isRotate = isRotate;
		}

		public File getViewPath() {
			return viewPath;
		}

		public void setViewPath(File viewPath) {
			this.viewPath = viewPath;
		}

		public ArrayList<String> getFileList() {
			return fileList;
		}

		public void setFileList(ArrayList<String> fileList) {
			this.fileList = fileList;
		}

		private ArrayList<String> selectedImages;

		public ArrayList<String> getSelectedImages() {
			return selectedImages;
		}

		public void setSelectedImages(ArrayList<String> selectedImages) {
			this.selectedImages = selectedImages;
		}

		private Map<String, String> currentVariant;

	}
	
	private void initData() {
		// After a rotation the kept object is reused; otherwise a new one starts empty.
		retainObject = (RetainObject) getLastNonConfigurationInstance();
		if (retainObject == null) {
			retainObject = new RetainObject();
		}
		if(retainObject.getSelectedImages() == null) {
			// The selected images default to the mImages list itself, so both names refer to one
			// list.
			retainObject.setSelectedImages(mImages);
		}
		// Records the merged global variants of the products already in the basket.
		retainObject.currentVariant = getCurrentGlobalVariants();
	}

	/**
	 * Entry point for adding the images once the conflict checks pass. The basket is capped at 500
	 * products: with 490 already present and 12 images, spaceLeft is 10 and the too-many warning
	 * is shown instead.
	 */
	protected void handlePrints(ArrayList<String> mImages) {
		// check size of basket
		int imgSize = mImages.size();
		int spaceLeft = 500 - ApplicationMgr.getInstance().getOrderRequest()
				.getOrderProducts().size();
		if (imgSize > spaceLeft) {
			showToManyProducts(this, imgSize, spaceLeft);
		} else {
			// When no image needs cropping, all images are saved in batches and the basket opens
			// straight away with category number 110.
			int imagesToCrop = imagesBiggerThenMaxAspectratio(mImages);
			// images outside the allowed aspect ratio need cropping first
			if (imagesToCrop > 0) {
				showDialog(SELECTIMAGE_DIALOG_ID);
				Log.d("TEST", "showing dialog");
			} else {
				Log.d("TEST", "not showing");
				splitImages(mImages);
				Intent intent = new Intent(getApplicationContext(), BasketScreen.basketScreenForContext(this));
				intent.putExtra("categoriesNum", 110);
				
				ApplicationMgr.getInstance().setSelectedImagesURL(retainObject.getSelectedImages());
				startActivity(intent);
				this.finish();
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case SELECTIMAGE_DIALOG_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The count is recomputed when the dialog is built and appears in the message text.
			final int needCropping = imagesBiggerThenMaxAspectratio(mImages);
			builder.setTitle(getString(R.string.makebasket_imageselection_needcropping_title));
			builder.setMessage(String.format(
					getString(R.string.makebasket_imageselection_needcropping_message),
					needCropping));
			builder.setPositiveButton(
					getString(R.string.makebasket_imageselection_needcropping_button_crop),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The selection is cloned because getImagesToAdd removes accepted
							// images from the list it receives. After the call and removeAll,
							// images holds only the ones needing a crop, which go to the
							// workspace; the accepted ones are saved right away.
							ArrayList<String> images = (ArrayList<String>) retainObject
									.getSelectedImages().clone();
							ArrayList<String> tempImages = new ArrayList<String>();
							ArrayList<String> imagesToAdd = getImagesToAdd(images);
							tempImages = new ArrayList<String>(imagesToAdd);
							images.removeAll(tempImages);

							splitImages(tempImages);

							Intent intent;
							// Tablets open the prints workspace, phones the image workspace; both
							// receive the remaining images and the number already added.
							if (Utils.isTablet(getBaseContext())) {
								intent = new Intent(getApplicationContext(),
										PrintsWorkspace.class);
							} else {
								intent = new Intent(getApplicationContext(),
										ImageWorkspace.class);
							}
							intent.putExtra("type", "prints");
							intent.putExtra("categoriesNum", 110);
							intent.putExtra("productId", mProductId);
							intent.putExtra("images", images);
							intent.putExtra("imagesAdded", tempImages.size());											
							ApplicationMgr.getInstance().setSelectedImagesURL(retainObject.getSelectedImages());
							removeDialog(SELECTIMAGE_DIALOG_ID);
							startActivity(intent);
							SendViaProductSelectionActivity.this.finish();
						}
					});
			builder.setNeutralButton(
					getString(R.string.common_button_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// Skip is offered only when at least one image fits without cropping. For example, 5
			// selected with 5 needing a crop leaves only Crop and Cancel.
			if (retainObject.getSelectedImages().size() != needCropping) {
				String skipBut = getString(R.string.makebasket_imageselection_needcropping_button_skip);
				builder.setNegativeButton(skipBut, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<String> images = (ArrayList<String>) retainObject
								.getSelectedImages().clone();
						ArrayList<String> tempImages = new ArrayList<String>();

						// Skip saves just the images that fit; the ones needing a crop are
						// dropped, and a toast reports how many were added.
						ArrayList<String> imagesToAdd = getImagesToAdd(new ArrayList<String>(images));

						tempImages = new ArrayList<String>(imagesToAdd);
						images.removeAll(tempImages);
						splitImages(tempImages);

						Intent intent = new Intent(getApplicationContext(),
								BasketScreen.basketScreenForContext(SendViaProductSelectionActivity.this));
						// The original intent extras are forwarded, and the images entry is then
						// overwritten with the accepted list.
						intent.putExtras(getIntent().getExtras());
						intent.putExtra("images", tempImages);
						intent.putExtra("categoriesNum", 110);
						
						int cropped = tempImages.size();
						
						String addedToBasket = String.format(getString(R.string.cropped_images_added_to_basket), cropped);
						Toast.makeText(getApplicationContext(), addedToBasket, Toast.LENGTH_LONG).show();
						ApplicationMgr.getInstance().setSelectedImagesURL(retainObject.getSelectedImages());
						removeDialog(SELECTIMAGE_DIALOG_ID);
						startActivity(intent);
						SendViaProductSelectionActivity.this.finish();

					}
				});
			}

			return builder.create();
			
		case CATEGORY_CONFLIC_DIALOG_ID:
			String items[];
			ArrayList<String> options = new ArrayList<String>();

			// The order of these entries fixes the indices checked in the click handler: 0 cancel,
			// 1 clear the basket, 2 go to the basket.
			options.add(getString(R.string.common_button_cancel));
			options.add(getString(R.string.makebasket_categories_limitorder_button_deletebasket));
			options.add(getString(R.string.makebasket_categories_limitorder_button_gotobasket1));
			builder = new AlertDialog.Builder(this);
			items = new String[options.size()];
			for (String orderOption : options) {
				items[options.indexOf(orderOption)] = orderOption;
			}
			builder.setTitle(getString(R.string.makebasket_categories_limitorder_message));

			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface item, int which) {
					Log.e("options click", "" + which);
					// Cancel
					if (which == 0) {
						// do nothing

						// Delete all
					} else if (which == 1) {
						// Clearing resets the current product and the saved order, then repeats
						// handlePrints so the images are added to the emptied basket.
						ApplicationMgr.getInstance().renewCurrentProduct();
						clearOrderDatas();
						// Add images
						handlePrints(mImages);
						// Go to basket
					} else if (which == 2) {
						Intent intent = new Intent();
						if (Utils
								.isTablet(SendViaProductSelectionActivity.this
										.getApplicationContext())) {
							intent.setClass(SendViaProductSelectionActivity.this
									.getApplicationContext(),
									BasketScreenTablet.class);
						} else {
							intent.setClass(SendViaProductSelectionActivity.this
									.getApplicationContext(),
									BasketScreenPhone.class);
						}
						// The basket is opened with category number -1; this screen stays open.
						intent.putExtra("categoriesNum", -1);
						startActivity(intent);

					}
				}
			});
			AlertDialog categoryConflicDialog = builder.create();
			return categoryConflicDialog;
			
		default:
			return null;
		}
	}
	
	private void clearOrderDatas() {
		// Exceptions from resetting or writing the order files are swallowed, so a failed clear
		// still lets handlePrints run.
		checkRetain();
		try {
			BussinessClass bc = new BussinessClass(this);
			bc.resetOrderInfo(true);
			bc.writeFile(this.getApplicationContext());
		} catch (Exception e) {
			// Failed to clear order files
		}
	}
	
	/**
	 * Merges the global variants of every basket product into one map; when two products share a
	 * key, the later product's value wins.
	 */
	private Map<String, String> getCurrentGlobalVariants() {
		Map<String, String> result = new HashMap<String, String>();

		ArrayList<Product> products = ApplicationMgr.getInstance()
				.getOrderRequest().getOrderProducts();

		for (Product product : products) {

			result.putAll(product.getGlobalVariants());
		}
		return result;
	}
	
	protected void checkRetain() {
		if (retainObject == null) {
			retainObject = (RetainObject) getLastNonConfigurationInstance();
		}
	}
	
	/**
	 * Starts one SaveImageTask per batch: up to 5 images in the first, up to 15 in each after
	 * that. For 23 images the batches are [0,5), [5,20) and [20,23); at the third, to becomes 35,
	 * which is clamped to 23. Only the batch whose end reaches the list size is marked as the last
	 * task. An empty list starts no task.
	 */
	private void splitImages(ArrayList<String> imagesToAdd) {
		boolean first = true;
		// the first task takes up to 5 images, every following task up to 15
		for (int i = 0; i < imagesToAdd.size();) {
			int from = i;
			int to = i;

			if (first) {
				to += 5;
				// Because from equals i here, this assignment sets to to the list size.
				if (to >= imagesToAdd.size())
					to = imagesToAdd.size() - from + i;
				first = false;
			} else {
				to += 15;
				if (to >= imagesToAdd.size())
					to = imagesToAdd.size() - from + i;
			}

			boolean lastTask = to >= imagesToAdd.size();

			// The sublist is a view over imagesToAdd, not a separate list.
			List<String> subList = imagesToAdd.subList(from, to);
			new SaveImageTask(lastTask).execute(subList);
			i = to;
		}
	}
	
	@SuppressWarnings("rawtypes")
	private class SaveImageTask extends
			AsyncTask<List<String>, Integer, Void> {
		private boolean lastTask;

		public SaveImageTask(boolean lastTask) {
			this.lastTask = lastTask;
			Log.w("prints", "saveImageTask. lastTask : "
					+ lastTask);
		}

		@Override
		protected Void doInBackground(List<String>... Params) {
			Log.w("prints", "sizeaaa: " + Params[0].size());
			
			ListIterator<String> iter = Params[0].listIterator();
			while (iter.hasNext()) {
				String image = iter.next();
				String output = FileUtils
						.getUniqueFilePath(ApplicationMgr.getInstance()
								.getCurrentProduct().getProductId());
				try {
					// Files ending in .jpg, in any letter case, are used as they are. Other files
					// are first resized to the product's optimal width and height and written to
					// the unique output path.
					if(image.toLowerCase(Locale.ENGLISH).endsWith(".jpg")) {
						this.doNotExtraCrop(image);
					} else {
						Product product = new Product();
						product.clone(mBussinessClass.getProductById(mProductId));

						ImageUtils.resizeAndWritePrint(image,
								product.getOptimalWidth(),
								product.getOptimalHeight(), output);

						ArrayList<EcceImage> ecceImages = new ArrayList<EcceImage>();
						EcceImage ecceImage = new EcceImage();
						ecceImage.setFilepath(output);
						ecceImage.setFilename(FileUtils.getFileName(output));
						ecceImages.add(ecceImage);
						product.setImages(ecceImages);

						ApplicationMgr.getInstance().setCurrentProduct(product);
						mCurrentProduct = product;

						mBussinessClass.addNewProduct();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.e("warningtag",
						"added product to basket from asynctask");
			}

			mBussinessClass
					.writeFile(getApplicationContext());

			return null;
		}

		private void doNotExtraCrop(String image) {
			Product product = new Product();
			product.clone(mBussinessClass.getProductById(mProductId));
			ArrayList<EcceImage> ecceImages = new ArrayList<EcceImage>();
			EcceImage ecceImage = new EcceImage();
			ecceImage.setFilepath(image);
			ecceImage
					.setFilename(FileUtils.getFileName(image));
			ecceImages.add(ecceImage);
			product.setImages(ecceImages);
			ApplicationMgr.getInstance().setCurrentProduct(product);
			mCurrentProduct = product;
			mBussinessClass.addNewProduct();
		}

		@Override
		protected void onPreExecute() {
			// The shared observer value records progress: "beginnedTask" when a batch starts,
			// "finishedTask" when one ends, and "finishedJob" when the last batch ends.
			base.getObserver().setValue("beginnedTask");
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Once "finishedJob" has been set, later batch completions do not replace it with
			// "finishedTask".
			if (!base.getObserver().getValue()
					.equals("finishedJob")) {
				base.getObserver().setValue("finishedTask");
			}
			if (lastTask) {
				base.getObserver().setValue("finishedJob");
			}
		}
	}
	
	
	/**
	 * Number of images outside the allowed ratio, found as total minus accepted. With 10 images
	 * and 7 accepted, this returns 3. A copy is passed so the caller's list is not changed.
	 */
	protected int imagesBiggerThenMaxAspectratio(ArrayList<String> images) {
		Log.e("images",""+images.size());
		Log.e("imagestodadd",""+getImagesToAdd(new ArrayList<String>(images)).size());
		return images.size() - getImagesToAdd(new ArrayList<String>(images)).size();
	}
	
	/**
	 * Iterating all images, checking aspectratio and directly decide if fixt or
	 * max 1:1.5, return all images within the limit
	 */
	private ArrayList<String> getImagesToAdd(ArrayList<String> images) {
		// check image sizes
		float maxAspectRatio1 = 1.5f;
		if (mCurrentProduct != null) {
			maxAspectRatio1 = (float) mCurrentProduct.getMaxAspectRatioWidth()
					/ mCurrentProduct.getMaxAspectRatioHeight();
		}
		float fixRatio1 = 1.5f;
		if (mCurrentProduct != null) {
			fixRatio1 = (float) mCurrentProduct.getAspectRatioWidth()
					/ mCurrentProduct.getAspectRatioHeight();
		}

		ArrayList<String> tempImages = new ArrayList<String>();
		// Accepted images are removed from the given list through the iterator, so after the call
		// that list holds only the rejected images.
		ListIterator<String> iter = images.listIterator();
		while (iter.hasNext()) {
			String image = iter.next();
			// Load dimensions

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Only the image bounds are decoded, not the pixels.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(image, opt);
			int width = opt.outWidth;
			int height = opt.outHeight;
			// round all aspectratios tot x,1 format
			float aspectRatio = 0;
			// The ratio is always the long side over the short side, so it is at least 1. A
			// 4000x3000 image gives about 1.33.
			if (width > height) {
				aspectRatio = (float) width / (float) (height);
			} else {
				aspectRatio = (float) height / (float) (width);
			}
			Log.e("aspectRation", "" + aspectRatio);
			Log.e("maxAspectRatio", "" + maxAspectRatio1);

			// In print-to-max mode, any ratio up to the maximum is accepted: 1.33 passes a 1.5
			// limit. In print-to-fix mode, the ratio must be within tolerance of the product's
			// fixed ratio.
			if (NLUtils.isPrintToMax(getBaseContext()) && aspectRatio <= maxAspectRatio1) {
				tempImages.add(image);
				iter.remove();
				Log.w("prints", "should be added!!!!!!!!!!");
				continue;
			}
			if (NLUtils.isPrintToFix(getBaseContext())
					&& NLUtils.aspectRatioWithinTolerance(fixRatio1, aspectRatio)) {
				tempImages.add(image);
				iter.remove();
			}
		}
		return tempImages;

	}

	@Override
	public void update(Observable observable, Object data) {
		
	}

	private void setTitle() {
		TextView textView = (TextView) this.findViewById(R.id.title_view_text_view);
		textView.setText("Send Via");

		if (textView != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
			Log.v("", "topMargin: " + params.topMargin + ", leftMargin: " + params.leftMargin);
			params.topMargin += 5;
			// The left margin grows by 0.03125 inch converted with the horizontal dpi; at 320 xdpi
			// that adds 10 pixels. The top margin grows by 5 pixels.
			params.leftMargin += (0.0625 - 0.03125) * getResources().getDisplayMetrics().xdpi;
			textView.setLayoutParams(params);
			textView.setTextColor(getResources().getColor(R.color.categoryview_title));
			textView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getResources().getInteger(R.integer.categoryview_title_size));
		}
	}
	
}
