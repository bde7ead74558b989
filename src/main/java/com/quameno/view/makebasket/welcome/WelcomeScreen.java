/*
 * Shows the welcome page for the chosen shop before an order starts: a local HTML page, an
 * optional changelog dialog, a usage-data consent checkbox, and OK and countries buttons. Pressing
 * OK first reconciles the consent checkbox with the value stored in the "ECCEPreferences" shared
 * preferences. It then starts a background thread that downloads the product list and reports
 * progress to dialogHandler through Message codes. dialogHandler shows or hides the connecting
 * indicator and either shows an error alert or loads the local category config and opens the
 * category screen. Holding the header logo for ten seconds in "runMode" offers to wipe cached
 * config and order data and switch the stored mode to "testMode".
 */
package com.quameno.view.makebasket.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.quameno.application.ApplicationMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.ETClickableCheckBox;
import com.quameno.service.TronliteException;
import com.quameno.service.TronliteService;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.Pref;
import com.quameno.util.Utils;
import com.quameno.util.XmlUtils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.categories.CategoryScreen;
import com.quameno.view.menu.ETSimpleInfoWebView;
import com.ephoto.photonew.R;

import java.io.File;
import java.io.InputStream;

public class WelcomeScreen extends BaseScreen {
	
	/**
	 * Bundle keys that carry a failure's text and code from the download thread to dialogHandler.
	 */
	private static final String SERVER_ERROR_CODE = "error_code";
	private static final String SERVER_ERROR_MESSAGE = "error_message";
	
	/**
	 * Message.what codes for dialogHandler. The first two end a download with a failure; the last
	 * two mark its start and its success.
	 */
	private static final int ERROR_MES = 256;
	private static final int DISCONNECT = 257;
	private static final int CONNECTING_STATE = 16;
	private static final int HAS_DATA_STATE = 17;
	private boolean toastShown;
	/**
	 * Set when a download thread starts and cleared only on its failure, so repeated OK presses
	 * cannot start a second download. On success the screen finishes instead of clearing it.
	 */
	private boolean isDownloading;
	
	private RetainObject mRetainObject;
	private ETClickableCheckBox usageDataCheckBox;
	private PermissionHelper permissionHelper;
	
	/**
	 * OK handler: applies the consent choice, then fetches the product list off the main thread,
	 * since the network call must not block the UI.
	 */
	private View.OnClickListener okButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			if (isDownloading) {
				return;
			}
			if (usageDataCheckBox != null) {
			    SharedPreferences prefs = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
                
				// The three branches use different defaults, so with no stored value none of them
				// match and only the current checkbox state is saved. Stored false and box checked
				// starts analytics. Stored false and box unchecked disables Adjust. Stored true
				// and box unchecked asks for a restart and stops here, without saving or
				// downloading.
				if (!prefs.getBoolean("ECCE_usage_data_agreed", true) && usageDataCheckBox.isChecked()) {
                    activateUsageData();
                } else if (!prefs.getBoolean("ECCE_usage_data_agreed", true)
                        && !usageDataCheckBox.isChecked()) {
                    Adjust.setEnabled(false);
                } else if (prefs.getBoolean("ECCE_usage_data_agreed", false)
						&& !usageDataCheckBox.isChecked()) {
                    showAppRestartDialog();
                    return;
                }
				saveUsageDataAgreedStatus(usageDataCheckBox.isChecked());
            }

			// Set before the thread starts so that a second tap arriving while the thread is still
			// queued is already ignored.
			isDownloading = true;
			new Thread() {
	        	private void sendMessage(int messageIndex, String message,
	    				String errorCode) {
	    			// Each message carries both bundle keys, even as empty strings, because the
	    			// error branches read them back unconditionally.
	    			Message msg = new Message();
	    			msg.what = messageIndex;
	    			Bundle bundle = new Bundle();
	    			bundle.putString(SERVER_ERROR_MESSAGE, message);
	    			bundle.putString(SERVER_ERROR_CODE, errorCode);
	    			msg.setData(bundle);
	    			dialogHandler.sendMessage(msg);
	    		}
	        	public void run() {
	    			sendMessage(CONNECTING_STATE, "", "");
	    			try {
				        
	        	        // Any failure inside downloadData reaches here as a TronliteException. Its
	        	        // code and text travel to the handler as strings.
	        	        downloadData();
	    				sendMessage(HAS_DATA_STATE, "", "");
	    				
	    			} catch (TronliteException e) {
	                    Log.d("errorCode", "Tronlite exception; errorCode = " + e.getErrorCode());
	    				sendMessage(ERROR_MES, e.getErrorText(), e.getErrorCode());
	    				
	    			} catch (Exception e) {
	                    Log.d("errorCode", "Exception");
	    				sendMessage(DISCONNECT, e.getMessage().toString(), "");
	    			}
				}
			}.start();
			
		}
	};
	
    /**
     * Starts the Fabric and Adjust analytics through Utils, once the user has agreed.
     */
    private void activateUsageData() {
        Utils.initializeFabric(this);
        Utils.initializeAdjust(this);
    }
	
    /**
     * commit() writes synchronously, so the new value is stored before a restart dialog can finish
     * the activities.
     */
    private void saveUsageDataAgreedStatus(boolean status) {
        SharedPreferences prefs = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ECCE_usage_data_agreed", status);
		editor.commit();
    }
    
    /**
     * Both buttons share restartDialogClickListener, which tells them apart by the button id it
     * receives.
     */
    private void showAppRestartDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.menu_usage_data_agreement_disable_warning))
                .setPositiveButton(getString(R.string.common_button_ok), restartDialogClickListener)
                .setNegativeButton(getString(R.string.common_button_cancel), restartDialogClickListener).show();
    }
    
    /**
     * Confirming saves the unchecked state and finishes every activity in sActivities plus this
     * one, so the app has to be reopened. Cancelling re-ticks the box, matching the still-stored
     * agreement.
     */
    private DialogInterface.OnClickListener restartDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                saveUsageDataAgreedStatus(usageDataCheckBox.isChecked());

                for (Activity activity : sActivities) {
                    activity.finish();
                }
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                usageDataCheckBox.setChecked(true);
                break;
            default:
                break;
          }
        }
    };
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so these
	 * UI updates run there rather than on the download thread.
	 */
	private Handler dialogHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERROR_MES:
				isDownloading = false;
				hiddenInternetConnecting();
				// Stays 0 if the code string cannot be parsed, and the message is then converted
				// via Utils.convertErrorCodeToText.
				int errorCode = 0;
				Bundle bunde = msg.getData();
				String check;
				try {
					errorCode = Utils.stringToInt(bunde.getString(SERVER_ERROR_CODE));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// code 2 is set by downloadData() when the server could not be reached
				if (errorCode == 2){
					check = getApplicationContext().getResources()
							.getString(R.string.common_msgerror_connectserver);
				} else {
					Log.d("int", bunde.getString(SERVER_ERROR_CODE));
					check = Utils.convertErrorCodeToText(errorCode, bunde.getString(SERVER_ERROR_MESSAGE), WelcomeScreen.this);
				}
				Utils.showAlert(check, getApplicationContext(), WelcomeScreen.this);
				break;
				
			case DISCONNECT:
				isDownloading = false;
				hiddenInternetConnecting();
				Bundle bunde1 = msg.getData();
				String msgcheck = bunde1.getString(SERVER_ERROR_MESSAGE);
				Utils.showAlert(msgcheck, getApplicationContext(), WelcomeScreen.this);
				break;
				
			// Sent first by the download thread, so the indicator is visible for the whole
			// request.
			case CONNECTING_STATE:
				showInternetConnecting();
				break;
				
			// isDownloading is not reset here because moveToNextScreen finishes this activity.
			case HAS_DATA_STATE:
				hiddenInternetConnecting();
				moveToNextScreen();
				break;

			default:
				break;
	}
}
};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Restores the object handed over across a configuration change. A new one is created
            // when none was handed over.
            mRetainObject = (RetainObject) getLastNonConfigurationInstance();
            
            if (mRetainObject == null) {
            	mRetainObject = new RetainObject();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    	
    	LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	// title, the shopping-card flag and mainView are assigned before super.onCreate, so they
    	// are already set when the base class's onCreate runs.
    	title = this.getString(R.string.makebasket_welcome_title);
    	setShopingCardShow(false);
	    
    	mainView = li.inflate(R.layout.makebasket_welcome, (ViewGroup)findViewById(R.id.makebasket_welcome));
    	
        super.onCreate(savedInstanceState);
        configView();
        setOnTouchForHeader(onTouchLogoListener);
        // Phones are locked to portrait; tablets keep free rotation.
        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

	    // The changelog is shown only while ApplicationMgr's update flag is set. The flag is
	    // cleared right after the dialog is shown, so it appears once per update.
	    if (ApplicationMgr.getInstance().isIsUpdate()) {

		    Log.v("WelcomeScreen", "Build AlertDialog");
		    // create alert dialog
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		            
	        String conf_folder = ApplicationMgr.getInstance().getGeneralData().getConfigFolder();
	                
            String fileHtmls = conf_folder + "/htmls";
            String pathWelcomeHtml = "file:///android_asset/" + fileHtmls + "/changelog.html";
	        
		    WebView myWebView = new WebView(this);
		            
		    FrameLayout layout = new FrameLayout(this);
		    FrameLayout.LayoutParams llParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		    llParams.leftMargin = this.getResources().getDimensionPixelSize(R.dimen.changelog_margin);
		    llParams.rightMargin = this.getResources().getDimensionPixelSize(R.dimen.changelog_margin);
		            
		    myWebView.setLayoutParams(llParams);
		    layout.addView(myWebView);
	        myWebView.loadUrl(pathWelcomeHtml);
		    // Links clicked in the changelog load inside the same WebView rather than leaving the
		    // dialog.
		    myWebView.setWebViewClient(new WebViewClient() {
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            view.loadUrl(url);
		            return true;
		        }
		    });
		    alertDialogBuilder.setTitle(getApplicationContext().getResources().getString(R.string.changelog_title));
		    alertDialogBuilder.setView(layout);
		    

		    alertDialogBuilder.setPositiveButton(getApplicationContext().getResources().getString(R.string.common_button_ok), new DialogInterface.OnClickListener()
		    {
		        @Override
		        public void onClick(DialogInterface dialog,int which) {
		            dialog.dismiss();
		        }
		    });

		    Log.v("Welcome", "Show AlertDialog");
		    AlertDialog alertDialog = alertDialogBuilder.create();
		    alertDialog.show();
		    ApplicationMgr.getInstance().setIsUpdate(false);
	    }
	    
	    if (!toastShown) {
            // Builds a string resource name from the country, for example "United Kingdom" becomes
            // "makebasket_country_united_kingdom". Slashes and spaces are turned into underscores.
            String keyCountry = ("makebasket_country_" + ApplicationMgr.getInstance()
                    .getCurrentCountry().getName().toLowerCase()).replaceAll("/", "_").replaceAll(" ", "_");
            // getIdentifier returns 0 when no such resource exists. getString(0) then throws, and
            // the raw key is shown in the toast instead of a localized name.
            int idResCountry = getResources().getIdentifier(keyCountry, "string", getPackageName());
            
            try {
                keyCountry = getResources().getString(idResCountry);
            } catch (Exception e) {
                e.printStackTrace();
            }
	    	Toast.makeText(this, keyCountry + " " + getResources().getString(R.string.makebasket_countries_message_loaded), Toast.LENGTH_LONG).show();
	    	toastShown = true;
	    }
		    
    }
    
    /**
     * Resets the stored order info, writes it back to file and deletes the order photo folder.
     * Failures are only logged, so the test-mode switch continues.
     */
    private void clearOrderDatas() {
		checkRetain();
		try {
	    	BussinessClass bussinessClass = new BussinessClass(this);
			bussinessClass.resetOrderInfo(true);
			bussinessClass.writeFile(getApplicationContext());
			
			FileUtils.deleteDirectory(new File("/sdcard/Example Photo Orders/"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Falls back to the object handed over across a configuration change when the field is null.
	 */
	private void checkRetain() {
        if (mRetainObject == null) {
      	  mRetainObject = (RetainObject) getLastNonConfigurationInstance();
        }
    }

    /**
     * Fetches the product list from the primary URL with a fallback URL, keeps it in
     * ApplicationMgr and persists it through Pref. Any non-Tronlite exception is rethrown as error
     * code "2" with the connect-server text.
     */
    private void downloadData() throws TronliteException {

        try {
            TronliteService service = new TronliteService(this);
            ApplicationMgr.getInstance().setProductList(service.getProductList(ApplicationMgr.getInstance().getTronliteUrl(),
                                                                    ApplicationMgr.getInstance().getFallbackTronliteUrl(),
                                                                    ApplicationMgr.getInstance().getGeneralData(),
                                                                    "internet"));
            new Pref(this).setProductListData(ApplicationMgr.getInstance().getProductList());
        } catch (TronliteException e) {
            Log.d("errorCode", "tronlite exception in downloadData(); " + e.getErrorCode());
            // Rethrown unchanged so the caller keeps the server's own error code and text.
            throw e;
        } catch (Exception e) {
            Log.d("errorCode", "exception in downloadData()");
            TronliteException myException = new TronliteException();
            myException.setErrorCode("2");
            myException.setErrorText(getString(R.string.common_msgerror_connectserver));
            throw myException;
        }
    }
    
    private void configView() {
    	
    	String conf_folder = ApplicationMgr.getInstance().getGeneralData().getConfigFolder();
            
        String fileHtmls = conf_folder + "/htmls";
        // Same asset layout as the changelog, using welcome.html from the current config folder.
        String pathWelcomeHtml = "file:///android_asset/" + fileHtmls + "/welcome.html";
        
        WebView webview = (WebView) findViewById(R.id.makebasket_welcome_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(pathWelcomeHtml);
        
    	
    	Button countriesButton = (Button) findViewById(R.id.makebasket_welcome_abort_button);
    	countriesButton.setText(this.getString(R.string.makebasket_countries_title));
    	countriesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button only closes the welcome screen.
				finish();
			}
		});
    	
    	Button okButton = (Button) findViewById(R.id.makebasket_welcome_ok_button);
    	okButton.setText(this.getString(R.string.common_button_ok));
    	okButton.setOnClickListener(okButtonClickListener);
    	
    	usageDataCheckBox = (ETClickableCheckBox) findViewById(R.id.makebasket_welcome_datausage);
    	
    	String agreementText = getResources().getString(R.string.usage_data_short_agreement) + "\n ";
    	
        // The stored consent decides the initial checked state below, and is assumed false when
        // nothing is stored yet.
        usageDataCheckBox.initialize(this, "usagedata_checkbox", false, false, agreementText, null, 1, Color.BLACK);
        
        SharedPreferences prefs = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
        usageDataCheckBox.setChecked(prefs.getBoolean("ECCE_usage_data_agreed", false));
        
        Button moreButton = (Button) findViewById(R.id.makebasket_welcome_more_info_button);
        moreButton.setText(R.string.common_more_information);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the usage-data policy page in the simple info web view, passing the file
                // name as the "filename" extra.
                Intent intent = new Intent(getApplicationContext(), ETSimpleInfoWebView.class);
                intent.setAction("android.intent.action.MAIN");
                intent.putExtra("filename", "usagedatapolicy.html");
                startActivity(intent);
            }
        });
        
        TextView shortExplanation = (TextView) findViewById(R.id.makebasket_welcome_datausage_short_explanation);
        shortExplanation.setText(R.string.usage_data_short_explanation);
        
    }
    
    /**
     * Category settings are loaded into ApplicationMgr before the category screen starts. This
     * screen then finishes, so back does not return to it.
     */
    private void moveToNextScreen() {
        Log.d("TEST", "MOVING TO NEXT CATEGORIES");
    	// If the local config cannot be read, the error is only logged and the next screen still
    	// opens.
    	readCategoryConfigLocalFile();
    	Intent activity = new Intent(this, CategoryScreen.categoryScreenForContext(this));
        activity.setAction("android.intent.action.MAIN");
        activity.putExtra("reselect", false);
        this.startActivity(activity);
        finish();
    }
    //Local
    private void readCategoryConfigLocalFile(){
    	InputStream inputStream = null;
    	try {
    		// Reads local-config.xml for the current config folder. The finally block closes the
    		// stream whether parsing succeeds or not.
    		inputStream = Utils.getConfigFileInputStreem(this, ApplicationMgr.getInstance().getGeneralData(), "local-config.xml");
			ApplicationMgr.getInstance().setConfigCategories(XmlUtils.getCategorySettingInfo(inputStream));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    private void showInternetConnecting() {
		showInternetConnecting(this);
    }
    
    // holding the header logo for 10 seconds offers to switch into test mode
    private View.OnTouchListener onTouchLogoListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
	    	SharedPreferences prefs = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
			String modeApp = prefs.getString("ECCE_Mode_App", "runMode");
			// Only in "runMode": press schedules the test-mode prompt for 10000 ms later, and
			// release or a cancelled touch cancels it. Once the mode is "testMode", a hold does nothing.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(modeApp.equals("runMode")){
					handlerAnimation.postDelayed(runnableAnimation, 10000);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if(modeApp.equals("runMode")){
					handlerAnimation.removeCallbacks(runnableAnimation);
				}
				break;

			default:
				break;
			}
			// Always consumes the event so that the matching ACTION_UP or ACTION_CANCEL is
			// delivered here and can cancel the pending prompt.
			return true;
		}
	};
    
    /**
     * Created on the activity's thread, so the delayed prompt runs on the UI thread.
     */
    private Handler handlerAnimation = new Handler();

    @Override
    protected void onDestroy() {
        // Removes a pending test-mode prompt so it cannot try to show a dialog for a destroyed
        // activity.
        handlerAnimation.removeCallbacks(runnableAnimation);
        super.onDestroy();
    }
    /**
     * Runs after ten seconds of holding the logo and asks whether to switch to test mode.
     */
    private Runnable runnableAnimation = new Runnable() {
		
		@Override
		public void run() {
			

			AlertDialog.Builder dialogTestmode = new AlertDialog.Builder(WelcomeScreen.this);
			dialogTestmode.setMessage(WelcomeScreen.this.getString(R.string.common_testmode_alert_activetestmode));
			dialogTestmode.setPositiveButton(WelcomeScreen.this.getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes the cached project list and the carousel file when it exists, then
					// clears the carousel categories, the stored category list and the order data.
					// These resets are made before the mode flag is stored.
					try {
						FileUtils.deleteFile(Constants.ROOT_FOLDER_FILE + ApplicationMgr.getInstance().getGeneralData().getConfigFolder() + "/projectList.txt");
						if (new File(Constants.ROOT_FOLDER_FILE + ApplicationMgr.getInstance().getGeneralData().getConfigFolder() + "/carousel.xml").exists()) {
							FileUtils.deleteFile(Constants.ROOT_FOLDER_FILE + ApplicationMgr.getInstance().getGeneralData().getConfigFolder() + "/carousel.xml");
						}
						ApplicationMgr.getInstance().setCarouselConfigCategories(null);
						Pref pref = new Pref(getApplicationContext());
						pref.setCategoryListData(null);
						clearOrderDatas();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Finishes every tracked activity. The new mode is written with commit() so it
					// is persisted before the app is reopened.
					for (Activity activity : sActivities) {
						activity.finish();
					}
					SharedPreferences prefs = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("ECCE_Mode_App", "testMode");
					editor.commit();
					mRetainObject.setCheckMenuButtonHolding(false);
					
				}
			});
			dialogTestmode.setNegativeButton(WelcomeScreen.this.getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mRetainObject.setCheckMenuButtonHolding(false);
				}
			});
			AlertDialog alertDialog = dialogTestmode.create();
			alertDialog.show();
			// Copies the dialog window's attributes and overrides only the width, fixing it at 400
			// pixels.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        lp.copyFrom(alertDialog.getWindow().getAttributes());
	        lp.width = 400;
	        alertDialog.getWindow().setAttributes(lp);
		}
	};
	
    /**
     * Holds the menu-button holding flag. Both test-mode dialog buttons reset it to false.
     */
    class RetainObject {
    	private boolean checkMenuButtonHolding = false;
    	
    	public void setCheckMenuButtonHolding(boolean chectState) {
    		this.checkMenuButtonHolding = chectState;
    	}
    	
    	public boolean isCheckMenuButtonHolding() {
    		return this.checkMenuButtonHolding;
    	}
    }
}
