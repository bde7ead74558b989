/*
 * Tablet basket screen: onCreate rebuilds parallel lists of product names and quantities from the
 * shared order request, binds them to a list adapter and wires the add, order, back and clear
 * controls. When the in-memory order has no products, it first restores the ones onPause saved to
 * Pref. Ordering fills the order request's general data, buyer, payment and delivery, then sends
 * it on a background thread that posts a start and an end message to dialogHandler. Removing or
 * clearing items binds a fresh adapter over the same two lists and rechecks the order button.
 */
package com.quameno.view.makebasket.basket;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.BaseApp;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.Delivery;
import com.quameno.bussinesslayer.Payment;
import com.quameno.bussinesslayer.Product;
import com.quameno.service.TronliteService;
import com.quameno.util.Constants;
import com.quameno.util.Pref;
import com.quameno.util.Utils;
import com.ephoto.photonew.R;

import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements Observer so onCreate can register it with the application's observer.
 */
public class BasketScreenTablet extends BasketScreen implements Observer {
	/**
	 * Replaced by a new instance on each remove, clear or renew; onConfigurationChanged builds one
	 * if it is still null.
	 */
	protected BasketItemAdapterTablet mBasketItemAdapter;
	private SharedPreferences appSharedPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.setLocale(this);
		mBussinessClass = new BussinessClass(this);
		appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		// A missing extras bundle throws here, and the catch sets -1, the same as no category.
		try {
			mCategoriesNumber = getIntent().getExtras().getInt("categoriesNum");
		} catch (Exception e) {
			e.printStackTrace();
			mCategoriesNumber = -1;
		}
		Log.d("warningtag", "mCategoriesNumber: " + mCategoriesNumber);
		// Any value other than 110 or -1 adds a new product and writes its file before the display
		// lists are built below.
		if (mCategoriesNumber != 110 && mCategoriesNumber != -1) {
			Log.e("warningtag", "adding a new product?");
			mBussinessClass.addNewProduct();
			mBussinessClass.writeFile(getApplicationContext());
		}
		// Products saved by onPause are restored only when the in-memory order is empty.
		if (ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size() == 0) {
			Pref mPref = new Pref(this);
			if (mPref.getOrderedProduct() != null) {
				ApplicationMgr.getInstance().getOrderRequest()
						.setOrderProducts(mPref.getOrderedProduct());
			}
		}
		// Iterates a snapshot copy so changes to the order's list during the loop do not affect
		// it; null products are skipped.
		for (Product product : new CopyOnWriteArrayList<Product>(ApplicationMgr.getInstance()
				.getOrderRequest().getOrderProducts())) {
			if (product != null) addProductToDisplay(product);
		}

		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		title = getString(R.string.makebasket_basket_title);

		mainView = mLayoutInflater.inflate(R.layout.makebasket_basket,
				(ViewGroup) findViewById(R.id.makebasket_basket));
		super.onCreate(savedInstanceState);

		mListView = (ListView) this.findViewById(R.id.makebasket_basket_listview);
		mBasketItemAdapter = new BasketItemAdapterTablet(this);
		mBasketItemAdapter.setDataProvider(mBasketListName, mBasketListQuantity, this, this,
				getApplicationContext());
		mListView.setAdapter(mBasketItemAdapter);
		setupSubHeight();
		EditText mEditTextVoucher = (EditText) findViewById(R.id.makebasket_basket_vouchers);
		mEditTextVoucher.setHint(getString(R.string.makebasket_basket_vouchers));
		TextView mTextview = (TextView) findViewById(R.id.makebasket_basket_header);
		mTextview.setText(getString(R.string.makebasket_basket_button_copies) + "  |  "
				+ getString(R.string.makebasket_basket_button_description));
		// Indents the header by a tenth of the display width, e.g. 120 px on a 1200 px wide
		// display.
		mTextview.setPadding(getWindowManager().getDefaultDisplay().getWidth() * 1 / 10, 0, 0, 0);

		Button mButtonAdd = (Button) findViewById(R.id.makebasket_basket_add);
		mButtonAdd.setClickable(true);
		mButtonAdd.setText(getString(R.string.makebasket_basket_addproduct));
		mButtonAdd.setOnClickListener(onClickAddProductButton);
		Button mButtonOrder = (Button) findViewById(R.id.makebasket_basket_order);
		mButtonOrder.setText(getString(R.string.makebasket_basket_order));
		mButtonOrder.setOnClickListener(onClickOrderButton);
		// The order button's state is checked again after each remove and clear.
		checkEnableBtn(mButtonOrder);
		Button mButtonCancel = (Button) findViewById(R.id.makebasket_basket_cancel);
		mButtonCancel.setOnClickListener(this.OnClickBackButton);
		mButtonCancel.setText(getString(R.string.common_button_back));
		mTronliteService = new TronliteService(this.getApplicationContext());
		ImageView mButtonClear = (ImageView) findViewById(R.id.makebasket_basket_clear);
		mButtonClear.setClickable(true);
		mButtonClear.setOnClickListener(onClickClearBasketButton);
		mBaseApp = ((BaseApp) this.getApplication());
		mBaseApp.getObserver().addObserver(this);
		// With 110, the loading view is shown whenever the observer holds a value other than
		// "finishedJob" or empty.
		if (mCategoriesNumber == 110) {
			if (!mBaseApp.getObserver().getValue().equals("finishedJob")
					&& !mBaseApp.getObserver().getValue().equals("")) {
				setLoadingView(0);
			}
		}
	}

	/**
	 * Id 1 asks before ordering over mobile data; confirming orders and records consent, so later
	 * orders skip the dialog. Id 2 confirms clearing the basket. The android.R.attr.hand_hour id
	 * shows the image at the adapter's removeIndex. Any other id, or an exception, returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			if (id == 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.makebasket_basket_cellular_data_dialog_title));
				builder.setMessage(getString(R.string.makebasket_basket_cellular_data_dialog_text));
				builder.setPositiveButton(
						getString(R.string.makebasket_basket_cellular_data_dialog_confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								order();
								setUseCellularData(true);
							}
						});
				builder.setNegativeButton(getString(R.string.common_button_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				return builder.create();
			} else if (id == android.R.attr.hand_hour) {
				final Dialog resourcesDialog = new Dialog(this);
				ListView mListView = (ListView) getLayoutRelative(R.id.makebasket_basket_listview);
				BasketItemAdapterTablet mBasketItemAdapter = (BasketItemAdapterTablet) mListView
						.getAdapter();
				setImageViewBitmap(mBasketItemAdapter.removeIndex);
				// Window features must be requested before setContentView, or Android throws.
				resourcesDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				resourcesDialog.setContentView(mImageView, new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				resourcesDialog.setCanceledOnTouchOutside(true);
				resourcesDialog.setCancelable(true);
				return resourcesDialog;
			} else if (id == 2) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.makebasket_basket_clear_title));
				builder.setMessage(getResources()
						.getString(R.string.makebasket_basket_clear_message));
				builder.setPositiveButton(getResources().getString(R.string.common_button_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								clearBasket();
							}
						});
				builder.setNegativeButton(getString(R.string.common_button_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				return builder.create();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * After super.removeView(index), the list is rebound to a new adapter over the same lists, and
	 * the order button is rechecked.
	 */
	protected void removeView(int index) {
		super.removeView(index);
		ListView mListView = (ListView) findViewById(R.id.makebasket_basket_listview);
		mBasketItemAdapter = new BasketItemAdapterTablet(this);
		mBasketItemAdapter.setDataProvider(mBasketListName, mBasketListQuantity, this, this,
				getApplicationContext());
		mListView.setAdapter(mBasketItemAdapter);
		checkEnableBtn((Button) findViewById(R.id.makebasket_basket_order));
	}

	protected void setupSubHeight() {
		super.setupSubHeight();
		// Adds 50 to the height the superclass computes.
		mHeight += 50;
	}

	private void order() {
		ApplicationMgr.getInstance().getOrderRequest()
				.setGeneralData(ApplicationMgr.getInstance().getGeneralData());
		// An exception stops the remaining general-data setters, but buyer, payment and delivery
		// below are still set.
		try {
			ApplicationMgr.getInstance().getOrderRequest().getGeneralData().setClient("32");
			ApplicationMgr.getInstance()
					.getOrderRequest()
					.getGeneralData()
					.setCountry(ApplicationMgr.getInstance().getGeneralData().getCountry());
			ApplicationMgr.getInstance()
					.getOrderRequest()
					.getGeneralData()
					.setLanguage(ApplicationMgr.getInstance().getGeneralData().getLanguage());
			ApplicationMgr
					.getInstance()
					.getOrderRequest()
					.getGeneralData()
					.setCustomer(
							ApplicationMgr.getInstance().getCurrentCountryValue().getCustomer());
			ApplicationMgr.getInstance().getOrderRequest().getGeneralData()
					.setClientVersion("17101900");
			ApplicationMgr
					.getInstance()
					.getOrderRequest()
					.getGeneralData()
					.setKeyAccount(
							ApplicationMgr.getInstance().getCurrentCountryValue().getKeyAccount());

			ApplicationMgr.getInstance().getOrderRequest().getGeneralData().setEncoding("utf-8");
		} catch (Exception e) {

		}

		ApplicationMgr
				.getInstance()
				.getOrderRequest()
				.setBuyerUser(ApplicationMgr.getInstance().getDefaultBuyerUser());

		EditText mEditTextVoucher = (EditText) findViewById(R.id.makebasket_basket_vouchers);
		// Vouchers stay null when the field is absent or empty; otherwise the list holds the one
		// entered text.
		ArrayList<String> mArrayListVoucher = null;
		if (mEditTextVoucher != null) {
			if (!mEditTextVoucher.getText().toString().equals("")) {
				mArrayListVoucher = new ArrayList<String>();
				mArrayListVoucher.add(mEditTextVoucher.getText().toString());
			}
		}
		// An existing payment is reused, not replaced; in both branches the type is "invoice" and
		// the vouchers are overwritten.
		if (ApplicationMgr.getInstance().getOrderRequest().getPayment() == null) {
			Payment mPayment = new Payment();
			mPayment.setType("invoice");
			mPayment.setVouchers(mArrayListVoucher);
			ApplicationMgr.getInstance().getOrderRequest().setPayment(mPayment);
		} else {
			ApplicationMgr.getInstance().getOrderRequest().getPayment().setType("invoice");
			ApplicationMgr.getInstance().getOrderRequest().getPayment()
					.setVouchers(mArrayListVoucher);
		}

		// An existing delivery has clearData called before its type is set to mail.
		if (ApplicationMgr.getInstance().getOrderRequest().getDeliverUser() == null) {
			Delivery mDelivery = new Delivery();
			mDelivery.setDeliverType("mail");
			ApplicationMgr.getInstance().getOrderRequest().setDeliverUser(mDelivery);
		} else {
			ApplicationMgr.getInstance().getOrderRequest().getDeliverUser().clearData();
			ApplicationMgr.getInstance().getOrderRequest().getDeliverUser()
					.setDeliverType("mail");
		}

		// The network call runs off the UI thread. The end message is sent in finally, so it
		// follows every attempt, whether newOrder returns or throws.
		Thread sendThread = new Thread() {
			// Wraps the event code, plus the text under key "message", in a Message for
			// dialogHandler.
			private void sendMessage(int event, String msg) {
				Message m = new Message();
				m.what = event;
				Bundle b = new Bundle();
				b.putString("message", msg);
				m.setData(b);
				dialogHandler.sendMessage(m);
			}

			public void run() {
				try {
					sendMessage(android.R.attr.cacheColorHint, "");
					// newOrder gets the primary and fallback URLs and the filled order request;
					// its result becomes the order response.
					ApplicationMgr.getInstance().setOrderResponse(
							mTronliteService.newOrder(ApplicationMgr.getInstance()
									.getTronliteUrl(), ApplicationMgr.getInstance()
									.getFallbackTronliteUrl(), ApplicationMgr.getInstance()
									.getOrderRequest()));
				} catch (Exception e) {
				} finally {
					sendMessage(android.R.attr.dial, "");
				}
			}
		};
		sendThread.start();

	}

	/**
	 * Both category branches build the same name: display name plus ", " and the variant value
	 * when that is non-empty, e.g. "Book" and "A4" give "Book, A4". The display description is
	 * used instead when checkDisplayDescribleExists returns true.
	 */
	@Override
	protected void addProductToDisplay(Product product) {

		if (checkDisplayDescribleExists(product)) {
			mBasketListName.add(product.getDisplayDescr());
		} else {
			if (product.getDisplayCategory().equals("cards")
					|| Constants.CATEGORIES_PHOTOBOOKS.contains(product.getDisplayCategory())) {
				String productName = product.getDisplayName();
				if (product.getAllVariantValue() != null && product.getAllVariantValue().length() > 0) {
					mBasketListName.add(productName + ", " + product.getAllVariantValue());
				} else {
					mBasketListName.add(productName);
				}

			} else {
				String productName = product.getDisplayName();
				if (product.getAllVariantValue() != null && product.getAllVariantValue().length() > 0) {
					productName = productName + ", " + product.getAllVariantValue();
				}
				mBasketListName.add(productName);
			}

		}
		// Every product adds one quantity, so the name and quantity lists keep the same length.
		mBasketListQuantity.add(String.valueOf(product.getAmount()));

	}

	/**
	 * Rebinds the list to a new adapter without rechecking the order button.
	 */
	protected void renewBasketItemAdapter() {
		ListView mListView = (ListView) findViewById(R.id.makebasket_basket_listview);
		mBasketItemAdapter = new BasketItemAdapterTablet(this);
		mBasketItemAdapter.setDataProvider(mBasketListName, mBasketListQuantity, this, this,
				getApplicationContext());
		mListView.setAdapter(mBasketItemAdapter);
	}

	@Override
	protected void clearBasket() {
		// After the superclass clears the basket, the list is rebound to an empty-state adapter,
		// the order button is rechecked and the connecting indicator is hidden.
		super.clearBasket();
		ListView mListView = (ListView) findViewById(R.id.makebasket_basket_listview);
		mBasketItemAdapter = new BasketItemAdapterTablet(this);
		mBasketItemAdapter.setDataProvider(mBasketListName, mBasketListQuantity, this, this,
				getApplicationContext());
		mListView.setAdapter(mBasketItemAdapter);
		checkEnableBtn((Button) findViewById(R.id.makebasket_basket_order));
		hiddenInternetConnecting();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Guards against a configuration change arriving before any adapter exists. Orientations
		// other than landscape or portrait leave the adapter unchanged.
		if (mBasketItemAdapter == null) {
			renewBasketItemAdapter();
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mBasketItemAdapter.setOrientation("landscape");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mBasketItemAdapter.setOrientation("portrait");
		}
	}

	/**
	 * Saves the order's products so onCreate can restore them when the in-memory order is empty.
	 */
	protected void onPause() {
		super.onPause();
		Pref mPref = new Pref(this);
		mPref.setOrderedProductData(ApplicationMgr.getInstance().getOrderRequest()
				.getOrderProducts());
	}

	private View.OnClickListener onClickClearBasketButton = new View.OnClickListener() {
		public void onClick(View view) {
			// Does nothing when the basket has no names.
			if (!mBasketListName.isEmpty()) {
				showDialog(2);
			}
		}
	};

	private View.OnClickListener onClickAddProductButton = new View.OnClickListener() {
		public void onClick(View view) {
			// Resets the current product and clears the selected images before opening the
			// category screen.
			ApplicationMgr.getInstance().renewCurrentProduct();
			ApplicationMgr.getInstance().getSelectedImagesURL().clear();
			gotoCategoryScreen();
		}
	};

	private View.OnClickListener onClickOrderButton = new View.OnClickListener() {
		public void onClick(View view) {
			// Replaces the selected images with an empty list before any ordering path runs.
			ApplicationMgr.getInstance().setSelectedImagesURL(new ArrayList<String>());
			// On mobile data only, ask before ordering unless the user already allowed it
			if (!wifiNetworkAvailable() && mobileNetworkAvailable()) {
				if (getUseCellularData()) {
					order();
				} else {
					showDialog(1);
				}
			} else {
				order();
			}

		}
	};

}
