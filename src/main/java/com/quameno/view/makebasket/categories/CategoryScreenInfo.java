/*
 * Shows an info page in a WebView inside a closeable screen, with back and forward buttons for the
 * page history. The page URL and an optional allowed URL fragment arrive as intent extras.
 * onCreate wires the buttons and installs a chrome client that tracks load progress. It also
 * installs a view client that sets the history buttons from the WebView's own history and filters
 * link clicks, then loads the page.
 */
package com.quameno.view.makebasket.categories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.ephoto.photonew.R;

public class CategoryScreenInfo extends BaseScreen {

	public void info_dialog_backButton_clicked(View v) {
		finish();
	}

	/**
	 * Moves back only when the WebView has history behind it, so a tap on the first page does
	 * nothing.
	 */
	public void webview_backButton_clicked(View v) {
		WebView displayWebView = (WebView) findViewById(R.id.info_dialog_webView);
		if (displayWebView.canGoBack()) {
			displayWebView.goBack();
		}
	}

	public void webview_forwardButton_clicked(View v) {
		WebView displayWebView = (WebView) findViewById(R.id.info_dialog_webView);
		if (displayWebView.canGoForward()) {
			displayWebView.goForward();
		}
	}

	public void onCreate(Bundle savedInstanceState) {

		Utils.setLocale(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// title and mainView are set before super.onCreate, so both already hold their values when
		// BaseScreen's onCreate runs.
		title = this.getString(R.string.category_info_title);

		mainView = inflater.inflate(R.layout.category_screen_info,
				(ViewGroup) findViewById(R.id.info_dialog));

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// allowedUrl may be null or blank, which lets every link load; infoUrl is the first page
		// shown.
		final String allowedUrl = extras.getString("allowedUrl");
		final String infoUrl = extras.getString("infoUrl");

		final WebView wv = (WebView) findViewById(R.id.info_dialog_webView);
		final ImageButton back = (ImageButton) findViewById(R.id.webview_BackButton);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webview_backButton_clicked(v);
			}

		});
		final ImageButton forward = (ImageButton) findViewById(R.id.webview_ForwardButton);
		forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webview_forwardButton_clicked(v);
			}

		});

		final Context context = this;

		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {

				// Past half loaded, the loading text is hidden and the history buttons are turned
				// on where possible; this step only enables them, and onPageFinished also disables
				// them.
				if (progress > 50) {
					TextView progressText = (TextView) findViewById(R.id.info_dialog_progress_text);
					progressText.setVisibility(View.GONE);

					if (wv.canGoBack()) {
						back.setEnabled(true);
					}
					if (wv.canGoForward()) {
						forward.setEnabled(true);
					}
				}

				// Activities and WebViews measure progress with different
				// scales.
				((Activity) context).setProgress(progress * 100);
			}

		});
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(wv, url);
				if (wv.canGoBack()) {
					back.setEnabled(true);
				} else {
					back.setEnabled(false);
				}

				if (wv.canGoForward()) {
					forward.setEnabled(true);
				} else {
					forward.setEnabled(false);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// With a non-blank allowedUrl, only URLs that contain it as a substring load here
				// and any other URL raises an alert. Returning true in every case means the
				// WebView never loads by itself, so each load goes through view.loadUrl.
				if (allowedUrl != null && !allowedUrl.trim().equals("")) {
					if (url.contains(allowedUrl)) {
						view.loadUrl(url);
					} else {
						Utils.showAlert(getString(R.string.external_url_alert_title), getString(R.string.external_url_alert_message), getApplicationContext(), context);
					}
				} else {
					view.loadUrl(url);
				}

				return true;
			}

		});

		wv.loadUrl(infoUrl);

		Button backButton = (Button) findViewById(R.id.info_dialog_BackButton);
		backButton.setText(getString(R.string.common_button_close));

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				info_dialog_backButton_clicked(v);
			}

		});
	}
	
}
