/*
 * Decides where each link clicked in a WebView goes. When built with a PaymentDetailScreenPhone,
 * URLs containing "ok.html" or "cancel.html" are passed to that screen. "market" links are handed
 * to an external app, with a web store page as fallback. Any other URL is loaded in the same
 * WebView.
 */
package com.quameno.view.menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quameno.view.order.paymentdetail.PaymentDetailScreenPhone;

public class InsideWebViewClientPhone extends WebViewClient 
{
	private String mReturnLink = "ok.html";
	private String mCancelLink = "cancel.html";
	private PaymentDetailScreenPhone mPaymentDetailScreenPhone = null;
	
	/**
	 * Used by the menu screens; the payment screen stays null, so only the market and in-view
	 * branches apply.
	 */
	public InsideWebViewClientPhone()
	{
	}
	
	public InsideWebViewClientPhone(PaymentDetailScreenPhone paymentDetailScreenPhone)
	{
		mPaymentDetailScreenPhone = paymentDetailScreenPhone;
	}
	
    @Override	
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
    	Log.w("paypal", "shouldOverrideUrlLoading(insidewebview): returnLink: "+url);
    	// The return link is tested first, so a URL containing both names counts as accepted;
    	// returning false lets the WebView also load it.
    	if(mPaymentDetailScreenPhone != null && url.contains(mReturnLink))
    	{
    		mPaymentDetailScreenPhone.paypalAccept(url);
    		return false;
    	}
    	else if(mPaymentDetailScreenPhone != null && url.contains(mCancelLink))
    	{
    		mPaymentDetailScreenPhone.paypalCancel(url);
    		return false;
    	}
    	else if(Uri.parse(url).getScheme().equals("market"))
    	{
    		// from webview, launch google play
	        try
	        {
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse(url));
	            // Requires the WebView to have been created with an Activity as its context.
	            final Activity activity = (Activity) view.getContext();
	            activity.startActivity(intent);
	            return true;
	        }
	        catch(ActivityNotFoundException anfe)
	        {
	            Uri uri = Uri.parse(url);
	            view.loadUrl("http://play.google.com/store/apps/"+uri.getHost()+"?"+uri.getQuery());
	            return false;
	        }
    	}
        
        // Loads explicitly and returns true, so navigation stays inside this WebView.
        view.loadUrl(url);
        return true;
    }
    

}
