/*
 * Lets the user choose a black or white auto-collage, or a free layout. Tablets show the three
 * choices in a GridView through CollageTypeSelectorGridViewAdapter, and phones show them in an
 * NLHorizontalScrollView. onCreate finds the views for the current device type, builds the three
 * items, fills the matching container and wires Back. A tap is acted on only when the camera
 * permission check passes. It returns the launching intent as the result with the chosen type as
 * an extra, sets the current product's background colour for auto-collage, and finishes.
 */
package com.quameno.view.makebasket.products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.NLActivity;
import com.quameno.application.PermissionHelper;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.NLHorizontalScrollView;
import com.quameno.util.NLSelectorItem;
import com.quameno.util.Utils;
import com.quameno.view.menu.ShipmentRegularitiesScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;

//selection of different collage types(free layout, auto collage white/black)
public class CarouselCollageTypeSelectorScreen extends NLActivity {

    //free layout ID
    public static final int COLLAGE_TYPE_FREE = 19;

    //auto collage background types
    public static final int COLLAGE_TYPE_BLACK = 18;
    /**
     * These type codes are matched against NLSelectorItem.type and are also sent back as result
     * extra values.
     */
    public static final int COLLAGE_TYPE_WHITE = 17;

    protected static final int PRODUCTDETAIL_DIALOG_ID = 65809;

    private static final String PAGEOVERVIEW_MODE = "pageOverviewMode";

    private NLHorizontalScrollView mHorizontalScrollView;

    private GridView mGridView;

    private Context mContext;

    private Button mBackButton;
    protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0x00001011;

    private ArrayList<NLSelectorItem> mNLSelectorItems;
    public static boolean down = false;

    private PermissionHelper permissionHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The locale is applied before the layout is inflated and before any string resource is
        // read.
        Utils.setLocale(this);

        setContentView(R.layout.collage_type_selector_screen);
        mContext = this;
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        initViews();
        initData();
        // This must use the same isTablet test as initViews. Only the matching container field is
        // assigned, and the other stays null.
        if (Utils.isTablet(this))
            addItemsToGridView();
        else
            addItemsToHorizontalList();
        addListeners();

    }


    public void addListeners() {
        mBackButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
    }

    public void addItemsToHorizontalList() {
        ViewGroup parent = (ViewGroup) mHorizontalScrollView.findViewById(R.id.hs_container);
        View.OnClickListener clickListener = new View.OnClickListener() {

            public void onClick(View view) {

                // A new helper is made on every tap. If the permission check returns false, the
                // tap is ignored and the screen stays open.
                permissionHelper = new PermissionHelper(CarouselCollageTypeSelectorScreen.this);
                if (permissionHelper.checkCameraPermission()) {
                    // The clicked view's tag is read as the item's index in mNLSelectorItems,
                    // given as a decimal string.
                    int i = Integer.parseInt((String) view.getTag());

                    NLSelectorItem sensorItem = mNLSelectorItems.get(i);
                    // The result data is the launching intent itself, so the caller gets its own
                    // extras back plus the choice.
                    Intent data = getIntent();
                    setResult(Activity.RESULT_OK, data);
                    // Both auto-collage types send their type code as the background-colour extra.
                    // White sets "#FFFFFF" on the current product, and any other auto type sets
                    // "#000000".
                    if (sensorItem.type == COLLAGE_TYPE_BLACK
                            || (sensorItem.type == COLLAGE_TYPE_WHITE)) {
                        data.putExtra("intentAutoCollageBackgroundColor", sensorItem.type);
                        Product aProduct = ApplicationMgr.getInstance().getCurrentProduct();
                        if (sensorItem.type == COLLAGE_TYPE_WHITE)
                            aProduct.setmBackgroundColor("#FFFFFF");
                        else
                            aProduct.setmBackgroundColor("#000000");
                        // The product is stored back into ApplicationMgr after its background
                        // colour changes.
                        ApplicationMgr.getInstance().setCurrentProduct(aProduct);
                    } else if (sensorItem.type == COLLAGE_TYPE_FREE) {
                        data.putExtra("intentLayoutType", COLLAGE_TYPE_FREE);
                    }

                    finish();
                }


            }

        };

        // The scroll view builds one item view per entry and attaches clickListener to each.
        mHorizontalScrollView.setItems(mNLSelectorItems, R.layout.carousel_collage_type_listview_item, parent, clickListener);
    }

    public void addItemsToGridView() {
        Configuration config = getResources().getConfiguration();
        // Orientation is passed to the adapter, which uses one row in landscape and two in
        // portrait to size each cell.
        boolean isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
        CollageTypeSelectorGridViewAdapter adapter = new CollageTypeSelectorGridViewAdapter(this,
                R.layout.carousel_collage_type_listview_item,
                mNLSelectorItems,
                isLandscape);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                permissionHelper = new PermissionHelper(CarouselCollageTypeSelectorScreen.this);
                // This mirrors the phone handler, but takes the item straight from the grid
                // position instead of a view tag.
                if (permissionHelper.checkCameraPermission()) {

                    NLSelectorItem sensorItem = mNLSelectorItems.get(position);
                    Intent data = getIntent();
                    setResult(Activity.RESULT_OK, data);
                    if (sensorItem.type == COLLAGE_TYPE_BLACK
                            || (sensorItem.type == COLLAGE_TYPE_WHITE)) {
                        data.putExtra("intentAutoCollageBackgroundColor", sensorItem.type);
                        Product aProduct = ApplicationMgr.getInstance().getCurrentProduct();

                        if (sensorItem.type == COLLAGE_TYPE_WHITE)
                            aProduct.setmBackgroundColor("#FFFFFF");
                        else
                            aProduct.setmBackgroundColor("#000000");
                        ApplicationMgr.getInstance().setCurrentProduct(aProduct);
                    } else if (sensorItem.type == COLLAGE_TYPE_FREE) {
                        data.putExtra("intentLayoutType", COLLAGE_TYPE_FREE);
                    }
                    finish();

                }

            }

        });
    }


    public void initViews() {
        // Only the container for the current device type is looked up.
        if (Utils.isTablet(this))
            mGridView = (GridView) findViewById(R.id.collage_type_gv);
        else
            mHorizontalScrollView = (NLHorizontalScrollView) findViewById(R.id.collage_type_hs);
        mBackButton = (Button) findViewById(R.id.collage_type_backbutton);

        TextView mTitleText = (TextView) findViewById(R.id.title_text);

        mTitleText.setText(getString(R.string.select_layout));

        TextView starnotetext = (TextView) findViewById(R.id.collage_type_star_note);
        starnotetext.setOnClickListener(shipmentClickListener);
        starnotetext.setTextColor(getResources().getColor(R.color.collage_type_link_text_color));
        // With the carousel look enabled, the title is centred and moved down by xdpi × 0.025
        // pixels. For example, xdpi 320 adds 8 px to the top margin. It also gets a condensed
        // font, and its text size is 17sp on tablets or taken from a resource on phones.
        if (Utils.isCarouselEnabled(this)) {
            TextView textView = (TextView) findViewById(R.id.title_text);
            if (textView != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                int pixelHeight = (int) (params.topMargin + getResources().getDisplayMetrics().xdpi * 0.025);
                params.topMargin = pixelHeight;
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                textView.setLayoutParams(params);
                textView.setTextColor(getResources().getColor(R.color.categoryview_title));
                textView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                if (Utils.isTablet(this))
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                else
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.categoryview_title_size));
            }
        }

    }

    public void initData() {

        // The list order fixes each item's position and tag index: 0 is black, 1 is white and 2 is
        // free layout.
        mNLSelectorItems = new ArrayList<NLSelectorItem>();
        mNLSelectorItems.add(new NLSelectorItem(getString(R.string.autocollage_black_name),
                getString(R.string.autocallage_black_desc), R.drawable.layout_picker_auto_collage_black_bkg, COLLAGE_TYPE_BLACK));
        mNLSelectorItems.add(new NLSelectorItem(getString(R.string.autocollage_white_name),
                getString(R.string.autocallage_white_desc), R.drawable.layout_picker_auto_collage_white_bkg, COLLAGE_TYPE_WHITE));
        mNLSelectorItems.add(new NLSelectorItem(getString(R.string.freelayout_name),
                getString(R.string.freelayout_desc), R.drawable.layout_picker_free_layout, COLLAGE_TYPE_FREE));
    }

    /**
     * Tapping the star note opens the shipment regularities screen, independent of any choice made
     * here.
     */
    private View.OnClickListener shipmentClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), ShipmentRegularitiesScreen.class);
            startActivity(intent);
        }
    };

}
