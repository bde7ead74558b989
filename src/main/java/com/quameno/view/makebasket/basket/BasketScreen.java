/*
 * Abstract base for the basket screen. It keeps two parallel display lists of names and quantities
 * that follow the order products held by ApplicationMgr; subclasses fill them through
 * addProductToDisplay and rebuild their adapter in renewBasketItemAdapter. Background progress is
 * read from the string value of the BaseApp observer: onResume locks the order and delete/clear
 * buttons while work is pending, and update sends "finishedTask" to a list refresh and
 * "finishedJob" to unlocking the buttons. Quantity changes, removals and clearing are saved
 * through BussinessClass.writeFile, and basketScreenForContext picks the tablet or phone subclass.
 */
package com.quameno.view.makebasket.basket;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.BaseApp;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.service.TronliteService;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.ImageUtils;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.customview.SafeImageView;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.quameno.view.order.offer.OfferScreen;
import com.ephoto.photonew.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BasketScreen extends BaseScreen {
	/**
	 * Static, so it is shared by every basket screen instance; setImageViewBitmap falls back to it
	 * when passed -1 and updates it only after a thumbnail loads.
	 */
	public static int mLastThumbIndex = -1;
	protected ListView mListView;
	protected BaseAdapter mBasketItemAdapter;

	/**
	 * setupSubHeight adds to this value rather than resetting it, so each call increases it again.
	 */
	protected int mHeight = 0;
	/**
	 * The value 110 gets special handling: back navigation renews the current product, and
	 * checkProduct rejects every product; onResume also checks for -1.
	 */
	protected int mCategoriesNumber;

	protected static int mLastIndex;

	protected SafeImageView mImageView;
	protected Bitmap mThumbnail;

	protected TronliteService mTronliteService;
	protected BussinessClass mBussinessClass;

	protected ContentResolver mContentResolver;

	protected BaseApp mBaseApp;

	/**
	 * Index-aligned with mBasketListQuantity; changeQuantity and removeView address both by the
	 * same position.
	 */
	protected ArrayList<String> mBasketListName = new ArrayList<String>();
	protected ArrayList<String> mBasketListQuantity = new ArrayList<String>();

	protected static final String SCREEN_ID = "BasketScreen";
	protected static final String GUI_UPDATE_MESSAGE = "message";
	protected final static int VIEW_THUMBNAIL_WIDTH = 400;
	protected final static int VIEW_THUMBNAIL_HEIGHT = 400;
	/**
	 * These ids serve only as Message.what codes, compared against msg.what in the two handlers
	 * below.
	 */
	public final static int VIEW_THUMBNAIL_POPUP = android.R.attr.hand_hour;
	protected static final int UPDATE_UI = R.id.makebasket_basket_listview;

	protected static final int CONNECTING_STATE = android.R.attr.cacheColorHint;

	protected static final int HAS_DATA_STATE = android.R.attr.dial;

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the screen; senders use UPDATE_UI to refresh the adapter there.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_UI:

				if (mBasketItemAdapter != null)
					mBasketItemAdapter.notifyDataSetChanged();
				break;
			}

			super.handleMessage(msg);

		}
	};

	protected static final int CLEAR_BASKET_CONFIRM_DATA_ID = 2;
	protected static final int DIALOG_CELLULAR_DATA_ID = 1;

	protected Handler dialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case CONNECTING_STATE: {
				showInternetConnecting();
				break;
			}
			case HAS_DATA_STATE: {
				// The indicator is hidden before any branch, so it disappears even when no
				// response is stored.
				hiddenInternetConnecting();
				// Only a response with error code 0 opens the offer screen. Any other code shows
				// its converted error text.
				// Without a stored response there is no error text to show.
				if (ApplicationMgr.getInstance().getOrderResponse() == null) {
					break;
				}
				if (ApplicationMgr.getInstance().getOrderResponse()
								.getErrorCode() != 0) {
					Utils.showAlert(
							Utils.convertErrorCodeToText(ApplicationMgr
									.getInstance().getOrderResponse()
									.getErrorCode(), ApplicationMgr
									.getInstance().getOrderResponse()
									.getErrorText(), BasketScreen.this),
							getApplicationContext(), BasketScreen.this);
				} else {
					startActivity(new Intent(getApplicationContext(),
							OfferScreen.class));
				}
				break;
			}
			}
		}
	};
	protected View.OnClickListener OnClickBackButton = new View.OnClickListener() {
		public void onClick(View v) {
			ApplicationMgr.getInstance().getCurrentProduct();
			// Category 110 also tells ImageWorkspace to drop its last items before the screen
			// closes.
			if (mCategoriesNumber == 110) {
				ApplicationMgr.getInstance().renewCurrentProduct();
				ImageWorkspace.shouldRemoveLastItems = true;
			}
			finish();
		}
	};

	/**
	 * Runs only for categories 110 or -1. Any observer value other than "finishedJob" or empty
	 * counts as unfinished work, so the loading view is shown and the buttons stay disabled until
	 * onJobFinish; getValue must not return null here.
	 */
	protected void onResume() {
		if (mCategoriesNumber == 110
				|| mCategoriesNumber == -1) {

			if (!mBaseApp.getObserver().getValue().equals("finishedJob")
					&& !mBaseApp.getObserver().getValue().equals("")) {
				setLoadingView(View.VISIBLE);
				((Button) findViewById(R.id.makebasket_basket_order))
						.setEnabled(false);
				if (Utils.isTablet(this)) {
					((ImageView) findViewById(R.id.makebasket_basket_clear))
							.setEnabled(false);
				} else {
					((ImageView) findViewById(R.id.makebasket_basket_delete))
							.setEnabled(false);
				}
			}
		}
		super.onResume();
	}

	/**
	 * Observer values other than the two checked are ignored.
	 */
	public void update(Observable observable, Object data) {
		if (mBaseApp.getObserver().getValue().equals("finishedTask")) {

			onTaskEnd();

		} else if (mBaseApp.getObserver().getValue().equals("finishedJob")) {
			onJobFinish();

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always finishes the screen and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Product currentProduct = ApplicationMgr.getInstance()
					.getCurrentProduct();
			if (currentProduct != null
					&& mCategoriesNumber != 110) {
				if (currentProduct.getDisplayName() != null
						&& !currentProduct.getDisplayName().equals("")) {

				}
			}
			if (mCategoriesNumber == 110) {

				ApplicationMgr.getInstance().renewCurrentProduct();
			}
			finish();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The thumbnail is recycled and this screen is removed from the BaseApp observer so it no
	 * longer gets update calls; the null check covers the case where mBaseApp was never set.
	 */
	@Override
	protected void onDestroy() {

		releaseBitmap(mThumbnail);
		System.gc();
		if (mBaseApp != null) {
			mBaseApp.getObserver().deleteObserver((Observer) this);
		}
		super.onDestroy();
	}

	/**
	 * Reads the same preference file and key that setUseCellularData writes, defaulting to false
	 * when nothing has been stored.
	 */
	protected boolean getUseCellularData() {

		SharedPreferences preferences = getSharedPreferences(
				"ECCEPreferences", MODE_PRIVATE);
		boolean result = preferences.getBoolean(
				"ECCE_string_use_cellular_data", false);
		

		return result;
	}

	protected boolean wifiNetworkAvailable() {

		ConnectivityManager myConnManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo myWifiInfo = myConnManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo returns null when the device has no network of this type, which counts as
		// unavailable.
		if (myWifiInfo == null) {
			return false;
		}
		return myWifiInfo.isConnected();
	}

	/**
	 * The business object is changed and saved before the display list is updated; position must
	 * be valid in both.
	 */
	protected void changeQuantity(int position, int quantity) {

		mBussinessClass.changeItemQuantity(position, quantity);
		mBussinessClass.writeFile(getApplicationContext());
		mBasketListQuantity.set(position, String.valueOf(quantity));
	}

	/**
	 * The display rows are removed first, so a position outside them throws before the order
	 * changes. A position past the end of the order products does not delete anything from the
	 * order; it renews the current product instead. The result is saved in either case.
	 */
	protected void removeView(int position) {
		mBasketListName.remove(position);

		mBasketListQuantity.remove(position);
		if (position < ApplicationMgr.getInstance().getOrderRequest()
				.getOrderProducts().size()) {

			((Product) ApplicationMgr.getInstance().getOrderRequest()
					.getOrderProducts().get(position)).delete();

			ApplicationMgr.getInstance().getOrderRequest().getOrderProducts()
					.remove(position);
		} else {
			ApplicationMgr.getInstance().renewCurrentProduct();
		}

		mBussinessClass.writeFile(getApplicationContext());
	}

	/**
	 * Example: cancel height 50, header height 40, voucher height 60, getHeightHeader 70 and
	 * summed margins 30 add 50 + 80 + 60 + 70 + 30 = 290 to mHeight.
	 */
	protected void setupSubHeight() {

		Button cancel = (Button) findViewById(R.id.makebasket_basket_cancel);

		TextView header = (TextView) findViewById(R.id.makebasket_basket_header);
		EditText voucher = (EditText) findViewById(R.id.makebasket_basket_vouchers);
		int margin = 0;

		// If a view's params are not RelativeLayout.LayoutParams, the cast throws and the margins
		// summed so far are kept, while the heights below are still added.
		try {
			margin += ((RelativeLayout.LayoutParams) cancel.getLayoutParams()).bottomMargin * 2;
			margin += ((RelativeLayout.LayoutParams) cancel.getLayoutParams()).topMargin;
			margin += ((RelativeLayout.LayoutParams) header.getLayoutParams()).bottomMargin;
			margin += ((RelativeLayout.LayoutParams) header.getLayoutParams()).topMargin;
			margin += ((RelativeLayout.LayoutParams) voucher.getLayoutParams()).bottomMargin;
			margin += ((RelativeLayout.LayoutParams) voucher.getLayoutParams()).topMargin;
		} catch (Exception e) {
			
		}

		mHeight += cancel.getLayoutParams().height;
		mHeight += header.getLayoutParams().height * 2;
		mHeight += voucher.getLayoutParams().height;

		mHeight += getHeightHeader();
		mHeight += margin;
		
	
	}

	public View getLayoutRelative(int id) {

		return findViewById(id);
	}

	protected void showInternetConnecting() {

		showInternetConnecting(this);
	}

	protected boolean mobileNetworkAvailable() {
		ConnectivityManager myConnManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo myMobileInfo = myConnManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Same null rule as wifiNetworkAvailable, applied to the mobile network type.
		if (myMobileInfo == null) {
			return false;
		}
		return myMobileInfo.isConnected();
	}

	/**
	 * Uses a fresh BussinessClass to reset and save the order info; any exception is swallowed so
	 * that clearBasket still finishes.
	 */
	private void clearOrderDatas() {

		try {

			BussinessClass bc = new BussinessClass(this);
			bc.resetOrderInfo(true);
			bc.writeFile(getApplicationContext());

		} catch (Exception e) {
			
		}

	}

	/**
	 * Clears the display lists and order products before writeFile, so the saved state has an
	 * empty order. The order photo folder is deleted, the current product is renewed, and the
	 * stored order info is reset last.
	 */
	protected void clearBasket() {

		showInternetConnecting(this);

		mBasketListName.clear();
		mBasketListQuantity.clear();
		ApplicationMgr.getInstance().getOrderRequest().getOrderProducts()
				.clear();

		FileUtils.deleteDirectory(new File(
				"/sdcard/Example Photo Orders/"));
		mBussinessClass.writeFile(getApplicationContext());
		ApplicationMgr.getInstance().renewCurrentProduct();
		clearOrderDatas();
	}

	protected boolean checkDisplayDescribleExists(Product p) {

		// Returns false when the description is null or the category is empty, and true otherwise.
		if (p.getDisplayDescr() == null
				|| p.getDisplayCategory().equals(""))
			return false;

		return true;
	}

	protected void setUseCellularData(boolean flag) {

		SharedPreferences preferences = getSharedPreferences(
				"ECCEPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("ECCE_string_use_cellular_data", flag);
		// commit writes the value synchronously before returning.
		editor.commit();
	}

	protected void setImageViewBitmap(int index) {
		Log.w("basketTH", "index is " + index);
		// -1 means redisplay the thumbnail that was last shown.
		if (index == -1) {
			index = mLastThumbIndex;
		}
		try {
			if (mImageView == null) {
				mImageView = new SafeImageView(getApplicationContext());
			}

			String imagePath;

			Product product = (Product) ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(index);
			// photobooks with a back cover show their second image on tablets
			if (Constants.CATEGORIES_PHOTOBOOKS.contains(product.getDisplayCategory().toString()) && NLUtils.hasBackCover(product) && Utils.isTablet(this)) {
				imagePath = ((EcceImage)product.getImages().get(1)).getFilepath();
				Log.w("DBG","AFISEZ ---1---");
			} else {
				Log.w("DBG","AFISEZ ---2---");
				imagePath = ((EcceImage)product.getImages().get(0)).getFilepath();
			}
			

			// The old bitmap is recycled before the new one is decoded, so only one thumbnail, at
			// most 400 by 400, is held at a time.
			releaseBitmap(mThumbnail);
			mThumbnail = ImageUtils.getThumbnailImage(imagePath,
					VIEW_THUMBNAIL_WIDTH, VIEW_THUMBNAIL_HEIGHT);


			mImageView.setImageBitmap(mThumbnail);
			mLastThumbIndex = index;
			

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void releaseBitmap(Bitmap bitmap) {
		if (bitmap != null) {

			// Null and already-recycled bitmaps are skipped, so onDestroy can pass a thumbnail
			// that has already been released.
			if (bitmap.isRecycled() == false) {
							bitmap.recycle();
				System.gc();
			}
		}

	}

	protected boolean checkProduct(Product p) {
		if (mCategoriesNumber == 110) {
			return false;
		}

		// A product qualifies only with a non-empty display name and at least one image.
		return !(p.getDisplayName() == null
				|| p.getDisplayName().equals("") || p.getImages().size() <= 0);
	}

	public static Class basketScreenForContext(Context context) {
		if (Utils.isTablet(context)) {
			return BasketScreenTablet.class;
		}
		return BasketScreenPhone.class;
	}


	protected void checkEnableBtn(Button bRight) {
		ArrayList<Product> order_products = ApplicationMgr.getInstance()
				.getOrderRequest().getOrderProducts();
		Product p = ApplicationMgr.getInstance().getCurrentProduct();

		// The order button is enabled when the order already has products, or otherwise when the
		// current product passes checkProduct.
		if (order_products.size() != 0) {
			bRight.setEnabled(true);
		} else {
			if (checkProduct(p)) {
				bRight.setEnabled(true);
			} else
				bRight.setEnabled(false);
		}
	}

	/**
	 * Reverses the locking done in onResume; the order button goes through checkEnableBtn instead
	 * of being enabled unconditionally.
	 */
	protected void onJobFinish() {
		
		setLoadingView(View.GONE);
		checkEnableBtn((Button) findViewById(R.id.makebasket_basket_order));
		if (Utils.isTablet(this)) {
			((ImageView) findViewById(R.id.makebasket_basket_clear))
					.setEnabled(true);
		} else {
			((ImageView) findViewById(R.id.makebasket_basket_delete))
					.setEnabled(true);
		}
	}

	/**
	 * Rebuilds the display lists from the order, notifies the current adapter, and then has the
	 * subclass renew it.
	 */
	protected void onTaskEnd() {
		refreshProductToDisplay();

		if (mBasketItemAdapter != null)
			mBasketItemAdapter.notifyDataSetChanged();
		renewBasketItemAdapter();
	}

	/**
	 * The loading animation and text are reloaded on every call, including calls that hide the
	 * view.
	 */
	protected void setLoadingView(int visibility) {

		((LinearLayout) findViewById(R.id.layout_loading))
				.setVisibility(visibility);
		((WebView) findViewById(R.id.loading))
				.loadUrl("file:///android_asset/20_roz.gif");
		((TextView) findViewById(R.id.loading_text))
				.setText(getString(R.string.makebasket_basket_loading));
	}

	protected void refreshProductToDisplay() {
		Log.w("basket","refreshing basket");
		mBasketListName.clear();
		mBasketListQuantity.clear();

		
		// Iterates over a copy, so changes to the shared order list during the loop do not affect
		// the iteration.
		CopyOnWriteArrayList<Product> products = new CopyOnWriteArrayList<Product>(ApplicationMgr.getInstance()
						.getOrderRequest().getOrderProducts());
		for (Product product : products) {
			if (product != null)
				addProductToDisplay(product);
		}
	}

	/**
	 * Called once for each non-null order product, in order, after both display lists have been
	 * cleared.
	 */
	protected abstract void addProductToDisplay(Product product);

	protected abstract void renewBasketItemAdapter();
}
