/*
 * Tablet login screen that builds its input fields from the "login-screen" configuration,
 * pre-fills the username from shared preferences and sends the credentials to a user service on a
 * background thread. onCreate fills mEditTexts, which the other methods then read. Each method
 * finds a field's role by its MyEditText name, "login.userInput" or "login.passwordInput". Typed
 * text survives a configuration change through RetainObject: onRetainNonConfigurationInstance
 * saves it, and onCreate restores it after the preference fill, so the retained text wins over the
 * stored login. A successful login stores the name, sets the buyer on the order request and opens
 * the buyer address screen.
 */
package com.quameno.view.order.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.EcceItemViewProperty;
import com.quameno.bussinesslayer.MyEditText;
import com.quameno.bussinesslayer.User;
import com.quameno.util.TemporaryTablet;
import com.quameno.util.Utils;
import com.quameno.view.order.buyerAddress.BuyerAddressScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;

public class LoginScreenTablet extends LoginScreen {
	/**
	 * Filled in onCreate and read by the login, retain and focus methods, so it is null until
	 * onCreate has run.
	 */
	private ArrayList<View> mEditTexts; // save the information of the screen
	/**
	 * Plain holder for the username and password text handed across a configuration change.
	 */
	static class RetainObject {
		private String mName;
		private String mPass;

		public String getName() {
			return mName;
		}
		public void setName(String name) {
			mName = name;
		}
		public String getPass() {
			return mPass;
		}
		public void setPass(String pass) {
			mPass = pass;
		}
	}
	
	private RetainObject mRetainObject;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.setLocale(this);
		super.onCreate(savedInstanceState);

		LinearLayout layout = (LinearLayout)findViewById(R.id.order_login_layout_edittext);
		TemporaryTablet temporaryTablet = new TemporaryTablet(getApplicationContext());
		mEditTexts = temporaryTablet.initializeEditText(getApplicationContext(), layout, "login-screen");
		SharedPreferences settings = getSharedPreferences("ECCEPreferences", 0);
	
		//set value from sharePreference for username EditText
		for (View view : mEditTexts) {
			if (view instanceof MyEditText) {
				MyEditText loginEdt = (MyEditText) view;
				if (loginEdt != null && loginEdt.getName() != null && loginEdt.getName().equals("login.userInput"))
				{
					// When no login has been saved, the field gets the default. The key is written
					// by doLogin only after a successful login.
					loginEdt.setText(settings.getString("ECCE_string_login", ""));
				}
			}
		}
		
		// The last configured view is taken as the password field. Done or Next on its keyboard
		// submits the form, and returning true marks the action as handled.
		View passwordEdt = mEditTexts.get(mEditTexts.size() - 1);
		if(passwordEdt instanceof  MyEditText )
		{
			((MyEditText)  passwordEdt).setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
						doLogin();
						return true;
					}
					return false;
				}
			});
		}
		
		// Non-null only when the activity is recreated after a configuration change. Restoring
		// runs after the preference fill, so the retained text replaces the stored login.
		mRetainObject = (RetainObject) getLastNonConfigurationInstance();
		if (mRetainObject != null) {
			getDataFromRetainObject();
		}
		setupOnFocusListenerForLogin();
	}
	
	private void setupOnFocusListenerForLogin() {
		getEditTextLoginScreen();
		for (View view : mEditTexts) {
			if (!(view instanceof MyEditText)) {
				continue;
			}
			final MyEditText editText = (MyEditText) view;
			// Only the username field gets a focus listener.
			if (view != null && editText instanceof MyEditText
					&& editText.getName().equals("login.userInput")) {
					final Context context = this;
					(editText)
							.setOnFocusChangeListener(new View.OnFocusChangeListener() {

								public void onFocusChange(View arg0,
										boolean hasFocus) {
							if (editText == null || editText.toString() == null
									|| "".equals(editText.toString().trim())) {
								return;
							}
							// The lookup also works for fields without a matching config id,
							// through the index fallback in getEcceItemViewPropertyForMyEditText.
							EcceItemViewProperty property = getEcceItemViewPropertyForMyEditText(editText);

							if ((!hasFocus &&
							// when focus leaves the
							// field only show
							// alert if login
							// field type is email
							"email".equalsIgnoreCase(property.getType())  && !Utils.isEmailValid(editText.toString()))) {
								Utils.showAlert(((Context) (Object) context).getResources()
										.getString(
												R.string.order_register_msg_login_is_email),
										(Context) (Object) context,
										(Context) (Object) context);
								// Focus is sent back to the field so the user corrects the address
								// before moving on.
								setFocusToMyEditText(editText);
							}
						}
					});
			}
		}
	}

	private void setFocusToMyEditText(final MyEditText editText) {
		// Posting defers requestFocus until the current focus-change callback has returned,
		// instead of requesting focus from inside it.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			public void run() {
				editText.requestFocus();

			}
		});
	}

	/**
	 * Returns the configured property whose id matches the field's name, ignoring case. With no
	 * match it falls back by position in the two-field list from getEditTextLoginScreen: the
	 * username view (index 0) takes listField.get(0) and the password view (index 1) takes
	 * listField.get(1). A view in neither position gives null.
	 */
	private EcceItemViewProperty getEcceItemViewPropertyForMyEditText(
			MyEditText editText) {
		ArrayList<EcceItemViewProperty> listField = Utils
				.getItemsConfig(this, ApplicationMgr.getInstance(),
						"login-screen");
		int index = (getEditTextLoginScreen()).indexOf(editText);

		for (EcceItemViewProperty property : listField) {
			if (property.getId().equalsIgnoreCase(editText.getName())) {
				return property;
			}
		}
		return (index > -1 ? listField.get(index) : null);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Created lazily, then refreshed from the current field text on every configuration
		// change.
		if (mRetainObject == null) {
			mRetainObject = new RetainObject();
		}
		setRetainObject();
		return mRetainObject;
	}

	@Override
	protected void doLogin() {
		final User tmpUserData = new User();
		String validateResult = new TemporaryTablet(getApplicationContext())
				.validateEditText(mEditTexts, "login", this);
		// A non-empty result is the validation message shown to the user; an empty result means
		// every field passed.
		if (!validateResult.equals("")) {
			showLoginErrorDialog(validateResult, this);
		} else {
			String userNameStr = "";
			String passWordStr = "";
			for (View view : mEditTexts) {
				if (view instanceof MyEditText) {
					MyEditText tmp = (MyEditText) view;
					if (tmp.getName() != null) {
						if (tmp.getName().equals("login.userInput")) {
							// All spaces are removed from the login, so " john doe " is sent as
							// "johndoe". The password is taken exactly as typed.
							userNameStr = tmp.getText().toString().replace(" ",
									"");
						} else if (tmp.getName().equals("login.passwordInput")) {
							passWordStr = tmp.getText().toString();
						}
					}
				}
			}
			// Stops silently if either named field is blank or absent.
			if (userNameStr.equals("") || passWordStr.equals("")) {
				return;
			}
			tmpUserData.setLogin(userNameStr);
			tmpUserData.setPassword(passWordStr);
			tmpUserData.setKeyAccount(ApplicationMgr
					.getInstance().getCurrentCountryValue().getKeyAccount());
			Thread thread = new Thread() {
				User userRet = null;

				// Puts the error key in slot 0 and, once the service has answered, the service's
				// own error text in slot 1, stores both under the "login" key and passes the
				// message to dialogHandler.
				private void sendMessage(int mToDo, String Err_mess) {
					Message mess = new Message();
					mess.what = mToDo;
					Bundle data = new Bundle();
					String[] strBun = new String[2];
					strBun[0] = Err_mess;
					if (userRet != null) {
						strBun[1] = userRet.getErrText();
					}
					data.putStringArray("login", strBun);
					mess.setData(data);
					dialogHandler.sendMessage(mess);
				}

				public void run() {
					try {
						// The first message is sent before the network call and the second right
						// after it, whatever the result. A failure then sends one more message
						// that carries an error key.
						sendMessage(android.R.attr.cacheColorHint, "");
						userRet = service.getUserData(ApplicationMgr
								.getInstance().getEcceRomaUrl(), ApplicationMgr
								.getInstance().getFallbackEcceRomaUrl(),
								tmpUserData);
						sendMessage(android.R.attr.dial, "");
						// Error code 0 is success, 2 is reported as "network_err", and any other
						// code as "login_false".
						if (userRet.getErrCode() == 0) {
							// Remember the login name for the next login
							SharedPreferences emailPassNetPrefs = getSharedPreferences(
									"ECCEPreferences", 0);
							SharedPreferences.Editor editor = emailPassNetPrefs
									.edit();
							editor.putString("ECCE_string_login",
									tmpUserData.getLogin());
							// commit writes synchronously, which runs here on the worker thread
							// rather than the UI thread.
							editor.commit();
							ApplicationMgr.getInstance().getOrderRequest()
									.setBuyerUser(userRet);
							startActivity(new Intent(
									getApplicationContext(), BuyerAddressScreen.buyerScreenForContext(LoginScreenTablet.this)));
						} else if (userRet.getErrCode() == 2) {
							sendMessage(android.R.attr.dial, "network_err");
						} else {
							sendMessage(android.R.attr.dial, "login_false");
						}
					} catch (Exception e) {
						// Any exception still sends the closing message, reported as a network error.
						sendMessage(android.R.attr.dial, "network_err");
					}

				}
			};
			thread.start();
		}
	}

	/**
	 * Copies the current field text into mRetainObject, which the caller creates first.
	 */
	private void setRetainObject() {
		for (View view : mEditTexts) {
			if (view instanceof MyEditText) {
				MyEditText tmp = (MyEditText) view;
				if (tmp.getName().equals("login.userInput")) {
					mRetainObject.setName(tmp.getText().toString());
				} else if (tmp.getName().equals("login.passwordInput")) {
					mRetainObject.setPass(tmp.getText().toString());
				}
			}
		}
	}

	/**
	 * Reverse of setRetainObject: writes the retained text back into the same named fields.
	 */
	private void getDataFromRetainObject() {
		for (View view : mEditTexts) {
			if (view instanceof MyEditText) {
				MyEditText tmp = (MyEditText) view;
				if (tmp.getName().equals("login.userInput")) {
					tmp.setText(mRetainObject.getName());
				} else if (tmp.getName().equals("login.passwordInput")) {
					tmp.setText(mRetainObject.getPass());
				}
			}
		}
	}

	/**
	 * Looks up the two fixed layout fields. The list order, username then password, is what the
	 * index fallback in getEcceItemViewPropertyForMyEditText relies on.
	 */
	private ArrayList<View> getEditTextLoginScreen() {

		MyEditText username = (MyEditText) this
				.findViewById(R.id.order_login_edittext_no1);
		MyEditText password = (MyEditText) this
				.findViewById(R.id.order_login_edittext_no2);
		ArrayList<View> list = new ArrayList<View>();
		list.add(username);
		list.add(password);
		return list;
	}

}
