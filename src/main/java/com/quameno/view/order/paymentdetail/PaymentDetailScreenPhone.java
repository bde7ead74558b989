/*
 * Phone layout of the payment details screen, where the buyer picks invoice, debit, credit card or
 * PayPal before an order upload, and the upload's progress and result are reported. onCreate sets
 * input limits, picks a default payment type from the country, restores the last type and the
 * saved bank details, and wires the buttons. It also attaches a WebView that updateWebView later
 * fills with the PayPal page. Dialogs are built in onCreateDialog, keyed by framework attribute
 * constants that serve only as distinct ids. The progress dialog, upload thread, web view, payment
 * type and visibility flags live in retainObject, so they survive recreation, and the controls
 * bound by findViewControl must exist before onCreate uses them after super.onCreate.
 */
package com.quameno.view.order.paymentdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.Country;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.categories.CategoryScreen;
import com.quameno.view.order.feedback.FeedBackScreen;
import com.ephoto.photonew.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Phone subclass of PaymentDetailScreen that supplies the view binding, validation, dialogs and
 * PayPal web view handling for the shared payment flow.
 */
public class PaymentDetailScreenPhone extends PaymentDetailScreen {

	/**
	 * Containers for the invoice, debit and credit card rows, bound in findViewControl and made
	 * visible by checkDebitByCountry only when the current country lists that payment type.
	 */
	private LinearLayout mLayoutInvoice;
	private LinearLayout mLayoutDebit;
	private LinearLayout mLayoutCC;

	@Override
        protected void updateWebView(Message msg) {
            hiddenInternetConnecting();
            // Storing VISIBLE in retainObject lets onCreate re-apply it to the retained web view
            // after recreation, so the PayPal page stays on screen.
            retainObject.checkVisible = View.VISIBLE;
            retainObject.webView.setVisibility(View.VISIBLE);	     
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.order_payment_detail_button_layout);
            relativeLayout.setVisibility(View.GONE);
            
            // JavaScript and the client are set before loadUrl, so the first page load already
            // runs with scripts and goes through webViewClient.
            retainObject.webView.getSettings().setJavaScriptEnabled(true);
            retainObject.webView.setWebViewClient(webViewClient);
            String reqUrl = msg.getData().getString("paypalprepare");
            retainObject.webView.loadUrl(reqUrl);
            retainObject.webView.requestFocusFromTouch();
            retainObject.webView.requestFocus();
            // Writes the prepared PayPal URL to the log at warning level under the "paypal" tag.
            Log.w("paypal", reqUrl);
    	}
	
	   @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate, so it is in place before the base screen
        // sets up anything in that call.
        Utils.setLocale(this);
        super.onCreate(savedInstanceState);

        /* handle edittext input */

        // creditcard month
        InputFilter[] ccmmFilters = new InputFilter[1];
        // LengthFilter caps the number of characters kept, not their kind: month and year take 2,
        // CVC 4 and card number 16, so typing "123" into the month leaves "12".
        ccmmFilters[0] = new InputFilter.LengthFilter(2); // allow input only 2
                                                          // digits
        edtCreditcardMM.setFilters(ccmmFilters);

        // creditcard year
        InputFilter[] ccyyFilters = new InputFilter[1];
        ccyyFilters[0] = new InputFilter.LengthFilter(2);
        edtCreditcardYY.setFilters(ccyyFilters);

        InputFilter[] inputFilters = new InputFilter[1];
        inputFilters[0] = new InputFilter.LengthFilter(4); // allow input only 4
        // digits
        edtCreditcardCVC.setFilters(inputFilters);

        InputFilter[] ccNoWithType = new InputFilter[1];
        ccNoWithType[0] = new InputFilter.LengthFilter(16);
        edtCreditcardNumber.setFilters(ccNoWithType);

        // paytype stays "" on the first entry, so the restore block further down is skipped and
        // the default chosen by checkDebitByCountry stands.
        String paytype = "";

        /*
         * on the first entry no payment type is restored
         */
        if (retainObject.firstTime) {
            // Clearing firstTime means a later recreation of the activity restores the payment
            // type the user had selected.
            retainObject.firstTime = false;
        } else {
            paytype = retainObject.paymentType;
        }
        
        // Runs before the restored type is applied, so a restored paytype overrides whatever
        // default this picks from the country's list.
        checkDebitByCountry();
        String name = "";
        // Any exception while reading the buyer, such as a missing order request, is printed and
        // leaves name as "" and the owner field unchanged.
        try {
            name = (ApplicationMgr.getInstance().getOrderRequest()
                    .getBuyerUser().getFirstName()
                    + " " + ApplicationMgr.getInstance().getOrderRequest()
                    .getBuyerUser().getLastName());
            edtCreditcardOwner.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        /* Update bank account info from preferences */
        SharedPreferences mSharedPreferences = getSharedPreferences(
                "ECCEPreferences", MODE_PRIVATE);
        // The account name falls back to the buyer's full name when no bank name was saved, and
        // the number and bank code fields switch to numeric input after their text is set.
        if (mSharedPreferences != null) {
            edtAccountName.setText(mSharedPreferences.getString(
                    "ECCE_string_bank_account_name", name));
            edtAccountNumber.setText(mSharedPreferences.getString(
                    "ECCE_string_bank_account_number", ""));
            edtAccountNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
            edtBankCode.setText(mSharedPreferences.getString(
                    "ECCE_string_bank_code", ""));
            edtBankCode.setInputType(InputType.TYPE_CLASS_NUMBER);
            edtBankName.setText(mSharedPreferences.getString(
                    "ECCE_string_bank_name", ""));
        }

        creditcardTypeRG.setOnCheckedChangeListener(radioCreditcardTypeListener);

        btnBack.setOnClickListener(backButtonClickListener);
        btnPurchase.setOnClickListener(purchaseButtonClickListener);
        btnInvoice.setOnClickListener(invoiceButtonClickListener);
        btnDebit.setOnClickListener(debitButtonClickListener);
        btnCreditCard.setOnClickListener(creditCardButtonClickListener);
        btnPayPal.setOnClickListener(onPayPalButtonClickListener);

        btnBack.setText(getString(R.string.common_button_back));
        btnPurchase.setText(getString(R.string.order_paymentdetail_btnpurchase));
        btnInvoice.setText(getString(R.string.order_paymentdetail_txtinvoice));
        btnDebit.setText(getString(R.string.order_paymentdetail_txtdebit));
        btnCreditCard
        .setText(getString(R.string.order_paymentdetail_txtcreditcard));

        // setupSubHeight is called before height is read for the scroll view's layout params on
        // the next lines.
        setupSubHeight();

        ScrollView groupLayout = (ScrollView) findViewById(R.id.order_payment_details_scroll);

        ViewGroup.LayoutParams layoutParams = Utils.getRule(Utils.getListViewHeight(this, height));
        groupLayout.setLayoutParams(layoutParams);

        boolean isContinue = false;
        // ContinueUpload and sessionId come from the launching intent; without extras the upload
        // is not resumed and sessionId keeps its current value.
        if (getIntent().getExtras() != null) {
            isContinue = getIntent().getExtras().getBoolean("ContinueUpload",
                    false);
            sessionId = getIntent().getExtras().getString("sessionId");
        }
        // An upload already running before recreation gets its progress dialog shown again.
        if (retainObject.startUpload) {
            showDialog(android.R.attr.foreground);
        }
        if (isContinue) {

            // The progress dialog is requested only when none is showing, so a recreated activity
            // does not stack a second one.
            if ((retainObject.progressDialog == null) || (!retainObject.progressDialog.isShowing())) {
                retainObject.startUpload = true;
                showDialog(android.R.attr.foreground);
            }
            ((LinearLayout) findViewById(R.id.order_payment_details_middleLayout)).setVisibility(View.INVISIBLE);
            // While the upload runs the positive button is hidden and cancel is disabled, and both
            // states are stored in retainObject so they can be re-applied to the dialog's buttons.
            retainObject.setButtonPositiveUploadDialog(View.GONE);
            retainObject.setButtonNegativeUploadDialog(false);

            retainObject.progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(
                    retainObject.getButtonPositiveUploadDialog());
            retainObject.progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(
                    retainObject.isButtonNegativeUploadDialog());

            // A new UploadThread starts only when none is retained, so recreating the screen
            // mid-upload does not start a second upload.
            if (retainObject.uploadThread == null) {
                retainObject.setUploadThread(new UploadThread());
                retainObject.continueUploading = true;
                retainObject.getUploadThread().start();
            }
        }
        // Countries flagged to hide Amex lose both the Amex radio option and its card image.
        if (ApplicationMgr.getInstance().getCurrentCountryValue()
                .isHideAmex()) {
            View v = findViewById(R.id.order_payment_detail_creaditcard_amex);
            View im = findViewById(R.id.order_payment_detail_creaditcard_amex_imageview);
            v.setVisibility(View.GONE);
            im.setVisibility(View.GONE);
        }
        
        // Restores the saved type with indexes 0 invoice, 1 debit, 2 credit card and 3 PayPal; for
        // example a saved "debit" shows debitLayout, hides creditcardLayout and calls
        // choosePaymentMethod(1).
        if (paytype != null && !paytype.equals("")) {
            if (paytype.equals("invoice")) {
                debitLayout.setVisibility(View.GONE);
                creditcardLayout.setVisibility(View.GONE);
                choosePaymentMethod(0);
                retainObject.paymentType = paytype;

            } else if (paytype.equals("debit")) {
                debitLayout.setVisibility(View.VISIBLE);
                creditcardLayout.setVisibility(View.GONE);
                choosePaymentMethod(1);
                retainObject.paymentType = paytype;

            } else if (paytype.equals("creditcard")) {
                debitLayout.setVisibility(View.GONE);
                creditcardLayout.setVisibility(View.VISIBLE);
                choosePaymentMethod(2);
                retainObject.paymentType = paytype;

            } else if (paytype.equals("paypal_prepare") || retainObject.paymentType.equals("paypal")) {
                debitLayout.setVisibility(View.GONE);
                creditcardLayout.setVisibility(View.GONE);
                choosePaymentMethod(3);
                retainObject.paymentType = paytype;
            }
        }
        // Once the upload has finished and is no longer continuing, the result dialog is shown,
        // including after a recreation.
        if (!retainObject.continueUploading && retainObject.uploadSuccess) {
            showDialog(android.R.attr.animationDuration);
        }
        try {
            /*
             * Reuse the retained web view (e.g. PayPal) when the screen is recreated
             */
            if (retainObject.webView == null) {
                // The web view is created only once and kept in retainObject, so a recreated
                // activity reuses the same page and history.
                retainObject.webView = new WebView(this);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                retainObject.webView.setLayoutParams(params);
            }

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.order_payment_details);
            // The web view is added only if it is not already a child of the root layout, so the
            // same view is never added twice to that layout.
            if (layout.indexOfChild(retainObject.webView) == -1) {
                layout.addView(retainObject.webView);
            }

            // Visibility comes from checkVisible, which updateWebView sets to VISIBLE once the
            // PayPal page has been loaded.
            retainObject.webView.setVisibility(retainObject.checkVisible);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	@Override
    protected Dialog onCreateDialog(int id) {
        Utils.setLocale(getBaseContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String btnSave = getString(R.string.order_paymentdetail_alert_save);
        String btnNotSave = getString(R.string.order_paymentdetail_alert_notsave);
        String btnOK = getString(R.string.common_button_ok);
        // Asks whether to keep the payment details; both buttons call saveDataOnLocal with the
        // choice, remove this dialog and then call createProgressDialog.
        if (id == android.R.attr.childIndicatorRight) {
            builder.setMessage(getString(R.string.order_paymentdetail_messenger));
            builder.setCancelable(false);
            builder.setPositiveButton(btnSave, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    saveDataOnLocal(true);
                    removeDialog(android.R.attr.childIndicatorRight);
                    createProgressDialog();
                }
            });
            builder.setNegativeButton(btnNotSave, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    saveDataOnLocal(false);
                    removeDialog(android.R.attr.childIndicatorRight);
                    createProgressDialog();
                }
            });
            AlertDialog alert = builder.show();
            return alert;
        } else if (id == android.R.attr.animationDuration) {
            checkRetain();
            if (retainObject.uploadSuccess) {
                SharedPreferences mSharedPreferences = getSharedPreferences(
                        "ECCEPreferences", MODE_PRIVATE);
                // The order count rises once per order, even when the dialog is rebuilt after
                // recreation.
                int orderCount = mSharedPreferences.getInt("ECCE_int_Order_Count", 0);
                int feedbackRating = mSharedPreferences.getInt("ECCE_int_In_App_Feedback_Rating", 0);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                // mOrderCounted makes the stored order count rise only once for this order, even
                // if the dialog is rebuilt.
                if (!mOrderCounted) {
                    orderCount++;
                    editor.putInt("ECCE_int_Order_Count", orderCount).commit();
                    mOrderCounted = true;
                }
                Country countrySetting = ApplicationMgr.getInstance().getCurrentCountry();
                // The review is offered only with a non-empty review link, more orders than
                // getOrdersBeforeReview and a rating of at least getMinRatingBeforeReview; for
                // example 3 orders with a limit of 2 and a rating of 4 with a minimum of 4 sets
                // googlePlayReview.
                if (countrySetting.getGooglePlayReviewLink() != null 
                        && !countrySetting.getGooglePlayReviewLink().equals("")
                        && orderCount > countrySetting.getOrdersBeforeReview() 
                        && feedbackRating >= countrySetting.getMinRatingBeforeReview()) {
                    googlePlayReview = true;
                }
                builder.setMessage(getString(R.string.order_feedbackcomplete_messenger_no1));
                builder.setTitle(getString(R.string.order_feedbackcomplete_messenger_no3));
                builder.setCancelable(false);
            } else {
                builder.setMessage(getString(R.string.order_feedbackcomplete_messenger_no4));
                builder.setTitle(getString(R.string.order_feedbackcomplete_messenger_no4));
                builder.setCancelable(false);
            }
            builder.setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // On success an Adjust order event is tracked, then the thumbs dialog or the
                    // plain review dialog is shown, or FeedBackScreen opens with sessionId and
                    // this screen's extras; on failure every activity in BaseScreen.sActivities is
                    // finished and CategoryScreen starts.
                    if (retainObject.isUploadSuccess()) {
                        // start ADJUST
                        Adjust.appWillOpenUrl(getIntent().getData());
                        AdjustEvent adjustEvent = new AdjustEvent(Constants.ADJUST_ORDER_TOKEN);
                        Adjust.trackEvent(adjustEvent);
                        // End ADJUST
                        if (googlePlayReview) {
                            if (ApplicationMgr.getInstance().getCurrentCountryValue().isFeedbackThumbsDialog()) {
                                showDialog(android.R.attr.numColumns);
                            } else {
                                showDialog(android.R.attr.columnWidth);                              
                            }
                        } else {
                            Intent intent = new Intent(getApplicationContext(), FeedBackScreen.class);
                            intent.putExtra("sessionId", sessionId);
                            if (getIntent().getExtras() != null) {
                                intent.putExtras(getIntent().getExtras());
                            }
                            startActivity(intent);
                        }
                    } else {
                        for (Activity a : BaseScreen.sActivities) {
                            a.finish();
                        }
                        Intent intent = new Intent(getApplicationContext(), CategoryScreen.class);
                        intent.setAction(Intent.ACTION_MAIN);
                        startActivity(intent);
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.setCancelable(false);
            alert.setCanceledOnTouchOutside(false);
            return alert;
        } else if ( id == android.R.attr.columnWidth) {
                builder.setMessage(getString(R.string.order_feedbackcomplete_messenger_review));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // start showing thanks screen, then Play Store
                        Intent finish = new Intent(getApplicationContext(), CategoryScreen.categoryScreenForContext(getBaseContext()));
                        finish.setAction(Intent.ACTION_MAIN);
                        startActivity(finish);

                        String googleplayURL = ApplicationMgr.getInstance().getCurrentCountry().getGooglePlayReviewLink();
                        if (!googleplayURL.startsWith("http://") && !googleplayURL.startsWith("https://")
                                && !googleplayURL.startsWith("market://")) {
                            googleplayURL = "https://" + googleplayURL;
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleplayURL));
                        startActivity(browserIntent);

                    }
                });
                builder.setNegativeButton(getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // start showing thanks screen
                        Intent finish = new Intent(getApplicationContext(), CategoryScreen.categoryScreenForContext(PaymentDetailScreenPhone.this));
                        finish.setAction(Intent.ACTION_MAIN);
                        startActivity(finish);
                    }
                });
                return builder.create();
        } else if (id == android.R.attr.numColumns) {
            RelativeLayout imageLinearLayout = new RelativeLayout(this);
            imageLinearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            ImageView badImage = new ImageView(this);
            imageLinearLayout.addView(badImage);
            badImage
            .setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_down));
            RelativeLayout.LayoutParams badImageParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            badImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            int margins = (int) getResources().getDimension(R.dimen.feedback_thumbs_dialog);
            badImageParams.setMargins(margins, margins, margins, margins);
            badImage.setLayoutParams(badImageParams);
            ImageView goodImage = new ImageView(this);
            imageLinearLayout.addView(goodImage);
            goodImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_up));
            RelativeLayout.LayoutParams goodImageParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            goodImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            goodImageParams.setMargins(margins, margins, margins, margins);
            goodImage.setLayoutParams(goodImageParams);
            builder.setTitle(getResources().getString(R.string.feedback_thumbs_dialog_title));
            builder.setView(imageLinearLayout);
            builder.setCancelable(false);
            builder.setNegativeButton(getResources().getString(R.string.feedback_thumbs_dialog_later),
                    new DialogInterface.OnClickListener() {
                        
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // start showing thanks screen
                                    Intent finish = new Intent(getApplicationContext(), CategoryScreen.categoryScreenForContext(PaymentDetailScreenPhone.this));
                                    finish.setAction(Intent.ACTION_MAIN);
                                    startActivity(finish);
            
                                }
                            });
            // Thumb-down opens FeedBackScreen with sessionId and the original extras, while
            // thumb-up opens the review dialog and "later" goes to the category screen.
            badImage.setOnClickListener(new View.OnClickListener() {
               
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), FeedBackScreen.class);
                    intent.putExtra("sessionId", sessionId);
                    if (getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }
                    startActivity(intent);
                }
            });
            goodImage.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    showDialog(android.R.attr.columnWidth);           
                }
            });
            return builder.create();
        } else if (id == android.R.attr.verticalSpacing) {
            // The web view dialog is created once and cached in webViewDialog, with the retained
            // web view as its custom title; later calls return the same dialog.
            if (webViewDialog == null) {
                builder.setCustomTitle(retainObject.webView);
                webViewDialog = builder.create();
                webViewDialog.requestWindowFeature(Window.FEATURE_PROGRESS);
                webViewDialog.setCanceledOnTouchOutside(false);
            }
            return webViewDialog;
        } else if (id == android.R.attr.childDivider) {
            // Shows errorMess as it is when the dialog is built; this one may be dismissed, and OK
            // only cancels it.
            builder.setMessage(errorMess);
            builder.setCancelable(true);
            builder.setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.show();
            return alert;
        } else if (id == android.R.attr.foreground) {
            // Progress dialog for the upload, with a maximum of 100 and the retained percentage as
            // its starting progress.
            checkRetain();
            // The progress dialog is kept in retainObject and built once per activity. After recreation it
            // reappears with its retained percentage, on a scale of 0 to 100.
            if (retainObject.progressDialog == null || retainObject.progressDialog.getOwnerActivity() != this) {
                retainObject.progressDialog = new ProgressDialogCustomer(this);
                retainObject.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                retainObject.progressDialog.setTitle(getString(R.string.order_feedbackcomplete_messenger_no2));
                retainObject.progressDialog.setMessage(getString(R.string.order_feedbackcomplete_messenger_no2));
                retainObject.progressDialog.setProgress(retainObject.getPercents());
                retainObject.progressDialog.setMax(100);
                retainObject.progressDialog.setCancelable(false);
                // Cancel deletes the order file and the order directory, printing any failure and
                // carrying on, then clears the order data and returns to the category screen.
                retainObject.progressDialog.setButton2(getString(R.string.common_button_cancel),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            FileUtils.deleteFile(Constants.PROJECT_ORDER_FILEPATH);
                            FileUtils.deleteDirectory(new File("/sdcard/Acme Photo Orders/"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        clearOrderDatas();
                        gotoCategoryScreen();
                    }
                });
            }
            return retainObject.progressDialog;
        } else if (id == android.R.attr.spacing) {
            // Connection error message; OK closes it and opens CategoryScreen.
            builder.setMessage(getString(R.string.common_msgerror_connect));
            builder.setCancelable(false);
            builder.setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    startActivity(new Intent(getApplicationContext(),
                            CategoryScreen.class));
                }
            });
            AlertDialog alert = builder.show();
            return alert;
        } else if (id == android.R.attr.horizontalSpacing) {
            // Picker for the card expiry: whichPicker decides whether it lists months or years,
            // and any other value leaves the adapter null, so an empty list is shown.
            ListView lv = new ListView(getApplicationContext());
            lv.setBackgroundColor(0xFFFFFFFF);
            lv.setAnimationCacheEnabled(false);
            lv.setCacheColorHint(0xFFFFFFFF);
            lv.setAnimation(null);
            // The list is given a fixed width of 100 pixels and wraps its height.
            lv.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
            ArrayAdapter<String> adapter = null;
            if (whichPicker.equals("monthPicker")) {
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                        Constants.MONTH_SIZE);

            } else if (whichPicker.equals("yearPicker")) {
                ArrayList<String> yearList = new ArrayList<String>();
                int startYear = Calendar.getInstance().get(Calendar.YEAR);
                // Lists 30 years starting at the current one, so with a current year Y the choices
                // run from Y to Y+29.
                for (int year = startYear; year < (startYear + 30) ; year ++) {
                    yearList.add(year + "");
                }
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, yearList);
            }
            if (adapter != null) {
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {

                        if (whichPicker.equals("monthPicker")) {
                            edtCreditcardMM.setText(Constants.MONTH_SIZE[position]);
                        } else if (whichPicker.equals("yearPicker")) {
                            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                            // Only the last two digits are kept, without zero padding: if the
                            // current year plus the position ends in 01, the field shows "1".
                            int yearChoosed = ((currentYear + position)%100);
                            edtCreditcardYY.setText(yearChoosed + "");
                        }

                        // Removing the dialog makes the next request rebuild it, so the list
                        // matches the current value of whichPicker.
                        removeDialog(android.R.attr.horizontalSpacing);

                    }
                });
            }
            builder.setView(lv);
            return builder.show();
        }
        return super.onCreateDialog(id);
    }

	@Override
	protected void findViewControl() {
		btnDebit = (Button) findViewById(R.id.order_payment_detail_radio_debit);
		btnInvoice = (Button) findViewById(R.id.order_payment_detail_radio_invoice);
		btnCreditCard = (Button) findViewById(R.id.order_payment_detail_radio_creaditcard);
		btnPayPal = (ImageButton) findViewById(R.id.order_payment_detail_radio_paypal);

		/* Debit controls */
		edtAccountName = (EditText) findViewById(R.id.order_payment_detail_account_name);
		edtAccountNumber = (EditText) findViewById(R.id.order_payment_detail_account_number);
		edtBankCode = (EditText) findViewById(R.id.order_payment_detail_bank_code);
		edtBankName = (EditText) findViewById(R.id.order_payment_detail_bank_name);

		btnBack = (Button) findViewById(R.id.order_payment_detail_button_back);
		btnPurchase = (Button) findViewById(R.id.order_payment_detail_button_purchase);

		/* Credit card controls */
		edtCreditcardOwner = (EditText) findViewById(R.id.order_payment_detail_creditcard_owner);
		edtCreditcardNumber = (EditText) findViewById(R.id.order_payment_detail_creditcard_number);
		edtCreditcardMM = (EditText) findViewById(R.id.order_payment_detail_creditcard_mm);
		edtCreditcardYY = (EditText) findViewById(R.id.order_payment_detail_creditcard_yy);
		edtCreditcardCVC = (EditText) findViewById(R.id.order_payment_detail_creditcard_cvc);

		/* hide-show controls */
		debitLayout = (LinearLayout) findViewById(R.id.order_payment_detail_radio_debit_relative);
		creditcardLayout = (LinearLayout) findViewById(R.id.order_payment_detail_radio_creaditcard_relative);
		creditcardTypeRG = (RadioGroup) findViewById(R.id.order_payment_detail_creaditcard_cardtype);
		imvInvoice = (ImageView) findViewById(R.id.order_payment_detail_imv_invoice);
		imvDebit = (ImageView) findViewById(R.id.order_payment_detail_imv_debit);
		imvCC = (ImageView) findViewById(R.id.order_payment_detail_imv_cc);
		imvPaypal = (ImageView) findViewById(R.id.order_payment_detail_imv_paypal);
		mLayoutInvoice = (LinearLayout) findViewById(R.id.order_payment_details_invoiceLayout);
		mLayoutDebit = (LinearLayout) findViewById(R.id.order_payment_details_debitLayout);
		mLayoutCC = (LinearLayout) findViewById(R.id.order_payment_details_imv_ccLayout);
		layoutPaypal = (LinearLayout) findViewById(R.id.order_payment_details_paypalLayout);
		RelativeLayout relative = (RelativeLayout) findViewById(R.id.order_payment_details);
		retainObject.webviewLayout = relative;
	}

	@Override
	protected String checkValidate() {
	    // checkFocus is reset before the field checks, and each empty field is passed to
	    // findFocusTextView.
	    checkFocus = 0;
	    String messageSymbol = new String("");
	    if (retainObject.paymentType == "debit") {
	        messageSymbol += checkEditText(edtAccountName, messageSymbol);

	        messageSymbol += checkEditText(edtAccountNumber, messageSymbol);

	        messageSymbol += checkEditText(edtBankCode, messageSymbol);

	        messageSymbol += checkEditText(edtBankName, messageSymbol);
	    } else if (retainObject.paymentType == "creditcard") {
	        messageSymbol += checkEditText(edtCreditcardOwner, messageSymbol);

	        messageSymbol += checkEditText(edtCreditcardNumber, messageSymbol);

	        messageSymbol += checkEditText(edtCreditcardMM, messageSymbol);

	        messageSymbol += checkEditText(edtCreditcardYY, messageSymbol);

	        messageSymbol += checkEditText(edtCreditcardCVC, messageSymbol);
	    }

	    if (messageSymbol.length() > 0) {
	        int index = -1;
	        try {
	            index = messageSymbol.indexOf(",");
	        } catch (Exception e) {

	        }
	        messageSymbol += " ";
	        // One empty field gives no comma and the "missing" message, while two or more give the
	        // "required" message; for example empty number and bank code give "number hint, code
	        // hint " followed by the required text.
	        if (index == -1) {
	            errMessage = getString(R.string.common_msgerror_missing);
	        } else {
	            errMessage = getString(R.string.common_msgerror_required);
	        }
	        messageSymbol += errMessage;
	        messageSymbol = messageSymbol.toString();
	    } else {
	        // An empty result tells the caller that validation passed.
	        messageSymbol = "";
	    }
	    return messageSymbol;
	}

	/**
	 * For each type the country allows, shows its button and row and selects it; later entries
	 * override earlier ones, so the last allowed type ends up selected, for example ["invoice",
	 * "paypal"] leaves "paypal_prepare".
	 */
	private void checkDebitByCountry() {
            for (String paymentType : ApplicationMgr.getInstance().getCurrentCountryValue().getPaymentTypes()) {
                if(paymentType.equals("debit")) {
                    btnDebit.setVisibility(View.VISIBLE);
                    mLayoutDebit.setVisibility(View.VISIBLE);
                    retainObject.paymentType = "debit";
                    choosePaymentMethod(1);
                }

                if(paymentType.equals("invoice")) {
                    btnInvoice.setVisibility(View.VISIBLE);
                    mLayoutInvoice.setVisibility(View.VISIBLE);
                    retainObject.paymentType = "invoice";
                    choosePaymentMethod(0);
                }
                
                if(paymentType.equals("creditcard")) {
                    btnCreditCard.setVisibility(View.VISIBLE);
                    mLayoutCC.setVisibility(View.VISIBLE);
                    retainObject.paymentType = "creditcard";
                    choosePaymentMethod(2);
                }
                 
                if(paymentType.equals("paypal")) {
                    layoutPaypal.setVisibility(View.VISIBLE);
                    btnPayPal.setVisibility(View.VISIBLE);
                    // PayPal is stored as "paypal_prepare", the value the restore code in onCreate
                    // matches for index 3.
                    retainObject.paymentType = "paypal_prepare";
                    choosePaymentMethod(3);
                }
            }   
    }
	/**
	 * Returns the hint of an empty field, prefixed with ", " when result already holds text, and
	 * "" for a filled field; for example an empty field with hint "Bank name" after "Account"
	 * gives ", Bank name".
	 */
	private String checkEditText(EditText editText, String result) {
		String message = "";
		if (editText.getText().toString().equals("")) {
			if (result.length() == 0) {
				message += editText.getHint().toString();
			} else {
				message += ", ";
				message += editText.getHint().toString();
			}
			findFocusTextView(editText);
		}
		return message;
	}

	@Override
	protected Context getLocalContext() {
		return this;
	}

}
