package com.quameno.view.menu;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.ephoto.photonew.R;

/**
 * Shows one info page, either a bundled asset or an online URL from the intent. The source is
 * chosen from the current connectivity and the stored cellular-data consent.
 */
public class ETSimpleInfoWebView extends BaseScreen 
{
	/**
	 * Only compared with msg.what in dialogHandler, so it just has to differ from any other code
	 * sent to that handler.
	 */
	static final int ASK_CELLULAR_DATA = android.R.attr.cacheColorHint;
	static final String MESSAGE_DATA_WEBURL = "weburl";
	static final String MESSAGE_DATA_FILEURL = "fileurl";
	
	private OnClickListener backButtonClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			finish();
		}
	};
	
	/**
	 * Created during activity construction on the UI thread. A queued message is handled after
	 * onCreate returns, so the dialog opens once the screen is set up.
	 */
	private Handler dialogHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == ASK_CELLULAR_DATA)
			{
				Bundle data = msg.getData();
				if (data!=null)
				{
					String webURL = data.getString(MESSAGE_DATA_WEBURL); 
					String fileURL = data.getString(MESSAGE_DATA_FILEURL);
					cellularUsageDialog(webURL, fileURL);
				}
			}
			else
			{
				super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// set current application locale
		Utils.setLocale(this);

		// get screen layout
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// inflate and set main body layout
		mainView = inflater.inflate(R.layout.simple_info_webview, (ViewGroup) findViewById(R.id.simple_info_webview));

		// get filename of html file and the title of screen 
		Bundle extras = getIntent().getExtras();
		// The intent must carry extras. "title" and "filename" may be absent:
		// UsageDataAgreementScreen passes only "filename". With no "url", the asset page is shown
		// without any connectivity check.
		title = extras.getString("title");
		String fileName = extras.getString("filename");
		String preferedUrl = extras.getString("url");
		// Set only when an online URL was given but neither wifi nor a mobile network is
		// connected.
		boolean hasNoConnectionError = false;
		
		// no shopping card icon on this screen
		setShopingCardShow(false);
		
		super.onCreate(savedInstanceState);

		// get the reference to Back button
		Button backButton = (Button) findViewById(R.id.simple_info_webview_BackButton);

		backButton.setOnClickListener(backButtonClickListener);
		backButton.setText(getString(R.string.common_button_back));
		
		// get html files from config folder
		String htmlFolder = ApplicationMgr.getInstance().getGeneralData().getConfigFolder() + "/htmls";

		String urlToLoad = "file:///android_asset/" + htmlFolder + "/" + fileName;
		
		// if preferred url check connectivity
		if(preferedUrl!=null && !"".equalsIgnoreCase(preferedUrl.trim()))
		{
			// if wifi is connected or mobile network with permission
			if(wifiNetworkAvailable())
			{
				// load the wifi url
				urlToLoad = preferedUrl;
			}
			else if(mobileNetworkAvailable())
			{
				// check the cellular data permission 
				if(getUseCellularData())
				{
					// permission is given, load the web url
					urlToLoad = preferedUrl;
				}
				else
				{
					// need to get permission from user
					Message msg = new Message();
					// Both URLs travel in the message because the choice is made later, in the
					// dialog. Until a button is pressed, the early return below leaves the WebView
					// empty.
					msg.what = ASK_CELLULAR_DATA;

					Bundle data = new Bundle();
					data.putString(MESSAGE_DATA_WEBURL, preferedUrl);
					data.putString(MESSAGE_DATA_FILEURL, urlToLoad);
					msg.setData(data);
					dialogHandler.sendMessage(msg); // start dialog and load data
					
					// output cellular usage dialog will be called
					// and it takes care of showing no connection warning 
					// return from here for now
					return;
				}
			}
			else
			{
				// no connection, add warning later
				hasNoConnectionError = true;
			}
		}
		
		// show content
		loadInWebView(urlToLoad, hasNoConnectionError);
	}

	
	/**
	 * Loads the given URL and, if asked, shows the no-connection toast. Called from onCreate or
	 * from a dialog button.
	 */
	private void loadInWebView(final String htmlFileURL, final boolean showNoConnection)
	{
		// get the reference to webview
		WebView webView = (WebView) mainView.findViewById(R.id.simple_info_webview_webview);

		// open clicked links outside the app
		webView.setWebViewClient(new WebViewClient()
		{
	        // Links tapped in the page open in an outside app through ACTION_VIEW, and returning
	        // true keeps the WebView on its current page. Calls to loadUrl do not pass through
	        // here, so the first page still opens inside.
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
	            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            try
	            {
	                startActivity(intent);
	            }
	            catch (ActivityNotFoundException e)
	            {
	                // no installed app opens this link; stay on the current page
	            }

	            return true;
	        }
		});

		// enable JavaScript for webview
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// load the html file
		webView.loadUrl(htmlFileURL);
		
		// show no connection warning at the end
		if(showNoConnection)
		{
			final CharSequence text = getResources().getString(R.string.settings_terms_no_connection_warning);
			new Handler();
			// A posted Runnable runs directly and never reaches handleMessage. The 500 ms delay
			// lets the page load start before the toast appears.
			dialogHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
				}
			}, 500); // wait for 500 ms and show message
		}
	}
	
	/**
	 * Confirm loads the online URL and stores consent, so later opens skip this dialog. Cancel
	 * shows the asset page with the no-connection toast and leaves the stored value unchanged.
	 */
	protected void cellularUsageDialog(final String weburl, final String fileurl)
	{
		// show dialog positive and negative buttons
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getString(R.string.makebasket_basket_cellular_data_dialog_title));
		adb.setMessage(this.getString(R.string.makebasket_basket_cellular_data_dialog_text));
		adb.setPositiveButton(this.getString(R.string.makebasket_basket_cellular_data_dialog_confirm), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// load online data
				loadInWebView(weburl, false);
				
				// set use cellular data setting in preferences
				setUseCellularData(true);
			}
		});
			
		adb.setNegativeButton(this.getString(R.string.common_button_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				loadInWebView(fileurl, true);
			}
		});
		
		AlertDialog alertDialog = adb.create();
		alertDialog.show();
		
	}
	
	/**
	 * Same file and key as CellularDataScreen; a missing key means no consent.
	 */
	protected boolean getUseCellularData()
	{
		SharedPreferences mPrefs = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
		return mPrefs.getBoolean("ECCE_string_use_cellular_data",false);
	}
	
	/**
	 * In onCreate, wifi is checked first, so a connected wifi never asks for cellular consent.
	 */
	protected boolean wifiNetworkAvailable()
	{
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi.isConnected();
	}
	
	protected boolean mobileNetworkAvailable()
	{
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A device without mobile support gets null here, which counts as no mobile network.
		if(mobile == null)
			return false;
		return mobile.isConnected();
	}
	
	
	/**
	 * commit writes synchronously, so the next open of this screen reads the new consent.
	 */
	protected void setUseCellularData(boolean isUseCellularData)
	{
		SharedPreferences mPrefs = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
		Editor editor = mPrefs.edit();
		editor.putBoolean("ECCE_string_use_cellular_data", isUseCellularData);
		editor.commit(); // apply changes
	}
}
