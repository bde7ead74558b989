/*
 * Phone login screen. It prefills the username from the login name saved in preferences, and when
 * an email-type username loses focus it checks that the address is well formed. On login it
 * validates the form, reads username and password and asks the service for the user's data on a
 * worker thread. A successful reply saves the login name, stores the user as the order's buyer and
 * opens the buyer address screen; failures go to dialogHandler in LoginScreen for an alert.
 * getEditTextLoginScreen gives the fields as username then password, and mEditTextIndex holds the
 * configured key for the field at the same position.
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
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.EcceItemViewProperty;
import com.quameno.bussinesslayer.MyEditText;
import com.quameno.bussinesslayer.User;
import com.quameno.util.TemporaryPhone;
import com.quameno.util.Utils;
import com.quameno.view.order.buyerAddress.BuyerAddressScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;

public class LoginScreenPhone extends LoginScreen {
    /**
     * Configured field keys, aligned by position with the list from getEditTextLoginScreen.
     */
    private ArrayList<String> mEditTextIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setLocale(this);
        super.onCreate(savedInstanceState);
        final ArrayList<String> editTextIndex = new ArrayList<String>();
        TemporaryPhone formFields = new TemporaryPhone(getApplicationContext());
        final ArrayList<View> editText = getEditTextLoginScreen();

        // The returned keys tell which position in the view list is the username and which is the
        // password.
        mEditTextIndex = formFields.initializeEditText(this, editText, "login-screen");

        SharedPreferences pref = getSharedPreferences("ECCEPreferences", MODE_PRIVATE);
        // Fills only the username field with the saved login name, or with an empty string if none
        // is saved.
        for (String editTextIdx : mEditTextIndex) {
            int eIdx = mEditTextIndex.indexOf(editTextIdx);
            View v = editText.get(eIdx);
            if (v != null && v instanceof MyEditText) {
                MyEditText ment = (MyEditText) v;
                if (editTextIdx.equals(LOGIN_USERNAME)) {
                    ment.setText(pref.getString(PREFS_LOGIN, ""));
                }
            }
        }

        //keyboard Done/Next
        View v = editText.get(editText.size() - 1);

        // The last field is the password, so Done or Next on its keyboard submits the login.
        if (v instanceof MyEditText) {
            MyEditText cardHolderEditText = (MyEditText) v;
            cardHolderEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                        KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        doLogin();
                        return true;
                    }
                    return false;
                }
            });
        }

        setupOnFocusListenerForLogin();
	}

    /**
     * Adds a focus listener only to the field whose key is LOGIN_USERNAME.
     */
    private void setupOnFocusListenerForLogin(){
        final ArrayList<View> editTexts = getEditTextLoginScreen();
        for (String editTextIdx : mEditTextIndex) {
            int eIdx = mEditTextIndex.indexOf(editTextIdx);
            View v = editTexts.get(eIdx);
            if (v != null && v instanceof MyEditText) {
                final MyEditText ment = (MyEditText) v;
                if (editTextIdx.equals(LOGIN_USERNAME)) {
                    final Context context = this;
                    ment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Nothing is checked while the field's string form is empty or only
                            // spaces.
                            if(ment!=null && ment.toString()!=null && !"".equals(ment.toString().trim())){
                                EcceItemViewProperty propFamily = getEcceItemViewPropertyForMyEditText(ment);
                                // The check runs only on losing focus and only when the configured
                                // field type is "email", compared without regard to case.
                                if(!hasFocus && "email".equalsIgnoreCase(propFamily.getType())){
                                    if(!Utils.isEmailValid(ment.toString())){
                                        Utils.showAlert(context.getResources().getString(R.string.order_register_msg_login_is_email),context, context);
                                        // Sends the user back to the field after the invalid-email
                                        // alert.
                                        setFocusToMyEditText(ment);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Posting the request queues it to run after the current focus-change callback returns, rather
     * than inside it.
     */
    private void setFocusToMyEditText(final MyEditText myEditText){
        Handler mHandler = new Handler();
        mHandler.post(new Runnable(){
            @Override
            public void run()
            {
                myEditText.requestFocus();
            }
        });
    }

    /**
     * The field's position in the login list picks the configuration entry at the same position.
     * The method returns null when the field is not in the list.
     */
    private EcceItemViewProperty getEcceItemViewPropertyForMyEditText(MyEditText editText){
        ArrayList<EcceItemViewProperty> props = Utils.getItemsConfig(this, ApplicationMgr.getInstance(), "login-screen");
        int index = getEditTextLoginScreen().indexOf(editText);
        if(index > -1){
            return props.get(index);
        } else {
            return null;
        }
    }


	@Override
    protected void doLogin() {
        User userRequest = new User();

        ArrayList<String> editTextIndex = new ArrayList<String>();
        ArrayList<View> editText = getEditTextLoginScreen();

        TemporaryPhone formFields = new TemporaryPhone(getApplicationContext());
        // A non-empty message means validation failed; it is shown and nothing is sent.
        String message = formFields.validateEditText(editText, LoginScreen.LOGIN_TYPE, this);

        if (!message.equals("")) {
            showLoginErrorDialog(message, this);
        } else {
            // The keys are read again so user and pass come from the right positions.
            mEditTextIndex = formFields.initializeEditText(this, editText, "login-screen");
            String user = "";
            String pass = "";

            for (String editTextIdx : mEditTextIndex) {

                int eIdx = mEditTextIndex.indexOf(editTextIdx);

                if (editTextIdx.equals(LOGIN_USERNAME)) {
                    user = editText.get(eIdx).toString().replace(" ", "");
                }
                else if (editTextIdx.equals(LOGIN_PASSWORD)) {
                    pass = editText.get(eIdx).toString();
                }
            }

            // The login is skipped when either value is empty after this processing.
            if (!user.equals("") && !pass.equals("")) {
                userRequest.setLogin(user);
                userRequest.setPassword(pass);
                userRequest.setKeyAccount(ApplicationMgr.getInstance().getCurrentCountryValue().getKeyAccount());

                // The network call runs here, off the UI thread; results reach the UI through
                // dialogHandler.
                new Thread(){
                    User userRet = null;
                    @Override
                    public void run() {
                        try{
                            sendMessage(this, CONNECTING_STATE, "");
                            userRet = service.getUserData(ApplicationMgr.getInstance().getEcceRomaUrl(), ApplicationMgr.getInstance().getFallbackEcceRomaUrl(),userRequest);
                            // This first HAS_DATA_STATE has an empty outcome code, so it only
                            // hides progress; a failure is reported by a second message below.
                            sendMessage(this, HAS_DATA_STATE, "");

                            // Error code 0 means success, 2 is treated as a network error, and any
                            // other code as a rejected login whose text the alert shows.
                            if (userRet.getErrCode() == 0) {
                                SharedPreferences preferences = getSharedPreferences("ECCEPreferences", 0);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(PREFS_LOGIN, userRequest.getLogin());
                                editor.commit();
                                ApplicationMgr.getInstance().getOrderRequest().setBuyerUser(userRet);
                                Intent intent = new Intent(getApplicationContext(), BuyerAddressScreen.buyerScreenForContext(LoginScreenPhone.this));
                                startActivity(intent);
                            } else if (userRet.getErrCode() == 2) {
                                sendMessage(this, HAS_DATA_STATE, NETWORK_ERR);
                            } else {
                                sendMessage(this, HAS_DATA_STATE, LOGIN_FALSE);
                            }
                        }catch (Exception e) {
                            // After an exception progress is hidden and the network error alert
                            // appears.
                            sendMessage(this, HAS_DATA_STATE, NETWORK_ERR);
                        }

                    }
                    // Places the outcome code first and, once a reply exists, its error text
                    // second, under the LOGIN_TYPE key that dialogHandler reads.
                    private void sendMessage(Thread sender, int what, String param)
                    {
                        Message msg = new Message();
                        msg.what = what;
                        Bundle bundle = new Bundle();
                        String[] msgContent = new String[2];
                        msgContent[0] = param;
                        if(userRet != null) msgContent[1] = userRet.getErrText();
                        bundle.putStringArray(LoginScreen.LOGIN_TYPE, msgContent);
                        msg.setData(bundle);
                        dialogHandler.sendMessage(msg);
                    }
                }.start();
            }
        }
    }

    /**
     * Builds the list in a fixed order, username first and password second; the other methods
     * depend on that order.
     */
    private ArrayList<View> getEditTextLoginScreen() {
        MyEditText userName = (MyEditText) findViewById(R.id.order_login_edittext_no1);
        MyEditText password = (MyEditText) findViewById(R.id.order_login_edittext_no2);
        ArrayList<View> editText = new ArrayList<View>();
        editText.add(userName);
        editText.add(password);
        return editText;
    }
}
