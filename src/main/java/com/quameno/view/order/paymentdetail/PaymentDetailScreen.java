/*
 * Runs the payment step of an order. The user picks invoice, debit, credit card or PayPal. The
 * order's print images are resized into an orders folder on external storage. A new order is sent
 * to the server, and the files are then uploaded one at a time on a background thread while a
 * progress dialog shows how far the upload has got. The click listeners set
 * RetainObject.paymentType. The purchase button starts CopyImagesThread, whose result code reaches
 * copyImagesHandler, which calls purchase(); purchase() fills the shared order request and then
 * opens the debit choice, starts the PayPal prepare thread, or opens the upload dialog. Background
 * threads reach the UI only through dialogHandler and uploadHandler messages. RetainObject carries
 * counters, flags, the upload thread and the dialog across configuration changes.
 */
package com.quameno.view.order.paymentdetail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.service.TronliteService;
import com.quameno.service.dto.FileUpload;
import com.quameno.service.dto.NewOrderResponse;
import com.quameno.service.dto.SetFileResponse;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.ImageUtils;
import com.quameno.util.Pref;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.ephoto.photonew.R;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

abstract public class PaymentDetailScreen extends BaseScreen {
    protected static final int ANIMATION_ROTATE_DURATION = 2000;

    /**
     * Dialog ids passed to showDialog and removeDialog. Their values are borrowed from framework
     * attribute constants, so only their identity as int values matters here.
     */
    protected static final int CONNECTION_ERROR_POPUP_ID = android.R.attr.spacing;
    protected static final int UPLOAD_PROGRESS_POPUP_ID = android.R.attr.foreground;
    protected static final int UPLOAD_COMPLETE_POPUP_ID = android.R.attr.animationDuration;
    protected static final int PICKER_POPUP_ID = android.R.attr.horizontalSpacing;
    protected static final int CHOISE_POPUP_ID = android.R.attr.childIndicatorRight;
    protected static final int WEBVIEW_POPUP_ID = android.R.attr.verticalSpacing;
    protected static final int GOOGLEPLAY_REVIEW_ID = android.R.attr.columnWidth;

    /**
     * Message codes placed in Message.what and matched by dialogHandler, uploadHandler and
     * copyImagesHandler. Java requires the case labels inside any one switch to be distinct, so
     * two codes handled by the same switch cannot share a value.
     */
    protected static final int UPLOAD_UPDATE_STATUS = android.R.attr.button;
    protected static final int ERROR_POPUP_ID = android.R.attr.childDivider;
    protected static final int UPLOAD_ERROR = android.R.attr.checkMark;
    protected static final int CONNECTING_STATE = android.R.attr.cacheColorHint;
    protected static final int HAS_DATA_STATE = android.R.attr.dial;
    protected static final int UPDATE_WEBVIEW = 16847126;
    protected static final int UPLOAD_RETRY = android.R.attr.horizontalSpacing;
    protected static final int NEW_ORDER_ERROR = android.R.attr.stretchMode;
    protected static final int UPLOAD_FINISH = android.R.attr.checked;
    protected static final int COPY_IMAGES_NOT_ENOUGH_SPACE = android.R.attr.tint;
    protected static final int COPY_IMAGES_ERROR = android.R.attr.cropToPadding;
    protected static final int COPY_IMAGES_FILE_MISSING = android.R.attr.baselineAlignBottom;
    protected static final int COPY_IMAGES_FINISHED = android.R.attr.maxHeight;
    protected static final int NOT_ENOUGH_DISK_SPACE = 16847127;

    protected static final int THUMBS_FEEDBACK_DIALOG_ID = android.R.attr.numColumns;

    /**
     * Static, so it is shared by every UploadThread, including those started from another activity
     * instance after a rotation. Holding it around uploadFileList lets only one upload pass run at
     * a time in the process.
     */
    private static final Object UPLOAD_LOCK = new Object();

    // Whether this order was already counted, so a rebuilt complete dialog doesn't count it again.
    protected boolean mOrderCounted;

    // constanst
    protected static final String PAYMENT_INVOICE = "invoice";
    /**
     * Payment type strings written both to RetainObject.paymentType and to the order request's
     * payment. paypal_prepare marks the state before the user approves in the web view; paypal is
     * set only by paypalAccept once the return link is seen.
     */
    protected static final String PAYMENT_DEBIT = "debit";
    protected static final String PAYMENT_CREDITCARD = "creditcard";
    protected static final String PAYMENT_PAYPAL = "paypal";
    protected static final String PAYMENT_PAYPAL_PREPARE = "paypal_prepare";

    /**
     * Bundle key under which the PayPal prepare thread passes either its error text or the
     * transaction URL to dialogHandler.
     */
    protected static final String PAYPAL_TYPE = "paypalprepare";

    /**
     * Card type codes chosen by radioCreditcardTypeListener and sent as the card type in
     * setPaymentType.
     */
    protected static final String PAYMENT_CREDITCARD_VISA = "VISA";
    protected static final String PAYMENT_CREDITCARD_AMER = "AMER";
    protected static final String PAYMENT_CREDITCARD_MAST = "MAST";

    // end constanst
    protected static final int MAX_TIME = 18;
    /**
     * Error text that dialogHandler treats like a missing value: both show the generic connection
     * error instead of the raw text.
     */
    protected static final String NETWORK_ERR = "network_err";
    /**
     * Attempts per file in uploadFiles. With the value 1, a single failed setFile response ends
     * the pass and leaves continueUploading set for a later Retry.
     */
    protected static final int RETRY_CONNECTION_TIMES = 1;
    /**
     * Bundle key for the status line shown in the progress dialog. GUI_RETRY_MESSAGE holds the
     * same key string.
     */
    protected static final String GUI_UPDATE_MESSAGE = "MESSAGE";
    protected static final String GUI_RETRY_MESSAGE = "MESSAGE";

    /**
     * Values of whichPicker, which tells the picker dialog whether the month or the year field was
     * tapped.
     */
    protected static final String YEAR_PICKER = "yearPicker";
    protected static final String MONTH_PICKER = "monthPicker";
    protected static final int CREDITCARD_YEAR_LENGTH_PICKER = 30;

    protected static final int CREADITCARD_NUMBER_MAXLENGTH = 16;
    /**
     * CVC length limits applied by radioCreditcardTypeListener: four digits for AMER, three for
     * VISA and MAST.
     */
    protected static final int CVN_AMER_MAXLENGTH = 4;
    protected static final int CVN_VISA_MAXLENGTH = 3;
    protected static final int CVN_MAST_MAXLENGTH = 3;
    protected static final int MM_MAXLENGTH = 2;
    protected static final int YY_MAXLENGTH = 2;

    protected LinearLayout creditcardLayout;
    protected LinearLayout debitLayout;
    protected EditText edtCreditcardCVC;
    protected EditText edtCreditcardNumber;
    protected EditText edtCreditcardMM;
    protected EditText edtCreditcardYY;
    protected EditText edtCreditcardOwner;
    protected EditText edtAccountNumber;
    protected EditText edtAccountName;
    protected EditText edtBankCode;
    protected EditText edtBankName;

    protected Button btnBack;
    protected Button btnCreditCard;
    protected Button btnDebit;
    protected Button btnInvoice;
    protected Button btnPurchase;
    protected ImageButton btnPayPal;

    protected ImageView imvCC;

    protected ImageView imvDebit;

    protected ImageView imvInvoice;

    protected ImageView imvPaypal;

    protected RadioGroup creditcardTypeRG;

    protected LinearLayout layoutPaypal;

    /**
     * Set just before showDialog(PICKER_POPUP_ID), so the picker knows which expiry field to fill.
     */
    protected String whichPicker;

    /**
     * Id of the first field that failed validation, or zero. findFocusTextView only records an id
     * while this is zero, and purchase's error dialog moves focus to that view.
     */
    protected int checkFocus = 0;

    /**
     * Upload and PayPal state that survives rotation. onRetainNonConfigurationInstance hands it
     * over, and onCreate and checkRetain read it back.
     */
    protected RetainObject retainObject;
    /**
     * Accumulated by setupSubHeight and passed to Utils.getListViewHeight in
     * onConfigurationChanged to size the scroll view.
     */
    protected int height;
    protected String accountName;
    protected String accountCode;
    protected String bankName;
    protected String bankCode;
    /**
     * errMessage holds the required-field text loaded in onCreate. errorMess holds the result of
     * checkValidate, where an empty string means the form is valid.
     */
    protected String errMessage;
    protected String errorMess;
    protected ImageView imageLoading;
    protected RotateAnimation anim;
    protected String sessionId;
    /**
     * Created at the end of onCreate on the main thread. The warning methods post to it, so their
     * dialogs are built on the UI thread even when a worker thread calls them.
     */
    protected Handler mDialogHandler;

    protected Dialog webViewDialog = null;

    /**
     * Transaction id from the PayPal prepare order. paypalAccept stores it as the PayPal token and
     * paypalCancel sets it back to null.
     */
    protected String checkoutToken = null;

    /**
     * Substrings matched against every URL the PayPal web view loads. A URL containing returnLink
     * counts as approval and one containing cancelLink counts as cancellation.
     */
    protected String returnLink = "ok.html";
    protected String cancelLink = "cancel.html";

    // For Google Play Review Popup
    protected boolean googlePlayReview = false;
    
    /**
     * Card type sent with the order. It stays AMER until the user picks another type in the radio
     * group.
     */
    protected String paymentCreaditcardType = PAYMENT_CREDITCARD_AMER;
    
	/**
	 * Static, so it is shared by all screens. When non-null it is inserted as a drt parameter into
	 * the PayPal transaction URL.
	 */
	static public String _deviceReferenceToken = null;
    
    // For paypal
    protected View.OnClickListener onPayPalButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            retainObject.paymentType = PAYMENT_PAYPAL_PREPARE;
            debitLayout.setVisibility(View.GONE);
            creditcardLayout.setVisibility(View.GONE);
            choosePaymentMethod(3);

        }
    };

    /**
     * Leaves the screen. Any upload thread held in retainObject is not stopped here.
     */
    protected View.OnClickListener backButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Selects debit and shows its account form (index 1). The debit fields are read only later, in
     * setPaymentType.
     */
    protected View.OnClickListener debitButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            retainObject.paymentType = PAYMENT_DEBIT;
            debitLayout.setVisibility(View.VISIBLE);
            creditcardLayout.setVisibility(View.GONE);
            choosePaymentMethod(1);
        }
    };

    /**
     * Selects invoice (index 0), which needs no extra input, so both forms are hidden.
     */
    protected View.OnClickListener invoiceButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            retainObject.paymentType = PAYMENT_INVOICE;
            debitLayout.setVisibility(View.GONE);
            creditcardLayout.setVisibility(View.GONE);
            choosePaymentMethod(0);
        }
    };

    /**
     * Shows a wait indicator and copies images on a worker thread. purchase() runs only after
     * copyImagesHandler receives COPY_IMAGES_FINISHED.
     */
    protected View.OnClickListener purchaseButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showInternetConnecting(getString(R.string.order_prepare_title));
            new CopyImagesThread().start();
        }
    };

    /**
     * Selects credit card and shows its form (index 2). The type radio group keeps its current
     * choice.
     */
    protected View.OnClickListener creditCardButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            retainObject.paymentType = PAYMENT_CREDITCARD;
            debitLayout.setVisibility(View.GONE);
            creditcardLayout.setVisibility(View.VISIBLE);
            choosePaymentMethod(2);
        }
    };

    /**
     * Saves mOrderCounted into the instance state, so it survives even a full recreation of the
     * activity, when retainObject is lost.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("orderCounted", mOrderCounted);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    // A null bundle means a first start, so the order counts as not yet counted.
	    mOrderCounted = savedInstanceState != null && savedInstanceState.getBoolean("orderCounted", false);
	    Utils.setLocale(this);
	    Context context = getApplicationContext();
	    ApplicationMgr.getInstance().setTemporaryContext(context);
	    LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    title = getString(R.string.order_paymentdetail_title);
	    mainView = inflater.inflate(R.layout.order_payment_details,
	            (ViewGroup) findViewById(R.id.order_payment_details));
	    super.onCreate(savedInstanceState);
	
	    // A non-null value means the activity was rebuilt after a configuration change. Upload
	    // totals are computed only on a fresh start, because the retained object already holds
	    // them and getFilesUploadInfo adds to whatever is there.
	    retainObject = (RetainObject) getLastNonConfigurationInstance();
	    if (retainObject == null) {
	        retainObject = new RetainObject();
	        getFilesUploadInfo();
	    }
	    // Views kept in retainObject still belong to the previous activity's layout. Removing
	    // their children and detaching the web view lets them be attached again, since Android
	    // throws when a view that already has a parent is added to another.
	    if (retainObject.layoutRelative != null) {
	        retainObject.layoutRelative.removeAllViews();
	    }
	    if (retainObject.layoutRelative != null && retainObject.webView != null) {
	        retainObject.webviewLayout.removeView(retainObject.webView);
	    }
	
	    findViewControl();
	    accountName = getString(R.string.order_paymentdetail_edtaccount_name);
	    accountCode = getString(R.string.order_paymentdetail_edtaccount_num);
	    bankName = getString(R.string.order_paymentdetail_edtbank_name);
	    bankCode = getString(R.string.order_paymentdetail_edtbank_code);
	    errMessage = getString(R.string.common_msgerror_required);
	
	    edtAccountName.setHint(accountName);
	    edtAccountNumber.setHint(accountCode);
	    edtBankCode.setHint(bankCode);
	    edtBankName.setHint(bankName);
	
	    edtCreditcardOwner
	            .setHint(getString(R.string.order_paymentdetail_creditcardowner));
	    edtCreditcardNumber
	            .setHint(getString(R.string.order_paymentdetail_creditcardnumber));
	    edtCreditcardMM.setHint("MM");
	    edtCreditcardYY.setHint("YY");
	    edtCreditcardCVC.setHint("CVC");
	
	    // The expiry fields never take keyboard focus. Tapping them sets whichPicker and opens the
	    // picker dialog, so their text comes only from the picker.
	    edtCreditcardMM.setFocusable(false);
	    edtCreditcardYY.setFocusable(false);
	
	    edtCreditcardMM.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            whichPicker = MONTH_PICKER;
	            showDialog(PICKER_POPUP_ID);
	        }
	    });
	
	    edtCreditcardYY.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            whichPicker = YEAR_PICKER;
	            showDialog(PICKER_POPUP_ID);
	        }
	    });
	    mDialogHandler = new Handler();
	}

    /**
     * Reapplies the locale and resizes the scroll view from the height collected by
     * setupSubHeight, because the available height changes with orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.setLocale(this);
        ScrollView layoutBackScroll = (ScrollView) findViewById(R.id.order_payment_details_scroll);
        layoutBackScroll.setLayoutParams(Utils.getRule(Utils
                .getListViewHeight(this, this.height)));
        layoutBackScroll.invalidate();

    }

    /**
     * 
     * @return Object
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returning the same object keeps the running upload thread, the progress dialog reference
        // and the counters alive across rotation. onCreate picks it up through
        // getLastNonConfigurationInstance.
        return retainObject;
    }

    /**
     * Stores the four debit fields when bol is true and writes empty strings for them when it is
     * false. commit writes synchronously on the calling thread.
     */
    protected void saveDataOnLocal(boolean bol) {
        SharedPreferences sp = getSharedPreferences(
                "ECCEPreferences", 0);
        SharedPreferences.Editor editor = sp.edit();
        if (bol) {
            editor.putString("ECCE_string_bank_account_name",
                    edtAccountName.getText().toString());
            editor.putString("ECCE_string_bank_account_number",
                    edtAccountNumber.getText().toString());
            editor.putString("ECCE_string_bank_code", edtBankCode
                    .getText().toString());
            editor.putString("ECCE_string_bank_name", edtBankName
                    .getText().toString());
        } else {
            editor.putString("ECCE_string_bank_account_name", "");
            editor.putString("ECCE_string_bank_account_number", "");
            editor.putString("ECCE_string_bank_code", "");
            editor.putString("ECCE_string_bank_name", "");
        }
        editor.commit();
    }

    /**
     * Keeps only the first id offered while checkFocus is zero. For example, if the owner and then
     * the number fail validation, the owner field's id is the one that gets focus.
     */
    protected void findFocusTextView(EditText edt) {
        if (this.checkFocus == 0) {
            this.checkFocus = edt.getId();
        }
    }

    /**
     * @param i
     */
    protected void choosePaymentMethod(int i) {
        // Hides all four check marks and both forms first, so only one method ever looks selected.
        // It then shows the parts for index i: 0 invoice, 1 debit plus its form, 2 card plus its
        // form, 3 PayPal. Any other index leaves everything hidden, and any exception, such as
        // from views not yet found, is swallowed.
        try {
            imvInvoice.setVisibility(View.INVISIBLE);
            imvDebit.setVisibility(View.INVISIBLE);
            imvCC.setVisibility(View.INVISIBLE);
            imvPaypal.setVisibility(View.INVISIBLE);
            debitLayout.setVisibility(View.GONE);
            creditcardLayout.setVisibility(View.GONE);
            switch (i) {
                case 0:
                    imvInvoice.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    imvDebit.setVisibility(View.VISIBLE);
                    debitLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    imvCC.setVisibility(View.VISIBLE);
                    creditcardLayout.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    imvPaypal.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Set the payment type.
     */
    protected void setPaymentType() {
        try {
            // Matches retainObject.paymentType against the same constants the click listeners
            // store, then copies the fields for that method into the shared order request. The
            // debit branch takes the bank country from the order's general data. PayPal only sets
            // the prepare type, because its token is added later by paypalAccept.
            if (retainObject.paymentType == PAYMENT_INVOICE) {
                ApplicationMgr.getInstance().getOrderRequest().getPayment()
                        .setType(PAYMENT_INVOICE);
            } else if (retainObject.paymentType == PAYMENT_DEBIT) {
                ApplicationMgr.getInstance().getOrderRequest().getPayment()
                        .setType(PAYMENT_DEBIT);
                ApplicationMgr
                        .getInstance()
                        .getOrderRequest()
                        .getPayment()
                        .setDebitAccountOwner(
                                edtAccountName.getText().toString());
                ApplicationMgr.getInstance().getOrderRequest().getPayment()
                        .setDebitAccountNumber(
                                edtAccountNumber.getText().toString());
                ApplicationMgr.getInstance().getOrderRequest().getPayment()
                        .setDebitBankcode(edtBankCode.getText().toString());
                ApplicationMgr.getInstance().getOrderRequest().getPayment()
                        .setDebitBankname(edtBankName.getText().toString());
                ApplicationMgr
                        .getInstance()
                        .getOrderRequest()
                        .getPayment()
                        .setDebitBankCountry(
                                ApplicationMgr.getInstance().getOrderRequest()
                                        .getGeneralData().getCountry());
            } else if (retainObject.paymentType == PAYMENT_CREDITCARD) {
                ApplicationMgr.getInstance().getOrderRequest().getPayment()
                        .setType(PAYMENT_CREDITCARD);
                ApplicationMgr
                        .getInstance()
                        .getOrderRequest()
                        .getPayment()
                        .setCreditcardCardowner(
                                edtCreditcardOwner.getText().toString());
                ApplicationMgr
                        .getInstance()
                        .getOrderRequest()
                        .getPayment()
                        .setCreditcardCardnumber(
                                edtCreditcardNumber.getText().toString());
                ApplicationMgr.getInstance().getOrderRequest().getPayment()
                        .setCreditcardCardtype(paymentCreaditcardType);
                // Expiry is built as MMYY with each part padded to two digits. For example, month
                // "3" and year "27" give "0327".
                String creditcardValiduntil = getCreditcardValiduntil();
                ApplicationMgr.getInstance().getOrderRequest().getPayment()
                        .setCreditcardValiduntil(creditcardValiduntil);

                ApplicationMgr.getInstance().getOrderRequest().getPayment()
                        .setCreditcardCvn(edtCreditcardCVC.getText().toString());
            } else if (retainObject.paymentType == PAYMENT_PAYPAL_PREPARE) {
                ApplicationMgr.getInstance().getOrderRequest().getPayment()
                        .setType(PAYMENT_PAYPAL_PREPARE);
            }
        } catch (Exception e) {
            // Any failure while filling the payment is only printed, and purchase() still goes on
            // with whatever was set.
            e.printStackTrace();
        }
    }

    /**
     * Compares the default display's width and height: equal sides give SQUARE, a narrower width
     * gives PORTRAIT, otherwise LANDSCAPE. For example, 720 by 1280 yields PORTRAIT.
     */
    protected int getScreenOrientation() {
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if (getOrient.getWidth() == getOrient.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (getOrient.getWidth() < getOrient.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    protected void setupSubHeight() {
        Button buttonBack = (Button) findViewById(R.id.order_payment_detail_button_back);
        RelativeLayout layoutButton = (RelativeLayout) findViewById(R.id.order_payment_detail_button_layout);
        // Sums the top and bottom margins of the back button and of the button bar. If a cast
        // fails, the margins added up to that point are kept.
        int heightMargin = 0;
        try {
            heightMargin = heightMargin
                    + ((RelativeLayout.LayoutParams) buttonBack.getLayoutParams()).bottomMargin;
            heightMargin = heightMargin
                    + ((RelativeLayout.LayoutParams) buttonBack.getLayoutParams()).topMargin;
            heightMargin = heightMargin
                    + ((RelativeLayout.LayoutParams) layoutButton.getLayoutParams()).bottomMargin;
            heightMargin = heightMargin
                    + ((RelativeLayout.LayoutParams) layoutButton.getLayoutParams()).topMargin;
        } catch (Exception e) {
        }
        // Adds to the existing height instead of replacing it, so each call grows this.height. For
        // example, a 48 px button, a 56 px header and 16 px of margins add 120.
        this.height = this.height + buttonBack.getLayoutParams().height;
        this.height = this.height + getHeightHeader();
        this.height = this.height + heightMargin;

    }

    /**
     * Call the service to make a valid order.
     */
    protected void purchase() {
        // checkValidate returns an empty string when the form is valid. Only then is the payment
        // written, and the order response is set to null so the next upload pass has no response
        // from an earlier order. Debit first shows the choice dialog, PayPal starts the prepare
        // request, and the other types go straight to the upload dialog.
        errorMess = checkValidate();
        if (errorMess == "") {
            setPaymentType();
            ApplicationMgr.getInstance().setOrderResponse(null);
            // upload the files to the server
            if (retainObject.paymentType == PAYMENT_DEBIT) {
                showDialog(CHOISE_POPUP_ID);
            } else {
                if (retainObject.paymentType == PAYMENT_PAYPAL_PREPARE) {
                	sendPaypalPrepare();
                } else {
                    createProgressDialog();
                }
            }
        } else {
            // On a validation error the message is shown, and pressing OK moves focus to the view
            // whose id is in checkFocus.
            AlertDialog alerrtDialog = new AlertDialog.Builder(this)
                    .setMessage(errorMess)
                    .setPositiveButton(getString(R.string.common_button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    EditText edt = (EditText) findViewById(checkFocus);
                                    edt.requestFocus();
                                    dialog.cancel();
                                }
                            }).create();
            alerrtDialog.show();
        }
    }
    
    /**
     * Creates a PayPal prepare order on a worker thread and reports back through dialogHandler.
     * CONNECTING_STATE comes first. An error sends HAS_DATA_STATE with the server text. Success
     * sends UPDATE_WEBVIEW with the checkout URL and then HAS_DATA_STATE with an empty string,
     * which dialogHandler takes as the signal to show the web view.
     */
    protected void sendPaypalPrepare() {
        if (retainObject.paymentType == PAYMENT_PAYPAL_PREPARE) {
            // Prepare payment for paypal
            Thread t = new Thread() {

                // Each message carries its string under PAYPAL_TYPE, which both updateWebView and
                // dialogHandler read.
                private void sendMessage(int type, String returnErrorString) {
                    Message msg = new Message();
                    msg.what = type;
                    Bundle data = new Bundle();
                    data.putString(PAYPAL_TYPE, returnErrorString);
                    msg.setData(data);
                    dialogHandler.sendMessage(msg);
                }

                @Override
                public void run() {
                    sendMessage(CONNECTING_STATE, "");
                    ApplicationMgr.getInstance().getOrderRequest()
                            .getPayment().setType(PAYMENT_PAYPAL_PREPARE);
                    Context context = getApplicationContext();
                    TronliteService tronliteService = new TronliteService(
                            context);
                    NewOrderResponse newOrderResponse = tronliteService
                            .newOrder(ApplicationMgr.getInstance()
                                    .getTronliteUrl(), ApplicationMgr
                                    .getInstance().getFallbackTronliteUrl(),
                                    ApplicationMgr.getInstance()
                                            .getOrderRequest());
                    // A non-zero code means the server refused the order; zero means the
                    // transaction id and URL can be used.
                    int errorCode = newOrderResponse.getErrorCode();

                    if (errorCode != 0) {
                        String errorText = newOrderResponse.getErrorText();
                        sendMessage(HAS_DATA_STATE, errorText);
                    } else {
                        checkoutToken = newOrderResponse.getTransactionid();
                        String transactionUrl = newOrderResponse.getTransactionurl();
                        // Switches the checkout URL to the mobile page unless it already is one.
                        // For example, "a/express-checkout?token=T" becomes
                        // "a/express-checkout-mobile?token=T". The outer check stops a second
                        // replace from producing "mobile-mobile".
                        if (transactionUrl.indexOf("express-checkout-mobile") == -1) {
                            if (transactionUrl.indexOf("express-checkout") != -1) {
                                transactionUrl = transactionUrl.replace("express-checkout", "express-checkout-mobile");
                            }
                        }
                        // Inserts the device token right after the mobile marker, unless a drt
                        // parameter is already present, the token is null, or the marker is
                        // missing. For example, with token D, "a/express-checkout-mobile&token=T"
                        // becomes "a/express-checkout-mobile&drt=D&token=T".
                        if (transactionUrl.indexOf("&drt") == -1) {
                            // insert the device reference token right after "express-checkout-mobile"
                            int indexOfPoint = transactionUrl.indexOf("express-checkout-mobile");
                            if(_deviceReferenceToken != null && indexOfPoint != -1){
	                            String head = transactionUrl.substring(0, indexOfPoint + "express-checkout-mobile".length());
	                            String drtParam = "&drt=" + _deviceReferenceToken;
	                            String tail = transactionUrl.substring(indexOfPoint + "express-checkout-mobile".length(), transactionUrl.length());
	                            transactionUrl = head + drtParam + tail;
                            }
                        }
                        sendMessage(UPDATE_WEBVIEW, transactionUrl);
                        sendMessage(HAS_DATA_STATE, "");
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Restore the retained state if it is missing.
     */
    protected void checkRetain() {
        // Falls back to the framework's retained instance only while the field is null. Otherwise
        // the current object is left as it is.
        if (retainObject == null) {
            retainObject = (RetainObject) getLastNonConfigurationInstance();
        }
    }

    protected void clearOrderDatas() {
        checkRetain();
        // clear datas
        try {
            // Resets the stored order and reloads the product list twice with empty server URLs
            // and the "locale" source: once for ApplicationMgr and once for the saved preferences.
            // It then clears the saved order products. A failure here is printed, and the dialog
            // cleanup below still runs.
            BussinessClass bs = new BussinessClass(this);
            bs.resetOrderInfo(true);

            TronliteService tronliteService = new TronliteService(this);
            ApplicationMgr.getInstance().setProductList(
                    tronliteService.getProductList("", "", ApplicationMgr
                            .getInstance().getGeneralData(),
                            "locale"));
            Pref pref = new Pref(this);
            pref.setProductListData(tronliteService.getProductList("", "",
                    ApplicationMgr.getInstance().getGeneralData(),
                    "locale"));
            pref.clearOrderProduct();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts a fresh current product and hides and removes the upload dialog, so the next
        // order begins with a new dialog.
        ApplicationMgr.getInstance().renewCurrentProduct();
        if (retainObject.progressDialog != null) {
            retainObject.progressDialog.hide();
        }
        removeDialog(UPLOAD_PROGRESS_POPUP_ID);
    }

    /**
     * Shows the base screen's connecting indicator with its default text.
     */
    protected void showInternetConnecting() {
        showInternetConnecting(this);
    }

    /**
     * Clears the order data, stops the upload thread, and deletes the saved order file and the
     * orders folder that holds the resized copies. Only then does it show the complete dialog. The
     * cast expects the retained thread to be an UploadThread.
     */
    protected void showCompleteDialog() {
        checkRetain();
        clearOrderDatas();
        ((UploadThread) retainObject.uploadThread).stopUpload();
        try {
            deleteFile("orderProduct.txt");
            FileUtils.deleteDirectory(new File("/sdcard/Acme Photo Orders/"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        showDialog(UPLOAD_COMPLETE_POPUP_ID);
    }

    /**
     * Hides the web view and restores the button bar. The type check lets only the first detected
     * return URL switch to paypal, store the token and return URL, and start the upload. This
     * matters because both shouldOverrideUrlLoading and onPageStarted can see the same URL.
     */
    public void paypalAccept(String returnLink) {
        retainObject.checkVisible = View.INVISIBLE;
        retainObject.webView.setVisibility(retainObject.checkVisible);
        RelativeLayout layoutButton = (RelativeLayout) findViewById(R.id.order_payment_detail_button_layout);
        layoutButton.setVisibility(View.VISIBLE);
        if (retainObject.paymentType.equals(PAYMENT_PAYPAL) == false) {
            retainObject.paymentType = PAYMENT_PAYPAL;
            ApplicationMgr.getInstance().getOrderRequest().getPayment()
                    .setType(PAYMENT_PAYPAL);
            ApplicationMgr.getInstance().getOrderRequest().getPayment()
                    .setPaypalToken(checkoutToken);
            ApplicationMgr.getInstance().getOrderRequest().getPayment()
                    .setPaypalReturnUrl(returnLink);
            createProgressDialog();
        }
    }

    protected void createProgressDialog() {
        checkRetain();
        // A new dialog is requested only when none exists or it is not showing, so a rotation with
        // the dialog open does not stack a second one. startUpload records that the upload step
        // has begun.
        if (retainObject.progressDialog == null
                || (retainObject.progressDialog != null && retainObject.progressDialog.isShowing() == false)) {
            retainObject.startUpload = true;
            if (!isFinishing()) {
                showDialog(UPLOAD_PROGRESS_POPUP_ID);
            }
        }

        // Hides Retry and disables the negative button while uploading. These lines dereference
        // retainObject.progressDialog, so it must be set by this point.
        retainObject.setButtonPositiveUploadDialog(View.GONE);
        retainObject.setButtonNegativeUploadDialog(false);
        retainObject.progressDialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setVisibility(retainObject.getButtonPositiveUploadDialog());
        retainObject.progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setEnabled(retainObject.isButtonNegativeUploadDialog());

        // Starts an upload thread only if none is retained, so calling this again or rebuilding
        // the screen does not start a parallel upload.
        if (retainObject.uploadThread == null) {
            retainObject.setUploadThread(new UploadThread());
            retainObject.getUploadThread().start();
        }

    }

    /**
     * Watches PayPal page loads for the return and cancel substrings. Matching URLs are handled in
     * the app and never shown.
     */
    protected WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.w("paypal", "shouldOverrideUrlLoading: returnLink: " + url);
            // Returning true keeps the web view from loading the matched page.
            if (url.contains(returnLink)) {
                paypalAccept(url);
                return true;
            } else if (url.contains(cancelLink)) {
                paypalCancel(url);
                return true;
            }
            return false;
        }

        // Catches the same links on loads that do not pass through shouldOverrideUrlLoading, such
        // as a direct loadUrl or some redirects, and stops them before the page shows.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.w("paypal", "pageStarted: returnLink: " + url);
            if (url.contains(returnLink)) {
                paypalAccept(url);
                view.stopLoading();
            } else if (url.contains(cancelLink)) {
                paypalCancel(url);
                view.stopLoading();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        // These overrides only delegate to the default WebViewClient behaviour.
        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    };

    /**
     * Context used to build the warning dialogs. Subclasses provide it.
     */
    abstract Context getLocalContext();

    /**
     * Posts to mDialogHandler, so it can be called from any thread. It shows the copy error alert
     * with a single OK button that only closes it.
     */
    protected void showGeneralWarning() {
        mDialogHandler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getLocalContext());

                builder.setTitle(R.string.dialog_error_copying_files_title);
                builder.setMessage(R.string.dialog_error_copying_files_message);

                builder.setPositiveButton(R.string.common_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Same pattern as showGeneralWarning, with the missing-files title and message.
     */
    protected void showMissingFilesWarning() {
        mDialogHandler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getLocalContext());

                builder.setTitle(R.string.dialog_missing_files_title);
                builder.setMessage(R.string.dialog_missing_files_message);

                builder.setPositiveButton(R.string.common_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Same pattern, used when the disk-space check fails, either while copying or on a
     * NOT_ENOUGH_DISK_SPACE upload message.
     */
    protected void showMemoryWarning() {
        mDialogHandler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getLocalContext());

                builder.setTitle(R.string.dialog_not_enough_disk_space_title);
                builder.setMessage(R.string.dialog_not_enough_disk_space_message);

                builder.setPositiveButton(R.string.common_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Runs copyImages on its own thread and sends the returned status code to copyImagesHandler as
     * Message.what.
     */
    public class CopyImagesThread extends Thread {
        private void sendMessage(int type) {
            Message msg = new Message();
            msg.what = type;
            copyImagesHandler.sendMessage(msg);
        }

        @Override
        public void run() {
            sendMessage(copyImages());
        }

    }

    /**
     * Created during field initialisation on the UI thread, so its messages run there. Every
     * outcome hides the wait indicator, and only COPY_IMAGES_FINISHED goes on to purchase().
     */
    protected Handler copyImagesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == COPY_IMAGES_FINISHED) {
                hiddenInternetConnecting();
                purchase();
            } else if (msg.what == COPY_IMAGES_NOT_ENOUGH_SPACE) {
                hiddenInternetConnecting();
                showMemoryWarning();
            } else if (msg.what == COPY_IMAGES_ERROR) {
                hiddenInternetConnecting();
                showGeneralWarning();
            } else if (msg.what == COPY_IMAGES_FILE_MISSING) {
                hiddenInternetConnecting();
                showMissingFilesWarning();
            }

        }
    };

    /**
     * Only prints and saveyourmemories products are processed, and only their first image is
     * checked. A path inside the orders folder but not the temp folder counts as already copied
     * and just needs its original file to exist. Otherwise, after a free-space check, the original
     * is resized to the product's optimal size and written into the orders folder under its
     * filename, and the image is pointed at the copy. The first failure returns at once and leaves
     * earlier copies in place.
     */
    protected int copyImages() {

        Log.v("order3", "copying");

        List<Product> products = ApplicationMgr.getInstance()
                .getOrderRequest().getOrderProducts();
        for (Product current : products) {
            if (current.getDisplayCategory().equals("prints")
                    || current.getDisplayCategory().equals(
                            "saveyourmemories")) {

                if (!((EcceImage) current.getImages().get(0)).getFilepath()
                        .contains("Acme Photo Temp")
                        && ((EcceImage) current.getImages().get(0))
                                .getFilepath().contains(
                                        "Acme Photo Orders")) {
                    // already copied
                    if (!FileUtils
                            .isExisted(((EcceImage) current.getImages().get(0))
                                    .getOriginalFilepath())) {
                        return COPY_IMAGES_FILE_MISSING;
                    }
                } else if (!enoughDiskSpace()) {
                    return COPY_IMAGES_NOT_ENOUGH_SPACE;
                } else {
                    String from = ((EcceImage) current.getImages().get(0))
                            .getOriginalFilepath();
                    String to = "/sdcard/Acme Photo Orders/"
                            + ((EcceImage) current.getImages().get(0))
                                    .getFilename();

                    if (!FileUtils.isExisted(from)) {
                        return COPY_IMAGES_FILE_MISSING;
                    } else {
                        Log.d("order2", "copying file from " + from + " to " + to);

                        int prodWidth = current.getOptimalWidth();
                        int prodHeight = current.getOptimalHeight();
                        try {
                            ImageUtils.resizeAndWritePrint(from, prodWidth,
                                    prodHeight, to);
                            ((EcceImage) current.getImages().get(0))
                                    .setFilepath(to);
                        } catch (IOException e) {
                            return COPY_IMAGES_ERROR;
                        }
                    }
                }
            }
        }
        // Paths and file sizes may have changed, so the totals are zeroed and counted again.
        // getFilesUploadInfo adds to the current totals, which makes the reset necessary.
        retainObject.setTotalSize(0L);
        retainObject.setTotalFile(0);
        getFilesUploadInfo();

        return COPY_IMAGES_FINISHED;
    }

    /**
     * If any product already has a session id, an order exists on the server and no new one is
     * sent. Otherwise it creates the order and stores the response. On success it gives its
     * session id to products that have none and saves the order file. On failure it drops the
     * thread and dialog references, so a later createProgressDialog starts over, and it sends
     * NEW_ORDER_ERROR.
     */
    protected boolean sendOderAndImage() {
        for (Product p : ApplicationMgr.getInstance().getOrderRequest().getOrderProducts()){
            if (p.getSessionId() != null && !p.getSessionId().equalsIgnoreCase("")) {
                return true;
            }
        }
        checkRetain();
        retainObject.uploadSuccess = false;
        Context context = getApplicationContext();
        TronliteService tronliteService = new TronliteService(context);
        NewOrderResponse newOrderResponse = tronliteService.newOrder(
                ApplicationMgr.getInstance().getTronliteUrl(),
                ApplicationMgr.getInstance().getFallbackTronliteUrl(),
                ApplicationMgr.getInstance().getOrderRequest());
        ApplicationMgr.getInstance().setOrderResponse(newOrderResponse);
        if (newOrderResponse.getErrorCode() == 0) {
            for (Product p : ApplicationMgr.getInstance().getOrderRequest().getOrderProducts()){
                if (p.getSessionId() == null || p.getSessionId().equals(""))
                p.setSessionId(ApplicationMgr.getInstance().getOrderResponse().getSessionId());
            }
            BussinessClass bs = new BussinessClass(this);
            bs.writeFile(getApplicationContext());
            return true;
        } else {
            retainObject.startUpload = false;
            retainObject.uploadThread = null;
            retainObject.progressDialog = null;
            sendMessage(NEW_ORDER_ERROR, "");
            return false;
        }
    }

    /**
     * Runs on the calling thread. The 100 ms sleep after each send paces status updates, so
     * callers on the upload thread slow down by that amount per message.
     */
    private void sendMessage(int type, String title) {
        Message msg = new Message();
        msg.what = type;
        Bundle data = new Bundle();
        data.putString(GUI_UPDATE_MESSAGE, title);
        msg.setData(data);
        if (uploadHandler != null) {
            uploadHandler.sendMessage(msg);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the PayPal prepare thread's messages on the UI thread. For HAS_DATA_STATE, a
     * missing value or network_err shows the generic connection error, and non-empty text is shown
     * as it is. An empty string means success: the web view becomes visible and the button bar is
     * hidden, so the user works only inside the PayPal page.
     */
    protected Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case CONNECTING_STATE:
                    showInternetConnecting();
                    break;
                case UPDATE_WEBVIEW:
                    updateWebView(msg);
                    break;
                case HAS_DATA_STATE:
                    Log.e("paypal", "err");
                    hiddenInternetConnecting();
                    /* Check for error */
                    if (data != null && data.size() >= 1) {
                        String errTitle = data.getString(PAYPAL_TYPE);
                        if (errTitle != null && errTitle.equals(NETWORK_ERR)
                                || errTitle == null) {
                            String errMsg = getString(R.string.common_msgerror_connect);
                            Utils.showAlert(errMsg,
                                    getApplicationContext(),
                                    PaymentDetailScreen.this);
                        } else if (errTitle != null && !errTitle.equals("")) {
                            Utils.showAlert(errTitle, getApplicationContext(),
                                    PaymentDetailScreen.this);
                        } else {
                            // show paypal
                            retainObject.checkVisible = View.VISIBLE;
                            retainObject.webView.setVisibility(retainObject.checkVisible);
                            RelativeLayout layoutButton = (RelativeLayout) findViewById(R.id.order_payment_detail_button_layout);
                            layoutButton.setVisibility(View.GONE);
                        }

                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Receives the UPDATE_WEBVIEW message, whose checkout URL is stored under PAYPAL_TYPE.
     * Subclasses load it into the web view.
     */
    protected abstract void updateWebView(Message msg);

    /**
     * Hides the web view, brings back the buttons and drops the token. paymentType stays
     * paypal_prepare, so the next purchase prepares a new PayPal order.
     */
    public void paypalCancel(String returnLinkIntercepted) {
        retainObject.checkVisible = View.INVISIBLE;
        retainObject.webView.setVisibility(retainObject.checkVisible);
        RelativeLayout layoutButton = (RelativeLayout) findViewById(R.id.order_payment_detail_button_layout);
        layoutButton.setVisibility(View.VISIBLE);
        checkoutToken = null;

    }

    /**
     * Shows the connecting indicator with a custom message, here the order preparation title.
     */
    private void showInternetConnecting(String message) {
        showInternetConnecting(this, message);

    }

    /**
     * One upload pass over the order's files. mHandler is created when the thread object is built,
     * which happens on the UI thread in createProgressDialog and in the Retry click, so the
     * watchdog runs on the main looper and not on this thread.
     */
    protected class UploadThread extends Thread {

        private TronliteService service;

        private final Handler mHandler = new Handler();

        Runnable mUpdateTime = new Runnable() {
            public void run() {
                updateTimeView();
            }
        };

        /**
         * Each tick comes 10 seconds after the last, and every file start resets the counter.
         * After MAX_TIME ticks, that is 18 times 10 seconds or 180 seconds with no new file, the
         * pass is cancelled and Retry is shown. While there is no success, it schedules the next
         * tick.
         */
        public void updateTimeView() {
            // one tick every 10 seconds; gives up after MAX_TIME ticks
            retainObject.uploadFileTime++;
            if (retainObject.uploadFileTime >= MAX_TIME) {
                stopUpload();
                Log.v("updateTimeView() : ", "upload retry");
                sendMessage(UPLOAD_RETRY, "");
                retainObject.isRequestedCancel = true;
                retainObject.uploadSuccess = false;
                retainObject.continueUploading = false;
                retainObject
                        .setButtonPositiveUploadDialog(View.VISIBLE);
                retainObject
                        .setButtonNegativeUploadDialog(true);
                retainObject.progressDialog.getButton(
                        AlertDialog.BUTTON_POSITIVE).setVisibility(
                        retainObject.getButtonPositiveUploadDialog());
                retainObject.progressDialog.getButton(
                        AlertDialog.BUTTON_NEGATIVE).setEnabled(
                        retainObject.isButtonNegativeUploadDialog());
            } else if (!retainObject.uploadSuccess) {
                mHandler.postDelayed(mUpdateTime, 10000);
                retainObject.isRequestedCancel = false;
                retainObject.continueUploading = true;
            }
        }

        /**
         * Clears the failed-call counter, then runs the pass under UPLOAD_LOCK. Any exception that
         * escapes is swallowed, so the thread simply ends.
         */
        @Override
        public void run() {
            try {
                checkRetain();
                if (retainObject != null) {
                    retainObject.setTotalFileHasCallUpload(0);
                }
                synchronized (UPLOAD_LOCK) {
                    uploadFileList();
                }
            } catch (Exception e) {
            }
        }

        /**
         * Sends UPLOAD_RETRY, which makes updateProgressBar show the disconnect message and the
         * Retry button.
         */
        private void uploadRetry() {
            Log.v("uploadRetry() : ", "upload retry");
            sendMessage(UPLOAD_RETRY, "");
        }

        private void uploadFiles() {
            // Resets and starts the watchdog before the first file. continueUploading is false
            // while the pass runs and is set again at the end only if retries run out.
            retainObject.uploadFileTime = 0;
            checkRetain();
            retainObject.continueUploading = false;
            mHandler.postDelayed(mUpdateTime, 10000);
            BussinessClass bs = new BussinessClass(PaymentDetailScreen.this);
            int errorCount = 0;
            int retryCount = RETRY_CONNECTION_TIMES;
            // each image
            List<EcceImage> images;
            Product currentProd = null;
            boolean foundImage = false;
            String imageName = null;
            // Picks the first file name. Without an order response, it takes the first image not
            // yet uploaded, or if there is none, the first image of the first product. With a
            // response, it takes the server's next file name.
            if (ApplicationMgr.getInstance()
                    .getOrderResponse() == null) {
                if (ApplicationMgr.getInstance()
                        .getOrderRequest() != null
                        && ApplicationMgr.getInstance()
                                .getOrderRequest().getOrderProducts() != null) {
                    for (Product product : ApplicationMgr.getInstance()
                            .getOrderRequest().getOrderProducts()) {
                        images = product.getImages();
                        for (EcceImage im : images) {
                            if (!im.isUploaded()) {
                                imageName = im.getFilename();
                                Log.d("order2", im.getFilename());
                                break;
                            }
                        }
                        if (imageName != null)
                            break;
                    }
                    if (imageName == null
                            && ApplicationMgr.getInstance()
                                    .getOrderRequest().getOrderProducts()
                                    .size() > 0
                            && ApplicationMgr.getInstance()
                                    .getOrderRequest()
                                    .getOrderProducts().get(0)
                                    .getImages().size() > 0) {
                        imageName = ApplicationMgr.getInstance()
                                .getOrderRequest().getOrderProducts()
                                .get(0).getImages().get(0).getFilename();
                    }
                }
            } else {
                imageName = ApplicationMgr.getInstance()
                        .getOrderResponse().getNextFile();
                Log.d("order2", "------imageName = " + imageName);
            }
            // Loops until the server returns a null or empty next name. Each name is looked up
            // first as a product's CSV file ending with that name, then as an image with that
            // filename. Both must exist on disk.
            while (imageName != null && !"".equalsIgnoreCase(imageName)) {
                foundImage = false;
                List<Product> products = ApplicationMgr
                        .getInstance().getOrderRequest()
                        .getOrderProducts();
                Iterator<Product> iterator = products.iterator();
                Product product = null;
                EcceImage image = null;
                while (iterator.hasNext()) {
                    product = iterator.next();
                    if (product.getCvsFilePath() != null
                            && product.getCvsFilePath().endsWith(imageName)
                            && FileUtils.isExisted(product.getCvsFilePath())) {
                        // A CSV match gets a new EcceImage that only carries the path, so marking
                        // it uploaded later does not change any product image.
                        image = new EcceImage();
                        image.setFilepath(product.getCvsFilePath());
                        break;
                    }
                    currentProd = product;
                    images = currentProd.getImages();
                    Iterator<EcceImage> ImageIterator = images.iterator();
                    while (ImageIterator.hasNext()) {
                        EcceImage im = ImageIterator.next();
                        if (im.getFilename().equalsIgnoreCase(imageName)
                                && FileUtils.isExisted(im.getFilepath())) {
                            image = im;
                            foundImage = true;
                            break;
                        }
                    }
                    if (foundImage) {
                        break;
                    }
                }
                // The file is found, so the watchdog is reset. A name that matches no existing
                // file ends the pass as cancelled and not successful.
                if (image != null && product != null) {
                    retainObject.uploadFileTime = 0;
                    Log.d("order2", "should upload: " + image.getFilepath());
                    if (!retainObject.isRequestedCancel
                            && FileUtils.isExisted(image.getFilepath())) {
                        errorCount = 0;
                        FileUpload fileUpload = new FileUpload();
                        fileUpload.setFilePath(image.getFilepath());
                        Log.d("order2", "uploading: " + image.getFilepath());
                        fileUpload.setSessionId(product.getSessionId());
                        String productName = product.getDisplayName();
                        // Status label: products other than cards, photobooks and gifts get their
                        // category appended. For example, name "Classic" in "prints" is shown as
                        // "Classic prints".
                        if (!product.getDisplayCategory().equals("cards")
                                && !Constants.CATEGORIES_PHOTOBOOKS.contains(product.getDisplayCategory())
                                && !product.getDisplayCategory().equals("gifts")) {
                            productName = productName+" "+product.getDisplayCategory();
                        }
                        sendMessage(UPLOAD_UPDATE_STATUS, productName);
                        // Tries the file up to retryCount times. Success takes the next name from
                        // the server and stores it in the order response, so a later pass resumes
                        // at the right file.
                        while (errorCount < retryCount) {
                            SetFileResponse setFileResponse = uploadFile(fileUpload);
                            if (setFileResponse != null
                                    && setFileResponse.getErrorCode() == 0) {
                                imageName = setFileResponse.getNextFile();
                                if (ApplicationMgr.getInstance()
                                        .getOrderResponse() != null) {
                                    Log.d("order2", "###### setting next image " + imageName);
                                    ApplicationMgr.getInstance()
                                            .getOrderResponse().setNextFile(imageName);
                                }
                                // Marking the image uploaded and saving the order file lets a
                                // restarted upload, even after the app restarts, skip this image
                                // when it chooses the first file.
                                image.setUploaded(true);
                                bs.writeFile(getApplicationContext());
                                sendMessage(UPLOAD_UPDATE_STATUS, productName);
                                break;
                            } else {
                                errorCount++;
                            }
                        }
                        // Running out of retries cancels the pass and leaves the outer loop.
                        if (errorCount >= retryCount) {
                            retainObject.isRequestedCancel = true;
                            retainObject.uploadSuccess = false;
                            break;
                        }
                    }
                } else {
                    retainObject.isRequestedCancel = true;
                    retainObject.uploadSuccess = false;
                    break;
                }
            }// end images
            // If retries ran out, continueUploading is set so Retry resumes without creating a new
            // order. Otherwise, success is recorded only if nothing requested cancellation.
            if (errorCount >= retryCount) {
                retainObject.continueUploading = true;
            } else if (!retainObject.isRequestedCancel) {
                retainObject.uploadSuccess = true;
                retainObject.continueUploading = false;
            }
        }

        /**
         * Called under a lock shared by all UploadThread instances, so two of them, such as one
         * started by Retry, never run a pass at the same time.
         */
        private synchronized void uploadFileList() {
            // run sets the failed-call counter to zero just before this, so the first branch is
            // taken when totalFile is zero, for example when every file is already uploaded. In
            // that case it finishes at once.
            try {
                checkRetain();
                if (retainObject.getTotalFileHasCallUpload() == retainObject
                        .getTotalFile()) {
                    showFinalMessage();
                    retainObject.continueUploading = false;
                    stopUpload();
                } else {
                    // A fresh start first creates the order, then shows 5% and then 10%.
                    // updateProgressBar then maps uploaded bytes onto the remaining 90%. When
                    // continuing, the existing order is reused.
                    if (!retainObject.continueUploading) {
                        service = new TronliteService(PaymentDetailScreen.this);
                        retainObject.uploadSuccess = false;
                        if (!sendOderAndImage()) {
                            uploadRetry();
                        } else {
                            // New order status update
                            retainObject.setPercents(5);
                            sendMessage(UPLOAD_UPDATE_STATUS, "");
                            retainObject.setPercents(10);
                            sendMessage(UPLOAD_UPDATE_STATUS, "");
                            retainObject.setRequestedCancel(false);
                            retainObject.uploadSuccess = false;
                            uploadFiles();
                        }
                    } else { // continue a previous upload
                        service = new TronliteService(PaymentDetailScreen.this);
                        sendMessage(UPLOAD_UPDATE_STATUS, "");
                        retainObject.setRequestedCancel(false);
                        retainObject.uploadSuccess = false;
                        uploadFiles();
                    }
                    // After a full success the product list is refreshed from the server before
                    // the finish message.
                    if (retainObject.uploadSuccess) {
                    	service.getProductList(ApplicationMgr.getInstance().getTronliteUrl(),
            					ApplicationMgr.getInstance().getFallbackTronliteUrl(),
            					ApplicationMgr.getInstance().getGeneralData(), "internet");
                        showFinalMessage();
                    }
                }
            } catch (Exception e) {
                uploadRetry();
            }
        }

        /**
         * Stops the watchdog so it cannot later report a timeout, marks success and sends
         * UPLOAD_FINISH.
         */
        private void showFinalMessage() {
            mHandler.removeCallbacks(mUpdateTime);
            retainObject.uploadSuccess = true;
            sendMessage(UPLOAD_FINISH, "");
        }

        /**
         * @param fileUpload
         * @return the server response, or null on failure
         */
        private SetFileResponse uploadFile(FileUpload fileUpload) {
            // Resets the watchdog for this attempt. A zero error code adds one file and its size
            // to the uploaded totals. A non-zero code adds one to the failed-call count. A missing
            // file or an exception returns null, which the caller counts as a failed try.
            retainObject.uploadFileTime = 0;
            try {
                if (FileUtils.isExisted(fileUpload.getFilePath())) {
                    checkRetain();
                    SetFileResponse setFileResponse = upload(fileUpload);
                    if (setFileResponse.getErrorCode() == 0) {
                        retainObject.setTotalUploadedFile(retainObject
                                .getTotalUploadedFile() + 1);
                        retainObject.setTotalUploadedSize(retainObject
                                .getTotalUploadedSize()
                                + fileUpload.getFileSize());
                        return setFileResponse;
                    }
                    retainObject.setTotalFileHasCallUpload(retainObject
                            .getTotalFileHasCallUpload() + 1);
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Upload a file.
         * 
         * @param fileUpload
         * @return the server response
         */
        private SetFileResponse upload(FileUpload fileUpload) {
        	// Sends the file together with the current order response, which ties the upload to
        	// the order created earlier.
        	SetFileResponse response = service.setFile(ApplicationMgr.getInstance()
					.getTronliteUrl(), ApplicationMgr.getInstance().getFallbackTronliteUrl(),
					ApplicationMgr.getInstance().getOrderResponse(), fileUpload);
            return response;
        }

        /**
         * Sets the cancel flag, which uploadFiles checks before each file and which also stops the
         * watchdog from rescheduling. The interrupt cuts short a pending 100 ms pacing sleep.
         */
        public void stopUpload() {
            checkRetain();
            retainObject.isRequestedCancel = true;
            interrupt();
        }

        /**
         * Same as the screen's sendMessage: posts to uploadHandler if present, then sleeps 100 ms
         * on the upload thread.
         */
        private void sendMessage(int type, String title) {
            Message msg = new Message();
            msg.what = type;
            Bundle data = new Bundle();
            data.putString(GUI_UPDATE_MESSAGE, title);
            msg.setData(data);
            if (uploadHandler != null) {
                uploadHandler.sendMessage(msg);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Records the current time in milliseconds under the album id, so each saveyourmemories album
     * keeps its own last order date.
     */
    private void setAlbumLastOrderDate(String id){
        SharedPreferences settings = getSharedPreferences("SHARED_PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(id, Calendar.getInstance().getTimeInMillis());
        editor.commit();
    }

    /**
     * Stops the retained upload thread before showing the connection error dialog, so no further
     * files are sent while it is shown.
     */
    private void showConnectionErrorDialog() {
        checkRetain();
        ((UploadThread) retainObject.uploadThread).stopUpload();
        showDialog(CONNECTION_ERROR_POPUP_ID);
    }

    private void updateProgressBar(String title, int type) {
        // Returns early when no dialog exists yet, for example before the dialog is created or
        // after a new-order failure cleared it.
        if (retainObject.progressDialog == null) {
            return;
        }
        checkRetain();
        // After the 10% mark, uploaded bytes fill the range 10 to 100. For example, 500,000 of
        // 2,000,000 bytes gives 10 + 45,000,000 / 2,000,000 = 10 + 22 = 32 with integer division.
        // Below 10%, bytes map straight to 0 to 100. A total size of zero leaves the value
        // unchanged.
        if (retainObject.getTotalSize() != 0) {
            // Get percent charge download
            if (retainObject.getPercents() >= 10) {
                retainObject.setPercents(10
                        + (int) ((retainObject.getTotalUploadedSize() * 90) / retainObject
                                .getTotalSize()));
            } else {
                retainObject
                        .setPercents((int) ((retainObject
                                .getTotalUploadedSize() * 100) / retainObject
                                .getTotalSize()));
            }
        }
        // Clamps to the dialog maximum, since the byte totals can add up past the total size.
        if (retainObject.getPercents() >= retainObject.progressDialog.getMax()) {
            retainObject.setPercents(retainObject.progressDialog.getMax());
        }
        retainObject.progressDialog.setMessage(title);
        retainObject.progressDialog.setProgress(retainObject.getPercents());

        // A retry message replaces the title with the disconnect text and offers Retry. Any other
        // status hides Retry and disables the negative button. The state is also kept in
        // retainObject so a rebuilt dialog can restore it.
        if (type != UPLOAD_RETRY) {
            retainObject.setButtonPositiveUploadDialog(View.GONE);
            retainObject.setButtonNegativeUploadDialog(false);
        } else {
            retainObject
                    .setButtonPositiveUploadDialog(View.VISIBLE);
            retainObject
                    .setButtonNegativeUploadDialog(true);
            retainObject.progressDialog
                    .setMessage(getString(R.string.common_msgerror_disconnect));
        }
        retainObject.progressDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setVisibility(retainObject.getButtonPositiveUploadDialog());
        retainObject.progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setEnabled(retainObject.isButtonNegativeUploadDialog());
    }

    /**
     * Field-initialised on the UI thread, so status updates from UploadThread and sendOderAndImage
     * run there. This is the only route by which the upload thread changes views.
     */
    protected Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case UPLOAD_UPDATE_STATUS:
                case UPLOAD_RETRY:
                    String title = data.getString(GUI_UPDATE_MESSAGE);
                    updateProgressBar(title, msg.what);
                    break;
                case UPLOAD_ERROR:
                    showConnectionErrorDialog();
                    break;
                case NOT_ENOUGH_DISK_SPACE:
                    showMemoryWarning();
                    break;
                // Removes the upload dialog and shows the order error. Code 2 shows the generic
                // connection message, and other codes go through Utils.convertErrorCodeToText with
                // the server text. With no response, nothing is shown.
                case NEW_ORDER_ERROR: {
                    removeDialog(UPLOAD_PROGRESS_POPUP_ID);
                    NewOrderResponse newOrderResponse = ApplicationMgr.getInstance()
                            .getOrderResponse();
                    if (newOrderResponse == null) return;
                    int errorCode = newOrderResponse.getErrorCode();
                    if (errorCode == 2) {
                        Utils.showAlert(getString(R.string.common_msgerror_connect),
                                getApplicationContext(), PaymentDetailScreen.this);
                    } else {
                        String errorText = newOrderResponse.getErrorText();
                        Utils.showAlert(Utils.convertErrorCodeToText(errorCode,
                                errorText, getApplicationContext()),
                                getApplicationContext(), PaymentDetailScreen.this);
                    }
                    break;
                }
                // Any product with a non-empty saveyourmemories option sets the global first-run
                // flag and last order date. A value other than "first_use" is used as an album id
                // key for its own date. The complete dialog is skipped when the activity is
                // finishing.
                case UPLOAD_FINISH: {
                    boolean flagSaveyourKey = false;
                    List<Product> currentOP = ApplicationMgr.getInstance()
                            .getOrderRequest().getOrderProducts();
                    for (Product product : currentOP) {
                        if (!product.getSaveyourmemoriesOption().equals("")) {
                            flagSaveyourKey = true;
                            if (!product.getSaveyourmemoriesOption().equals("first_use"))
                                setAlbumLastOrderDate(product.getSaveyourmemoriesOption());
                        }
                    }
                    if (flagSaveyourKey) {
                        setFirstRun();
                        setLastOrderDate();
                    }
                    if (!isFinishing()) {
                        showCompleteDialog();
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };


    /**
     * Adds the size and count of every image not yet uploaded, plus each product's CSV file if it
     * exists, to the current totals. Because it adds to existing values, callers start from zero:
     * onCreate uses a new RetainObject and copyImages resets the totals. The CSV is counted
     * whether or not it was already sent.
     */
    private void getFilesUploadInfo() {
        List<Product> currentOP = ApplicationMgr.getInstance()
                .getOrderRequest().getOrderProducts();
        checkRetain();
        for (Product product : currentOP) {
            List<EcceImage> images = product.getImages();
            for (EcceImage image : images) {
                Log.d("order2", "getFilesUploadInfo: "
                        + image.getFilepath());
                if (image.isUploaded()) {
                    Log.d("order2", "image uploaded!? : " + image.getFilepath());
                    continue;
                }
                FileUpload upload = new FileUpload();
                upload.setFilePath(image.getFilepath());
                retainObject.setTotalSize(retainObject.getTotalSize()
                        + upload.getFileSize());
                retainObject.setTotalFile(retainObject.getTotalFile() + 1);
            }
            if (FileUtils.isExisted(product.getCvsFilePath())) {
                FileUpload cvsUpload = new FileUpload();
                cvsUpload.setFilePath(product.getCvsFilePath());
                retainObject.setTotalSize(retainObject.getTotalSize()
                        + cvsUpload.getFileSize());
                retainObject.setTotalFile(retainObject.getTotalFile() + 1);
            }
        }
    }

    /**
     * State kept across configuration changes.
     */
    protected class RetainObject {
        protected RelativeLayout layoutRelative;
        protected WebView webView;
        protected RelativeLayout webviewLayout;
        /**
         * Invoice is the default, so purchase works even if no method button was pressed.
         */
        protected String paymentType = PAYMENT_INVOICE;
        protected boolean firstTime = true;

        // Upload files
        protected Thread uploadThread;
        /**
         * Starts true. Each pass clears it, and timeouts, stops and failures set it, after which
         * uploadFiles uploads no further files.
         */
        protected boolean isRequestedCancel = true;
        protected int totalUploadedFile = 0;
        /**
         * Failed setFile responses in the current pass. run resets it, and uploadFileList compares
         * it with totalFile.
         */
        protected int totalFileHasCallUpload = 0;
        protected int totalFile = 0;
        protected long totalUploadedSize = 0L;
        /**
         * Progress value in the dialog's range. The 10% step marks that the order has been
         * created.
         */
        protected int percents = 0;
        protected long totalSize = 0L;
        protected ProgressDialogCustomer progressDialog;
        protected boolean startUpload = false;
        protected boolean uploadSuccess = false;
        /**
         * True means the next pass should reuse the existing order and skip sendOderAndImage. The
         * Retry button and exhausted retries set it.
         */
        protected boolean continueUploading = false;
        /**
         * Button states kept apart from the dialog, so ProgressDialogCustomer.onCreate can restore
         * them when the dialog is rebuilt.
         */
        protected int buttonPositiveUploadDialog = View.GONE;
        protected boolean buttonNegativeUploadDialog = false;
        /**
         * Watchdog tick count. Each tick is 10 seconds, and each file start resets it.
         */
        protected int uploadFileTime = 0;
        protected String html = "";
        protected boolean checkLoadedPaypalButton = false;
        /**
         * Visibility last given to the PayPal web view by the accept, cancel and show paths.
         */
        protected int checkVisible = View.INVISIBLE;

        /**
         * Plain accessors. The enclosing screen also reads and writes these fields directly.
         */
        public Thread getUploadThread() {
            return uploadThread;
        }

        public void setUploadThread(Thread uploadThread) {
            this.uploadThread = uploadThread;
        }

        public boolean isRequestedCancel() {
            return isRequestedCancel;
        }

        public void setRequestedCancel(boolean isRequestedCancel) {
            this.isRequestedCancel = isRequestedCancel;
        }

        public int getTotalUploadedFile() {
            return totalUploadedFile;
        }

        public void setTotalUploadedFile(int totalUploadedFile) {
            this.totalUploadedFile = totalUploadedFile;
        }

        public int getTotalFileHasCallUpload() {
            return totalFileHasCallUpload;
        }

        public void setTotalFileHasCallUpload(int totalFileHasCallUpload) {
            this.totalFileHasCallUpload = totalFileHasCallUpload;
        }

        public int getTotalFile() {
            return totalFile;
        }

        public void setTotalFile(int totalFile) {
            this.totalFile = totalFile;
        }

        public long getTotalUploadedSize() {
            return totalUploadedSize;
        }

        public void setTotalUploadedSize(long totalUploadedSize) {
            this.totalUploadedSize = totalUploadedSize;
        }

        public int getPercents() {
            return percents;
        }

        public void setPercents(int percents) {
            this.percents = percents;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public void setTotalSize(long totalSize) {
            this.totalSize = totalSize;
        }

        public void setUploadSuccess(boolean uploadSuccess) {
            this.uploadSuccess = uploadSuccess;
        }

        public boolean isUploadSuccess() {
            return uploadSuccess;
        }

        public int getButtonPositiveUploadDialog() {
            return buttonPositiveUploadDialog;
        }

        public void setButtonPositiveUploadDialog(int buttonPositiveUploadDialog) {
            this.buttonPositiveUploadDialog = buttonPositiveUploadDialog;
        }

        public boolean isButtonNegativeUploadDialog() {
            return buttonNegativeUploadDialog;
        }

        public void setButtonNegativeUploadDialog(boolean buttonNegativeUploadDialog) {
            this.buttonNegativeUploadDialog = buttonNegativeUploadDialog;
        }
        
        public void setProgressDialog(ProgressDialogCustomer progressDialog){
        	this.progressDialog = progressDialog;
        }
        
        public ProgressDialogCustomer getProgressDialog(){
        	return this.progressDialog;
        }
        
        public void setUploadFileTime(int uploadFileTime){
        	this.uploadFileTime = uploadFileTime;
        }
        
        public int getUploadFileTime(){
        	return this.uploadFileTime;
        }
        
        public void setHtml(String html){
        	this.html = html;
        }
        
        public String getHtml(){
        	return html;
        }
    }

    /**
     * Upload dialog with a Retry button. AlertDialog closes itself when a button's dialog listener
     * runs, so the constructor sets an empty listener only to create the button. onCreate then
     * puts a View listener on the button, which keeps the dialog open.
     */
    protected class ProgressDialogCustomer extends ProgressDialog implements View.OnClickListener {

        public ProgressDialogCustomer(Context context) {
            super(context);
            setButton(BUTTON_POSITIVE, PaymentDetailScreen.this.getString(R.string.common_button_retry),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                int which) {
                        }
                    });
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retry clears the cancel flag, hides Retry, disables the negative button and starts a
            // new UploadThread that continues the existing order. UPLOAD_LOCK keeps it from
            // overlapping a pass that has not ended yet, and the watchdog counter is reset.
            getButton(BUTTON_POSITIVE).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            checkRetain();
                            if (retainObject.uploadThread != null) {
                                retainObject.isRequestedCancel = false;
                            }
                            retainObject.setButtonPositiveUploadDialog(View.GONE);
                            retainObject
                                    .setButtonNegativeUploadDialog(false);
                            retainObject.progressDialog
                                    .getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setVisibility(
                                            retainObject.getButtonPositiveUploadDialog());
                            retainObject.progressDialog
                                    .getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .setEnabled(
                                            retainObject.isButtonNegativeUploadDialog());
                            retainObject.continueUploading = true;
                            retainObject
                                    .setUploadThread(new UploadThread());
                            retainObject.getUploadThread().start();
                            retainObject.uploadFileTime = 0;
                        }
                    });
            // Restores the button states saved in retainObject, so a dialog rebuilt after rotation
            // looks as it did before.
            getButton(BUTTON_POSITIVE).setVisibility(
                    retainObject.getButtonPositiveUploadDialog());
            getButton(BUTTON_NEGATIVE).setEnabled(
                    retainObject.isButtonNegativeUploadDialog());
        }

        @Override
        public void onClick(View v) {
        }
    }

    private String getCreditcardValiduntil() {
        // Left-pads a one-character month or year with "0". For example, month "12" and year "5"
        // give "1205". An exception returns whatever was built so far.
        String creditcardValiduntil = "";
        try {
            if (checkCreditcardItemLength(edtCreditcardMM)) {
                creditcardValiduntil += "0";
            }
            creditcardValiduntil += edtCreditcardMM.getText().toString();

            if (checkCreditcardItemLength(edtCreditcardYY)) {
                creditcardValiduntil += "0";
            }
            creditcardValiduntil += edtCreditcardYY.getText().toString();
        } catch (Exception e) {
        }

        return creditcardValiduntil;
    }

    /**
     * Returns an empty string when the form is valid and an error message otherwise. purchase()
     * relies on that empty value.
     */
    abstract protected String checkValidate();

    /**
     * Must assign the view and button fields, because onCreate uses them right after the call.
     */
    abstract protected void findViewControl();

    /**
     * True only for exactly one character. An empty or two-character field gets no padding.
     */
    private boolean checkCreditcardItemLength(EditText edt) {
        if (edt.getText().toString().length() == 1) {
            return true;
        }

        return false;
    }

    /**
     * Sets the card type and its CVC length, then clears the number, expiry and CVC. A checkedId
     * that matches none of the three only clears the fields.
     */
    protected RadioGroup.OnCheckedChangeListener radioCreditcardTypeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            InputFilter[] FilterArray = new InputFilter[1];
            if (checkedId == R.id.order_payment_detail_creaditcard_amex) {
                paymentCreaditcardType = PAYMENT_CREDITCARD_AMER;
                FilterArray[0] = new InputFilter.LengthFilter(CVN_AMER_MAXLENGTH);
                edtCreditcardCVC.setFilters(FilterArray);
            } else if (checkedId == R.id.order_payment_detail_creaditcard_mast) {
                paymentCreaditcardType = PAYMENT_CREDITCARD_MAST;
                FilterArray[0] = new InputFilter.LengthFilter(CVN_MAST_MAXLENGTH);
                edtCreditcardCVC.setFilters(FilterArray);
            } else if (checkedId == R.id.order_payment_detail_creaditcard_visa) {
                paymentCreaditcardType = PAYMENT_CREDITCARD_VISA;
                FilterArray[0] = new InputFilter.LengthFilter(CVN_VISA_MAXLENGTH);
                edtCreditcardCVC.setFilters(FilterArray);
            }
            // Clear the card fields
            edtCreditcardNumber.setText("");
            edtCreditcardMM.setText("");
            edtCreditcardYY.setText("");
            edtCreditcardCVC.setText("");
        }
    };

    /**
     * Writes false under the saveyourmemories usage key after an order that used that product.
     */
    private void setFirstRun(){
        SharedPreferences settings = getSharedPreferences("SHARED_PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("settings_has_used_saveyourmemories", false);
        editor.commit();
    }

    /**
     * Stores the current time in milliseconds as the global last order date.
     */
    private void setLastOrderDate(){
        SharedPreferences settings = getSharedPreferences("SHARED_PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("setting_last_order_date", Calendar.getInstance().getTimeInMillis());
        editor.commit();
    }

    /**
     * Requires at least 10,240 KB, that is 10 MB, of free space before each image copy.
     */
    private boolean enoughDiskSpace() {
    	return (FileUtils.getDiskSpaceLeftInKb()>=10240L);
    }

    /**
     * Returns the tablet subclass when Utils.isTablet is true and the phone subclass otherwise.
     * Callers start the screen through this class.
     */
    public static Class<?> paymentDetailScreenForContext(Context context) {
        if (Utils.isTablet(context)) return PaymentDetailScreenTablet.class;
        return PaymentDetailScreenPhone.class;
    }
}
