/*
 * Abstract base activity for the order step where the buyer enters an address. Subclasses supply
 * the form fields, validation, date handling and the user update. This class wires two delivery
 * buttons, a birthday date picker and a main-thread handler. Each button runs validate() and, on
 * success, passes its delivery choice to updateUser. UpdateUserThread posts connection progress
 * and results to dialogHandler as message codes, with a string bundled under DERIVER_TYPE. On a
 * result, the handler opens the payment screen, opens the delivery address screen or shows an
 * alert. The thread and the subclasses share userChanged and originalUser.
 */
package com.quameno.view.order.buyerAddress;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Delivery;
import com.quameno.bussinesslayer.Product;
import com.quameno.bussinesslayer.User;
import com.quameno.service.TronliteService;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.order.deliveryAddress.DeliveryAddressScreen;
import com.quameno.view.order.paymentdetail.PaymentDetailScreen;
import com.ephoto.photonew.R;

import java.util.Calendar;
import java.util.Iterator;

public abstract class BuyerAddressScreen extends BaseScreen {

	protected static final int  DATE_DIALOG_ID=1001;
	protected static final int  OPTION_DIALOG_ID=1002;

	/**
	 * Message codes for dialogHandler, taken from framework attribute ids; as switch cases they
	 * must differ and serve only as keys.
	 */
	protected static final int HAS_DATA_STATE = android.R.attr.dial;
	protected static final int CONNECTING_STATE = android.R.attr.cacheColorHint;
	/**
	 * Values carried under DERIVER_TYPE; the handler reads the same key through the literal
	 * "deliver".
	 */
	protected static final String DELIVER_THIS = "deliver_this";
	protected static final String DELIVER_OTHER = "deliver_other";
	protected static final String NETWORK_ERR = "network_err";
	protected static final String DERIVER_TYPE = "deliver";

	protected static final String BUYER_FIRSTNAME_INPUT = "buyer.firstNameInput";
	protected static final String BUYER_LASTNAME_INPUT = "buyer.lastNameInput";
	protected static final String BUYER_BIRTHDAY_INPUT = "buyer.birthdayInput";
	protected static final String BUYER_COMPANY1_INPUT = "buyer.Company1";
	protected static final String BUYER_COMPANY2_INPUT = "buyer.Company2";
	protected static final String BUYER_STREET_INPUT = "buyer.Street";
	protected static final String BUYER_POBOX_INPUT = "buyer.PoBox";
	protected static final String BUYER_SUBURB_INPUT = "buyer.Suburb";
	protected static final String BUYER_POSTALCODE_INPUT = "buyer.PostalCode";
	protected static final String BUYER_CITY_INPUT = "buyer.City";
	protected static final String BUYER_STATEPROV_INPUT = "buyer.State";
	protected static final String BUYER_COUNTRY_INPUT = "buyer.Country";
	protected static final String BUYER_PHONE_INPUT = "buyer.Phone";
	protected static final String BUYER_MOBILE_INPUT = "buyer.Mobile";
	protected static final String BUYER_FAX_INPUT = "buyer.Fax";
	protected static final String BUYER_EMAIL_INPUT = "buyer.Email";
	protected static final String BUYER_TITLE_INPUT = "buyer.Title";
	protected Button leftButton = null;
	protected Button rightButton = null;
	protected String currentScreen ="buyer-screen";

	/**
	 * Initial date for the picker; month is zero-based, as Calendar.MONTH returns it.
	 */
	protected int year;
	protected int month;
	protected int day;
	protected Spinner mStateSpinner;
	/**
	 * When false, UpdateUserThread skips the server call; originalUser is the last
	 * server-confirmed buyer and is put back into the order request after a failed update.
	 */
	protected boolean userChanged = false;
	protected User originalUser = null;
	protected TronliteService service;
	/**
	 * Built without an explicit Looper during activity construction, so it runs on the main thread
	 * and can touch views and start activities.
	 */
	protected Handler dialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			String type = null;

			switch (msg.what) {
			// connection state
			case CONNECTING_STATE:
				showInternetConnecting();
				break;
			// connection is complete
			case HAS_DATA_STATE: {

				hiddenInternetConnecting();

				// Holds the delivery choice, NETWORK_ERR or server error text placed there by
				// UpdateUserThread.
				type = bundle.getString ("deliver");

				if (type.equals(DELIVER_THIS)) { /*deliver type : deliver to buyer's address.*/

					Intent intent = new Intent(getApplicationContext(),
							PaymentDetailScreen
									.paymentDetailScreenForContext(BuyerAddressScreen.this));

					if (getIntent().getExtras() != null) {

						intent.putExtras(getIntent().getExtras());
					}

					// Setting an empty Delivery means the order carries no separate delivery
					// address when shipping to the buyer.
					ApplicationMgr.getInstance().getOrderRequest()
							.setDeliverUser(new Delivery());
					startActivity(intent);

				} else if (type.equals(DELIVER_OTHER)) {   /*deliver type : deliver to other's address.*/

					Intent intent = new Intent(
							getApplicationContext(),
							DeliveryAddressScreen
									.deliveryScreenForContext(BuyerAddressScreen.this));
					if (getIntent().getExtras() != null) {
						intent.putExtras(getIntent().getExtras());
					}
					// Tells the delivery screen which address form it is showing.
					intent.putExtra("address-type", "delivery-screen");
					startActivity(intent);

				} else if(type.equals(NETWORK_ERR)){

					Utils.showAlert(getString(R.string.common_msgerror_connect),getApplicationContext(),BuyerAddressScreen.this);

				} else {

					// Any other non-empty string is server error text and is shown as is.
					if(type != null && !type.equals("")) {
						Utils.showAlert(type,getApplicationContext(),BuyerAddressScreen.this);
					}

				}

				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Touching the birthday field opens the date picker; returning true consumes the event, so the
	 * field gets no normal touch handling.
	 */
	protected View.OnTouchListener birthdayTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent e) {

			showDialog(DATE_DIALOG_ID);
			return true;
		}

	};

	protected abstract void initEditTexts();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale is set first so every string and layout below resolves in the app's language.
		Utils.setLocale(this);
		Context context = this.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		title = getString(R.string.order_buyeraddress_title);
		mainView = inflater.inflate(R.layout.order_buyer_address,
				(ViewGroup) findViewById(R.id.order_buyer_address));
		super.onCreate(savedInstanceState);


		// Must run before the dialog is first created, because onCreateDialog reads these fields.
		getCurrentDate();

		service = new TronliteService(context);

		// Runs after service is created and before the buttons are looked up.
		initEditTexts();

		rightButton = (Button)findViewById(R.id.order_buyer_address_button_delivery_to_this);
		rightButton.setOnClickListener(deliveryThisButtonClickListener);

		leftButton = (Button)findViewById(R.id.order_buyer_address_button_delivery_to_different);
		leftButton.setOnClickListener(deliveryDifferentButtonClickListener);

		// Stays true only if every non-null product has display category "cards". For [cards,
		// prints], it turns false at prints and the loop stops. An empty order leaves it true.
		boolean flag = true; // cards do not need deliver info.
		for (Iterator<Product> it =ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().iterator();it.hasNext();){
			Product product =it.next();
			if(product!=null&&!product.getDisplayCategory().equalsIgnoreCase("cards")){
				flag = false;
				break;
			}

		}

		if(flag){

			// INVISIBLE hides the different-address button but keeps its layout space.
			leftButton.setVisibility(View.INVISIBLE);

		}
	}

	protected abstract String validate();
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {

			setDate(year, monthOfYear, dayOfMonth);
		}
	};

	protected abstract void setDate(int year, int monthOfYear,
									int dayOfMonth);

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Only DATE_DIALOG_ID builds a dialog; every other id, OPTION_DIALOG_ID included, gets
		// null. A dialog opened through showDialog is created once and then reused.
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this,
					mDateSetListener,
					year, month, day);
		}
		return null;
	}

	private View.OnClickListener deliveryThisButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// validate() returns "" on success; otherwise it returns a key that
			// Utils.checkErrorMsg turns into text, and an empty text shows no alert.
			String validateResult = validate();

			if(!validateResult.equals("")) {  /*validation fails*/
				String error = Utils.checkErrorMsg(getApplicationContext(),validateResult);
				if(!error.equals("") && error != null){
					Utils.showAlert(error, getApplicationContext(), BuyerAddressScreen.this);
				}
			} else { /*validation successes.*/

				updateUser("deliver_this");
			}
		}
	};

	private View.OnClickListener deliveryDifferentButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String validateResult = validate();

			if (!validateResult.equals("")) { /*validation fails*/
				String error = Utils.checkErrorMsg(getApplicationContext(),validateResult);
				if(!error.equals("") && error != null){
					Utils.showAlert(error, getApplicationContext(), BuyerAddressScreen.this);
				}
			} else { /*validation sucesses*/
				// Differs from the other listener only in the delivery type it passes.
				updateUser("deliver_other");

			}
		}
	};

	protected abstract void updateUser(String deliver_type);

	/**
	 * Returns the buyer address screen class for the current device type.
	 * @param context
	 * @return 
	 */
	public static Class<?> buyerScreenForContext(Context context) {

		// The returned class is meant to be used as an Intent target, picking the tablet or phone
		// subclass.
		if (Utils.isTablet(context)) {

			return BuyerAddressScreenTablet.class;
		} else {

			return BuyerAddressScreenPhone.class;
		}
	}

	private void getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
	}

	private void showInternetConnecting(){

		// Delegates to the BaseScreen overload, passing this activity.
		showInternetConnecting(this);

	}

	/**
	 * Background worker; deliver_type must be set before start(). Every path ends by posting a
	 * HAS_DATA_STATE message, and a server call is preceded by CONNECTING_STATE.
	 */
	class UpdateUserThread extends Thread {

		public String deliver_type;

		/**
		 * A new Message and Bundle are built per call, so queued messages never share data.
		 */
		private void sendMessage(int status, String type) {
			Message msg = new Message();
			msg.what = status;
			Bundle bundle = new Bundle();
			bundle.putString(DERIVER_TYPE, type);
			msg.setData(bundle);
			dialogHandler.sendMessage(msg);
		}

		@Override
		public void run() {

			try {

				// An unchanged user needs no server round trip and goes straight to the next
				// screen.
				if (userChanged) // only update when user changed
				{
					sendMessage(CONNECTING_STATE, deliver_type);

					// Sends the order's current buyer, giving the service a primary and a fallback
					// URL.
					User newUser = service.updateUser(ApplicationMgr.getInstance().getEcceRomaUrl(), ApplicationMgr.getInstance()
							.getFallbackEcceRomaUrl(), ApplicationMgr.getInstance().getOrderRequest()
							.getBuyerUser());

					// Error code 0 is success: the flag is cleared and the returned user becomes
					// the new baseline. Code 2 is reported as a network error. Any other code
					// shows the server's text. Both failure paths restore originalUser when one
					// exists.
					if(newUser.getErrCode() == 0) {
						userChanged = false;
						originalUser = newUser;

						sendMessage(HAS_DATA_STATE, deliver_type);
					} else if (newUser.getErrCode() == 2) {
						if (originalUser!=null){
							ApplicationMgr.getInstance()
									.getOrderRequest().setBuyerUser(originalUser);
						}

						sendMessage(HAS_DATA_STATE, NETWORK_ERR);
					} else {
						sendMessage(HAS_DATA_STATE, newUser.getErrText());
						if (originalUser!=null)
							ApplicationMgr.getInstance()
									.getOrderRequest().setBuyerUser(originalUser);
						Log.d("srv", "err_run(): "+newUser.getErrText());
					}
				} else {

					sendMessage(HAS_DATA_STATE, deliver_type);
				}
			} catch (Exception e) {
				// Any exception is reported as a network error; the buyer is not restored on this
				// path.
				sendMessage(HAS_DATA_STATE, NETWORK_ERR);
			}

		}
	}

}
