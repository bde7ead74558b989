/*
 * Runs a photo book's phone page overview: a grid shows the cover and page images, which can be
 * swapped by dragging or added from camera, storage or gallery, while a cover title gets a size,
 * font and colour. Grid slots live in mImageList, and the product's EcceImage list in
 * ApplicationMgr is swapped in step by index mapping; setImageArray rebuilds the grid from the
 * product whenever an image activity returns. A RetainObject carries the title, colour, spinner
 * positions and camera uri across configuration changes. Next rebuilds the product images with
 * roles, drawing the title into a copy of the cover, then opens the basket; Preview opens a flip
 * book.
 */
package com.quameno.view.makebasket.pageoverview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.ImageUtils;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.basket.BasketScreen;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.quameno.view.makebasket.labelPrinting.color_picker.ColorPickerDialog;
import com.quameno.view.makebasket.labelPrinting.color_picker.ColorPickerView;
import com.quameno.view.makebasket.postcard.CustomEditText;
import com.quameno.view.makebasket.productdetail.selectImage.SelectImageScreen;
import com.ephoto.photonew.R;
import com.elsano.flipbook.FlipBookActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

/**
 * The screen is itself the drag listener for grid cells, so onDrag receives drops on cell views
 * whose parent sits in the grid.
 */
public class PageOverViewScreenPhone extends BaseScreen implements View.OnDragListener {

    /**
     * Grid model: indexes 0 and 2 are empty spacers beside the cover at index 1, and pages 1 to
     * n-1 follow from index 3. The entry "plus_btn" may be appended last when a larger product
     * exists, and empty strings mark unfilled slots.
     */
    private ArrayList<String> mImageList = null;
    private Spinner mSpinnerTextsize = null;
    private Spinner mSpinnerTexttype = null;
    private EditText mTitlePhotobook = null;
    private Button mColorButton = null;
    private Button mPreviewButton = null;
    private Button mNextButton = null;
    private RelativeLayout mRelativeLayout = null;
    private CustomEditText mTextViewDisplay = null;
    private TextView mTextViewLabel = null;
    private ArrayAdapter<CharSequence> mAdapterTextsize = null;
    private ArrayAdapter<CharSequence> mAdapterTexttype = null;
    private String mPhotobookTitle;
    /**
     * Title colour as the lowercase hex of an ARGB int, which is what Integer.toHexString yields;
     * this default is opaque black, the same value as DEFAULT_COLOR.
     */
    private String mTitleColor = "ff000000";
    private String mTitleFont = "";
    /**
     * Point size parsed from the size spinner label; it stays 0 until a size is chosen.
     */
    private int mTitleSize = 0;
    /**
     * Number of real pages of the current product, refreshed by setImageArray.
     */
    private int mTotalImage = 0;
    /**
     * Output uri handed to the camera app; it is saved in the retain object so a recreated
     * activity can still find the photo.
     */
    private Uri mImageUri;
    /**
     * Framework attribute ids reused as distinct request codes; onActivityResult tells the camera,
     * select and crop flows apart by them.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = android.R.attr.dial;
    private static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = android.R.attr.hand_hour;
    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = android.R.attr.hand_minute;
    /**
     * Dialog id for the image source chooser that onCreateDialog builds.
     */
    public final static int PAGE_OVER_VIEW_DIALOG_ID = android.R.attr.childDivider;
    private final static String PAGEOVERVIEW_MODE = "pageOverviewMode";
    public final static int PAGE_OVER_VIEW_GRID_VIEW_ID = android.R.attr.cacheColorHint;
    public final static int PAGE_OVER_VIEW_DRAGING_IMAGE_ID = android.R.attr.transcriptMode;
    private static final int DEFAULT_COLOR = 0xFF000000;
    private GridView mGridView;
    /**
     * State that survives rotation; checkRetain obtains it lazily.
     */
    private RetainObject mRetainObject;
    public static HashMap<Integer, Bitmap> mPageBitmapMap;
    private NLPageOverviewGridViewAdapter mPageOverviewAdapter;
    /**
     * Created at field initialisation with this activity; its camera check gates all three image
     * source choices.
     */
    PermissionHelper permissionHelper = new PermissionHelper(this);
    private int code;

    /**
     * Products of the same category that share the current product's optimal size; getNextProduct
     * searches this list.
     */
    private ArrayList<Product> mProductList;

    // keeps only the products with the same optimal size as the current one
    private void setAvailablePageSizesArray() {
        BussinessClass mBussinessClass = new BussinessClass(this);
        Product currProd = ApplicationMgr.getInstance().getCurrentProduct();

        // The category comes from the launching intent's categoryType extra.
        mProductList = mBussinessClass.productList_GetProduct(getIntent().getStringExtra("categoryType"));

        ArrayList<Product> tmpProductList = new ArrayList<Product>();
        for (Product p:mProductList) {
            // Optimal width and height are compared exactly, so a product matching in only one
            // dimension is dropped.
            if (p.getOptimalWidth() == currProd.getOptimalWidth() && p.getOptimalHeight() == currProd.getOptimalHeight()) {
                tmpProductList.add(p);
            }
        }

        mProductList = new ArrayList<Product>(tmpProductList);
    }

    /**
     * Reads only the pixel dimensions of the first real image in the grid, starting at the cover
     * at index 1 and skipping spacers and the plus button; inJustDecodeBounds avoids loading
     * pixels. It returns -1 by -1 when no image is found, which makes embbedText decode by sample
     * size instead.
     */
    private ImageSize findSizesForPreview() {
        String firstImagePath = null;
        for (int i=1; i<mImageList.size(); i++) {
            if (mImageList.get(i) != null && !mImageList.get(i).isEmpty() && !mImageList.get(i).equals("plus_btn")) {
                firstImagePath = mImageList.get(i);
                break;
            }
        }

        int height = -1;
        int width = -1;
        if (firstImagePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(firstImagePath, options);
            width = options.outWidth;
            height = options.outHeight;
        }
        return new ImageSize(width, height);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before any string resource below is read.
        Utils.setLocale(this);
        Log.e("pgv", "onCreate");
        try {
            // Picks up the object kept from a configuration change, so the title can be restored
            // from it before the views are filled.
            checkRetain();
            if (mRetainObject == null) {
                Log.w("pageoverview", "retain is null");
            } else {
                Log.w("pageoverview", "retain is not null");
            }

            if (mRetainObject != null && mRetainObject.getPhotobookTitle() == null) {
                Log.w("pageoverview", "title is null");
            } else {
                Log.w("pageoverview", "title is not null");
            }

            if (mRetainObject != null && mRetainObject.getPhotobookTitle() != null)
            {
                Log.e("pageoverview", "setting title from retain object");
                mPhotobookTitle = mRetainObject.getPhotobookTitle();
            }

            Log.w("pageoverview", "title: " + mPhotobookTitle);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            title = getString(R.string.makebasket_pageoverview_title);
            mainView = inflater.inflate(R.layout.makebasket_page_overview, (ViewGroup) findViewById(R.id.makebasket_page_overview));

            super.onCreate(savedInstanceState);
            findViewById(R.id.header_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoseWorkDialog();
                }
            });
            float scale = PageOverViewScreenPhone.this.getResources().getDisplayMetrics().density;
            // Grid cell size and colour dialog padding scale with screen density: at density 2 the
            // cell is 300 px square and the padding 60 px, at density 1 they are 150 px and 30 px.
            // embbedText divides by this cell size, so it must be set before any title is drawn.
            Constants.PAGEOVERVIEW_IMAGE_WIDTH = Constants.PAGEOVERVIEW_IMAGE_HEIGHT = (int) (300.0f * scale * 0.5f);
            Constants.PADDING_TYPE_2 = (int) (60.0f * scale * 0.5f);
            // This must precede setImageArray, whose setupGridView calls getNextProduct over
            // mProductList. The view lookups in setViewScreenByID must likewise come before
            // setOptionView and setListener use those fields.
            setAvailablePageSizesArray();
            setViewScreenByID();
            setImageArray();
            setOptionView();
            setListener();
            settingLabelVisible();
            settingRotate();
            // Discards any chooser dialog the activity still manages, so it is built afresh when
            // next shown.
            removeDialog(PAGE_OVER_VIEW_DIALOG_ID);

            Log.w("dbg", "real pages: " + ApplicationMgr.getInstance().getCurrentProduct().getRealPages());
            // Pads the product's image list with blank EcceImage entries up to getRealPages. For
            // example, with 3 real pages and 1 image, the first two passes append one entry each
            // and the third finds size 3 and adds nothing.
            for (int i=0; i<ApplicationMgr.getInstance().getCurrentProduct().getRealPages(); i++) {
                if (ApplicationMgr.getInstance().getCurrentProduct().getImages().size() < i)
                {
                    if (ApplicationMgr.getInstance().getCurrentProduct().getImages().get(i) == null) {
                        ApplicationMgr.getInstance().getCurrentProduct().getImages().set(i, new EcceImage());
                    }
                } else {
                    if (ApplicationMgr.getInstance().getCurrentProduct().getRealPages() > ApplicationMgr.getInstance().getCurrentProduct().getImages().size()) {
                        ApplicationMgr.getInstance().getCurrentProduct().getImages().add(new EcceImage());
                    }
                }

                Log.w("dbg", "size: " + ApplicationMgr.getInstance().getCurrentProduct().getImages().size());
            }

        } catch (Exception e) {
            // A setup failure is only logged, so the screen may come up partly set up.
            e.printStackTrace();
        }

        // Runs after the grid adapter exists so the cover text view can be fetched, though the
        // view may still be null at this point.
        getCoverTextView();

        showTutorial();

    }

    private void showTutorial() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200); // delay between each showcase view

        // The sequence id makes the showcase library show this tour only once.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "overview_phone");
        sequence.setConfig(config);


        RelativeLayout tooltipLayout = (RelativeLayout) findViewById(R.id.makebasket_page_overview_text_layout);
        // The first step points at a dummy view when the text controls layout is absent from the
        // inflated layout.
        if (tooltipLayout == null) {
            sequence.addSequenceItem(findViewById(R.id.text_control_dummy), getResources().getString(R.string.phone_photobook_calendar_overview_text_controls), getResources().getString(R.string.first_time_tour_next));
        } else {
            sequence.addSequenceItem(tooltipLayout, getResources().getString(R.string.phone_photobook_calendar_overview_text_controls), getResources().getString(R.string.first_time_tour_next));
        }

        sequence.addSequenceItem(mPreviewButton, getResources().getString(R.string.phone_photobook_calendar_overview_preview_button), getResources().getString(R.string.first_time_tour_next));

        View view = findViewById(R.id.pageoverview_grid_dummy);
        // The photos step is outlined by a rectangle sized to the grid dummy view. The config is
        // swapped again before the last step, so only this step uses that shape.
        config.setShape(new RectangleShape(view.getWidth(), view.getHeight()));
        sequence.setConfig(config);
        sequence.addSequenceItem(view, getResources().getString(R.string.phone_photobook_calendar_overview_photos), getResources().getString(R.string.first_time_tour_next));

        ShowcaseConfig config2 = new ShowcaseConfig();
        config2.setDelay(200); // delay between each showcase view
        sequence.setConfig(config2);

        sequence.addSequenceItem(mNextButton, getResources().getString(R.string.phone_photobook_calendar_right_arrow), getResources().getString(R.string.first_time_tour_end));

        sequence.start();
    }

    /**
     * Confirms before discarding work. OK drops the retained state, clears and deletes the current
     * product, empties the shared image path lists held by ApplicationMgr, and then leaves for the
     * category screen. Both the header and the back button route here.
     */
    public void showLoseWorkDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(PageOverViewScreenPhone.this);
        builder.setTitle(getString(R.string.makebasket_saveyourmemories_warning));
        builder.setMessage(getString(R.string.pageoverview_lose_work));
        builder.setPositiveButton(getResources()
                .getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRetainObject = null;
                ApplicationMgr.getInstance().getCurrentProduct().getImages().clear();
                ApplicationMgr.getInstance().getCurrentProduct().delete();
                ApplicationMgr.getInstance().getSelectedImagesURL().clear();
                ApplicationMgr.getInstance().getImagePathUrl().clear();
                ApplicationMgr.getInstance().getCroppedImagePathUrl().clear();
                gotoCategoryScreen();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.common_button_cancel), null);
        builder.create().show();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the image source chooser. The photo album choice is offered only when a DCIM
        // folder exists on external storage, so the clicked index maps 0 to camera, 1 to storage
        // and 2 to album.
        if (id == PAGE_OVER_VIEW_DIALOG_ID) {
            ArrayList<String> items = new ArrayList<>();
            items.add(getString(R.string.common_choice_takeashot));
            items.add(getString(R.string.common_choice_sdcard));

            if (new File(Environment.getExternalStorageDirectory(), "DCIM").exists())
                items.add(getString(R.string.common_choice_photoalbum));

            String[] itemString = new String[items.size()];
            for (String item : items) {
                // Each string is placed at its own list position.
                itemString[items.indexOf(item)] = item;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.common_choice_title));
            builder.setItems(itemString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            // Each choice first records its code, then proceeds only if the
                            // permission check passes.
                            code = 100;
                            if (permissionHelper.checkCameraPermission())
                            {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, "new-photo-name.jpg");
                                values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");

                                // Inserting an empty MediaStore row yields the uri the camera
                                // writes into; it is kept in mImageUri for onActivityResult.
                                mImageUri = getContentResolver().insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                            }
                            break;
                        }
                        case 1: {
                            code = 101;
                            if (permissionHelper.checkCameraPermission())
                            {
                                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                    Intent intent = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(PageOverViewScreenPhone.this));
                                    // offsetImage is the current image count plus skipped images
                                    // plus one; with 20 images and 0 skipped it is 21.
                                    intent.putExtra("offsetImage", ApplicationMgr.getInstance().getCurrentProduct().getImages().size() + ApplicationMgr.getInstance().getCurrentProduct().getSkipImage() + 1);
                                    intent.putExtra(PAGEOVERVIEW_MODE, true);
                                    intent.putExtra("selectMode", "normal");
                                    intent.putExtra("categoriesNum", 113);
                                    intent.putExtra("productId", ApplicationMgr.getInstance().getCurrentProduct().getProductId());
                                    startActivityForResult(intent, SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.common_choice_errormsg), Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        }
                        case 2: {
                            code = 102;
                            if (permissionHelper.checkCameraPermission())
                            {
                                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                    Intent intent = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(PageOverViewScreenPhone.this));
                                    intent.putExtra("selectMode", "gallery");
                                    intent.putExtra("offsetImage", ApplicationMgr.getInstance().getCurrentProduct().getImages().size() + ApplicationMgr.getInstance().getCurrentProduct().getSkipImage() + 1);
                                    intent.putExtra(PAGEOVERVIEW_MODE, true);
                                    intent.putExtra("categoriesNum", 113);
                                    intent.putExtra("productId", ApplicationMgr.getInstance().getCurrentProduct().getProductId());
                                    startActivityForResult(intent, SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            });
            return builder.create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera result sends the captured photo on to the image workspace. Storage, gallery and
        // crop results only rebuild the grid, whatever their result code.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("imgPath", "does it get called?");

                // the uri is lost when the activity was recreated while the camera was open
                if (mImageUri == null) {
                    mImageUri = ((RetainObject) getLastNonConfigurationInstance()).getUri();
                }

                // The content uri is turned into a file so its name and path can fill the
                // EcceImage.
                File imgFile = FileUtils.convertImageUriToFile(mImageUri, this);

                EcceImage ecceImage = new EcceImage();
                ecceImage.setFilename(imgFile.getName());
                ecceImage.setFilepath(imgFile.getPath());
                ArrayList<String> list = new ArrayList<String>();
                list.add(ecceImage.getFilepath());
                Intent intent = new Intent(getApplicationContext(), ImageWorkspace.class);
                // Forwards every extra this screen was started with and marks the call as coming
                // from the page overview.
                intent.putExtras(getIntent().getExtras());
                intent.putExtra(PAGEOVERVIEW_MODE, true);
                intent.putExtra("images", list);
                intent.putExtra("offsetImage", ApplicationMgr.getInstance().getCurrentProduct().getImages().size() + ApplicationMgr.getInstance().getCurrentProduct().getSkipImage() + 1);
                startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        } else if (requestCode == SELECT_IMAGE_ACTIVITY_REQUEST_CODE) {
            Log.w("imgPath", "SELECT_IMAGE_ACTIVITY_REQUEST_CODE");
            // setImageArray replaces mImageList and builds a new adapter, so this notify reaches
            // the fresh adapter.
            setImageArray();
            mPageOverviewAdapter.notifyDataSetChanged();
        }
        else if (requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            Log.w("imgPath", "CROP_IMAGE_ACTIVITY_REQUEST_CODE");
            setImageArray();
            mPageOverviewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Packs the grid list, camera uri, page count, spinner positions and title into the retain
        // object; after rotation checkRetain and settingRotate read them back.
        checkRetain();
        mRetainObject.setEcceImages(mImageList);
        mRetainObject.setUri(mImageUri);
        mRetainObject.setTotalImage(mTotalImage);
        mRetainObject.setTextSizePosition(mSpinnerTextsize.getSelectedItemPosition());
        mRetainObject.setTextTypePosition(mSpinnerTexttype.getSelectedItemPosition());
        mRetainObject.setPhotobookTitle(mPhotobookTitle);

        Log.e("pageoverview", "onRetainNonConfig");
        
        return mRetainObject;
    }

    public RetainObject getRetainObject() {
        return mRetainObject;
    }
    public int getTotalImage() {
        return mTotalImage;
    }

    public String getText() {
        return mTitlePhotobook.getText().toString();
    }

    public int getTitleSize() {
        return mTitleSize;
    }

    public String getTitleFont() {
        return mTitleFont;
    }

    public View getLayoutRelative(int id) {
        return findViewById(id);
    }

    /**
     * Opens the image source chooser and flags it as showing in the retain object.
     */
    public void createDialogToMove() {
        showDialog(PAGE_OVER_VIEW_DIALOG_ID);
        mRetainObject.setShowingDialog(true);
    }

    /**
     * Applies a colour chosen in the picker to the cover preview and stores it both as an int and
     * as a hex string, for example 0xFFFF0000 becomes "ffff0000". Unlike colorChangeListener, it
     * leaves the title field's colour as it was.
     */
    public void colorPickerOkbutton(int color){
        getCoverTextView();
        mRetainObject.setColor(color);
        mTitleColor = Integer.toHexString(mRetainObject.getColor());
        if(mTextViewDisplay != null)
        {
            mTextViewDisplay.setTextColor(mRetainObject.getColor());
        }
        mPageOverviewAdapter.notifyDataSetChanged();
    }
    /**
     * Hides the static label and shows the title editing controls.
     */
    private void settingLabelVisible() {
        mTextViewLabel.setVisibility(View.GONE);
        mSpinnerTextsize.setVisibility(View.VISIBLE);
        mSpinnerTexttype.setVisibility(View.VISIBLE);
        mColorButton.setVisibility(View.VISIBLE);
        mTitlePhotobook.setVisibility(View.VISIBLE);
    }
    /**
     * Rebuilds the grid model from the current product. It holds a spacer, then the cover's
     * original path when set or else its file path, another spacer, and one entry per page from 1
     * to n-1. A page is blank when the product has too few entries, a null entry or an empty path.
     * For 4 real pages with images a, b, none and d the list is "", a, "", b, "", d. The product
     * must hold at least one image, since index 0 is read directly.
     */
    private void setImageArray() {
        checkRetain();
        mTotalImage = ApplicationMgr.getInstance().getCurrentProduct().getRealPages();
        ArrayList<EcceImage> images = ApplicationMgr.getInstance().getCurrentProduct().getImages();
        mImageList = new ArrayList<>();
        mImageList.add("");

        boolean useOriginal = images.get(0).getOriginalFilepath() != null && !images.get(0).getOriginalFilepath().isEmpty();

        mImageList.add(useOriginal ? images.get(0).getOriginalFilepath() : images.get(0).getFilepath());
        mImageList.add("");

        for (int i = 1; i < mTotalImage; i++) {
            if (images.size() > i && images.get(i) != null && images.get(i).getFilepath() != null
                    && !images.get(i).getFilepath().isEmpty())
                mImageList.add(images.get(i).getFilepath());
            else
                mImageList.add("");
        }

        for (int i=0; i<mImageList.size(); i++) {
            Log.e("images", i + ": " + mImageList.get(i));
        }

        // Ends by building a new adapter over the new list.
        setupGridView();
    }
    private void setViewScreenByID() {
        mSpinnerTextsize = (Spinner) findViewById(R.id.makebasket_page_overview_fontsize);
        mSpinnerTexttype = (Spinner) findViewById(R.id.makebasket_page_overview_fonttype);
        mTitlePhotobook = (EditText) findViewById(R.id.makebasket_page_overview_front_cover_title);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.makebasket_page_overview_gridview);
        mColorButton = (Button) findViewById(R.id.makebasket_page_overview_fontcolor);
        mNextButton = (Button) findViewById(R.id.makebasket_page_overview_ok);
        mPreviewButton = (Button) findViewById(R.id.makebasket_page_overview_preview);
        mTextViewLabel = (TextView) findViewById(R.id.makebasket_page_overview_label);
        // Both spinner adapters come from string array resources.
        mAdapterTextsize = ArrayAdapter.createFromResource(this, R.array.text_size_array, android.R.layout.simple_spinner_item);
        mAdapterTexttype = ArrayAdapter.createFromResource(this, R.array.text_type_array, android.R.layout.simple_spinner_item);
    }

    private void setOptionView() {
        mAdapterTextsize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerTextsize.setAdapter(mAdapterTextsize);
        // The text size spinner starts at its sixth entry; settingRotate may later replace this
        // with the retained position.
        mSpinnerTextsize.setSelection(5);
        mAdapterTexttype.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerTexttype.setAdapter(mAdapterTexttype);
        mTitlePhotobook.setHint(getString(R.string.makebasket_pageoverview_booktitle));
        mTitlePhotobook.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mTitlePhotobook.setImeOptions(EditorInfo.IME_ACTION_NONE);
        mTitlePhotobook.setText(mPhotobookTitle);
        mTitlePhotobook.setTextSize(mTitleSize);
        mTitlePhotobook.addTextChangedListener(textWatcher);
        mNextButton.setText(getString(R.string.common_button_next));
        mPreviewButton.setText(getString(R.string.common_button_preview));
    }

    private void setListener() {
        mSpinnerTextsize.setOnItemSelectedListener(setTextSizeListener);
        mSpinnerTexttype.setOnItemSelectedListener(setTextType);
        mNextButton.setOnClickListener(okButtonClickListener);
        mPreviewButton.setOnClickListener(previewButtonClickListener);
        mColorButton.setOnClickListener(colorPickerClickListener);
    }
    /**
     * Appends the plus button only when a larger product exists and the list has none yet, then
     * gives the list, cover type and that flag to a new adapter.
     */
    private void setupGridView() {
        mGridView = (GridView) findViewById(R.id.pageoverview_grid);

        boolean hasNext= getNextProduct() != null;
        if (hasNext)
            if (mImageList.indexOf("plus_btn") == -1) {
                mImageList.add("plus_btn");
                Log.e("dbg", "adding plus_btn");
            }

        mPageOverviewAdapter = new NLPageOverviewGridViewAdapter(this,
                R.layout.makebasket_page_overview_item, mImageList, getCoverType(), hasNext);

        mGridView.setAdapter(mPageOverviewAdapter);
    }

    // product with the smallest number of pages above the current one
    private Product getNextProduct() {
        int pages = ApplicationMgr.getInstance().getCurrentProduct().getRealPages();
        int index = -1;
        // Any larger product 10000 or more pages away is ignored. For example, at 20 pages with
        // candidates of 16, 28 and 24 pages, 24 wins; on equal distance the earlier product is
        // kept.
        int smallestDiff = 10000;
        for (int i=0; i<mProductList.size(); i++) {
            int newPages = mProductList.get(i).getRealPages();
            if (newPages > pages) {
                int diff = newPages - pages;
                if (smallestDiff > diff) {
                    index = i;
                    smallestDiff = diff;
                }
            }
        }

        return index != -1 ? mProductList.get(index) : null;
    }

    /**
     * Asks whether to move to the next larger product, filling the message with the added page
     * count and the new total, for example 4 and 24 when going from 20 to 24 pages.
     */
    private void changeNumberOfPages() {
        int pages = ApplicationMgr.getInstance().getCurrentProduct().getRealPages();
        // Without a next product the target count is 0.
        int nextPages = getNextProduct() != null ? getNextProduct().getRealPages() : 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.photobook_add_more_pages, nextPages - pages, nextPages));
        builder.setPositiveButton(getResources()
                .getString(R.string.common_button_ok), confirmAddMorePages);
        builder.setNegativeButton(getResources().getString(R.string.common_button_no), null);
        builder.create().show();
    }

    /**
     * Switches to the next product. The trailing plus button is replaced by one blank slot per
     * added page and then re-added at the end, so going from 20 to 24 pages adds four blanks. The
     * current images are appended to the next product's own list, and that product becomes
     * current. If no still larger product exists, the plus button is removed again and the adapter
     * is told it has none.
     */
    private DialogInterface.OnClickListener confirmAddMorePages = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            Product nextProduct = getNextProduct();
            Product currentProduct = ApplicationMgr.getInstance().getCurrentProduct();

            mImageList.remove(mImageList.size() - 1);
            for (int j=0; j<nextProduct.getRealPages() - currentProduct.getRealPages(); j++) {
                mImageList.add("");
            }
            mImageList.add("plus_btn");

            for (EcceImage img : currentProduct.getImages()) {
                nextProduct.getImages().add(img);
            }

            ApplicationMgr.getInstance().setCurrentProduct(nextProduct);
            mPageOverviewAdapter.setBackPosition();
            mPageOverviewAdapter.notifyDataSetChanged();

            if (getNextProduct() == null) {
                mImageList.remove(mImageList.size() - 1);
                mPageOverviewAdapter.setHasPlusButton(false);
                mPageOverviewAdapter.setBackPosition();
                mPageOverviewAdapter.notifyDataSetChanged();
            }
        }
    };

    private int getCoverType() {
        return ApplicationMgr.getInstance().getCurrentProduct().getCoverType();
    }

    /**
     * Restores the title colour, spinner positions, font and size after creation. While mTitleFont
     * is still empty the font falls back to DejaVuSans; otherwise the font spinner's choice is
     * used. The size comes from parsing the size spinner label.
     */
    private void settingRotate() {
        checkRetain();
        if (mRetainObject != null) {
            mTitlePhotobook.setTextColor(mRetainObject.getColor());
            mSpinnerTextsize.setSelection(mRetainObject.getTextSizePosition());
            mSpinnerTexttype.setSelection(mRetainObject.getTextTypePosition());
            if (mTitleFont.equals(""))
                mTitleFont = "DejaVuSans";
            else
                mTitleFont = mSpinnerTexttype.getSelectedItem().toString();
            int sizeFont = spilitTitleSize(mSpinnerTextsize.getSelectedItem().toString());
            mTitlePhotobook.setTextSize(sizeFont);
            if(mTextViewDisplay != null)
            {
                mTextViewDisplay.setTextSize(sizeFont);
            }
            setEditTextFont(mTitleFont);
        } else {
            mTitlePhotobook.setTextColor(DEFAULT_COLOR);
                if(mTitleFont.equals(""))
                    mTitleFont = "DejaVuSans";
            setEditTextFont(mTitleFont);
        }
    }

    /**
     * Fetches the cover title view from the adapter once. It stays null until the adapter has one,
     * so handlers call this again before touching it. On first success it copies the title, size
     * and retained colour into the view.
     */
    private void getCoverTextView(){
        if(mTextViewDisplay == null && mPageOverviewAdapter != null)
        {
            Log.w("pgv", "setting text view");
            mTextViewDisplay = mPageOverviewAdapter.getTextView();
            if(mTextViewDisplay != null)
            {
                mTextViewDisplay.setText(mPhotobookTitle);
                mTextViewDisplay.setTextSize(mTitleSize);
                // Reads the retained colour, so checkRetain must have run before this call.
                mTextViewDisplay.setTextColor(mRetainObject.getColor());
            }
        }
    }

    /**
     * Font names map to assets under fonts/ with a .ttf suffix, for example DejaVuSans becomes
     * fonts/DejaVuSans.ttf; the typeface comes through ApplicationMgr.getTypeface.
     */
    private void setEditTextFont(String title) {
        String fontName = title + ".ttf";
        String fontPath = "fonts/" + fontName;
        getCoverTextView();
        mTitlePhotobook.setTypeface(ApplicationMgr.getInstance().getTypeface(this, fontPath));
        if(mTextViewDisplay != null)
        {
            mTextViewDisplay.setTypeface(ApplicationMgr.getInstance().getTypeface(this, fontPath));
            mPageOverviewAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Counts product images with a non-empty file path; the Next button compares this count with
     * the page count.
     */
    private int getTotalCurrentImage() {
        int i = 0;
        for (EcceImage image : ApplicationMgr.getInstance().getCurrentProduct().getImages()) {
            if (image.getFilepath() != null && !image.getFilepath().equals(""))
                i++;
        }
        return i;
    }

    private int getTextSize() {
        return spilitTitleSize(mSpinnerTextsize.getSelectedItem().toString());
    }

// add title to photobook
    private boolean embbedText(String pathSourceFile, String pathDesFile, int width, int height) {
        try {
            // Stores the title text, font, size and hex colour on the current product before
            // drawing, so they are set even if drawing then fails.
            mPhotobookTitle = mTitlePhotobook.getText().toString().trim();
            mTitleFont = mSpinnerTexttype.getSelectedItem().toString();
            mTitleSize = spilitTitleSize(mSpinnerTextsize.getSelectedItem().toString());
            mTitleColor = Integer.toHexString(mRetainObject.getColor());
            ApplicationMgr.getInstance().getCurrentProduct().setTitleColor(mTitleColor);
            ApplicationMgr.getInstance().getCurrentProduct().setTitleContent(mPhotobookTitle);
            ApplicationMgr.getInstance().getCurrentProduct().setTitleFont(mTitleFont);
            ApplicationMgr.getInstance().getCurrentProduct().setTitleSize(mTitleSize);
            Bitmap stamp;

            Log.w("cover", "cover path is : file:///" + pathSourceFile);

            // With no target size, the image is decoded with a sample size computed from the
            // product's optimal size; otherwise the image loader scales it to the given width and
            // height.
            if (width == -1 && height == -1) {
                int inSampleSize = ImageUtils.calculateInSampleSizeBasedOnProductOptimalSize(ApplicationMgr.getInstance().getCurrentProduct(), pathSourceFile, false);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                stamp = BitmapFactory.decodeFile(pathSourceFile, options);
            } else {
                stamp = ImageLoader.getInstance().loadImageSync("file:///" + pathSourceFile, new ImageSize(width, height));
            }

            // IMPORTANT to do this step or the image will not be mutable
            Bitmap mutableStamp = ImageUtils.convertToMutable(stamp);
            // The source bitmap is recycled once its mutable copy exists.
            stamp.recycle();

            Canvas canvas = new Canvas(mutableStamp);

            int photoWidth = mutableStamp.getWidth();
            int photoHeight = mutableStamp.getHeight();

            DisplayMetrics outMetrics = new DisplayMetrics();
            ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetrics);
            // Text is scaled to the real image by the larger ratio of image size to grid cell
            // size, times screen density. At density 2 the cell is 300 px, so a 1200 by 900 image
            // gives ratio 4, zoom 8, padding 40 px and a wrap width of 1120 px. A title of size 20
            // is then drawn at 160 px.
            float photoRatioVsDefault = Math.max((float) photoWidth / Constants.PAGEOVERVIEW_IMAGE_WIDTH, (float) photoHeight / Constants.PAGEOVERVIEW_IMAGE_HEIGHT);
            float zoomSize = photoRatioVsDefault * outMetrics.density;
            int pageNumberPadding = (int) (5.0f * zoomSize);
            int maxTextWidth = (int) (photoWidth) - pageNumberPadding * 2;

            Log.w("titlu", "zoomSize: " + zoomSize);
            Log.w("titlu", "margin: " + pageNumberPadding);
            Log.w("titlu", "wrapLength: " + maxTextWidth);
            Log.w("titlu", "margin: " + pageNumberPadding);

            // Starts from the cover text view's paint, so mTextViewDisplay must be set; otherwise
            // the exception is caught below and false is returned.
            TextPaint paint = new TextPaint(mTextViewDisplay.getPaint());

            paint.setColor(mRetainObject.getColor());
            paint.setTextSize(mTitleSize * zoomSize);
            // The typeface is loaded directly from assets using the same fonts/<name>.ttf rule as
            // setEditTextFont.
            paint.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/" + mTitleFont + ".ttf"));

            TextPaint textPaint = new TextPaint();
            textPaint.set(paint);
            StaticLayout myStaticLayout = new StaticLayout(mPhotobookTitle, textPaint, maxTextWidth, Layout.Alignment.ALIGN_CENTER,
                    1.0f, 0.0f, false);

            canvas.save();
            // The wrapped text is centred within the padded width and its bottom is placed one
            // padding above the image bottom. It is clamped to the top when the text is taller
            // than the image.
            canvas.translate(pageNumberPadding, Math.max(0, photoHeight - myStaticLayout.getHeight() - pageNumberPadding)); //position on text top left corner
            myStaticLayout.draw(canvas);
            canvas.restore();

            FileUtils.writeBitmapToFile(pathDesFile, mutableStamp);
            mutableStamp.recycle();

            return true;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a page image whose filename is the last segment of the path.
     */
    private EcceImage createImage(String path, String role) {
        EcceImage imgObj = new EcceImage();
        imgObj.setFilepath(path);
        imgObj.setFilename(new File(path).getName());
        imgObj.setRole(role);
        return imgObj;
    }

    /**
     * Drops the last two characters of a size label and parses the rest, so a label like "20pt"
     * gives 20. Any parse failure, including a label shorter than two characters, yields 8.
     */
    private int spilitTitleSize(String titleSize) {
        int titleSizeInt;
        try {
            titleSizeInt = Integer.parseInt(titleSize.substring(0, titleSize.length() - 2));
        } catch (Exception e) {
            titleSizeInt = 8;
        }
        return titleSizeInt;
    }

    /**
     * Hides the keyboard using the title field's window token; the spinner handlers call this when
     * a choice is made.
     */
    private void HideVirtualKeyboard() {
        EditText mText = (EditText) findViewById(R.id.makebasket_page_overview_front_cover_title);
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(mText.getWindowToken(), 0);
    }

    /**
     * Mirrors the title field into the cover preview. mPhotobookTitle is updated only once the
     * cover view is known.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Tries to fetch the cover view before each edit, since it may not have existed at
            // creation.
            getCoverTextView();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mTextViewDisplay != null) {
                mTextViewDisplay.setText(mTitlePhotobook.getText().toString());
                mPhotobookTitle = mTitlePhotobook.getText().toString();
                mTextViewDisplay.setVisibility(View.VISIBLE);
                mPageOverviewAdapter.notifyDataSetChanged();
                Log.d("pageoverview", "text is: " + mPhotobookTitle);
            }
        }
    };


// next button: builds the product images and opens the basket
    private View.OnClickListener okButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)  {
            // This is the product's live list; it is cleared and refilled in place below.
            ArrayList<EcceImage> images = ApplicationMgr.getInstance().getCurrentProduct().getImages();

            int totalImages = getTotalCurrentImage();
            mPageOverviewAdapter.notifyDataSetChanged();

            int realPages = ApplicationMgr.getInstance().getCurrentProduct().getRealPages();

            // Proceeds only when at least as many images have paths as the product has pages;
            // otherwise an alert names the required count.
            if (totalImages >= realPages) {
                ArrayList<String> uiImages = new ArrayList<String>(mImageList);
                images.clear();
                // drop the empty placeholders around the front cover
                uiImages.remove(0);
                // After the first removal the list has shifted, so index 1 is now the spacer that
                // followed the cover. uiImages then starts with the cover, followed by the pages.
                uiImages.remove(1);

                // The plus button entry is dropped so it is never treated as a page.
                if (mPageOverviewAdapter.hasPlusButton()) {
                    Log.e("dbg", "removing last page. WHYYY?");
                    uiImages.remove(uiImages.size() - 1);
                }

                for (int i=0; i<uiImages.size(); i++) {
                    Log.w("dbg", i + ": " + uiImages.get(i));
                }

                // With a title, the cover is written to a fresh unique path and the untitled image
                // is kept as the original path. Without a title, both point at the cover image.
                String coverPage = !mTitlePhotobook.getText().toString().trim().isEmpty() ? FileUtils.getUniqueFilePath(ApplicationMgr.getInstance().getCurrentProduct().getProductId()) : uiImages.get(0);
                EcceImage coverImage = new EcceImage();
                coverImage.setFilepath(coverPage);
                coverImage.setOriginalFilepath(uiImages.get(0));
                coverImage.setFilename((new File(coverPage)).getName());
                coverImage.setRole("cover_front");

                boolean hasError = false;

                if (!mTitlePhotobook.getText().toString().trim().isEmpty()) {
                    // Width and height of -1 make embbedText decode with the product's sample
                    // size.
                    if (!embbedText(uiImages.get(0), coverPage, -1, -1)) {
                        hasError = true;
                        Utils.showLowMemoryDialog(PageOverViewScreenPhone.this, null);
                    }
                }

                images.add(0, coverImage);
                int current = 1;

                // Adds each non-empty page after the cover as insertpage_1, insertpage_2 and so
                // on, skipping blanks without counting them. The loop stops when the counter
                // reaches the list size, less one when the product has a back cover. With cover,
                // a, b, c, d and a back cover, a, b and c become insert pages, the loop stops at
                // 4, and d is added below as cover_back.
                for (int k = 0; k < uiImages.size(); k++) {
                    String img = uiImages.get(k);
                    if (img != null && !img.isEmpty()) {
                        if (k != 0) {
                            images.add(createImage(img, "insertpage_" + current));
                            current += 1;
                        }
                        if (current == uiImages.size() - (NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct()) ? 1 : 0)) {
                            break;
                        }
                    }
                }

                if (NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct())) {
                    images.add(createImage(uiImages.get(uiImages.size() - 1), "cover_back"));
                }

                for (int i=0; i<images.size(); i++) {
                    Log.e("ecce", i + ": " +images.get(i).getFilename() + " -- " + images.get(i).getRole());
                }

                // Images are stored even when drawing the title failed; only the move to the
                // basket is skipped.
                ApplicationMgr.getInstance().getCurrentProduct().setImages(images);

                if (hasError)
                    return;

                Intent intent  = new Intent(getApplicationContext(), BasketScreen.basketScreenForContext(PageOverViewScreenPhone.this));
                intent.putExtra("categoriesNum", 113);
                startActivityForResult(intent, 0);
            } else {
                Utils.showAlert(getString(R.string.makebasket_pageoverview_alertbeforenumber) + " " + realPages + " " + getString(R.string.makebasket_pageoverview_alertafternumber),
                        getApplicationContext(), PageOverViewScreenPhone.this);
            }
        }
    };

    // preview button: draws the title on the cover and opens the flip book
    private View.OnClickListener previewButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The size of the first grid image, or -1 by -1, decides how embbedText decodes.
            ImageSize sizes = findSizesForPreview();
            int width = sizes.getWidth();
            int height = sizes.getHeight();

            Product p = ApplicationMgr.getInstance().getCurrentProduct();
            String frontCover = "";

            // With no cover file path, the flip book receives an empty cover path.
            if (p.getImages().get(0).getFilepath() != null && !p.getImages().get(0).getFilepath().isEmpty()) {
                if (!mTitlePhotobook.getText().toString().trim().isEmpty()) {
                    frontCover = FileUtils.getUniqueFilePath(p.getProductId());
                    boolean canContinue = true;

                    // Prefers the grid's cover slot and falls back to the product's cover when the
                    // grid list has fewer than two entries.
                    String image = (mImageList == null || mImageList.isEmpty() || mImageList.size() < 2) ? p.getImages().get(0).getFilepath() : mImageList.get(1);

                    if (image != null && !image.isEmpty()) {
                        if (!embbedText(image, frontCover, width, height)) {
                            canContinue = false;
                        }
                    } else {
                        canContinue = false;
                    }

                    if (!canContinue) {
                        Utils.showLowMemoryDialog(PageOverViewScreenPhone.this, null);
                        return;
                    }
                } else {
                    frontCover = p.getImages().get(0).getFilepath();
                }
            }

            Intent intent = new Intent(PageOverViewScreenPhone.this, FlipBookActivity.class);

            Log.w("coverPage", frontCover);

            intent.putExtra("coverPage", frontCover);

            startActivity(intent);
        }
    };

    /**
     * Handler for the plus button; it offers the next larger product.
     */
    public View.OnClickListener mPlusButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeNumberOfPages();
        }
    };

    /**
     * Font spinner: applies the chosen font to the title field and cover and records its name. A
     * failure while doing so is ignored and leaves mTitleFont unchanged.
     */
    private AdapterView.OnItemSelectedListener setTextType = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            HideVirtualKeyboard();

            try {
                String type = mSpinnerTexttype.getAdapter().getItem(position).toString();
                setEditTextFont(type);
                mTitleFont = type;
            } catch (Exception e) {}

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Size spinner: the title field keeps a fixed size of 16, while the chosen size goes to
     * mTitleSize and the cover preview.
     */
    private AdapterView.OnItemSelectedListener setTextSizeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            HideVirtualKeyboard();
            getCoverTextView();
            String sizeFont = ((Spinner) findViewById(
                    R.id.makebasket_page_overview_fontsize)).getAdapter()
                    .getItem(position).toString();
            int titleSize = spilitTitleSize(sizeFont);
            mTitleSize = titleSize;
            mTitlePhotobook.setTextSize(16);
            if(mTextViewDisplay != null)
            {
                mTextViewDisplay.setTextSize(titleSize);
                mPageOverviewAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Live colour changes from the picker update the retained colour, the hex string, the title
     * field and the cover preview.
     */
    private ColorPickerDialog.OnColorChangedListener colorChangeListener = new ColorPickerDialog.OnColorChangedListener() {

        @Override
        public void colorChanged(int color) {
            mRetainObject.setColor(color);
            mTitleColor = Integer.toHexString(mRetainObject.getColor());
            mTitlePhotobook.setTextColor(mRetainObject.getColor());
            if(mTextViewDisplay != null)
            {
                mTextViewDisplay.setTextColor(mRetainObject.getColor());
            }
            mPageOverviewAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Builds the colour picker starting from the title field's colour and pads it with the
     * density-scaled padding set in onCreate. The dialog is kept in the retain object, and its OK
     * button only closes it.
     */
    private View.OnClickListener colorPickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ColorPickerView colorPickerView = new ColorPickerView(getApplicationContext(), colorChangeListener, mTitlePhotobook.getCurrentTextColor(), PageOverViewScreenPhone.this);
            AlertDialog.Builder builder = new AlertDialog.Builder(PageOverViewScreenPhone.this);
            RelativeLayout relLayout = new RelativeLayout(getApplicationContext());
            relLayout.setPadding(20, Constants.PADDING_TYPE_2, 20, Constants.PADDING_TYPE_2);
            RelativeLayout.LayoutParams colorParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            colorParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relLayout.setLayoutParams(colorParam);
            relLayout.addView(colorPickerView);
            builder.setView(relLayout);
            builder.setPositiveButton(getString(R.string.common_button_ok),
                    null);
            mRetainObject.setColorPickerDialog(builder.create());
            mRetainObject.getColorPickerDialog().show();
        }
    };

    /**
     * Lazily sets mRetainObject, first from the instance kept across a configuration change and
     * otherwise as a new object. It acts only while the field is null, so the reset in
     * showLoseWorkDialog makes the next call fetch or create it again.
     */
    private void checkRetain() {
        if (mRetainObject == null) {
            mRetainObject = (RetainObject) getLastNonConfigurationInstance();
            if (mRetainObject == null) {
                Log.e("pageoverview", "mretain is created");
                mRetainObject = new RetainObject();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back shows the same lose-work confirmation as the header.
        showLoseWorkDialog();
    }

    // drag and drop
    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {

        // Only drops act; other drag events are accepted and ignored. The target is the grid
        // position of the dropped-on view's parent.
        if (dragEvent.getAction() == DragEvent.ACTION_DROP) {

            // skip the empty places beside the front cover
            int position  = mGridView.getPositionForView((View)view.getParent());

            if (position == 0 || position == 2) {
                return true;
            }

            // The drag's clip text holds the source grid position; if it cannot be parsed, the
            // source becomes -1.
            ClipData data = dragEvent.getClipData();
            ClipData.Item item = data.getItemAt(0);

            int fromIndex;
            try {
                fromIndex = Integer.parseInt(item.getText().toString());
            } catch (Exception e) {
                fromIndex = -1;
                e.printStackTrace();
            }

            if (fromIndex == position)
                return true;

            // switch the items
            String fromItem = mImageList.get(fromIndex);
            String toItem = mImageList.get(position);
            mImageList.set(fromIndex, toItem);
            mImageList.set(position, fromItem);

            // map grid positions to product image indexes
            if (fromIndex == 1)
                fromIndex = 0;
            if (position == 1)
                position = 0;

            // Pages sit two slots further on in the grid than in the product list: grid 1 is
            // product 0 and grid 3 is product 1, so grid 5 maps to 3.
            if (fromIndex > 2)
                fromIndex -= 2;
            if (position > 2)
                position -= 2;


            EcceImage fromImage = null;
            EcceImage toImage = null;

            Log.e("images", "------before------");
            for (int i=0; i<ApplicationMgr.getInstance().getCurrentProduct().getImages().size(); i++) {
                Log.e("images", i + ": " + ApplicationMgr.getInstance().getCurrentProduct().getImages().get(i).getFilepath());
            }

            Log.w("images", "switching " + fromIndex + " and " + position);

            fromImage = ApplicationMgr.getInstance().getCurrentProduct().getImages().get(fromIndex);
            // A target past the end of the product list reads as null, and that null is then
            // stored in the source slot.
            toImage = position < ApplicationMgr.getInstance().getCurrentProduct().getImages().size() ?
                    ApplicationMgr.getInstance().getCurrentProduct().getImages().get(position) :
                    null;

            ApplicationMgr.getInstance().getCurrentProduct().getImages().set(fromIndex, toImage);
            ApplicationMgr.getInstance().getCurrentProduct().getImages().set(position, fromImage);

            Log.e("images", "------after------");
            for (int i=0; i<ApplicationMgr.getInstance().getCurrentProduct().getImages().size(); i++) {
                Log.e("images", i + ": " + ApplicationMgr.getInstance().getCurrentProduct().getImages().get(i).getFilepath());
            }

            // Both the grid list and the product list have been swapped before the grid refreshes.
            mPageOverviewAdapter.notifyDataSetChanged();

        }

        return true;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 103, reopens the chooser once the first two permission results are granted.
        if (requestCode == 103 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            showDialog(PAGE_OVER_VIEW_DIALOG_ID);
        }
    }
}
