/*
 * Shows the products of one category in a horizontally paging carousel and takes the user from a
 * tapped product, through its variants, to the next screen. onCreate fills mProductList and
 * mProductViewList through setdata, then setupCarouselList builds the pager, whose taps reach
 * clickListViewItem. clickListViewItem checks memory and product-group conflicts with the current
 * order, then hands off to updateDialogID. updateDialogID resolves variants one at a time, using a
 * dialog whenever a variant has several values, until a product id is found and the detail or
 * collage screen starts. The tapped position, product name, chosen variants and open dialog live
 * in RetainObject so they survive configuration changes.
 */
package com.quameno.view.makebasket.products;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.ProductDetailSetting;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.Product;
import com.quameno.customViewPager.LoopRecyclerViewPager;
import com.quameno.customViewPager.RecyclerViewPager;
import com.quameno.util.Constants;
import com.quameno.util.Pref;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.basket.BasketScreenPhone;
import com.quameno.view.makebasket.basket.BasketScreenTablet;
import com.quameno.view.makebasket.categories.CategoryScreenInfo;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.quameno.view.makebasket.productdetail.ProductDetailScreen;
import com.quameno.view.makebasket.saveyourmemories.SaveYourMemoriesScreen;
import com.quameno.view.menu.ShipmentRegularitiesScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public class ProductScreenCarousel extends BaseScreen {
    public static int total_pages;

    /**
     * LoopRecyclerViewPager when there are two or more display items, a plain RecyclerViewPager
     * otherwise; set up in setupCarouselList.
     */
    private RecyclerViewPager mCarouselList;
    private ProductScreenCarouselAdapter mCarouselAdapter;

    /**
     * Every product loaded for the category by setdata. updateDialogID searches it for variants
     * and the final product id.
     */
    private ArrayList<Product> mProductList;
    /**
     * Grouped list built from mProductList by productList_GetGroupProduct. Carousel positions,
     * positionClick and the "position" intent extra all index into this list.
     */
    private ArrayList<Product> mProductViewList;
    /**
     * onCreateDialog answers this id with the variant dialog held in mRetainObject.
     */
    private static final int DIALOG_ID = 1000;
    private static final int CATEGORY_CONFLIC_DIALOG_ID = android.R.attr.cacheColorHint;
    private RetainObject mRetainObject;
    private BussinessClass mBussinessClass;

    /**
     * A centred tile is drawn at scale 1. A tile one full width away shrinks to ANIM_SCALE_AMMOUNT
     * (0.6) vertically and X_ANIM_SCALE_AMMOUNT (0.8) horizontally. Each *_FACTOR is the span
     * between the two: 1 - 0.6 = 0.4 and 1 - 0.8 = 0.2.
     */
    private static final float X_ANIM_SCALE_FACTOR = 0.2f;
    private static final float X_ANIM_SCALE_AMMOUNT = 0.8f;
    private static final float ANIM_SCALE_FACTOR = 0.4f;
    private static final float ANIM_SCALE_AMMOUNT = 0.6f;

    /**
     * Storage class for retaing data over activity recreations. This data
     * should not be restored from the incoming intent.
     */
    public class RetainObject {
        /**
         * Whether dialogVariant was showing when onRetainNonConfigurationInstance ran. When true,
         * onCreate restarts the variant flow through updateDialogID.
         */
        private boolean dialogStatus;
        private AlertDialog dialogVariant;
        /**
         * Index into mProductViewList of the last tapped tile. Both updateDialogID and the
         * conflict dialog use it to look up the display name.
         */
        private int positionClick;
        private String productName;
        private ProductVariants variants;

        /**
         * Maps a variant name to its chosen value. clickListViewItem seeds it from the order's
         * global variants, and each variant step in updateDialogID adds one entry.
         */
        private Map<String, String> currentVariant;

        public void setVariants(ProductVariants variants) {
            this.variants = variants;
        }

        public ProductVariants getVariants() {
            return variants;
        }

        public Map<String, String> getCurrentVariant() {
            return currentVariant;
        }

        public void setCurrentVariant(Map<String, String> currentVariant) {
            this.currentVariant = currentVariant;
        }
    }

    /**
     * mainView and title are assigned before super.onCreate(bundle), so they are already set when
     * the base class's onCreate runs.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        Utils.setLocale(this);

        Log.d("ProductScreen", "onCreate()");
        if (Utils.isTablet(this)) {
            //only allow landscape mode on tablet
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ImageWorkspace.setShouldRemoveLastProduct(false);
        // Returns the RetainObject handed over by onRetainNonConfigurationInstance when the
        // activity is recreated, and null on a fresh start, which creates a new one.
        mRetainObject = (RetainObject) getLastNonConfigurationInstance();
        if (mRetainObject == null) {
            mRetainObject = new RetainObject();
        }

        if (mBussinessClass == null) {
            mBussinessClass = new BussinessClass(this);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        title = mBussinessClass.category_GetDisplayNameByType(getIntent()
                .getStringExtra("categoryType"));

        setTitleCenter(true);
        mainView = inflater.inflate(R.layout.carousel_product_screen,
                (ViewGroup) findViewById(R.id.makebasket_products));
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainView.setLayoutParams(llp);
        super.onCreate(bundle);
        ProductItemAdapter mProductAdapter = new ProductItemAdapter(this);
        String currency = ApplicationMgr.getInstance().getGeneralData().getCurrency();

        // Must run before setupCarouselList, which reads mProductViewList. The intent must carry
        // extras, or getExtras() gives nothing to read categoriesNum from.
        setdata(getIntent().getExtras().getInt("categoriesNum"));
        setupCarouselList();
        mProductAdapter.setDecimalPlace(ApplicationMgr.getInstance().getGeneralData()
                .getDecimalPlace());

        final TextView starNoteTv = (TextView) findViewById(R.id.star_note);
        starNoteTv.setOnClickListener(shipmentClickListener);
        // A variant dialog that was open before recreation is not reused. updateDialogID builds a
        // fresh one from the retained currentVariant and positionClick.
        if (mRetainObject.dialogVariant != null) {
            if (mRetainObject.dialogStatus) {
                updateDialogID();
            }
        }

        setTitle();
    }

    /**
     * On phones the title bar is 10 px taller than its layout height. The title text margins grow
     * by a fraction of an inch converted with xdpi. At xdpi 320, topMargin gains 0.025 × 320 = 8
     * px and leftMargin gains 0.03125 × 320 = 10 px.
     */
    private void setTitle() {
        final RelativeLayout titleTextLayout = (RelativeLayout) findViewById(R.id.title_view_layout);
        final LinearLayout.LayoutParams lllp;
        if (Utils.isTablet(this)) {
            lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    titleTextLayout.getLayoutParams().height);
        } else {
            lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    titleTextLayout.getLayoutParams().height + 10);
        }
        if (titleTextLayout != null) {
            titleTextLayout.setLayoutParams(lllp);
        }

        ArrayList<Object> categories = new ArrayList<Object>();

        // The carousel category list is loaded from Pref once and cached in ApplicationMgr, so
        // later screens read the cached copy.
        if (ApplicationMgr.getInstance().getCarouselConfigCategories() == null) {
            final Pref pref = new Pref(this);
            ApplicationMgr.getInstance().setCarouselConfigCategories(pref.getCategoryListData());
        }

        categories.addAll(ApplicationMgr.getInstance().getCarouselConfigCategories());

        final TextView titleTextView = (TextView) findViewById(R.id.title_view_text_view);
        titleTextView.setText(getIntent().getStringExtra("title"));

        final ImageButton backImageButton = (ImageButton) findViewById(R.id.title_view_back);
        backImageButton.setVisibility(View.VISIBLE);
        if (titleTextView != null) {
            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) titleTextView
                    .getLayoutParams();
            rllp.topMargin = (int) (rllp.topMargin + 0.025 * getResources()
                            .getDisplayMetrics().xdpi);
            rllp.leftMargin = (int) (rllp.leftMargin + 0.03125 * getResources()
                            .getDisplayMetrics().xdpi);

            titleTextView.setLayoutParams(rllp);

            titleTextView.setGravity(RelativeLayout.CENTER_VERTICAL);

            titleTextView.setTextColor(getResources().getColor(R.color.categoryview_title));
            final Typeface tf = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            titleTextView.setTypeface(tf);
            if (Utils.isTablet(this)) {
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            } else {
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        getResources().getInteger(R.integer.categoryview_title_size));
            }
        }
    }

    /**
     * With fewer than two display items, this uses a non-looping pager and at once acts as if
     * position 0 were tapped. A single-product category therefore goes straight into the variant
     * flow, and finishIfOnlyOneProduct later closes this screen.
     */
    private void setupCarouselList() {

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.carousel_container);

        if (mProductViewList.size() >= 2) {
            mCarouselList = new LoopRecyclerViewPager(this);
        } else {
            mCarouselList = new RecyclerViewPager(this);
            // The "position" extra is written before clickListViewItem because updateDialogID
            // reads it back from this activity's intent.
            getIntent().putExtra("position", 0);
            clickListViewItem(0);
        }
        mCarouselList.setTriggerOffset(-0.5f);
        mCarouselList.setSinglePageFling(false);

        final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Padding of one tile width on each side, with clipping to padding off, leaves the centred
        // tile in the middle and lets the neighbouring tiles show at the edges.
        int margin = (int) this.getResources().getDimension(R.dimen.carousel_tile_width);
        mCarouselList.setPadding(margin, 0, margin, 0);
        mCarouselList.setClipToPadding(false);

        mCarouselList.setLayoutParams(param);
        layout.addView(mCarouselList);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        mCarouselList.setLayoutManager(layoutManager);
        mCarouselList.setOnScrollListener(mCarouselScrollListener);
        mCarouselList.addOnLayoutChangeListener(mCarouselLayoutChangeListener);
        // The adapter gets both the grouped display list and the full product list, plus the price
        // formatting settings from the general data. An empty category gets no adapter, only a
        // toast.
        if (!mProductViewList.isEmpty()) {
            mCarouselAdapter = new ProductScreenCarouselAdapter(mProductViewList, mProductList,
                    this, mCarouselListOnClickListener);

            final String currency = ApplicationMgr.getInstance().getGeneralData().getCurrency();
            mCarouselAdapter.setCurrency(currency);
            mCarouselAdapter.setUnitCurrency(ApplicationMgr.getInstance().getGeneralData()
                    .getUnitCurrency());
            mCarouselAdapter.setDecimalPlace(ApplicationMgr.getInstance().getGeneralData()
                    .getDecimalPlace());
            mCarouselList.setAdapter(mCarouselAdapter);
        } else {
            Toast.makeText(ProductScreenCarousel.this,
                    "There are no products available in this category",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A tap on the info button opens the product's info page. A tap anywhere else on a tile
     * records the position in the intent and starts the selection flow.
     */
    private ProductScreenCarouselAdapter.ViewHolder.IViewHolderClicks mCarouselListOnClickListener = new ProductScreenCarouselAdapter.ViewHolder.IViewHolderClicks() {
        @Override
        public void onClick(final int position, final View view) {
            final Product product = mProductViewList.get(position);
            if (view.getId() == R.id.prod_info_button) {
                infoButtonClick(product);
            } else {
                getIntent().putExtra("position", position);
                clickListViewItem(position);
            }
        }
    };

    /**
     * Opens the shipment regularities screen when the star note is tapped.
     */
    private View.OnClickListener shipmentClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), ShipmentRegularitiesScreen.class);
            startActivity(intent);
        }
    };

    /**
     * Click listener used to handle clicks in the ListView
     */
    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
            clickListViewItem(position);
        }
    };

    //    scale the adjacent views
    private RecyclerView.OnScrollListener mCarouselScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        // Scales each visible tile by its distance from the centred slot. Example: pager 1080 px
        // wide with 600 px tiles gives childXOffset 240. A tile at left 0 is on the left: ammount
        // = 240 / 600 = 0.4, scaleY = 1 - 0.4 × 0.4 = 0.84, scaleX = 1 - 0.4 × 0.2 = 0.92. A tile
        // at left 540 is on the right: ammount = (1080 - 240 - 540) / 600 = 0.5, scaleY = 0.6 +
        // 0.4 × 0.5 = 0.8.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            final int itemCount = mCarouselList.getChildCount();
            // All tiles are taken to share the width of the first visible child.
            final int carouselItemWidth = mCarouselList.getChildAt(0).getWidth();

            //left edge of a centred item
            final int childXOffset = (mCarouselList.getWidth() - carouselItemWidth) / 2;

            //loop through all views on screen
            for (int i = 0; i < itemCount; ++i) {
                final View child = recyclerView.getChildAt(i);

                //child is on left of center
                if (child.getLeft() <= childXOffset) {
                    // Left tiles shrink as ammount rises from 0 at the centre slot to 1 at one
                    // tile width to the left. Tiles further out stay fixed at ammount 1, which
                    // gives scale 0.6 by 0.8.
                    float ammount = 0.0f;
                    //child is peeking
                    if (child.getLeft() >= childXOffset - child.getWidth()) {
                        final float distanceToLeftEdgeOfScreen = childXOffset - child.getLeft();
                        ammount = distanceToLeftEdgeOfScreen * 1.0f / child.getWidth();
                    } else {
                        ammount = 1.0f;
                    }

                    ViewCompat.setScaleY(child,
                            1 - ANIM_SCALE_FACTOR * ammount);
                    ViewCompat.setScaleX(child, 1 - ammount
                            * X_ANIM_SCALE_FACTOR);
                } else {
                    // Right tiles grow as ammount rises from 0, at one tile width right of centre,
                    // to 1 at the centre. Tiles starting beyond that keep ammount 0, the minimum
                    // scale.
                    float ammount = 0.0f;
                    if (child.getLeft() <= recyclerView.getWidth() - childXOffset) {
                        final float distanceToRightEdgeOfScreen = recyclerView.getWidth()
                                - childXOffset - child.getLeft();

                        ammount = distanceToRightEdgeOfScreen * 1.0f / child.getWidth();
                    }
                    ViewCompat.setScaleY(
                            child,
                            ANIM_SCALE_AMMOUNT + ANIM_SCALE_FACTOR * ammount);

                    ViewCompat.setScaleX(child, X_ANIM_SCALE_AMMOUNT
                            + ammount * X_ANIM_SCALE_FACTOR);
                }

            }
        }
    };

    /**
     * Sets the starting scales before any scroll has happened. With fewer than three children,
     * child 1 is the right neighbour of the first tile. With three or more, children 0 and 2 flank
     * the centred child 1, which stays at full size.
     */
    private View.OnLayoutChangeListener mCarouselLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            if (mCarouselList.getChildCount() < 3) {
                if (mCarouselList.getChildAt(1) != null) {
                    final View v1 = mCarouselList.getChildAt(1);
                    ViewCompat.setScaleY(v1, ANIM_SCALE_AMMOUNT);
                    ViewCompat.setScaleX(v1, X_ANIM_SCALE_AMMOUNT);
                }

            } else {
                if (mCarouselList.getChildAt(0) != null) {

                    final View v1 = mCarouselList.getChildAt(0);

                    ViewCompat.setScaleY(v1, ANIM_SCALE_AMMOUNT);

                    ViewCompat.setScaleX(v1, X_ANIM_SCALE_AMMOUNT);
                }
                if (mCarouselList.getChildAt(2) != null) {
                    final View v1 = mCarouselList.getChildAt(2);

                    ViewCompat.setScaleY(v1, ANIM_SCALE_AMMOUNT);

                    ViewCompat.setScaleX(v1, X_ANIM_SCALE_AMMOUNT);
                }

            }

        }
    };

    /**
     * Opens the info page of the given product
     */
    public void infoButtonClick(Product product) {
        Intent i = new Intent(this, CategoryScreenInfo.class);
        i.putExtra("allowedUrl", BussinessClass.allowedProductInfoUrl());
        i.putExtra("infoUrl", BussinessClass.productInfoUrl(String.valueOf(product.getProductId())));
        this.startActivity(i);
    }


    /**
     * Request code 0 is the collage type selector started by updateDialogID. On RESULT_OK the
     * returned background colour is stored in this intent, falling back to 1 when missing. Because
     * the colour is then no longer -1, the next updateDialogID call skips the selector and opens
     * the detail screen. The returned position replaces the stored one only when it is not -1.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                getIntent().putExtra("intentAutoCollageBackgroundColor",
                        data.getIntExtra("intentAutoCollageBackgroundColor", 1));
                if (data.getIntExtra("position", -1) != -1) {
                    getIntent().putExtra("position",
                            data.getIntExtra("position", -1));
                }
                updateDialogID();
            }

        }

    }

    /**
     * Reloads the retained object only if the field is null, so state already in memory is kept.
     */
    protected void checkRetain() {
        if (mRetainObject == null) {
            mRetainObject = (RetainObject) getLastNonConfigurationInstance();
        }
    }

    /**
     * Records whether the variant dialog is showing and cancels it, so that the dialog is not
     * carried over with this activity instance. onCreate rebuilds it from the returned state.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        if (mRetainObject.dialogVariant != null) {

            mRetainObject.dialogStatus = mRetainObject.dialogVariant.isShowing();
            if (mRetainObject.dialogStatus) {
                mRetainObject.dialogVariant.cancel();
            }
        }
        return mRetainObject;
    }

    /**
     * Any exception while building a dialog makes this return null. Ids other than the two known
     * ones also give null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        try {
            checkRetain();
            switch (id) {

                case DIALOG_ID:
                    dialog = mRetainObject.dialogVariant;
                    break;

                // Shown by clickListViewItem when the order holds a product from another product
                // group. Its items are, by index: 0 cancel, 1 delete basket, 2 go to basket.
                case CATEGORY_CONFLIC_DIALOG_ID:
                    ArrayList<String> items = new ArrayList<String>();
                    items.add(getString(R.string.common_button_cancel));
                    items.add(getString(R.string.makebasket_categories_limitorder_button_deletebasket));
                    items.add(getString(R.string.makebasket_categories_limitorder_button_gotobasket1));

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Each label is placed at the index of its first occurrence, which for
                    // distinct labels copies the list in order.
                    String[] array1 = new String[items.size()];
                    for (String string : items) {
                        array1[items.indexOf(string)] = string;
                    }
                    builder.setTitle(getString(R.string.makebasket_categories_limitorder_message));
                    builder.setItems(array1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Clears the current product and the stored order, re-seeds the
                                // variants from the order's global variants, then continues the
                                // variant flow for the item tapped earlier.
                                case 1:
                                    ApplicationMgr.getInstance().renewCurrentProduct();
                                    clearOrderDatas();
                                    mRetainObject.currentVariant = getCurrentGlobalVariants();

                                    mRetainObject.productName = mBussinessClass
                                            .productItem_GetDisplayName(mProductViewList,
                                                    mRetainObject.positionClick);
                                    updateDialogID();
                                    break;

                                // Opens the tablet or phone basket screen with categoriesNum -1
                                // and leaves this screen open underneath.
                                case 2:
                                    Intent intent = new Intent();
                                    if (Utils.isTablet(getApplicationContext())) {
                                        intent.setClass(getApplicationContext(),
                                                BasketScreenTablet.class);
                                    } else {
                                        intent.setClass(getApplicationContext(),
                                                BasketScreenPhone.class);
                                    }
                                    int categoryNum = -1;
                                    intent.putExtra("categoriesNum", categoryNum);
                                    startActivity(intent);
                                    break;

                                // Index 0 (cancel) only closes the list dialog.
                                default:
                                    break;
                            }
                        }

                    });
                    dialog = builder.create();

                    break;

                default:
                    dialog = null;
                    break;
            }
        } catch (Exception e) {
            return null;
        }

        return dialog;
    }

    /**
     * Picks the product source by the "categoryType" extra, which must be present. "virtual" reads
     * a serialized ProductDetailSetting list from the intent. "saveyourmemories" takes the prints
     * list and filters it by country. Any other type is looked up by name. categories_num is not
     * read here.
     */
    private void setdata(int categories_num) {

        String type = getIntent().getStringExtra("categoryType");

        Log.d("ProductScreen.getdata", "type: " + type);
        if (type.equals("virtual")) {

            ArrayList<ProductDetailSetting> temp = new ArrayList<ProductDetailSetting>();
            temp.addAll((ArrayList<ProductDetailSetting>) getIntent().getSerializableExtra(
                    "products"));
            mProductList = new ArrayList<Product>();
            // Settings whose id has no matching product are skipped. A non-empty image in the
            // setting replaces the product's display image.
            for (ProductDetailSetting tempSetting : temp) {
                if (mBussinessClass.getProductById(tempSetting.getmId()) != null) {
                    Product tempProduct = mBussinessClass.getProductById(tempSetting.getmId());
                    if (tempSetting.getImage() != null && !tempSetting.getImage().isEmpty()) {
                        tempProduct.setDisplayImage(tempSetting.getImage());
                    }
                    mProductList.add(tempProduct);
                }
            }
            Log.d("product", "Producssize: " + mProductList.size());

        } else if (type.equals("saveyourmemories")) {

            mProductList = mBussinessClass.productList_GetProduct("prints");

            deleteExtraProduts();
        } else {

            mProductList = mBussinessClass.productList_GetProduct(type);
            Log.d("product", "Producssize: " + mProductList.size());

        }

        // The display list stays empty when no products were loaded, which setupCarouselList
        // reports with a toast.
        mProductViewList = new ArrayList<Product>();

        if (!mProductList.isEmpty()) {
            mProductViewList = mBussinessClass.productList_GetGroupProduct(mProductList);
        }

    }

    /**
     * Keeps only the products whose id, as text, appears in the current country's
     * save-your-memories list. For example, with the list ["12","15"], a product with id 13 is
     * dropped. Matches are collected first and removed afterwards, so the list is not changed
     * while the iterator walks it.
     */
    private void deleteExtraProduts() {
        ArrayList<String> savyourmemoriesproducts = ApplicationMgr.getInstance()
                .getCurrentCountryValue().getSaveYourMemoriesProducts();

        ListIterator<Product> i = mProductList.listIterator();
        Collection<Product> itemsToRemove = new ArrayList<Product>();

        while (i.hasNext()) {
            Product current = i.next();

            if (!savyourmemoriesproducts.contains(current.getProductId() + "")) {
                itemsToRemove.add(current);
            }
        }

        mProductList.removeAll(itemsToRemove);
    }

    /**
     * Turns a product's display category into the categoriesNum value sent onward for virtual
     * categories. Comparisons ignore case, photobook types are checked against
     * Constants.CATEGORIES_PHOTOBOOKS, and unmatched types give -1.
     */
    private int getCategoryNumForCategoryType(String categoryType) {
        if ("cards".equalsIgnoreCase(categoryType)) {
            return 199;
        }
        if (Constants.CATEGORIES_PHOTOBOOKS.contains(categoryType.toLowerCase())) {
            return 113;
        }
        if ("prints".equalsIgnoreCase(categoryType)
                || "saveyourmemories".equalsIgnoreCase(categoryType)) {
            return 110;
        }
        if ("kalender".equalsIgnoreCase(categoryType)) {
            return 111;
        }
        return -1;
    }

    /**
     * Resolves one variant per call and calls itself again until no variant is left. It asks
     * productList_GetVariantList for the next variant of the tapped product, given the choices in
     * currentVariant. With no values left, the product id is resolved and the next screen starts.
     * With one value, that value is taken automatically. With several, a dialog lets the user
     * choose, and the choice re-enters this method.
     */
    private void updateDialogID() {
        mRetainObject.variants = mBussinessClass.productList_GetVariantList(mProductList,
                mBussinessClass.productItem_GetDisplayName(mProductViewList,
                        mRetainObject.positionClick), mRetainObject.currentVariant);
        Log.d("---TEST---", "mRetainObject.variants "
                + mRetainObject.variants.getVariantValues());

        if (mRetainObject.variants == null || mRetainObject.variants.getVariantValues() == null
                || mRetainObject.variants.getVariantValues().size() == 0) {
            int productId = mBussinessClass.productItem_GetProductId(mProductList,
                    mRetainObject.productName, mRetainObject.currentVariant);

            // A non-positive id means no product matches this mix of variants, and the "cannot
            // combine" alert is shown instead.
            if (productId > 0) {
                Intent intent = null;

                String productType = getIntent().getStringExtra("categoryType");

                if (productType.equals("saveyourmemories")) {
                    intent = new Intent(getApplicationContext(), SaveYourMemoriesScreen.class);
                } else {
                    int currentPosition = getIntent().getIntExtra("position", -1);
                    Product prod = mProductViewList.get(currentPosition);
                    // The collage type selector comes first only under three conditions: the
                    // product's category is an auto-collage one, the country does not ask for
                    // product detail before layout selection, and no background colour has been
                    // chosen yet (extra still -1). onActivityResult continues from there.
                    if (Constants.CATEGORIES_AUTOCOLLAGE.contains(prod.getDisplayCategory())
                            && !ApplicationMgr.getInstance().getCurrentCountry()
                            .isProductDetailBeforeLayoutSelection() &&
                            getIntent().getIntExtra("intentAutoCollageBackgroundColor", -1) == -1) {
                        intent = new Intent(getApplicationContext(),
                                CarouselCollageTypeSelectorScreen.class);
                        intent.putExtra("position", currentPosition);
                        startActivityForResult(intent, 0);
                        return;
                    }
                    intent = new Intent(getApplicationContext(),
                            ProductDetailScreen.productDetailForContext(this));
                }

                // All of this screen's extras, including position and categoryType, are forwarded
                // to the next screen.
                intent.putExtras(getIntent().getExtras());

                // A virtual category mixes products from several real categories. Here
                // categoryType and categoriesNum are replaced by those of the tapped product's own
                // display category.
                if (productType.equalsIgnoreCase("virtual")) {
                    Product tempProduct = mBussinessClass.getProductById(mProductViewList.get(
                            mRetainObject.positionClick).getProductId());
                    String productCategory = tempProduct.getDisplayCategory();
                    int categoryNum = intent.getExtras().getInt("categoriesNum");
                    categoryNum = getCategoryNumForCategoryType(productCategory);
                    intent.putExtra("categoriesNum", categoryNum);
                    intent.putExtra("categoryType", productCategory);
                }
                intent.putExtra("productId", productId);
                startActivity(intent);
                // With fewer than two display items, this screen closes after starting the next
                // one, so it is not left in the back stack.
                finishIfOnlyOneProduct();
            } else {
                Utils.showAlert(
                        getString(R.string.makebakset_products_productcannotcombine),
                        getApplicationContext(),
                        this);
            }
        } else {
            Log.d("variants", "v size: " + mRetainObject.variants.getVariantValues().size());
            if (mRetainObject.variants.getVariantValues().size() == 1) {
                mRetainObject.currentVariant.put(mRetainObject.variants.getVariantName(),
                        mRetainObject.variants.getVariantValues().get(0));
                updateDialogID();
                return;
            } else {

                // Copies the variant values into an array in order, so that dialog index "which"
                // maps straight back to getVariantValues().get(which).
                String[] array = new String[mRetainObject.variants.getVariantValues().size()];
                for (int z = 0; z < mRetainObject.variants.getVariantValues().size(); z++) {
                    array[z] = mRetainObject.variants.getVariantValues().get(z);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ProductScreenCarousel.this);
                builder.setTitle(mRetainObject.variants.getDisplayVariantName());
                builder.setItems(array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String variantName = mRetainObject.variants.getVariantName();
                        String variantValue = mRetainObject.variants.getVariantValues().get(which);
                        mRetainObject.currentVariant.put(variantName, variantValue);
                        updateDialogID();
                    }
                });

                // The dialog is kept in the retained object so onRetainNonConfigurationInstance
                // can check and cancel it, and onCreateDialog can return it for DIALOG_ID.
                mRetainObject.dialogVariant = builder.create();
                mRetainObject.dialogVariant.show();
                return;
            }
        }

        Log.d("---TEST---", "mRetainObject.variants2 " + mRetainObject.variants.getVariantValues());

    }

    /**
     * Merges the global variants of every product in the order. When two products share a key, the
     * later product's value wins. An empty order gives an empty map.
     */
    private Map<String, String> getCurrentGlobalVariants() {
        Map<String, String> mVariants = new HashMap<String, String>();
        for (Product p : ApplicationMgr.getInstance().getOrderRequest().getOrderProducts()) {
            mVariants.putAll(p.getGlobalVariants());
        }

        return mVariants;
    }

    /**
     * Resets the order information and writes it to file with a fresh BussinessClass. An exception
     * from either step is caught and dropped, so the caller goes on to updateDialogID either way.
     */
    private void clearOrderDatas() {
        checkRetain();
        try {
            BussinessClass bclass = new BussinessClass(this);
            bclass.resetOrderInfo(true);
            bclass.writeFile(getApplicationContext());
        } catch (Exception e) {
        }
    }

    /**
     * Records the tapped position, its display name and the order's global variants in the
     * retained object. It then runs a memory check and a product-group check before the variant
     * flow. An exception in those checks is printed, and the flow continues unless a conflict was
     * already found.
     */
    private void clickListViewItem(int position) {
        checkRetain();
        mRetainObject.positionClick = position;
        mRetainObject.productName = mBussinessClass.productItem_GetDisplayName(mProductViewList,
                mRetainObject.positionClick);
        mRetainObject.currentVariant = getCurrentGlobalVariants();

        boolean showDialog = false;

        try {
            // A position at or past the end of the display list stops here, before any lookup.
            if (mProductViewList.size() <= mRetainObject.positionClick) {
                return;
            }
            Product product = mBussinessClass.getProductById(mProductViewList.get(
                    mRetainObject.positionClick).getProductId());

            // Heap sizes are divided in long arithmetic, so each value is whole megabytes before
            // it becomes a double. Only the max figure takes part in the decision. The others are
            // logged.
            double totalMemoryForProduct = Runtime.getRuntime().totalMemory() / (1024L * 1024L);
            double freeMemoryForProduct = Runtime.getRuntime().freeMemory() / (1024L * 1024L);
            // The budget is a quarter of the maximum heap. For example, a 256 MB heap allows 64
            // MB. A larger bitmap estimate blocks the product only when it is being selected for
            // an auto-collage.
            double maxMemoryForProduct = ((Runtime.getRuntime().maxMemory()) / (1024L * 1024L)) / 4;
            double productFutureSizeInMemory = Utils.getProductBitmapSizeInMemoryMB(product);

            Log.e("totalMemoryForProduct", totalMemoryForProduct + "");
            Log.e("freeMemoryForProduct", freeMemoryForProduct + "");
            Log.e("maxMemoryForProduct", maxMemoryForProduct + "");
            Log.e("productFutureSizeInMemory", productFutureSizeInMemory + "");

            if (productFutureSizeInMemory > maxMemoryForProduct &&
                    Utils.isSelectingForAutoCollage(getIntent().getExtras(), product)) {
                Utils.showNotEnoughMemoryForProductDialog(this);
                return;
            }

            // Any order product whose group differs from the tapped product's group triggers the
            // conflict dialog. Products with a null group on either side are ignored.
            for (Product orderProduct : ApplicationMgr.getInstance().getOrderRequest()
                    .getOrderProducts()) {
                if (orderProduct.getProductGroup() != null && product.getProductGroup() != null) {
                    if (!orderProduct.getProductGroup().equals(product.getProductGroup())) {
                        showDialog = true;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (showDialog) {
            // showDialog goes through onCreateDialog with the conflict id, and the dialog's
            // buttons decide whether the variant flow continues.
            this.showDialog(CATEGORY_CONFLIC_DIALOG_ID);
        } else {
            updateDialogID();
        }
    }

    /**
     * Returns the carousel screen or the list screen class, depending on Utils.isCarouselEnabled,
     * for callers building an intent.
     */
    public static Class<?> productScreenForContext(Context context) {
        if (Utils.isCarouselEnabled(context)) {
            return ProductScreenCarousel.class;
        } else {
            return ProductScreen.class;
        }
    }

    private void finishIfOnlyOneProduct() {
        if (mProductViewList.size() < 2) {
            this.finish();
        }
    }
}
