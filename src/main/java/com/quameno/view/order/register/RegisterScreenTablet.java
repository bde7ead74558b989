/*
 * Runs the tablet registration form: builds the configured input fields, checks them as the user
 * moves between them, and sends the finished registration to the server. initEditTexts creates the
 * fields from the "register-screen" configuration and wires special handling by field name
 * (birthday picker, fixed country, state spinner, live checks on login and password). On submit,
 * validate copies the chosen state code into its hidden field and runs the configured checks.
 * startNewThread then builds a User on a background thread and calls the service. Progress and
 * errors go back to the UI thread through dialogHandler; on success the buyer address screen
 * opens.
 */
package com.quameno.view.order.register;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.EcceItemViewProperty;
import com.quameno.bussinesslayer.ETClickableCheckBox;
import com.quameno.bussinesslayer.MyEditText;
import com.quameno.bussinesslayer.User;
import com.quameno.service.TronliteService;
import com.quameno.util.Pref;
import com.quameno.util.TemporaryTablet;
import com.quameno.util.Utils;
import com.quameno.view.order.buyerAddress.BuyerAddressScreen;
import com.ephoto.photonew.R;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RegisterScreenTablet extends RegisterScreen {

	/**
	 * Used both as the key for the message text in dialogHandler bundles and as the type name
	 * given to TemporaryTablet.validateEditText.
	 */
	private static final String REGISTER_TYPE = "register";
	/**
	 * Marker text put in the bundle in place of a server message, so the handler shows the generic
	 * connect error.
	 */
	private static final String NETWORK_ERR = "network_err";

	/**
	 * Runs on the UI thread and receives the registration thread's progress messages: 16 shows the
	 * connecting indicator and 17 hides it. For 17 the bundle text picks the alert. NETWORK_ERR or
	 * null shows the connect error, any other non-empty text is shown as is, and "" shows nothing.
	 * The empty case is what a successful request sends.
	 */
	private Handler dialogHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();
			switch (message.what) {
			case 16:
				showInternetConnecting();
				break;
			case 17:
				hiddenInternetConnecting();
				if (NETWORK_ERR.equals(bundle.getString(REGISTER_TYPE))) {
					Utils.showAlert(getString(R.string.common_msgerror_connect), getApplicationContext(),
							RegisterScreenTablet.this);
				} else {
					// A server error text such as a duplicate-login message takes this branch and
					// is shown word for word.
					if (bundle.getString(REGISTER_TYPE) != null
							&& !bundle.getString(REGISTER_TYPE).equals("")) {
						Utils.showAlert(bundle.getString(REGISTER_TYPE), getApplicationContext(),
								RegisterScreenTablet.this);
					} else {
						// An empty string falls through with no alert, which lets the thread hide
						// the indicator without an error.
						if (bundle.getString(REGISTER_TYPE) == null) {
							Utils.showAlert(getString(R.string.common_msgerror_connect), getApplicationContext(),
									RegisterScreenTablet.this);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Fields and checkboxes built from configuration in initEditTexts; later read by validate and
	 * by the registration thread to fill the User.
	 */
	private ArrayList<View> mEditTexts;

	/**
	 * Stays null unless the configuration has a "register.birthdayInput" field; setDate writes the
	 * chosen date into it.
	 */
	private MyEditText mBirthdayEditText = null;

	/**
	 * Total of the cancel button height, its vertical margins and the header height, added up once
	 * in setupSubHeight.
	 */
	private int mHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale is applied before the parent's onCreate, so anything it loads from resources
		// follows the app's language setting.
		Utils.setLocale(this);
		super.onCreate(savedInstanceState);

		// Needs the layout to be in place already, since it looks up the cancel button by id.
		setupSubHeight();

		ScrollView sv = (ScrollView) this
				.findViewById(R.id.order_register_scrollview);
		Utils.setPaddingView(getApplicationContext(), sv);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// A configuration change such as a rotation can reset the locale, so it is applied again,
		// and the scroll view padding is recomputed for the new screen size.
		Utils.setLocale(this);

		ScrollView sv = (ScrollView) this
				.findViewById(R.id.order_register_scrollview);
		Utils.setPaddingView(getApplicationContext(), sv);
		sv.invalidate();

	}

	@Override
	protected void initEditTexts() {
		// Field setup is driven by name: each created view is matched on its configured name, and
		// only the names handled below get extra behaviour. All other fields stay as plain inputs.
		TemporaryTablet temporaryTablet = new TemporaryTablet(this);
		mEditTexts = temporaryTablet.initializeEditText(this,
				(LinearLayout) findViewById(R.id.order_register_layout_edittext), "register-screen");

		for (View view : mEditTexts) {
			if (view instanceof MyEditText) {
				MyEditText myEditText = (MyEditText) view;
				// Don't assume that every type field exists.
				if (myEditText.getName() != null) {
					if (myEditText.getName().equals("register.birthdayInput")) {
						mBirthdayEditText = myEditText;
						mBirthdayEditText.setOnTouchListener(birthdayTouchListener);

						// Today's date with the year moved back 18 gives the starting point for
						// the birthday picker.
						Calendar c = Calendar.getInstance();
						mYear = c.get(Calendar.YEAR);
						mMonth = c.get(Calendar.MONTH);
						mDay = c.get(Calendar.DAY_OF_MONTH);

						// Set default 18 years
						mYear -= 18;
					} else if (myEditText.getName().equals("register.Country")) {
						// Shows the device locale's country, named in the app's language. The
						// field is disabled so it cannot be edited; at submit the country comes
						// from the general data, not from this text.
						myEditText.setText(getResources().getConfiguration().locale
								.getDisplayCountry(Utils.getLocale(this)));
						myEditText.setEnabled(false);
					} else if (myEditText.getName().equals("register.State")) {
						setupStateSpinner(myEditText);
					} else if (myEditText.getName().equals(
							"register.passwordInput1")) {
						// If the country settings lack the password-policy flag, they are reloaded
						// from saved preferences before the flag is read. The equalsIgnoreCase
						// call below needs a non-null value.
						if ((ApplicationMgr.getInstance()
								.getCurrentCountryValue()
								.getIsDisplayPasswordPolicyButton()) == null) {
							Pref pref = new Pref(this);
							ApplicationMgr.getInstance().setCurrentCountryValue(
									pref.getCountryValueData());
						}
						if ((ApplicationMgr.getInstance()
								.getCurrentCountryValue()
								.getIsDisplayPasswordPolicyButton())
								.equalsIgnoreCase("true")) {
							setUpFocusListener(myEditText);
						}

						setUpFocusListenerForInputCheck(myEditText);
					} else if (myEditText.getName().equals(
							"register.passwordInput2")) {
						setUpFocusListenerForInputCheck(myEditText);
					} else if (myEditText.getName().equals("register.userInput")) {
						setUpFocusListenerForInputCheck(myEditText);
					} else if (myEditText.getName()
							.equals("register.userInput2")) {
						setUpFocusListenerForInputCheck(myEditText);
					}
				}
			} else if (view instanceof ETClickableCheckBox) {
				ETClickableCheckBox checkBox = (ETClickableCheckBox) view;
			}
		}
	}

	/**
	 * Finds the configuration entry for a field by its position among the visible register fields.
	 * This works only while the config list and the visible-view list follow the same order.
	 * Returns null if the field is not among the visible views.
	 */
	private EcceItemViewProperty getEcceItemViewPropertyForMyEditText(
			MyEditText myEditText) {
		final ArrayList<EcceItemViewProperty> ecceItemViewProperties = Utils
				.getItemsConfig(this, ApplicationMgr.getInstance(),
						"register-screen");
		final ArrayList<View> editTextsRegister = getEditTextRegisterScreen();
		EcceItemViewProperty ecceItemViewProperty = null;
		int index = editTextsRegister.indexOf(myEditText);
		if (index > -1) {
			ecceItemViewProperty = ecceItemViewProperties.get(index);
		}
		return ecceItemViewProperty;
	}

	/**
	 * Builds a length error message for a field from its configured minlength and maxlength. Each
	 * bound is used only when it is non-blank; the text is compared to it after trimming and
	 * parsing. The number in parentheses is the bound that was broken.
	 */
	private String validateMyEditText(MyEditText myEditText) {
		int min = -1;
		int max = -1;
		String msg = "";
		String minMax = "";

		EcceItemViewProperty ecceItemViewProperty = getEcceItemViewPropertyForMyEditText(myEditText);

		// Both bounds are checked, and a value can break at most one of them. With minlength
		// "6" and 4 characters, the result is "<name><too short text> (6)". An empty result means
		// the field passed.
		if (ecceItemViewProperty.getMinlength() != null
				&& !ecceItemViewProperty.getMinlength().trim().equals("")) {
			if (myEditText.toString().length() < Integer
					.parseInt(ecceItemViewProperty.getMinlength().trim())) {
				msg = ecceItemViewProperty.getName()
						+ getResources().getString(
								R.string.common_validate_msg_tooshort);
				min = Integer.parseInt(ecceItemViewProperty.getMinlength()
						.trim());
			}
		}
		if (ecceItemViewProperty.getMaxlength() != null
				&& !ecceItemViewProperty.getMaxlength().trim().equals("")) {
			if (myEditText.toString().length() > Integer
					.parseInt(ecceItemViewProperty.getMaxlength().trim())) {
				msg = ecceItemViewProperty.getName()
						+ getResources().getString(
								R.string.common_validate_msg_toolong);
				max = Integer.parseInt(ecceItemViewProperty.getMaxlength()
						.trim());
			}
		}

		// A maximum of 0 is treated as no maximum, while a minimum of 0 still counts.
		if (min > -1 && max > 0) {
			minMax = "" + min + " - " + max;
		} else if (min > -1) {
			minMax = "" + min;
		} else if (max > 0) {
			minMax = "" + max;
		}
		if (!"".equals(minMax)) {
			msg += " (" + minMax + ")";
		}
		return msg;
	}

	/**
	 * Attaches a focus listener that validates one field when it loses focus. Only four names get
	 * one: userInput, userInput2, passwordInput1 and passwordInput2. Each listener first trims the
	 * text and stops on an empty field, leaving required checks to validate. On an error it shows
	 * an alert and calls setFocusToMyEditText to move focus back.
	 */
	private void setUpFocusListenerForInputCheck(final MyEditText editText) {
		TemporaryTablet temporaryTablet = new TemporaryTablet(
				this.getApplicationContext());
		if (editText.getName().equalsIgnoreCase("register.userInput")) {
			final RegisterScreenTablet context = this;
			final EcceItemViewProperty loginProp = getEcceItemViewPropertyForMyEditText(editText);

			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Trimming runs on every focus change, gained or lost, so stray spaces are
					// gone before any check runs.
					if (editText != null && editText.toString() != null) {
						editText.setText(editText.toString().trim());
						if ("".equals(editText.toString())) {
							return;
						}
					}

					// Only a login configured with type "email" gets the email format check.
					if (!hasFocus
							&& "email".equalsIgnoreCase(loginProp.getType())) {
						if (!Utils.isEmailValid(editText.toString())) {
							Utils.showAlert( context.getResources().getString(
									R.string.order_register_msg_login_is_email),
									context, context);
							setFocusToMyEditText(editText);
						}
					}
					// Length checks come from the field's configuration; see validateMyEditText.
					if (!hasFocus) {
						String msg = validateMyEditText(editText);
						msg = msg.trim();
						if (!"".equals(msg)) {
							Utils.showAlert(msg, context, context);
							setFocusToMyEditText(editText);
							return;
						}
					}
				}
			});
		} else if (editText.getName().equalsIgnoreCase("register.userInput2")) {
			final RegisterScreenTablet context = this;

			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The confirmation field checks itself against register.userInput and puts
					// focus back on that first field after any error, so the user starts again
					// from the first entry.
					MyEditText myEditTextUserInput1 = getMyEditTextByName("register.userInput");

					// skip the checks while focus moves over to register.userInput
					if (!hasFocus && myEditTextUserInput1 != null
							&& myEditTextUserInput1.hasFocus()) {
						return;
					}

					if (editText != null && myEditTextUserInput1 != null && editText.toString() != null &&myEditTextUserInput1.toString()!=null) {
						editText.setText(editText.toString().trim());
						myEditTextUserInput1.setText(myEditTextUserInput1.toString().trim());

					EcceItemViewProperty ecceItemViewProperty = getEcceItemViewPropertyForMyEditText(editText);

					// confirm email matching (user name)
					if (!hasFocus
							&& !myEditTextUserInput1.toString().equals(
									editText.toString())) {
						EcceItemViewProperty ecceItemViewProperty1 = getEcceItemViewPropertyForMyEditText(myEditTextUserInput1);
						// The message template gets two arguments: the configured name of the
						// first field and then the name of this one.
						Utils.showAlert(
								String.format(
										getResources()
												.getString(
														R.string.order_register_msg_field_and_repeat_mismatch),
										ecceItemViewProperty1.getName(),
										ecceItemViewProperty.getName()),
								context, context);
						setFocusToMyEditText(myEditTextUserInput1);
						return;
					}

					if ("".equals(editText.toString())) {
						return;
					}

					if (!hasFocus
							&& "email".equalsIgnoreCase(ecceItemViewProperty
									.getType())) {
						// validate email format
						if (!Utils.isEmailValid(editText.toString())) {
							Utils.showAlert(
									context.getResources()
											.getString(
													R.string.order_register_msg_login_is_email),
									context, context);
							setFocusToMyEditText(myEditTextUserInput1);
							return;
						}
					}
					if (!hasFocus) {
						String msg = validateMyEditText(editText).trim();
						if (!"".equals(msg)) {
							Utils.showAlert(msg, context, context);
							setFocusToMyEditText(myEditTextUserInput1);
							return;
						}
					}
				}
			}
			});
		} else if (editText.getName().equalsIgnoreCase("register.passwordInput1")) {
			final RegisterScreenTablet context = this;

			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Looks up the same field again by name. A blank or whitespace-only value ends
					// the check right away and the text is left untrimmed.
					MyEditText myEditTextPasswordInput1 = getMyEditTextByName("register.passwordInput1");

					if (myEditTextPasswordInput1 != null
							&& myEditTextPasswordInput1.toString() != null
							&& !"".equals(myEditTextPasswordInput1.toString().trim())) {
						myEditTextPasswordInput1.setText(myEditTextPasswordInput1
								.toString().trim());
					}else{
						return;
					}
					// The policy check runs only when the current country's settings ask for it.
					// The length check below runs whether or not it does.
					if (!hasFocus
							&& ApplicationMgr.getInstance()
									.getCurrentCountryValue()
									.isValidatePasswordAgainstPolicy()) {
						// password policy validation
						if (!Utils.isPasswordValid(myEditTextPasswordInput1
								.toString())) {
							Utils.showAlert(
									getResources()
											.getString(
													R.string.order_register_password_policy_message),
									context, context);
							setFocusToMyEditText(editText);
							return;
						}
					}
					if (!hasFocus) {
						String msg = validateMyEditText(
								myEditTextPasswordInput1).trim();
						if (!"".equals(msg)) {
							Utils.showAlert(msg, context, context);
							setFocusToMyEditText(editText);
							return;
						}
					}
				}
			});
		} else if (editText.getName().equalsIgnoreCase( "register.passwordInput2")) {
			final RegisterScreenTablet context = this;
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The repeat-password field follows the same steps as the login confirmation:
					// skip when focus is moving to the first field, then check that both match,
					// then apply policy and length checks. Each error sends focus to
					// passwordInput1.
					MyEditText myEditTextPasswordInput2 = getMyEditTextByName("register.passwordInput2");
					MyEditText myEditTextPasswordInput1 = getMyEditTextByName("register.passwordInput1");

					if (myEditTextPasswordInput2 != null
							&& myEditTextPasswordInput2.toString() != null) {
						myEditTextPasswordInput2.setText(myEditTextPasswordInput2.toString().trim());
					}else{
						return;
					}
					// Without this early return, tabbing back to correct the first password would
					// raise a mismatch alert before the user could type.
					if (!hasFocus
							&& myEditTextPasswordInput1 != null
							&& myEditTextPasswordInput1.hasFocus()) {
						return;
					}
					if (!hasFocus
							&& myEditTextPasswordInput1 != null
							&& myEditTextPasswordInput1.toString() != null) {
						myEditTextPasswordInput1.setText(myEditTextPasswordInput1
								.toString().trim());
						if (!myEditTextPasswordInput1.toString().equals(
								myEditTextPasswordInput2.toString())) {
							Utils.showAlert(
									getResources().getString(
											R.string.password_match_error),
									context, context);
							setFocusToMyEditText(myEditTextPasswordInput1);
							return;
						}
					}
					if ("".equals(editText.toString())) {
						return;
					}
					if (!hasFocus
							&& ApplicationMgr.getInstance()
									.getCurrentCountryValue()
									.isValidatePasswordAgainstPolicy()) {
						// password policy validation
						if (!Utils.isPasswordValid(myEditTextPasswordInput2
								.toString())) {
							Utils.showAlert(
									getResources()
											.getString(
													R.string.order_register_password_policy_message),
									context, context);
							setFocusToMyEditText(myEditTextPasswordInput1);
							return;
						}
					}

					if (!hasFocus) {
						String msg = validateMyEditText(
								myEditTextPasswordInput2).trim();
						if (!"".equals(msg)) {
							Utils.showAlert(msg, context, context);
							setFocusToMyEditText(myEditTextPasswordInput1);
							return;
						}
					}
				}
			});
		}
	}

	/**
	 * The focus request is posted to run after the current focus-change callback returns. The
	 * change that fired the listener then finishes first, and focus is taken back afterward
	 * instead of mid-transition.
	 */
	private void setFocusToMyEditText(final MyEditText editText) {
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				editText.requestFocus();
			}
		});
	}
	
	/**
	 * Shows the password policy tooltip below the field while it has focus, and removes every
	 * tooltip on this activity when focus leaves. The field's measured width sets the tooltip
	 * width. If the field has not been laid out yet and reports 0, three quarters of the screen
	 * width is used instead; on a 1200 px wide screen that is 900.
	 */
	private void setUpFocusListener(final MyEditText myEditText) {
		myEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Tooltip.make(RegisterScreenTablet.this,
							new Tooltip.Builder(101)
									.anchor(myEditText, Tooltip.Gravity.BOTTOM)
									.closePolicy(new Tooltip.ClosePolicy()
											.insidePolicy(true, false)
											.outsidePolicy(true, false), 0L)
									.activateDelay(800L).showDelay(300L)
									.text(getResources(), R.string.order_register_password_policy_message)
									.maxWidth(myEditText.getWidth() > 0 ? myEditText.getWidth() : Utils.getDisplayMetrics(RegisterScreenTablet.this).widthPixels * 3 / 4)
									.withArrow(true).withOverlay(true)
									.floatingAnimation(TOOLTIP_REPEAT_COUNT)
									.withStyleId(R.style.ToolTipLayoutCustomStyle)
									.build())
						.show();
	
				} else {
					Tooltip.removeAll(RegisterScreenTablet.this);
				}
			}
		});

	}

	/**
	 * Replaces the State text field with a spinner of state names. The hidden text field stays in
	 * the form to hold the chosen code. state_names and state_codes must be index-aligned, because
	 * the spinner position picks from state_codes. If either array is empty, the field is left as
	 * plain text.
	 */
	private void setupStateSpinner(final MyEditText myEditText) {

		String[] strArray = getResources().getStringArray(R.array.state_names);

		String[] strArray2 = getResources().getStringArray(R.array.state_codes);
		if (strArray == null || strArray.length < 1 || strArray2 == null
				|| strArray2.length < 1) {
			return;
		}

		mStateSpinner = new Spinner(this);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.state_names, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStateSpinner.setAdapter(adapter);
		// The spinner takes the text field's layout params and is appended to the end of the same
		// parent layout.
		mStateSpinner.setLayoutParams(myEditText.getLayoutParams());
		final LinearLayout linearLayout = (LinearLayout) myEditText.getParent();
		myEditText.setVisibility(View.GONE);
		linearLayout.addView(mStateSpinner);
		// A fixed id lets the system save and restore the spinner's selection like other views in
		// the layout.
		mStateSpinner.setId(R.id.order_register_state_spinner);
	}

	@Override
	protected String validate() {
		// Before the generic checks run, the code at the spinner's position is written into the
		// hidden State field, so validation and submission see a code and not a display name. For
		// example, position 2 stores state_codes[2].
		if (mStateSpinner != null) {

			for (View view : mEditTexts) {
				if (view instanceof MyEditText) {
					MyEditText myEditText = (MyEditText) view;
					if (myEditText.getName().equals("register.State")) {
						String[] strArray = getResources().getStringArray(
								R.array.state_codes);
						myEditText
								.setText(strArray[mStateSpinner
										.getSelectedItemPosition()]);

						break;
					}
				}
			}
		}

		TemporaryTablet temporaryTablet = new TemporaryTablet(this);
		// The returned message comes from TemporaryTablet; the caller treats its content as the
		// validation result.
		String msg = temporaryTablet.validateEditText(mEditTexts, REGISTER_TYPE,
				this);

		return msg;
	}

	/**
	 * Sends the registration on a separate thread so the network call does not block the UI. All
	 * visible feedback goes through dialogHandler messages. Each run starts with a 16 and ends
	 * with at least one 17, so the indicator is always hidden, even on an exception.
	 */
	@Override
	protected void startNewThread() {

		Thread registerThread = new Thread() {

			// Wraps a code and a text in a Message with the text under REGISTER_TYPE, ready for
			// dialogHandler.
			private void sendMessage(int what, String str) {
				Message msg = new Message();
				msg.what = what;
				Bundle bundle = new Bundle();
				bundle.putString(REGISTER_TYPE, str);
				msg.setData(bundle);
				dialogHandler.sendMessage(msg);
			}

			@Override
			public void run() {
				try {
					User userRegister = new User();
					TronliteService service = new TronliteService(
							getApplicationContext());
					sendMessage(16, "");

					String editTextContent = "";
					// Field values are routed into the User by their configured names. Names not
					// listed here are not sent. The text of the last field checked is reused only
					// inside that field's own branch.
					for (View view : mEditTexts) {
						if (view instanceof MyEditText) {
							MyEditText myEditText = (MyEditText) view;

							editTextContent = myEditText.toString();
							if (myEditText.getName().equals("register.userInput")) {
								userRegister.setLogin(editTextContent);
							} else if (myEditText.getName().equals("register.passwordInput1")) {
								userRegister.setPassword(editTextContent);
							} else if (myEditText.getName().equals("register.passwordInput2")) {
								userRegister.setPassword2(editTextContent);
							} else if (myEditText.getName().equals( "register.mnemonicInput")) {
								userRegister.setMnemonic(editTextContent);
							} else if (myEditText.getName().equals( "register.PassQuestion")) {
								userRegister.setPassQuestion(editTextContent);
							} else if (myEditText.getName().equals( "register.PassAnswer")) {
								userRegister.setPassAnswer(editTextContent);
							} else if (myEditText.getName().equals( "register.ValidUntil")) {
								userRegister.setValidUntil(editTextContent);
							} else if (myEditText.getName().equals( "register.Keyaccount")) {
								userRegister.setKeyAccount(editTextContent);
							} else if (myEditText.getName().equals( "register.ExternalUserID")) {
								userRegister.setExternalUserID1(editTextContent);
							} else if (myEditText.getName().equals( "register.ExternalUserID2")) {
								userRegister.setExternalUserID2(editTextContent);
							} else if (myEditText.getName().equals("register.Title")) {
								userRegister.setTitle(editTextContent);
							} else if (myEditText.getName().equals("register.firstNameInput")) {
								userRegister.setFirstName(editTextContent);
							} else if (myEditText.getName().equals("register.lastNameInput")) {
								userRegister.setLastName(editTextContent);
							} else if (myEditText.getName().equals("register.Street")) {
								userRegister.setStreet(editTextContent);
							} else if (myEditText.getName().equals("register.Company1")) {
								userRegister.setCompany1(editTextContent);
							} else if (myEditText.getName().equals("register.Company2")) {
								userRegister.setCompany2(editTextContent);
							} else if (myEditText.getName().equals("register.PoBox")) {
								userRegister.setPoBox(editTextContent);
							} else if (myEditText.getName().equals("register.city")) {
								userRegister.setCity(editTextContent);
							} else if (myEditText.getName().equals( "register.PostalCode")) {
								userRegister.setPostalCode(editTextContent);
							} else if (myEditText.getName().equals("register.Suburb")) {
								userRegister.setSuburb(editTextContent);
							} else if (myEditText.getName().equals("register.State")) {
								// With a spinner, the code is read again from its current
								// position; without one, the typed text is sent as the state.
								if (mStateSpinner != null) {
									String[] strArray = getResources()
											.getStringArray(R.array.state_codes);
									userRegister.setStateprov(strArray[mStateSpinner.getSelectedItemPosition()]);
									Log.v("RST",
											"userRegister.setStateprov(state_codes[mStateSpinner.getSelectedItemPosition()]): "
													+ strArray[mStateSpinner
															.getSelectedItemPosition()]);
								} else {
									Log.v("RST",
											"userRegister.setStateprov(editTextContent);");
									userRegister
											.setStateprov(editTextContent);
								}
							} else if (myEditText.getName().equals("register.Country")) {
								userRegister.setCountry(ApplicationMgr.getInstance().getGeneralData().getCountry());
							} else if (myEditText.getName().equals("register.Phone")) {
								userRegister.setPhone(editTextContent);
							} else if (myEditText.getName().equals("register.Mobile")) {
								userRegister.setMobile(editTextContent);
							} else if (myEditText.getName().equals("register.Fax")) {
								userRegister.setFax(editTextContent);
							} else if (myEditText.getName().equals( "register.Email")) {
								userRegister.setEmail(editTextContent);
							} else if (myEditText.getName().equals( "register.birthdayInput")) {
								// The birthday text is converted through Utils.convertStringToDate
								// using the pattern "yyyy-MM-dd" and the configured display date
								// format.
								userRegister.setBirthday(Utils.convertStringToDate(
												editTextContent,
												"yyyy-MM-dd",
												ApplicationMgr.getInstance()
														.getGeneralData()
														.getDateFormat()));
							}
						} else if (view instanceof ETClickableCheckBox) {
							ETClickableCheckBox checkBox = (ETClickableCheckBox) view;
							// Each agreement checkbox is sent as 1 when checked and 0 otherwise.
							if (checkBox.getName().equalsIgnoreCase("register.newsletter")) {
								userRegister
										.setNewsletter(checkBox.isChecked() ? 1
												: 0);
							} else if (checkBox.getName().equalsIgnoreCase( "register.privacypolicy")) {
								userRegister
										.setPrivacyPolicyAgreed(checkBox
												.isChecked() ? 1 : 0);
							} else if (checkBox.getName().equalsIgnoreCase("register.thirdpartytransfer")) {
								userRegister
										.setThirdPartyTransferAgreed(checkBox
												.isChecked() ? 1 : 0);
							} else if (checkBox.getName().equalsIgnoreCase( "register.terms")) {
								userRegister
										.setTermsAgreed(checkBox.isChecked() ? 1
												: 0);
							}
						}
					}

					// The key account always comes from the current country's settings and
					// replaces any value read from a "register.Keyaccount" field in the loop.
					userRegister.setKeyAccount(ApplicationMgr.getInstance()
							.getCurrentCountryValue().getKeyAccount());	

					User userResult = service.insertUser(ApplicationMgr
							.getInstance().getEcceRomaUrl(),
							ApplicationMgr.getInstance()
									.getFallbackEcceRomaUrl(), userRegister);

					// Hides the indicator with an empty text, so no alert shows yet. On failure a
					// second 17 below brings the error.
					sendMessage(17, "");

					// Error code 0 is success, 2 is reported as a network error, and any other
					// code shows the server's error text.
					if (userResult.getErrCode() == 0) {
						// Saves the new login in the preferences and makes the returned user the
						// buyer of the current order before the next screen opens.
						SharedPreferences.Editor editor = getSharedPreferences(
								"ECCEPreferences",
								MODE_PRIVATE).edit();
						editor.putString("ECCE_string_login",
								userRegister.getLogin());
						editor.commit();
						ApplicationMgr.getInstance().getOrderRequest()
								.setBuyerUser(userResult);

						// The buyer address screen class is chosen for this activity by
						// BuyerAddressScreen, and the login is passed in the "loginName" extra.
						Intent nextScreenIntent = new Intent(
								getApplicationContext(),
								BuyerAddressScreen.buyerScreenForContext(RegisterScreenTablet.this));
						nextScreenIntent.putExtra("loginName",
								userResult.getLogin());
						startActivity(nextScreenIntent);

					} else if (userResult.getErrCode() == 2) {
						sendMessage(17,
								NETWORK_ERR);
					} else {
						sendMessage(17,
								userResult.getErrText());
					}
				} catch (Exception e) {
					// Any exception ends with NETWORK_ERR, which hides the indicator and shows the
					// connect error.
					sendMessage(17, NETWORK_ERR);
				}

			}
		};
		registerThread.start();

	}

	/**
	 * The Date constructor counts years from 1900 and months from 0. For example, year 2000, month
	 * 0, day 15 gives 15 January 2000. Only dates before the current moment are taken and written
	 * out in the configured date format. A later date only shows a toast and leaves the field
	 * unchanged.
	 */
	@Override
	protected void setDate(int year, int month, int day) {

		Date chosenDate = new Date(year - 1900, month, day);
		Date today = new Date();
		if (chosenDate.getTime() < today.getTime()) {
			SimpleDateFormat sdf = new SimpleDateFormat(ApplicationMgr
					.getInstance().getGeneralData().getDateFormat());
			mBirthdayEditText.setText(sdf.format(chosenDate));
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.common_msgerror_birthday),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Adds up the vertical space taken by the header and the cancel button: for example, a button
	 * height of 80, a header of 120 and margins of 10 and 10 give 220. The margins are read only
	 * from RelativeLayout params.
	 */
	private void setupSubHeight() {
		int margin = 0;
		Button cancelButton = (Button) this
				.findViewById(R.id.order_register_cancel_button);
		try {
			margin = margin
					+ ((RelativeLayout.LayoutParams) cancelButton.getLayoutParams()).bottomMargin;
			margin = margin
					+ ((RelativeLayout.LayoutParams) cancelButton.getLayoutParams()).topMargin;
		} catch (Exception ex) {
			// margins are left out if the params are not RelativeLayout params
		}
		mHeight += cancelButton.getLayoutParams().height;

		mHeight += getHeightHeader();
		mHeight += margin;
	}

	/**
	 * Matches the name without regard to case and returns the first visible field with it. A field
	 * that is hidden or missing gives null, and callers check for null before using the result.
	 */
	private MyEditText getMyEditTextByName(String name) {
		final ArrayList<View> editTextsRegister = getEditTextRegisterScreen();

		for (View view : editTextsRegister) {
			if (view instanceof MyEditText) {
				MyEditText myEditText = (MyEditText) view;
				if (myEditText.getName().equalsIgnoreCase(name)) {
					return myEditText;
				}
			}
		}
		return null;
	}

	/**
	 * Collects the fixed field slots 1 to 20 and checkbox slots 1 to 5 that exist and are VISIBLE.
	 * Edit texts come first in slot order, then checkboxes. Positions in this list are used as
	 * indexes into the items configuration by getEcceItemViewPropertyForMyEditText.
	 */
	private ArrayList<View> getEditTextRegisterScreen() {
		MyEditText myEditText1 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No1);
		MyEditText myEditText2 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No2);
		MyEditText myEditText3 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No3);
		MyEditText myEditText4 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No4);
		MyEditText myEditText5 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No5);
		MyEditText myEditText6 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No6);
		MyEditText myEditText7 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No7);
		MyEditText myEditText8 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No8);
		MyEditText myEditText9 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No9);
		MyEditText myEditText10 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No10);
		MyEditText myEditText11 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No11);
		MyEditText myEditText12 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No12);
		MyEditText myEditText13 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No13);
		MyEditText myEditText14 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No14);
		MyEditText myEditText15 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No15);
		MyEditText myEditText16 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No16);
		MyEditText myEditText17 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No17);
		MyEditText myEditText18 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No18);
		MyEditText myEditText19 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No19);
		MyEditText myEditText20 = (MyEditText) findViewById(R.id.order_delivery_myEditText_No20);

		CheckBox etClickableCheckbox1 = (CheckBox) findViewById(R.id.order_delivery_ETClickableCheckbox_No1);
		CheckBox etClickableCheckbox2 = (CheckBox) findViewById(R.id.order_delivery_ETClickableCheckbox_No2);
		CheckBox etClickableCheckbox3 = (CheckBox) findViewById(R.id.order_delivery_ETClickableCheckbox_No3);
		CheckBox etClickableCheckbox4 = (CheckBox) findViewById(R.id.order_delivery_ETClickableCheckbox_No4);
		CheckBox etClickableCheckbox5 = (CheckBox) findViewById(R.id.order_delivery_ETClickableCheckbox_No5);

		ArrayList<View> views = new ArrayList<View>();

		// EDIT TEXT
		if (null != myEditText1 && myEditText1.getVisibility() == View.VISIBLE) {
			views.add(myEditText1);
		}
		if (null != myEditText2 && myEditText2.getVisibility() == View.VISIBLE) {
			views.add(myEditText2);
		}
		if (null != myEditText3 && myEditText3.getVisibility() == View.VISIBLE) {
			views.add(myEditText3);
		}
		if (null != myEditText4 && myEditText4.getVisibility() == View.VISIBLE) {
			views.add(myEditText4);
		}
		if (null != myEditText5 && myEditText5.getVisibility() == View.VISIBLE) {
			views.add(myEditText5);
		}
		if (null != myEditText6 && myEditText6.getVisibility() == View.VISIBLE) {
			views.add(myEditText6);
		}
		if (null != myEditText7 && myEditText7.getVisibility() == View.VISIBLE) {
			views.add(myEditText7);
		}
		if (null != myEditText8 && myEditText8.getVisibility() == View.VISIBLE) {
			views.add(myEditText8);
		}
		if (null != myEditText9 && myEditText9.getVisibility() == View.VISIBLE) {
			views.add(myEditText9);
		}
		if (null != myEditText10
				&& myEditText10.getVisibility() == View.VISIBLE) {
			views.add(myEditText10);
		}
		if (null != myEditText11
				&& myEditText11.getVisibility() == View.VISIBLE) {
			views.add(myEditText11);
		}
		if (null != myEditText12
				&& myEditText12.getVisibility() == View.VISIBLE) {
			views.add(myEditText12);
		}
		if (null != myEditText13
				&& myEditText13.getVisibility() == View.VISIBLE) {
			views.add(myEditText13);
		}
		if (null != myEditText14
				&& myEditText14.getVisibility() == View.VISIBLE) {
			views.add(myEditText14);
		}
		if (null != myEditText15
				&& myEditText15.getVisibility() == View.VISIBLE) {
			views.add(myEditText15);
		}
		if (null != myEditText16
				&& myEditText16.getVisibility() == View.VISIBLE) {
			views.add(myEditText16);
		}
		if (null != myEditText17
				&& myEditText17.getVisibility() == View.VISIBLE) {
			views.add(myEditText17);
		}
		if (null != myEditText18
				&& myEditText18.getVisibility() == View.VISIBLE) {
			views.add(myEditText18);
		}
		if (null != myEditText19
				&& myEditText19.getVisibility() == View.VISIBLE) {
			views.add(myEditText19);
		}
		if (null != myEditText20
				&& myEditText20.getVisibility() == View.VISIBLE) {
			views.add(myEditText20);
		}

		// CHECKBOX
		if (null != etClickableCheckbox1
				&& etClickableCheckbox1.getVisibility() == View.VISIBLE) {
			views.add(etClickableCheckbox1);
		}
		if (null != etClickableCheckbox2
				&& etClickableCheckbox2.getVisibility() == View.VISIBLE) {
			views.add(etClickableCheckbox2);
		}
		if (null != etClickableCheckbox3
				&& etClickableCheckbox3.getVisibility() == View.VISIBLE) {
			views.add(etClickableCheckbox3);
		}
		if (null != etClickableCheckbox4
				&& etClickableCheckbox4.getVisibility() == View.VISIBLE) {
			views.add(etClickableCheckbox4);
		}
		if (null != etClickableCheckbox5
				&& etClickableCheckbox5.getVisibility() == View.VISIBLE) {
			views.add(etClickableCheckbox5);
		}
		return views;
	}
}
