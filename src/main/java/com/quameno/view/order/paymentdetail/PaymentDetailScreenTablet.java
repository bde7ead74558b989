/*
 * Builds the payment step of an order: it shows the payment methods the current country allows,
 * fills the debit and card forms, checks the fields for the chosen method and runs the dialogs
 * around the order upload. Upload progress, the chosen payment type, the WebView and button states
 * are kept in retainObject, so a recreated activity picks up where the previous one stopped. The
 * dialogs are raised with showDialog and built in onCreateDialog, keyed by android.R.attr
 * constants used only as distinct ids. findViewControl binds the views that onCreate,
 * checkValidate and checkDebitByCountry then read and change.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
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
import android.widget.TextView;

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

public class PaymentDetailScreenTablet extends PaymentDetailScreen {
	/**
	 * Field labels for the card form, read from resources in onCreate and shown in the matching
	 * TextViews.
	 */
	private String		mCreditcardOwner;
	/**
	 * Label views placed beside each input. checkValidate reads their text as the field names it
	 * lists in the error message, so changing a label also changes that message.
	 */
	private TextView mTxtAccountName,mTxtAccountNumber,mTxtBankCode,
	mTxtBankName,mTxtCreditcardOwner,mTxtCreditcardNumber,mTxtCreditcardMM,
	mTxtCreditcardYY,mTxtCreditcardCVC;
	private String		mCreditcardMM;
	private String		mCreditcardYY;
	private String		mCreditcardCVC;
	private String		mCreditcardNumber;
	/**
	 * mLayout is also stored in retainObject.layoutRelative. The debit, card and invoice layouts
	 * are made visible by checkDebitByCountry when the country offers that method.
	 */
	private RelativeLayout mLayout,mLayoutDebit,mLayoutCC,mLayoutInvoice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale is applied before super.onCreate so that every string and layout loaded after
		// this point uses the chosen language.
		Utils.setLocale(this);
		super.onCreate(savedInstanceState);
		// The edit fields are used straight after super.onCreate, so they must already be bound by
		// findViewControl when it returns.
		mCreditcardOwner = this.getString(R.string.order_paymentdetail_creditcardowner);
		mCreditcardNumber = this.getString(R.string.order_paymentdetail_creditcardnumber);
		mCreditcardMM = this.getString(R.string.order_paymentdetail_creditcardmm);
		mCreditcardYY = this.getString(R.string.order_paymentdetail_creditcardyy);
		mCreditcardCVC = this.getString(R.string.order_paymentdetail_creditcardcvc);
		
		// Length caps on the card inputs: two characters each for month and year, four for CVC and
		// sixteen for the card number. Longer input is cut off as it is typed.
		InputFilter[] InputMonth = new InputFilter[] {new InputFilter.LengthFilter(2)};
		edtCreditcardMM.setFilters(InputMonth);
		
		InputFilter[] InputYear = new InputFilter[] {new InputFilter.LengthFilter(2)};
		edtCreditcardYY.setFilters(InputYear);
		
		InputFilter[] InputCVC = new InputFilter[] {new InputFilter.LengthFilter(4)};
		edtCreditcardCVC.setFilters(InputCVC);
		
		InputFilter[] InputNumber = new InputFilter[] {new InputFilter.LengthFilter(16)};
		edtCreditcardNumber.setFilters(InputNumber);
		
		String firstNameLastName = "";
		// The name is built through a chain of getters on the current order. If any link throws,
		// for example because there is no order or buyer yet, the exception is logged and
		// firstNameLastName stays empty, which is also the later fallback for the saved account
		// name.
		try {
			firstNameLastName = ApplicationMgr.getInstance().getOrderRequest().getBuyerUser().getFirstName() + " " + ApplicationMgr.getInstance().getOrderRequest().getBuyerUser().getLastName() ;
			edtCreditcardOwner.setText(firstNameLastName);
			edtAccountName.setText(firstNameLastName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		edtAccountName.setHint(getString(R.string.common_hint_require));
		edtAccountNumber.setHint(getString(R.string.common_hint_require));
		edtBankCode.setHint(getString(R.string.common_hint_require));
		edtBankName.setHint(getString(R.string.common_hint_require));
		edtCreditcardOwner.setHint(getString(R.string.common_hint_require));
		edtCreditcardNumber.setHint(getString(R.string.common_hint_require));
		edtCreditcardMM.setHint(getString(R.string.common_hint_require));
		edtCreditcardYY.setHint(getString(R.string.common_hint_require));
		edtCreditcardCVC.setHint(getString(R.string.common_hint_require));
		// accountName, accountCode, bankCode and bankName are label strings that come from the
		// base class.
		mTxtAccountName.setText(accountName);
		mTxtAccountNumber.setText(accountCode);
		mTxtBankCode.setText(bankCode);
		mTxtBankName.setText(bankName);
		mTxtCreditcardOwner.setText(mCreditcardOwner);
		mTxtCreditcardNumber.setText(mCreditcardNumber);
		mTxtCreditcardMM.setText(mCreditcardMM);
		mTxtCreditcardYY.setText(mCreditcardYY);
		mTxtCreditcardCVC.setText(mCreditcardCVC);
		

		
		//Check the first time open the screen
		 String mStrPaymentType = "";
		 // The saved type is read before checkDebitByCountry runs, because that call overwrites
		 // retainObject.paymentType with the country default. On the first opening nothing is
		 // restored and the default stands. After a recreation the type that was chosen earlier
		 // wins.
		 if(this.retainObject.firstTime){
			 this.retainObject.firstTime = false;
			 
		 } else {
			 mStrPaymentType = this.retainObject.paymentType;
		 }
		
		//Initiate the bank infomation default
		checkDebitByCountry();
		// Bank details saved by an earlier order fill the debit form. The account name falls back
		// to the buyer's name, and account number and bank code accept digits only.
		SharedPreferences sharedPreferences = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			edtAccountName.setText(sharedPreferences.getString("ECCE_string_bank_account_name", firstNameLastName));
			edtAccountNumber.setText(sharedPreferences.getString("ECCE_string_bank_account_number", ""));
			edtAccountNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
			edtBankCode.setText(sharedPreferences.getString("ECCE_string_bank_code", ""));
			edtBankCode.setInputType(InputType.TYPE_CLASS_NUMBER);
			edtBankName.setText(sharedPreferences.getString("ECCE_string_bank_name", ""));
		}

		creditcardTypeRG.setOnCheckedChangeListener(this.radioCreditcardTypeListener);
		btnBack.setOnClickListener(this.backButtonClickListener);
		btnPurchase.setOnClickListener(this.purchaseButtonClickListener);
		btnInvoice.setOnClickListener(this.invoiceButtonClickListener);
		btnDebit.setOnClickListener(this.debitButtonClickListener);
		btnCreditCard.setOnClickListener(this.creditCardButtonClickListener);
		btnPayPal.setOnClickListener(this.onPayPalButtonClickListener);
		this.btnBack.setText(this.getString(R.string.common_button_back));
		this.btnPurchase.setText(this.getString(R.string.order_paymentdetail_btnpurchase));
		this.btnInvoice.setText(this.getString(R.string.order_paymentdetail_txtinvoice));
		this.btnDebit.setText(this.getString(R.string.order_paymentdetail_txtdebit));
		this.btnCreditCard.setText(this.getString(R.string.order_paymentdetail_txtcreditcard));

		// After setupSubHeight, the scroll view gets layout params built by Utils from height,
		// which limits how tall the form area can grow.
		this.setupSubHeight();
		ScrollView layout = (ScrollView) findViewById(R.id.order_payment_details_scroll);
		layout.setLayoutParams(Utils.getRule(Utils.getListViewHeight(this, height)));
		
		boolean continueUpload = false;
		// ContinueUpload defaults to false when the extra is missing. sessionId is kept and later
		// passed on to the feedback screen.
		if (getIntent().getExtras() != null) {
			continueUpload = getIntent().getExtras().getBoolean("ContinueUpload", false);
			sessionId = getIntent().getExtras().getString("sessionId");
			
		}
		// An upload already recorded in retainObject, without a request to continue, means the
		// activity was recreated during an upload. The progress dialog is shown again, and then
		// its buttons get back their stored states. showDialog has to come first, because an
		// AlertDialog has no buttons until it has been created.
		if (retainObject.startUpload  && !continueUpload) {
			this.showDialog(android.R.attr.foreground);
			
			retainObject.progressDialog.getButton(ProgressDialogCustomer.BUTTON_POSITIVE).setVisibility(this.retainObject.getButtonPositiveUploadDialog());
			retainObject.progressDialog.getButton(ProgressDialogCustomer.BUTTON_NEGATIVE).setEnabled(this.retainObject.isButtonNegativeUploadDialog());

		}
		// Continuing an upload hides the middle header, hides the positive button and disables
		// cancel. These states are written into retainObject before they are applied, so a later
		// recreation restores the same locked dialog.
		if (continueUpload) {
			if(retainObject.progressDialog == null || !retainObject.progressDialog.isShowing()) {
				retainObject. startUpload = true;
			this.showDialog(android.R.attr.foreground);
			}
			LinearLayout layoutHeaderContinueUpload = (LinearLayout) this.findViewById(R.id.order_payment_details_middleLayout);
			layoutHeaderContinueUpload.setVisibility(View.INVISIBLE);
			
			this.retainObject.setButtonPositiveUploadDialog(View.GONE);
			this.retainObject.setButtonNegativeUploadDialog(false);
			this.retainObject.progressDialog.getButton(ProgressDialogCustomer.BUTTON_POSITIVE).setVisibility(this.retainObject.getButtonPositiveUploadDialog());
			this.retainObject.progressDialog.getButton(ProgressDialogCustomer.BUTTON_NEGATIVE).setEnabled(this.retainObject.isButtonNegativeUploadDialog());
			// Only one upload thread is started. If a thread is already stored in retainObject, it
			// keeps running and no new one is made.
			if (this.retainObject.uploadThread == null) {
				this.retainObject.setUploadThread(new UploadThread());
				this.retainObject.continueUploading = true;
				this.retainObject.getUploadThread().start();
			}
		}
		
		// Countries flagged to hide Amex lose both the Amex radio option and its card image.
		if (ApplicationMgr.getInstance().getCurrentCountryValue().isHideAmex()) {
			View creaditcard_amex = findViewById(R.id.order_payment_detail_creaditcard_amex);
			View creaditcard_amex_img = findViewById(R.id.order_payment_detail_creaditcard_amex_imageview);
			creaditcard_amex.setVisibility(View.GONE);
			creaditcard_amex_img.setVisibility(View.GONE);
		}
		
		
		 // Reapplies the restored type. Invoice and PayPal hide both forms, debit shows only the
		 // debit form and creditcard only the card form. Each branch writes the type back into
		 // retainObject.
		 if(mStrPaymentType != null && !mStrPaymentType.equals("")){
			if(mStrPaymentType.equals("invoice")){
				this.debitLayout.setVisibility(View.GONE);
				this.creditcardLayout.setVisibility(View.GONE);
				choosePaymentMethod(0);
				this.retainObject.paymentType = mStrPaymentType;
			} else if(mStrPaymentType.equals("debit")){
				this.debitLayout.setVisibility(View.VISIBLE);
				this.creditcardLayout.setVisibility(View.GONE);
				choosePaymentMethod(1);
				this.retainObject.paymentType = mStrPaymentType;
			} else if(mStrPaymentType.equals("creditcard")){
				this.debitLayout.setVisibility(View.GONE);
				this.creditcardLayout.setVisibility(View.VISIBLE);
				choosePaymentMethod(2);
				this.retainObject.paymentType = mStrPaymentType;
			} else if(mStrPaymentType.equals("paypal_prepare") || this.retainObject.paymentType.equals("paypal")){
				this.debitLayout.setVisibility(View.GONE);
				this.creditcardLayout.setVisibility(View.GONE);
				choosePaymentMethod(3);
				this.retainObject.paymentType = mStrPaymentType;
			}
		} 
		
		// An upload that has finished successfully, with no continuation running, goes straight to
		// the result dialog again.
		if(this.retainObject.continueUploading == false && this.retainObject.uploadSuccess){
			this.showDialog(android.R.attr.animationDuration);
		}
		
		// One WebView is kept in retainObject across recreations and filled by updateWebView. It
		// is added to the root layout only when it is not already a child, so it is never attached
		// twice, and its stored visibility is restored.
		try{
			if(this.retainObject.webView == null){
				this.retainObject.webView = new WebView(this);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				this.retainObject.webView.setLayoutParams(params);
			}
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.order_payment_details);
			if(rl.indexOfChild(this.retainObject.webView) == -1){
				rl.addView(this.retainObject.webView);
			}
			this.retainObject.webView.setVisibility(this.retainObject.checkVisible);
			
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Locale is reapplied so each dialog uses the same language as the screen.
		Utils.setLocale(getBaseContext());
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String okText = getString(R.string.common_button_ok);
		String saveString = getString(R.string.order_paymentdetail_alert_save);
		String notSaveString = getString(R.string.order_paymentdetail_alert_notsave);
		// Asks whether to store the payment details. Both buttons pass the answer to
		// saveDataOnLocal, remove the dialog so it is rebuilt on the next request, and then start
		// the progress dialog.
		if (id == android.R.attr.childIndicatorRight) {
			builder.setMessage(getString(R.string.order_paymentdetail_messenger));
			builder.setCancelable(false);
			builder.setPositiveButton(saveString, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					PaymentDetailScreenTablet.this.saveDataOnLocal(true);
					PaymentDetailScreenTablet.this.removeDialog(android.R.attr.childIndicatorRight);
					createProgressDialog();
				}
			});
			builder.setNegativeButton(notSaveString, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					PaymentDetailScreenTablet.this.saveDataOnLocal(false);
					PaymentDetailScreenTablet.this.removeDialog(android.R.attr.childIndicatorRight);
					createProgressDialog();
				}
			});
			
			AlertDialog alert = builder.show();
			return alert;
		}
		
		else if (id == android.R.attr.animationDuration) {
			this.checkRetain();
			if(this.retainObject.uploadSuccess) {
				SharedPreferences settings = this.getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
				int orderCount = settings.getInt("ECCE_int_Order_Count", 0);
				int inAppFeedback = settings.getInt("ECCE_int_In_App_Feedback_Rating", 0);
				SharedPreferences.Editor editor = settings.edit();
				// mOrderCounted makes sure an order is counted once per activity, even if this
				// dialog is built again.
				if (!mOrderCounted) {
					editor.putInt("ECCE_int_Order_Count", ++orderCount).commit();
					mOrderCounted = true;
				}
				Country country = ApplicationMgr.getInstance().getCurrentCountry();
				// The review path needs a non-empty review link, an order count above the country
				// threshold and a stored feedback rating at or above its minimum. Example: with a
				// threshold of 2 and a minimum of 4, the third order with a saved rating of 4 sets
				// googlePlayReview, while the second order does not.
				if ((country.getGooglePlayReviewLink() != null && !country.getGooglePlayReviewLink().isEmpty()) && orderCount > country.getOrdersBeforeReview() && inAppFeedback >= country.getMinRatingBeforeReview()) {
					this.googlePlayReview = true;
				}
				builder.setMessage(getString(R.string.order_feedbackcomplete_messenger_no1));
				builder.setTitle(this.getString(R.string.order_feedbackcomplete_messenger_no3));
				builder.setCancelable(false);
			}else{
				builder.setMessage(getString(R.string.order_feedbackcomplete_messenger_no4));
				builder.setTitle(this.getString(R.string.order_feedbackcomplete_messenger_no4));
				builder.setCancelable(false);
			}

			builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// On success the order event is reported to Adjust before moving on: to the
					// thumbs dialog or the review prompt when a review is due, and otherwise to
					// the feedback screen.
					if(retainObject.isUploadSuccess()) {
						Adjust.appWillOpenUrl(getIntent().getData());
						AdjustEvent adjustEvent = new AdjustEvent(Constants.ADJUST_ORDER_TOKEN);
						Adjust.trackEvent(adjustEvent);
						if(googlePlayReview) {
							if(ApplicationMgr.getInstance().getCurrentCountryValue().isFeedbackThumbsDialog()){
								showDialog(android.R.attr.numColumns);
							}else{
								showDialog(android.R.attr.columnWidth);
							}
						} else {
							Intent intent = new Intent(getApplicationContext(), FeedBackScreen.class);
							intent.putExtra("sessionId", sessionId);
							// Extras from this screen's intent are copied after sessionId, so a
							// sessionId key among them replaces the value put just above.
							if (getIntent().getExtras() != null) 
								intent.putExtras(getIntent().getExtras());
							PaymentDetailScreenTablet.this.startActivity(intent);
						}
					}else {
						// After a failed upload, every activity tracked in BaseScreen.sActivities
						// is finished and the category screen starts fresh.
						for (@SuppressWarnings("rawtypes") Activity activity : BaseScreen.sActivities) {
							activity.finish();
						}
						Intent intent = new Intent(getApplicationContext(), CategoryScreen.class);
						intent.setAction(Intent.ACTION_MAIN);
						PaymentDetailScreenTablet.this.startActivity(intent);
					}
				}
			});

			// Neither the back key nor an outside touch closes the result dialog, so the user must
			// press OK to leave it.
			AlertDialog resultAlert = builder.create();
			resultAlert.setCancelable(false);
			resultAlert.setCanceledOnTouchOutside(false);
			return resultAlert;

		} else if (id == android.R.attr.columnWidth) {
			builder.setMessage(getString(R.string.order_feedbackcomplete_messenger_review));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(getApplicationContext(), CategoryScreen.categoryScreenForContext(PaymentDetailScreenTablet.this));
					intent.setAction(Intent.ACTION_MAIN);					
					PaymentDetailScreenTablet.this.startActivity(intent);
					String googlePlayReviewUri = ApplicationMgr.getInstance().getCurrentCountry().getGooglePlayReviewLink();
					// If the link has no known scheme, prepend https://
					if (!(googlePlayReviewUri.startsWith("http://") || googlePlayReviewUri.startsWith("https://") || googlePlayReviewUri.startsWith("market://"))) {
						googlePlayReviewUri = "https://" + googlePlayReviewUri;
					}
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayReviewUri)));
				}
			});
			builder.setNegativeButton(getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(getApplicationContext(), CategoryScreen.categoryScreenForContext(PaymentDetailScreenTablet.this));
					intent.setAction(Intent.ACTION_MAIN);					
					PaymentDetailScreenTablet.this.startActivity(intent);
				}
			});
			return builder.create();
		}
		
		else if (id == android.R.attr.numColumns) {
			
			RelativeLayout relativeLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			relativeLayout.setLayoutParams(layoutParams);
			
			final ImageView thumbsNo = new ImageView(this);
			relativeLayout.addView(thumbsNo);
			thumbsNo.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_down));
			RelativeLayout.LayoutParams noParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			noParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    // Set margins
		    int feedbackThumbsDialogMarginHorizontal = (int)getResources().getDimension(R.dimen.feedback_thumbs_dialog_margin_horizontal);
		    int feedbackThumbsDialogMarginVertical = (int)getResources().getDimension(R.dimen.feedback_thumbs_dialog_margin_vertical);
			noParams.setMargins(feedbackThumbsDialogMarginHorizontal, feedbackThumbsDialogMarginVertical, feedbackThumbsDialogMarginHorizontal, feedbackThumbsDialogMarginVertical);
			thumbsNo.setLayoutParams(noParams);
			
			ImageView thumbsYes = new ImageView(this);
			relativeLayout.addView(thumbsYes);
			thumbsYes.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_up));
			RelativeLayout.LayoutParams yesParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			yesParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			yesParams.setMargins(feedbackThumbsDialogMarginHorizontal, feedbackThumbsDialogMarginVertical, feedbackThumbsDialogMarginHorizontal, feedbackThumbsDialogMarginVertical);
			thumbsYes.setLayoutParams(yesParams);
			
			builder.setTitle(getResources().getString(R.string.feedback_thumbs_dialog_title));
			builder.setView(relativeLayout);
			builder.setCancelable(false);
			builder.setNegativeButton(getResources().getString(R.string.feedback_thumbs_dialog_later), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(getApplicationContext(), CategoryScreen.categoryScreenForContext(PaymentDetailScreenTablet.this));
					intent.setAction(Intent.ACTION_MAIN);					
					PaymentDetailScreenTablet.this.startActivity(intent);
				}
			});
			// Thumb-down sends the user to the feedback screen with sessionId and this screen's
			// extras. Thumb-up opens the review prompt.
			thumbsNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), FeedBackScreen.class);
					intent.putExtra("sessionId", sessionId);
					if (getIntent().getExtras() != null){
						intent.putExtras(getIntent().getExtras());
					}
					PaymentDetailScreenTablet.this.startActivity(intent);
				}
				
			});
			thumbsYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(android.R.attr.columnWidth);
				}
			});
			return builder.create();
		}
		
		
		else if (id == android.R.attr.verticalSpacing) {
			if(webViewDialog == null) {
				builder.setCustomTitle(this.retainObject.webView);
				webViewDialog= builder.create();
				webViewDialog.requestWindowFeature(Window.FEATURE_PROGRESS);
				webViewDialog.setCanceledOnTouchOutside(false);
			}
			return webViewDialog;
			
		} else if(id == android.R.attr.childDivider){
			builder.setMessage(errorMess);
			builder.setCancelable(true);
			builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.show();
			
			return alert;
		} else if (id == android.R.attr.foreground) {
			this.checkRetain();
			// Created once per activity and kept in retainObject, so progress and button states
			// survive recreation. Progress is a percentage out of 100, taken from getPercents.
			if (this.retainObject.progressDialog == null || this.retainObject.progressDialog.getOwnerActivity() != this) {
				this.retainObject.progressDialog = new ProgressDialogCustomer(this);
				this.retainObject.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				String strMessenger = getString(R.string.order_feedbackcomplete_messenger_no2);
				this.retainObject.progressDialog.setTitle(strMessenger);
				this.retainObject.progressDialog.setMessage(strMessenger);
				this.retainObject. progressDialog.setProgress(this.retainObject.getPercents());
				this.retainObject. progressDialog.setMax(100);
				this.retainObject. progressDialog.setCancelable(false);
				// Cancelling the upload deletes the order file and the order directory, clears the
				// order data, finishes every tracked activity and reopens the category screen.
				// Delete failures are logged and do not stop the rest of these steps.
				this.retainObject. progressDialog.setButton2(this.getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							FileUtils.deleteFile(Constants.PROJECT_ORDER_FILEPATH);
							FileUtils.deleteDirectory(new File("/sdcard/Acme Photo Orders/"));
						} catch (Exception ex) {
							ex.printStackTrace();
						} 
						PaymentDetailScreenTablet.this.clearOrderDatas();
						for (Activity activity : BaseScreen.sActivities) {
							activity.finish();
						}
						Intent intent = new Intent(getApplicationContext(), CategoryScreen.categoryScreenForContext(PaymentDetailScreenTablet.this));
						PaymentDetailScreenTablet.this.startActivity(intent);
					}
				});
			}
			return this.retainObject.progressDialog;
		} else if (id ==  android.R.attr.spacing) {
			builder.setMessage(this.getString(R.string.common_msgerror_connect));
			builder.setCancelable(false);
			builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					for (@SuppressWarnings("rawtypes") Activity activity : BaseScreen.sActivities) {
						activity.finish();
					}
					Intent intent = new Intent(getApplicationContext(), CategoryScreen.categoryScreenForContext(PaymentDetailScreenTablet.this));
					intent.setAction(Intent.ACTION_MAIN);					
					PaymentDetailScreenTablet.this.startActivity(intent);
				}
			});
			AlertDialog alert = builder.show();
			return alert;
		} else if (id == android.R.attr.horizontalSpacing) {
			ListView mListView = new ListView(getApplicationContext());
			mListView.setBackgroundColor(Color.WHITE);
			mListView.setAnimationCacheEnabled(false);
			mListView.setCacheColorHint(Color.WHITE);
			mListView.setAnimation(null);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT);
			mListView.setLayoutParams(params);
			ArrayAdapter<String> mAdapter = null;
			if(whichPicker.equals("monthPicker")) { // Hardcode for month
				mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, Constants.MONTH_SIZE);
			} else if (whichPicker.equals("yearPicker")) { // Hardcode for Year
				ArrayList<String> years = new ArrayList<String>();
				// Offers thirty years, starting with the current one. Position 0 is the current
				// year and position 29 is 29 years later.
				int thisYear = Calendar.getInstance().get(Calendar.YEAR);
				for (int i = thisYear; i < (thisYear+30); i++) {
					years.add(""+i);
				}
				mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, years);
			}
			if(mAdapter != null) {
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
						if(whichPicker.equals("monthPicker")) { // Hardcode for month
							edtCreditcardMM.setText(Constants.MONTH_SIZE[position]);
						} else if (whichPicker.equals("yearPicker")) { // Hardcode for Year
							int thisYear = Calendar.getInstance().get(Calendar.YEAR);
							// Only the last two digits are stored. The int is written without
							// padding, so a year ending in 05 is entered as 5.
							int theYear = (thisYear + position)%100;
							edtCreditcardYY.setText(theYear+"");
						}
						// The dialog is removed rather than dismissed, so the next request builds
						// a fresh list.
						removeDialog(android.R.attr.horizontalSpacing);
					}
				});
			}
			builder.setView(mListView);
			AlertDialog alert = builder.show();
			return alert;
		} 
		
		// Ids not matched above produce no dialog.
		return null;
	}
	
	@Override
	protected void updateWebView(Message msg) {
		// VISIBLE is stored in retainObject so onCreate shows the WebView again after a
		// recreation.
		this.retainObject.checkVisible = View.VISIBLE;
		this.retainObject.webView.setVisibility(this.retainObject.checkVisible);
		this.retainObject.webView.getSettings().setJavaScriptEnabled(true);
		this.retainObject.webView.setWebViewClient(this.webViewClient);
		// The button bar is hidden while the page is shown. The address comes from the message's
		// paypalprepare entry.
		RelativeLayout ll = (RelativeLayout) findViewById(R.id.order_payment_detail_button_layout);
		ll.setVisibility(View.GONE);
		String url = msg.getData().getString("paypalprepare");
		this.retainObject.webView.loadUrl(url);
		// Focus is moved to the WebView so that touch and key input go to the loaded page.
		this.retainObject.webView.requestFocusFromTouch();
		this.retainObject.webView.requestFocus();
	}
	
	@Override
	protected String checkValidate(){
		// checkFocus is reset before each run, and findFocusTextView is called for each empty
		// field found.
		checkFocus = 0;
		String mReturnStr = new String("");
		// Only debit and creditcard are checked. Any other type returns an empty string, which
		// means valid.
		if("debit".equals(this.retainObject.paymentType)){
			String mName 	= mTxtAccountName.getText().toString();
			String mNumber 	= mTxtAccountNumber.getText().toString();
			String mCode	= mTxtBankCode.getText().toString();
			String mBank	= mTxtBankName.getText().toString();
			
			mReturnStr = mReturnStr + this.checkEditText(edtAccountName, mName, mReturnStr);
			mReturnStr = mReturnStr + this.checkEditText(edtAccountNumber, mNumber, mReturnStr);
			mReturnStr = mReturnStr + this.checkEditText(edtBankCode, mCode, mReturnStr);
			mReturnStr = mReturnStr + this.checkEditText(edtBankName, mBank, mReturnStr);
		} else if("creditcard".equals(this.retainObject.paymentType)){
			String mOwner 	= mTxtCreditcardOwner.getText().toString();
			String mNumber 	= mTxtCreditcardNumber.getText().toString();
			String mMM		= mTxtCreditcardMM.getText().toString();
			String mYY 		= mTxtCreditcardYY.getText().toString();
			String mCVC		= mTxtCreditcardCVC.getText().toString();
			
			mReturnStr = mReturnStr + this.checkEditText(edtCreditcardOwner, mOwner, mReturnStr);
			mReturnStr = mReturnStr + this.checkEditText(edtCreditcardNumber, mNumber, mReturnStr);
			mReturnStr = mReturnStr + this.checkEditText(edtCreditcardMM, mMM, mReturnStr);
			mReturnStr = mReturnStr + this.checkEditText(edtCreditcardYY, mYY, mReturnStr);
			mReturnStr = mReturnStr + this.checkEditText(edtCreditcardCVC, mCVC, mReturnStr);
		}
		
		// A single missing field leaves no comma and gives the missing message. Two or more give
		// the required message. Example: empty owner and CVC give the owner label, a comma, the
		// CVC label, a space and the required text.
		if(mReturnStr.length() > 0){
			int firstIdx = -1;
			try{
				firstIdx = mReturnStr.indexOf(",");
			} catch(Exception ex) {
			}
			if(firstIdx == -1) { // Not any ","
				errMessage = this.getString(R.string.common_msgerror_missing);
			} else {
				errMessage = this.getString(R.string.common_msgerror_required);
			}
			mReturnStr = mReturnStr + " " + errMessage;
			return mReturnStr.toString();
		} else {
			return "";
		}
	}
	
	@Override
	protected void findViewControl(){
		btnDebit = (Button) findViewById(R.id.order_payment_detail_radio_debit);
		btnInvoice = (Button) findViewById(R.id.order_payment_detail_radio_invoice);
		btnCreditCard = (Button) findViewById(R.id.order_payment_detail_radio_creaditcard);
		btnPayPal = (ImageButton) findViewById(R.id.order_payment_detail_radio_paypal);
		edtAccountName = (EditText) findViewById(R.id.order_payment_detail_account_name);
		edtAccountNumber = (EditText) findViewById(R.id.order_payment_detail_account_number);
		edtBankCode = (EditText) findViewById(R.id.order_payment_detail_bank_code);
		edtBankName = (EditText) findViewById(R.id.order_payment_detail_bank_name);
		edtCreditcardOwner = (EditText) findViewById(R.id.order_payment_detail_creditcard_owner);
		edtCreditcardNumber = (EditText) findViewById(R.id.order_payment_detail_creditcard_number);
		edtCreditcardMM = (EditText) findViewById(R.id.order_payment_detail_creditcard_mm);
		edtCreditcardYY = (EditText) findViewById(R.id.order_payment_detail_creditcard_yy);
		edtCreditcardCVC = (EditText) findViewById(R.id.order_payment_detail_creditcard_cvc);
		
		//Findviewbyid for txt view
		mTxtAccountName = (TextView) findViewById(R.id.order_payment_detail_account_name_text);
		mTxtAccountNumber = (TextView) findViewById(R.id.order_payment_detail_account_number_text);
		mTxtBankCode = (TextView) findViewById(R.id.order_payment_detail_bank_code_text);
		mTxtBankName = (TextView) findViewById(R.id.order_payment_detail_bank_name_text);
		mTxtCreditcardOwner = (TextView) findViewById(R.id.order_payment_detail_creditcard_owner_text);
		mTxtCreditcardNumber = (TextView) findViewById(R.id.order_payment_detail_creditcard_number_text);
		mTxtCreditcardMM = (TextView) findViewById(R.id.order_payment_detail_creditcard_mm_text);
		mTxtCreditcardYY = (TextView) findViewById(R.id.order_payment_detail_creditcard_yy_text);
		mTxtCreditcardCVC = (TextView) findViewById(R.id.order_payment_detail_creditcard_cvc_text);
		
		btnBack = (Button) findViewById(R.id.order_payment_detail_button_back);
		btnPurchase = (Button) findViewById(R.id.order_payment_detail_button_purchase);
		edtCreditcardOwner = (EditText) findViewById(R.id.order_payment_detail_creditcard_owner);
		edtCreditcardNumber = (EditText) findViewById(R.id.order_payment_detail_creditcard_number);
		edtCreditcardMM = (EditText) findViewById(R.id.order_payment_detail_creditcard_mm);
		edtCreditcardYY = (EditText) findViewById(R.id.order_payment_detail_creditcard_yy);
		edtCreditcardCVC = (EditText) findViewById(R.id.order_payment_detail_creditcard_cvc);
		
		debitLayout = (LinearLayout) findViewById(R.id.order_payment_detail_radio_debit_relative);
		creditcardLayout = (LinearLayout) findViewById(R.id.order_payment_detail_radio_creaditcard_relative);
		creditcardTypeRG = (RadioGroup) findViewById(R.id.order_payment_detail_creaditcard_cardtype);
		// mLayout and the root layout are also stored in retainObject so that other code can reach
		// this activity's layouts through it.
		this.mLayout =  (RelativeLayout) findViewById(R.id.order_payment_details_radio_paypal);
		this.retainObject.layoutRelative = this.mLayout;
		imvInvoice = (ImageView) findViewById(R.id.order_payment_detail_imv_invoice);
		imvDebit = (ImageView) findViewById(R.id.order_payment_detail_imv_debit);
		imvCC = (ImageView) findViewById(R.id.order_payment_detail_imv_cc);
		imvPaypal = (ImageView) findViewById(R.id.order_payment_detail_imv_paypal);
		
		mLayoutInvoice = (RelativeLayout) findViewById(R.id.order_payment_details_invoiceLayout);
		mLayoutDebit = (RelativeLayout) findViewById(R.id.order_payment_details_debitLayout);
		mLayoutCC = (RelativeLayout) findViewById(R.id.order_payment_details_imv_ccLayout);
		
		layoutPaypal = (LinearLayout) findViewById(R.id.order_payment_details_paypalLayout);
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.order_payment_details);
		this.retainObject.webviewLayout= rl;
	}
	
	/**
	 * Returns "" when the field has text. Otherwise it returns the label s, prefixed with ", "
	 * when the text collected so far is not empty. Example: with nothing collected yet it returns
	 * just the label, and with text collected it returns ", " followed by the label.
	 */
	private String checkEditText(EditText editText, String s, String mReturnStr){
		String temp = "";
		if(editText.getText().toString().equals("")){
			if(mReturnStr.length() != 0){
				temp = temp + ", ";
			}
			temp = temp + s;
			findFocusTextView(editText);
		}
		return temp;
	}

	/**
	 * Each payment type the country lists shows its button and layout, becomes the stored type and
	 * is selected. Because every match overwrites the previous one, the last listed type is the
	 * default. PayPal is stored as paypal_prepare.
	 */
	private void checkDebitByCountry(){
		for(String pt : ApplicationMgr.getInstance().getCurrentCountryValue().getPaymentTypes()){
			if(pt.equals("debit")){
				btnDebit.setVisibility(View.VISIBLE);
				mLayoutDebit.setVisibility(View.VISIBLE);
				this.retainObject.paymentType = "debit";
				choosePaymentMethod(1);
			} 
			if(pt.equals("invoice")){
				btnInvoice.setVisibility(View.VISIBLE);
				mLayoutInvoice.setVisibility(View.VISIBLE);
				this.retainObject.paymentType = "invoice";
				choosePaymentMethod(0);
			}
			if(pt.equals("creditcard")){
				btnCreditCard.setVisibility(View.VISIBLE);
				mLayoutCC.setVisibility(View.VISIBLE);
				this.retainObject.paymentType = "creditcard";
				choosePaymentMethod(2);
			}
			if(pt.equals("paypal")){
				layoutPaypal.setVisibility(View.VISIBLE);
				btnPayPal.setVisibility(View.VISIBLE);
				this.retainObject.paymentType = "paypal_prepare";
				choosePaymentMethod(3);
			}
		}
	}

	@Override
	protected Context getLocalContext() {
		return this;
	}
}
