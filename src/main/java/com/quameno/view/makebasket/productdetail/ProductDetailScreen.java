/*
 * Shows one product, looked up by the productId extra, with its name, price, image, shipping rules
 * link and an optional info button. It fills either the carousel layout or the standard layout,
 * depending on Utils.isCarouselEnabled. The name comes from getDisplayName and, for two collage
 * extra values, gains an image-count range; the price is the stored amount scaled by the unit
 * currency. Creating the screen resets the shared aspect ratio, and on phones it may start a
 * first-time tour for photobook and calendar products. Back clears the application-wide selected
 * image list before finishing.
 */
package com.quameno.view.makebasket.productdetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.categories.CategoryScreenInfo;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.quameno.view.makebasket.products.ProductScreenCarousel;
import com.quameno.view.menu.ShipmentRegularitiesScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Screen that shows the details of the product selected in previous screens.
 */
public class ProductDetailScreen extends BaseScreen {

    protected static final int SELECT_LAYOUT_TYPE_REQUEST_CODE = 0x1111;
    protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0x1011;
    /**
     * Any managed dialog still kept under this id is dropped each time onCreate runs.
     */
    protected static final int PRODUCTDETAIL_DIALOG_ID = 0x10101;

    protected BussinessClass bussinessClass;
    protected Uri imageUri;
    private ArrayList<Product> mProductViewList;
    /**
     * The arguments are the name, the minimum, the maximum and the images label. A name Collage
     * with maximum 9 gives Collage, a line break and 3-9 images; the single-line form keeps it all
     * on one line.
     */
    private static final String MULTI_LINE_PRODUCT_NAME_FORMAT = "%s, \n %d-%d %s";
    private static final String SINGLE_LINE_PRODUCT_NAME_FORMAT = "%s, %d-%d %s";
    /**
     * Written to ApplicationMgr as the current aspect ratio whenever this screen is created.
     */
    private static final int DEFAULT_ASPECT_RATION_VALUE = -1;

    private View.OnClickListener shipmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent shipmentIntent = new Intent(getApplicationContext(), ShipmentRegularitiesScreen.class);
            startActivity(shipmentIntent);
        }
    };

    private View.OnClickListener btnBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private View.OnClickListener imgvwInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           productInfoButtonClicked(v);
        }
    };

    @Override
    public void onBackPressed() {
        // The application-wide selection is emptied, so images chosen for this product are not
        // carried over to the next one.
        ApplicationMgr.getInstance().getSelectedImagesURL().clear();

        // Walks every activity in sActivities and removes the collage colour extra from the intent
        // of any ProductScreenCarousel. It then finishes instead of calling super.onBackPressed.
        for (Activity activity : sActivities) {
            if (activity.getComponentName().getClassName().equals(ProductScreenCarousel.class.getCanonicalName())) {
                activity.getIntent().removeExtra("intentAutoCollageBackgroundColor");
            }
        }

        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setLocale(this);
        ImageWorkspace.setShouldRemoveLastProduct(false);
        Log.e("effectsCount", "setting effects count to 0");
        LayoutInflater inflater;
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        title = getResources().getString(R.string.makebasket_prodcutdetail_title);
        Log.d("locale", title);
        // setTitleCenter, title and mainView are all applied before super.onCreate runs.
        setTitleCenter(Utils.isCarouselEnabled(this));
        mainView = inflater.inflate(R.layout.makebasket_productdetail, (ViewGroup) findViewById(R.id.makebasket_productdetail));
        bussinessClass = new BussinessClass(this);
        super.onCreate(savedInstanceState);
        // The extras must be present; a missing productId reads as 0 from the Bundle.
        int productId = getIntent().getExtras().getInt("productId");
        Product productDetail = bussinessClass.getProductById(productId);

        RelativeLayout productDetailViewNoneCarousel = ((RelativeLayout) findViewById(R.id.product_detail_view));
        RelativeLayout productDetailViewCarousel =
                ((RelativeLayout) findViewById(R.id.product_detail_view_carousel));

        ImageView productImageCarousel =
            ((ImageView) findViewById(R.id.product_detail_view_carousel_product_image));
        TextView productTitleCarousel =
            ((TextView) findViewById(R.id.product_detail_view_carousel_product_title));
        TextView productPriceFromCarousel =
            ((TextView) findViewById(R.id.product_detail_view_carousel_product_price_from));
        // The carousel's price-from label is blanked; only the starting price below it gets text.
        productPriceFromCarousel.setText("");
        TextView productPriceCarousel =
            ((TextView) findViewById(R.id.product_detail_view_carousel_product_starting_price));

        boolean showCarouselScreen = Utils.isCarouselEnabled(this);
        // Only the carousel case changes visibility. Otherwise both layouts keep the visibility
        // set in the layout file.
        if (showCarouselScreen) {
			productDetailViewNoneCarousel.setVisibility(View.GONE);
			productDetailViewCarousel.setVisibility(View.VISIBLE);
        }

        // name
        TextView productName = (TextView) findViewById(R.id.makebasket_productdetail_nametext);
        String productDisplayName = getDisplayName(productDetail);

        // A missing intentAutoCollageBackgroundColor reads as 0 and matches neither value. For 17
        // or 18, the name is reformatted with minimum 3 and the product's maximum collage count. A
        // phone rotated away from ROTATION_0 gets the single-line format; every other case gets
        // the multi-line one.
        if ((getIntent().getExtras().getInt("intentAutoCollageBackgroundColor") == 18) ||
                getIntent().getExtras().getInt("intentAutoCollageBackgroundColor") == 17) {
            // Lets the line break in the multi-line format show.
            productName.setSingleLine(false);
            productDisplayName = String.format(
                    ((((WindowManager) (getSystemService(WINDOW_SERVICE))).getDefaultDisplay().getRotation()
                            != Surface.ROTATION_0) && !Utils.isTablet(this))
                            ? SINGLE_LINE_PRODUCT_NAME_FORMAT : MULTI_LINE_PRODUCT_NAME_FORMAT,
                    productDisplayName,
                    3,
                    Utils.getMaxCollageImageNumberByProductName(productDetail, this),
                    getString(R.string.images));
        }

        // get productdetail->name field
        productName.setText(productDisplayName);
        // Both layouts receive the same name and price text, although only one of them is visible.
        productTitleCarousel.setText(productDisplayName);

        // price
        TextView productPrice = (TextView) findViewById(R.id.makebasket_productdetail_pricetext);

        productPrice.setText(getProductPrice(productDetail));
        productPriceCarousel.setText(getProductPrice(productDetail));

        // image
        ImageView productDetailImage = (ImageView) findViewById(R.id.makebasket_productdetail_imageview);
        // The image name is resolved at runtime to a drawable id in this package. A null or empty
        // name leaves the layout's default image, and only the visible layout's image view is set.
        String productImage = bussinessClass.getProductImageByID(productId);
        if (productImage != null && !productImage.equals("")) {
            if (showCarouselScreen) {
                int resIdCarousel = getResources().getIdentifier(productImage, "drawable", getApplicationContext().getPackageName());
                productImageCarousel.setImageResource(resIdCarousel);
            } else {
                int resId = getResources().getIdentifier(productImage, "drawable", getApplicationContext().getPackageName());
                productDetailImage.setImageResource(resId);
            }
        }

        // shipping regulations link
        TextView shipment = (TextView) findViewById(R.id.makebasket_productdetail_text);
        shipment.setOnClickListener(shipmentClickListener);

        // back
        Button back = (Button) findViewById(R.id.makebasket_productdetail_BackButton);
        back.setOnClickListener(btnBackClickListener);

        // next
        Button next = (Button) findViewById(R.id.makebasket_productdetail_NextButton);
        if (productName.getText().equals("")) next.setVisibility(View.GONE);

        removeDialog(PRODUCTDETAIL_DIALOG_ID);

        // Products info
        ImageView infoImage = (ImageView) findViewById(R.id.makebasket_productdetail_info);
        ImageView infoImageCarousel = (ImageView) findViewById(R.id.product_detail_view_carousel_prod_info_button);

        // When info is enabled, the listener goes only on the visible layout's button. When it is
        // disabled, both info buttons are hidden.
        if (BussinessClass.displayProductInfoButton()) {
            if (showCarouselScreen) {
                infoImageCarousel.setOnClickListener(imgvwInfoClickListener);
            } else {
                infoImage.setOnClickListener(imgvwInfoClickListener);
            }
        } else {
            infoImage.setVisibility(View.GONE);
            infoImageCarousel.setVisibility(View.GONE);
        }

        ApplicationMgr.getInstance().setCurrentAspectRatio(ProductDetailScreen.DEFAULT_ASPECT_RATION_VALUE);

        if (showCarouselScreen) {
            TextView productDetailCategoryLabel = (TextView) findViewById(R.id.title_view_text_view);
            if (productDetailCategoryLabel != null) {
                // The label must sit in a RelativeLayout, or the cast throws. The margins grow
                // with screen density: at an xdpi of 320, the left margin gains 10 px (0.03125 ×
                // 320) and the top margin gains 8 px (0.025 × 320).
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)productDetailCategoryLabel.getLayoutParams();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                params.leftMargin = (int)(params.leftMargin + 0.03125 * metrics.xdpi);
                params.topMargin = (int)(params.topMargin + 0.025 * metrics.xdpi);
                productDetailCategoryLabel.setLayoutParams(params);
                productDetailCategoryLabel.setTextColor(getResources().getColor(R.color.categoryview_title));
                productDetailCategoryLabel.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                // Tablets use a fixed 17sp; phones read the size from the categoryview_title_size
                // integer resource.
                if (Utils.isTablet(this)) {
                    productDetailCategoryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                } else {
                    productDetailCategoryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,getResources().getInteger(R.integer.categoryview_title_size));
                }
            }
            ImageButton categoryBackButton = (ImageButton) findViewById(R.id.title_view_back);
            categoryBackButton.setVisibility(View.VISIBLE);
        }

        // The tour is only considered on phones, and showTutorialImageSelectionPhone further
        // limits it by category.
        if (!Utils.isTablet(this)) {
            showTutorialImageSelectionPhone();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With this country setting, each resume drops the collage extra from this screen's intent
        // and clears the current product's background colour. Later reads of the intent therefore
        // no longer see a collage value.
        if(ApplicationMgr.getInstance().getCurrentCountry().isProductDetailBeforeLayoutSelection()) {
            getIntent().removeExtra("intentAutoCollageBackgroundColor");
            ApplicationMgr.getInstance().getCurrentProduct().setmBackgroundColor(null);
        }
    }

    /**
     * Method to check if the user is using a phone or a tablet.
     *
     * @param context Base context.
     * @return Corresponding Class.
     */
    public static Class<?> productDetailForContext(Context context) {

        if (Utils.isTablet(context)) {
            return ProductDetailScreenTablet.class;
        } else {
            return ProductDetailScreenPhone.class;
        }
    }

    private String getProductPrice(Product product) {

        // Divides the stored price by the unit currency, for example 1299 / 100 = 12.99, and
        // passes the result with 2 and the configured decimal place to Utils.round. The currency,
        // a space and a trailing asterisk are then added around it. The double cast keeps the
        // division fractional.
        return ApplicationMgr.getInstance().getGeneralData().getCurrency()
                + " "
                + Utils.round((double) product.getPrice() / ApplicationMgr.getInstance().getGeneralData().getUnitCurrency(), 2, ApplicationMgr
                .getInstance().getGeneralData().getDecimalPlace()) + "*";
    }

    private String getDisplayName(Product product) {
        int productId = getIntent().getExtras().getInt("productId");

        String result;

        // A non-empty display description wins outright. Otherwise the display name is used,
        // followed by a comma, a space and the variant values when there are any. For example,
        // name Photobook with variants A4, Hardcover gives Photobook, A4, Hardcover.
        if (product.getDisplayDescr() != null && !product.getDisplayDescr().equals("")) {
            result = product.getDisplayDescr();
        } else if (Constants.CATEGORIES_PHOTOBOOKS.contains(product.getDisplayCategory()) ||
                (product.getDisplayCategory().equals("cards"))){
            result = product.getDisplayName();
            if (product.getAllVariantValue() != null && product.getAllVariantValue().length() > 0)
                result = result +", " + product.getAllVariantValue();
        } else {
            result = product.getDisplayName() + "";
            if (product.getAllVariantValue() != null && product.getAllVariantValue().length() > 0)
                result = result + ", " + product.getAllVariantValue();

        }

        return result;
    }

    public void productInfoButtonClicked(View view) {

        // Passes the product id as a string to BussinessClass.productInfoUrl and sends the
        // resulting URL, together with the allowed info URL, to CategoryScreenInfo.
        Intent productInfoScreen = new Intent(this, CategoryScreenInfo.class);
        int productId = getIntent().getExtras().getInt("productId");
        String productIdStr = String.valueOf(productId);
        productInfoScreen.putExtra("allowedUrl", BussinessClass.allowedProductInfoUrl());
        productInfoScreen.putExtra("infoUrl", BussinessClass.productInfoUrl(productIdStr));
        startActivity(productInfoScreen);

    }

    private void showTutorialImageSelectionPhone() {
        final int productId = getIntent().getExtras().getInt("productId");
        // Copies the product with the Product copy constructor. It then returns unless the
        // category is in CATEGORIES_PHOTOBOOKS or equals kalender, ignoring case.
        Product product = new Product(bussinessClass.getProductById(productId));
	    if (!(Constants.CATEGORIES_PHOTOBOOKS.contains(product.getDisplayCategory()) || "kalender".equalsIgnoreCase(product.getDisplayCategory()))) {
            return;
        }

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200); // 200 ms between each showcase view


        // Every step uses this one View, which is never added to the layout.
        View dummyView = new View(this);
        MaterialShowcaseSequence sequence = null;
        if (Constants.CATEGORIES_PHOTOBOOKS.contains(product.getDisplayCategory())) {
            // Photobooks and calendars use separate sequence ids and separate sets of four texts.
            // The last step in each set uses the end button label.
            sequence = new MaterialShowcaseSequence(this, "image_selection_photobook_phone");

            sequence.setConfig(config);
            sequence.addSequenceItem(dummyView,
                    getResources().getString(R.string.ftt_pb_imageselection_phone_1), getResources().getString(R.string.first_time_tour_next));
            sequence.addSequenceItem(dummyView,
                    getResources().getString(R.string.ftt_pb_imageselection_phone_2), getResources().getString(R.string.first_time_tour_next));
            sequence.addSequenceItem(dummyView,
                    getResources().getString(R.string.ftt_pb_imageselection_phone_3), getResources().getString(R.string.first_time_tour_next));
            sequence.addSequenceItem(dummyView,
                    getResources().getString(R.string.ftt_pb_imageselection_phone_4), getResources().getString(R.string.first_time_tour_end));
        } else if ("kalender".equalsIgnoreCase(product.getDisplayCategory())){
            sequence = new MaterialShowcaseSequence(this, "image_selection_calendar_phone");

            sequence.setConfig(config);
            sequence.addSequenceItem(dummyView,
                    getResources().getString(R.string.ftt_cal_imageselection_phone_1), getResources().getString(R.string.first_time_tour_next));
            sequence.addSequenceItem(dummyView,
                    getResources().getString(R.string.ftt_cal_imageselection_phone_2), getResources().getString(R.string.first_time_tour_next));
            sequence.addSequenceItem(dummyView,
                    getResources().getString(R.string.ftt_cal_imageselection_phone_3), getResources().getString(R.string.first_time_tour_next));
            sequence.addSequenceItem(dummyView,
                    getResources().getString(R.string.ftt_cal_imageselection_phone_4), getResources().getString(R.string.first_time_tour_end));
        }

        if (sequence != null) {
            sequence.start();
        }
    }
}
