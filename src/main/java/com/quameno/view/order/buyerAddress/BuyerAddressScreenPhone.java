/*
 * Fills, validates and saves the buyer's address form for an order on the phone layout.
 * initEditTexts gathers sixteen edit fields in a fixed order and gets a list of field keys from
 * TemporaryPhone. It pairs each key with the view at the same index and copies values from the
 * order's buyer user into the form. validate and updateUser rebuild the same key list and read
 * mEditArrayList, which initEditTexts sets, so initEditTexts must run before either. A spinner may
 * replace the state field, and its selected position indexes the state code array; updateUser
 * writes changed values back and starts a background update thread.
 */
package com.quameno.view.order.buyerAddress;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.MyEditText;
import com.quameno.bussinesslayer.User;
import com.quameno.util.TemporaryPhone;
import com.quameno.util.Utils;
import com.ephoto.photonew.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BuyerAddressScreenPhone extends BuyerAddressScreen {

	/**
	 * Views in the order built by getEditTextBuyerAddressScreen; set by initEditTexts and reused
	 * by validate and updateUser to find each key's view by position.
	 */
	private ArrayList<View> mEditArrayList;
	/**
	 * The birthday field, kept so setDate can write the picked date into it; it stays null until
	 * initEditTexts meets the birthday key.
	 */
	private MyEditText mBirthdayEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale is applied before the base onCreate runs.
		Utils.setLocale(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initEditTexts() {
		TemporaryPhone temporaryPhone = new TemporaryPhone(getBaseContext());
		mEditArrayList = new ArrayList<>();
		// The empty list made on the line above is replaced here; only this result is kept.
		mEditArrayList = getEditTextBuyerAddressScreen();
		ArrayList<String> mArrayString = new ArrayList<String>();
		// Keys for this screen; the key at index i is read against the view at index i of
		// mEditArrayList.
		mArrayString = temporaryPhone.initializeEditText(this, mEditArrayList,currentScreen);

		User loginedUser = ApplicationMgr.getInstance().getOrderRequest().getBuyerUser();

		for (String mStringState : mArrayString) {
			// indexOf returns the first match, so if a key appeared twice, both passes would use
			// the first position.
			int valuePos = mArrayString.indexOf(mStringState);
			View viewGetInfo = mEditArrayList.get(valuePos);

			// Keys whose view is null or not a MyEditText are skipped.
			if (viewGetInfo != null && viewGetInfo instanceof MyEditText) {
				MyEditText callViewEdit = (MyEditText) viewGetInfo;
				Log.d("srv", valuePos + " : " + mStringState);

				if (mStringState.equals("buyer.Email")) {
					callViewEdit.setText(loginedUser.getEmail());
				}
				else if (mStringState.equals("buyer.Title")) {
					callViewEdit.setText(loginedUser.getTitle());
				}
				else if (mStringState.equals("buyer.firstNameInput")) {
					callViewEdit.setText(loginedUser.getFirstName());
				}
				else if (mStringState.equals("buyer.lastNameInput")) {
					callViewEdit.setText(loginedUser.getLastName());
				}
				else if (mStringState.equals("buyer.Street")) {
					callViewEdit.setText(loginedUser.getStreet());
				}
				else if (mStringState.equals("buyer.Country")) {
					// Country shows the configuration locale's country name, displayed in the
					// app's locale, and is locked; updateUser ignores this text and takes the
					// country from general data instead.
					callViewEdit.setText(getResources().getConfiguration().locale.getDisplayCountry(Utils.getLocale(this)));
					callViewEdit.setEnabled(false);
				}
				else if (mStringState.equals("buyer.Phone")) {
					callViewEdit.setText(loginedUser.getPhone());
				}
				else if (mStringState.equals("buyer.Company1")) {
					Log.d("srv", "buyer_company1_input:" + loginedUser.getCompany1());
					callViewEdit.setText(loginedUser.getCompany1());
				}
				else if (mStringState.equals("buyer.birthdayInput")) {
					// The birthday is stored as yyyy-MM-dd but shown in the general-data date
					// format, as the date picker writes it. updateUser converts it back.
					String temp1 = Utils.convertStringToDate(loginedUser.getBirthday(), ApplicationMgr.getInstance().getGeneralData().getDateFormat(), "yyyy-MM-dd");
					callViewEdit.setText(temp1);
					Log.d("srv", "before: " + loginedUser.getBirthday());
					Log.d("srv", "afer: " + temp1);
					mBirthdayEditText = callViewEdit;
					// The touch listener on this field is how the date picker is reached, and the
					// picker's result comes back through setDate.
					mBirthdayEditText.setOnTouchListener(birthdayTouchListener);
					// Today's date goes into the inherited year, month and day fields;
					// Calendar.MONTH is zero-based, so January is 0.
					Calendar cal = Calendar.getInstance();
					year = cal.get(Calendar.YEAR);
					month = cal.get(Calendar.MONTH);
					day = cal.get(Calendar.DAY_OF_MONTH);
				}
				else if (mStringState.equals("buyer.Company2")) {
					callViewEdit.setText(loginedUser.getCompany2());
				}
				else if (mStringState.equals("buyer.City")) {
					callViewEdit.setText(loginedUser.getCity());
				}
				else if (mStringState.equals("buyer.PostalCode")) {
					callViewEdit.setText(loginedUser.getPostalCode());
				}
				else if (mStringState.equals("buyer.Suburb")) {
					callViewEdit.setText(loginedUser.getSuburb());
				}
				else if (mStringState.equals("buyer.State")) {
					// setupStateSpinner makes no spinner when either state array is empty, which
					// sends control to the else branch below.
					setupStateSpinner(callViewEdit);
					if (mStateSpinner != null && loginedUser.getStateprov() != null && loginedUser.getStateprov().equals("") == false) {
						// The stored value is matched first against codes, then against names,
						// ignoring case in both. Both loops run, so a name match overrides a code
						// match; with codes {"NY"} and names {"New York"}, a stored "new york"
						// selects index 0 through the second loop.
						String[] codes = getResources().getStringArray(R.array.state_codes);
						for (int i = 0; i < codes.length; i++) {
							if (loginedUser.getStateprov().equalsIgnoreCase(codes[i])) {
								mStateSpinner.setSelection(i, true);
								break;
							}
						}
						String[] names = getResources().getStringArray(R.array.state_names);
						for (int i = 0; i < names.length; i++) {
							if (loginedUser.getStateprov().equalsIgnoreCase(names[i])) {
								mStateSpinner.setSelection(i, true);
								break;
							}
						}
					}
					else {
						// Reached when there is no spinner or the stored state is null or empty;
						// the text field is filled directly, even when a spinner has hidden it.
						callViewEdit.setText(loginedUser.getStateprov());
					}
				}
				else if (mStringState.equals("buyer.Mobile")) {
					callViewEdit.setText(loginedUser.getMobile());
				}
				else if (mStringState.equals("buyer.Fax")) {
					callViewEdit.setText(loginedUser.getFax());
				}
				else if (mStringState.equals("buyer.PoBox")) {
					callViewEdit.setText(loginedUser.getPoBox());
				}
			}
		}
	}

	@Override
	protected String validate() {
		ArrayList<String> mArrayString = new ArrayList<String>();
		// A fresh lookup of the same sixteen views; this list is the one passed to validation.
		ArrayList<View> editTexts = getEditTextBuyerAddressScreen();
		TemporaryPhone temporaryPhone = new TemporaryPhone(getApplicationContext());
		// When a spinner replaces the state field, the selected state's code is written into the
		// hidden text field first, so validation sees that code rather than the field's earlier
		// text.
		if (mStateSpinner != null) {
			mArrayString = temporaryPhone.initializeEditText(this, mEditArrayList, currentScreen);
			for (String mStringState : mArrayString) {			
				if (mStringState.equals("buyer.State")) {
					int valuePos = mArrayString.indexOf(mStringState);
					View viewGetInfo = mEditArrayList.get(valuePos);
					if (viewGetInfo != null && viewGetInfo instanceof MyEditText) {
						MyEditText callViewEdit = (MyEditText) viewGetInfo;
						String[] codes = getResources().getStringArray(R.array.state_codes);
						// The spinner position is used as an index into state_codes, so
						// state_names and state_codes must list the states in the same order and
						// have the same length.
						callViewEdit.setText(codes[mStateSpinner.getSelectedItemPosition()]);
						break;
					}
				}
			}
		}
		return temporaryPhone.validateEditText(editTexts, "buyer", this);
	}

	@Override
	protected void updateUser(String fromScreen) {
		TemporaryPhone temporaryPhone = new TemporaryPhone(getBaseContext());
		ArrayList<String> mArrayString = new ArrayList<String>();
		mArrayString = temporaryPhone.initializeEditText(this, mEditArrayList, currentScreen);
		User loginedUser = ApplicationMgr.getInstance().getOrderRequest().getBuyerUser();

		// The copy of the user before edits and the cleared change flag are inherited fields, set
		// before any comparison. userChanged therefore ends true only if a value differs in this
		// call.
		originalUser = loginedUser.copy();
		userChanged = false;

		for (String mStringState : mArrayString) {
			int valuePos = mArrayString.indexOf(mStringState);
			
			// Each branch turns a null stored value into an empty string before calling equals. A
			// null field next to an empty input therefore counts as no change. Stored values are
			// compared with the view's toString() result.
			if (mStringState.equals("buyer.Email")) {
				if(loginedUser.getEmail() == null){
					loginedUser.setEmail("");
				}
				if(!loginedUser.getEmail().equals(mEditArrayList.get(valuePos).toString())){
					loginedUser.setEmail(mEditArrayList.get(valuePos).toString());
					userChanged = true;
				}	
			}
			else if (mStringState.equals("buyer.Title")) {
				if(loginedUser.getTitle() == null){
					loginedUser.setTitle("");
				}
				if(!loginedUser.getTitle().equals(mEditArrayList.get(valuePos).toString())){
					loginedUser.setTitle(mEditArrayList.get(valuePos).toString());
					userChanged = true;
				}
			}
			else if (mStringState.equals("buyer.firstNameInput")) {
				if(loginedUser.getFirstName() == null){
					loginedUser.setFirstName("");
				}
				if(!loginedUser.getFirstName().equals(mEditArrayList.get(valuePos).toString())){
					loginedUser.setFirstName(mEditArrayList.get(valuePos).toString());
					userChanged = true;
				}
			}
			else if (mStringState.equals("buyer.lastNameInput")) {
				if(loginedUser.getLastName() == null){
					loginedUser.setLastName("");
				}
				if(!loginedUser.getLastName().equals(mEditArrayList.get(valuePos).toString())){
					loginedUser.setLastName(mEditArrayList.get(valuePos).toString());
					userChanged = true;
				}
			}
			else if (mStringState.equals("buyer.Street")) {
				if(loginedUser.getStreet() == null){
					loginedUser.setStreet("");
				}
				if(!loginedUser.getStreet().equals(mEditArrayList.get(valuePos).toString())){
					loginedUser.setStreet(mEditArrayList.get(valuePos).toString());
					userChanged = true;
				}
			}
			else if (mStringState.equals("buyer.Country")) {
				if(loginedUser.getCountry() == null){
					loginedUser.setCountry("");
				}
				// The stored country is compared with general data, not with the disabled field's
				// text.
				if(!loginedUser.getCountry().equals(ApplicationMgr.getInstance().getGeneralData().getCountry())){
					loginedUser.setCountry(ApplicationMgr.getInstance().getGeneralData().getCountry());
					userChanged = true;
				}
			}
			else if (mStringState.equals("buyer.Phone")) {
				if(loginedUser.getPhone() == null){
					loginedUser.setPhone("");
				}
				if(!loginedUser.getPhone().equals(mEditArrayList.get(valuePos).toString())){
					loginedUser.setPhone(mEditArrayList.get(valuePos).toString());
					userChanged = true;
				}
			}
			else if (mStringState.equals("buyer.Company1")) {
				if(loginedUser.getCompany1() == null){
					loginedUser.setCompany1("");
				}
				if(!loginedUser.getCompany1().equals(mEditArrayList.get(valuePos).toString())){					
					loginedUser.setCompany1(mEditArrayList.get(valuePos).toString());
					userChanged = true;
				}
			}
			else if (mStringState.equals("buyer.birthdayInput")) {			
				String temp = mEditArrayList.get(valuePos).toString();
				// This converts from the general-data display format back to yyyy-MM-dd used for
				// storage. It is the reverse of the conversion in initEditTexts.
				String temp1 = Utils.convertStringToDate(temp, "yyyy-MM-dd",ApplicationMgr.getInstance().getGeneralData().getDateFormat());
				// If the stored birthday is yyyy-MM-dd and the field shows the same date in
				// display format, the converted temp1 equals it and no change is flagged.
				if(loginedUser.getBirthday() == null){
					loginedUser.setBirthday("");
				}
				if(!loginedUser.getBirthday().equals(temp1)){
					loginedUser.setBirthday(temp1);
					userChanged = true;		
				}
				Log.d("srv", "temp: " + temp);
				Log.d("srv", "after conversion: " + temp1);
			}
			else if (mStringState.equals("buyer.Company2")) {
				if(loginedUser.getCompany2() == null){
					loginedUser.setCompany2("");
				}
				if(!loginedUser.getCompany2().equals(mEditArrayList.get(valuePos).toString())){					
					loginedUser.setCompany2(mEditArrayList.get(valuePos).toString());
					userChanged = true;	
				}
			}
			else if (mStringState.equals("buyer.City")) {
				if(loginedUser.getCity() == null){
					loginedUser.setCity("");
				}
				if(!loginedUser.getCity().equals(mEditArrayList.get(valuePos).toString())){					
					loginedUser.setCity(mEditArrayList.get(valuePos).toString());
					userChanged = true;	
				}
			}
			else if (mStringState.equals("buyer.PostalCode")) {
				if(loginedUser.getPostalCode() == null){
					loginedUser.setPostalCode("");
				}
				if(!loginedUser.getPostalCode().equals(mEditArrayList.get(valuePos).toString())){				
					loginedUser.setPostalCode(mEditArrayList.get(valuePos).toString());
					userChanged = true;	
				}
			}
			else if (mStringState.equals("buyer.Suburb")) {
				if(loginedUser.getSuburb() == null){
					loginedUser.setSuburb("");
				}
				if(!loginedUser.getSuburb().equals(mEditArrayList.get(valuePos).toString())){					
					loginedUser.setSuburb(mEditArrayList.get(valuePos).toString());
					userChanged = true;	
				}
			}
			else if (mStringState.equals("buyer.State")) {
				// With a spinner, the stored state becomes the code at the selected position;
				// without one, the text field's value is used.
				if (mStateSpinner != null) {
					if(loginedUser.getStateprov() == null){
						loginedUser.setStateprov("");
					}
					String[] codes = getResources().getStringArray(R.array.state_codes);
					if(!loginedUser.getStateprov().equals(codes[mStateSpinner.getSelectedItemPosition()])){						
						loginedUser.setStateprov(codes[mStateSpinner.getSelectedItemPosition()]);
						userChanged = true;	
					}
				}
				else {
					if(loginedUser.getStateprov() == null){
						loginedUser.setStateprov("");
					}
					if(!loginedUser.getStateprov().equals(mEditArrayList.get(valuePos).toString())){						
						loginedUser.setStateprov(mEditArrayList.get(valuePos).toString());
						userChanged = true;	
					}
				}
			}
			else if (mStringState.equals("buyer.Mobile")) {
				if(loginedUser.getMobile() == null){
					loginedUser.setMobile("");
				}
				if(!loginedUser.getMobile().equals(mEditArrayList.get(valuePos).toString())){					
					loginedUser.setMobile(mEditArrayList.get(valuePos).toString());
					userChanged = true;				
				}
			}
			else if (mStringState.equals("buyer.Fax")) {
				if(loginedUser.getFax() == null){
					loginedUser.setFax("");	
				}
				if(!loginedUser.getFax().equals(mEditArrayList.get(valuePos).toString())){					
					loginedUser.setFax(mEditArrayList.get(valuePos).toString());
					userChanged = true;				
				}
			}
			else if (mStringState.equals("buyer.PoBox")) {
				if(loginedUser.getPoBox() == null){
					loginedUser.setPoBox("");
				}
				if(!loginedUser.getPoBox().equals(mEditArrayList.get(valuePos).toString())){				
					loginedUser.setPoBox(mEditArrayList.get(valuePos).toString());
					userChanged = true;			
				}
			}
		}
		// The modified user is set back on the order request before the update thread starts.
		ApplicationMgr.getInstance().getOrderRequest().setBuyerUser(loginedUser);

		// The save runs on UpdateUserThread, with fromScreen passed as deliver_type; this method
		// returns without waiting for it.
		UpdateUserThread updateUserThread = new UpdateUserThread();
		updateUserThread.deliver_type = fromScreen;
		updateUserThread.start();
	}

	@Override
	protected void setDate(int year, int month, int day) {
		// The Date constructor takes years since 1900 and a zero-based month, so setDate(1990, 0,
		// 15) gives midnight local time on 15 January 1990.
		Date mCurrentDate = new Date(year - 1900, month, day);
		Date dateNow = new Date();
		// Only dates before the current instant are accepted, and today passes because its
		// midnight is earlier than now. Any future day shows an error toast and leaves the field
		// unchanged.
		if (mCurrentDate.getTime() < dateNow.getTime()) {
			// Formatted with the general-data date format, the same format initEditTexts converts
			// the stored birthday into.
			SimpleDateFormat dateFormate = new SimpleDateFormat(ApplicationMgr.getInstance().getGeneralData().getDateFormat());
			mBirthdayEditText.setText(dateFormate.format(mCurrentDate));
		}
		else {
			Toast.makeText(getApplicationContext(), getString(R.string.common_msgerror_birthday), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Returns sixteen views in a fixed order, email first and fax last. Callers read the key list
	 * against it by index, so reordering here changes which key each view receives. A view missing
	 * from the layout is added as null, and initEditTexts skips it.
	 */
	private ArrayList<View> getEditTextBuyerAddressScreen() {
		MyEditText orderBuyerAddressScreenEmail = (MyEditText) findViewById(R.id.buyer_address_edittext_no1);
		MyEditText orderBuyerAddressScreenTitle = (MyEditText) findViewById(R.id.buyer_address_edittext_no2);
		MyEditText orderBuyerAddressScreenFirstName = (MyEditText) findViewById(R.id.buyer_address_edittext_no3);
		MyEditText orderBuyerAddressScreenLastName = (MyEditText) findViewById(R.id.buyer_address_edittext_no4);
		MyEditText orderBuyerAddressScreenStreet = (MyEditText) findViewById(R.id.buyer_address_edittext_no5);
		MyEditText orderBuyerAddressScreenCountry = (MyEditText) findViewById(R.id.buyer_address_edittext_no6);
		MyEditText orderBuyerAddressScreenPhone = (MyEditText) findViewById(R.id.buyer_address_edittext_no7);
		MyEditText orderBuyerAddressScreenCompany1 = (MyEditText) findViewById(R.id.buyer_address_edittext_no8);
		MyEditText orderBuyerAddressScreenBirthday = (MyEditText) findViewById(R.id.buyer_address_edittext_no9);
		MyEditText orderBuyerAddressScreenCompany2 = (MyEditText) findViewById(R.id.buyer_address_edittext_no10);
		MyEditText orderBuyerAddressScreenCity = (MyEditText) findViewById(R.id.buyer_address_edittext_no11);
		MyEditText orderBuyerAddressScreenPostalCode = (MyEditText) findViewById(R.id.buyer_address_edittext_no12);
		MyEditText orderBuyerAddressScreenSuburb = (MyEditText) findViewById(R.id.buyer_address_edittext_no13);
		MyEditText orderBuyerAddressScreenState = (MyEditText) findViewById(R.id.buyer_address_edittext_no14);
		MyEditText orderBuyerAddressScreenMobile = (MyEditText) findViewById(R.id.buyer_address_edittext_no15);
		MyEditText orderBuyerAddressScreenFax = (MyEditText) findViewById(R.id.buyer_address_edittext_no16);

		ArrayList<View> arrayListEditText = new ArrayList<View>();

		arrayListEditText.add(orderBuyerAddressScreenEmail);
		arrayListEditText.add(orderBuyerAddressScreenTitle);
		arrayListEditText.add(orderBuyerAddressScreenFirstName);
		arrayListEditText.add(orderBuyerAddressScreenLastName);
		arrayListEditText.add(orderBuyerAddressScreenStreet);
		arrayListEditText.add(orderBuyerAddressScreenCountry);
		arrayListEditText.add(orderBuyerAddressScreenPhone);
		arrayListEditText.add(orderBuyerAddressScreenCompany1);
		arrayListEditText.add(orderBuyerAddressScreenBirthday);
		arrayListEditText.add(orderBuyerAddressScreenCompany2);
		arrayListEditText.add(orderBuyerAddressScreenCity);
		arrayListEditText.add(orderBuyerAddressScreenPostalCode);
		arrayListEditText.add(orderBuyerAddressScreenSuburb);
		arrayListEditText.add(orderBuyerAddressScreenState);
		arrayListEditText.add(orderBuyerAddressScreenMobile);
		arrayListEditText.add(orderBuyerAddressScreenFax);

		return arrayListEditText;
	}

	// Places a spinner of state names over the state text field, which is hidden
	private void setupStateSpinner(MyEditText editState) {
		// The names fill the spinner; the codes are the values stored and validated, matched to
		// names by position.
		String[] listStates = getResources().getStringArray(R.array.state_names);
		String[] listStateCodes = getResources().getStringArray(R.array.state_codes);
		// If either array is empty, no spinner is made and the text field stays visible.
		if (listStates == null || listStates.length < 1) {
			return;
		}
		if (listStateCodes == null || listStateCodes.length < 1) {
			return;
		}
		
		// Each call makes a new spinner and replaces the one held in mStateSpinner.
		mStateSpinner = new Spinner(this);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.state_names,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStateSpinner.setAdapter(adapter);
		// The spinner takes the text field's layout params, so it sits in the same place; the cast
		// below requires the field's parent to be a RelativeLayout.
		mStateSpinner.setLayoutParams(editState.getLayoutParams());
		
		RelativeLayout parentLayout = (RelativeLayout) editState.getParent();
		parentLayout.addView(mStateSpinner);
		// INVISIBLE hides the field but keeps its space, and the field stays in the view list, so
		// validate can still write the selected code into it.
		editState.setVisibility(MyEditText.INVISIBLE);
		mStateSpinner.setId(R.id.order_delivery_state_spinner);
	}

}
