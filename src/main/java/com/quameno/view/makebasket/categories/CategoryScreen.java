/*
 * Base activity for category selection screens: it picks the concrete screen class for the device
 * and routes a chosen category index to the matching product list or product detail screen,
 * passing intent extras. Before opening a single product's details, it checks that product's group
 * against the order's products, and on a mismatch it shows a three-choice dialog instead.
 * categoryNameList and categoryTitleList are read at the same index, and RetainObject holds the
 * selected index and the menu-hold flag across configuration changes. In run mode, holding the
 * menu key or the logo for ten seconds posts runnableAnimation, which offers to switch to test
 * mode and wipes config and order data.
 */
package com.quameno.view.makebasket.categories;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.ImageMgr;
import com.quameno.application.setting.CategorySetting;
import com.quameno.application.setting.Country;
import com.quameno.application.setting.ProductDetailSetting;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.NLUtils;
import com.quameno.util.Pref;
import com.quameno.util.Utils;
import com.quameno.util.XmlUtils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.basket.BasketScreenPhone;
import com.quameno.view.makebasket.basket.BasketScreenTablet;
import com.quameno.view.makebasket.imageCrop.CoreWorkspaceFragment;
import com.quameno.view.makebasket.productdetail.ProductDetailScreen;
import com.quameno.view.makebasket.products.CollageTypeSelectorScreen;
import com.quameno.view.makebasket.products.ProductScreen;
import com.quameno.view.makebasket.products.ProductScreenCarousel;
import com.quameno.view.makebasket.saveyourmemories.SaveYourMemoriesScreen;
import com.quameno.view.menu.ShipmentRegularitiesScreen;
import com.ephoto.photonew.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class CategoryScreen extends BaseScreen {

    /**
     * Dialog id passed to showDialog from moveToProducts and matched in onCreateDialog; the
     * framework attribute constant is used only as an int key.
     */
    protected static final int CATEGORY_CONFLIC_DIALOG_ID = android.R.attr.cacheColorHint;
    protected int width = 0;

    protected int height = 0;

    protected BussinessClass bussinessClass;
    /**
     * Read by position in moveToProducts: the name at an index picks the route and the title at
     * the same index becomes the "title" extra, so both lists must be filled in the same order.
     */
    protected ArrayList<String> categoryNameList;
    protected ArrayList<String> categoryTitleList;
    protected ArrayList<Bitmap> categoryImageList;

    /**
     * Can be null until checkRetain copies in the object returned by
     * getLastNonConfigurationInstance; onKeyDown, onKeyUp and the dialogs dereference it directly.
     */
    protected RetainObject retainObject;

  
    protected void goToShipmentWindows() {
        Intent i = new Intent(getApplicationContext(), ShipmentRegularitiesScreen.class);
	    startActivity(i);
    }
    /**
     * State that outlives an activity recreation: selected category index, category count,
     * menu-hold flag and a thumbnail bitmap.
     */
    protected static class RetainObject {
        private int categoriesNumber = 0;
        private int categoryIndex = 0;
        /**
         * Set on the first menu key-down and cleared on key-up or by either test-mode dialog
         * button, so auto-repeated key-downs do not post the timer again.
         */
        private boolean checkMenuButtonHolding = false;

        private Bitmap thumbnailBackground;

        public void setThumbnailBackground(Bitmap thumbnailBackground) {
            this.thumbnailBackground = thumbnailBackground;
        }

        public Bitmap getThumbnailBackground() {
            return thumbnailBackground;
        }


        public void setCategoryIndex(int categoryIndex) {
            this.categoryIndex = categoryIndex;
        }

        public int getCategoryIndex() {
            return this.categoryIndex;
        }

        public void setCheckMenuButtonHolding(boolean checkMenuButtonHolding) {
            this.checkMenuButtonHolding = checkMenuButtonHolding;
        }

        public boolean isCheckMenuButtonHolding() {
            return this.checkMenuButtonHolding;
        }

        public int getCategoriesNumber() {
            return this.categoriesNumber;
        }

        public void setCategoriesNumber(int categoriesNumber) {
            this.categoriesNumber = categoriesNumber;
        }
    }

    /**
     * Restores retainObject first, then resets the order info and writes it to storage; any
     * exception is swallowed so callers continue as if the reset succeeded.
     */
    protected void clearOrderDatas() {
        checkRetain();
        try {
            bussinessClass.resetOrderInfo(true);
            bussinessClass.writeFile(getApplicationContext());
        } catch (Exception ex) {
            ;
        }

    }

    /**
     * Only assigns when null, so an object already set is never replaced; the result can still be
     * null if nothing was retained.
     */
    protected void checkRetain() {
        if (retainObject == null) {
            retainObject = (RetainObject) getLastNonConfigurationInstance();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Drops images registered under "using" each time the screen becomes visible again.
        ImageMgr.getInstance().deleteAll("using");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == CATEGORY_CONFLIC_DIALOG_ID) {
            checkRetain();
            // Items are added as cancel, delete basket, go to basket; the onClick switch maps
            // which 0, 1 and 2 to that order, so changing one requires changing the other.
            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(R.string.common_button_cancel));
            list.add(getString(R.string.makebasket_categories_limitorder_button_deletebasket));
            list.add(getString(R.string.makebasket_categories_limitorder_button_gotobasket1));
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            CharSequence[] charStrings = new CharSequence[list.size()];
            for (String element : list) {
                charStrings[list.indexOf(element)] = element;
            }
            builder.setTitle(getString(R.string.makebasket_categories_limitorder_message));
            builder.setItems(charStrings, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0:
                                // cancel: nothing to do
                                break;
                            case 1:// delete
                                // Renews the current product and wipes and saves the order, then
                                // retries moveToProducts with the retained index, so the selection
                                // is checked again against the cleared order.
                                ApplicationMgr.getInstance().renewCurrentProduct();
                                clearOrderDatas();
                                moveToProducts(retainObject.categoryIndex);
                                break;
                            case 2:
                                Intent intent = new Intent();
                                // Opens the tablet or phone basket screen, passing categoriesNum
                                // -1.
                                if (Utils.isTablet(CategoryScreen.this.getApplicationContext()))
                                	intent.setClass(getApplicationContext(), BasketScreenTablet.class);
                                else
                                	intent.setClass(getApplicationContext(), BasketScreenPhone.class);
                                intent.putExtra("categoriesNum", -1);
                                startActivity(intent);
                                break;
                            }

                        }
                    });
            AlertDialog ad = builder.create();
            return ad;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The carousel setting wins over device type: with carousel off a tablet gets
     * CategoryScreenTablet, and with carousel on every device gets CarouselCategoryScreen.
     */
    public static Class<?> categoryScreenForContext(Context context)
    {
        if (!Utils.isCarouselEnabled(context)) {
            if (Utils.isTablet(context))
                return CategoryScreenTablet.class;
            else
                return CategoryScreenPhone.class;
        } else {
            return CarouselCategoryScreen.class;
        }
    }

    /**
     * Compares the per-app memory class in MB against 48. With 32 a blocking dialog appears, whose
     * only button opens the current country's store link for the device type and finishes this
     * activity; with 64 only a log line is written.
     */
    protected void doMemoryCheck() { 
        ActivityManager activityManager = (ActivityManager)getApplication().getSystemService(Context.ACTIVITY_SERVICE);        
        Log.v("Device Memory", activityManager.getMemoryClass() + " MB");
        Log.v("Minimum Required Memory", "48 MB");
        
        if (activityManager.getMemoryClass() < 48) {            
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.not_enough_memory);
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(R.string.not_enough_memory_message);
            alertDialog.setNegativeButton(R.string.memory_warning_dialog_button_text, new DialogInterface.OnClickListener() {                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Country country = ApplicationMgr.getInstance().getCurrentCountry();
                    String link = Utils.isTablet(getApplicationContext()) ? country.getGooglePlayClassicAppLinkTablet() : country.getGooglePlayClassicAppLinkPhone();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);
                    finish();
                }
            });
            AlertDialog dialog = alertDialog.create();
            // Both flags are cleared on the created dialog as well, so neither touching outside
            // nor back dismisses it and the button is the only way out.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        } else {
            Log.v("Passed Memory Test with " + activityManager.getMemoryClass() + " MB available", "App is ok to run");
        }
    }
    
    /**
     * Builds one intent for the category at index, optionally blocks it on a product-group
     * conflict, then either starts it or shows the conflict dialog; index must be valid for
     * categoryNameList.
     */
    public void moveToProducts(int index) {
        boolean canStart = true;
        Intent intent=null;
        int singleProductId = -1;
        boolean isProductDetailScreen = false;
        BussinessClass newBussinessClass = new BussinessClass(this);
        
        Log.e("selection", "before: " + ApplicationMgr.getInstance().getCurrentProduct().getDisplayName());
        // The current product is renewed and the saved crop workspace is deleted before any intent
        // is built, so the next screen never inherits the previous selection.
        ApplicationMgr.getInstance().renewCurrentProduct();
    	Log.e("selection", "after: " + ApplicationMgr.getInstance().getCurrentProduct().getDisplayName());
		CoreWorkspaceFragment.deleteSavedWorkspace();
        
        Log.w("sym", "categoryNameList.get(index): " + categoryNameList.get(index));
        if (!categoryNameList.get(index).equals("cards")) {
            if (Constants.CATEGORIES_PHOTOBOOKS.contains(categoryNameList.get(index))){
	        	ArrayList productList_GetProductTemp = newBussinessClass.productList_GetProduct(categoryNameList
	              .get(index));
				Log.w("prod", "size: "+ newBussinessClass.productList_GetGroupProduct(productList_GetProductTemp).size());
				// A photobook category whose products group down to exactly one entry skips the
				// list and opens details for its first product; with two groups the carousel
				// product list opens instead.
				if (newBussinessClass.productList_GetGroupProduct(productList_GetProductTemp).size() == 1) {
					isProductDetailScreen = true;
	                intent = new Intent(getApplicationContext(),
	        				ProductDetailScreen.productDetailForContext(this));
	        		singleProductId = ((Product) bussinessClass.productList_GetProduct(
	                        categoryNameList.get(index)).get(0)).getProductId();
	        		intent.putExtra("productId", singleProductId);
	        		intent.putExtra("categoriesNum", 113);
				} else{
		            intent = new Intent(getApplicationContext(), ProductScreenCarousel.productScreenForContext(this));
		            intent.putExtra("categoriesNum", 113);
				}
			} else if (categoryNameList.get(index).equals("prints")) {
	        	intent = new Intent(getApplicationContext(), ProductScreenCarousel.productScreenForContext(this));
	            intent.putExtra("categoriesNum", 110);
            } else if (categoryNameList.get(index).equals("saveyourmemories")) {
            	// Uses the dedicated screen only when NLUtils.isPrintToFix is true; both routes
            	// send categoriesNum 110.
            	if (NLUtils.isPrintToFix(this)){
            		intent = new Intent(getApplicationContext(), SaveYourMemoriesScreen.class);
            	} else {
            		intent = new Intent(getApplicationContext(), ProductScreenCarousel.productScreenForContext(this));
            	}
                intent.putExtra("categoriesNum", 110);
            } else if (Constants.CATEGORIES_AUTOCOLLAGE.contains(
                    categoryNameList.get(index).toLowerCase())) {
                // Matched on the lowercased name. The carousel setting wins, then the country
                // setting decides between the collage type selector and the plain product screen.
                if (Utils.isCarouselEnabled(getApplicationContext())) {
                    intent = new Intent(getApplicationContext(), ProductScreenCarousel.productScreenForContext(this));
                } else if (!ApplicationMgr.getInstance().getCurrentCountry().isProductDetailBeforeLayoutSelection()) {
                    intent = new Intent(getApplicationContext(), CollageTypeSelectorScreen.class);
                } else {
                    intent = new Intent(getApplicationContext(), ProductScreen.class);
                }
                // This branch and the final fallback send the raw index as categoriesNum, while
                // other branches send fixed codes, so receivers see both kinds of value.
                intent.putExtra("categoriesNum", index);
            } else if (categoryNameList.get(index).equals("kalender")) {
            	intent = new Intent(getApplicationContext(), ProductScreenCarousel.productScreenForContext(this));
            	intent.putExtra("categoriesNum", 111);
            } else if (categoryNameList.get(index).equals("virtual")) {
                intent = new Intent(getApplicationContext(), ProductScreenCarousel.productScreenForContext(this));
                // The virtual category sends mCurrentProducts under "products" and no
                // categoriesNum.
                intent.putExtra("products", mCurrentProducts);
            } else {
	        	intent = new Intent(getApplicationContext(), ProductScreenCarousel.productScreenForContext(this));
	            intent.putExtra("categoriesNum", index);
            }
        } else{
        	// Cards always go straight to details of the first product listed under "cards", with
        	// categoriesNum 199, and are subject to the group check below.
        	intent = new Intent(getApplicationContext(), ProductDetailScreen.productDetailForContext(this));
    		singleProductId = ((Product) bussinessClass.productList_GetProduct("cards").get(0)).getProductId();
    		intent.putExtra("productId", singleProductId);
    		intent.putExtra("categoriesNum", 199);
    		isProductDetailScreen = true;
        }
        // categoryType is always sent. The title is sent only when the title list is non-null and
        // non-empty, so an empty title list means no title extra rather than a failed get.
        intent.putExtra("categoryType", categoryNameList.get(index));
        if(categoryTitleList != null && categoryTitleList.isEmpty() == false){
        	intent.putExtra("title", categoryTitleList.get(index));
        }
        // Clears images registered under "other" before the next screen starts.
        ImageMgr.getInstance().deleteAll("other");

        // a single product may not be ordered together with products of
        // another product group already in the basket.
        if (isProductDetailScreen) {
            // Blocks only when both groups are non-null and differ: with a basket holding group A,
            // a product in group B opens the dialog, while group A or a null group starts the
            // screen. Any exception is printed and leaves canStart true.
            Product product = null;
            try {
                product = bussinessClass.getProductById(singleProductId);
                for (Product orderProduct : ApplicationMgr.getInstance().getOrderRequest()
                        .getOrderProducts()) {
                    if (orderProduct.getProductGroup() != null
                            && product.getProductGroup() != null
                            && !orderProduct.getProductGroup().equals(product.getProductGroup())) {
                        canStart = false;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (canStart) {
            startActivity(intent);
        } else {
            // The dialog's delete choice calls moveToProducts again with retainObject's
            // categoryIndex, so that index must match this selection.
            showDialog(CATEGORY_CONFLIC_DIALOG_ID);
        }
    }
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first menu key-down arms the ten-second timer; the flag is set even in test
        // mode, and key-up clears it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (!retainObject.isCheckMenuButtonHolding())
                {
                	retainObject.setCheckMenuButtonHolding(true);
                    // Mode comes from the "ECCEPreferences" file and counts as run mode when the
                    // key was never written.
                    if (getSharedPreferences("ECCEPreferences", MODE_PRIVATE).getString("ECCE_Mode_App", "runMode").equals("runMode")) {
                        handlerAnimation.postDelayed(runnableAnimation, 10000);
                }
            }
        }
        else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared by the menu-key and logo-touch paths, so either release cancels a timer posted by the
     * other, and onDestroy removes it so no dialog appears after the activity is gone.
     */
    protected Handler handlerAnimation = new Handler();

    @Override
    protected void onDestroy() {
        handlerAnimation.removeCallbacks(runnableAnimation);
        super.onDestroy();
    }

    /**
     * Asks for confirmation before switching to test mode; only OK changes stored data.
     */
    protected Runnable runnableAnimation = new Runnable() {
        public void run() {
            AlertDialog ad;
            AlertDialog.Builder adb = new AlertDialog.Builder(CategoryScreen.this);
            adb.setMessage(getString(R.string.common_testmode_alert_activetestmode));
            adb.setPositiveButton(getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Deletes projectList.txt and carousel.xml from the config folder, clears
                        // cached carousel categories, stored category list data and the order, and
                        // removes the example photo folder. One try covers all steps, so a failure
                        // skips the remaining deletions but still runs the mode switch below.
                        FileUtils.deleteFile(Constants.ROOT_FOLDER_FILE + ApplicationMgr.getInstance().getGeneralData().getConfigFolder() + "/projectList.txt");
                        if(new File(Constants.ROOT_FOLDER_FILE + ApplicationMgr.getInstance().getGeneralData().getConfigFolder() + "/carousel.xml").exists()){
                            FileUtils.deleteFile(Constants.ROOT_FOLDER_FILE + ApplicationMgr.getInstance().getGeneralData().getConfigFolder() + "/carousel.xml");
                        }
                        ApplicationMgr.getInstance().setCarouselConfigCategories(null);
                        Pref pref = new Pref(CategoryScreen.this.getApplicationContext());
                        pref.setCategoryListData(null);
                        clearOrderDatas();
                        FileUtils.deleteDirectory(new File("/sdcard/Example Photo Orders/"));   
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Finishes every tracked activity, this one included, so the app restarts its
                    // screens in the new mode.
                    for (Activity sActivity : sActivities) {
                        sActivity.finish();
                    } 
                    
                    // write test mode preference
                    SharedPreferences pref = getSharedPreferences("ECCEPreferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("ECCE_Mode_App", "testMode");
                    // commit writes synchronously, so the mode is stored before the flag is
                    // cleared and the handler returns.
                    editor.commit();
                    retainObject.setCheckMenuButtonHolding(false);
                }
            });
            adb.setNegativeButton(getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only clears the hold flag, so a later hold can arm the timer again.
                    retainObject.setCheckMenuButtonHolding(false);
                }
            });

            ad = adb.create();
            ad.show();
            // Copies the shown dialog's window attributes and overrides only the width, 400
            // pixels.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(ad.getWindow().getAttributes());
            lp.width = 400;
            ad.getWindow().setAttributes(lp);
        }
    };

    // holding the logo for 10 seconds in run mode offers switching to test mode
    protected View.OnTouchListener onTouchLogoListener = new View.OnTouchListener() {
        // Returning true consumes ACTION_DOWN; without it the view would not receive the ACTION_UP
        // that cancels the timer. A cancelled touch cancels it like a release.
        public boolean onTouch(View v, MotionEvent event) {
            // Mode is read on every event, so once test mode is stored, touches neither arm nor
            // cancel the timer.
            String mode = getSharedPreferences("ECCEPreferences", MODE_PRIVATE).getString("ECCE_Mode_App", "runMode");
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mode.equals("runMode")) {
                    handlerAnimation.postDelayed(runnableAnimation, 10000);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // Releasing before ten seconds removes the pending runnable, so the test-mode dialog
            // never shows.
            case MotionEvent.ACTION_UP:
                if (mode.equals("runMode")) {
                    handlerAnimation.removeCallbacks(runnableAnimation);
                }
                break;
            default:
                break;
            }
            return true;
        }
    };

    protected View.OnClickListener shipmentClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            goToShipmentWindows();
        }
    };

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
                // A menu release clears the hold flag and, in run mode, removes the pending timer.
                if (retainObject.isCheckMenuButtonHolding())
                {
                        retainObject.setCheckMenuButtonHolding(false);
                        if (getSharedPreferences("ECCEPreferences", MODE_PRIVATE).getString("ECCE_Mode_App", "runMode").equals("runMode")) {
                        handlerAnimation.removeCallbacks(runnableAnimation);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes every tracked activity except those whose class is
            // CarouselCategoryScreen, then finishes this one regardless of its class.
            for (Activity sActivity : sActivities) {
                if ((sActivity.getComponentName().getClassName().equals(CarouselCategoryScreen.class.getCanonicalName()))== false)
                    sActivity.finish();
            } 
            finish();

            return super.onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * True only when the current country lists at least one save-your-memories product; null and
     * empty both give false.
     */
    protected boolean enableSaveYourMemories() {
        ArrayList<String> saveYourMemoriesProducts = ApplicationMgr.getInstance().getCurrentCountryValue().getSaveYourMemoriesProducts();
        if (saveYourMemoriesProducts == null || saveYourMemoriesProducts.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    private String readCropstyle() {
        InputStream inputStream = null;
        String cropStyle = "";

        try {
            inputStream = getAssets().open("app-config.xml");
            cropStyle = XmlUtils.getDefaultCropStyle(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {

                }
            }
        }
        return cropStyle;

    }

    /**
     * Matches the name at the given position case-insensitively against the config categories and
     * returns the first match, or null if none matches.
     */
    protected CategorySetting categorySettingForIndex(int xCurrentIndex) {
   
        final String categoryName = categoryNameList.get(xCurrentIndex);
        for (CategorySetting catSetting : ApplicationMgr.getInstance().getConfigCategories()) {
            if (catSetting.getName().equalsIgnoreCase(categoryName)) {
                return catSetting;
            }
        }
        return null;
    }

    public void infoButtonClicked(View button) {
        Intent in= new Intent(CategoryScreen.this, CategoryScreenInfo.class);
        
        // The button's tag must hold an Integer position; a missing tag throws on unboxing.
        int xCurrentIndex = (Integer) button.getTag();
        
        String infoUrl = null;
        String allowedUrl = null;
        
        ArrayList<CategorySetting> configCategories = ApplicationMgr.getInstance().getConfigCategories();
        // If no config is held in memory, it is loaded from the local file before indexing.
        if(configCategories == null){
           Utils.readCategoryConfigLocalFile(this);
           configCategories = ApplicationMgr.getInstance().getConfigCategories();
        }
        
        // Indexes the config list by position, not by name as categorySettingForIndex does, so the
        // tag must be the category's position in the config list.
        final CategorySetting categorySetting = configCategories.get(xCurrentIndex);
        allowedUrl = categorySetting.getAllowedUrl();
        infoUrl = categorySetting.getInfoUrl();
        
        in.putExtra("allowedUrl", allowedUrl);
        in.putExtra("infoUrl", infoUrl);
        startActivity(in);

    }
    /**
     * With format "[price] [currency]", minimum price "9.99" and currency "EUR" this gives "9.99
     * EUR*"; with no format it gives "9.99*". The asterisk is always appended.
     */
    protected String getPriceLabelString(String name) {
        String priceFormat = null;
        if (bussinessClass.getPriceFormat() != null
                && !bussinessClass.getPriceFormat().isEmpty()) {
            priceFormat = bussinessClass.getPriceFormat().replace(
                    "[price]", bussinessClass.category_GetMinPrice(name));
            priceFormat = priceFormat.replace("[currency]",
                    bussinessClass.getCurrency());
        } else {
            priceFormat = bussinessClass.category_GetMinPrice(name);
        }
        priceFormat = priceFormat + "*";
        return priceFormat;
    }
  
    /**
     * Sent as the "products" extra when the virtual category is chosen; its contents are filled
     * outside this class.
     */
    public ArrayList<ProductDetailSetting> mCurrentProducts = new ArrayList<ProductDetailSetting>();
}
