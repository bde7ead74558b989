/*
 * Shows the offer content from the current order response as HTML and enables the finalize button
 * only while a terms checkbox is ticked. onCreate builds the page and wires the checkbox, the
 * terms link and both buttons. setEnableButton keeps the button in step with the box. Back closes
 * the screen, finalize opens the login screen chosen for this context, and tapping the checkbox
 * text opens the terms viewer. When the country setting asks for terms at the top, the checkbox
 * block is moved above the web view.
 */
package com.quameno.view.order.offer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.menu.ETSimpleInfoWebView;
import com.quameno.view.order.login.LoginScreen;
import com.ephoto.photonew.R;

public class OfferScreen extends BaseScreen {
	/* return button is clicked */
	private View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			OfferScreen.this.finish();
		}
	};
	/* Complete order button is clicked */
	private View.OnClickListener clickFinalizeButtonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The target activity class is picked by LoginScreen.loginScreenForContext for this
			// screen.
			startActivity(new Intent(getApplicationContext(),
					LoginScreen.loginScreenForContext(OfferScreen.this)));
		}

	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.setLocale(this);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// title and mainView are set before super.onCreate, so they already hold these values
		// while the base class initialises.
		title = getString(R.string.order_offer_title);
		mainView = inflater.inflate(R.layout.order_offer, (ViewGroup) this
				.findViewById(R.id.order_offer));

		super.onCreate(savedInstanceState);

		String content = ApplicationMgr.getInstance().getOrderResponse()
				.getContent();

		String htmlStr = "";
		// With null content, htmlStr stays empty and nothing is loaded into the web view.
		// Otherwise the converted content is wrapped in an XML declaration and a bare html body.
		if (content != null) {
			htmlStr = "<?xml version='1.0' encoding='utf-8'?>" + "<html><body>";

			htmlStr += Utils.convertHTML(content);
			htmlStr += " </body></html>";
		}

		WebView webView = (WebView) mainView
				.findViewById(R.id.makebasket_offer_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		if (!htmlStr.equals("") && htmlStr != null) {
			// A null base URL loads the string directly, with UTF-8 encoding.
			webView.loadDataWithBaseURL(null, htmlStr, "text/html", "utf-8",
					null);
		}

		CheckBox checkbox = (CheckBox) findViewById(R.id.order_offer_checkbox);
		// Starting unchecked, together with the setEnableButton call below, keeps finalize
		// disabled until the user ticks the box.
		checkbox.setChecked(false);
		checkbox.setClickable(true);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setEnableButton();
			}
		});

		TextView checkbox_text = (TextView) findViewById(R.id.order_offer_checkbox_text);

		checkbox_text.setText(getString(R.string.order_offer_checkbox));
		checkbox_text.setTextColor(Color.BLUE);
		checkbox_text.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(),
						ETSimpleInfoWebView.class);
				myIntent.setAction(Intent.ACTION_MAIN);
				// The terms viewer always receives the file name. The URL extra is added only when
				// the country's terms URL is non-blank.
				myIntent.putExtra("filename", "Terms.html");
				String url = ApplicationMgr.getInstance()
						.getCurrentCountryValue().getTermsURL();
				if (url != null && !"".equalsIgnoreCase(url.trim())) {
					myIntent.putExtra("url", url);
				}
				startActivity(myIntent);
			}
		});

		Button cancel = (Button) findViewById(R.id.order_offer_cancel_button);
		cancel.setOnClickListener(cancelButtonClickListener);
		cancel.setText(getString(R.string.common_button_back));

		Button finalize = (Button) findViewById(R.id.order_offer_finalize_button);
		finalize.setOnClickListener(clickFinalizeButtonClickListener);
		finalize.setText(getString(R.string.order_offer_finalize));

		setEnableButton();
		if (ApplicationMgr.getInstance().getCurrentCountryValue()
				.isOfferTermsAtTop()) {
			// Both views are detached from their current parent and re-added to mainView, which
			// must be a RelativeLayout for these casts to hold. The checkbox block goes just below
			// the title view, and the web view fills the space between it and the cancel button.
			RelativeLayout checkboxLayout = (RelativeLayout) this.findViewById(R.id.order_offer_checkbox_layout);
			((ViewGroup)checkboxLayout.getParent()).removeView(checkboxLayout);
			
			((ViewGroup)webView.getParent()).removeView(webView);

			android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, R.id.title_view_text_view);
			checkboxLayout.setLayoutParams(params);
			((RelativeLayout)mainView).addView(checkboxLayout);

			RelativeLayout.LayoutParams paramsContentTemp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			paramsContentTemp.addRule(RelativeLayout.ABOVE, R.id.order_offer_cancel_button);
			paramsContentTemp.addRule(RelativeLayout.BELOW,	R.id.order_offer_checkbox_layout);
			webView.setLayoutParams(paramsContentTemp);
			((RelativeLayout)mainView).addView(webView);
		}
	}

	/**
	 * Reads the checkbox state directly rather than taking the listener's argument, so the same
	 * method also serves the initial call in onCreate.
	 */
	private void setEnableButton() {
		CheckBox checkbox = (CheckBox) findViewById(R.id.order_offer_checkbox);
		Button finalize = (Button) findViewById(R.id.order_offer_finalize_button);
		if (checkbox.isChecked()) {
			finalize.setEnabled(true);
		} else {
			finalize.setEnabled(false);
		}
	}

}
