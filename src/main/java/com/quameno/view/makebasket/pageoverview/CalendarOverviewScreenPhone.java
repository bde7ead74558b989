/*
 * Shows the current product's calendar pages as a grid of image cells and lets the user fill,
 * reorder and confirm them before moving on to the basket. The product comes from the
 * ApplicationMgr singleton, and its image list is shared state that this screen reads and
 * rewrites. setImageArray turns that list into mImageList, the list of grid cells: one or two
 * blank lead cells, then one path per page. Images are added through a chooser dialog whose
 * results make the grid rebuild. onDrag swaps two cells in both lists at once. The next button
 * checks the image count and then rebuilds the product's image list with roles.
 */
package com.quameno.view.makebasket.pageoverview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.basket.BasketScreen;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.quameno.view.makebasket.productdetail.selectImage.SelectImageScreen;
import com.ephoto.photonew.R;

import java.io.File;
import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class CalendarOverviewScreenPhone extends BaseScreen implements View.OnDragListener {
    /**
     * The dialog and request IDs take their int values from framework attribute constants; the
     * code only needs them to differ, because onCreateDialog and onActivityResult tell them apart
     * with ==.
     */
    public static final int PAGE_OVER_VIEW_DIALOG_ID = android.R.attr.childDivider;
    public static final int PAGE_OVER_VIEW_DRAGING_IMAGE_ID = android.R.attr.transcriptMode;
    public static final int PAGE_OVER_VIEW_GRID_VIEW_ID = android.R.attr.cacheColorHint;
    public static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = android.R.attr.hand_hour;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = android.R.attr.dial;
    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = android.R.attr.hand_minute;
    /**
     * Intent extra key set to true on every picker and workspace launch from this screen.
     */
    private static final String PAGEOVERVIEW_MODE = "pageOverviewMode";
    private static final int DEFAULT_COLOR = 0xFF000000;
    private NlCalendarOverviewGridLayoutAdapter mPageOverviewAdapter;
    /**
     * Products of the same category with the same optimal size as the current one, filled by
     * setAvailablePageSizesArray and searched by getNextProduct.
     */
    private ArrayList<Product> mProductList;
    private GridView mGridView;
    /**
     * Content URI the camera writes its photo to; set when the capture starts and read back in
     * onActivityResult.
     */
    private Uri mImageUri;
    /**
     * Grid cell paths, with blank strings for lead cells and empty pages; rebuilt by setImageArray
     * and reordered in place by onDrag.
     */
    private ArrayList<String> mImageList = null;
    private Button mPreviewButton = null;
    private Button mNextButton = null;
    /**
     * Number of page images the product needs: its real page count, plus one when the calendar has
     * a front cover.
     */
    private int mTotalImage = 0;
    PermissionHelper permissionHelper = new PermissionHelper(this);
    private int code;
    /**
     * Opens the preview screen with no extras.
     */
    private View.OnClickListener previewButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(
                    CalendarOverviewScreenPhone.this,
                    CalendarPreviewActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setLocale(this);
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // mainView and title are assigned before super.onCreate runs; the findViewById lookups
            // below come after it.
            mainView = inflater.inflate(R.layout.calendar_overview,
                    (ViewGroup) findViewById(R.id.calendar_overview));
            title = getString(R.string.makebasket_pageoverview_title);
            super.onCreate(savedInstanceState);

            View header = findViewById(R.id.header_view);
            header.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    showLoseWorkDialog();
                }
            });

            // Example: at density 2.0 the cell size is 300 * 2.0 * 0.5 = 300 px and the padding is
            // 60 px. These values are written to static fields in Constants, not to this instance.
            float scale = getResources().getDisplayMetrics().density;

            Constants.PAGEOVERVIEW_IMAGE_WIDTH = Constants.PAGEOVERVIEW_IMAGE_HEIGHT = (int) (300 * scale * 0.5f);
            Constants.PADDING_TYPE_2 = (int) (60 * scale * 0.5f);

            // Order matters: setImageArray sets mTotalImage, which the padding loop below uses,
            // and setListener sets the two buttons that showTutorial points at.
            setAvailablePageSizesArray();
            setImageArray();
            setListener();
            // Drops any cached copy of the chooser dialog, so the next showDialog builds it again
            // through onCreateDialog and checks for the DCIM folder again.
            removeDialog(PAGE_OVER_VIEW_DIALOG_ID);
            Log.w("dbg", "real pages: "+ApplicationMgr.getInstance().getCurrentProduct().getRealPages());
            // Grow the product's image list to at least mTotalImage entries (the pages plus the
            // front cover if there is one) and replace null slots with empty images. This runs
            // after setImageArray(), which already shows missing entries as blank cells.
            for(int i=0; i<mTotalImage; i++) {
                // Example: 12 real pages with a cover gives mTotalImage 13; with 10 stored images,
                // slots 0–9 get any nulls replaced and three empty images are appended.
                if(ApplicationMgr.getInstance().getCurrentProduct().getImages().size() > i) {
                    if(ApplicationMgr.getInstance().getCurrentProduct().getImages().get(i) == null)
                        ApplicationMgr.getInstance().getCurrentProduct().getImages().set(i, new EcceImage());
                } else {
                    if(mTotalImage > ApplicationMgr.getInstance().getCurrentProduct().getImages().size())
                        ApplicationMgr.getInstance().getCurrentProduct().getImages().add(new EcceImage());
                }
                Log.w("dbg", "size: " + ApplicationMgr.getInstance().getCurrentProduct().getImages().size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        showTutorial();
    }

    private void showTutorial() {
        // Adds a 200 ms delay before each showcase step.
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200);

        // The sequence is keyed by this ID, which the showcase library uses to show a tour only
        // once.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this,
                "calendar_overview");

        sequence.setConfig(config);

        RelativeLayout textLayout = (RelativeLayout) findViewById(R.id.makebasket_page_overview_text_layout);

        View gridDummy = findViewById(R.id.grid_dummy);

        // Three steps in order: the preview button, the grid placeholder view, then the next
        // button, whose step carries the end label.
        sequence.addSequenceItem(mPreviewButton,
                getResources().getString(R.string.phone_calendar_overview_preview_button),
                getResources().getString(R.string.first_time_tour_next));

        sequence.addSequenceItem(gridDummy,
                getResources().getString(R.string.phone_calendar_overview_photos),
                getResources().getString(R.string.first_time_tour_next));

        sequence.addSequenceItem(mNextButton,
                getResources().getString(R.string.phone_photobook_calendar_right_arrow),
                getResources().getString(R.string.first_time_tour_end));

        sequence.start();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Keeps the pending camera URI across a configuration change, because the activity may be
        // recreated while the camera app is open.
        return mImageUri;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A capture result sends the new photo straight to the crop workspace; a cancelled capture
        // does nothing.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Log.d("imgPath", "does it get called?");
                if (mImageUri == null) { // for configuration change
                    mImageUri = (Uri) getLastNonConfigurationInstance();
                }

                // Example: the URI resolves to a file, and its path becomes the only entry in the
                // "images" list for the workspace.
                File file = FileUtils.convertImageUriToFile(mImageUri, this);
                EcceImage image = new EcceImage();
                image.setFilename(file.getName());
                image.setFilepath(file.getPath());
                ArrayList<String> images= new ArrayList<>();

                images.add(image.getFilepath());

                Intent intent = new Intent(getApplicationContext(),
                        ImageWorkspace.class);
                // The workspace gets all of this screen's launch extras plus the page-overview
                // flag and the images.
                intent.putExtras(this.getIntent().getExtras());
                intent.putExtra(PAGEOVERVIEW_MODE, true);
                intent.putExtra("images", images);
                // Offset = stored image count + skip count + 1; for example, 13 images and skip 0
                // give 14. The same formula is used for both picker launches.
                intent.putExtra("offsetImage", ApplicationMgr.getInstance().getCurrentProduct().getImages().size()
                        + ApplicationMgr.getInstance().getCurrentProduct().getSkipImage() + 1);
                startActivityForResult(intent,
                        CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        } else if (requestCode == SELECT_IMAGE_ACTIVITY_REQUEST_CODE) {
            Log.w("imgPath", "SELECT_IMAGE_ACTIVITY_REQUEST_CODE");
            // setImageArray makes a new adapter and sets it on the grid, so this notify acts on
            // that new adapter.
            setImageArray();
            mPageOverviewAdapter.notifyDataSetChanged();
        } else if (requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            Log.w("imgPath", "CROP_IMAGE_ACTIVITY_REQUEST_CODE");
            setImageArray();
            mPageOverviewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == PAGE_OVER_VIEW_DIALOG_ID) {
            // Menu order fixes the which index: 0 camera, 1 SD card, 2 photo album. The album
            // entry is added only when a DCIM folder exists on external storage.
            ArrayList<String> menus = new ArrayList<String>();
            menus.add(getString(R.string.common_choice_takeashot));
            menus.add(getString(R.string.common_choice_sdcard));

            File file = new File(Environment.getExternalStorageDirectory(),
                    "DCIM");
            if (file.exists()) {
                menus.add(getString(R.string.common_choice_photoalbum));
            }

            String text[] = new String[menus.size()];
            // Copies the menu labels into the array that setItems takes, keeping their order.
            for (String menu : menus) {
                text[menus.indexOf(menu)] = menu;
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    this);
            alertDialogBuilder.setTitle(getString(R.string.common_choice_title));
            alertDialogBuilder.setItems(text,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // take a photo
                                    code = 100;
                                    // Nothing starts unless checkCameraPermission returns true;
                                    // once permission is granted, request code 103 reopens this
                                    // dialog through onRequestPermissionsResult.
                                    if (permissionHelper.checkCameraPermission()){
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.Images.Media.TITLE,
                                                "new-photo-name.jpg");
                                        values.put(MediaStore.Images.Media.DESCRIPTION,
                                                "Image capture by camera");
                                        // Inserts an empty MediaStore row to get a URI;
                                        // EXTRA_OUTPUT then makes the camera save the full image
                                        // there.
                                        mImageUri = getContentResolver().insert(
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                        Intent intentCamera = new Intent(
                                                MediaStore.ACTION_IMAGE_CAPTURE);
                                        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                                        intentCamera.putExtra(
                                                android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                        startActivityForResult(intentCamera,
                                                CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                                    }
                                    break;
                                case 1:
                                    // select from sd card
                                    code = 101;
                                    // The SD card picker needs both the permission check and
                                    // mounted external storage; only a failed permission check
                                    // shows the error toast.
                                    if (permissionHelper.checkCameraPermission()){
                                        if (Environment.MEDIA_MOUNTED.equals(Environment
                                                .getExternalStorageState())) {
                                            Intent intent = new Intent(getApplicationContext(),
                                                    SelectImageScreen
                                                            .selectScreenForContext(CalendarOverviewScreenPhone.this));
                                            intent.putExtra("offsetImage",
                                                    ApplicationMgr.getInstance().getCurrentProduct().getImages().size()
                                                            + ApplicationMgr.getInstance().getCurrentProduct().getSkipImage() + 1);
                                            intent.putExtra(PAGEOVERVIEW_MODE, true);
                                            // "normal" here and "gallery" in the album case are
                                            // the only difference between the two picker launches.
                                            intent.putExtra("selectMode", "normal");
                                            intent.putExtra("categoriesNum", 111);
                                            intent.putExtra("productId", ApplicationMgr.getInstance().getCurrentProduct().getProductId());
                                            startActivityForResult(intent,
                                                    SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.common_choice_errormsg), Toast.LENGTH_SHORT).show();
                                    }

                                    break;
                                case 2:
                                    // select from photo album
                                    code = 102;
                                    // The album choice has the same checks as the SD card choice
                                    // but shows no message when permission is missing.
                                    if(permissionHelper.checkCameraPermission()){
                                        if (Environment.MEDIA_MOUNTED.equals(Environment
                                                .getExternalStorageState())) {
                                            Intent intent = new Intent(getApplicationContext(),
                                                    SelectImageScreen
                                                            .selectScreenForContext(CalendarOverviewScreenPhone.this));
                                            intent.putExtra("selectMode", "gallery");
                                            intent.putExtra("offsetImage",
                                                    ApplicationMgr.getInstance().getCurrentProduct().getImages().size()
                                                            + ApplicationMgr.getInstance().getCurrentProduct().getSkipImage() + 1);
                                            intent.putExtra(PAGEOVERVIEW_MODE, true);
                                            intent.putExtra("categoriesNum", 111);
                                            intent.putExtra("productId", ApplicationMgr.getInstance().getCurrentProduct().getProductId());
                                            startActivityForResult(intent,
                                                    SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            return alertDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {

        // Only drops are handled; returning true for every event keeps this view receiving the
        // rest of the drag events.
        if (event.getAction() == DragEvent.ACTION_DROP) {
            // The drop view's parent is the grid cell, so its grid position is the target slot.
            int targetPosition = mGridView.getPositionForView((View) v.getParent());
            // Drops on lead blank cells are ignored: slot 0 always, and slot 1 as well when there
            // is no front cover.
            if (targetPosition != 0 && (Utils.calendarHasFrontCover(ApplicationMgr.getInstance().getCurrentProduct()) ||
                    targetPosition != 1)) {
                ClipData shadowData = event.getClipData();
                ClipData.Item dragingItem = shadowData.getItemAt(0);
                int dragingView = -1;
                try {
                    // The drag's clip text holds the source slot number; if it does not parse,
                    // dragingView stays -1.
                    dragingView = Integer.parseInt(dragingItem.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (dragingView != targetPosition) {

                    // The grid list is swapped first, at slot positions, before the positions are
                    // turned into product indexes.
                    String uriA = mImageList.get(dragingView);
                    String uriB = mImageList.get(targetPosition);

                    mImageList.set(dragingView, uriB);
                    mImageList.set(targetPosition, uriA);

                    // Map grid slots back to product image indexes: with a front cover slot k
                    // shows image k-1, without one image k-2 (see setImageArray).
                    int blanks = Utils.calendarHasFrontCover(ApplicationMgr.getInstance().getCurrentProduct()) ? 1 : 2;
                    // Example: without a cover, dragging slot 3 onto slot 5 swaps product images 1
                    // and 3; with a cover the same drag swaps images 2 and 4.
                    dragingView -= blanks;
                    targetPosition -= blanks;

                    Log.e("images", "------before------");

                    for (int i = 0; i < ApplicationMgr.getInstance().getCurrentProduct().getImages().size(); i++) {
                        Log.e("images", i + ": " + ApplicationMgr.getInstance().getCurrentProduct().getImages().get(i).getFilepath());
                    }

                    Log.w("images", "switching " + dragingView + " and " + targetPosition);
                    // The product list is swapped too, so the grid and the stored images keep the
                    // same order.
                    EcceImage itemA = ApplicationMgr.getInstance().getCurrentProduct().getImages().get(dragingView);
                    EcceImage itemB = ApplicationMgr.getInstance().getCurrentProduct().getImages().get(targetPosition);

                    ApplicationMgr.getInstance().getCurrentProduct().getImages().set(dragingView, itemB);
                    ApplicationMgr.getInstance().getCurrentProduct().getImages().set(targetPosition, itemA);

                    Log.e("images", "------after------");
                    for (int i = 0; i < ApplicationMgr.getInstance().getCurrentProduct().getImages().size(); i++) {
                        Log.e("images", i + ": " + ApplicationMgr.getInstance().getCurrentProduct().getImages().get(i).getFilepath());
                    }

                    mPageOverviewAdapter.notifyDataSetChanged();
                }
            }
        }

        return true;
    }

    /**
     * Must run before showTutorial, which uses both buttons as showcase targets.
     */
    private void setListener() {
        mNextButton = (Button) findViewById(R.id.calendar_next);
        mNextButton.setOnClickListener(okButtonClickListener);
        mPreviewButton = (Button) findViewById(R.id.calendar_preview);
        mPreviewButton.setOnClickListener(previewButtonClickListener);
    }

    /**
     * Moves on only when the number of filled images equals the number of pages, then rebuilds the
     * product's images from the grid order.
     */
    private View.OnClickListener okButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<EcceImage> images = ApplicationMgr.getInstance()
                    .getCurrentProduct().getImages();
            // Counts from the product list, not from the grid list; onDrag keeps the two in the
            // same order.
            int totalImageCurrent = getTotalCurrentImage();
            mPageOverviewAdapter.notifyDataSetChanged();
            Product product = ApplicationMgr.getInstance().getCurrentProduct();
            // Example: 12 real pages with a front cover need 13 filled images.
            int imageCountInMode = product.getRealPages();

            if (Utils.calendarHasFrontCover(product)) {
                imageCountInMode++;
            }

            Log.d("totalImageCurrent", totalImageCurrent + "");
            Log.d("imageCountInMode", imageCountInMode + "");

            if (totalImageCurrent == imageCountInMode) {
                ArrayList<String> tempString = new ArrayList<>(mImageList);
                // images is the product's own list, so clear() empties the stored images; they are
                // refilled below from the grid copy.
                images.clear();

                for (int i = 0; i < tempString.size(); i++) {
                    Log.w("dbg1", i + ": " + tempString.get(i));
                }

                // Removes the lead blank cells (one with a cover, two without), so index 0 becomes
                // product image 0.
                tempString.remove(0);

                if (!Utils.calendarHasFrontCover(product)) {
                    tempString.remove(0);
                }

                for (int i = 0; i < tempString.size(); i++) {
                    Log.w("dbg2", i + ": " + tempString.get(i));
                }

                String placeholder = tempString.get(0);

                // With a cover, the first path becomes the cover_front image at index 0, with its
                // original path equal to its path.
                if (Utils.calendarHasFrontCover(product)) {
                    EcceImage image = new EcceImage();
                    File file = new File(placeholder);
                    image.setFilepath(placeholder);
                    image.setOriginalFilepath(tempString.get(0));
                    image.setFilename(file.getName());
                    image.setRole("cover_front");
                    images.add(0, image);
                }

                // Page roles are numbered from 1 and count only non-empty paths. Example with a
                // cover: [c, p1, "", p2] gives cover_front c, insertpage_1 p1, insertpage_2 p2.
                int count = 1;
                for (int k = 0; k < tempString.size(); k++) {
                    String path = tempString.get(k);
                    if (path == null || path.isEmpty()) {
                        continue;
                    }

                    // The first entry is added without a cover and skipped with one.
                    if (k == 0 && !Utils.calendarHasFrontCover(product)) {
                        images.add(createImage(path, "insertpage_" + count++));
                    }

                    if (k != 0) {
                        images.add(createImage(path, "insertpage_" + count++));
                    }
                }

                for (int i = 0; i < images.size(); i++) {
                    Log.e("ecce", i + ": " + images.get(i).getFilename() + " -- " + images.get(i).getRole());
                }

                Log.d("size", images.size() + "");

                // Sets the same list object back on the product after it was refilled in place.
                ApplicationMgr.getInstance().getCurrentProduct()
                        .setImages(images);
                Intent intent = new Intent(getApplicationContext(),
                        BasketScreen.basketScreenForContext(CalendarOverviewScreenPhone.this));
                intent.putExtra("categoriesNum", 111);
                // Request code 0 matches no branch in onActivityResult, so returning from the
                // basket changes nothing here.
                startActivityForResult(intent, 0);
            } else {
                // Example: the message is the "before" text, then 13, then the "after" text, built
                // from imageCountInMode with spaces between.
                String message = getString(R.string.makebasket_pageoverview_alertbeforenumber)
                        + " "
                        + imageCountInMode
                        + " "
                        + getString(R.string.makebasket_pageoverview_alertafternumber);
                Utils.showAlert(message, getApplicationContext(),
                        CalendarOverviewScreenPhone.this);
            }
        }
    };

    private void setImageArray() {
        Product product = ApplicationMgr.getInstance().getCurrentProduct();
        // Pages needed: real pages plus one for a front cover.
        mTotalImage = product.getRealPages();
        if (Utils.calendarHasFrontCover(product)) {
            mTotalImage++;
        }

        Log.e("mTotalImage", mTotalImage + "");
        ArrayList<EcceImage> ecceImages = product.getImages();
        mImageList = new ArrayList<>();
        // Lead blank cells: one with a cover, two without. The grid therefore always has real
        // pages + 2 cells; for 12 pages that is 1 + 13 or 2 + 12, which both give 14.
        mImageList.add("");

        boolean hasCover = Utils.calendarHasFrontCover(product);
        if (!hasCover) {
            mImageList.add("");
        }

        for (int i = 0; i < ecceImages.size(); i++) {
            Log.e("ecceImages images", i + ": " + ecceImages.get(i));
        }

        // One cell per page: the image's path when it is present and non-empty, otherwise a blank.
        // Example: 12 pages, no cover, 5 images gives 2 blanks, 5 paths and 7 blanks.
        for (int i = 0; i < mTotalImage; i++) {
            if (ecceImages.size() > i && ecceImages.get(i) != null && ecceImages.get(i).getFilepath() != null) {
                if (!ecceImages.get(i).getFilepath().isEmpty())
                    mImageList.add(ecceImages.get(i).getFilepath());
                else
                    mImageList.add("");
            } else
                mImageList.add("");
        }

        for (int i = 0; i < mImageList.size(); i++) {
            Log.e("mImageList images", i + ": " + mImageList.get(i));
        }

        // Every call builds a new adapter and sets it on the grid, so later notifies act on that
        // adapter.
        setupGridView(hasCover);
    }

    private void setupGridView(boolean hasCover) {
        mGridView = (GridView) findViewById(R.id.pageoverview_grid);
        mPageOverviewAdapter = new NlCalendarOverviewGridLayoutAdapter(this,
                R.layout.makebasket_page_overview_item, hasCover, mImageList);

        mGridView.setAdapter(mPageOverviewAdapter);
    }

    /**
     * Picks the product with the smallest page count strictly above the current one. Example:
     * current 12, list pages [12, 24, 14] gives differences 12 and 2, so index 2 is returned.
     */
    private Product getNextProduct() {
        int currentPaperPages = ApplicationMgr.getInstance().getCurrentProduct()
                .getRealPages();
        // Starting ceiling for the difference; a difference of 10000 or more is never chosen.
        int minPage = 10000;
        int nextIndex = 0;
        for (int i = 0; i < mProductList.size(); i++) {
            int pageNum = mProductList.get(i).getRealPages();
            if (pageNum > currentPaperPages) {
                int diffPages = pageNum - currentPaperPages;
                if (minPage > diffPages) {
                    minPage = diffPages;
                    nextIndex = i;
                }
            }
        }

        // A nextIndex of 0 is read as no match and returns null.
        if (nextIndex == 0) {
            return null;
        } else {
            return mProductList.get(nextIndex);
        }
    }

    private void setAvailablePageSizesArray() {
        BussinessClass bizClass = new BussinessClass(this);
        Product currentProduct = ApplicationMgr.getInstance().getCurrentProduct();
        // Loads the products for the categoryType extra, then keeps only those with the same
        // optimal width and height as the current product.
        mProductList = bizClass.productList_GetProduct(getIntent()
                .getStringExtra("categoryType"));

        ArrayList<Product> products = new ArrayList<>();

        for (Product product : mProductList) {
            if (product.getOptimalWidth() == currentProduct.getOptimalWidth()
                    && product.getOptimalHeight() == currentProduct.getOptimalHeight()) {
                products.add(product);
            }
        }

        mProductList = new ArrayList<>(products);
    }

    /**
     * Opened from the header; OK throws away the product and every global image selection before
     * going back to the category screen.
     */
    public void showLoseWorkDialog() {
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
        confirmDialogBuilder.setTitle(getString(R.string.makebasket_saveyourmemories_warning));
        confirmDialogBuilder.setMessage(getString(R.string.pageoverview_lose_work));

        confirmDialogBuilder.setPositiveButton(
                getResources().getString(R.string.common_button_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // clear work
                        ApplicationMgr.getInstance()
                                .getCurrentProduct().getImages().clear();
                        ApplicationMgr.getInstance().getCurrentProduct()
                                .delete();
                        ApplicationMgr.getInstance().getSelectedImagesURL()
                                .clear();
                        ApplicationMgr.getInstance().getImagePathUrl()
                                .clear();
                        ApplicationMgr.getInstance()
                                .getCroppedImagePathUrl().clear();

                        // go back main
                        gotoCategoryScreen();
                    }
                });

        // Cancel has no listener; the dialog just closes.
        confirmDialogBuilder.setNegativeButton(getResources().getString(
                R.string.common_button_cancel), null);

        AlertDialog confirmDialog = confirmDialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * Counts stored images whose path is non-null and non-empty. Example: 13 entries with 4 blank
     * paths gives 9.
     */
    private int getTotalCurrentImage() {
        ArrayList<EcceImage> images = ApplicationMgr.getInstance().getCurrentProduct().getImages();
        Log.d("size", images.size() + "");
        int count = 0;
        for (EcceImage image : images) {
            if (image.getFilepath() != null && !image.getFilepath().equals("")) {
                Log.d("totalImageCurrent", count + "");
                count++;
            }
        }

        return count;
    }

    /**
     * The file name is the last part of the path, for example "photos/b.jpg" gives "b.jpg".
     */
    private EcceImage createImage(String imagePath, String role) {
        EcceImage image = new EcceImage();
        image.setFilepath(imagePath);
        File file = new File(imagePath);
        image.setFilename(file.getName());
        image.setRole(role);

        return image;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 103 is handled; when results are granted, the chooser dialog opens
        // again so the user can pick once more.
        switch (requestCode) {
            case 103:
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    showDialog(PAGE_OVER_VIEW_DIALOG_ID);
                }
        }
    }
}
