/*
 * Tablet version of the buyer-address form. TemporaryTablet builds the fields, which are filled
 * from the order request's buyer User, and the State field is swapped for a spinner of state
 * names. On submit the values are validated and written back into that same User before an
 * UpdateUserThread starts. Fields are matched by their name string, such as "buyer.City". The
 * field list and the state spinner are shared by initEditTexts, validate and updateUser, so
 * initEditTexts must have filled mEditTexts before the other two are called. onCreate sizes the
 * scroll view from a height summed once in setupSubHeight, and onConfigurationChanged reuses that
 * stored height.
 */
package com.quameno.view.order.buyerAddress;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.MyEditText;
import com.quameno.bussinesslayer.User;
import com.quameno.util.TemporaryTablet;
import com.quameno.util.Utils;
import com.ephoto.photonew.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BuyerAddressScreenTablet extends BuyerAddressScreen {

	/**
	 * Views built by TemporaryTablet for this screen. Only the MyEditText entries are read or
	 * written; any other views in the list are skipped by every loop.
	 */
	private ArrayList<View> mEditTexts;
	/**
	 * Extra height passed to Utils.getLayoutParamListView when sizing the scroll view. It starts
	 * at 0 and is only added to by setupSubHeight, so a second call would double the sum.
	 */
	private int mHeight = 0;
	/**
	 * Birthday field that setDate writes into. It is set only when a field named
	 * buyer.birthdayInput exists.
	 */
	private MyEditText mBirthdayEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.setLocale(this);
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate because it looks up the delivery button with findViewById.
		setupSubHeight();
		ScrollView scroll = (ScrollView) findViewById(R.id.order_buyer_scrollview);
		scroll.setLayoutParams(Utils.getLayoutParamListView(this, mHeight));
		Utils.setPaddingView(getApplicationContext(), scroll);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utils.setLocale(this);
		ScrollView scroll = (ScrollView) findViewById(R.id.order_buyer_scrollview);
		// Rebuilds the layout params from the stored mHeight without recalculating it, then
		// invalidates the scroll view so it is redrawn.
		scroll.setLayoutParams(Utils.getLayoutParamListView(this, mHeight));
		Utils.setPaddingView(getApplicationContext(), scroll);
		scroll.invalidate();
	}

	@Override
	protected void initEditTexts() {
		TemporaryTablet temporaryTablet = new TemporaryTablet(getBaseContext());
		LinearLayout layout = (LinearLayout) findViewById(R.id.order_buyer_layout_edittext);
		mEditTexts = temporaryTablet.initializeEditText(getApplicationContext(),
				layout, currentScreen);
		// The buyer User is read without a null check, so a buyer must already be set on the order
		// request.
		User buyerUser = ApplicationMgr.getInstance().getOrderRequest()
				.getBuyerUser();
		for (View object : mEditTexts) {
			if (object instanceof MyEditText) {
				MyEditText myEditText = (MyEditText) object;
				if (myEditText.getName().equals("buyer.Email")) {
					myEditText.setText(buyerUser.getEmail());

				} else if (myEditText.getName().equals("buyer.Title")) {
					myEditText.setText(buyerUser.getTitle());

				} else if (myEditText.getName().equals(
						"buyer.firstNameInput")) {
					myEditText.setText(buyerUser.getFirstName());

				} else if (myEditText.getName().equals(
						"buyer.lastNameInput")) {
					myEditText.setText(buyerUser.getLastName());

				} else if (myEditText.getName().equals("buyer.Street")) {
					myEditText.setText(buyerUser.getStreet());

				} else if (myEditText.getName().equals("buyer.State")) {
					// Hides the text field and adds a spinner in its place. If either state array
					// is empty, mStateSpinner is not created there and the State field stays a
					// plain text field.
					setupStateSpinner(myEditText);
					if (mStateSpinner != null
							&& buyerUser.getStateprov() != null
							&& !buyerUser.getStateprov().equals("")) {
						// The stored value is matched first against the codes, then against the
						// names, each by index into the spinner, so both arrays must line up with
						// the adapter's state_names. For example, a stored "CA" found at code
						// index 4 selects item 4. A later match in the names would override it. If
						// nothing matches, the spinner keeps its default selection.
						String[] state_codes = getResources().getStringArray(
								R.array.state_codes);
						for (int i = 0; i < state_codes.length; i++) {
							if (buyerUser.getStateprov().equalsIgnoreCase(
									state_codes[i])) {
								mStateSpinner.setSelection(i, true);
								break;
							}
						}
						String[] state_names = getResources().getStringArray(
								R.array.state_names);
						for (int i = 0; i < state_names.length; i++) {
							if (buyerUser.getStateprov().equalsIgnoreCase(
									state_names[i])) {
								mStateSpinner.setSelection(i, true);
								break;
							}
						}
					} else {
						// Reached when there is no spinner or no stored state. The stored value,
						// possibly null or empty, goes into the text field.
						myEditText.setText(buyerUser.getStateprov());
					}
				} else if (myEditText.getName().equals("buyer.Country")) {
					// Shows the country of the current resource locale, named in the language of
					// Utils.getLocale, and disables the field. updateUser ignores this text and
					// stores the general-data country instead.
					myEditText.setText(getResources().getConfiguration().locale
							.getDisplayCountry(Utils.getLocale(this)));
					myEditText.setEnabled(false);

				} else if (myEditText.getName().equals("buyer.Phone")) {
					myEditText.setText(buyerUser.getPhone());

				} else if (myEditText.getName().equals("buyer.Company1")) {
					myEditText.setText(buyerUser.getCompany1());

				} else if (myEditText.getName().equals(
						"buyer.birthdayInput")) {
					// The stored birthday is kept as yyyy-MM-dd and shown in the general-data date
					// format, the same format setDate writes.
					myEditText.setText(Utils.convertStringToDate(buyerUser
							.getBirthday(), ApplicationMgr.getInstance()
							.getGeneralData().getDateFormat(), "yyyy-MM-dd"));
					mBirthdayEditText = myEditText;
					mBirthdayEditText.setOnTouchListener(birthdayTouchListener);
					// Get current date, month, year
					final Calendar c = Calendar.getInstance();
					// Seeds the inherited date fields with today. The month is zero-based, as
					// Calendar returns it.
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
					day = c.get(Calendar.DAY_OF_MONTH);

				} else if (myEditText.getName().equals("buyer.Company2")) {
					myEditText.setText(buyerUser.getCompany2());

				} else if (myEditText.getName().equals("buyer.City")) {
					myEditText.setText(buyerUser.getCity());

				} else if (myEditText.getName().equals(
						"buyer.PostalCode")) {
					myEditText.setText(buyerUser.getPostalCode());

				} else if (myEditText.getName().equals("buyer.Suburb")) {
					myEditText.setText(buyerUser.getSuburb());

				} else if (myEditText.getName().equals("buyer.Mobile")) {
					myEditText.setText(buyerUser.getMobile());

				} else if (myEditText.getName().equals("buyer.Fax")) {
					myEditText.setText(buyerUser.getFax());

				} else if (myEditText.getName().equals("buyer.PoBox")) {
					myEditText.setText(buyerUser.getPoBox());
				}
			}
		}
	}

	/**
	 * Builds a spinner from R.array.state_names, gives it the text field's layout params, hides
	 * the field and appends the spinner to the field's parent layout. The spinner lands at the end
	 * of that layout, not at the field's position. Later reads map the selected position to the
	 * same index in state_codes.
	 */
	private void setupStateSpinner(MyEditText myEditText) {

		String[] state_names = getResources().getStringArray(
				R.array.state_names);
		String[] state_codes = getResources().getStringArray(
				R.array.state_codes);
		if (state_names == null || state_names.length < 1
				|| state_codes == null || state_codes.length < 1) {
			return;
		}
		mStateSpinner = new Spinner(this);
		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.state_names,
						android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		mStateSpinner.setAdapter(adapter);
		mStateSpinner.setLayoutParams(myEditText.getLayoutParams());
		LinearLayout parent = (LinearLayout) myEditText.getParent();
		myEditText.setVisibility(View.GONE);
		parent.addView(mStateSpinner);
		// Fixed id, so the spinner can be found again by id.
		mStateSpinner.setId(R.id.order_buyer_state_spinner);
	}

	@Override
	protected String validate() {
		// Copies the code at the selected position into the hidden State field, so the field
		// validation sees the chosen code. For example, position 2 gives state_codes[2].
		if (mStateSpinner != null) {
			for (View object : mEditTexts) {
				if (object instanceof MyEditText) {
					MyEditText myEditText = (MyEditText) object;
					if (myEditText.getName().equals("buyer.State")) {
						String[] state_codes = getResources().getStringArray(
								R.array.state_codes);
						myEditText.setText(state_codes[mStateSpinner
								.getSelectedItemPosition()]);
						break;
					}
				}
			}
		}
		TemporaryTablet temporaryTablet = new TemporaryTablet(
				getApplicationContext());
		// Validation is keyed by the "buyer" prefix. The returned string is passed straight back
		// to the caller.
		return temporaryTablet.validateEditText(mEditTexts, "buyer", this);
	}

	@Override
	protected void updateUser(String deliver_type) {
		User buyerUser = ApplicationMgr.getInstance().getOrderRequest()
				.getBuyerUser();
		// Keeps a copy of the User as it was before any change. userChanged is then raised by any
		// field whose value differs.
		originalUser = buyerUser.copy();
		userChanged = false;
		for (View object : mEditTexts) {
			if (object instanceof MyEditText) {
				MyEditText myEditText = (MyEditText) object;
				if (myEditText.getName().equals("buyer.Email")) {
					// Each null field is first set to "" so that equals can be called on it. A
					// null field therefore becomes "" even when the form value matches.
					if (buyerUser.getEmail() == null) {
						buyerUser.setEmail("");
					}
					if (!buyerUser.getEmail().equals(myEditText.toString())) {
						buyerUser.setEmail(myEditText.toString());
						userChanged = true;
					}

				} else if (myEditText.getName().equals("buyer.Title")) {
					if (buyerUser.getTitle() == null) {
						buyerUser.setTitle("");
					}
					if (!buyerUser.getTitle().equals(myEditText.toString())) {
						buyerUser.setTitle(myEditText.toString());
						userChanged = true;
					}

				} else if (myEditText.getName().equals(
						"buyer.firstNameInput")) {
					if (buyerUser.getFirstName() == null) {
						buyerUser.setFirstName("");
					}
					if (!buyerUser.getFirstName()
							.equals(myEditText.toString())) {
						buyerUser.setFirstName(myEditText.toString());
						userChanged = true;
					}

				} else if (myEditText.getName().equals(
						"buyer.lastNameInput")) {
					if (buyerUser.getLastName() == null) {
						buyerUser.setLastName("");
					}
					if (!buyerUser.getLastName().equals(myEditText.toString())) {
						buyerUser.setLastName(myEditText.toString());
						userChanged = true;
					}

				} else if (myEditText.getName().equals("buyer.Street")) {
					if (buyerUser.getStreet() == null) {
						buyerUser.setStreet("");
					}
					if (!buyerUser.getStreet().equals(myEditText.toString())) {
						buyerUser.setStreet(myEditText.toString());
						userChanged = true;
					}

				} else if (myEditText.getName().equals("buyer.State")) {
					// With a spinner, the stored value is the code at the selected index, not the
					// field text.
					if (mStateSpinner != null) {
						if (buyerUser.getStateprov() == null) {
							buyerUser.setStateprov("");
						}
						String[] state_codes = getResources().getStringArray(
								R.array.state_codes);
						if (!buyerUser.getStateprov().equals(
								state_codes[mStateSpinner
										.getSelectedItemPosition()])) {
							buyerUser.setStateprov(state_codes[mStateSpinner
									.getSelectedItemPosition()]);
							userChanged = true;
						}
					} else {
						if (buyerUser.getStateprov() == null) {
							buyerUser.setStateprov("");
						}
						if (!buyerUser.getStateprov().equals(
								myEditText.toString())) {
							buyerUser.setStateprov(myEditText.toString());
							userChanged = true;
						}
					}

				} else if (myEditText.getName().equals("buyer.Country")) {
					if (buyerUser.getCountry() == null) {
						buyerUser.setCountry("");
					}
					// The country always comes from the general data, whatever the disabled field
					// shows.
					if (!buyerUser.getCountry().equals(
							ApplicationMgr.getInstance().getGeneralData()
									.getCountry())) {
						buyerUser.setCountry(ApplicationMgr.getInstance()
								.getGeneralData().getCountry());
						userChanged = true;
					}

				} else if (myEditText.getName().equals("buyer.Phone")) {
					if (buyerUser.getPhone() == null) {
						buyerUser.setPhone("");
					}
					if (!buyerUser.getPhone().equals(myEditText.toString())) {
						buyerUser.setPhone(myEditText.toString());
						userChanged = true;
					}

				} else if (myEditText.getName().equals("buyer.Company1")) {
					if (buyerUser.getCompany1() == null) {
						buyerUser.setCompany1("");
					}
					if (!buyerUser.getCompany1().equals(myEditText.toString())) {
						buyerUser.setCompany1(myEditText.toString());
						userChanged = true;
					}

				} else if (myEditText.getName().equals(
						"buyer.birthdayInput")) {
					// The load conversion the other way round: shown in the general-data format,
					// stored as yyyy-MM-dd.
					String birthday = Utils.convertStringToDate(myEditText
							.toString(), "yyyy-MM-dd", ApplicationMgr
							.getInstance().getGeneralData().getDateFormat());
					if (buyerUser.getBirthday() == null) {
						buyerUser.setBirthday("");
					}
					if (!buyerUser.getBirthday().equals(birthday)) {
						buyerUser.setBirthday(birthday);
						userChanged = true;
					}

				} else if (myEditText.getName().equals("buyer.Company2")) {
					if (buyerUser.getCompany2() == null) {
						buyerUser.setCompany2("");
					}
					if (!buyerUser.getCompany2().equals(myEditText.toString())) {
						buyerUser.setCompany2(myEditText.toString());
						userChanged = true;
					}

				} else if (myEditText.getName().equals("buyer.City")) {
					if (buyerUser.getCity() == null) {
						buyerUser.setCity("");
					}
					if (!buyerUser.getCity().equals(myEditText.toString())) {
						buyerUser.setCity(myEditText.toString());
						userChanged = true;
					}

				} else if (myEditText.getName().equals(
						"buyer.PostalCode")) {
					if (buyerUser.getPostalCode() == null) {
						buyerUser.setPostalCode("");
					}
					if (!buyerUser.getPostalCode()
							.equals(myEditText.toString())) {
						buyerUser.setPostalCode(myEditText.toString());
						userChanged = true;
					}

				} else if (myEditText.getName().equals("buyer.Suburb")) {
					if (buyerUser.getSuburb() == null) {
						buyerUser.setSuburb("");
					}
					if (!buyerUser.getSuburb().equals(myEditText.toString())) {
						buyerUser.setSuburb(myEditText.toString());
						userChanged = true;
					}

				} else if (myEditText.getName().equals("buyer.Mobile")) {
					if (buyerUser.getMobile() == null) {
						buyerUser.setMobile("");
					}
					if (!buyerUser.getMobile().equals(myEditText.toString())) {
						buyerUser.setMobile(myEditText.toString());
						userChanged = true;
					}

				} else if (myEditText.getName().equals("buyer.Fax")) {
					if (buyerUser.getFax() == null) {
						buyerUser.setFax("");
					}
					if (!buyerUser.getFax().equals(myEditText.toString())) {
						buyerUser.setFax(myEditText.toString());
						userChanged = true;
					}

				} else if (myEditText.getName().equals("buyer.PoBox")) {
					if (buyerUser.getPoBox() == null) {
						buyerUser.setPoBox("");
					}
					if (!buyerUser.getPoBox().equals(myEditText.toString())) {
						buyerUser.setPoBox(myEditText.toString());
						userChanged = true;
					}
				}
			}
		}
		// The same User object that was edited in place is set back on the order request.
		ApplicationMgr.getInstance().getOrderRequest().setBuyerUser(buyerUser);
		// The save runs on a separate thread, which carries the delivery type given by the caller.
		UpdateUserThread updateUserThread = new UpdateUserThread();
		updateUserThread.deliver_type = deliver_type;
		updateUserThread.start();
	}

	@Override
	protected void setDate(int year, int month, int day) {
		// The deprecated Date constructor takes the year minus 1900 and a zero-based month. For
		// example, (1990, 0, 15) gives 15 January 1990 at midnight.
		Date date = new Date(year - 1900, month, day);
		Date today = new Date();
		// Only dates before the current instant are accepted. Today at midnight is earlier than
		// now, so today passes, while a future date shows the error toast and leaves the field
		// unchanged.
		if (date.getTime() < today.getTime()) {
			// Formats with the general-data format, which updateUser parses back to yyyy-MM-dd.
			SimpleDateFormat formatter = new SimpleDateFormat(ApplicationMgr
					.getInstance().getGeneralData().getDateFormat());
			mBirthdayEditText.setText(formatter.format(date));
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.common_msgerror_birthday),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Adds the delivery button's layout height, the header height and the button's top and bottom
	 * margins to mHeight.
	 */
	private void setupSubHeight() {
		Button btn = (Button) findViewById(R.id.order_buyer_address_button_delivery_to_this);
		int margin = 0;
		// If the button's params are not RelativeLayout params, the cast throws and the margins
		// stay 0, while the height is still added.
		try {
			margin += ((RelativeLayout.LayoutParams) btn.getLayoutParams()).bottomMargin;
			margin += ((RelativeLayout.LayoutParams) btn.getLayoutParams()).topMargin;
		} catch (Exception e) {
		}
		mHeight += btn.getLayoutParams().height;
		mHeight += getHeightHeader();
		mHeight += margin;
	}
}
