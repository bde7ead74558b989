/*
 * Lets the user pick a country from the bundled app-config.xml and turns that choice into shared
 * ApplicationMgr state: general data, current country and country value, locale, server URLs and
 * the default send-via product. It then routes to the welcome, category, payment or send-via flow.
 * onCreate sets up paths and device data and reads the country list. When the stored installed
 * client version differs from a fixed value, it wipes stored data, then calls showTestModeConfirm,
 * which fills the spinner lists and either shows the test-mode dialog or goes straight to
 * afterTestModeIndentify. After that, onCreate picks server URLs by mode and builds the view, and
 * share intents are handed to CopyPhotosTask, which copies the shared images before product
 * selection starts.
 */
package com.quameno.view.makebasket.countries;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.ImageMgr;
import com.quameno.application.setting.Country;
import com.quameno.application.setting.CountryValue;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.DeviceData;
import com.quameno.bussinesslayer.GeneralData;
import com.quameno.bussinesslayer.Product;
import com.quameno.bussinesslayer.User;
import com.quameno.service.FakeX509TrustManager;
import com.quameno.util.AddressParser;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.Pref;
import com.quameno.util.StringUtils;
import com.quameno.util.Utils;
import com.quameno.util.XmlUtils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.products.SendViaProductSelectionActivity;
import com.quameno.view.makebasket.welcome.WelcomeScreen;
import com.quameno.view.order.paymentdetail.PaymentDetailScreen;
import com.ephoto.photonew.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryScreen extends BaseScreen {

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog for the test-mode prompt.
	 */
	private static final int CHECK_TEST_MODE_ID = 1;
	private Spinner spinnerCountry, spinnerLanguage;
	private Button buttonNext;
	/**
	 * Display names of the countries, filled by showTestModeConfirm in the same order as configs,
	 * so one spinner position indexes both.
	 */
	private ArrayList<String> countries = new ArrayList<String>();
	/**
	 * One list of display language names for each country whose values are non-null, picked by
	 * spinner position in countrySelectedListener.
	 */
	private ArrayList<ArrayList<String>> languages = new ArrayList<ArrayList<String>>();
	private ArrayAdapter<String> adapterCountry, adapterLanguage;
	private ArrayList<Country> configs;
	/**
	 * Set by showTestModeConfirm from checkDefaultCountry; true only when the asset's default
	 * country name matched a config entry.
	 */
	private Boolean hasCountryConfig;
	Pref pref;

	/**
	 * Temp file paths of images received through a share intent, filled by the background task and
	 * passed on to the product selection screen.
	 */
	ArrayList<String> sendViaImages = new ArrayList<String>();
	/**
	 * Read from the default shared preferences in onCreate; -1 means no send-via product has been
	 * stored yet.
	 */
	private int sendViaProductId;
	RelativeLayout sendViaLayout, countryLayout;

	/**
	 * Swaps the language spinner's adapter to the languages of the country at the selected
	 * position, so the two spinners stay in step.
	 */
	private AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			adapterLanguage = new ArrayAdapter<String>(getApplicationContext(),
					android.R.layout.simple_spinner_item, languages.get(position));
			adapterLanguage
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerLanguage.setAdapter(adapterLanguage);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * When ECCE_Init_App is "yes" a change needs a restart, so the user must confirm through
	 * dialogClickListener. Otherwise the selection is saved, the cellular-data default is
	 * re-seeded from the new country, and the welcome screen opens.
	 */
	private View.OnClickListener buttonClickedListener = new View.OnClickListener() {
		public void onClick(View v) {

			SharedPreferences appPref = getSharedPreferences("ECCEPreferences",
					Context.MODE_PRIVATE);
			if (appPref.getString("ECCE_Init_App", "no").equals("yes")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CountryScreen.this);
				builder.setMessage(
						CountryScreen.this
								.getString(R.string.makebasket_countries_warning_restart))
						.setPositiveButton(
								CountryScreen.this
										.getString(R.string.common_button_ok),
								dialogClickListener)
						.setNegativeButton(
								CountryScreen.this
										.getString(R.string.common_button_cancel),
								dialogClickListener).show();
			} else {
				saveRelatedDataCountry();
				// Removing the key first makes setChangeableDefaults write the new country's
				// default instead of keeping the previous value.
				cleanupChangeableDefaults();
				setChangeableDefaults();

				Intent intent = new Intent(getApplicationContext(),
						WelcomeScreen.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Confirm resets order info, applies the new country and drops the cellular-data default, then
	 * wipes stored data and finishes every tracked activity; cancel leaves everything unchanged.
	 */
	private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				new BussinessClass(CountryScreen.this).resetOrderInfo(true);
				saveRelatedDataCountry();
				cleanupChangeableDefaults();
				deleteDataAndCloseApp();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.setLocale(this);
		title = getString(R.string.makebasket_countries_title);
		setTitleShow(false);
		super.onCreate(savedInstanceState);

        SharedPreferences appPref = getSharedPreferences("ECCEPreferences",
                Context.MODE_PRIVATE);
        // Tracking setup only runs once the user has agreed to usage data, read from the same
        // preferences file used throughout this screen.
        boolean isUsageDataAllowedForAnonymousTracking = appPref.getBoolean("ECCE_usage_data_agreed", false);
        if (isUsageDataAllowedForAnonymousTracking) {
            Utils.initializeFabric(this);
        }

		// Must run first: the Constants paths set here are used by deleteData, setProductListData
		// and the file reads below.
		loadPackageSystem();

		setDeviceData();

		pref = new Pref(this);

		// On tablets the saved general data is loaded early and the country name list for
		// AddressParser is read from assets.
		if(Utils.isTablet(this)) {
			getGeneralDataFromPreference();
			setShopingCardShow(false);
			readCountryName();
		}

		configs = readAppConfigFile();

		// With no countries there is nothing to select, so the user only gets a dialog that
		// finishes the activity; returning here skips setupView and the URL setup.
		if (configs == null || configs.size() == 0) {
			TextView textView = new TextView(getApplicationContext());
			textView.setText("There is no country in the config File. Please re-install application");
			textView.setLayoutParams(new LayoutParams(
					200, LayoutParams.WRAP_CONTENT));
			textView.setPadding(Constants.PADDING_TYPE_2, 5,
					Constants.PADDING_TYPE_2, 5);

			AlertDialog.Builder builder = new AlertDialog.Builder(CountryScreen.this);
			builder.setView(textView);
			builder.setPositiveButton("Close application",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					});
			builder.create();

			builder.show();
			return;

		} else {
			getGeneralDataFromPreference();
			// A stored installed client version other than this constant triggers a full reset.
			// Files and the orders directory are removed, and general data is replaced by a fresh
			// object, saved and reloaded. ECCE_Init_App becomes "none", so checkCountrySelected
			// reports that no country is chosen yet.
			if (!"17101900"
					.equals(ApplicationMgr.getInstance().getGeneralData()
							.getInstalledClientVersion())) {

				deleteData();

				FileUtils.deleteDirectory(new File("/sdcard/Photo Orders"));

				ApplicationMgr.getInstance().setGeneralData(new GeneralData());
				setGeneralDataToPreference();
				// init value
				getGeneralDataFromPreference();

				Editor editor = appPref.edit();
				editor.putString("ECCE_Init_App", "none");
				editor.commit();

				ApplicationMgr.getInstance().setIsUpdate(true);

			}
			// Also reads the server settings that the URL lookups below index into.
			showTestModeConfirm();
		}

		// The mode is an index into each URL list; mode 1 is test mode, so
		// getMainTronliteUrl().get(1) gives the test main URL.
		int modeApp = getCurrentMode();
		ApplicationMgr.getInstance().setTronliteUrl(
				ApplicationMgr.getInstance().getServerSetting()
						.getMainTronliteUrl().get(modeApp));
		ApplicationMgr.getInstance().setFallbackTronliteUrl(
				ApplicationMgr.getInstance().getServerSetting()
						.getFallbackTronliteUrl().get(modeApp));
		ApplicationMgr.getInstance().setEcceRomaUrl(
				ApplicationMgr.getInstance().getServerSetting()
						.getMainEcceRomaUrl().get(modeApp));
		ApplicationMgr.getInstance().setFallbackEcceRomaUrl(
				ApplicationMgr.getInstance().getServerSetting()
						.getFallbackEcceRomaUrl().get(modeApp));

		if (modeApp == 1) {
			// we are in test mode (getCurrentMode == 1)
			FakeX509TrustManager.apply();
		} else {
			// we are in run mode (not test mode)
			FakeX509TrustManager.reset();
		}

		setupView();

		Intent intent = getIntent();
		String action = intent.getAction();

		// Both layouts come from the view built by setupView, so these lookups must follow it.
		sendViaLayout = (RelativeLayout) findViewById(R.id.sendvia_layout);
		countryLayout = (RelativeLayout) findViewById(R.id.country_screen_layout);

		// Check if it is for Send Via
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {

			// Share intents show only the send-via layout; a missing default product ends the
			// activity with a toast before any copying starts.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			sendViaProductId = prefs.getInt("sendViaProductId", -1);
			sendViaLayout.setVisibility(View.VISIBLE);
			countryLayout.setVisibility(View.GONE);

			if (sendViaProductId == -1) {
				Toast.makeText(this, "No default Send-Via product set", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// afterTestModeIndentify skips its category jump for these actions, leaving navigation
			// to this task.
			new CopyPhotosTask().execute();
			
		}
		
		if (appPref.getBoolean("ECCE_usage_data_agreed", false)) {
		Utils.initializeAdjust(this);
		}

	}

	/**
	 * Copies shared images off the main thread. Then, on the main thread, it opens product
	 * selection in a cleared new task with the copied paths and closes this screen.
	 */
	private class CopyPhotosTask extends AsyncTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... params) {
			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();
			// Only image MIME types are copied: "image/jpeg" passes, while "text/plain" or a null
			// type leaves sendViaImages empty.
			if (Intent.ACTION_SEND.equals(action) && type != null) {
			    if (type.startsWith("image/")) {
			    	Log.d("TEST", "GETTING INTENT");
			    	getImageFromUri(intent);
			    }
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
			        && type != null) {
			    if (type.startsWith("image/")) {
			    	getMultipleImagesFromUri(intent);
			        // Handle multiple images being sent
			    }
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			Log.d("TEST", "FINISHED COPYING, STARTING SENDVIA");
			
			Intent startIntent = new Intent(CountryScreen.this, SendViaProductSelectionActivity.class);
			// NEW_TASK with CLEAR_TASK removes the existing task's activities, so the product
			// screen becomes the root of the task.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startIntent.putExtra("sendViaIntent", sendViaImages);
			startActivity(startIntent);
			sendViaLayout.setVisibility(View.GONE);
			finish();
		}
		
	}
	
	
	/**
	 * Replaces sendViaImages with the one copied path, or with an empty list when the copy failed;
	 * a missing EXTRA_STREAM leaves the list untouched.
	 */
	void getImageFromUri(Intent intent) {
	    Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    if (imageUri != null) {

	    	ArrayList<String> tempList = new ArrayList<String>();
	    	String imagePath = getAbsolutePath(imageUri);
	    	if (imagePath != null) {
	    		tempList.add(imagePath);
	    	}
	    	sendViaImages.clear();
	    	sendViaImages.addAll(tempList);
	    	
	    }  
	}
	

	/**
	 * Copies each URI in order and keeps only the successful copies, so three URIs with one
	 * failure yield two paths; a missing extra leaves sendViaImages as it was.
	 */
	void getMultipleImagesFromUri(Intent intent) {
	ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	ArrayList<String> tempList = new ArrayList<String>();
		
	    if (imageUris != null) {

	    	for(Uri imageUri:imageUris){
	    		String imagePath = getAbsolutePath(imageUri);
	    		if (imagePath != null) {
	    			tempList.add(imagePath);
	    		}
	    	}
	    	sendViaImages.clear();
	    	sendViaImages.addAll(tempList);
	    	
	    }     	
	}	
	
    /**
     * Decodes the image at the URI and writes it as a new uniquely named JPEG in the temp folder
     * for the current send-via product. It returns that path, or null when the source cannot be
     * opened, read or accessed.
     */
    public String getAbsolutePath(Uri uri) { 
    	
    	int productId = sendViaProductId;
    	String path = FileUtils.getUniqueFilePathToTemp(productId) + FileUtils.getJpgFileNameUnique();

        Log.e("Country Screen Send Via", "path " + path);
        
    	try {
        	Bitmap tempBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
			FileUtils.writeBitmapToFile(path, tempBitmap);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			path = null;
		} catch (IOException e) {
			e.printStackTrace();
			path = null;
		} catch (SecurityException e) {
			e.printStackTrace();
			path = null;
		}
    	
       return path;
    }     

	/**
	 * The dialog cannot be dismissed with back, so the user must choose. Switching to run mode
	 * stores "runMode", wipes data and closes the app; proceeding stays in test mode via
	 * afterTestModeIndentify.
	 */
	protected Dialog onCreateDialog(int id) {
		if (id == CHECK_TEST_MODE_ID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getString(R.string.common_testmode_alert_removetestmode))
					.setCancelable(false)
					.setPositiveButton(
							getString(R.string.common_testmode_button_removetestmode),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									SharedPreferences appPref = getSharedPreferences(
											"ECCEPreferences",
											Context.MODE_PRIVATE);
									Editor editor = appPref.edit();
									editor.putString("ECCE_Mode_App",
											"runMode");
									editor.commit();
									deleteDataAndCloseApp();
								}
							})
					.setNegativeButton(
							getString(R.string.common_testmode_button_proceed),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									afterTestModeIndentify();
								}
							});
			AlertDialog alert = builder.create();
			return alert;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Derives the static file paths from the app's internal files directory: with a files
	 * directory of /x/files, images go to /x/files/images/ and the order file is
	 * /x/files/orderProduct.txt.
	 */
	private void loadPackageSystem() {
		try {
			Constants.APP_PACKAGE_NAME = getPackageName();
			Constants.ROOT_IMAGE_FOLDER = getFilesDir().getPath() + "/images/";
			Constants.ROOT_FOLDER_FILE = getFilesDir().getPath() + "/";
			Constants.PROJECT_ORDER_FILEPATH = Constants.ROOT_FOLDER_FILE
					+ "orderProduct.txt";

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the selection screen from countries and languages; both must already be filled by
	 * showTestModeConfirm, and languages.get(0) needs at least one entry.
	 */
	private void setupView() {
		setContentView(R.layout.makebasket_countries);

		TextView headerText = (TextView) findViewById(R.id.makebasket_countries_textview_select);
		headerText.setText(getString(R.string.makebasket_countries_text_center));

		buttonNext = (Button) findViewById(R.id.makebasket_countries_button_OK);
		buttonNext.setText(getString(R.string.common_button_next));
		buttonNext.setOnClickListener(buttonClickedListener);

		adapterCountry = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countries);
		adapterCountry
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry = (Spinner) findViewById(R.id.makebasket_countries_spinner_country);
		spinnerCountry
				.setPrompt(getString(R.string.makebasket_countries_title));
		spinnerCountry.setAdapter(adapterCountry);
		spinnerCountry.setOnItemSelectedListener(countrySelectedListener);

		// Setting the selection fires countrySelectedListener, which replaces the initial language
		// adapter with the list for the selected country.
		spinnerCountry.setSelection(getCountryPosition());

		adapterLanguage = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_spinner_item, languages.get(0));
		adapterLanguage
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLanguage = (Spinner) findViewById(R.id.makebasket_countries_spinner_language);
		spinnerLanguage.setAdapter(adapterLanguage);
		
		// The language spinner is display-only; the language actually used is chosen in
		// saveRelatedDataCountry from the device language.
		spinnerLanguage.setEnabled(false);
		
	}

	/**
	 * Continues startup once test mode is settled. With a stored country it restores the current
	 * country and value, loads products, and either offers to resume an unfinished payment upload
	 * or goes to categories. With none it shows the selector, and may jump to the welcome screen
	 * when the asset's default country matched.
	 */
	private void afterTestModeIndentify() {
		// prepare default user data
		setDefaultUserData();
		String country = checkCountrySelected();
		if (!country.equals("none")) {
			// The country is located by its saved name; an unknown name falls back to position 0.
			Country currentCountry = configs.get(defaultCountry());
			ApplicationMgr.getInstance().setCurrentCountry(currentCountry);

			// Select language based on selected country
			for (CountryValue tmpCountryValue : currentCountry.getValues()) {
				String defaultLang = ApplicationMgr.getInstance()
						.getGeneralData().getLanguage();
				if (tmpCountryValue.getLanguage().equals(defaultLang)) {
					ApplicationMgr.getInstance().setCurrentCountryValue(
							tmpCountryValue);
					Pref appPre = new Pref(CountryScreen.this);
					appPre.setCountryValueData(tmpCountryValue);
				}
			}

			setChangeableDefaults();

			BussinessClass bc = new BussinessClass(this);
			// An invalid product list file means the country's data must be fetched again, so the
			// changed flag is set and the welcome screen opens instead of loading products.
			if (!bc.checkProductListFileIsValid()) {
				Log.d("country", "aici3");
				ApplicationMgr.getInstance().setCountryChanged(true);
				setupView();
				startActivity(new Intent(getApplicationContext(),
						WelcomeScreen.class));
			} else {
				// A blank white view replaces the selection screen while data loads and any dialog
				// shows.
				LinearLayout newView = new LinearLayout(getApplicationContext());
				newView.setBackgroundColor(Color.WHITE);
				setContentView(newView);

				Utils.readCategoryConfigLocalFile(this);
				setProductListData();

				// A non-empty session id from the order file marks an order whose upload did not
				// finish.
				final String continuingSessionId = bc.readOrderFile(
						getApplicationContext(), this);

				if (bc.productsExistInBasket(this)) {
					ApplicationMgr.getInstance().getOrderRequest()
							.setOrderProducts(
									FileUtils
											.readFileProductList(getApplicationContext()));
				}

				if (continuingSessionId != null
						&& continuingSessionId.equals("") == false) {
					// Ok resumes the upload on the payment screen with that session id; Cancel
					// resets order info, deletes the external orders directory and goes to
					// categories.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(
							this.getString(R.string.common_msgerror_orderfail))
							.setPositiveButton(
									this.getString(R.string.common_button_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Go to payment screen to try to
											// finish payment process
											Intent continueIntent = new Intent(
													getApplicationContext(),
													PaymentDetailScreen
															.paymentDetailScreenForContext(CountryScreen.this));
											continueIntent
													.setAction(Intent.ACTION_MAIN);
											continueIntent.putExtra(
													"ContinueUpload", true);
											continueIntent.putExtra(
													"sessionId",
													continuingSessionId);
											CountryScreen.this
													.startActivity(continueIntent);
											CountryScreen.this.finish();
										}
									})
							.setNegativeButton(
									this.getString(R.string.common_button_cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

											try {
												new BussinessClass(
														CountryScreen.this)
														.resetOrderInfo(true);
												FileUtils
														.deleteDirectory(new File(
																"/sdcard/Acme Photo Orders/"));
											} catch (Exception e) {
												e.printStackTrace();
											}

											gotoCategoryScreen();
											CountryScreen.this.finish();
										}
									});

					AlertDialog alert = builder.create();

					alert.show();
				} else {
					// For share intents the activity stays open, so CopyPhotosTask can finish and
					// hand over.
					if (!Intent.ACTION_SEND.equals(getIntent().getAction()) && !Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
						// go to the category screen and finish
						Log.d("TEST", "FINISHING COUNTRY");
						ApplicationMgr.getInstance().renewCurrentProduct();
						gotoCategoryScreen();
						finish();
					}
				}
			}

		} else {
			// No country chosen yet: seed defaults and show the selector.
			setChangeableDefaults();
			setupView();
			if (hasCountryConfig) {
				Log.d("country", "aici2");
				setGeneralDataToPreference();
				startActivity(new Intent(getApplicationContext(),
						WelcomeScreen.class));
			}
		}
	}

	/**
	 * Runs only when no country is stored and the screen was not opened to reselect. It picks the
	 * asset's default country by name, else one matching the device country, else the first
	 * config. It then fills general data from that country and a value matching the device
	 * language, applies the locale and seeds the send-via product. Returns true only when the
	 * asset's default name matched.
	 */
	private boolean checkDefaultCountry() {

		boolean hasCountryConfig = false;

		// set default country
		String country = checkCountrySelected();
		if (country.equals("none") && !getIntent().getBooleanExtra("reselect", false)) {
			String countryName = readDefaultCountry();
			Country defaultCountry = null;

			for (Country tmpCountry : configs) {
				if (tmpCountry.getName().equals(countryName)) {
					defaultCountry = tmpCountry;
					hasCountryConfig = true;
					break;
				}
			}
			if (defaultCountry == null) {
				defaultCountry = getCountry();
			}
			if (defaultCountry != null) {
				// Save the default country config
				ApplicationMgr.getInstance().setCurrentCountry(defaultCountry);

				CountryValue currentCountryValue = null;

				// Select language based on default country
				for (CountryValue tmpCountryValue : defaultCountry.getValues()) {
					String defaultLang = getResources().getConfiguration().locale
							.getISO3Language();
					if (tmpCountryValue.getLanguage().equals(defaultLang)) {
						currentCountryValue = tmpCountryValue;
					}
				}
				// if no value matches the device language, use the first one
				if (currentCountryValue == null
						&& defaultCountry.getValues().size() > 0) {
					currentCountryValue = defaultCountry.getValues().get(0);
				}

				if (currentCountryValue != null) {
					ApplicationMgr.getInstance().getGeneralData()
							.setCountry(defaultCountry.getCode());
					ApplicationMgr.getInstance().getGeneralData()
							.setCountryName(defaultCountry.getName());
					ApplicationMgr.getInstance().getGeneralData()
							.setLanguage(currentCountryValue.getLanguage());
					ApplicationMgr.getInstance().getGeneralData()
							.setConfigFolder(currentCountryValue.getConfigDirectory());
					ApplicationMgr.getInstance().getGeneralData()
							.setCustomer(currentCountryValue.getCustomer());
					ApplicationMgr.getInstance().getGeneralData()
							.setKeyAccount(currentCountryValue.getKeyAccount());
					ApplicationMgr.getInstance().getGeneralData()
							.setCurrency(defaultCountry.getCurrency());
					ApplicationMgr.getInstance().getGeneralData()
							.setPrice_format(defaultCountry.getPriceFormat());
					ApplicationMgr
							.getInstance()
							.getGeneralData()
							.setUnitCurrency(defaultCountry.getUnitCurrentcy());
					ApplicationMgr.getInstance().getGeneralData()
							.setDecimalPlace(defaultCountry.getDecimalPlace());
					ApplicationMgr.getInstance().getGeneralData()
							.setDateFormat(defaultCountry.getDateFormat());

					ApplicationMgr.getInstance().setCurrentCountryValue(
							currentCountryValue);
					Pref appPre = new Pref(CountryScreen.this);
					appPre.setCountryValueData(currentCountryValue);

					// The locale is built from the ISO2 forms of the stored ISO3 language and
					// country codes and applied to the base context's resources.
					Locale locObj = new Locale(
							Utils.iso3LanguageCodeToIso2LanguageCode(currentCountryValue.getLanguage()),
							Utils.iso3CountryCodeToIso2CountryCode(defaultCountry.getCode()));
					Configuration config = new Configuration();
					config.locale = locObj;
					getBaseContext().getResources().updateConfiguration(
							config, null);

					setDefaultSendViaProduct();
				}
			}
		}

		return hasCountryConfig;
	}

	// Get default country position when starting this screen
	private int defaultCountry() {
		// Returns the index of the first config whose name equals the saved country name, or 0
		// when none matches or the name is null.
		String countryName = ApplicationMgr.getInstance().getGeneralData()
				.getCountryName();
		int countryPos = 0;
		for (Country tmpCountry : configs) {
			if (tmpCountry.getName().equals(countryName)) {
				countryPos = configs.indexOf(tmpCountry);
				break;
			}
		}
		return countryPos;
	}

	/**
	 * Uses the saved country name when present; otherwise it takes the last config whose code
	 * equals the device's ISO3 country. Any exception, such as a locale without an ISO3 code,
	 * leaves position 0.
	 */
	private int getCountryPosition() {
		int countryPos = 0;
		try {
			// if there is a country select then getCurrentCountry

			if (ApplicationMgr.getInstance().getGeneralData().getCountryName() != null
					&& ApplicationMgr.getInstance().getGeneralData()
							.getCountryName().length() != 0) {
				countryPos = defaultCountry();
			} else {
				Locale loc = Locale.getDefault();
				String countryDevice = loc.getISO3Country();

				for (Country tmpCountry : configs) {
					if (tmpCountry.getCode().equals(countryDevice)) {
						countryPos = configs.indexOf(tmpCountry);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return countryPos;
	}

	// get country based on device locale
	private Country getCountry() {
		// Matches codes case-insensitively against the device ISO3 country; with no match the
		// first config is returned, and null only when configs is empty.
		String countryDevice = Locale.getDefault().getISO3Country();
		for (Country tmpCountry : configs) {
			if (tmpCountry.getCode().equalsIgnoreCase(countryDevice)) {
				return tmpCountry;
			}
		}

		// returning default value
		if (configs.size() > 0) {
			return configs.get(0);
		}

		return null;
	}

	/**
	 * Returns "none" when opened with the reselect extra; otherwise returns the stored
	 * ECCE_Init_App value, which is also "none" when nothing has been stored.
	 */
	private String checkCountrySelected() {
		SharedPreferences appPref = getSharedPreferences("ECCEPreferences",
				Context.MODE_PRIVATE);
		String statusCountry = appPref.getString("ECCE_Init_App",
				"none");

		String country = "none";
		if (getIntent().getBooleanExtra("reselect", false)) {
			country = "none";
		} else {
			country = statusCountry;
		}
		return country;
	}

	/**
	 * The spinner position indexes configs, and the country must have at least one value, since
	 * values.get(0) is the fallback. The first value whose language, converted to ISO2, equals the
	 * device language is used instead. Afterwards it saves general data, reloads the config and
	 * language files for the chosen folder, applies the locale and seeds the send-via product.
	 */
	private void saveRelatedDataCountry() {
		String localeLanguage = Locale.getDefault().getLanguage();

		int posCountry = spinnerCountry.getSelectedItemPosition();

		Country currentCountry = configs.get(posCountry);
		CountryValue currentCountryValue = currentCountry.getValues().get(0);
		
		Log.w("lang", "device: " + localeLanguage);
		for (CountryValue tempCountryValue : currentCountry.getValues()) {
			Log.w("lang", tempCountryValue.getCountryCode() + " -> " + tempCountryValue.getLanguage());
			Log.w("lang", "device2: " + getResources().getConfiguration().locale.getLanguage());
			if (Utils.iso3LanguageCodeToIso2LanguageCode(tempCountryValue.getLanguage()).equals(localeLanguage)) {
				currentCountryValue = tempCountryValue;
				break;
			}
		}

		ApplicationMgr.getInstance().getGeneralData()
				.setCountry(currentCountry.getCode());
		ApplicationMgr.getInstance().getGeneralData()
				.setCountryName(currentCountry.getName());
		ApplicationMgr.getInstance().getGeneralData()
				.setLanguage(currentCountryValue.getLanguage());
		ApplicationMgr.getInstance().getGeneralData()
				.setConfigFolder(currentCountryValue.getConfigDirectory());
		ApplicationMgr.getInstance().getGeneralData()
				.setCustomer(currentCountryValue.getCustomer());
		ApplicationMgr.getInstance().getGeneralData()
				.setKeyAccount(currentCountryValue.getKeyAccount());
		ApplicationMgr.getInstance().getGeneralData()
				.setCurrency(currentCountry.getCurrency());
		ApplicationMgr.getInstance().getGeneralData()
				.setPrice_format(currentCountry.getPriceFormat());
		ApplicationMgr.getInstance().getGeneralData()
				.setUnitCurrency(currentCountry.getUnitCurrentcy());
		ApplicationMgr.getInstance().getGeneralData()
				.setDecimalPlace(currentCountry.getDecimalPlace());
		ApplicationMgr.getInstance().getGeneralData()
				.setDateFormat(currentCountry.getDateFormat());

		ApplicationMgr.getInstance().setCurrentCountry(currentCountry);
		ApplicationMgr.getInstance().setCurrentCountryValue(currentCountryValue);
		Pref appPre = new Pref(CountryScreen.this);
		appPre.setCountryValueData(currentCountryValue);
		// Saved before the reads below, which locate their files through the updated general data.
		setGeneralDataToPreference();
		readConfigLocalFile(ApplicationMgr.getInstance().getGeneralData());
		readLanguageFile(ApplicationMgr.getInstance().getGeneralData());
		
		Locale locObj = new Locale(
				Utils.iso3LanguageCodeToIso2LanguageCode(currentCountryValue.getLanguage()),
				Utils.iso3CountryCodeToIso2CountryCode(currentCountry.getCode()));
		Configuration config = new Configuration();
		config.locale = locObj;
		getBaseContext().getResources().updateConfiguration(
				config, null);
		
		Log.d("locale", getResources().getConfiguration().locale.toString());
		
		setDefaultSendViaProduct();
	}

	/**
	 * Stores a send-via product only when none is stored yet: the country's default id when
	 * positive, else the first listed id. For ids [12, 7] and default 0 it stores 12; countries
	 * without send-via ids leave the preference untouched.
	 */
	private void setDefaultSendViaProduct() {
		ArrayList<Integer> sendViaProductIds = ApplicationMgr.getInstance().getCurrentCountry().getSendViaProductIds();
		
		if (sendViaProductIds == null || sendViaProductIds.isEmpty()) {
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int defaultSendViaProductId = prefs.getInt("sendViaProductId", -1);
		
		if (defaultSendViaProductId == -1) {
			
			int sendViaProductId;
			
			// Get default Id or default to first in file
			if (ApplicationMgr.getInstance().getCurrentCountry().getSendViaDefaultProductId() > 0) {
				sendViaProductId = ApplicationMgr.getInstance().getCurrentCountry().getSendViaDefaultProductId();
			} else {
				sendViaProductId = sendViaProductIds.get(0);
			}
			
			prefs.edit().putInt("sendViaProductId", sendViaProductId).commit();
		}
		
	}
	
	/**
	 * Fills the parallel countries and languages lists and the server settings. It then asks about
	 * test mode only when the stored mode is "testMode" and the screen was not opened from the
	 * category screen.
	 */
	private void showTestModeConfirm() {
		hasCountryConfig = checkDefaultCountry();

		readConfigLocalFile(ApplicationMgr.getInstance().getGeneralData());
		readServerConfigFile();

		// look up the display name of each country, falling back to the
		// resource key

		for (Country tmpcountry : configs) {
			// Each country name maps to a string resource key: "Czech Republic" becomes
			// makebasket_country_czech_republic, with each slash or space turned into an
			// underscore.
			String nameCountryImage = "makebasket_country_"
					+ tmpcountry.getName().toLowerCase();
			nameCountryImage = nameCountryImage.replaceAll("/", "_");
			nameCountryImage = nameCountryImage.replaceAll(" ", "_");
			Log.d("imgOverView", nameCountryImage);
			int id = getResources().getIdentifier(nameCountryImage, "string",
					getPackageName());

			String text = nameCountryImage;

			// When no such resource exists, the key itself is shown.
			try {
				text = getResources().getString(id);

			} catch (Exception e) {
				e.printStackTrace();
			}

			countries.add(text);

			if (tmpcountry.getValues() != null) {
				ArrayList<CountryValue> cValues = tmpcountry.getValues();
				ArrayList<String> languageStrings = new ArrayList<String>();

				for (CountryValue cValue : cValues) {
					String language = cValue.getLanguage();
					language = Utils.languageCodeToDisplay(language);
					languageStrings.add(language);
				}

				languages.add(languageStrings);
			}
		}

		ImageMgr.getInstance().setResource(getResources());

		SharedPreferences appPref = getSharedPreferences("ECCEPreferences",
				Context.MODE_PRIVATE);
		String app_mode = appPref.getString("ECCE_Mode_App",
				"runMode");
		boolean fromCategory = getIntent().getBooleanExtra("fromCategory",
				false);
		if (app_mode.equals("testMode") && !fromCategory) {
			showDialog(CHECK_TEST_MODE_ID);
		} else {
			afterTestModeIndentify();
		}
	}

	/**
	 * Finishes every activity tracked in sActivities, then this one, after wiping data.
	 */
	private void deleteDataAndCloseApp() {
		deleteData();
		for (Activity tmpActivity : sActivities) {
			tmpActivity.finish();
		}
		finish();
	}

	/**
	 * Removes the product list, carousel file and order file, clears cached categories and order
	 * info, and deletes an external orders directory. The first exception stops the remaining
	 * steps and is only logged.
	 */
	private void deleteData() {
		try {

			FileUtils.deleteFile(Constants.ROOT_FOLDER_FILE
					+ ApplicationMgr.getInstance().getGeneralData()
							.getConfigFolder() + "/projectList.txt");
			if ((new File(Constants.ROOT_FOLDER_FILE
					+ ApplicationMgr.getInstance().getGeneralData()
							.getConfigFolder() + "/carousel.xml")).exists()) {
				FileUtils.deleteFile(Constants.ROOT_FOLDER_FILE
						+ ApplicationMgr.getInstance().getGeneralData()
								.getConfigFolder() + "/carousel.xml");
			}
			ApplicationMgr.getInstance().setCarouselConfigCategories(null);
			Pref appPre = new Pref(CountryScreen.this);
			appPre.setCategoryListData(null);
			FileUtils.deleteFile(Constants.PROJECT_ORDER_FILEPATH);
			new BussinessClass(this).resetOrderInfo(true);
			FileUtils.deleteDirectory(new File("/sdcard/NORDA Photo Orders/"));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Installs a placeholder buyer whose fields are all "ignore" as the default buyer.
	 */
	private void setDefaultUserData() {
		User user = new User();
		user.setLogin("ignore");
		user.setPassword("ignore");
		user.setFirstName("ignore");
		user.setLastName("ignore");
		user.setStreet("ignore");
		user.setPostalCode("ignore");
		user.setCity("ignore");
		user.setCountry("ignore");
		ApplicationMgr.getInstance().setDefaultBuyerUser(user);
	}

	/**
	 * Attaches device identity, camera, memory, OS and hardware details to the shared order
	 * request.
	 */
	@SuppressWarnings("deprecation")
	private void setDeviceData() {
		DeviceData deviceData = new DeviceData();
		deviceData.setDeviceId(Utils.findDeviceID(getBaseContext()));
		deviceData.setCameraResolution(Utils.getCameraResolution());
		deviceData.setMemory(Utils.getMemory(getApplicationContext()));
		deviceData.setOsName("Android");
		deviceData.setOsVersion(android.os.Build.VERSION.RELEASE);
		deviceData.setHardwareVendor(android.os.Build.MANUFACTURER);
		deviceData.setHardwareModel(android.os.Build.MODEL);
		ApplicationMgr.getInstance().getOrderRequest()
				.setDeviceData(deviceData);
	}

	/**
	 * Parses local-config.xml from the selected config folder into ApplicationMgr and Pref; the
	 * stream is closed in finally even when parsing fails.
	 */
	public void readConfigLocalFile(GeneralData generalData) {
		InputStream config = null;
		try {
			config = Utils.getConfigFileInputStreem(this, generalData,
					"local-config.xml");
			ApplicationMgr.getInstance().setXmlObjects(XmlUtils.parseXmlConfigFile(config));
			pref.setConfigLocalFileData(XmlUtils.parseXmlConfigFile(config));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (config != null) {
				try {
					config.close();
				} catch (Exception e) {
					// nothing to do
				}
			}
		}
	}

	/**
	 * Returns null when the asset cannot be opened or parsed, which onCreate treats like an empty
	 * list.
	 */
	private ArrayList<Country> readAppConfigFile() {
		ArrayList<Country> countries = null;
		InputStream configFile = null;
		try {
			configFile = getAssets().open("app-config.xml");
			countries = XmlUtils.parseAppConfigFile(configFile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (configFile != null) {
				try {
					configFile.close();
				} catch (Exception e) {
					// nothing to do
				}
			}
		}
		return countries;
	}

	private void readCountryName() {
		InputStream configFile = null;
		try {
			configFile = getAssets().open("country.txt");
			// Line breaks and commas both act as separators, and blanks are dropped: "A\r\nB\n\nC"
			// becomes "A,B,,C" and yields A, B and C.
			String[] countries = StringUtils.toString(configFile).replace("\r\n", ",").replace("\n", ",").split(",");
			List<String> countryList = new ArrayList<String>();
			
			for(String country : countries) {
				if(country != null && country.trim().length() > 0) {
					countryList.add(country.trim());
				}
			}
			
			AddressParser.sCountriesDB = countryList.toArray(new String[countryList.size()]); 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (configFile != null) {
				try {
					configFile.close();
				} catch (Exception e) {
					// nothing to do
				}
			}
		}
	}

	/**
	 * Returns an empty string when the asset cannot be opened or parsed.
	 */
	private String readDefaultCountry() {
		String defaultCountry = "";
		InputStream configFile = null;
		try {
			configFile = getAssets().open("app-config.xml");
			defaultCountry = XmlUtils.getDefaultCountry(configFile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (configFile != null) {
				try {
					configFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return defaultCountry;
	}

	/**
	 * Provides the server settings whose URL lists onCreate indexes by mode.
	 */
	private void readServerConfigFile() {
		InputStream configFile = null;
		try {
			configFile = getAssets().open("app-config.xml");
			ApplicationMgr.getInstance().setServerSetting(
					XmlUtils.getServerConfig(configFile));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (configFile != null) {
				try {
					configFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads the translation map from language.xml in the selected config folder.
	 */
	private void readLanguageFile(GeneralData generalData) {
		InputStream config = null;
		try {
			config = Utils.getConfigFileInputStreem(this, generalData,
					"language.xml");
			ApplicationMgr.getInstance().setLanguageMap(
					XmlUtils.processLanguage(config));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (config != null) {
				try {
					config.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Parses projectList.txt in the config folder into the product list kept in ApplicationMgr and
	 * Pref; a failure while reading is logged and leaves both unchanged.
	 */
	private void setProductListData() {
		try {

			ArrayList<Product> productList = Product
					.stringToProduct(FileUtils
							.readFileString(Constants.ROOT_FOLDER_FILE
									+ ApplicationMgr.getInstance()
											.getGeneralData().getConfigFolder()
									+ "/projectList.txt"));
			ApplicationMgr.getInstance().setProductList(productList);
			Pref appPre = new Pref(CountryScreen.this);
			appPre.setProductListData(productList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the country value's cellular-data default only when the key is absent, so an existing
	 * user choice is kept.
	 */
	private void setChangeableDefaults() {
		SharedPreferences appPref = getSharedPreferences("ECCEPreferences",
				Context.MODE_PRIVATE);
		if (!appPref.contains("ECCE_string_use_cellular_data")) {
			Editor editor = appPref.edit();
			editor.putBoolean("ECCE_string_use_cellular_data",
					ApplicationMgr.getInstance().getCurrentCountryValue()
							.isCellularDataUsageDefault());
			editor.commit();
		}
	}

	/**
	 * Removing the key lets the next setChangeableDefaults store the new country's default.
	 */
	private void cleanupChangeableDefaults() {
		SharedPreferences appPref = getSharedPreferences("ECCEPreferences",
				Context.MODE_PRIVATE);
		if (appPref.contains("ECCE_string_use_cellular_data")) {
			Editor editor = appPref.edit();
			editor.remove("ECCE_string_use_cellular_data");
			editor.commit();
		}
	}
}
