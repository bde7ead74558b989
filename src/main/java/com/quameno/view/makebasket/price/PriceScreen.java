/*
 * Shows shipping prices in a web view that loads shipment.html from the htmls subfolder of the
 * configured asset folder, with JavaScript enabled and a back button that closes the screen. The
 * inherited title and mainView fields are set before the base class's onCreate runs. Tablets and
 * phones get different web view clients.
 */
package com.quameno.view.makebasket.price;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.quameno.application.ApplicationMgr;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.menu.InsideWebViewClientPhone;
import com.quameno.view.menu.InsideWebViewClientTablet;
import com.ephoto.photonew.R;

public class PriceScreen extends BaseScreen {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater;
		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		title = getString(R.string.makebasket_price_title);
		mainView = inflater.inflate(R.layout.makebasket_price, (ViewGroup) findViewById(R.id.makebasket_price));
		super.onCreate(savedInstanceState);
		
		WebView webview = (WebView)mainView.findViewById(R.id.makebasket_price_webview);
		webview.getSettings().setJavaScriptEnabled(true);
        
        String filePath = ApplicationMgr.getInstance().getGeneralData().getConfigFolder() + "/htmls";
        webview.loadUrl("file:///android_asset/" + filePath + "/shipment.html"); 
        
        
		Button back = (Button)findViewById(R.id.makebasket_price_BackButton);
		back.setText(getString(R.string.common_button_back));
		back.setOnClickListener(backButtonClickListener);

        if (Utils.isTablet(this)) {
            webview.setWebViewClient(new InsideWebViewClientTablet());
        } else {
            webview.setWebViewClient(new InsideWebViewClientPhone());
        }
	}
	
	private View.OnClickListener backButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Only this activity finishes, so the screen that opened it comes back.
			PriceScreen.this.finish();
		}
	};
}
