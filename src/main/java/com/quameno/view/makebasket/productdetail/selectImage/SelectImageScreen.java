/*
 * Lets the user browse folders or media albums in a grid, pick image files, and turn the picked
 * images into print products in the basket. The current folder, the grid entries and the selection
 * live in one RetainObject, which is handed to the next activity instance on rotation and fetched
 * again by checkRetain. onCreate wires the buttons, calls the subclass hooks configureCounterText
 * and initData, then builds the adapter and picks the back-button behaviour through
 * checkParentFolder; later folder changes go through getFilePaths or onParentFolderClick.
 * handlePrints checks the selection against the order limit and against aspect ratios, then either
 * shows the crop dialog or adds the images through background tasks. Those tasks report through
 * the application observer with the values "beginnedTask", "finishedTask" and "finishedJob".
 */
package com.quameno.view.makebasket.productdetail.selectImage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.BaseApp;
import com.quameno.application.ImageMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.application.ThumbnailDecodeThread2;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.AlphanumComparator;
import com.quameno.util.FileUtils;
import com.quameno.util.ImageUtils;
import com.quameno.util.MediaStoreBucket;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.util.XmlUtils;
import com.quameno.view.BaseScreen;
import com.quameno.view.customview.Photo;
import com.quameno.view.makebasket.basket.BasketScreen;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.quameno.view.makebasket.imageCrop.PrintsWorkspace;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Registers itself with the application observer in onCreate and unregisters in onDestroy; phone
 * and tablet subclasses supply the five abstract hooks.
 */
public abstract class SelectImageScreen extends BaseScreen implements Observer {
	protected static final String SECREEN_ID = "SelectImageScreen";
	/**
	 * Platform attribute ids are reused here only as distinct int codes: UPDATE_UI is the Handler
	 * message and thumbnail identifier, and the next two name the action the lose-work dialog
	 * runs.
	 */
	protected static final int UPDATE_UI = android.R.attr.cacheColorHint;
	protected static final int ACTION_GOTO_CATEGORY = android.R.attr.childDivider;
	protected static final int ACTION_GO_BACK = android.R.attr.childIndicatorRight;
	protected static final int SELECTIMAGE_DIALOG_ID = 0;
	/**
	 * Read once when the activity object is built; getImgPaths and getFilePaths compare this
	 * stored value with MEDIA_MOUNTED, so a later mount change is not seen by this instance.
	 */
	protected String state = Environment.getExternalStorageState();
	/**
	 * Root of primary external storage; when the shown folder equals it, checkParentFolder makes
	 * the back button leave the screen instead of going up.
	 */
	protected File homeDir = new File(Environment.getExternalStorageDirectory().toString());
	/**
	 * Shared bitmap that getThumbnail returns for every directory entry; onDestroy recycles it.
	 */
	protected Bitmap folderImage;
	protected BussinessClass bussinessClass = new BussinessClass(this);
	protected ThumbnailGenerator thumbnailThread;
	protected ContentResolver contentResolver;
	protected RetainObject retainObject;
	protected FolderViewAdapter adapter;
	protected TextView mCounterText;
	protected GridView gridview;
	protected RelativeLayout selectBtnView;
	/**
	 * Holds the raw result of the most recent listFiles call from getImgPaths or getFilePaths.
	 */
	protected File files[];
	/**
	 * Set in onCreate when selectMode is "gallery"; getFilePaths then lists MediaStore albums
	 * instead of the folder's files.
	 */
	private boolean albumSelectionFlag = false; // Flag to inform whether or not
												// to return album path (photo
												// orders scenario)
	private ArrayList<MediaStoreBucket> albums;
	/**
	 * Starts true and is cleared in onCreate when FileUtils reports no external SD card path; it
	 * gates putting that path as the first grid entry.
	 */
	protected boolean mIsExternalSdCard = true;
	protected Button backButton, mNextButton;
	protected BaseApp base;
	/**
	 * When true, back and header clicks show the lose-work dialog before acting.
	 */
	private boolean showLooseDataWarning = false;

	/**
	 * Routes through the confirmation dialog only while showLooseDataWarning is set.
	 */
	protected View.OnClickListener backButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (showLooseDataWarning) {
				showLoseWorkDialog(ACTION_GO_BACK);
			} else {
				backButtonAction();
			}

		}
	};

	/**
	 * checkRetain runs first so the retained object is in place; the managed crop dialog is
	 * removed before finish, and ApplicationMgr's selected-image list is replaced by an empty one.
	 */
	protected void backButtonAction() {
		checkRetain();
		removeDialog(SELECTIMAGE_DIALOG_ID);
		finish();
		ApplicationMgr.getInstance().setSelectedImagesURL(new ArrayList<String>());
	}

	/**
	 * whereto is ACTION_GO_BACK or ACTION_GOTO_CATEGORY; OK runs that action, Cancel closes the
	 * dialog and does nothing else.
	 */
	private void showLoseWorkDialog(final int whereto) {
		AlertDialog.Builder theBuilder = new AlertDialog.Builder(this);
		theBuilder.setTitle(getString(R.string.makebasket_saveyourmemories_warning));
		theBuilder.setMessage(getString(R.string.pageoverview_lose_work));
		theBuilder.setPositiveButton(getResources().getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (whereto == ACTION_GO_BACK) {
					backButtonAction();
				} else if (whereto == ACTION_GOTO_CATEGORY) {
					gotoCategoryScreen();
				}
			}

		});
		theBuilder.setNegativeButton(getResources().getString(R.string.common_button_cancel), null);
		AlertDialog theAlertDialog = theBuilder.create();
		theAlertDialog.show();
	}

	protected View.OnClickListener nextButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onNextButtonClick();
		}
	};

	protected View.OnClickListener selectAllBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectAllImages();
		}
	};

	protected AdapterView.OnItemClickListener fileItemClickListenter = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onFileItemClick(v, position);
		}
	};

	protected View.OnClickListener parentFolderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onParentFolderClick();
		}
	};

	/**
	 * ThumbnailGenerator hands out this handler and UPDATE_UI as its identifier, so those messages
	 * refresh the grid; the null check covers messages that arrive after onDestroy cleared the
	 * adapter.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SelectImageScreen.UPDATE_UI) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Deselects the current listing first, so without storage permission the click only clears it.
	 * With permission, the list is rebuilt by getImgPaths, which drops subfolders, and then the
	 * images newer than the album's last order date are selected.
	 */
	protected View.OnClickListener selectNewButtonClick = new View.OnClickListener() {

		public void onClick(View v) {
			deselectAllImages();
			PermissionHelper helper = new PermissionHelper(SelectImageScreen.this);
			if (helper.checkStoragePermission()) {
				retainObject.setFileList(getImgPaths(retainObject.getViewPath()));
				selectNewImagesInAlbum();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.setLocale(this);
		boolean isTablet = Utils.isTablet(this);
		System.out.println("SELECTIMAGESCREEN ON CREATE");
		if (isTablet) {
			setTitleShow(true);
			setShopingCardShow(true);
		}
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.title = getString(R.string.makebasket_selectimage_title);

		// The layout goes into mainView and the title is set before super.onCreate; all
		// findViewById lookups come after it.
		mainView = inflater.inflate(R.layout.makebasket_image_select, (ViewGroup) findViewById(R.id.makebasket_image_select));

		// getStringExtra gives null when the extra is absent; every comparison below is written as
		// constant.equals(value), so null simply matches no mode.
		String selectModeValue = "";
		try {
			selectModeValue = getIntent().getStringExtra("selectMode");
			if ("gallery".equals(selectModeValue)) {
				albumSelectionFlag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);

		gridview = (GridView) findViewById(R.id.makebasket_image_select_gridView);
		gridview.setSelection(0);

		selectBtnView = (RelativeLayout) findViewById(R.id.select_deselect_all);
		Button selectBtn = (Button) findViewById(R.id.button_select_all);
		selectBtn.setOnClickListener(selectAllBtnClickListener);

		Button deSelectBtn = (Button) findViewById(R.id.button_deselect_all);
		deSelectBtn.setOnClickListener(deselectAllBtnClick);

		// In "new_images_from_album" mode the select-new button is shown, unless the hideBtn extra
		// is true.
		if ("new_images_from_album".equals(selectModeValue)) {
			Button selectNewBtn = (Button) findViewById(R.id.button_select_new);
			selectNewBtn.setOnClickListener(selectNewButtonClick);
			selectNewBtn.setVisibility(View.VISIBLE);

			try {
				boolean hideBtn = getIntent().getBooleanExtra("hideBtn", false);
				if (hideBtn) {
					selectNewBtn.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		backButton = (Button) findViewById(R.id.makebasket_image_select_backButton);
		backButton.setText(getString(R.string.common_button_back));
		mNextButton = (Button) findViewById(R.id.makebasket_image_select_nextButton);
		mNextButton.setOnClickListener(nextButtonClickListener);
		mNextButton.setText(getString(R.string.common_button_next));

		// Both hooks are implemented by subclasses; the code after initData reads retainObject,
		// its file list and view path, so initData must leave all three set.
		configureCounterText();
		initData();

		if (FileUtils.getExternalSdCardPath() == null) {
			mIsExternalSdCard = false;
		}
		
		try {
			String type = getIntent().getStringExtra("selectMode");
			// In "fromsd" mode, while the home folder or the SD card root is shown, the SD card
			// path is put at index 0 as the first tile; the contains check keeps a retained list
			// from getting it twice.
			if("fromsd".equals(type) && mIsExternalSdCard){//from internal storage not the home folder of sd card.
				
				if(!retainObject.getFileList().contains(FileUtils.getExternalSdCardPath().getAbsolutePath())){
					if(retainObject.viewPath.toString().equals(homeDir.toString()) || retainObject.viewPath.toString().equals(FileUtils.getExternalSdCardPath().getAbsolutePath())){
						retainObject.getFileList().add(0,FileUtils.getExternalSdCardPath().getAbsolutePath());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter = new FolderViewAdapter(this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(fileItemClickListenter);

		// Universal Image Loader pauses loading only while the grid is flung (pauseOnScroll false,
		// pauseOnFling true).
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
		gridview.setOnScrollListener(listener);

		// Chooses between leaving the screen and going up one folder for the folder shown at
		// start.
		checkParentFolder(retainObject.getViewPath());
		base = (BaseApp) getApplication();
		base.getObserver().addObserver((Observer) this);
		contentResolver = getContentResolver();
		// A managed dialog is built by onCreateDialog only once per id until removed, and its
		// image count is fixed at build time, so removing it here makes the next showDialog
		// rebuild it with current numbers.
		this.removeDialog(SELECTIMAGE_DIALOG_ID);
		View.OnClickListener headerClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showLooseDataWarning) {
					showLoseWorkDialog(ACTION_GOTO_CATEGORY);
				} else {
					gotoCategoryScreen();
				}
			}
		};
		headerView.setOnClickListener(headerClickListener);
	}

	/**
	 * Subclass reaction to a tap on grid entry position.
	 */
	protected abstract void onFileItemClick(View v, int position);

	protected abstract void onNextButtonClick();

	protected abstract void initData();

	/**
	 * Called after every parent-folder navigation so the select and deselect buttons match the new
	 * listing.
	 */
	protected abstract void configureSelectAllButtons();

	protected abstract void configureCounterText();

	/**
	 * Only SELECTIMAGE_DIALOG_ID is handled: the crop-needed dialog whose message shows nrImages,
	 * the count of selected images that do not fit. Crop adds the fitting images and sends the
	 * rest to a crop workspace; Skip adds only the fitting images and opens the basket; Cancel
	 * dismisses it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case SELECTIMAGE_DIALOG_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final int nrImages = imagesBiggerThenMaxAspectratio();
			builder.setTitle(getString(R.string.makebasket_imageselection_needcropping_title));
			builder.setMessage(String.format(getString(R.string.makebasket_imageselection_needcropping_message), nrImages));
			builder.setPositiveButton(getString(R.string.makebasket_imageselection_needcropping_button_crop), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Works on a clone, so taking paths out never changes the retained selection
					// that is later stored in ApplicationMgr.
					ArrayList<String> images = (ArrayList<String>) retainObject.getSelectedImages().clone();
					ArrayList<String> added = new ArrayList<String>();
					if (isSaveYourMemories() && NLUtils.isPrintToFix(getBaseContext())) {
						// Images matched to a Save-your-memories product go to the basket in the
						// background; unmatched ones stay in images for cropping.
						ArrayList<ImgProduct> imgs = matchImagesToProducts(images);
						for (ImgProduct product : imgs) {
							images.remove(product.path);
							added.add(product.path);
						}

						if (imgs.size() != 0)
							addSaveYourMemoriesProductsToBasket(imgs);
					} else {
						// getImagesToAdd removes the fitting paths from images through its
						// iterator, so images keeps only those needing a crop, and the fitting
						// ones are added in chunks by splitImages.
						added = new ArrayList<String>(getImagesToAdd(images));
						images.removeAll(added);
						splitImages(added);
					}
					Intent i;
					if (Utils.isTablet(getBaseContext())) {
						i = new Intent(getApplicationContext(), PrintsWorkspace.class);
					} else {
						i = new Intent(getApplicationContext(), ImageWorkspace.class);
					}
					i.putExtra("type", "prints");
					i.putExtras(getIntent().getExtras());

					// getVariantMap holds exactly one entry, so the iterator's first key is the
					// variantName extra; the first product of the Save-your-memories list becomes
					// current for the workspace.
					if (isSaveYourMemories() && NLUtils.isPrintToFix(getBaseContext())) {
						ArrayList<Product> products = getProductListSaveYourMemories();
						ApplicationMgr.getInstance().setCurrentProduct(products.get(0));
						String variantName = getVariantMap().keySet().iterator().next();
						i.putExtra("variantName", variantName);
						i.putExtra("variantValue", getVariantMap().get(variantName));
						i.putExtra("productId", products.get(0).getProductId());
					}
					// "images" carries the paths still to crop and "imagesAdded" the number
					// already sent to the basket.
					i.putExtra("images", images);
					i.putExtra("imagesAdded", added.size());
					ApplicationMgr.getInstance().setSelectedImagesURL(retainObject.getSelectedImages());
					startActivity(i);
					finish();

				}
			});
			builder.setNeutralButton(getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// Skip is offered only when at least one selected image fits; when none fit, skipping
			// would add nothing.
			if (retainObject.getSelectedImages().size() != nrImages) {
				builder.setNegativeButton(getString(R.string.makebasket_imageselection_needcropping_button_skip), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<String> images = (ArrayList<String>) retainObject.getSelectedImages().clone();
						ArrayList<ImgProduct> imgs = null;
						ArrayList<String> added = new ArrayList<String>();
						if (isSaveYourMemories() && NLUtils.isPrintToFix(getBaseContext())) {
							imgs = matchImagesToProducts(images);
							for (ImgProduct product : imgs) {
								images.remove(product.path);
								added.add(product.path);
							}

							if (imgs.size() != 0)
								addSaveYourMemoriesProductsToBasket(imgs);
						} else {
							// A copy is passed here, so images is emptied of the added paths by
							// removeAll instead; whatever is left is dropped, since only added
							// goes to the basket.
							added = new ArrayList<String>(getImagesToAdd(new ArrayList<String>(images)));
							images.removeAll(added);
							splitImages(added);
						}
						Intent i = new Intent(getApplicationContext(), BasketScreen.basketScreenForContext(SelectImageScreen.this));
						i.putExtras(getIntent().getExtras());
						i.putExtra("images", added);
						int imgsaddedCount = added.size();
						// In Save-your-memories mode the toast count comes from the matched list;
						// imgs is null only when isPrintToFix is false, and the added count is
						// used then.
						if (isSaveYourMemories()) {
							if (imgs != null) {
								imgsaddedCount = imgs.size();
							} else {
								Log.v("SelectImageScreen", "imgs == null !!!");
							}
						}
						String addedString = String.format(getString(R.string.cropped_images_added_to_basket), imgsaddedCount);
						Toast.makeText(getApplicationContext(), addedString, Toast.LENGTH_LONG).show();

						ApplicationMgr.getInstance().setSelectedImagesURL(retainObject.getSelectedImages());
						startActivity(i);
						finish();
					}
				});
			}
			return builder.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Eligibility follows the mode: for print-to-max an image fits when its ratio is at most the
	 * product's maximum; for print-to-fix it must be within NLUtils tolerance of the product's
	 * ratio; with neither mode nothing fits. Fitting paths are returned and removed from the list
	 * passed in.
	 */
	private ArrayList<String> getImagesToAdd(ArrayList<String> images) {
		// Example: a maximum of 3 by 2 gives 1.5, so a 4000x3000 photo at 1.333 fits and a 16:9
		// photo at 1.778 does not.
		float maxAspectRatio = ApplicationMgr.getInstance().getCurrentProduct().getMaxAspectRatioWidth() / (float) ApplicationMgr.getInstance().getCurrentProduct().getMaxAspectRatioHeight();
		float currentAspectRatio = ApplicationMgr.getInstance().getCurrentProduct().getAspectRatioWidth() / (float) ApplicationMgr.getInstance().getCurrentProduct().getAspectRatioHeight();
		ArrayList<String> eligable = new ArrayList<String>();
		ListIterator<String> li = images.listIterator();
		while (li.hasNext()) {
			String i = li.next();
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// Only the header is read: width and height are filled without allocating pixels.
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(i, bounds);
			int width = bounds.outWidth;
			int height = bounds.outHeight;
			float currentImageAspectRatio = 0;
			// Long side over short side, so 4000x3000 and 3000x4000 both give 1.333 and
			// orientation does not matter.
			if (width > height) {
				currentImageAspectRatio = width / (float) height;
			} else {
				currentImageAspectRatio = height / (float) width;
			}

			if (NLUtils.isPrintToMax(getBaseContext()) && currentImageAspectRatio <= maxAspectRatio) {
				eligable.add(i);
				li.remove();
				Log.w("prints", "should be added!!!!!!!!!!");
			} else if (NLUtils.isPrintToFix(getBaseContext()) && NLUtils.aspectRatioWithinTolerance(currentAspectRatio, currentImageAspectRatio)) {
				eligable.add(i);
				li.remove();
			}
		}
		return eligable;
	}

	protected View.OnClickListener deselectAllBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			deselectAllImages();
		}
	};

	/**
	 * Flags the hand-over as a rotation and gives the state to the next instance, where
	 * checkRetain fetches it through getLastNonConfigurationInstance.
	 */
	public Object onRetainNonConfigurationInstance() {
		retainObject.setRotate(true);
		return retainObject;
	}

	/**
	 * Unregisters from the observer and drops the adapter, so late UPDATE_UI messages are ignored,
	 * then recycles the folder bitmap once; any exception is only logged.
	 */
	public void onDestroy() {
		try {
			super.onDestroy();

			if (base != null) {
				base.getObserver().deleteObserver((Observer) this);
			}

			checkRetain();

			if (adapter != null) {
				adapter = null;
			}

			if (gridview != null) {
				gridview = null;
			}

			if (folderImage != null && !folderImage.isRecycled()) {
				this.folderImage.recycle();
				folderImage = null;
			}
		} catch (Exception e) {
			Log.d(SECREEN_ID, e.toString());
		}
	}

	/**
	 * Returns the tablet or the phone subclass to start, based on Utils.isTablet.
	 */
	public static Class<?> selectScreenForContext(Context context) {
		if (Utils.isTablet(context)) {
			return SelectImageScreenTablet.class;
		} else {
			return SelectImageScreenPhone.class;
		}
	}

	/**
	 * Fills retainObject only when it is null, from the object handed over by the previous
	 * instance; with no such object it stays null.
	 */
	public void checkRetain() {
		if (retainObject == null) {
			retainObject = (RetainObject) getLastNonConfigurationInstance();
		}
	}

	/**
	 * Configures the shared thumbnail thread for this screen: it decodes the image entries of the
	 * current list at 150 by 150, keys its work by SECREEN_ID plus the current folder path, and
	 * reports through handler with UPDATE_UI.
	 */
	class ThumbnailGenerator extends ThumbnailDecodeThread2 {
		@Override
		public Handler getHandler() {
			return handler;
		}

		@Override
		public ArrayList<String> getDecodesFilePath() {
			return getImagePaths();
		}

		@Override
		public String getScreenCreate() {
			return SECREEN_ID + retainObject.getViewPath().getPath();
		}

		@Override
		public int getIdentifier() {
			return SelectImageScreen.UPDATE_UI;
		}

		@Override
		public int getHeigth() {
			return 150;
		}

		@Override
		public int getWidth() {
			return 150;
		}

		@Override
		public ContentResolver getContentResolver() {
			return contentResolver;
		}
	}

	/**
	 * State that outlives rotation: the folder shown, its grid entries (folders and images as path
	 * strings), the selected paths across folders, and whether the last hand-over was a rotation.
	 */
	class RetainObject {
		private File viewPath;
		private ArrayList<String> fileList;
		private ArrayList<String> selectedImages;
		private boolean isRotate = false;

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

		public ArrayList<String> getSelectedImages() {
			return selectedImages;
		}

		public void setSelectedImages(ArrayList<String> selectedImages) {
			this.selectedImages = selectedImages;
		}
	}

	/**
	 * Compares only the text after the last "/", so "/a/Camera" and "/b/Album" compare as "Camera"
	 * and "Album"; a path without "/" is compared whole.
	 */
	static Comparator<? super String> urlAlphanumComparator = new Comparator<String>() {
		public int compare(String o1, String o2) {
			AlphanumComparator ac = new AlphanumComparator();
			return ac.compare(o1.substring(o1.lastIndexOf("/") + 1, o1.length()), o2.substring(o2.lastIndexOf("/") + 1, o2.length()));
		}
	};

	/**
	 * At most 500 products fit in one order, so the room is 500 minus the products already in it;
	 * with 480 there, 25 selected exceeds the 20 left and only the warning is shown.
	 */
	protected void handlePrints(ArrayList<String> images) {
		int selectedSize = retainObject.getSelectedImages().size();
		int numOrderRequest = 500 - ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size();
		if (selectedSize > numOrderRequest) {
			showToManyProducts(this, selectedSize, numOrderRequest);
		} else {
			// If even one selected image does not fit, the rebuilt crop dialog decides; otherwise
			// every image is added here and the basket opens.
			if (imagesBiggerThenMaxAspectratio() > 0) {
				removeDialog(SELECTIMAGE_DIALOG_ID);
				showDialog(SELECTIMAGE_DIALOG_ID);
			} else {
				if (isSaveYourMemories() && NLUtils.isPrintToFix(getBaseContext())) {
					ArrayList<ImgProduct> imgs = matchImagesToProducts(images);
					addSaveYourMemoriesProductsToBasket(imgs);
				} else {
					splitImages(images);
				}
				Intent intent = new Intent(getApplicationContext(), BasketScreen.basketScreenForContext(this));
				// send all info from previous activity
				intent.putExtras(getIntent().getExtras());
				ApplicationMgr.getInstance().setSelectedImagesURL(retainObject.getSelectedImages());
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Cuts the path at its last "/", so "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM"; a path without
	 * "/" makes substring throw.
	 */
	protected String getDirPath(String path) {
		return path.substring(0, path.lastIndexOf('/'));
	}


	/**
	 * Reads the default crop style from the app-config.xml asset; any failure yields an empty
	 * string, and the stream is closed in finally either way.
	 */
	protected String readCropstyle() {
		String defaultCropstyle = "";
		InputStream stream = null;
		try {
			stream = getAssets().open("app-config.xml");
			defaultCropstyle = XmlUtils.getDefaultCropStyle(stream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
			}
		}
		return defaultCropstyle;
	}

	/**
	 * Keeps only the "prints" products whose id, as a string, is in the current country's
	 * Save-your-memories list, then groups them with productList_GetGroupProduct.
	 */
	private ArrayList<Product> getProductListSaveYourMemories() {
		BussinessClass bc = new BussinessClass(this);
		ArrayList<Product> products = bc.productList_GetProduct("prints");

		ArrayList<String> saveyourmemoriesOptions = ApplicationMgr.getInstance().getCurrentCountryValue().getSaveYourMemoriesProducts();

		ListIterator<Product> prodIt = products.listIterator();
		ArrayList<Product> todrop = new ArrayList<Product>();
		while (prodIt.hasNext()) {
			Product p = prodIt.next();
			if (!saveyourmemoriesOptions.contains(("" + p.getProductId()))) {
				todrop.add(p);
			}
		}
		products.removeAll(todrop);
		products = bc.productList_GetGroupProduct(products);
		return products;
	}

	/**
	 * A one-entry map built from the variantName and variantValue extras; both are null when the
	 * extras are absent.
	 */
	private HashMap<String, String> getVariantMap() {
		String variantName = getIntent().getExtras().getString("variantName");
		String variantValue = getIntent().getExtras().getString("variantValue");
		HashMap<String, String> globalVariants = new HashMap<String, String>();
		globalVariants.put(variantName, variantValue);
		return globalVariants;
	}

	private boolean isSaveYourMemories() {
		return "saveyourmemories".equals(getIntent().getStringExtra("categoryType"));
	}

	/**
	 * Each image gets the first product, in list order, whose ratio is within NLUtils tolerance of
	 * the image's long-over-short ratio; images with no match, a null path or a failure are left
	 * out, so the result can be shorter than images.
	 */
	private ArrayList<ImgProduct> matchImagesToProducts(ArrayList<String> images) {
		ArrayList<Product> products = getProductListSaveYourMemories();
		ArrayList<ImgProduct> added = new ArrayList<SelectImageScreen.ImgProduct>();
		ArrayList<ArProduct> arpr = new ArrayList<SelectImageScreen.ArProduct>();
		for (Product product : products) {
			float ar = product.getAspectRatioWidth() / (float) product.getAspectRatioHeight();
			arpr.add(new ArProduct(ar, product));
			Log.w("matches", product.getDisplayName());
			Log.w("matches", "\t\t\t ar: " + ar);
		}
		for (String path : images) {
			try {
				if (path != null) {
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, bounds);
					int width = bounds.outWidth;
					int height = bounds.outHeight;
					float currentImageAspectRatio = 0;
					if (width > height) {
						currentImageAspectRatio = width / (float) height;
					} else {
						currentImageAspectRatio = height / (float) width;
					}

					for (ArProduct product : arpr) {
						if (NLUtils.aspectRatioWithinTolerance(product.ar, currentImageAspectRatio)) {
							added.add(new ImgProduct(path, product.product));
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (ImgProduct imgProduct : added) {
			Log.w("matches", imgProduct.path + " --> " + imgProduct.product.getDisplayName());
		}
		return added;

	}

	/**
	 * Pairs a product with its width-over-height ratio, computed once before matching.
	 */
	class ArProduct {
		float ar;
		Product product;

		public ArProduct(float ar, Product product) {
			this.ar = ar;
			this.product = product;
		}
	}

	/**
	 * One basket entry to create: an image path and the product it matched.
	 */
	class ImgProduct {
		String path;
		Product product;

		public ImgProduct(String path, Product product) {
			this.path = path;
			this.product = product;
		}
	}

	/**
	 * Observer callback; this class takes no action on changes.
	 */
	@Override
	public void update(Observable arg0, Object arg1) {
	}

	/**
	 * Adds one basket product per matched image in the background. A ".jpg" file is used as it is;
	 * any other file is resized to the product's optimal size and written to a new unique path,
	 * and an IOException there skips that image without a progress report.
	 */
	private class SaveImageTaskSYM extends AsyncTask<ArrayList<ImgProduct>, Integer, Void> {
		public SaveImageTaskSYM() {
		}

		@Override
		protected Void doInBackground(ArrayList<ImgProduct>... params) {
			BussinessClass bc = new BussinessClass(SelectImageScreen.this);
			for (ImgProduct imgProduct : params[0]) {
				String imagePath = imgProduct.path;
				String path = FileUtils.getUniqueFilePath(ApplicationMgr.getInstance().getCurrentProduct().getProductId());

				try {
					if (imagePath.toLowerCase(Locale.ENGLISH).endsWith(".jpg")) {
						doNotExtraCrop(imgProduct);
					} else {
						Product p = new Product();
						p.clone(bc.getProductById(imgProduct.product.getProductId()));

						try {
							ImageUtils.resizeAndWritePrint(imagePath, p.getOptimalWidth(), p.getOptimalHeight(), path);
						} catch (IOException e) {
							e.printStackTrace();
							continue;
						}

						ArrayList<EcceImage> imageList = new ArrayList<EcceImage>();
						EcceImage image = new EcceImage();
						image.setFilepath(path);
						image.setFilename(FileUtils.getFileName(path));
						imageList.add(image);
						p.setImages(imageList);
						try {
							String selectModeValue = getIntent().getStringExtra("selectMode");
							if ("new_images_from_album".equals(selectModeValue)) {
								// An album-mode product stores the image's folder; a first-use
								// option is applied after it, so "first_use" wins when both apply.
								p.setSaveyourmemoriesOption(getDirPath(imagePath));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							String selectOptionValue = getIntent().getStringExtra("selectOption");
							if ("first_use".equals(selectOptionValue) || "first_use_from_albums".equals(selectOptionValue)) {
								p.setSaveyourmemoriesOption("first_use");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						p.setGlobalVariants(getVariantMap());
						addToBasket(p);
					}
					publishProgress(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.e("warningtag", "added product to basket from asynctask");
			return null;
		}

		/**
		 * Same product setup as the non-JPG path, but the original file is used without resizing.
		 */
		private void doNotExtraCrop(final ImgProduct imgProduct) {
			String imagePath = imgProduct.path;
			String path = imagePath;
			int productId = getIntent().getExtras().getInt("productId");
			
			BussinessClass bc = new BussinessClass(SelectImageScreen.this);
			Product p = new Product();
			p.clone(bc.getProductById(imgProduct.product.getProductId()));

			ArrayList<EcceImage> imageList = new ArrayList<EcceImage>();
			EcceImage image = new EcceImage();
			image.setFilepath(path);
			image.setFilename(FileUtils.getFileName(path));
			imageList.add(image);
			p.setImages(imageList);
			try {
				String selectModeValue = getIntent().getStringExtra("selectMode");
				if ("new_images_from_album".equals(selectModeValue)) {
					p.setSaveyourmemoriesOption(getDirPath(imagePath));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				String selectOptionValue = getIntent().getStringExtra("selectOption");
				if ("first_use".equals(selectOptionValue) || "first_use_from_albums".equals(selectOptionValue)) {
					p.setSaveyourmemoriesOption("first_use");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			p.setGlobalVariants(getVariantMap());
			addToBasket(p);
		}

		/**
		 * addNewProduct takes no product argument, so the product is made current just before it.
		 * That runs on the UI thread, which reads the current product, and the current product is
		 * set back afterwards, so a crop workspace started meanwhile keeps its own.
		 */
		private void addToBasket(final Product p) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Product current = ApplicationMgr.getInstance().getCurrentProduct();
					ApplicationMgr.getInstance().setCurrentProduct(p);
					bussinessClass.addNewProduct();
					// The basket is written after each single product, so every added image is
					// saved at once.
					bussinessClass.writeFile(getApplicationContext());
					ApplicationMgr.getInstance().setCurrentProduct(current);
				}
			});
		}

		/**
		 * One progress report per added image, each setting the observer to "finishedTask".
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.w("matches", "progress_updatE");
			base.getObserver().setValue("finishedTask");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			base.getObserver().setValue("beginnedTask");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			base.getObserver().setValue("finishedJob");
		}
	}

	/**
	 * Adds one chunk of paths for the product whose id is the productId extra. Unlike the
	 * Save-your-memories task, it makes each product current from the background thread before
	 * addNewProduct, and writes the basket once after the whole chunk; lastTask marks the chunk
	 * that ends the list.
	 */
	private class SaveImageTask extends AsyncTask<List<String>, Integer, Void> {
		private boolean lastTask = false;

		public SaveImageTask(boolean lastTask) {
			this.lastTask = lastTask;
			Log.w("prints", "saveImageTask. lastTask : " + lastTask);
		}

		@Override
		protected Void doInBackground(List<String>... params) {
			Log.w("prints", "sizeaaa: " + params[0].size());
			ListIterator<String> li = params[0].listIterator();
			while (li.hasNext()) {
				String pInitial = li.next();
				String path = FileUtils.getUniqueFilePath(ApplicationMgr.getInstance().getCurrentProduct().getProductId());
				try {
					// JPEG files keep their original path; other formats are resized to the
					// product's optimal size first.
					if (pInitial.toLowerCase(Locale.ENGLISH).endsWith(".jpg")) {
						doNotExtraCrop(pInitial);
					} else {
						int productId = getIntent().getExtras().getInt("productId");

						Product p = new Product();
						p.clone(bussinessClass.getProductById(productId));

						ImageUtils.resizeAndWritePrint(pInitial, p.getOptimalWidth(), p.getOptimalHeight(), path);

						ArrayList<EcceImage> imageList = new ArrayList<EcceImage>();
						EcceImage image = new EcceImage();
						image.setFilepath(path);
						image.setFilename(FileUtils.getFileName(path));
						imageList.add(image);
						p.setImages(imageList);
						try {
							String selectModeValue = getIntent().getStringExtra("selectMode");
							if ("new_images_from_album".equals(selectModeValue)) {
								p.setSaveyourmemoriesOption(getDirPath(pInitial));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							String selectOptionValue = getIntent().getStringExtra("selectOption");
							if ("first_use".equals(selectOptionValue) || "first_use_from_albums".equals(selectOptionValue)) {
								p.setSaveyourmemoriesOption("first_use");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						ApplicationMgr.getInstance().setCurrentProduct(p);
						bussinessClass.addNewProduct();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.e("warningtag", "added product to basket from asynctask");
			}
			bussinessClass.writeFile(getApplicationContext());
			return null;
		}

		private void doNotExtraCrop(final String pInitial) {
			String path = pInitial;
			int productId = getIntent().getExtras().getInt("productId");
			Product p = new Product();
			p.clone(bussinessClass.getProductById(productId));

			ArrayList<EcceImage> imageList = new ArrayList<EcceImage>();
			EcceImage image = new EcceImage();
			image.setFilepath(path);
			image.setFilename(FileUtils.getFileName(path));
			imageList.add(image);
			p.setImages(imageList);
			try {
				String selectModeValue = getIntent().getStringExtra("selectMode");
				if ("new_images_from_album".equals(selectModeValue)) {
					p.setSaveyourmemoriesOption(getDirPath(pInitial));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				String selectOptionValue = getIntent().getStringExtra("selectOption");
				if ("first_use".equals(selectOptionValue) || "first_use_from_albums".equals(selectOptionValue)) {
					p.setSaveyourmemoriesOption("first_use");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ApplicationMgr.getInstance().setCurrentProduct(p);
			bussinessClass.addNewProduct();
		}

		@Override
		protected void onPreExecute() {
			base.getObserver().setValue("beginnedTask");
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!base.getObserver().getValue().equals("finishedJob")) {
				base.getObserver().setValue("finishedTask");
			}
			if (lastTask) {
				base.getObserver().setValue("finishedJob");
			}
		}
	}

	/**
	 * Counts the selected images that do not fit: selected minus matched in Save-your-memories
	 * with isPrintToFix, otherwise selected minus eligible; 10 selected with 7 fitting gives 3. A
	 * copy is passed so the selection itself is not changed.
	 */
	protected int imagesBiggerThenMaxAspectratio() {
		ArrayList<String> images = retainObject.getSelectedImages();
		if (isSaveYourMemories() && NLUtils.isPrintToFix(this)) {
			return ((0) + (images.size() - (matchImagesToProducts(images).size())));
		} else {
			return images.size() - getImagesToAdd(new ArrayList<String>(images)).size();
		}
	}

	/**
	 * Adds every file entry of the current listing that is not yet selected; folders and
	 * selections from other folders are left as they are.
	 */
	protected void selectAllImages() {
		checkRetain();
		Iterator<String> iter = retainObject.getFileList().listIterator();
		while (iter.hasNext()) {
			String path = iter.next();
			if (!FileUtils.isDirectory(path)) {
				if (!retainObject.getSelectedImages().contains(path)) {
					retainObject.getSelectedImages().add(path);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Lists only non-empty image files directly under f, leaving out folders and any path
	 * containing "._" followed by a word character, such as "/DCIM/._IMG_1.jpg". The result is in
	 * descending alphanumeric order. When storage is not mounted, the list stays empty.
	 */
	protected ArrayList<String> getImgPaths(File f) {
		ArrayList<String> temp = new ArrayList<String>();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			files = f.listFiles();
			File[] arr$ = files;
			int len$ = arr$.length;
			for (int i$ = 0; i$ < len$; ++i$) {
				File file = arr$[i$];
				String filePath = file.getPath();
				if (ImageUtils.isImage(filePath) && (!filePath.matches(".*\\._\\w.*")) && FileUtils.getFileSize(filePath) > 0) {
					temp.add(filePath);
				}
			}
		} else {
			Log.d(SECREEN_ID, "External Storage Unaccessible: " + state);
			// Even with storage unavailable, the back button is set for f, and the empty list is
			// returned.
			checkParentFolder(f);
		}
		Collections.sort(temp, new AlphanumComparator());
		Collections.reverse(temp);
		return temp;
	}

	/**
	 * Removes only the files of the current listing from the selection; picks made in other
	 * folders remain.
	 */
	protected void deselectAllImages() {
		checkRetain();
		Iterator<String> iter = retainObject.getFileList().listIterator();
		while (iter.hasNext()) {
			String path = iter.next();
			if (!FileUtils.isDirectory(path)) {
				retainObject.getSelectedImages().remove(path);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Every directory shares folderImage; a file's bitmap comes from the Photo that ImageMgr holds
	 * for that path.
	 */
	public Bitmap getThumbnail(String path) {
		if (FileUtils.isDirectory(path)) {
			return folderImage;
		} else {
			Photo photo = ImageMgr.getInstance().getDataByPath(path);
			photo.setStatus("not");
			return photo.getBitmap();
		}
	}

	/**
	 * Directories are never reported as selected.
	 */
	public boolean isImageSelected(String imageLocation) {
		if (!FileUtils.isDirectory(imageLocation)) {
			checkRetain();
			return retainObject.getSelectedImages().contains(imageLocation);
		}
		return false;
	}

	/**
	 * A null file list counts as zero entries.
	 */
	public int getCount() {
		checkRetain();
		if (retainObject.getFileList() != null) {
			return retainObject.getFileList().size();
		} else {
			return 0;
		}
	}

	/**
	 * An index out of range or a null list gives an empty string instead of an exception.
	 */
	public String getFilePath(int pos) {
		try {
			checkRetain();
			if (retainObject.getFileList() != null) {
				return retainObject.getFileList().get(pos);
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Adds the files of the current listing that are not yet selected and pass isNewInAlbum.
	 */
	protected void selectNewImagesInAlbum() {
		checkRetain();
		Iterator<String> iter = retainObject.getFileList().listIterator();
		while (iter.hasNext()) {
			String path = iter.next();
			if (!FileUtils.isDirectory(path))
				if (!retainObject.getSelectedImages().contains(path))
					if (isNewInAlbum(path))
						retainObject.getSelectedImages().add(path);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The back button leaves the screen when f is the home folder, when f is null, when the list
	 * is non-empty and made only of MediaStore album folders, or, in the album modes, when the
	 * list itself contains f; otherwise it goes up one folder.
	 */
	protected void checkParentFolder(File f) {
		boolean isAllAlbums = false;
		ArrayList<String> foldersList = retainObject.getFileList();
		String selectMode = "";

		try {
			selectMode = getIntent().getStringExtra("selectMode");

			if (f != null && "new_images_from_album".equals(selectMode)) {
				if (foldersList.contains(f.toString())) {
					isAllAlbums = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String selectOption = getIntent().getStringExtra("selectOption");

			if (f != null && "first_use_from_albums".equals(selectOption)) {
				if (foldersList.contains(f.toString())) {
					isAllAlbums = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean contained = false;
		if (retainObject.getFileList() != null) {
			// selectFolders runs a fresh MediaStore query on each call.
			if (selectFolders().containsAll(retainObject.getFileList()) && !retainObject.getFileList().isEmpty()) {
				contained = true;
			}
		}
		if ((f != null && (f.getPath().equals(homeDir.getPath()))) || contained || isAllAlbums) {
			backButton.setOnClickListener(backButtonClickListener);
		} else {
			backButton.setOnClickListener(parentFolderClickListener);
		}
		// A null f always leaves the screen, whatever was chosen above.
		if (f == null) {
			backButton.setOnClickListener(backButtonClickListener);
		}
	}

	/**
	 * Builds the grid entries for folder f in one of three ways and also resets the back button
	 * through checkParentFolder. Gallery mode in Save-your-memories at DCIM lists MediaStore album
	 * folders; album mode lists bucket paths; otherwise the folder's images and subfolders are
	 * listed.
	 */
	protected ArrayList<String> getFilePaths(File f) {

		boolean isSaveYourmemories = false;
		try {
			final String mode = getIntent().getStringExtra("selectMode");
			if ("gallery".equals(mode) && ("saveyourmemories".equals(getIntent().getStringExtra("categoryType")))) {
				isSaveYourmemories = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (f.equals(new File(Environment.getExternalStorageDirectory(), "DCIM")) && (isSaveYourmemories)) {
			checkParentFolder(f);
			return selectFolders();
		}

		if (albumSelectionFlag) {
			ArrayList<String> temp = new ArrayList<String>();

			PermissionHelper helper = new PermissionHelper(this);
			// Without storage permission the album list stays empty.
			if (helper.checkStoragePermission()) {
				albums = MediaStoreBucket.getAlbumList(this);
				// Index 0 of the bucket list is skipped, and so are buckets whose path contains
				// "Photo Orders" or is empty.
				for (int i = 1; i < albums.size(); i++) {
					albums.get(i).setContext(this);

					String bucketUrl = albums.get(i).getBucketURL();
					if (!bucketUrl.contains("Photo Orders") && (!bucketUrl.equalsIgnoreCase(""))) {
						temp.add(bucketUrl);
					}
					Log.d("album", albums.get(i).getBucketURL());
				}
			}
			checkParentFolder(null);
			// Sorted by last path segment, then reversed into descending order.
			Collections.sort(temp, urlAlphanumComparator);
			Collections.reverse(temp);
			return temp;
		}

		ArrayList<String> temp = new ArrayList<String>();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			files = f.listFiles();
			// listFiles gives null for a folder it cannot read; an empty array is used instead.
			File[] arr$ = files != null ? files : new File[0];
			int len$ = arr$.length;
			for (int i$ = 0; i$ < len$; ++i$) {
				File file = arr$[i$];
				String filePath = file.getPath();
				// Unlike getImgPaths, subfolders are kept so the user can open them.
				if (((ImageUtils.isImage(filePath) && (!filePath.matches(".*\\._\\w.*")) && FileUtils.getFileSize(filePath) > 0) || FileUtils.isDirectory(filePath))) {
					temp.add(filePath);
				}
			}
			Collections.sort(temp, new AlphanumComparator());
		} else {
			Log.d(SECREEN_ID, "External Storage Unaccessible: " + state);
		}
		checkParentFolder(f);
		Collections.sort(temp, new AlphanumComparator());
		Collections.reverse(temp);
		return temp;
	}

	/**
	 * All matched images go to one SaveImageTaskSYM task.
	 */
	private void addSaveYourMemoriesProductsToBasket(ArrayList<ImgProduct> products) {
		Log.w("sym", "adding " + products.size() + " matched images to basket");
		new SaveImageTaskSYM().execute(products);
	}

	/**
	 * Splits the list into chunks of 5, then 15 each, each run by its own SaveImageTask; 23 images
	 * give 0 to 5, 5 to 20 and 20 to 23, and only the last chunk is flagged. An empty list starts
	 * no task. The chunks are subList views, so the list must not change structurally while the
	 * tasks run.
	 */
	private void splitImages(ArrayList<String> images) {
		int index = 0;
		int f = 5;
		boolean isFirst = true;
		while (index < images.size()) {
			if (isFirst) {
				f += index;
				if (f >= images.size()) {
					f = images.size() - index + index;
				}
				isFirst = false;
			} else {
				f = index + 15;
				if (f >= images.size()) {
					f = images.size() - index + index;
				}
			}
			boolean isLast = (f >= images.size());
			List<String> imagesl = images.subList(index, f);
			new SaveImageTask(isLast).execute(imagesl);
			index = f;
		}
	}

	/**
	 * A file counts as new when no order date is stored for the current folder, or when its
	 * modified time is strictly later than that date; a null path is never new.
	 */
	private boolean isNewInAlbum(String imgurl) {
		if (imgurl != null) {
			File imgFile = new File(imgurl);
			Date lastModified = new Date(imgFile.lastModified());
			String albumPath = retainObject.getViewPath().getAbsolutePath();
			long lastOrdered = getAlbumLastOrderDate(albumPath);

			if (lastOrdered == -1) {
				return true;
			} else {
				Date d = new Date(lastOrdered);
				if (lastModified.after(d)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks up the last order time stored under the album's absolute path in "SHARED_PREFS"; -1
	 * means no value is stored.
	 */
	private long getAlbumLastOrderDate(String album) {
		SharedPreferences sharedPrefs = getSharedPreferences("SHARED_PREFS", MODE_PRIVATE);
		return sharedPrefs.getLong(album, -1);
	}

	/**
	 * Keeps the entries of the current list that ImageUtils.isImage accepts, for the thumbnail
	 * thread.
	 */
	private ArrayList<String> getImagePaths() {
		ArrayList<String> newFileList = new ArrayList<String>();
		checkRetain();

		Iterator<String> it = retainObject.getFileList().iterator();

		while (it.hasNext()) {
			String name = it.next();
			if (ImageUtils.isImage(name)) {
				newFileList.add(name);
			}
		}
		return newFileList;
	}

	/**
	 * Parent folders of all external images known to MediaStore, each listed once, without those
	 * containing "Photo Orders" or "ECCE", in ascending order of last path segment; no rows give
	 * an empty list.
	 */
	private ArrayList<String> selectFolders() {
		ArrayList<String> temp = new ArrayList<String>();
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "", null, "");

		if (cursor.moveToFirst()) {
			int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			do {
				String object = getDirPath(cursor.getString(dataIndex));
				if (!temp.contains(object) && (!object.contains("Photo Orders")) && (!object.contains("ECCE"))) {
					temp.add(object);
				}
			} while (cursor.moveToNext());
		}
		Collections.sort(temp, urlAlphanumComparator);
		return temp;
	}

	/**
	 * Album modes clear the selection and restore the list held by ApplicationMgr's selected-image
	 * URLs. Otherwise the view moves to the parent folder, or to DCIM when a gallery-mode album
	 * folder is shown, and "fromsd" keeps the SD card entry first when home is reached.
	 */
	private void onParentFolderClick() {
		File parentFolder = null;
		checkRetain();
		boolean isAllAlbums = false;
		String selectModeValue = "";

		try {
			selectModeValue = getIntent().getStringExtra("selectMode");
			if ("new_images_from_album".equals(selectModeValue)) {
				retainObject.getSelectedImages().clear();
				isAllAlbums = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String selectOptionValue = getIntent().getStringExtra("selectOption");
			if ("first_use_from_albums".equals(selectOptionValue)) {
				retainObject.getSelectedImages().clear();
				isAllAlbums = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isAllAlbums) {
			if (selectFolders().contains(retainObject.getViewPath().toString()) && "gallery".equals(selectModeValue)) {
				parentFolder = new File(Environment.getExternalStorageDirectory(), "DCIM");
			} else {
				parentFolder = new File(retainObject.getViewPath().getParent());
			}

			// Applies when the parent is home, or when the SD card root is shown; both lead to the
			// home listing with the SD card path at index 0.
			if ((retainObject.getViewPath().getParent().equals(homeDir.toString()) && (selectModeValue.equals("fromsd")))
					|| ((mIsExternalSdCard
							&& (retainObject.getViewPath().toString().equals(FileUtils.getExternalSdCardPath().toString()))
							&& (selectModeValue.equals("fromsd"))))) {

				if (retainObject.getViewPath().getParent().equals(homeDir.toString())) {
					retainObject.setFileList(getFilePaths(parentFolder));
					if (mIsExternalSdCard) {
						retainObject.getFileList().add(0, FileUtils.getExternalSdCardPath().getAbsolutePath());// if
																											// external
																											// sd
																											// card
																											// is
																											// present.
					}
					retainObject.setViewPath(parentFolder);
				}

				if (mIsExternalSdCard
						&& (retainObject.getViewPath().toString().equals(FileUtils.getExternalSdCardPath().toString()))) {
					// file list contains external and internal sd card default.
					retainObject.setFileList(getFilePaths(homeDir));
					retainObject.getFileList().add(0, FileUtils.getExternalSdCardPath().getAbsolutePath());
					retainObject.setViewPath(homeDir);

				}

			} else {
				retainObject.setFileList(getFilePaths(parentFolder));
				retainObject.setViewPath(parentFolder);
			}

		} else {
			retainObject.setFileList(ApplicationMgr.getInstance().getSelectedImagesURL());
			if (ApplicationMgr.getInstance().getSelectedImagesURL().get(0) != null) {
				checkParentFolder(new File(ApplicationMgr.getInstance().getSelectedImagesURL().get(0)));
			}
		}
		adapter.notifyDataSetChanged();
		configureSelectAllButtons();
		gridview.setAdapter(adapter);
	}

	public boolean isShowLooseDataWarning() {
		return showLooseDataWarning;
	}

	/**
	 * Read by the back and header click handlers.
	 */
	public void setShowLooseDataWarning(boolean showLooseDataWarning) {
		this.showLooseDataWarning = showLooseDataWarning;
	}

	/**
	 * mCounterText is not assigned in this class, so a subclass must set it before this runs.
	 */
	protected void updateCounterText(String counterText) {
		mCounterText.setText(counterText);
	}
}
