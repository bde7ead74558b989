/*
 * Serves as the base activity for the app's screens. onCreate builds a white vertical LinearLayout
 * that holds the inflated header, an optional title bar and the subclass's mainView, and adds the
 * activity to the static list sActivities. That list lets finishAll and gotoCategoryScreen close
 * many screens at once. The options menu opens info and settings screens, and it offers two
 * product-list resets that delete cached config files, clear category and order state, and then
 * finish all activities. General settings move in both directions between the SharedPreferences
 * file PREFS_NAME and the GeneralData held by the ApplicationMgr singleton.
 */
package com.quameno.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.EcceItemViewProperty;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.GeneralData;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.ImageUtils;
import com.quameno.util.Pref;
import com.quameno.util.Utils;
import com.quameno.view.customview.SafeImageView;
import com.quameno.view.makebasket.basket.BasketScreen;
import com.quameno.view.makebasket.categories.CategoryScreen;
import com.quameno.view.makebasket.countries.CountryScreen;
import com.quameno.view.makebasket.products.SendViaSettings;
import com.quameno.view.makebasket.welcome.WelcomeScreen;
import com.quameno.view.menu.AboutScreen;
import com.quameno.view.menu.CellularDataScreen;
import com.quameno.view.menu.DataPrivacyStatementScreen;
import com.quameno.view.menu.ETSimpleInfoWebView;
import com.quameno.view.menu.ShipmentRegularitiesScreen;
import com.quameno.view.menu.UsageDataAgreementScreen;
import com.ephoto.photonew.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclasses must set mainView, title and the show and center flags before calling super.onCreate,
 * because onCreate reads them once to build the layout. Changing them afterwards does not rebuild
 * the screen.
 */
public abstract class BaseScreen extends Activity {
    /**
     * File names that other screens pass to the HTML viewer or load from assets. The private image
     * names are used only inside this class to build asset paths.
     */
    public static final String CHANGELOG_FILE = "changelog.html";
    public static final String ABOUT_FILE = "about.html";
    public static final String DATA_PRIVACY_STATEMENT_FILE = "data_privacy_statement.htm";
    public static final String SHIPMENT_FILE = "shipment.html";
    public static final String TERMS_FILE = "Terms.html";

    public static final String HTML_FOLDER = "htmls";
    private static final String IMAGE_FOLDER = "images/logos";
    private static final String LOGO_FILE = "logo.jpg";
    private static final String HEADER_FILE = "header.jpg";

    public static final String USAGE_DATA_AGREEMENT_FILE = "usagedatapolicy.html";

    /**
     * Created on first use by either showInternetConnecting overload and then reused. Whatever the
     * first caller configured, including its context, cancel-on-touch and key listener, stays in
     * effect for later calls.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Holds the most recent too-many-products dialog. Each call to showToManyProducts replaces it.
     */
    private AlertDialog mAlert;
    /**
     * All keys below live in this single preferences file, which this class opens with mode 0.
     */
    public static final String PREFS_NAME = "ECCEPreferences";
    private static final String PREFS_LANGUAGE = "ECCE_string_language";
    private static final String PREFS_PRICE_FORMAT = "ECCE_string_price_format";
    private static final String PREFS_COUNTRY = "ECCE_string_country";
    private static final String PREFS_COUNTRY_NAME = "ECCE_string_country_name";
    private static final String PREFS_CURRENCY = "ECCE_string_currency";
    public static final String PREFS_CUSTOMER = "ECCE_string_customer";
    private static final String PREFS_CLIENT = "ECCE_string_client";
    private static final String PREFS_CLIENT_VERSION = "ECCE_string_clientVersion";
    public static final String PREFS_DATE_FORMAT = "ECCE_string_date_format";
    /**
     * The stored key text is "configFodler", spelled as shown. Values saved earlier can only be
     * read back with exactly this string.
     */
    private static final String PREFS_CONFIG_FOLDER = "ECCE_string_configFodler";
    public static final String PREFS_MODE_APPLICATION = "ECCE_Mode_App";
    public static final String PREFS_KEY_ACCOUNT = "ECCE_string_keyAccount";
    public static final String PREFS_DECIMAL_PLACE = "ECCE_string_decimal_place";
    /**
     * setGeneralDataToPreference writes "yes" under this key each time it saves.
     */
    public static final String PREFS_INIT_APPLICATION = "ECCE_Init_App";
    public static final String PREFS_UNITCURRENY = "ECCE_string_unit_currency";
    private CategoryScreen mCategoryScreen;
    /**
     * Shown as the title bar text. setupTitleView also compares it with localized titles to decide
     * whether to add the settings button and the cart.
     */
    public String title;
    /**
     * Stays null until setupHeaderView inflates the header. setOnTouchForHeader and
     * getHeaderViewHeight check it for that reason.
     */
    public View headerView = null;
    /**
     * Despite its name, this flag decides in onCreate whether the whole title bar is added, not
     * just the cart icon.
     */
    private boolean isShopingCardShow = true;
    private boolean isTitleShow = true;
    private boolean isTitleCenter = false;
    public static final String PREFS_USE_CELLULAR_DATA = "ECCE_string_use_cellular_data";
    public static final String PREFS_USAGE_DATA_AGREED = "ECCE_usage_data_agreed";

    private LinearLayout mLinearLayout;
    /**
     * mainView is the subclass content appended below the header and title bar. mainViewAlias is
     * only declared here.
     */
    public View mainView, mainViewAlias;
    /**
     * Every BaseScreen adds itself in onCreate and removes itself in onDestroy. Because the list
     * is static, it spans every open screen, not one instance.
     */
    public static ArrayList<Activity> sActivities = new ArrayList<Activity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before any getString call, so the menu, header and title text come
        // out in the chosen language.
        Utils.setLocale(this);

        // ApplicationMgr is given the application context, not the activity, when it has none. A
        // context that outlives this screen stays valid after it closes.
        if (!ApplicationMgr.getInstance().hasContext()) {
            ApplicationMgr.getInstance().setTemporaryContext(this.getApplicationContext());
        }

        // The screen is registered before its views are built, so a finishAll triggered during
        // setup already includes it.
        sActivities.add(this);

        // The root's child order matters: header at index 0 and title bar at index 1 is the layout
        // that getHeightHeader reads back.
        mLinearLayout = new LinearLayout(this);
        mLinearLayout.setTag("parent");
        mLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setBackgroundColor(Color.WHITE);

        // The null check and addView each call setupHeaderView, so the header is inflated twice.
        // headerView ends up pointing at the second copy, which is the one added to the layout.
        if (isTitleShow && setupHeaderView() != null) {
            mLinearLayout.addView(setupHeaderView());
            // The title bar appears only when both isTitleShow and isShopingCardShow are true. If
            // the title is hidden, neither the header nor the title bar is added.
            if (isShopingCardShow) {
                Log.d("titl", "title show");
                mLinearLayout.addView(setupTitleView());
            }
        }

        // With a null mainView the screen shows only the header and title bar.
        if (mainView != null) {
            mLinearLayout.addView(mainView);
        }
        setContentView(mLinearLayout);

        // Keep the soft keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the screen here keeps finishAll and gotoCategoryScreen from calling finish on
        // destroyed activities, and stops the static list from keeping them reachable.
        sActivities.remove(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 0 to 10 passed to menu.add are the values onOptionsItemSelected switches
        // on. A new item needs a matching case there.
        menu.add(0, 1, 0, getString(R.string.menu_terms_of_trade));

        menu.add(0, 10, 0, R.string.settings_data_privacy_statement_title);

        menu.add(0, 9, 0, getString(R.string.menu_usage_data_agreement_title));

        // Item 4 only displays the versionName; selecting it does nothing beyond consuming the
        // event. If the package lookup fails, the item is left out and the message is logged.
        try {
            menu.add(0, 4, 0, getString(R.string.menu_version) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("BaseScreen.java", e.getMessage());
        }

        menu.add(0, 0, 0, getString(R.string.menu_about));

        menu.add(0, 2, 0, getString(R.string.menu_shipment_regualarities));

        menu.add(0, 3, 0, getString(R.string.menu_change_country));
        menu.add(0, 5, 0, getString(R.string.menu_cellular_data_title));

        // Items 6 and 7 are offered only when Utils.hasLocalProductlist reports a local list.
        // Their labels are fixed English text, not resources.
        if (Utils.hasLocalProductlist(this)) {
            menu.add(0, 6, 0, "Load Local product list");
            menu.add(0, 7, 0, "Reload product list");
        }

        menu.add(0, 8, 0, getString(R.string.menu_send_via));

        return true;
    }

    private void showMemoryInfoDialog() {
        ActivityManager am = (ActivityManager) getApplication().getSystemService(ACTIVITY_SERVICE);

        String text = "Memory class      : " + am.getMemoryClass() + " MB\n";
        text += "Large Memory class : " + am.getLargeMemoryClass() + " MB\n";
        text += "\n";

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // Each byte count is divided by 0x100000 (one MiB) as a long before it becomes a double,
        // so fractions are dropped. For example, availMem 1572864 gives 1.0 MB, not 1.5.
        double avail = mi.availMem / 0x100000L;
        double total = mi.totalMem / 0x100000L;
        double threshold = mi.threshold / 0x100000L;
        // Both operands are cast first, so the percentage keeps its fraction. For example, 512 MB
        // free of 2048 MB prints 25.00.
        double percentFree = (double) mi.availMem / (double) mi.totalMem * 100.0;

        text += "Total Megabytes    : " + total + " MB\n";
        text += "Available Megabytes: " + avail + " MB\n";
        text += "Threshold          : " + threshold + " MB\n";
        text += "Percent Free       : " + String.format("%.2f", percentFree) + " %\n";
        text += "\n";
        text += "/proc/meminfo      : " + (Utils.getMemory(this) / 0x100000L) + " MB\n";
        text += "\n";
        text += "totalMemory        : " + (Runtime.getRuntime().totalMemory() / 0x100000L) + " MB\n";

        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(text);
        alertbox.setTitle("Memory Info");
        alertbox.setPositiveButton(getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertbox.create();
        AlertDialog d = alertbox.show();

        // The message view exists only after show(), so the monospace font is applied to the shown
        // dialog. The monospace font keeps the padded labels in a column.
        TextView messageText = (TextView) d.findViewById(android.R.id.message);
        messageText.setTypeface(Typeface.MONOSPACE);

        Log.v("####", "Alert should show:\n" + text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Each handled id starts its screen and returns true to consume the selection. Ids with no
        // case fall through and return false.
        switch (item.getItemId()) {
            case 0:
                intent = new Intent(this, AboutScreen.class);
                startActivity(intent);

                return true;
            // The terms viewer always receives the local file name. It also receives a "url"
            // extra, but only when the current country's terms URL is non-null and not blank after
            // trimming.
            case 1:
                intent = new Intent(getApplicationContext(), ETSimpleInfoWebView.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.putExtra("filename",TERMS_FILE);
                String termsURL = ApplicationMgr.getInstance().getCurrentCountryValue().getTermsURL();
                if (termsURL != null && !"".equalsIgnoreCase(termsURL.trim())) {
                    intent.putExtra("url", termsURL);
                }

                startActivity(intent);

                return true;
            case 2:
                intent = new Intent(this, ShipmentRegularitiesScreen.class);
                startActivity(intent);

                return true;
            // The country screen is opened with reselect and fromCategory both set true, the flags
            // that this menu entry passes.
            case 3:
                intent = new Intent(this, CountryScreen.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.putExtra("reselect", true);
                intent.putExtra("fromCategory", true);
                startActivity(intent);

                return true;
            case 4:
                return true;
            case 5:
                intent = new Intent(this, CellularDataScreen.class);
                startActivity(intent);
                return true;
            // Both product-list resets end by finishing every registered activity. The difference
            // is that case 6 first installs the local list.
            case 6:
                switchToLocalProductList();
                return true;
            case 7:
                updateProductList();
                return true;
            case 8:
                intent = new Intent(this, SendViaSettings.class);
                startActivity(intent);
                return true;
            case 9:
                intent = new Intent(this, UsageDataAgreementScreen.class);
                startActivity(intent);
                return true;
            case 10:
                intent = new Intent(this, DataPrivacyStatementScreen.class);
                startActivity(intent);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Deletes projectList.txt and carousel.xml in the current config folder, clears the cached
     * categories in ApplicationMgr and Pref, deletes the order file, resets order info and removes
     * two photo order directories. finishAll sits outside the try, so screens close even if a step
     * throws and the remaining deletions are skipped.
     */
    private void updateProductList() {
        try {
            FileUtils.deleteFile(Constants.ROOT_FOLDER_FILE
                    + ApplicationMgr.getInstance().getGeneralData().getConfigFolder()
                    + "/projectList.txt");
            // carousel.xml is deleted only if it exists, while projectList.txt is handed to
            // deleteFile unconditionally.
            if (new File(Constants.ROOT_FOLDER_FILE
                    + ApplicationMgr.getInstance().getGeneralData().getConfigFolder()
                    + "/carousel.xml").exists()) {
                FileUtils.deleteFile(Constants.ROOT_FOLDER_FILE
                        + ApplicationMgr.getInstance().getGeneralData().getConfigFolder()
                        + "/carousel.xml");
            }
            // The in-memory copy and the stored copy of the category list are both nulled, so no
            // earlier category data survives in either place.
            ApplicationMgr.getInstance().setCarouselConfigCategories(null);
            Pref pref = new Pref(this);
            pref.setCategoryListData(null);
            FileUtils.deleteFile(Constants.PROJECT_ORDER_FILEPATH);
            BussinessClass bc = new BussinessClass(this);
            bc.resetOrderInfo(true);

            FileUtils.deleteDirectory(new File("/sdcard/SHOPCO Photo Orders/"));

            FileUtils.deleteDirectory(new File("/sdcard/Photo Orders"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finishAll();

    }

    /**
     * Clears the order file, the order photo folder, order info and the cached carousel
     * categories, then copies the local product list and loads it. finishAll is inside the try, so
     * any failure leaves the screens open. That includes the RuntimeException that
     * setProductListData throws, which the catch below logs.
     */
    private void switchToLocalProductList() {
        try {
            FileUtils.deleteFile(Constants.PROJECT_ORDER_FILEPATH);

            // This photo folder path is built from the external storage root, not from the root
            // folder constant.
            String projectDir = Environment.getExternalStorageDirectory().toString();
            File PhotoOrderfolder = new File(projectDir+"/SHOPCO Photo Orders");
            FileUtils.deleteDirectory(PhotoOrderfolder);

            BussinessClass bc = new BussinessClass(this);
            bc.resetOrderInfo(true);

            if (new File(Constants.ROOT_FOLDER_FILE
                    + ApplicationMgr.getInstance().getGeneralData().getConfigFolder()
                    + "/carousel.xml").exists()) {
                FileUtils.deleteFile(Constants.ROOT_FOLDER_FILE
                        + ApplicationMgr.getInstance().getGeneralData().getConfigFolder()
                        + "/carousel.xml");
            }
            ApplicationMgr.getInstance().setCarouselConfigCategories(null);
            Pref pref = new Pref(this);
            pref.setCategoryListData(null);

            // The copy must come first, because setProductListData reads projectList.txt from the
            // config folder that this call fills.
            Utils.copyLocalProductlist(this);
            setProductListData();
            finishAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads projectList.txt from the current config folder, parses it with
     * Product.stringToProduct, and stores the result both in ApplicationMgr and in Pref. Any
     * failure is logged and rethrown unchecked, so the caller learns that nothing was stored.
     */
    private void setProductListData() {
        try {
            String productListContent = FileUtils.readFileString(Constants.ROOT_FOLDER_FILE
                    + ApplicationMgr.getInstance().getGeneralData().getConfigFolder()
                    + "/projectList.txt");
            ArrayList<Product> productList = Product.stringToProduct(productListContent);
            ApplicationMgr.getInstance().setProductList(productList);
            Pref pref = new Pref(this);
            pref.setProductListData(productList);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * finish only schedules destruction, and each activity leaves the list later in its own
     * onDestroy. This loop therefore iterates the list without changing it.
     */
    public static void finishAll() {
        for (Activity a : sActivities)
            a.finish();
    }

    public CategoryScreen getCategoryScreen() {
        return mCategoryScreen;
    }

    public void setCategoryScreen(CategoryScreen mCategoryScreen) {
        this.mCategoryScreen = mCategoryScreen;
    }

    public boolean isTitleShow() {
        return isTitleShow;
    }

    public void setTitleShow(boolean isTitleShow) {
        this.isTitleShow = isTitleShow;
    }

    public boolean isTitleCenter() {
        return isTitleCenter;
    }

    public void setTitleCenter(boolean isTitleCenter) {
        this.isTitleCenter = isTitleCenter;
    }

    /**
     * Every call resets the message to the localized connecting text and shows the shared spinner.
     * The settings inside the if apply only when this overload creates the dialog.
     */
    public void showInternetConnecting(Context context) {
        Utils.setLocale(context);
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);

            // Returning true for BACK consumes the key. Although the dialog is marked cancelable,
            // the back key therefore leaves the spinner up.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }

        mProgressDialog.setProgress(1);
        mProgressDialog.setMessage(getString(R.string.common_connecting));
        mProgressDialog.show();
    }

    /**
     * The message format takes three values: the photos chosen, the room left in the basket, and
     * the fixed limit 500.
     */
    public void showToManyProducts(Context context, int alreadyProducts, int addProudcts) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(getString(R.string.makebasket_saveyourmemories_limit_will_exceed_title));
        alertDialogBuilder.setMessage(String.format(getString(R.string.makebasket_saveyourmemories_limit_will_exceed_message_format), alreadyProducts, addProudcts, 500));

        alertDialogBuilder.setPositiveButton(getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // The dialog is kept in mAlert, and each call builds a new one rather than reusing the
        // previous one.
        mAlert = alertDialogBuilder.create();
        mAlert.show();
    }

    /**
     * A refused camera or storage permission (request 103 or 104) leaves the screen as it is and says why.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The loop stops at the first refused result for request 103 or 104, so at most one toast
        // appears. Other request codes and an empty result array show nothing.
        for (int result : grantResults) {
            if ((requestCode == 103 || requestCode == 104) && result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.common_permission_refused), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    public boolean isInternetConnecting() {
        // Returns false when no dialog was ever created, not only when a dialog is hidden.
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    /**
     * A null message falls back to the connecting text. Unlike the other overload, this one does
     * not reapply the locale.
     */
    public void showInternetConnecting(Context context, String message) {
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
        }

        mProgressDialog.setProgress(1);
        if (message != null) {
            mProgressDialog.setMessage(message);
        } else {
            mProgressDialog.setMessage(getString(R.string.common_connecting));
        }
        // The dialog is made non-cancelable on every call. Because the dialog is shared, it stays
        // non-cancelable even for later calls of the other overload, which sets cancelable only
        // when it creates the dialog.
        mProgressDialog.setCancelable(false);

        mProgressDialog.show();
    }

    /**
     * Dismisses the shared spinner and cancels it if it still reports showing. The dialog object
     * is kept for reuse, and any exception from these calls is ignored.
     */
    public void hiddenInternetConnecting() {
        try {
            if (null != mProgressDialog) {
                mProgressDialog.dismiss();
                mProgressDialog.hide();
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Attaches the listener to the left logo of the inflated header. It does nothing while
     * headerView is null, for example before onCreate or when the title is hidden.
     */
    public void setOnTouchForHeader(View.OnTouchListener listener) {
        try {
            if (headerView != null) {
                ImageView leftLogoView = (ImageView) headerView.findViewById(R.id.header_view_leftlogo);
                if (leftLogoView != null) {
                    leftLogoView.setOnTouchListener(listener);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the basket class chosen for this context, with categoriesNum set to -1.
     */
    private OnClickListener cartOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(BaseScreen.this, BasketScreen.basketScreenForContext(BaseScreen.this));
            intent.putExtra("categoriesNum", -1);
            startActivity(intent);
        }
    };
    /**
     * setupHeaderView attaches this to the header on most screens, so tapping the header returns
     * to the category screen.
     */
    private OnClickListener onClickHeaderListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.e("click", "header");
            gotoCategoryScreen();
        }

    };

    /**
     * Finishes every registered screen that is not the context's category class and counts the
     * category screens it sees. createNew ends true only when exactly one category screen was
     * counted, and in that case no intent is sent. Example: [Category, Basket] finishes Basket and
     * starts nothing. [Category, Basket, Category] reaches num 2, and a fresh category screen is
     * started. With no category screen, one is also started.
     */
    public void gotoCategoryScreen() {

        Log.d("TEST", "TRYING TO GO BACK");
        int num = 0;
        boolean createNew = false;
        for (Activity a : sActivities) {
            if (a.getClass() != CategoryScreen.categoryScreenForContext(this)) {
                Log.d("BaseScreen", "finish: " + a.getClass());
                a.finish();
            } else {
                num++;
                createNew = true;
            }
            if (num >= 2) {
                createNew = false;
            }
        }

        if (!createNew) {
            Intent intent = new Intent(this, CategoryScreen.categoryScreenForContext(this));
            intent.setAction(Intent.ACTION_MAIN);

            // NEW_TASK together with CLEAR_TASK clears the whole task before launch, so the
            // counted category screens go too and the new one is left alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
        }
    }

    //return String from @{en}key of locale setting
    public String getStringOldVersion(String _key) {

        // Null or empty keys, a missing language map and an absent key all return the empty
        // string, so callers never get null.
        if (_key != null && !_key.equals("")) {
            if (ApplicationMgr.getInstance().getLanguageMap() != null) {
                if (ApplicationMgr.getInstance().getLanguageMap().containsKey(_key))
                    return ApplicationMgr.getInstance().getLanguageMap().get(_key);
                else {
                    return "";
                }
            } else {
                return "";
            }
        }
        return "";
    }

    /**
     * Creates a GeneralData if none exists and fills it from preferences. Missing keys become "",
     * except client, which defaults to "32". The stored client version goes into the installed
     * client version, while the client version itself is always set to the fixed string.
     */
    public void getGeneralDataFromPreference() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (ApplicationMgr.getInstance().getGeneralData() == null)
            ApplicationMgr.getInstance().setGeneralData(new GeneralData());

        String country = settings.getString(PREFS_COUNTRY, "");
        String country_name = settings.getString(PREFS_COUNTRY_NAME, "");
        String language = settings.getString(PREFS_LANGUAGE, "");
        String currency = settings.getString(PREFS_CURRENCY, "");
        String price_format = settings.getString(PREFS_PRICE_FORMAT, "");
        String client = settings.getString(PREFS_CLIENT, "32");
        String clientVersion = settings.getString(PREFS_CLIENT_VERSION, "");
        String customer = settings.getString(PREFS_CUSTOMER, "");
        String keyAccount = settings.getString(PREFS_KEY_ACCOUNT, "");
        String unitCurrency = settings.getString(PREFS_UNITCURRENY, "");
        String decimalPlace = settings.getString(PREFS_DECIMAL_PLACE, "");
        String dateFormat = settings.getString(PREFS_DATE_FORMAT, "");
        String configFolder = settings.getString(PREFS_CONFIG_FOLDER, "");

        ApplicationMgr.getInstance().getGeneralData().setClient(client);
        // The client version is fixed; the stored one is kept as the installed client version
        ApplicationMgr.getInstance().getGeneralData().setClientVersion("17101900");
        ApplicationMgr.getInstance().getGeneralData().setInstalledClientVersion(clientVersion);
        ApplicationMgr.getInstance().getGeneralData().setCountry(country);
        ApplicationMgr.getInstance().getGeneralData().setCountryName(country_name);
        ApplicationMgr.getInstance().getGeneralData().setCurrency(currency);
        ApplicationMgr.getInstance().getGeneralData().setCustomer(customer);
        // Encoding is not stored in preferences; it is set to UTF-8 on every load.
        ApplicationMgr.getInstance().getGeneralData().setEncoding("UTF-8");
        ApplicationMgr.getInstance().getGeneralData().setKeyAccount(keyAccount);
        ApplicationMgr.getInstance().getGeneralData().setLanguage(language);
        ApplicationMgr.getInstance().getGeneralData().setUnitCurrency(Utils.stringToInt(unitCurrency));
        ApplicationMgr.getInstance().getGeneralData().setDecimalPlace(decimalPlace);
        ApplicationMgr.getInstance().getGeneralData().setPrice_format(price_format);
        ApplicationMgr.getInstance().getGeneralData().setDateFormat(dateFormat);
        ApplicationMgr.getInstance().getGeneralData().setConfigFolder(configFolder);
    }

    /**
     * Mirrors getGeneralDataFromPreference and requires ApplicationMgr to hold a GeneralData
     * already. It saves getClientVersion, which the load always sets to the fixed string, so after
     * a save and a load the installed version equals that string. commit writes synchronously.
     */
    public void setGeneralDataToPreference() {
        GeneralData gen = ApplicationMgr.getInstance().getGeneralData();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(PREFS_COUNTRY, gen.getCountry());
        editor.putString(PREFS_COUNTRY_NAME, gen.getCountryName());
        editor.putString(PREFS_LANGUAGE, gen.getLanguage());
        editor.putString(PREFS_CURRENCY, gen.getCurrency());
        editor.putString(PREFS_PRICE_FORMAT, gen.getPrice_format());
        editor.putString(PREFS_CLIENT, gen.getClient());
        editor.putString(PREFS_CLIENT_VERSION, gen.getClientVersion());
        editor.putString(PREFS_CONFIG_FOLDER, gen.getConfigFolder());
        editor.putString(PREFS_KEY_ACCOUNT, gen.getKeyAccount());
        editor.putString(PREFS_CUSTOMER, gen.getCustomer());
        editor.putString(PREFS_UNITCURRENY, Integer.toString(gen.getUnitCurrency()));
        editor.putString(PREFS_INIT_APPLICATION, "yes");
        editor.putString(PREFS_DECIMAL_PLACE, gen.getDecimalPlace());
        editor.putString(PREFS_DATE_FORMAT, gen.getDateFormat());
        editor.commit();
    }

    /**
     * Returns the loaded XML view items whose root tag equals kind, in their loaded order. It
     * returns an empty list when none match.
     */
    public ArrayList<EcceItemViewProperty> getItemsConfig(String kind) {
        ArrayList<EcceItemViewProperty> items = new ArrayList<EcceItemViewProperty>();
        for (EcceItemViewProperty view : ApplicationMgr.getInstance().getXmlObjects()) {
            if (view.getRootTag().equals(kind)) {
                items.add(view);
            }
        }
        return items;
    }

    /**
     * Adds the declared layout heights of the header's first child and the title bar's second
     * child. In a bar built by setupTitleView, that second child is the title text, or the back
     * button when the settings button was added first. Both use FILL_PARENT (-1), so a negative
     * total is clamped to 0.
     */
    public int getHeightHeader() {
        RelativeLayout header_view_layout = (RelativeLayout) mLinearLayout.getChildAt(0);
        int height = 0;
        if (header_view_layout != null && header_view_layout.getChildAt(0) != null) {
            height += header_view_layout.getChildAt(0).getLayoutParams().height;
        }

        RelativeLayout title_view_layout = (RelativeLayout) mLinearLayout.getChildAt(1);
        if (title_view_layout != null && title_view_layout.getChildAt(1) != null) {
            height += title_view_layout.getChildAt(1).getLayoutParams().height;
        }

        return height >= 0 ? height : 0;
    }

    /**
     * Returns 1 only for the stored value "testMode". A missing key defaults to "runMode" and
     * returns 0, as does any other value.
     */
    public int getCurrentMode() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        String mode = settings.getString(PREFS_MODE_APPLICATION, "runMode");
        if (mode.equals("testMode")) {
            return 1;
        }
        return 0;
    }

    public void setShopingCardShow(boolean isShopingCardShow) {
        this.isShopingCardShow = isShopingCardShow;
    }

    /**
     * The current content view must contain the select-screen logo and cart ids. The logo comes
     * from the app assets under the config folder and is cached under the same "logo" key that
     * setupHeaderView uses, so whichever method loaded it last decides the cached bitmap.
     */
    public void setupHeaderSelectScreen(int headerHeight) {
        //make select screen dynamic img
        ImageView img_header_logo = (ImageView) findViewById(R.id.makbasket_select_image_logo_left);

        HashMap<String, Bitmap> bitmaps = ApplicationMgr.getInstance().getBitmaps();
        boolean isCountryChange = ApplicationMgr.getInstance().isCountryChanged();
        String configFolder = ApplicationMgr.getInstance().getGeneralData().getConfigFolder();

        // find left logo from apk folder...not upload folder
        try {

            Log.e("config/folder", configFolder);
            if (bitmaps.get("logo") == null || isCountryChange)
                bitmaps.put("logo", ImageUtils.decodeFile(getAssets().open(configFolder + "/"
                        + IMAGE_FOLDER + "/" + LOGO_FILE), 42, 50));
        } catch (IOException e1) {
            // A failed asset read is only logged, and the bitmap already cached under "logo" is
            // used instead.
            e1.printStackTrace();
        }

        Bitmap logo = bitmaps.get("logo");

        img_header_logo.setImageBitmap(logo);

        float width = logo.getWidth();
        float height = logo.getHeight();

        // The logo is 20 less than the given height and keeps its aspect ratio. Example: a 200x100
        // logo with headerHeight 80 gives 120x60.
        headerHeight -= 20;

        img_header_logo.setLayoutParams(new RelativeLayout.LayoutParams((int) (width * headerHeight / height), headerHeight));
        //set click on cart on select screen
        ImageView img_cart = (ImageView) findViewById(R.id.makebasket_select_image_cart);
        img_cart.setOnClickListener(cartOnClickListener);
    }

    /**
     * Returns 0 before the header exists, and also before it has been laid out, when getHeight is
     * still 0.
     */
    protected int getHeaderViewHeight() {
        if (headerView != null)
            return headerView.getHeight();

        return 0;
    }

    /**
     * Inflates the header and fills its left, right and middle images from the shared bitmap
     * cache. In onCreate this runs before setContentView, so the findViewById root is null and the
     * inflated header comes back unattached for onCreate to add.
     */
    protected View setupHeaderView() {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.d("TEST", "GOT TO HERE");
        headerView = inflater.inflate(R.layout.header_view, (ViewGroup) findViewById(R.id.header_view));

        SafeImageView img_header_left = (SafeImageView) headerView.findViewById(R.id.header_view_leftlogo);
        SafeImageView img_header_right = (SafeImageView) headerView.findViewById(R.id.header_view_rightlogo);
        SafeImageView img_header_middle = (SafeImageView) headerView.findViewById(R.id.header_view_spacelogo);

        // GeneralData is loaded from preferences if it is missing, so later code reading the
        // config folder has an object to read.
        if (ApplicationMgr.getInstance().getGeneralData() == null) {
            getGeneralDataFromPreference();
        }

        ApplicationMgr.getInstance().getGeneralData().getConfigFolder();

        // Header images are loaded from the app resources and cached until the country changes
        Bitmap logo_image, header_image, space_image;
        HashMap<String, Bitmap> bitmaps = ApplicationMgr.getInstance().getBitmaps();
        boolean isCountryChange = ApplicationMgr.getInstance().isCountryChanged();

        // While isCountryChanged stays true, every call decodes the three resources again and
        // overwrites the cache. This method never resets that flag.
        if (bitmaps.get("logo") == null || isCountryChange)
            bitmaps.put("logo", BitmapFactory.decodeResource(getResources(), R.drawable.logo));

        if (bitmaps.get("header") == null || isCountryChange)
            bitmaps.put("header", BitmapFactory.decodeResource(getResources(), R.drawable.header));

        if (bitmaps.get("space") == null || isCountryChange)
            bitmaps.put("space", BitmapFactory.decodeResource(getResources(), R.drawable.header_backgroundlogo));

        logo_image = bitmaps.get("logo");
        header_image = bitmaps.get("header");
        space_image = bitmaps.get("space");

        img_header_left.setImageBitmap(logo_image);
        img_header_right.setImageBitmap(header_image);
        img_header_middle.setImageBitmap(space_image);

        /* Apply for screens other than the category, welcome and usage data agreement screens */
        if (getClass() != CategoryScreen.class && getClass() != WelcomeScreen.class && getClass() != UsageDataAgreementScreen.class) {
            headerView.setOnClickListener(onClickHeaderListener);
        }

        return headerView;
    }

    /**
     * Builds a bar of the configured title height with a hidden back button, the title text, an
     * optional settings button and the cart. Tapping the title text calls onBackPressed, as the
     * hidden back button would.
     */
    private RelativeLayout setupTitleView() {
        // Init
        RelativeLayout mTitle_view_layout = new RelativeLayout(this);
        mTitle_view_layout.setBackgroundResource(R.drawable.title_bg);
        TextView mTitle = new TextView(this);
        ImageView mCart = new ImageView(this);
        ImageButton mBack = new ImageButton(this);
        ImageView mSetting = new ImageView(this);
        mTitle.setId(R.id.title_view_text_view);
        mCart.setId(R.id.title_view_shopping_cart);
        mSetting.setId(R.id.settingsBtn);

        // Null becomes "", so the equals comparisons against localized titles below cannot throw.
        if (title == null) {
            title = "";
        }

        int titleHeight = getResources().getInteger(R.integer.title_view_height);

        // Setup layout
        mTitle_view_layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, titleHeight));
        mTitle_view_layout.setBackgroundResource(R.drawable.title_bg);
        mTitle_view_layout.setId(R.id.title_view_layout);
        // Setup back button
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        mBack.setLayoutParams(backParams);
        mBack.setImageResource(R.drawable.ic_back);
        mBack.setBackgroundResource(android.R.color.transparent);
        mBack.setId(R.id.title_view_back);
        mBack.setPadding(5, 0, 0, 0);
        mBack.setVisibility(android.view.View.GONE);// Hide the button back in the app
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Setup text
        mTitle.setText(title);
        mTitle.setTypeface(null, Typeface.BOLD);
        //add new textsize for tablet
        mTitle.setTextSize(Utils.isTablet(this) ? 21 : getResources().getInteger(R.integer.title_textsize));
        mTitle.setPadding(getResources().getInteger(R.integer.title_view_padding_horizontal),
                getResources().getInteger(R.integer.title_view_padding_vertical) - 2,
                getResources().getInteger(R.integer.title_view_padding_horizontal),
                getResources().getInteger(R.integer.title_view_padding_vertical));
        mTitle.setTextColor(getResources().getColor(R.color.basescreen_title_text));
        mTitle.setGravity(Gravity.FILL_HORIZONTAL | Gravity.CLIP_HORIZONTAL);
        mTitle.setId(R.id.title_view_text_view);
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);

        // A centered title ignores the back button. Otherwise the title is laid out to the right
        // of the hidden back button.
        if (isTitleCenter()) {
            titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, mBack.getId());
        }
        mTitle.setLayoutParams(titleLayoutParams);
        mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Setup cart button
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(titleHeight, titleHeight);

        // Show a settings button on the categories and basket screens when the device has no menu key
        if ((title.equals(getString(R.string.makebasket_categories_title)) && !ViewConfiguration.get(this).hasPermanentMenuKey())
                || (title.equals(getString(R.string.makebasket_basket_title)) && !ViewConfiguration.get(this).hasPermanentMenuKey())) {
            RelativeLayout.LayoutParams settingParams = new RelativeLayout.LayoutParams(titleHeight, titleHeight);

            settingParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mSetting.setLayoutParams(settingParams);
            mSetting.setImageResource(R.drawable.ic_menu_settings);
            mSetting.setPadding(0, 5, 5, 0);

            mTitle_view_layout.addView(mSetting);
            // When the settings button is present, the cart sits to its left. Otherwise the cart
            // sits at the right edge.
            params.addRule(RelativeLayout.LEFT_OF, mSetting.getId());

            mSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOptionsMenu();
                }
            });
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        mCart.setLayoutParams(params);
        mCart.setImageResource(R.drawable.header_cart);
        mCart.setPadding(0, 5, 5, 0);

        mTitle_view_layout.addView(mBack);
        mTitle_view_layout.addView(mTitle);
        // The cart is not shown on the basket and order feedback screens. Its click listener is
        // still set, but it has no effect unless the cart is in the layout.
        if (!title.equals(getString(R.string.makebasket_basket_title)) && !title.equals(getString(R.string.order_feedback_title))) {
            mTitle_view_layout.addView(mCart);
        }
        mCart.setOnClickListener(cartOnClickListener);

        return mTitle_view_layout;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public BaseScreen getBaseScreen() {
        return this;
    }

}
