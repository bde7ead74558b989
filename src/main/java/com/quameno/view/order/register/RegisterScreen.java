/*
 * Base activity for the registration screens, with subclasses supplying the fields, validation and
 * submission. onCreate sets the locale, inflates the register layout and stores it with the title
 * before calling BaseScreen.onCreate. It then lets the subclass create its edit texts and wires
 * the back and next buttons. Next calls validate(): an empty string starts submission through
 * startNewThread(), and any other text goes through Utils.checkErrorMsg and is shown as an alert.
 * Touching the birthday field opens a date picker seeded from mYear, mMonth and mDay, and the
 * chosen date goes to the subclass through setDate.
 */
package com.quameno.view.order.register;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.quameno.bussinesslayer.MyEditText;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.ephoto.photonew.R;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;

/**
 * Abstract superclass for register screens
 */
public abstract class RegisterScreen extends BaseScreen {

	/**
	 * Id passed to showDialog by birthdayTouchListener and matched in onCreateDialog to build the
	 * date picker.
	 */
	protected static final int DATE_DIALOG_ID = 1001;

	/**
	 * Date shown when the picker is built; mMonth uses DatePicker's zero-based months (0 is
	 * January), and subclasses must set these before the dialog is first opened.
	 */
	protected int mYear;
	protected int mMonth;
	protected int mDay;

	//StateSpinner
	protected Spinner mStateSpinner;

	protected final static int CONNECTING_STATE = 16;
	protected final static int HAS_DATA_STATE = 17;

	protected static final String PREFS_LOGIN = "ECCE_string_login";

	/**
	 * Constant string keys kept for subclasses; none of them is read in this class.
	 */
	protected static final String REGISTER_LOGIN = "register.userInput";
	protected static final String REGISTER_LOGIN2 = "register.userInput2";
	protected static final String REGISTER_PASSWORD = "register.passwordInput1";
	protected static final String REGISTER_PASSWORD2 = "register.passwordInput2";
	protected static final String REGISTER_MNEMONIC = "register.mnemonicInput";

	//Personal data
	protected static final String REGISTER_TITLE = "register.Title";
	protected static final String REGISTER_FIRSTNAME = "register.firstNameInput";
	protected static final String REGISTER_LASTNAME = "register.lastNameInput";
	protected static final String REGISTER_BIRTHDAY = "register.birthdayInput";
	protected static final String REGISTER_NEWSLETTER = "register.newsletter";
	protected static final String REGISTER_TERMS_AGREED = "register.terms";
	protected static final String REGISTER_PRIVACY_POLICY_AGREED = "register.privacypolicy";
	protected static final String REGISTER_THIRD_PARTY_TRANSFER_AGREED = "register.thirdpartytransfer";

	//Address data
	protected static final String REGISTER_SUBURB = "register.Suburb";
	protected static final String REGISTER_POSTALCODE = "register.PostalCode";
	protected static final String REGISTER_POBOX = "register.PoBox";
	protected static final String REGISTER_STREET = "register.Street";
	protected static final String REGISTER_CITY = "register.city";
	protected static final String REGISTER_STATEPROV = "register.State";
	protected static final String REGISTER_COUNTRY = "register.Country";

	//Contact data
	protected static final String REGISTER_PHONE = "register.Phone";
	protected static final String REGISTER_MOBILE = "register.Mobile";
	protected static final String REGISTER_FAX = "register.Fax";
	protected static final String REGISTER_EMAIL = "register.Email";

	//Company data
	protected static final String REGISTER_KEYACCOUNT = "register.Keyaccount";
	protected static final String REGISTER_COMPANY1 = "register.Company1";
	protected static final String REGISTER_COMPANY2 = "register.Company2";

	//Account data
	protected static final String REGISTER_VALIDUNTIL = "register.ValidUntil";
	protected static final String REGISTER_PASSANSWER = "register.PassAnswer";
	protected static final String REGISTER_PASSQUESTION = "register.PassQuestion";
	protected static final String REGISTER_EXTERNALUSERID1 = "register.ExternalUserID";
	protected static final String REGISTER_EXTERNALUSERID2 = "register.ExternalUserID2";

	//Tooltip animation repeated five times
	protected static final Tooltip.AnimationBuilder TOOLTIP_REPEAT_COUNT = new Tooltip.AnimationBuilder()
	.setRepeatCount(5).build();

	/**
	 * Reacts to every touch event, not just a completed tap, and returning true consumes it, so
	 * the view's own touch handling does not run.
	 */
	protected View.OnTouchListener birthdayTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			showDialog(DATE_DIALOG_ID);
			return true;
		}
	};

	/**
	 * Forwards the picked date unchanged, so setDate receives a zero-based month.
	 */
	protected DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			setDate(year, month, day);
		}
	};

	/*
	 * 
	 * INIT
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before any string or layout is loaded below.
		Utils.setLocale(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		title = getString(R.string.order_register_title);
		mainView = inflater.inflate(R.layout.order_register, (ViewGroup) findViewById(R.id.order_register));
		// title and mainView are assigned above, so they already hold values when
		// BaseScreen.onCreate runs; the findViewById calls below depend on the view being in place
		// after it.
		super.onCreate(savedInstanceState);

		// Subclass hook, called once before the buttons are wired.
		initEditTexts();
		// DISPLAYED TEXT
		Button cancelButton = (Button) findViewById(R.id.order_register_cancel_button);
		cancelButton.setOnClickListener(OnClickCancelButton);
		cancelButton.setText(getString(R.string.common_button_back));

		Button registerButton = (Button) findViewById(R.id.order_register_register_button);
		registerButton.setOnClickListener(OnClickRegisterButton);
		registerButton.setText(getString(R.string.common_button_next));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// The Activity keeps the returned dialog for this id and calls this only when it has
			// none, so later changes to mYear, mMonth and mDay do not reach a dialog that already
			// exists.
			DatePickerDialog mDatePickerDialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			// Only relabels the positive button; passing the dialog itself as listener keeps
			// DatePickerDialog's own handling, which reports the date to mDateSetListener.
			mDatePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.common_button_ok), mDatePickerDialog);
			return mDatePickerDialog;
		}
		// Any other id yields no dialog.
		return null;
	}

	/**
	 * Instantiates layout's EditTexts
	 */
	protected abstract void initEditTexts();

	/**
	 * sets the date on input
	 */
	protected abstract void setDate(int year, int month, int day);


	/*
	 * 
	 * BUTTON ANSWERS
	 */

	private View.OnClickListener OnClickCancelButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Closes this screen without validating or saving anything.
			finish();
		}
	};

	private View.OnClickListener OnClickRegisterButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// validate() must return an empty string for valid input and never null, since equals
			// is called on its result.
			String errorMsg = validate();
			if (!errorMsg.equals("")) {
				// The alert is shown only if the checked message is non-empty, so checkErrorMsg
				// can silence an error by returning an empty string.
				errorMsg = Utils.checkErrorMsg(getApplicationContext(), errorMsg);
				if (!errorMsg.equals("") && errorMsg != null) {
					Utils.showAlert(errorMsg, getApplicationContext(), RegisterScreen.this);
					Log.d("srv", "err: " + errorMsg);
				}
			} else {
				// Submission starts only after validation returned an empty string.
				startNewThread();
			}
		}
	};

	protected abstract String validate();

	protected abstract void startNewThread();

	/**
	 * Passes this activity to the BaseScreen overload.
	 */
	protected void showInternetConnecting() {
		showInternetConnecting(this);
	}

	/**
	 * Every element of views must be a MyEditText, or the cast throws ClassCastException; names
	 * match ignoring case, the first match is returned, and null means no match.
	 */
	protected MyEditText getEditTextForName(String name, ArrayList<View> views) {
		for (View v : views) {
			MyEditText et = (MyEditText) v;
			if (et.getName().equalsIgnoreCase(name)) {
				return et;
			}
		}
		return null;
	}

	/**
	 * Returns the activity class to launch, choosing the tablet or phone screen from
	 * Utils.isTablet.
	 */
	public static Class registerScreenForContext(Context ctx) {
		if (Utils.isTablet(ctx))
			return RegisterScreenTablet.class;
		else
			return RegisterScreenPhone.class;
	}
}
