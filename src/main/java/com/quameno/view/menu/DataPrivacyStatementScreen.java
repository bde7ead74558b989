package com.quameno.view.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.quameno.application.ApplicationMgr;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.ephoto.photonew.R;

/**
 * Shows the data privacy statement from the config folder's htmls directory in a WebView, with a
 * Back button that closes the screen.
 */
public class DataPrivacyStatementScreen extends BaseScreen
{
	private OnClickListener backButtonClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// set current application locale
		Utils.setLocale(this);

		// get screen layout
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// set header title
		title = getString(R.string.settings_data_privacy_statement_title);

		// inflate and set main body layout
		mainView = inflater.inflate(R.layout.makebasket_price, (ViewGroup) findViewById(R.id.makebasket_price));

		// Called only after title and mainView are assigned, so both are in place when the base
		// class runs; the view lookups below come after it.
		super.onCreate(savedInstanceState);

		// get the reference to webview
		WebView webView = (WebView) mainView.findViewById(R.id.makebasket_price_webview);

		// enable JavaScript for webview
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// get html files from config folder
		String htmlFolder = ApplicationMgr.getInstance().getGeneralData().getConfigFolder() + "/htmls";

		// load the html file
		webView.loadUrl("file:///android_asset/" + htmlFolder + "/data_privacy_statement.htm");

		// get the reference to Back button
		Button backButton = (Button) findViewById(R.id.makebasket_price_BackButton);

		backButton.setOnClickListener(backButtonClickListener);
		backButton.setText(getString(R.string.common_button_back));

		// check whether the device is a tablet
		boolean isTablet = Utils.isTablet(this);

		// load the proper webview class
		if (isTablet)
		{
			// for tablet
			webView.setWebViewClient(new InsideWebViewClientTablet());
		}
		else
		{
			// for phone
			webView.setWebViewClient(new InsideWebViewClientPhone());
		}
	}

}
