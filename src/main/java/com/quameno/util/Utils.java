package com.quameno.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.crashlytics.android.Crashlytics;
import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.Country;
import com.quameno.application.BaseApp;
import com.quameno.application.setting.CategorySetting;
import com.quameno.application.setting.EcceItemViewProperty;
import com.quameno.bussinesslayer.GeneralData;
import com.quameno.bussinesslayer.Product;
import com.quameno.view.makebasket.imageCrop.CoreWorkspaceFragment;
import com.quameno.view.makebasket.imageCrop.DrawingPanel;

import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.fabric.sdk.android.Fabric;

public class Utils {

	private static final String TAG = "Utils";
	private static final String PREFS_NAME = "ECCEPreferences";
	private static final String PREFS_LANGUAGE = "ECCE_string_language";
	private static final String PREFS_COUNTRY = "ECCE_string_country";
	private static final String PREFS_MODE_APPLICATION = "ECCE_Mode_App";
	private static final String PREFS_DEVICE_ID = "ECCE_device_id";
	private static final String PREFS_TOOLTIP_SHOWN = "ECCE_tooltip_shown_";

	/** Adjust app token of this app; test mode reports to the sandbox environment. */
	private static final String ADJUST_APP_TOKEN = "app000000000";
	/** Most images that one photobook dice page lays out. */
	private static final int PHOTOBOOK_DICE_PAGE_IMAGE_LIMIT = 10;
	/** A phone with at least this diagonal gets the choice of the double-page editor. */
	private static final double DOUBLE_WORKSPACE_MIN_INCHES = 5.0;

	private static boolean sAdjustStarted = false;
	private static boolean sFabricStarted = false;

	/*********************************************************/
	// Device and screen

	/** Tablet layouts live under -sw600dp, so this uses the same limit. */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean phoneScreenIsLargeEnoughForDoubleWorkspace(Activity activity) {
		DisplayMetrics dm = getDisplayMetrics(activity);
		double width = dm.widthPixels / (double) dm.xdpi;
		double height = dm.heightPixels / (double) dm.ydpi;
		return Math.sqrt(width * width + height * height) >= DOUBLE_WORKSPACE_MIN_INCHES;
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** A dimension resource in pixels. */
	public static int getDpDimension(Context context, int dimenResId) {
		return (int) context.getResources().getDimension(dimenResId);
	}

	/** The Android id, or else an id made once and kept in the preferences. */
	public static String findDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!StringUtils.isBlank(id)) {
			return id;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		id = prefs.getString(PREFS_DEVICE_ID, "");
		if (id.equals("")) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		return id;
	}

	/**
	 * Megapixels of the largest back camera sensor, 0 when unknown. Reading the characteristics
	 * needs no camera permission.
	 */
	public static int getCameraResolution() {
		try {
			if (Build.VERSION.SDK_INT < 21 || BaseApp.getContext() == null) {
				return 0;
			}
			CameraManager manager = (CameraManager) BaseApp.getContext().getSystemService(Context.CAMERA_SERVICE);
			long pixels = 0;
			for (String id : manager.getCameraIdList()) {
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
				Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				Size size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
				if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK && size != null) {
					pixels = Math.max(pixels, (long) size.getWidth() * size.getHeight());
				}
			}
			return Math.round(pixels / 1000000f);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** Total RAM in bytes, 0 when unknown. */
	public static long getMemory(Context context) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024L;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		try {
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
			return info.totalMem;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Size in MB of the ARGB_8888 bitmap the product is exported to. */
	public static double getProductBitmapSizeInMemoryMB(Product product) {
		return (double) product.getOptimalWidth() * product.getOptimalHeight() * 4 / 1048576.0;
	}

	/*********************************************************/
	// Locale and language

	/**
	 * Sets the language and country chosen in the country screen on the resources of the given
	 * context. Before a country is chosen nothing changes. Locale.setDefault is left alone, so
	 * the device locale stays readable.
	 */
	public static void setLocale(Context context) {
		try {
			Locale locale = getAppLocale(context);
			if (locale == null) {
				return;
			}
			Resources res = context.getResources();
			Configuration config = new Configuration(res.getConfiguration());
			config.locale = locale;
			res.updateConfiguration(config, res.getDisplayMetrics());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Locale getLocale() {
		Locale locale = getAppLocale(null);
		return locale != null ? locale : Locale.getDefault();
	}

	public static Locale getLocale(Context context) {
		Locale locale = getAppLocale(context);
		return locale != null ? locale : Locale.getDefault();
	}

	/**
	 * The locale of the general data, or of the stored preferences when there is none yet; null
	 * before any language was chosen.
	 */
	private static Locale getAppLocale(Context context) {
		GeneralData gd = ApplicationMgr.getInstance().getGeneralData();
		String language = gd != null ? gd.getLanguage() : null;
		String country = gd != null ? gd.getCountry() : null;
		if (StringUtils.isEmpty(language) && context != null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			language = prefs.getString(PREFS_LANGUAGE, "");
			country = prefs.getString(PREFS_COUNTRY, "");
		}
		if (StringUtils.isEmpty(language)) {
			return null;
		}
		return new Locale(iso3LanguageCodeToIso2LanguageCode(language), iso3CountryCodeToIso2CountryCode(country));
	}

	/** "DEU" or "deu" gives "DE"; an unknown code comes back as it is. */
	public static String iso3CountryCodeToIso2CountryCode(String iso3) {
		if (iso3 == null) {
			return "";
		}
		for (String iso2 : Locale.getISOCountries()) {
			try {
				if (new Locale("", iso2).getISO3Country().equalsIgnoreCase(iso3)) {
					return iso2;
				}
			} catch (Exception e) {
				// a country without a three-letter code
			}
		}
		return iso3;
	}

	/** "deu" gives "de"; an unknown code comes back as it is. */
	public static String iso3LanguageCodeToIso2LanguageCode(String iso3) {
		if (iso3 == null) {
			return "";
		}
		for (String iso2 : Locale.getISOLanguages()) {
			try {
				if (new Locale(iso2).getISO3Language().equalsIgnoreCase(iso3)) {
					return iso2;
				}
			} catch (Exception e) {
				// a language without a three-letter code
			}
		}
		return iso3;
	}

	/** The language's own name, e.g. "deu" gives "Deutsch". */
	public static String languageCodeToDisplay(String iso3) {
		Locale locale = new Locale(iso3LanguageCodeToIso2LanguageCode(iso3));
		String name = locale.getDisplayLanguage(locale);
		if (name.length() == 0) {
			return iso3;
		}
		return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}

	/**
	 * Text of a key from language.xml; keys may be written with '.' or '_'. With a context the
	 * string resource of that name is tried next. Unknown keys give "".
	 */
	public static String getStringOldVersion(Context context, String key) {
		if (StringUtils.isEmpty(key)) {
			return "";
		}
		HashMap<String, String> map = ApplicationMgr.getInstance().getLanguageMap();
		if (map != null) {
			String other = key.indexOf('.') >= 0 ? key.replace('.', '_') : key.replace('_', '.');
			if (map.get(key) != null) {
				return map.get(key);
			} else if (map.get(other) != null) {
				return map.get(other);
			}
		}
		if (context != null) {
			int id = context.getResources().getIdentifier(key.replace('.', '_'), "string", context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return "";
	}

	/**
	 * The header with the logos, as BaseScreen.setupHeaderView builds it. The bitmaps are shared
	 * with it through ApplicationMgr and decoded again after a country change.
	 */
	public static View getLocalizedHeaderBar(Activity activity) {
		View headerView = LayoutInflater.from(activity).inflate(R.layout.header_view, null);
		Resources res = activity.getResources();
		HashMap<String, Bitmap> bitmaps = ApplicationMgr.getInstance().getBitmaps();
		boolean isCountryChange = ApplicationMgr.getInstance().isCountryChanged();

		if (bitmaps.get("logo") == null || isCountryChange)
			bitmaps.put("logo", BitmapFactory.decodeResource(res, R.drawable.logo));
		if (bitmaps.get("header") == null || isCountryChange)
			bitmaps.put("header", BitmapFactory.decodeResource(res, R.drawable.header));
		if (bitmaps.get("space") == null || isCountryChange)
			bitmaps.put("space", BitmapFactory.decodeResource(res, R.drawable.header_backgroundlogo));

		((ImageView) headerView.findViewById(R.id.header_view_leftlogo)).setImageBitmap(bitmaps.get("logo"));
		((ImageView) headerView.findViewById(R.id.header_view_rightlogo)).setImageBitmap(bitmaps.get("header"));
		((ImageView) headerView.findViewById(R.id.header_view_spacelogo)).setImageBitmap(bitmaps.get("space"));
		return headerView;
	}

	/*********************************************************/
	// Parsing, formatting and validation

	/** 0 for null, empty or not numeric text. */
	public static int stringToInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** True for "yes", "true" or "1" in any case. */
	public static boolean stringToBoolean(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		return v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true") || v.equals("1");
	}

	/**
	 * Rounds half up and prints exactly that many decimals with the given separator, e.g.
	 * (12.985, 2, ",") gives "12,99". No separator means ".".
	 */
	public static String round(double value, int places, String decimalSeparator) {
		String text = BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toPlainString();
		return StringUtils.isEmpty(decimalSeparator) ? text : text.replace(".", decimalSeparator);
	}

	/** Rounds half up, e.g. (1.499f, 2) gives 1.5f. */
	public static float round(float value, int places) {
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			return value;
		}
		return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
	}

	/**
	 * Writes the date with the first pattern, read with the second (the callers pass the target
	 * pattern first). Text that does not fit the second pattern comes back unchanged; null gives "".
	 */
	public static String convertStringToDate(String date, String toPattern, String fromPattern) {
		if (StringUtils.isEmpty(date)) {
			return "";
		}
		try {
			SimpleDateFormat from = new SimpleDateFormat(fromPattern, Locale.US);
			from.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date parsed = from.parse(date.trim(), position);
			if (parsed == null || position.getIndex() != date.trim().length()) {
				return date;
			}
			return new SimpleDateFormat(toPattern, Locale.US).format(parsed);
		} catch (Exception e) {
			return date;
		}
	}

	/** Plain text to HTML: line breaks become <br/>; text that already has tags stays as it is. */
	public static String convertHTML(String text) {
		if (text == null) {
			return "";
		}
		if (Pattern.compile("<[a-zA-Z/][^>]*>").matcher(text).find()) {
			return text;
		}
		return text.replace("\r\n", "\n").replace("\n", "<br/>");
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/** A phone number: digits with an optional leading '+' and the usual separators. */
	public static boolean isNumeric(String value) {
		return value != null && value.trim().matches("\\+?[0-9][0-9 /()-]*");
	}

	/** The password policy: at least 8 characters with at least one letter and one digit. */
	public static boolean isPasswordValid(String password) {
		return password != null && password.length() >= 8 && password.matches(".*[A-Za-z].*")
				&& password.matches(".*[0-9].*");
	}

	/*********************************************************/
	// Errors and dialogs

	/**
	 * Turns the result of validateEditText into the text to show: "email" and "phone" name a
	 * field in the wrong format, anything else is already the message.
	 */
	public static String checkErrorMsg(Context context, String validationResult) {
		if (validationResult == null) {
			return "";
		} else if (validationResult.equals("email")) {
			return context.getString(R.string.order_register_msg_login_is_email);
		} else if (validationResult.equals("phone")) {
			return context.getString(R.string.common_msgerror_fieldinvalid);
		}
		return validationResult;
	}

	/**
	 * Text for an error code of the server. 2 means the server could not be reached. Otherwise
	 * the server's text is shown, translated when it is a key of the language file.
	 */
	public static String convertErrorCodeToText(int errorCode, String errorText, Context context) {
		if (errorCode == 2) {
			return context.getString(R.string.common_msgerror_connect);
		}
		if (!StringUtils.isBlank(errorText)) {
			String translated = getStringOldVersion(context, errorText.trim());
			return translated.equals("") ? errorText : translated;
		}
		String invalid = getStringOldVersion(context, "common.msgerror.responseinvalid");
		return invalid.equals("") ? context.getString(R.string.common_msgerror_connectserver) : invalid;
	}

	/**
	 * The language keys in a server error: "@{key}" marks, or else the text split at ';' and ','.
	 */
	public static String[] getKeyErrorMsgFromServer(String serverText) {
		ArrayList<String> keys = new ArrayList<String>();
		Matcher matcher = Pattern.compile("@\\{([^}]*)\\}").matcher(serverText);
		while (matcher.find()) {
			keys.add(matcher.group(1).trim());
		}
		if (keys.isEmpty()) {
			for (String key : serverText.split("[;,]")) {
				keys.add(key.trim());
			}
		}
		return keys.toArray(new String[keys.size()]);
	}

	/** The texts of the keys found, one a line; "" when none is known. */
	public static String getErrorMsgFromServer(String[] keys, String serverText, Context context) {
		StringBuilder message = new StringBuilder();
		for (String key : keys) {
			String text = getStringOldVersion(context, key);
			if (!text.equals("")) {
				if (message.length() > 0) {
					message.append("\n");
				}
				message.append(text);
			}
		}
		return message.toString();
	}

	/** An alert with an OK button; it is shown on the activity context. */
	public static void showAlert(String message, Context appContext, Context activityContext) {
		showAlert(null, message, appContext, activityContext);
	}

	public static void showAlert(String title, String message, Context appContext, Context activityContext) {
		if (isFinishing(activityContext)) {
			return;
		}
		AlertDialog.Builder alertbox = new AlertDialog.Builder(activityContext);
		if (title != null) {
			alertbox.setTitle(title);
		}
		alertbox.setMessage(message);
		alertbox.setPositiveButton(activityContext.getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertbox.show();
	}

	/** Tells that memory ran out; OK calls onOk, or only closes when it is null. */
	public static void showLowMemoryDialog(Context context, DialogInterface.OnClickListener onOk) {
		showMemoryDialog(context, onOk);
	}

	/** Tells that the product is too large for the memory of this device. */
	public static void showNotEnoughMemoryForProductDialog(Activity activity) {
		showMemoryDialog(activity, null);
	}

	private static void showMemoryDialog(Context context, DialogInterface.OnClickListener onOk) {
		if (isFinishing(context)) {
			return;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(R.string.not_enough_memory);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setMessage(R.string.not_enough_memory_message);
		alertDialog.setPositiveButton(R.string.common_button_ok, onOk != null ? onOk : new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	private static boolean isFinishing(Context context) {
		return context instanceof Activity && ((Activity) context).isFinishing();
	}

	/** Notes that the first-use tooltip was shown and tells whether it had been before. */
	public static boolean tooltipWasShown(Context context, int tooltipId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		boolean wasShown = prefs.getBoolean(PREFS_TOOLTIP_SHOWN + tooltipId, false);
		if (!wasShown) {
			prefs.edit().putBoolean(PREFS_TOOLTIP_SHOWN + tooltipId, true).commit();
		}
		return wasShown;
	}

	/*********************************************************/
	// Config files and categories

	/**
	 * A file of the country's config folder: the downloaded copy under ROOT_FOLDER_FILE, else
	 * the asset. The whole file is read, so the stream can be reset and parsed again.
	 */
	public static InputStream getConfigFileInputStreem(Context context, GeneralData generalData, String fileName) throws IOException {
		String path = generalData.getConfigFolder() + "/" + fileName;
		File file = new File(Constants.ROOT_FOLDER_FILE + path);
		InputStream is = file.exists() ? new FileInputStream(file) : context.getAssets().open(path);
		byte[] data = FileUtils.getBinary(is);
		if (data == null) {
			throw new IOException("cannot read " + path);
		}
		return new ByteArrayInputStream(data);
	}

	/**
	 * The form items of one screen section of local-config.xml, in file order. After a restart
	 * the copy kept in the preferences is used.
	 */
	public static ArrayList<EcceItemViewProperty> getItemsConfig(Context context, ApplicationMgr applicationMgr, String rootTag) {
		ArrayList<EcceItemViewProperty> all = applicationMgr.getXmlObjects();
		if (all == null || all.isEmpty()) {
			all = new Pref(context).getConfigLocalFile();
			if (all == null) {
				all = new ArrayList<EcceItemViewProperty>();
			}
			applicationMgr.setXmlObjects(all);
		}
		ArrayList<EcceItemViewProperty> items = new ArrayList<EcceItemViewProperty>();
		for (EcceItemViewProperty item : all) {
			if (rootTag.equals(item.getRootTag())) {
				items.add(item);
			}
		}
		return items;
	}

	/** The items whose id starts with prefix + ".", in order. */
	public static ArrayList<EcceItemViewProperty> getEditTextConfig(ArrayList<EcceItemViewProperty> items, String prefix) {
		ArrayList<EcceItemViewProperty> result = new ArrayList<EcceItemViewProperty>();
		if (items == null) {
			return result;
		}
		for (EcceItemViewProperty item : items) {
			if (item.getId() != null && item.getId().startsWith(prefix + ".")) {
				result.add(item);
			}
		}
		return result;
	}

	/** Loads the categories of local-config.xml into ApplicationMgr. */
	public static void readCategoryConfigLocalFile(Context context) {
		InputStream inputStream = null;
		try {
			inputStream = getConfigFileInputStreem(context, ApplicationMgr.getInstance().getGeneralData(), "local-config.xml");
			ApplicationMgr.getInstance().setConfigCategories(XmlUtils.getCategorySettingInfo(inputStream));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads the carousel categories from carousel.xml of the config folder, which
	 * CarouselXMLBuilder writes from the config categories and the product list when it is
	 * missing. The result also goes to the preferences.
	 */
	public static void readCarouselCategoryConfigLocalFile(Context context) throws IOException, XmlPullParserException {
		ApplicationMgr appMgr = ApplicationMgr.getInstance();
		Pref pref = new Pref(context);
		if (appMgr.getConfigCategories() == null) {
			readCategoryConfigLocalFile(context);
		}
		if (appMgr.getProductList() == null) {
			appMgr.setProductList(pref.getProductListData());
		}
		if (appMgr.getCurrentCountryValue() == null) {
			appMgr.setCurrentCountryValue(pref.getCountryValueData());
		}
		File carousel = new File(Constants.ROOT_FOLDER_FILE + appMgr.getGeneralData().getConfigFolder() + "/carousel.xml");
		if (!carousel.exists()) {
			new CarouselXMLBuilder();
		}
		InputStream inputStream = new FileInputStream(carousel);
		try {
			ArrayList<CategorySetting> categories = XmlUtils.getCategorySettingInfo(inputStream);
			appMgr.setCarouselConfigCategories(categories);
			pref.setCategoryListData(categories);
		} finally {
			inputStream.close();
		}
	}

	public static String readCropstyle(Context context) {
		return NLUtils.readCropstyle(context);
	}

	/** Whether the app ships a product list for the current config folder. */
	public static boolean hasLocalProductlist(Context context) {
		try {
			context.getAssets().open(localProductlistAsset()).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Copies the shipped product list to projectList.txt of the config folder. */
	public static void copyLocalProductlist(Context context) {
		String folder = Constants.ROOT_FOLDER_FILE + ApplicationMgr.getInstance().getGeneralData().getConfigFolder();
		new File(folder).mkdirs();
		FileUtils.copyAsset(context.getAssets(), localProductlistAsset(), folder + "/projectList.txt");
	}

	private static String localProductlistAsset() {
		GeneralData gd = ApplicationMgr.getInstance().getGeneralData();
		return (gd != null ? gd.getConfigFolder() : "") + "/projectList.txt";
	}

	public static boolean isCarouselEnabled(Context context) {
		Country country = ApplicationMgr.getInstance().getCurrentCountry();
		try (InputStream is = context.getAssets().open("app-config.xml")) {
			return XmlUtils.isCarouselEnabled(is, country == null ? "" : country.getCode());
		} catch (Exception e) {
			return false;
		}
	}
	/*********************************************************/
	// Product rules

	/** A calendar with a cover has one page more than its months. */
	public static boolean calendarHasFrontCover(Product product) {
		return product != null && product.getmCalendarCoverType() > 0;
	}

	public static boolean hasPredefinedAspectRatio(Product product) {
		return product.getAspectRatioWidth() > 0 && product.getAspectRatioHeight() > 0;
	}

	/** Images are picked for an auto collage with a white (17) or black (18) background. */
	public static boolean isSelectingForAutoCollage(Bundle extras, Product product) {
		if (extras == null) {
			return false;
		}
		int backgroundColor = extras.getInt("intentAutoCollageBackgroundColor");
		return backgroundColor == 17 || backgroundColor == 18;
	}

	/**
	 * The most images of an auto collage, by its size: from the product's cm size, or else from
	 * a "WxH" in its name. A product without a size gets 20.
	 */
	public static int getMaxCollageImageNumberByProductName(Product product, Context context) {
		int longSide = Math.max(product.getWidthCm(), product.getHeightCm());
		if (longSide == 0 && product.getDisplayName() != null) {
			Matcher matcher = Pattern.compile("(\\d+)\\s*[xX×]\\s*(\\d+)").matcher(product.getDisplayName());
			if (matcher.find()) {
				longSide = Math.max(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
			}
		}
		if (longSide == 0) {
			return 20;
		} else if (longSide <= 20) {
			return 8;
		} else if (longSide <= 30) {
			return 12;
		} else if (longSide <= 45) {
			return 20;
		} else if (longSide <= 60) {
			return 30;
		}
		return 40;
	}

	public static int getPhotobookDicePageImageLimit() {
		return PHOTOBOOK_DICE_PAGE_IMAGE_LIMIT;
	}

	/*********************************************************/
	// Images and workspace views

	/**
	 * Writes the image to targetPath turned as its EXIF orientation says, so its width and height
	 * are the ones shown. Returns targetPath, or "" when it could not be written.
	 */
	public static String applyCorrectOrientation(String sourcePath, String targetPath) {
		try {
			File target = new File(targetPath);
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			int degrees = ImageUtils.getImageOrientation(sourcePath);
			if (degrees == 0) {
				InputStream in = new FileInputStream(sourcePath);
				OutputStream out = new FileOutputStream(target);
				try {
					FileUtils.copyFile(in, out);
				} finally {
					in.close();
					out.close();
				}
			} else {
				Bitmap source = BitmapFactory.decodeFile(sourcePath);
				if (source == null) {
					return "";
				}
				Bitmap rotated = ImageUtils.rotate(source, degrees);
				if (rotated != source) {
					source.recycle();
				}
				FileUtils.writeBitmapToFile(targetPath, rotated);
				rotated.recycle();
			}
			return target.exists() ? targetPath : "";
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "out of memory turning " + sourcePath);
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The frame that marks the trim area of a page; the inside stays clear. */
	public static Drawable drawBorder(Context context, boolean isCalendar, int borderWidth) {
		GradientDrawable border = new GradientDrawable();
		border.setShape(GradientDrawable.RECTANGLE);
		border.setColor(Color.TRANSPARENT);
		border.setStroke(borderWidth, isCalendar ? Color.argb(110, 255, 0, 80) : Color.argb(110, 255, 105, 180));
		return border;
	}

	/**
	 * The trim width in workspace pixels: areaWidth is in cm and the frame shows the product's
	 * long side on its long side. A product without a cm size counts as 20 cm long.
	 */
	public static int uncertaintyAreaWidth(Product product, int frameWidth, int frameHeight, float areaWidth) {
		int longSideCm = Math.max(product.getWidthCm(), product.getHeightCm());
		if (longSideCm <= 0) {
			longSideCm = 20;
		}
		return Math.max(0, Math.round(areaWidth * Math.max(frameWidth, frameHeight) / longSideCm));
	}

	/**
	 * The frame background: an empty frame gets the placeholder borders, an image green borders
	 * when it will not be moved and red ones otherwise.
	 */
	public static void setWorkspaceBorders(Context context, DrawingPanel background, FrameLayout frame) {
		int border;
		if (background == null) {
			border = isTablet(context) ? R.drawable.crop_borders_with_placeholder : R.drawable.crop_borders;
		} else if (background.getHowImageWillBeMoved() == CoreWorkspaceFragment.IMAGE_WILL_NOT_BE_MOVED) {
			border = R.drawable.crop_borders_green;
		} else {
			border = R.drawable.crop_borders_red;
		}
		frame.setBackgroundDrawable(context.getResources().getDrawable(border));
	}

	/** Takes the views out without recycling them; saved pages add them back later. */
	public static void removeAllViews(FrameLayout frame) {
		if (frame != null) {
			frame.removeAllViews();
		}
	}

	public static View removeBackground(View view) {
		view.setBackground(null);
		return view;
	}

	public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	/** The display height left for a list below the status bar and the given heights. */
	public static int getListViewHeight(Activity activity, int subHeight) {
		int statusBarHeight = 0;
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			statusBarHeight = activity.getResources().getDimensionPixelSize(id);
		}
		return Math.max(0, getDisplayMetrics(activity).heightPixels - statusBarHeight - subHeight);
	}

	public static RelativeLayout.LayoutParams getRule(int height) {
		return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
	}

	public static RelativeLayout.LayoutParams getLayoutParamListView(Activity activity, int subHeight) {
		return getRule(getListViewHeight(activity, subHeight));
	}

	/** Side padding of the tablet forms: a fifth of the width in landscape, a tenth in portrait. */
	public static void setPaddingView(Context context, ScrollView scrollView) {
		Resources res = context.getResources();
		boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int padding = res.getDisplayMetrics().widthPixels / (landscape ? 5 : 10);
		scrollView.setPadding(padding, scrollView.getPaddingTop(), padding, scrollView.getPaddingBottom());
	}

	/*********************************************************/
	// Analytics

	/**
	 * Starts Adjust once and reports the resumed and paused activities to it. In test mode the
	 * sandbox environment is used.
	 */
	public static void initializeAdjust(Context context) {
		if (sAdjustStarted) {
			return;
		}
		sAdjustStarted = true;
		Context appContext = context.getApplicationContext();
		String mode = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_MODE_APPLICATION, "runMode");
		String environment = mode.equals("testMode") ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
		Adjust.onCreate(new AdjustConfig(appContext, ADJUST_APP_TOKEN, environment));
		if (appContext instanceof Application) {
			((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				public void onActivityResumed(Activity activity) {
					Adjust.onResume();
				}

				public void onActivityPaused(Activity activity) {
					Adjust.onPause();
				}

				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}

				public void onActivityStarted(Activity activity) {
				}

				public void onActivityStopped(Activity activity) {
				}

				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}

				public void onActivityDestroyed(Activity activity) {
				}
			});
		}
	}

	/** Starts crash reporting once. */
	public static void initializeFabric(Context context) {
		if (sFabricStarted) {
			return;
		}
		sFabricStarted = true;
		Fabric.with(context, new Crashlytics());
	}
}
