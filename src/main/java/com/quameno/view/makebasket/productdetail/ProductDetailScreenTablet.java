/*
 * Shows one product's name, price and image, then routes the user to the image source, workspace,
 * layout or template screen that fits the product's category. onCreate loads the product named by
 * the "productId" extra and wires the image and next button to nextButtonClickListener, which
 * checks camera permission before onNextButtonClicked picks a target. For category 110 a
 * picture-source dialog from onCreateDialog is shown instead; its camera option starts a capture
 * that onActivityResult turns into an EcceImage on the shared current product before a workspace
 * opens. The layout selector's result and the permission callback both call onNextButtonClicked
 * again, and extras written onto getIntent() carry choices between these calls.
 */
package com.quameno.view.makebasket.productdetail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.Utils;
import com.quameno.view.makebasket.imageCrop.CalendarWorkspace;
import com.quameno.view.makebasket.imageCrop.ImageDoubleWorkspace;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.quameno.view.makebasket.imageCrop.PrintsWorkspace;
import com.quameno.view.makebasket.labelPrinting.TemplateScreen;
import com.quameno.view.makebasket.productdetail.selectImage.SelectImageScreen;
import com.quameno.view.makebasket.products.CarouselCollageTypeSelectorScreen;
import com.quameno.view.menu.ShipmentRegularitiesScreen;
import com.ephoto.photonew.R;

import java.io.File;
import java.util.ArrayList;

public class ProductDetailScreenTablet extends ProductDetailScreen
{


    /**
     * Request code for the camera capture; onCreate also passes it to removeDialog.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 4113;
    /**
     * Set by the picture-source dialog to 100, 101 or 102 according to the chosen option.
     */
    private int code;
    /**
     * Content URI the camera writes the photo into; created in the dialog's camera branch and read
     * back from getLastNonConfigurationInstance if it is null when the result arrives.
     */
    private Uri mImageUri;
    /**
     * Used by the dialog options for their permission checks; the next-button listener builds its
     * own helper.
     */
    PermissionHelper permissionHelper = new PermissionHelper(this);
    /**
     * Created in onCreate, and onNextButtonClicked needs it to look the product up again.
     */
    private BussinessClass mBussinessClass;

    /**
     * Opens the shipment regularities screen when the shipment info text is tapped.
     */
    private View.OnClickListener shipmentClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            startActivity(new Intent(getApplicationContext(), ShipmentRegularitiesScreen.class));
        }
    };


    private View.OnClickListener nextButtonClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // If the check fails the click does nothing here; onRequestPermissionsResult may call
            // onNextButtonClicked once the grants come back.
            if(new PermissionHelper(ProductDetailScreenTablet.this).checkCameraPermission())
                onNextButtonClicked();
        }


    };


    /**
     * Chooses and starts the next screen from the "categoriesNum" extra, the current product's
     * display category and the auto-collage extras, leaving i null for the branches that start
     * nothing themselves.
     */
    private void onNextButtonClicked()
    {
        Intent i;
        int productId = getIntent().getExtras().getInt("productId");
        Product product = new Product();
        // The product fetched by id is cloned into a fresh Product, which becomes the app-wide
        // current product that later steps read back through ApplicationMgr.
        product.clone(mBussinessClass.getProductById(productId));
        ApplicationMgr.getInstance().setCurrentProduct(product); //pass selected product to singleton instance for all class access
        ApplicationMgr.getInstance().getCurrentProduct().getRecipients().clear(); //clear recipients whenever a new product is selected.



        // Local variable distinct from the field; -1 when the extra is absent, which matches none
        // of the number checks and falls to the category checks.
        int code = getIntent().getIntExtra("categoriesNum", -1);
        Log.v("", "categoryNum: " + code);
        // Only the dialog is shown; i stays null so the start at the end is skipped and the dialog
        // options start their own screens.
        if (code == 110) { //show picture selection options
            showDialog(65809);
            i = null;
        } else if (code == 113) {
            i = new Intent(getApplicationContext(), ImageDoubleWorkspace.class);
        } else if (code == 111) {
            i = new Intent(getApplicationContext(), CalendarWorkspace.class);
        } else if (Constants.CATEGORIES_AUTOCOLLAGE.contains(ApplicationMgr.getInstance().getCurrentProduct().getDisplayCategory().toLowerCase())
                && (getIntent().getExtras().getInt("intentAutoCollageBackgroundColor") == 18 || getIntent().getExtras().getInt("intentAutoCollageBackgroundColor") == 17)) {

            // Reached for auto-collage categories (matched in lower case) when the background
            // extra is 17 or 18: 18 sets black "#000000", 17 sets white "#FFFFFF", then image
            // selection opens in gallery mode.
            if (getIntent().getExtras().getInt("intentAutoCollageBackgroundColor") == 18) {
                product.setmBackgroundColor("#000000");
            } else {
                product.setmBackgroundColor("#FFFFFF");
            }

           i = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(ProductDetailScreenTablet.this));
            i.putExtra("selectMode", "gallery");
        } else if (Constants.CATEGORIES_AUTOCOLLAGE.contains(ApplicationMgr.getInstance().getCurrentProduct().getDisplayCategory())
                && ApplicationMgr.getInstance().getCurrentCountry().isProductDetailBeforeLayoutSelection()
                && !getIntent().getExtras().containsKey("intentLayoutType") && !getIntent().getExtras().containsKey("intentAutoCollageBackgroundColor")) {

            // Auto-collage with no layout or background chosen yet, in a country that shows
            // details before layout: the selector runs for a result and the method returns early.
            // onActivityResult then stores the chosen background and position in the intent and
            // calls this method again, which takes the branch above when the value is 17 or 18.
            i = new Intent(getApplicationContext(), CarouselCollageTypeSelectorScreen.class);
            i.putExtras(getIntent().getExtras());
            startActivityForResult(i,SELECT_LAYOUT_TYPE_REQUEST_CODE);
            return;

        } else {
            // These exact display categories go to the template screen with an extra "product_id";
            // any other category goes to ImageWorkspace.
            if ("spirituosen".equals(ApplicationMgr.getInstance().getCurrentProduct().getDisplayCategory())
                    || "bier".equals(ApplicationMgr.getInstance().getCurrentProduct().getDisplayCategory())
                    || "gewuerze".equals(ApplicationMgr.getInstance().getCurrentProduct().getDisplayCategory())
                    || "lebensmittel".equals(ApplicationMgr.getInstance().getCurrentProduct().getDisplayCategory())
                    || "kosmetik".equals(ApplicationMgr.getInstance().getCurrentProduct().getDisplayCategory())) {
                i = new Intent(ProductDetailScreenTablet.this, TemplateScreen.class);
                i.putExtras(getIntent().getExtras());
                i.putExtra("product_id", ApplicationMgr.getInstance().getCurrentProduct().getProductId());
            } else {
                i = new Intent(getApplicationContext(), ImageWorkspace.class);
            }
        }

        if(i != null)
        {
            // Every screen started here receives this activity's extras, and the static
            // ImageWorkspace effects counter is reset to 0 after the start call.
            i.putExtras(getIntent().getExtras());
            startActivity(i);
            ImageWorkspace.mEffectsCount = 0;
        }
    }


    //labels for the picture source dialog
    private String[] getDialogOptions()
    {
        // Order matters: onCreateDialog maps position 0 to the camera, 1 to the SD card and 2 to
        // the photo album, so the album entry must stay last; it is added only when a DCIM folder
        // exists in external storage, giving two or three options.
        ArrayList<String> opts = new ArrayList<String>();
        opts.add(getString(R.string.common_choice_takeashot));
        opts.add(getString(R.string.common_choice_sdcard));

        if(new File(Environment.getExternalStorageDirectory(), "DCIM").exists())
        {
            opts.add(getString(R.string.common_choice_photoalbum));
        }

        // Copies the list into an array, placing each option at its index in the list.
        String[] result = new String[opts.size()];

        for(String option : opts)
        {
            result[opts.indexOf(option)] = option;
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Locale and the static ImageWorkspace removal flags are reset before the layout is built.
        Utils.setLocale(this);
        ImageWorkspace.setShouldRemoveLastProduct(false);
        ImageWorkspace.shouldRemoveLastItems = false;
        final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // title and mainView are assigned before super.onCreate is called; the findViewById
        // lookups below run after it.
        title = getString(R.string.makebasket_products_productscreen_title);
        mainView = inflater.inflate(R.layout.makebasket_productdetail, (ViewGroup) findViewById(R.id.makebasket_productdetail));


        super.onCreate(savedInstanceState);

        TextView nameText = (TextView) findViewById(R.id.makebasket_productdetail_nametext);
        TextView priceText = (TextView) findViewById(R.id.makebasket_productdetail_pricetext);
        ImageView productImageView = (ImageView) findViewById(R.id.makebasket_productdetail_imageview);
        ImageView priceImageView = (ImageView) findViewById(R.id.makebasket_productdetail_priceView);

        RelativeLayout productDetailView = (RelativeLayout) findViewById(R.id.product_detail_view);
        RelativeLayout productDetailCarouselView = (RelativeLayout) findViewById(R.id.product_detail_view_carousel);
        ImageView carouselProductImage = (ImageView) findViewById(R.id.product_detail_view_carousel_product_image);
        TextView carouselProductTitle = (TextView) findViewById(R.id.product_detail_view_carousel_product_title);
        TextView carouselProductPriceFrom = (TextView) findViewById(R.id.product_detail_view_carousel_product_price_from);
        carouselProductPriceFrom.setText("");
        TextView carouselProductStartingPrice = (TextView) findViewById(R.id.product_detail_view_carousel_product_starting_price);

        // With the carousel enabled the plain detail view is hidden and the carousel view shown;
        // both sets of views are still filled in below.
        boolean carouselEnabled = Utils.isCarouselEnabled(ProductDetailScreenTablet.this);

        if (carouselEnabled) {
            productDetailView.setVisibility(View.GONE);
            productDetailCarouselView.setVisibility(View.VISIBLE);
        }

        mBussinessClass = new BussinessClass(ProductDetailScreenTablet.this);
        int productId = getIntent().getExtras().getInt("productId");
        // The product for the "productId" extra; the lines below call its methods without a null
        // check.
        Product product = mBussinessClass.getProductById(productId);

        String productName = "";

        // The name is the display description when it is non-empty; otherwise the display name
        // followed by ", " and the variant values if any, e.g. name "Mug" with variants "white"
        // gives "Mug, white". Both else branches build it the same way.
        if (product.getDisplayDescr() != null && !product.getDisplayDescr().equals("")) {
            productName = product.getDisplayDescr();
        } else if (Constants.CATEGORIES_PHOTOBOOKS.contains(product.getDisplayCategory()) || product.getDisplayCategory().equals("cards"))
        {
            productName = product.getDisplayName();
            if (product.getAllVariantValue() != null && product.getAllVariantValue().length() > 0)
            {
                productName += ", "+product.getAllVariantValue();
            }
        } else {
            productName = ""+product.getDisplayName();
            if (product.getAllVariantValue() != null && product.getAllVariantValue().length() > 0)
            {
                productName += ", "+product.getAllVariantValue();
            }
        }

        // For background 17 or 18 the name gets a second line with an image range from 3 to the
        // product's maximum, e.g. a maximum of 20 gives "Name, \n 3-20 images" using the localized
        // word.
        if (getIntent().getExtras().getInt("intentAutoCollageBackgroundColor") == 18 || getIntent().getExtras().getInt("intentAutoCollageBackgroundColor") == 17) {
            nameText.setSingleLine(false);
            productName = String.format("%s, \n %d-%d %s", productName, 3, Utils.getMaxCollageImageNumberByProductName(product, ProductDetailScreenTablet.this), getString(R.string.images));
        }

        nameText.setText( productName);
        carouselProductTitle.setText(productName);
        String pricesText = "";

        String currency = ApplicationMgr.getInstance().getGeneralData().getCurrency();
        // The stored price is divided by the unit-currency factor and rounded to 2 places using
        // the configured decimal place, then "*" is appended; with price 1299 and factor 100 the
        // quotient is 12.99 before formatting.
        String unitCurrency = Utils.round((double) product.getPrice() / ApplicationMgr.getInstance().getGeneralData().getUnitCurrency(), 2, ApplicationMgr.getInstance().getGeneralData().getDecimalPlace()) + "*";

        pricesText = (new StringBuilder()).append(currency).append(" ").append(unitCurrency).toString();
        priceText.setText(pricesText);
        carouselProductStartingPrice.setText(pricesText);


        //Config a resource id with filename
        String fileName = mBussinessClass.getProductImageByID(productId);
        // The image name is looked up as a drawable resource at run time, and tapping the shown
        // image acts like the next button.
        if (fileName != null && !fileName.equals("")) {
            if (carouselEnabled) {
                carouselProductImage.setImageResource(getResources().getIdentifier(fileName, "drawable", getApplicationContext().getPackageName()));
                carouselProductImage.setOnClickListener(nextButtonClickListener);
            } else {
                productImageView.setImageResource(getResources().getIdentifier(fileName, "drawable", getApplicationContext().getPackageName()));
                productImageView.setOnClickListener(nextButtonClickListener);
            }
        }


        TextView shipmentInfo = (TextView) findViewById(R.id.makebasket_productdetail_text);
        shipmentInfo.setOnClickListener(shipmentClickListener);


        Button nextButton = (Button) findViewById(R.id.makebasket_productdetail_NextButton);
        nextButton.setText(getString(R.string.makebasket_prodcutdetail_pickimage));
        nextButton.setOnClickListener(nextButtonClickListener);

        // The next button is hidden when the shown name is empty.
        if (nameText.getText().equals("")) {
            nextButton.setVisibility(View.GONE);
        }

        // Drops any dialogs cached by showDialog so onCreateDialog builds them afresh next time.
        removeDialog(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        removeDialog(65809);
    }

    // will popup a picture selection dialog upon request.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Only id 65809 builds a dialog; any other id returns null.
        Dialog ret = null;
        switch (id)
        {
            case 65809:

                String[] actions = getDialogOptions();

                AlertDialog.Builder builder = new AlertDialog.Builder(ProductDetailScreenTablet.this);
                builder.setTitle(getString(R.string.common_choice_title));
                builder.setItems(actions, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Intent i;
                        // which is the position in getDialogOptions, so each case must stay in
                        // step with that list's order.
                        switch (which) {
                            case 0: //take a photo
                                code = 100;
                                if(permissionHelper.checkCameraPermission()) {
                                    // A MediaStore entry is inserted first so the camera writes
                                    // into its URI, which onActivityResult then reads back.
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Images.Media.TITLE, "new-photo-name.jpg");
                                    values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");

                                    mImageUri = getContentResolver().insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                    startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

                                }
                                break;
                            case 1: //choose from sd card
                                code = 101;
                                if(permissionHelper.checkCameraPermission()) {
                                    // The SD card and album options both need mounted external
                                    // storage and otherwise show an error toast; they differ only
                                    // in the selectMode extra, "fromsd" or "gallery".
                                    String state = Environment.getExternalStorageState();
                                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                                        i = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(ProductDetailScreenTablet.this));
                                        i.putExtras(getIntent().getExtras());
                                        i.putExtra("selectMode", "fromsd");
                                        startActivity(i);
                                    } else {
                                        Toast t = Toast.makeText(getApplicationContext(), getString(R.string.common_choice_errormsg), Toast.LENGTH_SHORT);
                                        t.show();
                                    }
                                }
                                break;
                            case 2: //choose from photo album
                                code = 102;
                                if(permissionHelper.checkCameraPermission()) {
                                    String state = Environment.getExternalStorageState();
                                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                                        i = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(ProductDetailScreenTablet.this));
                                        i.putExtras(getIntent().getExtras());
                                        i.putExtra("selectMode", "gallery");
                                        startActivity(i);
                                    } else {
                                        Toast t = Toast.makeText(getApplicationContext(), getString(R.string.common_choice_errormsg), Toast.LENGTH_SHORT);
                                        t.show();
                                    }
                                }
                                break;

                        }
                    }

                });
                ret = builder.create();
                break;
        }
        return ret;
    }

    /**
     * Keep the captured image uri across configuration changes.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mImageUri;
    }


    // on camera picture taken, auto forward to the workspace
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Camera result: a successful capture becomes an image on the current product and a
            // workspace opens; any other result shows a toast and stays on this screen.
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {

                    // Falls back to the URI retained across a configuration change when the field
                    // was lost with the old instance.
                    if (this.mImageUri == null) {
                        this.mImageUri = (Uri) getLastNonConfigurationInstance();
                    }

                    Intent i;

                    // The captured URI is resolved to a file whose name and path fill a new
                    // EcceImage.
                    File imageFile = FileUtils.convertImageUriToFile(this.mImageUri, this);
                    EcceImage newImage = new EcceImage();
                    newImage.setFilename(imageFile.getName());
                    newImage.setFilepath(imageFile.getPath());
                    // For categories other than 113 and 110 the product's images are replaced by
                    // the new one; for those two it is appended to the existing list.
                    if (getIntent().getIntExtra("categoriesNum", -1) != 113 && getIntent().getIntExtra("categoriesNum", -1) != 110) {
                        ApplicationMgr.getInstance().getCurrentProduct().getImages().clear();
                        ApplicationMgr.getInstance().getCurrentProduct().getImages().add(newImage);
                    } else {
                        ApplicationMgr.getInstance().getCurrentProduct().getImages().add(newImage);
                    }

                    ArrayList<String> fV = new ArrayList<String>();
                    fV.add(newImage.getFilepath());
                    // The one-path list is also stored on this activity's intent, so it is part of
                    // the extras passed on below.
                    getIntent().putExtra("images", fV);

                    // PrintsWorkspace is used when Utils.isTablet reports a tablet, otherwise
                    // ImageWorkspace, both in "prints" mode.
                    if (Utils.isTablet(getBaseContext()))
                    {
                        i = new Intent(getApplicationContext(), PrintsWorkspace.class);

                    } else {
                        i = new Intent(getApplicationContext(), ImageWorkspace.class);
                    }
                    i.putExtra("type", "prints");
                    i.putExtra("images", fV);
                    // Extras copied from this intent are added after the explicit ones, so keys
                    // present in both take this intent's values.
                    i.putExtras(getIntent().getExtras());
                    startActivity(i);
                } else if (resultCode == RESULT_CANCELED) { //Capture Image was canceled, don't return
                    Toast t = Toast.makeText(ProductDetailScreenTablet.this, getString(R.string.common_msgerror_photonottaken), Toast.LENGTH_SHORT);
                    t.show();
                } else { //any other failure
                    Toast t = Toast.makeText(ProductDetailScreenTablet.this, getString(R.string.common_msgerror_photonottaken), Toast.LENGTH_SHORT);
                    t.show();
                }
            } else if (requestCode == SELECT_LAYOUT_TYPE_REQUEST_CODE) {

                // The layout selector's result: its background value (1 when missing) and, when
                // present, its position are written into this activity's intent before
                // onNextButtonClicked runs again with them.
                if (resultCode == RESULT_OK) {
                    getIntent().putExtra("intentAutoCollageBackgroundColor", data.getIntExtra("intentAutoCollageBackgroundColor", 1));
                    if (data.getIntExtra("position", -1) != -1) {
                        getIntent().putExtra("position", data.getIntExtra("position", -1));
                    }
                    onNextButtonClicked();
                }
            }

    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(code, permissions, grantResults);

        // Retries the next step only for request code 103 and only when the first two results were
        // both granted.
        if (code == 103)
        {

            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            {
                onNextButtonClicked();
            }
        }

    }
}
