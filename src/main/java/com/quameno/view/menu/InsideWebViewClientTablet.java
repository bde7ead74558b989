package com.quameno.view.menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tablet info pages: sends "market" links to Google Play. Every other link is loaded in the same
 * WebView. The tablet payment screen has its own client, so no payment pages are watched here.
 */
public class InsideWebViewClientTablet extends WebViewClient
{
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
    	if("market".equals(Uri.parse(url).getScheme()))
    	{
    		// from webview, launch google play
	        try
	        {
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse(url));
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

        // Loading here and returning true keeps every other link inside this WebView.
        view.loadUrl(url);
        return true;
    }
}
