/*
 * Base login screen. It inflates the login layout, wires the login, register and forgot-password
 * buttons, and leaves the login itself to subclasses through doLogin. Subclasses run the network
 * call off the main thread and report back by sending CONNECTING_STATE and HAS_DATA_STATE messages
 * to dialogHandler. The bundle of each message holds a two-entry string array under LOGIN_TYPE: an
 * outcome code first and an error text second. loginScreenForContext picks the tablet or phone
 * subclass so callers start the matching screen.
 */
package com.quameno.view.order.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quameno.application.ApplicationMgr;
import com.quameno.service.TronliteService;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.order.register.RegisterScreen;
import com.ephoto.photonew.R;

/**
 * Represents a Login Screen.
 *
 */
public abstract class LoginScreen extends BaseScreen {
    protected static final String LOGIN_TYPE = "login";
    /**
     * Keys such as "login.userInput" name the username and password fields in the form
     * configuration; subclasses match them to find each field.
     */
    protected static final String LOGIN_USERNAME = LOGIN_TYPE + ".userInput";
    protected static final String LOGIN_PASSWORD = LOGIN_TYPE + ".passwordInput";
    /**
     * Outcome codes placed in the first entry of the LOGIN_TYPE array; any other value, such as an
     * empty string, raises no alert.
     */
    protected static final String LOGIN_FALSE = "login_false";
    protected static final String NETWORK_ERR = "network_err";

    protected TronliteService service;
    /**
     * Same preferences key FeedBackScreen writes the login name to, so a saved login name can
     * prefill the username field.
     */
    protected static final String PREFS_LOGIN = "ECCE_string_login";

    /**
     * Used only as message what codes for dialogHandler; they just need to differ from each other.
     */
    protected static final int CONNECTING_STATE = android.R.attr.cacheColorHint;
    protected static final int HAS_DATA_STATE = android.R.attr.dial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setLocale(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        title = getString(R.string.order_login_title);
        mainView = inflater.inflate(R.layout.order_login, (ViewGroup) findViewById(R.id.order_login));

        super.onCreate(savedInstanceState);

        Button loginButton = (Button) findViewById(R.id.order_login_login_button);
        loginButton.setOnClickListener(loginButtonClickListener);

        loginButton.setText(getString(R.string.order_login_button));

        Button registerButton = (Button) findViewById(R.id.order_login_register_button);
        registerButton.setOnClickListener(registerButtonClickListener);
        registerButton.setText(getString(R.string.order_login_register_button));

        // The forgot-password URL comes from the current country's settings. The button is hidden
        // when the URL is null or empty.
        forgotPasswdURL = ApplicationMgr.getInstance().getCurrentCountryValue().getForgotPasswdURL();
        Button forgotPasswdButton = (Button) findViewById(R.id.order_login_forgot_passwd_button);
        if (forgotPasswdURL != null && !forgotPasswdURL.isEmpty()) {
            forgotPasswdButton.setOnClickListener(forgotPasswordButtonClickListener);
        } else {
            forgotPasswdButton.setVisibility(View.GONE);
        }
        // Shared with subclasses, which use it to fetch the user's data.
        service = new TronliteService(getApplicationContext());
    }

    /**
     * Retrieve the correct class for the provided context.
     * @param context the current context.
     * @return the correct class for the context.
     */
    public static Class<?> loginScreenForContext(final Context context) {
        if (Utils.isTablet(context)) {
            return LoginScreenTablet.class;
        } else {
            return LoginScreenPhone.class;
        }
    }

    protected String forgotPasswdURL;

    /**
     * Runs on the UI thread and turns worker-thread reports into a progress display or alerts.
     */
    protected Handler dialogHandler =  new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what){
                case CONNECTING_STATE:{
                    showInternetConnecting();
                    break;
                }

                case HAS_DATA_STATE:{
                    hiddenInternetConnecting();
                    // HAS_DATA_STATE always hides progress first. An empty outcome code matches
                    // neither branch, so only the progress display goes away.
                    if (data.getStringArray(LOGIN_TYPE)[0].equals(NETWORK_ERR)){
                        // No alert is shown when the activity is already finishing.
                        if(!isFinishing()){
                            Utils.showAlert(getString(R.string.common_msgerror_connect), getApplicationContext(), LoginScreen.this);
                        }
                    }else if (data.getStringArray(LOGIN_TYPE)[0].equals(LOGIN_FALSE)){
                        if(!isFinishing()){
                            // The second entry carries the server's error text for a rejected
                            // login.
                            Utils.showAlert(data.getStringArray(LOGIN_TYPE)[1], getApplicationContext(), LoginScreen.this);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    protected abstract void doLogin();

    private View.OnClickListener registerButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), RegisterScreen.registerScreenForContext(LoginScreen.this));
            startActivity(intent);
        }
    };

    private View.OnClickListener loginButtonClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            doLogin();
        }

    };

    private View.OnClickListener forgotPasswordButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Checked again at click time even though the listener is only set when the URL is
            // present.
            if (forgotPasswdURL != null && !forgotPasswdURL.isEmpty()) {
                Intent callForgotPasswordBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPasswdURL));
                // Opens the page in a browser activity as a new task.
                callForgotPasswordBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callForgotPasswordBrowser);
            }
        }
    };

    /**
     * Simple one-button alert; OK only cancels the dialog.
     */
    protected void showLoginErrorDialog(final String message, Context cc){
        AlertDialog.Builder builder = new AlertDialog.Builder(cc);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.common_button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.create();
        builder.show();
    }

    protected void showInternetConnecting() {
        showInternetConnecting(this);
    }
}
