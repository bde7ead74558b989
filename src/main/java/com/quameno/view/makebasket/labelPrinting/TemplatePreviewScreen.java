package com.quameno.view.makebasket.labelPrinting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.capricorn.ArcLayout;
import com.capricorn.ArcMenu;
import com.quameno.application.ApplicationMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.Utils;
import com.quameno.util.XmlUtils;
import com.quameno.view.BaseScreen;
import com.quameno.view.customview.TemplateTextView;
import com.quameno.view.makebasket.basket.BasketScreenPhone;
import com.quameno.view.makebasket.basket.BasketScreenTablet;
import com.quameno.view.makebasket.labelPrinting.color_picker.ColorPickerDialog;
import com.quameno.view.makebasket.productdetail.selectImage.SelectImageScreen;
import com.ephoto.photonew.R;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Receives button clicks through onClick, dispatched by view id, and colour choices from
 * ColorPickerDialog through onclickColor.
 */
public class TemplatePreviewScreen extends BaseScreen implements View.OnClickListener,
        ColorPickerDialog.onClickColorPicker {

    /**
     * Request code for the image editor launched by openAdobeEditScreen; onActivityResult routes
     * results with this code to handleAviaryResult.
     */
    private static final int AVIARY_REQUEST_CODE = 1;

    /**
     * Display size in pixels, filled by getDeviceWidthHeight at the start of onCreate.
     */
    int deviceHeight = 0, deviceWidth = 0;
    /**
     * Overlay added to the content frame by showWaitForSelectionUI and removed by
     * hideWaitForSelectionUI when its fade-out ends; each show creates a new one and replaces this
     * reference.
     */
    private RelativeLayout overlayContainer;
    /**
     * Assigned a plain TextView in setTemplateImageView; the text views placed on the template are
     * locals of createTextView, not this field.
     */
    TextView edtText;

    private LinearLayout template_preview_font_iv, template_preview_font_size_iv;
    private ImageView template_preview_bold_iv, template_preview_italic_iv, template_preview_underline_iv;
    private ImageView template_preview_left_align_iv, template_preview_center_align_iv, template_preview_right_align_iv;
    private ImageView template_preview_edit_iv;
    private ImageView template_preview_color_iv;
    private HorizontalScrollView template_preview_hrscroll;
    private RelativeLayout control_buttons_container, template_preview_layout_to_render, parent;
    /**
     * The selected text view on screen and its partner in the alias tree, set by the two click
     * handlers in createTextView. They are null until a text is tapped, and the style, colour and
     * edit actions dereference them.
     */
    private TemplateTextView mTempTextView, mTempTextViewAlias;
    private TextView template_preview_font_size_tv, template_preview_font_name_tv;

    /**
     * Arc menu used on phones; on tablets it is hidden and the bottom bar buttons stay where they
     * are.
     */
    private ArcMenu mArcMenu;

    /**
     * Photo view of the box being acted on and its alias partner; every box tap replaces them with
     * the views looked up by the box index.
     */
    private PhotoView picked_imgview, picked_imgview_alias;
    private RelativeLayout template_preview_layout, template_preview_layout_alias;
    private RelativeLayout.LayoutParams boxImageLayoutParams, boxImageLayoutParamsAlias;
    /**
     * Grey placeholder layouts of the selected box in both trees, looked up by the placeholder id
     * stored in BoxData.
     */
    private LinearLayout box_imageview, box_imageview_alias;
    /**
     * Output file URI handed to the camera in onItemClick and read back when the capture result
     * arrives.
     */
    private Uri imageUri;
    /**
     * Output URI for the next image-editor run; a new timestamped name is made before each run, so
     * earlier results stay on disk.
     */
    private String outputURI;
    private PermissionHelper permissionHelper;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0;
    /**
     * Decoded bitmap of the box being acted on. rotateImage always rotates from this bitmap, and
     * each BoxData keeps its own copy through setSourceBitmap, which onClickImage reloads before a
     * rotation.
     */
    private Bitmap sourceImage;
    AlertDialog.Builder builder;
    private int code;
    private ImageView imgTemplateBackground;

    /**
     * Product id from the launching intent, passed to FileUtils.getUniqueFilePath when the export
     * file is named.
     */
    private int product_id;
    /**
     * On-screen height of the template in pixels; template_width is its width. With
     * img_width_original and img_height_original they map template coordinates to the screen.
     */
    private float containerHeight;

    /**
     * Style state of the selected text, synced from its typeface when it is tapped and toggled by
     * the style buttons. isSpecialEffect is set while an effect action is pending and cleared
     * after the next box tap.
     */
    private boolean isBold, isItalic, isUnderLine, isSpecialEffect;
    private boolean isBlocked;
    /**
     * Offset between the style bar's y and the finger's raw y at touch-down, so a drag keeps the
     * bar at the same point under the finger.
     */
    float dY;
    /**
     * Accumulates paragraph text for the text element being parsed; parsePreviewXml clears it when
     * a fontname tag closes.
     */
    private String title = "";
    /**
     * Text blocks and photo boxes read from the template XML. BoxData coordinates start in
     * template units and setTemplateImageView overwrites them with screen pixels. List indices
     * double as view ids.
     */
    private ArrayList<TextViewData> m_textViewDataList;
    private ArrayList<BoxData> m_boxDataList = new ArrayList<BoxData>();


    /**
     * Template image size in its own units, from the XML size tag; it is the denominator of every
     * template-to-screen mapping. The box_* fields are scratch values reused for each box.
     */
    private float img_height_original, box_height;
    private float img_width_original, box_width;
    private float img_x_pos, box_x_pos;
    private float img_y_pos, box_y_pos;
    /**
     * Size from the image element's sizeOrigin tag; refreshCropQualityIndex logs its aspect ratio.
     */
    private float output_img_width, output_img_height;
    /**
     * image_file is the background file name inside the unzipped template folder. imgPath is the
     * last picked photo path, also rated by refreshCropQualityIndex. imgPathInterrmidiate is the
     * file the next effect edit starts from.
     */
    private String image_file, imgPath, imgPathInterrmidiate;

    /**
     * Font state of the selected text. fontPath names the asset file passed to
     * TemplateTextView.setType, and fontDefaultTypeface is the face loaded from that file; its own
     * bold or italic style keeps the matching button on.
     */
    private int fontSize;
    private String fontName = "";
    private String fontPath = "";
    private Typeface fontDefaultTypeface;
    private List<Typeface> fontDefaultTypefaceList;

    /**
     * maxLeft to maxBottom hold the pan limits from setScrollLimits. selectedImageID is a box
     * index, selectedBoxID that box's placeholder id and selectedEdittextID a text index.
     * txtViewPosition counts end tags inside text elements while parsing.
     */
    private int maxRight, maxLeft, maxTop, maxBottom, selectedImageID, selectedBoxID, selectedEdittextID, txtViewPosition = 0;

    /**
     * Parallel lists filled by setFontArray: the same index gives a font's display name, its asset
     * path and, in fontDefaultTypefaceList, its loaded typeface.
     */
    private List<String> m_fontPaths, m_fontNames;

    /**
     * Pending photo action applied by the next box tap: 0 none, 1 edit with effects, 2 remove
     * effects, IMAGEDELETE or ROTATEIMAGE.
     */
    private int mWaitForImageSelection = 0;
    /**
     * Last chosen alignment, read only to restore the alignment buttons' selection when the edit
     * dialog opens.
     */
    private String allignment = "";
    private int maxX = 0;
    private int maxY = 0;
    /**
     * Category number from the launching intent; passed on to the basket screen and checked in
     * positionArcMenu and goToBasketScreen.
     */
    private int mCategoryNumber;


    /**
     * True once the parser has seen any box element. When it is set, every box must hold a photo
     * before Next exports.
     */
    private boolean isImageAvailable = false;
    private boolean isRunTimePermissionApproved;

    /**
     * Image loader options for the background and for restoring photos; createFinalImage replaces
     * them with an ARGB_8888 set.
     */
    private DisplayImageOptions options;


    /**
     * Mode values for mWaitForImageSelection, kept apart from the effect modes 1 and 2.
     */
    private final int IMAGEDELETE = 100;
    private final int ROTATEIMAGE = 101;
    /**
     * Loader listener whose only action is to reset the zoom of picked_imgview once a load
     * completes.
     */
    ImageLoadingListener listener = new ImageLoadingListener() {


        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            setupZoom(picked_imgview);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };


    /**
     * Id given to both background image views; viewToBitmap looks up the alias one by the same
     * literal value.
     */
    private static final int TEMPLATE_IMAGEVIEW_ID = 1232456454;

    /**
     * Template background image file. The image loader reads it for the screen, and export decodes
     * it at full size.
     */
    File zipFile;
    /**
     * templateHeightRatio and templateWidthRatio are product pixels per screen pixel. For example,
     * a 1200 by 1800 product shown 866.7 by 1300 gives 1800 / 1300 = 1.385 for both. They scale
     * decode targets and alias text sizes.
     */
    private float template_width = 0, templateHeightRatio = 0, templateWidthRatio = 0;
    /**
     * True when the template is neither taller than wide nor, on a tablet, square after rounding.
     * It selects the sizing branch and the text top offsets.
     */
    private boolean isLandscape;
    /**
     * Rotation step of the selected photo: 0, 90, 180 or 270. rotateImage cycles it, and
     * refreshCropQualityIndex reads it to swap the box sides.
     */
    private int angle = 0;

    /**
     * Height of the control bar, measured once in onCreate and subtracted from the template area.
     */
    private int bottomViewHeight;

    /**
     * Movement mode set by setHowImageWillBeMoved: 2 when the aspects differ by less than 0.5,
     * otherwise 1 or 0.
     */
    public int mHowImageWillBeMoved;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Utils.setLocale(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        setShopingCardShow(false);


        isImageAvailable = false;
        mainView = inflater.inflate(R.layout.template_preview_screen, (ViewGroup) findViewById(R.id.template_preview_layout));
        super.onCreate(savedInstanceState);

        getDeviceWidthHeight();

        m_textViewDataList = new ArrayList<>();

        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        permissionHelper = new PermissionHelper(this);

        // file_path is the template XML and unzip_file_path the folder holding its background
        // image. A missing XML path throws inside the try below, where it is only logged, leaving
        // the box and text lists empty.
        String templateXmlFilePath = getIntent().getStringExtra("file_path");
        String templateImagePath = getIntent().getStringExtra("unzip_file_path");

        product_id = getIntent().getIntExtra("product_id", 0);
        // getExtras() is dereferenced directly, so the launching intent must carry extras.
        mCategoryNumber = getIntent().getExtras().getInt("categoriesNum");

        // First output file for the image editor; onClickImage makes a fresh one before each edit.
        outputURI = "file:///sdcard/creative/" + System.currentTimeMillis() + "_" + "adobe" + ".jpg";
        try {
            // Creates the output folder for edited images. mkdir creates only the last path level,
            // and its result is not checked.
            File file = new File("/sdcard/creative/");
            if (!file.exists()) {
                file.mkdir();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The XML is parsed before the views are wired, because the layout listeners below size
        // everything from the parsed template dimensions.
        InputStream inputStream = null;
        try {
            File templateXmlFile = new File(templateXmlFilePath);
            inputStream = new FileInputStream(templateXmlFile);
            parsePreviewXml(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        Log.i("box_data==", box_x_pos + "," + box_y_pos + "," + box_width + "," + box_height);
        Log.i("img_data==", img_x_pos + "," + img_y_pos + "," + img_width_original + "," + img_height_original);


        // These initial picked views come from the layout; box taps later replace them with the
        // generated PhotoViews.
        picked_imgview = (PhotoView) findViewById(R.id.picked_imgview);
        picked_imgview_alias = (PhotoView) findViewById(R.id.picked_imgview_alias);

        // The font lists must exist before createTextView runs, since it matches each text's font
        // name against them.
        setFontArray();

        template_preview_hrscroll = (HorizontalScrollView) findViewById(R.id.template_preview_hrscroll);
        template_preview_edit_iv = (ImageView) findViewById(R.id.template_preview_edit_iv);
        template_preview_bold_iv = (ImageView) findViewById(R.id.template_preview_bold_iv);
        template_preview_italic_iv = (ImageView) findViewById(R.id.template_preview_italic_iv);
        template_preview_underline_iv = (ImageView) findViewById(R.id.template_preview_underline_iv);
        template_preview_left_align_iv = (ImageView) findViewById(R.id.template_preview_left_align_iv);
        template_preview_center_align_iv = (ImageView) findViewById(R.id.template_preview_center_align_iv);
        template_preview_right_align_iv = (ImageView) findViewById(R.id.template_preview_right_align_iv);
        template_preview_font_iv = (LinearLayout) findViewById(R.id.template_preview_font_iv);
        template_preview_font_size_iv = (LinearLayout) findViewById(R.id.template_preview_font_size_iv);
        control_buttons_container = (RelativeLayout) findViewById(R.id.control_buttons_container);
        template_preview_color_iv = (ImageView) findViewById(R.id.template_preview_color_iv);

        template_preview_layout_to_render = (RelativeLayout) findViewById(R.id.template_preview_layout_to_render);

        imgTemplateBackground = (ImageView) findViewById(R.id.imgTemplateBackground);
        parent = (RelativeLayout) findViewById(R.id.parent);

        template_preview_hrscroll.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                isBlocked = true;
                return true;
            }
        });


        // Lets the style bar be dragged vertically. A move counts only once the finger is more
        // than MIN_DISTANCE_Y pixels from its touch-down point; shorter moves return false, so the
        // horizontal scroll still gets them.
        template_preview_hrscroll.setOnTouchListener(new View.OnTouchListener() {
            private float downY;
            private float upY;

            // Default minimum distance in order to detect it as a swipe
            static final int MIN_DISTANCE_Y = 100;


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downY = event.getY();
                        // Offset from the finger to the bar's top, reused by every following move.
                        dY = v.getY() - event.getRawY();
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        upY = event.getY();
                        if (Math.abs(downY - upY) > MIN_DISTANCE_Y) {
                            // A duration of 0 makes the bar follow the finger without animation
                            // lag.
                            v.animate().y(event.getRawY() + dY).setDuration(0).start();
                            return true;
                        }
                        return false;
                    }
                    default:
                        return false;
                }
            }
        });


        template_preview_font_size_tv = (TextView) findViewById(R.id.template_preview_font_size_tv);
        template_preview_font_name_tv = (TextView) findViewById(R.id.template_preview_font_name_tv);

        mArcMenu = (ArcMenu) findViewById(R.id.arc_menu);

        template_preview_layout = (RelativeLayout) findViewById(R.id.template_preview_layout);
        template_preview_layout_alias = (RelativeLayout) findViewById(R.id.template_preview_layout_alias);
        template_preview_layout.setOnClickListener(this);

        template_preview_edit_iv.setOnClickListener(this);
        template_preview_bold_iv.setOnClickListener(this);
        template_preview_italic_iv.setOnClickListener(this);
        template_preview_underline_iv.setOnClickListener(this);
        template_preview_left_align_iv.setOnClickListener(this);
        template_preview_center_align_iv.setOnClickListener(this);
        template_preview_right_align_iv.setOnClickListener(this);
        template_preview_font_iv.setOnClickListener(this);
        template_preview_font_size_iv.setOnClickListener(this);
        template_preview_color_iv.setOnClickListener(this);

        picked_imgview.setOnClickListener(this);

        parent.setOnClickListener(this);

        // Two nested one-shot layout listeners: the control bar height must be known before the
        // template area can be split, and both are needed before setTemplateImageView runs.
        control_buttons_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so the sizing runs only on the first layout.
                control_buttons_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                bottomViewHeight = control_buttons_container.getHeight();

                template_preview_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        template_preview_layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Portrait templates, and square ones on tablets, take the area above the
                        // control bar as their height. Square means 1.0 after rounding to one
                        // decimal; for example, 1000 by 980 gives 1.02, which rounds to 1.0. Wider
                        // templates leave containerHeight at 0 here and get it from the screen
                        // width in setTemplateImageView.
                        if (img_height_original > img_width_original) {
                            containerHeight = template_preview_layout.getHeight() - bottomViewHeight;
                        } else if (Utils.isTablet(TemplatePreviewScreen.this) &&
                                (Math.round((img_width_original / img_height_original) * 10) / 10f) == 1.0f) {
                            containerHeight = template_preview_layout.getHeight() - bottomViewHeight;
                        }

                        // The alias tree is sized to the product's optimal pixels, so drawing it
                        // later yields output at that resolution.
                        FrameLayout.LayoutParams relativeParams2 = (FrameLayout.LayoutParams) template_preview_layout_alias.getLayoutParams();
                        relativeParams2.height = ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight();
                        relativeParams2.width = ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth();
                        template_preview_layout_alias.setLayoutParams(relativeParams2);
                        setTemplateImageView(templateImagePath);
                    }
                });

            }
        });


    }

    /**
     * Sizes the on-screen template to the measured area, adds a placeholder and a photo view for
     * every box to both trees, hooks up the arc menu or bottom buttons, adds the backgrounds and
     * finally creates the text views. Each BoxData is rewritten from template units to screen
     * pixels here, so this must run only once per screen.
     */
    private void setTemplateImageView(String templateImagePath) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;


        // One background view per tree; both carry TEMPLATE_IMAGEVIEW_ID so export can find the
        // alias one.
        final ImageView img_bg = new ImageView(TemplatePreviewScreen.this);
        final ImageView img_bg_alias = new ImageView(TemplatePreviewScreen.this);

        img_bg.setId(TEMPLATE_IMAGEVIEW_ID);
        img_bg_alias.setId(TEMPLATE_IMAGEVIEW_ID);

        // Aspect ratio rounded to one decimal; for example, 1200 / 1800 = 0.667 gives 0.7.
        float outputImageRatio = Math.round((img_width_original / img_height_original) * 10) / 10f;

        // Portrait example: containerHeight 1300 and a 1200 by 1800 product give template_width =
        // 1300 * 1200 / 1800 = 866.7.
        if (img_height_original > img_width_original) {
            template_width = containerHeight * ((float) ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth() / (float) ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight());
            isLandscape = false;
        } else if (outputImageRatio == 1.0 && Utils.isTablet(this)){
            template_width = containerHeight * ((float) ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth() / (float) ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight());
            isLandscape = false;
        } else {
            // Landscape: the width fills the screen and the height follows the product aspect; for
            // example, 1080 wide with an 1800 by 1200 product gives 720. The on-screen layout is
            // re-centred with wrap_content height.
            isLandscape = true;
            RelativeLayout.LayoutParams relativeParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
            template_preview_layout.setLayoutParams(relativeParams1);


            // The alias stays at the product's pixel size: viewToBitmap lays it out by these params.
            FrameLayout.LayoutParams relativeParams2 = new FrameLayout.LayoutParams(ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth(), ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight());
            template_preview_layout_alias.setLayoutParams(relativeParams2);


            template_width = width;
            containerHeight = template_width * ((float) ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight() / (float) ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth());
        }
        // A template larger than the screen, or than the height left by the control bar (above and
        // below a centred landscape template), is scaled down to fit.
        float maxHeight = template_preview_layout.getHeight() - (isLandscape ? 2 : 1) * bottomViewHeight;
        if (template_width > width || containerHeight > maxHeight) {
            // Example: a 1300 high area and a 2000 by 1800 product give a 1444.4 wide template on
            // a 1080 wide screen. fit = min(1080 / 1444.4, 1300 / 1300) = 0.748, so the template
            // shrinks to 1080 by 972 and keeps its aspect.
            float fit = Math.min(width / template_width, maxHeight / containerHeight);
            template_width *= fit;
            containerHeight *= fit;
        }

        // Screen params use the fitted size and alias params use the product size; every later
        // mapping divides by one of these two pairs.
        final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int) template_width, (int) containerHeight);
        final RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth(), ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight());

        // Computed after fitting, so they relate the final on-screen size to product pixels.
        templateHeightRatio = (ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight() / containerHeight);
        templateWidthRatio = (ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth() / template_width);


        img_bg.setLayoutParams(relativeParams);
        img_bg_alias.setLayoutParams(relativeParams2);
        // FIT_XY stretches each background to exactly fill its tree, matching how boxes are placed
        // by proportion of the template.
        img_bg_alias.setScaleType(ScaleType.FIT_XY);

        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheInMemory(true)
                .build();

        // The background file name comes from the file_name tag of the XML's image element.
        zipFile = new File(templateImagePath, image_file);
        ImageLoader.getInstance().displayImage(Uri.fromFile(zipFile).toString(), img_bg, options);

        // The alias background stays transparent while editing; viewToBitmap fills it with the
        // full-size background only for the capture.
        img_bg_alias.setImageResource(android.R.color.transparent);

        edtText = new TextView(TemplatePreviewScreen.this);
        img_bg.setLayoutParams(relativeParams);
        img_bg.setScaleType(ScaleType.FIT_XY);


        // Boxes are sorted by layerposition, so higher layers are added later and draw above lower
        // ones. Sorting happens before ids are assigned, so list index, view id and layer order
        // agree.
        Collections.sort(m_boxDataList, new Comparator<BoxData>() {
            @Override
            public int compare(BoxData boxData, BoxData t1) {
                return boxData.getLayerposition() - t1.getLayerposition();
            }
        });

        for (int i = 0; i < m_boxDataList.size(); i++) {
            box_width = m_boxDataList.get(i).getWidth();
            box_height = m_boxDataList.get(i).getHeight();
            box_x_pos = m_boxDataList.get(i).getXpos();
            box_y_pos = m_boxDataList.get(i).getYpos();

            // A box wider than the template is clamped to the template width; its height is not
            // clamped.
            if (box_width > img_width_original) {
                box_width = img_width_original;
            }

            final PhotoView boxImageView = new PhotoView(TemplatePreviewScreen.this);
            final PhotoView boxImageViewAlias = new PhotoView(TemplatePreviewScreen.this);

            // Template units to screen pixels. With a 1200 by 1800 template shown at 866.7 by
            // 1300, a 600 by 900 box becomes 433.3 by 650.
            box_width = template_width * (box_width / img_width_original);
            box_height = containerHeight * (box_height / img_height_original);
            boxImageLayoutParams = new RelativeLayout.LayoutParams((int) (box_width), (int) (box_height));

            // Alias size is product pixels times the box's share of the screen template: 1200 /
            // (866.7 / 433.3) = 600 and 1800 / (1300 / 650) = 900.
            boxImageLayoutParamsAlias = new RelativeLayout.LayoutParams(
                    (int) (ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth() / (float) (template_width / box_width)),
                    (int) (ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight() / (float) (containerHeight / box_height)));

            float currentXPos = m_boxDataList.get(i).getXpos();
            float currentYPos = m_boxDataList.get(i).getYpos();

            // Reads the original position from the list, because box_x_pos and box_y_pos were
            // overwritten above. A box at x 300 maps to 866.7 * 300 / 1200 = 216.7 on screen.
            box_x_pos = template_width * (currentXPos / img_width_original);
            box_y_pos = containerHeight * (currentYPos / img_height_original);

            // From here on BoxData holds screen pixels; onActivityResult, hideEffect and
            // createFinalImage read these values.
            m_boxDataList.get(i).setWidth(box_width);
            m_boxDataList.get(i).setHeight(box_height);
            m_boxDataList.get(i).setXpos(box_x_pos);
            m_boxDataList.get(i).setYpos(box_y_pos);

            // Only positive offsets set margins; 0 or negative values leave them at 0. Example:
            // 216.7 on screen gives an alias margin of 1200 / (866.7 / 216.7) = 300.
            if (box_x_pos > 0) {
                boxImageLayoutParams.leftMargin = (int) box_x_pos;
                boxImageLayoutParamsAlias.leftMargin = (int) (ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth() / (float) (template_width / box_x_pos));
            }

            if (box_y_pos > 0) {
                boxImageLayoutParams.topMargin = (int) box_y_pos;
                boxImageLayoutParamsAlias.topMargin = (int) (ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight() / (float) (containerHeight / box_y_pos));
            }
            // Photo views take the list index as id; the click handlers and setLargeBoxImageMatrix
            // find them by that index in either tree.
            boxImageView.setId(i);
            boxImageViewAlias.setId(i);
            boxImageView.setLayoutParams(boxImageLayoutParams);
            boxImageViewAlias.setLayoutParams(boxImageLayoutParamsAlias);
            setupZoom(boxImageView);
            setupZoom(boxImageViewAlias);

            final LinearLayout layout = new LinearLayout(TemplatePreviewScreen.this);
            final LinearLayout layout_alias = new LinearLayout(TemplatePreviewScreen.this);


            // A grey placeholder with an add icon marks an empty box. It is hidden when a photo
            // arrives and shown again when the photo is deleted.
            layout.setBackgroundColor(getResources().getColor(R.color.square_color_light_gray));
            layout_alias.setBackgroundColor(getResources().getColor(R.color.square_color_light_gray));

            final ImageView img_add = new ImageView(TemplatePreviewScreen.this);

            layout.setGravity(Gravity.CENTER);
            layout_alias.setGravity(Gravity.CENTER);

            // Placeholder ids are 65 plus the list index, so each box gets its own. The id is stored in
            // BoxData so the photo's click handler can find its placeholder again.
            int boxID = i + 65;
            m_boxDataList.get(i).setBoxID(boxID);
            layout.setId(boxID);
            layout_alias.setId(boxID);

            img_add.setImageResource(R.drawable.add);
            img_add.setScaleType(ScaleType.MATRIX);

            // Only the on-screen placeholder takes the box angle; photo views get theirs through
            // rotate() when an image is loaded.
            layout.setRotation(m_boxDataList.get(i).getAngle());
            layout.addView(img_add);

            // The placeholder and the photo share one params object, so they cover the same
            // rectangle.
            layout.setLayoutParams(boxImageLayoutParams);
            layout_alias.setLayoutParams(boxImageLayoutParamsAlias);

            final int index = i;
            // Tapping an empty box's placeholder selects the box and its views in both trees
            // before onClickImage decides what to do; onClickImage and the result handlers rely on
            // these fields.
            layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {


                    selectedBoxID = arg0.getId();
                    selectedImageID = index;

                    picked_imgview = (PhotoView) template_preview_layout.findViewById(selectedImageID);
                    picked_imgview_alias = (PhotoView) template_preview_layout_alias.findViewById(selectedImageID);
                    box_imageview = (LinearLayout) template_preview_layout.findViewById(selectedBoxID);
                    box_imageview_alias = (LinearLayout) template_preview_layout_alias.findViewById(selectedBoxID);

                    onClickImage(index);

                }
            });


            // Tapping a loaded photo selects the box the same way. The placeholder id comes from
            // BoxData, since the tapped view carries the photo id.
            boxImageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    selectedBoxID = m_boxDataList.get(index).getBoxID();
                    selectedImageID = index;

                    picked_imgview = (PhotoView) template_preview_layout.findViewById(selectedImageID);
                    picked_imgview_alias = (PhotoView) template_preview_layout_alias.findViewById(selectedImageID);
                    box_imageview = (LinearLayout) template_preview_layout.findViewById(selectedBoxID);
                    box_imageview_alias = (LinearLayout) template_preview_layout_alias.findViewById(selectedBoxID);


                    onClickImage(index);

                }
            });

            // The placeholder is added before the photo, so a photo with a bitmap draws over it.
            template_preview_layout.addView(layout);
            template_preview_layout.addView(boxImageView);

            template_preview_layout_alias.addView(layout_alias);
            template_preview_layout_alias.addView(boxImageViewAlias);

        }


        // Phones move the bottom bar buttons into the arc menu; tablets keep the bar visible and
        // hide the arc menu.
        LinearLayout arcButtonsLayout = (LinearLayout) findViewById(R.id.arc_buttons_container);
        if (!Utils.isTablet(this)) {
            initArcMenu(arcButtonsLayout);
        } else {

            if (arcButtonsLayout != null)
                arcButtonsLayout.setVisibility(View.VISIBLE);

            mArcMenu.setVisibility(View.GONE);
        }

        // Listeners are attached here, before the phone layout pass moves these buttons into the
        // arc menu.
        findViewById(R.id.rotate_image).setOnClickListener(this);
        findViewById(R.id.workspace_button_special_effects).setOnClickListener(this);
        findViewById(R.id.workspace_button_remove_effects).setOnClickListener(this);
        findViewById(R.id.workspace_delete).setOnClickListener(this);
        findViewById(R.id.workspace_button_next).setOnClickListener(this);
        findViewById(R.id.workspace_button_back).setOnClickListener(this);

        // The backgrounds are added after the boxes, so they draw above the photos, which show
        // only through the background's transparent parts.
        template_preview_layout.addView(img_bg);
        template_preview_layout_alias.addView(img_bg_alias);

        // Text views are added after the backgrounds, so they sit on top.
        createTextView();


    }


    /**
     * Renders the view as currently drawn, including its matrix and background, into a bitmap of
     * the view's size. The view must already be laid out, since a zero width or height makes
     * createBitmap throw.
     */
    private Bitmap getCroppedBitmap(PhotoView picked_imgview) {
        Bitmap finalBitmap;
        finalBitmap = Bitmap.createBitmap(picked_imgview.getWidth(), picked_imgview.getHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        picked_imgview.draw(canvas);
        return finalBitmap;
    }

    /**
     * Resets the view to the stored sourceImage and turns the whole view by degree; this is how a
     * box's template angle is applied to its photo.
     */
    void rotate(PhotoView picked_imgview, float degree) {
        picked_imgview.setImageBitmap(sourceImage);
        picked_imgview.setRotation(degree);

        setupZoom(picked_imgview);
    }


    /**
     * Keeps the PhotoView scale range just above 1 (medium 1.001, maximum 1.002), so pinching
     * barely zooms, while CENTER_CROP makes the photo cover the whole box. It is called again
     * after each bitmap change so the crop is reapplied.
     */
    private void setupZoom(final PhotoView pickedImageView) {
        pickedImageView.getAttacher().setMediumScale(1.001f);
        pickedImageView.getAttacher().setMaximumScale(1.002f);
        pickedImageView.getAttacher().setScaleType(ScaleType.CENTER_CROP);

    }

    /**
     * Two-pass decode: the first pass reads only the bounds, and the second decodes at the
     * power-of-two reduction from calculateInSampleSize. Returns null if the file cannot be
     * decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Finds the largest power of two that keeps both halved dimensions at or above the request.
     * Example: 4000 by 3000 for 500 by 400 halves to 2000 by 1500. The test passes at 1 and 2,
     * doubling to 4, and fails at 4 (500 by 375), so 4 is returned and the decode is 1000 by 750.
     * Images already within the request give 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @SuppressLint("NewApi")
    @TargetApi(19)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            switch (requestCode) {
                case AVIARY_REQUEST_CODE:
                    handleAviaryResult(data);
                    break;
                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                    // Without imageUri there is no known output file, and the capture result is
                    // dropped.
                    if (imageUri != null) {
                        imgPath = imageUri.toString();
                        // The photo is copied to a shadow path with its orientation corrected; the
                        // returned path is used from here on.
                        String new_path = FileUtils.shadowCopyPath(imgPath);
                        new_path = Utils.applyCorrectOrientation(FileUtils.removeImageLoaderPrefix(imgPath), new_path);
                        FileUtils.getFileUrl(new_path);

                        // A second zoom reset runs 500 ms later, after the views have had time to
                        // take the new bitmap.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setupZoom((PhotoView) template_preview_layout.findViewById(selectedImageID));
                                setupZoom((PhotoView) template_preview_layout_alias.findViewById(selectedImageID));

                            }
                        }, 500);

                        (template_preview_layout.findViewById(selectedBoxID)).setVisibility(View.GONE);
                        (template_preview_layout_alias.findViewById(selectedBoxID)).setVisibility(View.GONE);
                        imgPath = new_path;
                        // The decode target is the box's screen size in product pixels; for
                        // example, 433.3 by 650 times 1.385 is about 600 by 900. The height ratio
                        // is used for both sides.
                        sourceImage = decodeSampledBitmapFromFile(imgPath, (int) (m_boxDataList.get(selectedImageID).getWidth() * templateHeightRatio), (int) (m_boxDataList.get(selectedImageID).getHeight() * templateHeightRatio));
                        rotate((PhotoView) template_preview_layout.findViewById(selectedImageID), m_boxDataList.get(selectedImageID).getAngle());
                        rotate((PhotoView) template_preview_layout_alias.findViewById(selectedImageID), m_boxDataList.get(selectedImageID).getAngle());
                        m_boxDataList.get(selectedImageID).setImagePath(imgPath);
                        m_boxDataList.get(selectedImageID).setSourceBitmap(sourceImage);
                        // Pan limits depend on the new bitmap and on the placeholder size.
                        setScrollLimits();
                    }
                    break;

                // 4096 is the request code used by both picker launches in onItemClick; the picked
                // path comes back in the subimage_path extra.
                case 4096:

                    imgPath = data.getExtras().getString("subimage_path");

                    Log.w("arcmenu", "path is: " + imgPath);

                    String new_path = FileUtils.shadowCopyPath(imgPath);
                    new_path = Utils.applyCorrectOrientation(FileUtils.removeImageLoaderPrefix(imgPath), new_path);
                    FileUtils.getFileUrl(new_path);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupZoom((PhotoView) template_preview_layout.findViewById(selectedImageID));
                            setupZoom((PhotoView) template_preview_layout_alias.findViewById(selectedImageID));

                        }
                    }, 500);

                    (template_preview_layout.findViewById(selectedBoxID)).setVisibility(View.GONE);
                    (template_preview_layout_alias.findViewById(selectedBoxID)).setVisibility(View.GONE);

                    imgPath = new_path;
                    sourceImage = decodeSampledBitmapFromFile(imgPath, (int) (m_boxDataList.get(selectedImageID).getWidth() * templateHeightRatio), (int) (m_boxDataList.get(selectedImageID).getHeight() * templateHeightRatio));
                    rotate((PhotoView) template_preview_layout.findViewById(selectedImageID), m_boxDataList.get(selectedImageID).getAngle());
                    rotate((PhotoView) template_preview_layout_alias.findViewById(selectedImageID), m_boxDataList.get(selectedImageID).getAngle());

                    m_boxDataList.get(selectedImageID).setImagePath(imgPath);
                    m_boxDataList.get(selectedImageID).setSourceBitmap(sourceImage);

                    setScrollLimits();
                    break;

                default:
                    // Any other successful request code only shows the cancel message.
                    Toast.makeText(this, getString(R.string.common_msgerror_canceled), Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 103) {

            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                onItemClick();

            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        setupZoom(picked_imgview);
        setupZoom(picked_imgview_alias);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Tapping outside the template hides the style bar but leaves the text's selection
            // border.
            case R.id.parent:
                template_preview_hrscroll.setVisibility(View.GONE);

                break;

            case R.id.template_preview_layout:
                hideEditTextStyleBar();
                break;

            case R.id.rotate_image:

                closeArcMenu();
                setWaitForImageSelection(ROTATEIMAGE);
                break;

            // Modes 1 and 2 make onClickImage either edit the next tapped photo with effects or
            // restore its original.
            case R.id.workspace_button_special_effects:
                isSpecialEffect = true;
                closeArcMenu();
                setWaitForImageSelection(1);
                break;

            case R.id.arc_menu_backdrop:
                closeArcMenu();
                break;

            case R.id.workspace_delete:

                closeArcMenu();
                setWaitForImageSelection(IMAGEDELETE);
                break;

            case R.id.workspace_button_remove_effects:

                isSpecialEffect = true;
                closeArcMenu();
                setWaitForImageSelection(2);
                break;

            // Selection borders are cleared first, so they are not drawn into the exported image.
            case R.id.workspace_button_next:

                if (mTempTextView != null)
                    mTempTextView.setBackgroundDrawable(null);

                if (mTempTextViewAlias != null)
                    mTempTextViewAlias.setBackgroundDrawable(null);

                // When the template has boxes, Next exports only if every box has a photo path;
                // one empty box, or an empty list, leaves result false and nothing happens.
                // Templates without boxes export at once.
                if (isImageAvailable) {
                    boolean result = false;
                    if (m_boxDataList != null) {
                        outerloop:
                        for (int i = 0; i < m_boxDataList.size(); i++) {
                            if (m_boxDataList.get(i).getImagePath() != null && !m_boxDataList.get(i).getImagePath().equalsIgnoreCase("")) {
                                result = true;
                            } else {
                                result = false;
                                break outerloop;
                            }
                        }
                    }
                    if (result) {
                        exportAndAddToBasket();
                    }
                } else {
                    exportAndAddToBasket();
                }

                break;

            case R.id.workspace_button_back:
                showLoseWorkDialog();
                break;

            case R.id.template_preview_edit_iv:
                showEditTextDialog(this);
                break;

            case R.id.template_preview_bold_iv:
                // With a named font, the style is set through TemplateTextView.setType from the
                // font file. Turning bold off leaves isBold and the button on when
                // fontDefaultTypeface is itself bold, so the next press takes this branch again.
                if (fontName != null) {
                    if (isBold) {
                        if (!isItalic) {
                            mTempTextView.setType(Typeface.NORMAL, fontPath);
                            mTempTextViewAlias.setType(Typeface.NORMAL, fontPath);
                        } else {
                            mTempTextView.setType(Typeface.ITALIC, fontPath);
                            mTempTextViewAlias.setType(Typeface.ITALIC, fontPath);
                        }

                        if (!fontDefaultTypeface.isBold()) {
                            template_preview_bold_iv.setSelected(false);
                            isBold = false;

                        }

                    } else {
                        template_preview_bold_iv.setSelected(true);
                        if (!isItalic) {
                            mTempTextView.setType(Typeface.BOLD, fontPath);
                            mTempTextViewAlias.setType(Typeface.BOLD, fontPath);

                        } else {
                            mTempTextView.setType(Typeface.BOLD_ITALIC, fontPath);
                            mTempTextViewAlias.setType(Typeface.BOLD_ITALIC, fontPath);

                        }
                        isBold = true;
                    }
                } else {

                    // Without a font name the platform default face is used. Styles are added
                    // through setTypeface(face, style), reading the screen view's face for both
                    // views.
                    if (isBold) {
                        template_preview_bold_iv.setSelected(false);
                        if (!isItalic) {
                            mTempTextView.setTypeface(Typeface.DEFAULT);
                            mTempTextViewAlias.setTypeface(Typeface.DEFAULT);

                        } else {
                            mTempTextView.setTypeface(mTempTextView.getTypeface(), Typeface.ITALIC);
                            mTempTextViewAlias.setTypeface(mTempTextView.getTypeface(), Typeface.ITALIC);
                        }
                        isBold = false;
                    } else {
                        template_preview_bold_iv.setSelected(true);
                        if (!isItalic) {
                            mTempTextView.setTypeface(Typeface.DEFAULT_BOLD);
                            mTempTextViewAlias.setTypeface(Typeface.DEFAULT_BOLD);

                        } else {
                            mTempTextView.setTypeface(mTempTextView.getTypeface(), Typeface.BOLD_ITALIC);
                            mTempTextViewAlias.setTypeface(mTempTextView.getTypeface(), Typeface.BOLD_ITALIC);
                        }
                        isBold = true;
                    }
                }
                break;

            case R.id.template_preview_italic_iv:

                if (fontName != null) {
                    // Same pattern as bold: turning italic off keeps the flag and the button on
                    // when the font file itself is italic.
                    if (isItalic) {
                        if (isBold) {
                            mTempTextView.setType(Typeface.BOLD, fontPath);
                            mTempTextViewAlias.setType(Typeface.BOLD, fontPath);

                        } else {
                            mTempTextView.setType(Typeface.NORMAL, fontPath);
                            mTempTextViewAlias.setType(Typeface.NORMAL, fontPath);

                        }

                        if (!fontDefaultTypeface.isItalic()) {
                            template_preview_italic_iv.setSelected(false);
                            isItalic = false;
                        }

                    } else {
                        template_preview_italic_iv.setSelected(true);
                        if (isBold) {
                            mTempTextView.setType(Typeface.BOLD_ITALIC, fontPath);
                            mTempTextViewAlias.setType(Typeface.BOLD_ITALIC, fontPath);

                        } else {
                            mTempTextView.setType(Typeface.ITALIC, fontPath);
                            mTempTextViewAlias.setType(Typeface.ITALIC, fontPath);

                        }
                        isItalic = true;
                    }
                } else {
                    if (isItalic) {
                        template_preview_italic_iv.setSelected(false);
                        if (isBold) {
                            mTempTextView.setTypeface(Typeface.DEFAULT_BOLD);
                            mTempTextViewAlias.setTypeface(Typeface.DEFAULT_BOLD);

                        } else {
                            mTempTextView.setTypeface(Typeface.DEFAULT);
                            mTempTextViewAlias.setTypeface(Typeface.DEFAULT);

                        }
                        isItalic = false;
                    } else {
                        template_preview_italic_iv.setSelected(true);
                        if (isBold) {
                            mTempTextView.setTypeface(mTempTextView.getTypeface(), Typeface.BOLD_ITALIC);
                            mTempTextViewAlias.setTypeface(mTempTextView.getTypeface(), Typeface.BOLD_ITALIC);

                        } else {
                            mTempTextView.setTypeface(mTempTextView.getTypeface(), Typeface.ITALIC);
                            mTempTextViewAlias.setTypeface(mTempTextView.getTypeface(), Typeface.ITALIC);
                        }
                        isItalic = true;
                    }
                }

                break;

            case R.id.template_preview_underline_iv:

                // The underline state is also kept in TextViewData, so it can be restored when the
                // text is tapped again.
                if (isUnderLine) {
                    template_preview_underline_iv.setSelected(false);
                    // Only the underline flag is cleared on both views.
                    mTempTextView.setPaintFlags(mTempTextView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                    mTempTextViewAlias.setPaintFlags(mTempTextViewAlias.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                    isUnderLine = false;

                    if (selectedEdittextID > -1) {
                        m_textViewDataList.get(selectedEdittextID).setUnderLined(false);
                    }
                } else {
                    template_preview_underline_iv.setSelected(true);
                    underlineText();
                }
                break;


            case R.id.template_preview_left_align_iv:
                setGravity(mTempTextView, "left");
                setGravity(mTempTextViewAlias, "left");
                allignment = "left";
                template_preview_left_align_iv.setSelected(true);
                template_preview_center_align_iv.setSelected(false);
                template_preview_right_align_iv.setSelected(false);
                break;

            case R.id.template_preview_center_align_iv:
                setGravity(mTempTextView, "center");
                setGravity(mTempTextViewAlias, "center");
                allignment = "center";
                template_preview_left_align_iv.setSelected(false);
                template_preview_center_align_iv.setSelected(true);
                template_preview_right_align_iv.setSelected(false);
                break;

            case R.id.template_preview_right_align_iv:
                allignment = "right";
                setGravity(mTempTextView, "right");
                setGravity(mTempTextViewAlias, "right");
                template_preview_left_align_iv.setSelected(false);
                template_preview_center_align_iv.setSelected(false);
                template_preview_right_align_iv.setSelected(true);
                break;


            // Font names are copied into an array, so the popup and its click handler share index
            // positions with m_fontPaths.
            case R.id.template_preview_font_iv:
                String[] itemNames = new String[m_fontNames.size()];
                m_fontNames.toArray(itemNames);
                showPopUp(template_preview_font_iv, itemNames, "font");
                break;

            case R.id.template_preview_font_size_iv:
                // Sizes are the strings "1" to "100" from getTextSizeArray.
                showPopUp(template_preview_font_size_iv, getTextSizeArray(), "size");
                break;

            case R.id.template_preview_color_iv:
                // The chosen colour comes back through onclickColor.
                ColorPickerDialog pickerDialog = new ColorPickerDialog(TemplatePreviewScreen.this, TemplatePreviewScreen.this);
                pickerDialog.show(getFragmentManager(), "");
                break;
        }
    }

    /**
     * Density from the system display metrics rather than from this activity's resources.
     */
    private float getScale() {
        return Resources.getSystem().getDisplayMetrics().density;
    }


    /**
     * Confirms leaving. OK finishes the activity without exporting, and Cancel only closes the
     * dialog.
     */
    public void showLoseWorkDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.makebasket_saveyourmemories_warning));
        builder.setMessage(getString(R.string.pageoverview_lose_work));

        builder.setPositiveButton(getResources().getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void onBackPressed() {
        showLoseWorkDialog();
    }

    /**
     * Runs the pending action on the box at index. A box without a photo always opens the source
     * chooser, whatever the mode. For a box with a photo, mode 1 opens the effects editor, 2
     * restores the original, IMAGEDELETE empties the box and ROTATEIMAGE turns it one step; mode 0
     * does nothing. isSpecialEffect is cleared in every case.
     */
    private void onClickImage(int index) {

        if (m_boxDataList.get(index).getImagePath() != null && !m_boxDataList.get(index).getImagePath().equalsIgnoreCase("")) {

            closeArcMenu();
            if (mWaitForImageSelection == 1) {
                // The first edit starts from the original photo; later edits start from the last
                // editor result kept in BoxData.
                if (m_boxDataList.get(index).getImgPathInterrmidiate() == null) {
                    m_boxDataList.get(index).setImgPathInterrmidiate(m_boxDataList.get(index).getImagePath());
                }
                imgPathInterrmidiate = m_boxDataList.get(index).getImgPathInterrmidiate();
                // A new output name for each run keeps earlier results on disk; handleAviaryResult
                // then uses the new file as the next starting point.
                outputURI = "file:///sdcard/creative/" + System.currentTimeMillis() + "_" + "adobe" + ".jpg";
                openAdobeEditScreen(index);
            } else if (mWaitForImageSelection == 2) {
                picked_imgview = (PhotoView) template_preview_layout.findViewById(selectedImageID);
                box_imageview = (LinearLayout) template_preview_layout.findViewById(selectedBoxID);

                picked_imgview_alias = (PhotoView) template_preview_layout_alias.findViewById(selectedImageID);
                box_imageview_alias = (LinearLayout) template_preview_layout_alias.findViewById(selectedBoxID);

                hideEffect(index);
            }else if(mWaitForImageSelection == IMAGEDELETE){

                // An empty path marks the box as empty for Next and for onClickImage, and the
                // placeholder is shown again in both trees.
                m_boxDataList.get(index).setImagePath("");
                imgPathInterrmidiate = null;
                m_boxDataList.get(index).setRotation(0);
                ((PhotoView) template_preview_layout.findViewById(selectedImageID)).setImageDrawable(null);
                (template_preview_layout.findViewById(selectedBoxID)).setVisibility(View.VISIBLE);


                ((PhotoView) template_preview_layout_alias.findViewById(selectedImageID)).setImageDrawable(null);
                (template_preview_layout_alias.findViewById(selectedBoxID)).setVisibility(View.VISIBLE);
                setWaitForImageSelection(0);

            }else if (mWaitForImageSelection == ROTATEIMAGE){

                picked_imgview = (PhotoView) template_preview_layout.findViewById(selectedImageID);
                box_imageview = (LinearLayout) template_preview_layout.findViewById(selectedBoxID);
                picked_imgview_alias = (PhotoView) template_preview_layout_alias.findViewById(selectedImageID);
                box_imageview_alias = (LinearLayout) template_preview_layout_alias.findViewById(selectedBoxID);
                // rotateImage works on the shared sourceImage and angle fields, so the box's
                // stored bitmap and rotation are loaded first, and angle is re-read from the box
                // afterwards.
                sourceImage = m_boxDataList.get(index).getSourceBitmap();
                angle = m_boxDataList.get(index).getRotation();
                rotateImage(index);
                angle = m_boxDataList.get(index).getRotation();
                setWaitForImageSelection(0);
            }
        } else {
            onItemClick();
        }
        isSpecialEffect = false;
    }

    /**
     * Collapses the arc menu only if it is open, and updates the backdrop to match.
     */
    private void closeArcMenu() {
        ArcLayout arcLayout = (ArcLayout) mArcMenu.findViewById(R.id.item_layout);
        if (arcLayout.isExpanded()) {
            arcLayout.switchState(true);
            setBackdropVisibility();
        }
    }


    /**
     * Names and paths are added in pairs, so index i matches across m_fontNames, m_fontPaths and
     * fontDefaultTypefaceList. Order matters, because createTextView picks the first name that
     * contains the template's font name.
     */
    private void setFontArray() {

        m_fontPaths = new ArrayList<>();
        m_fontNames = new ArrayList<>();

        m_fontPaths.add("font/ArchivoBlack-Regular.otf");
        m_fontNames.add("ArchivoBlack");

        m_fontPaths.add("font/Arial_blk.ttf");
        m_fontNames.add("Arial_blk");

        m_fontPaths.add("font/Brush-Lettering-One.ttf");
        m_fontNames.add("BrushLetteringOne");

        m_fontPaths.add("font/minicaps.ttf");
        m_fontNames.add("Capitalis");

        m_fontPaths.add("font/CharisSILB.ttf");
        m_fontNames.add("CharisSILB");

        m_fontPaths.add("font/CharisSILBI.ttf");
        m_fontNames.add("CharisSILBI");

        m_fontPaths.add("font/CharisSILI.ttf");
        m_fontNames.add("CharisSILI");

        m_fontPaths.add("font/CharisSILR.ttf");
        m_fontNames.add("CharisSILR");

        m_fontPaths.add("font/Cinzel-Black.ttf");
        m_fontNames.add("CinzelBlack");

        m_fontPaths.add("font/Cinzel-Bold.ttf");
        m_fontNames.add("CinzelBold");

        m_fontPaths.add("font/Cinzel-Regular.ttf");
        m_fontNames.add("CinzelRegular");

        m_fontPaths.add("font/ComicRelief.ttf");
        m_fontNames.add("ComicRelief");

        m_fontPaths.add("font/ComicRelief-Bold.ttf");
        m_fontNames.add("ComicReliefBold");

        m_fontPaths.add("font/DancingScript-Bold.ttf");
        m_fontNames.add("DancingScriptBold");

        m_fontPaths.add("font/DancingScript-Regular.ttf");
        m_fontNames.add("DancingScript-Regular");

        m_fontPaths.add("font/GenI102.TTF");
        m_fontNames.add("GenI102");

        m_fontPaths.add("font/GenR102.TTF");
        m_fontNames.add("GenR102");

        m_fontPaths.add("font/Gill_Sans_MT.ttf");
        m_fontNames.add("Gill_Sans_MT");

        m_fontPaths.add("font/Hanken-Book.ttf");
        m_fontNames.add("Hanken-Book");

        m_fontPaths.add("font/Hanken-Light.ttf");
        m_fontNames.add("Hanken-Light");

        m_fontPaths.add("font/HelveticaLTPro-Bold.otf");
        m_fontNames.add("HelveticaLTPro-Bold");

        m_fontPaths.add("font/HelveticaLTPro-Roman.otf");
        m_fontNames.add("HelveticaLTPro-Roman");

        m_fontPaths.add("font/Inconsolata-Bold.ttf");
        m_fontNames.add("Inconsolata-Bold");

        m_fontPaths.add("font/Inconsolata-Regular.ttf");
        m_fontNames.add("Inconsolata-Regular");

        m_fontPaths.add("font/JustAnotherHand.ttf");
        m_fontNames.add("JustAnotherHand");

        m_fontPaths.add("font/LibreBodoni-Bold.ttf");
        m_fontNames.add("LibreBodoni-Bold");

        m_fontPaths.add("font/LibreBodoni-BoldItalic.ttf");
        m_fontNames.add("LibreBodoni-BoldItalic");

        m_fontPaths.add("font/LibreBodoni-Italic.ttf");
        m_fontNames.add("LibreBodoni-Italic");

        m_fontPaths.add("font/LibreBodoni-Regular.ttf");
        m_fontNames.add("LibreBodoni-Regular");

        m_fontPaths.add("font/LinBiolinum_Bd-0.5.5.ttf");
        m_fontNames.add("LinBiolinum_Bd-0.5.5");

        m_fontPaths.add("font/LinBiolinum_It-0.5.1.ttf");
        m_fontNames.add("LinBiolinum_It-0.5.1");

        m_fontPaths.add("font/LinBiolinum_Re-0.6.4.ttf");
        m_fontNames.add("LinBiolinum_Re-0.6.4");

        m_fontPaths.add("font/LinLibertine_Bd-4.1.5.ttf");
        m_fontNames.add("LinLibertine_Bd-4.1.5");

        m_fontPaths.add("font/LinLibertine_BI-4.1.0.ttf");
        m_fontNames.add("LinLibertine_BI-4.1.0");

        m_fontPaths.add("font/LinLibertine_It-4.2.6.ttf");
        m_fontNames.add("LinLibertine_It-4.2.6");

        m_fontPaths.add("font/LinLibertine_Re-4.7.5.ttf");
        m_fontNames.add("LinLibertine_Re-4.7.5");

        m_fontPaths.add("font/Lobster.ttf");
        m_fontNames.add("Lobster");

        m_fontPaths.add("font/Mops.ttf");
        m_fontNames.add("Mops");

        m_fontPaths.add("font/NewShape.ttf");
        m_fontNames.add("NewShape");

        m_fontPaths.add("font/NewShape-Bold.ttf");
        m_fontNames.add("NewShape-Bold");

        m_fontPaths.add("font/NewShape-BoldOblique.ttf");
        m_fontNames.add("NewShape-BoldOblique");

        m_fontPaths.add("font/NewShape-Oblique.ttf");
        m_fontNames.add("NewShape-Oblique");

        m_fontPaths.add("font/PetitFormalScript-Regular.ttf");
        m_fontNames.add("PetitFormalScript-Regular");

        m_fontPaths.add("font/SourceSansPro-Black.ttf");
        m_fontNames.add("SourceSansPro-Black");

        m_fontPaths.add("font/SourceSansPro-BlackIt.ttf");
        m_fontNames.add("SourceSansPro-BlackIt");

        m_fontPaths.add("font/SourceSansPro-Bold.ttf");
        m_fontNames.add("SourceSansPro-Bold");

        m_fontPaths.add("font/SourceSansPro-BoldIt.ttf");
        m_fontNames.add("SourceSansPro-BoldIt");

        m_fontPaths.add("font/SourceSansPro-ExtraLight.ttf");
        m_fontNames.add("SourceSansPro-ExtraLight");

        m_fontPaths.add("font/SourceSansPro-ExtraLightIt.ttf");
        m_fontNames.add("SourceSansPro-ExtraLightIt");

        m_fontPaths.add("font/SourceSansPro-It.ttf");
        m_fontNames.add("SourceSansPro-It");

        m_fontPaths.add("font/SourceSansPro-Light.ttf");
        m_fontNames.add("SourceSansPro-Light");

        m_fontPaths.add("font/SourceSansPro-LightIt.ttf");
        m_fontNames.add("SourceSansPro-LightIt");

        m_fontPaths.add("font/SourceSansPro-Regular.ttf");
        m_fontNames.add("SourceSansPro-Regular");

        m_fontPaths.add("font/SourceSansPro-Semibold.ttf");
        m_fontNames.add("SourceSansPro-Semibold");

        m_fontPaths.add("font/SourceSansPro-SemiboldIt.ttf");
        m_fontNames.add("SourceSansPro-SemiboldIt");


        // Each typeface is loaded once and kept by index, so each font file's own style can be
        // read later.
        fontDefaultTypefaceList = new ArrayList<>();

        for (int i = 0; i < m_fontPaths.size(); i++) {
            Typeface fontTypeface = Typeface.createFromAsset(getAssets(), m_fontPaths.get(i));
            fontDefaultTypefaceList.add(fontTypeface);

        }
    }

    /**
     * Single-pass pull parser that tracks which element it is inside with boolean flags. An
     * element tag arms isType; when the type tag closes, its text (img, text or box) switches on
     * the matching mode, and later end tags store their text in fields, BoxData or TextViewData.
     * Values are taken at END_TAG from the last TEXT event, so each leaf tag must hold plain text.
     * Malformed XML stops parsing and keeps what was collected; a bad number throws
     * NumberFormatException, which reaches the catch in onCreate.
     */
    private void parsePreviewXml(InputStream inputStream) {

        try {

            boolean isPosition = false, isOriginalSize = false, isPreviewSize = false, isLayerPosition = false;
            boolean isTextViewTag = false, isType = false, isTextTypeElement = false, isImageTypeElement = false, isBoxTypeElement = false, isOutputSize = false, isTextOutputSize = false;
            String value = "";

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, "UTF-8");

            TextViewData textViewData = null;
            BoxData boxData = null;

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT events; only the START_TAG and END_TAG branches use it.
                String tagname = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        if (tagname.equalsIgnoreCase("element")) {
                            isType = true;
                        } else {
                            // Inside an image element, position, size and sizeOrigin open the
                            // coordinate section: size carries the template's own dimensions and
                            // sizeOrigin the output dimensions.
                            if ((tagname.equalsIgnoreCase("position") || tagname.equalsIgnoreCase("size") || tagname.equalsIgnoreCase("sizeOrigin")) && isImageTypeElement) {
                                isPosition = true;
                                if (tagname.equalsIgnoreCase("sizeOrigin")) {
                                    isOutputSize = true;
                                } else if (tagname.equalsIgnoreCase("size")) {
                                    isOriginalSize = true;
                                }
                            } else {
                                // Inside a box element, layerposition or size opens box parsing.
                                if ((tagname.equalsIgnoreCase("layerposition") || tagname.equalsIgnoreCase("size")) && isBoxTypeElement) {

                                    isLayerPosition = true;

                                } else {
                                    // In a text element, a paragraphs tag starts a new
                                    // TextViewData; the other listed tags only keep text parsing
                                    // active.
                                    if (tagname.equalsIgnoreCase("paragraphs") || tagname.equalsIgnoreCase("position") || tagname.equalsIgnoreCase("size") || tagname.equalsIgnoreCase("style")) {
                                        if (isTextTypeElement) {
                                            if (tagname.equalsIgnoreCase("paragraphs")) {
                                                //create new textviewdata object when found matching tag
                                                textViewData = new TextViewData();
                                            }
                                            isTextViewTag = true;

                                        }
                                    }
                                }
                            }
                            // sizeOrigin inside a text element marks the following width and
                            // height as output size, which the text branch skips.
                            if (tagname.equals("sizeOrigin")) {
                                if (isTextTypeElement) {
                                    isTextOutputSize = true;
                                }

                            }
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        // Type values other than img, text and box only close the type tag;
                        // rotation also ends a text's output-size section.
                        if (tagname.equalsIgnoreCase("type") && isType) {
                            if (value.equals("img")) {   //find type 'img'

                                isImageTypeElement = true;

                            }
                            if (value.equals("text")) {    // find type 'text'

                                isTextTypeElement = true;

                            }
                            if (value.equals("box")) {    // find type 'box'

                                isBoxTypeElement = true;

                            }
                            if (value.equals("rotation")) {
                                isType = false;
                                isTextOutputSize = false;
                            } else {
                                isType = false;
                            }
                        } else if (tagname.equalsIgnoreCase("file_name") && isImageTypeElement) {
                            image_file = value;
                        } else if (isPosition) {
                            if (tagname.equalsIgnoreCase("xpos")) {
                                img_x_pos = Float.parseFloat(value);
                            } else if (tagname.equalsIgnoreCase("ypos")) {
                                img_y_pos = Float.parseFloat(value);
                            } else if (tagname.equalsIgnoreCase("width") && isOriginalSize) {
                                img_width_original = Float.parseFloat(value);
                            } else if (tagname.equalsIgnoreCase("height") && isOriginalSize) {
                                img_height_original = Float.parseFloat(value);
                                isOriginalSize = false;
                            } else if (tagname.equalsIgnoreCase("width") && isOutputSize) {
                                output_img_width = Float.parseFloat(value);
                            } else if (tagname.equalsIgnoreCase("height") && isOutputSize) {
                                output_img_height = Float.parseFloat(value);
                                isImageTypeElement = false;
                                isPosition = false;
                                isOutputSize = false;
                            }

                        } else if (isLayerPosition) {
                            isImageAvailable = true;
                            if (tagname.equalsIgnoreCase("xpos")) {
                                box_x_pos = Float.parseFloat(value);
                                boxData.setXpos(box_x_pos);
                            } else if (tagname.equalsIgnoreCase("ypos")) {
                                box_y_pos = Float.parseFloat(value);
                                boxData.setYpos(box_y_pos);
                            } else if (tagname.equalsIgnoreCase("layerposition")) {
                                boxData = new BoxData();
                                boxData.setLayerposition(Integer.parseInt(value));
                            } else if (tagname.equalsIgnoreCase("width") && isPreviewSize == false) {
                                box_width = Float.parseFloat(value);
                                boxData.setWidth(box_width);
                            } else if (tagname.equalsIgnoreCase("angleDegree")) {
                                boxData.setAngle(Float.parseFloat(value));
                                m_boxDataList.add(boxData);
                                isLayerPosition = false;
                                isBoxTypeElement = false;
                                isPreviewSize = false;
                            } else if (tagname.equalsIgnoreCase("height") && isPreviewSize == false) {
                                box_height = Float.parseFloat(value);
                                boxData.setHeight(box_height);
                                isPreviewSize = true;
                            }
                        } else if (isTextViewTag) {
                            textViewData.setTxtViewId(txtViewPosition);
                            if (tagname.equalsIgnoreCase("paragraph")) {
                                title += value + "\n";
                                textViewData.setTitle(title);
                            } else if (tagname.equalsIgnoreCase("angleDegree")) {
                                textViewData.setAngle(Float.parseFloat(value));
                                m_textViewDataList.add(textViewData);
                                isTextViewTag = false;
                            } else if (tagname.equalsIgnoreCase("fontname")) {
                                title = "";
                                fontName = value;
                                textViewData.setFont(fontName);
                            } else if (tagname.equalsIgnoreCase("xpos")) {
                                textViewData.setTxt_xPos(Float.parseFloat((value)));
                            } else if (tagname.equalsIgnoreCase("ypos")) {
                                textViewData.setTxt_yPos(Float.parseFloat((value)));
                            } else if (tagname.equalsIgnoreCase("width") && isTextOutputSize == false) {
                                textViewData.setTxt_width(Float.parseFloat((value)));
                            } else if (tagname.equalsIgnoreCase("height") && isTextOutputSize == false) {
                                textViewData.setTxt_height(Float.parseFloat((value)));
                            } else if (tagname.equalsIgnoreCase("fontsize")) {
                                textViewData.setTxt_size(Float.parseFloat((value)));
                            } else if (tagname.equalsIgnoreCase("fontcolor")) {
                                textViewData.setTxt_color((value));
                            } else if (tagname.equalsIgnoreCase("fontalign")) {
                                textViewData.setTxt_align((value));
                            } else if (tagname.equals("sizeOrigin")) {
                                isTextOutputSize = false;
                            }
                            txtViewPosition++;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        value = parser.getText();

                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets pan limits from half the bitmap's density-scaled size minus half the placeholder size.
     * Example: a scaled width of 1000 and a 400 wide box give maxX = 500 - 200 = 300. sourceImage
     * and the selected placeholder must exist.
     */
    private void setScrollLimits() {


        // These locals hide the maxX and maxY fields.
        int maxX = sourceImage.getScaledWidth(getResources().getDisplayMetrics()) / 2 - ((LinearLayout) template_preview_layout.findViewById(selectedBoxID)).getWidth() / 2;
        int maxY = sourceImage.getScaledHeight(getResources().getDisplayMetrics()) / 2 - ((LinearLayout) template_preview_layout.findViewById(selectedBoxID)).getHeight() / 2;


        Log.d("XY", "maxX: " + maxX + ", maxY: " + maxY);

        setHowImageWillBeMoved(sourceImage.getScaledWidth(getResources().getDisplayMetrics()), sourceImage.getScaledHeight(getResources().getDisplayMetrics()));
        float width = sourceImage.getScaledWidth(getResources().getDisplayMetrics());
        float height = sourceImage.getScaledHeight(getResources().getDisplayMetrics());

        float form = width / height;
        // Portrait bitmaps halve the horizontal limit and others the vertical one; for example,
        // maxX 300 on a portrait image becomes 150, giving maxLeft -150 and maxRight 150.
        if (form < 1) {
            maxX /= 2;
            Log.d("XY", "maxX/2: " + maxX + ", maxY: " + maxY);
        } else {
            maxY /= 2;
            Log.d("XY", "maxX: " + maxX + ", maxY/2: " + maxY);
        }
        Log.d("XY", "maxX: " + maxX + ", maxY: " + maxY);



        maxLeft = maxX * -1;
        maxRight = maxX;
        maxTop = maxY * -1;
        maxBottom = maxY;

    }


    /**
     * Tighter variant based on a quarter of the placeholder size. A 400 by 600 box gives 100 by
     * 150; one side is halved by the bitmap aspect, and the limits become about half of that each
     * way, so maxX 100 gives maxLeft -51 and maxRight 50.
     */
    private void setScrollLimitsBigger(Bitmap bitmap) {
        int maxX = box_imageview.getWidth() / 4;
        int maxY = box_imageview.getHeight() / 4;


        Log.d("XY", "maxX: " + maxX + ", maxY: " + maxY);

        setHowImageWillBeMoved(bitmap.getScaledWidth(getResources().getDisplayMetrics()), bitmap.getScaledHeight(getResources().getDisplayMetrics()));
        float width = bitmap.getScaledWidth(getResources().getDisplayMetrics());
        float height = bitmap.getScaledHeight(getResources().getDisplayMetrics());

        float form = width / height;
        if (form < 1) {
            maxX /= 2;
            Log.d("XY", "maxX/2: " + maxX + ", maxY: " + maxY);
        } else {
            maxY /= 2;
            Log.d("XY", "maxX: " + maxX + ", maxY/2: " + maxY);
        }
        Log.d("XY", "maxX: " + maxX + ", maxY: " + maxY);


        maxLeft = (int) (maxX * -0.5f) - 1;
        maxRight = (int) (maxX / 2) * 1;
        maxTop = (int) (maxY * -0.5f) - 1;
        maxBottom = (int) (maxY / 2) * 1;
    }


    /**
     * Phone setup: the bottom bar's buttons move into the arc menu on layout passes, and the arc
     * menu is repositioned on each of its layouts; neither listener is removed. The control's
     * listener here only updates the backdrop.
     */
    private void initArcMenu(final LinearLayout bottomLayout) {
        bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initArcMenuItems(bottomLayout);
            }
        });
        FrameLayout controlLayout = (FrameLayout) mArcMenu.findViewById(R.id.control_layout);
        controlLayout.setClickable(true);
        controlLayout.setBackgroundResource(0);
        ((ImageView) controlLayout.findViewById(R.id.control_hint)).setImageResource(R.drawable.ic_photobook_arcmenu);

        mArcMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                positionArcMenu();
            }
        });

        controlLayout.setClickable(true);
        controlLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackdropVisibility();
            }
        });

    }

    /**
     * Moves each visible ImageButton from the bar into the arc menu, hidden until positionArcMenu
     * shows it. getChildAt returns null past the shrinking end of the bar, and the null check
     * skips those slots; later layout passes move any buttons still left.
     */
    private void initArcMenuItems(LinearLayout arcButtonLayout) {
        int childCount = arcButtonLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ImageButton imageButton = (ImageButton) arcButtonLayout.getChildAt(i);
            if (imageButton == null || imageButton.getVisibility() == View.GONE) continue;
            imageButton.setVisibility(View.GONE);
            arcButtonLayout.removeView(imageButton);
            imageButton.setBackgroundResource(R.drawable.round_button_background);
            mArcMenu.addItem(imageButton, this);
        }
    }

    /**
     * Pins the arc menu near the bottom of its parent: y = parent height - half the menu - half
     * the control - 8. For example, a parent of 1600, a menu of 400 and a control of 120 give 1600
     * - 200 - 60 - 8 = 1332. Because this runs on every layout, it also re-shows the item buttons
     * and hides the style bar while the menu is open.
     */
    private void positionArcMenu() {

        Log.d("CACA", "POSITION ARC MENU");

        ViewGroup controlLayout = (ViewGroup) mArcMenu.findViewById(R.id.control_layout);

        View view = (View) mArcMenu.getParent();

        final float y = view.getMeasuredHeight() - mArcMenu.getMeasuredHeight() / 2 - controlLayout.getMeasuredHeight() / 2 - 1 * 4 * 2;
        mArcMenu.setY(y);


        if (!Utils.isTablet(this)) {
            // On phones, category 113 is shifted to an eighth of the parent width; other
            // categories keep their x.
            if(mCategoryNumber == 113){
                float x = view.getWidth() /8 ;
                mArcMenu.setX(x);
            }
        }

        ArcLayout arcLayout = (ArcLayout) mArcMenu.findViewById(R.id.item_layout);

        if (arcLayout.isExpanded()) {
            template_preview_hrscroll.setVisibility(View.GONE);
        }

        for (int i = 0; i < arcLayout.getChildCount(); i++) {
            View childAt = arcLayout.getChildAt(i);
            if (childAt.getClass() == ImageButton.class) {
                childAt.setVisibility(View.VISIBLE);
            }
        }

        Utils.tooltipWasShown(this, 100);
        setupZoom(picked_imgview);
        setupZoom(picked_imgview_alias);


    }


    /**
     * Shows the backdrop while the arc menu is expanded and hides it otherwise; a tap on the
     * backdrop reaches onClick and closes the menu.
     */
    public void setBackdropVisibility() {
        final View backdrop = findViewById(R.id.arc_menu_backdrop);
        ArcLayout arcLayout = (ArcLayout) mArcMenu.findViewById(R.id.item_layout);
        backdrop.setOnClickListener(this);
        if (backdrop != null) {
            backdrop.setVisibility(arcLayout.isExpanded() ? View.VISIBLE : View.INVISIBLE);
        }

        setupZoom(picked_imgview);
        setupZoom(picked_imgview_alias);
    }

    /**
     * Advances angle one quarter turn and shows sourceImage rotated by the new absolute angle on
     * both photo views: 0 to 90, 90 to 180, 180 to 270, and 270 back to 0, where the unrotated
     * sourceImage is shown. Rotating from the stored source each time avoids compounding
     * resampling. The new angle is saved as the box's rotation. Returns the shown bitmap, or null
     * with nothing changed when the photo view has no drawable.
     */
    private Bitmap rotateImage(int index) {
        Bitmap extractedSubImageFromCenter = null;
        if (picked_imgview.getDrawable() != null) {

            int rotationDegree = 0;
            switch (angle) {
                case 0:
                    angle = 90;
                    rotationDegree = angle;
                    break;

                case 90:
                    angle = 180;
                    rotationDegree = angle;
                    break;

                case 180:
                    angle = 270;
                    rotationDegree = angle;
                    break;

                case 270:
                    rotationDegree = (int) m_boxDataList.get(selectedImageID).getAngle();
                    angle = 0;
                    break;
            }

            m_boxDataList.get(index).setRotation(angle);
            if (angle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationDegree);
                extractedSubImageFromCenter = Bitmap.createBitmap(
                        sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(),
                        matrix, false);
                picked_imgview.setImageBitmap(extractedSubImageFromCenter);
                picked_imgview_alias.setImageBitmap(extractedSubImageFromCenter);

                setupZoom(picked_imgview);
                setupZoom(picked_imgview_alias);
            } else {
                picked_imgview.setImageBitmap(sourceImage);
                picked_imgview_alias.setImageBitmap(sourceImage);

                setupZoom(picked_imgview);
                setupZoom(picked_imgview_alias);
                extractedSubImageFromCenter = sourceImage;
            }
        }
        return extractedSubImageFromCenter;
    }


    /**
     * Shows the unrotated sourceImage again and resets the box rotation and angle to 0; hideEffect
     * calls it so the stored rotation matches the restored photo.
     */
    private void ReverserotateImage(int index) {
        if (picked_imgview.getDrawable() != null) {

            picked_imgview.setImageBitmap(sourceImage);
            picked_imgview_alias.setImageBitmap(sourceImage);

            m_boxDataList.get(index).setRotation(0);
            angle = 0;

        }
    }


    /**
     * Builds the prompt for a pending action: a full-screen overlay holding a bottom bar with a
     * translucent background, the message and a Cancel button, added to the content frame and
     * faded in over 500 ms.
     */
    private void showWaitForSelectionUI(String message) {


        // The bar height is the bottom controls plus the horizontal list height, so the bar covers
        // both.
        int height = (int) getResources().getDimension(R.dimen.bottom_controls_height) + (int) getResources().getDimension(R.dimen.horizontal_list_height);
        overlayContainer = new RelativeLayout(getBaseContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        overlayContainer.setLayoutParams(params);

        RelativeLayout container = new RelativeLayout(getBaseContext());
        RelativeLayout.LayoutParams paramsContainer = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        paramsContainer.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsContainer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.setLayoutParams(paramsContainer);
        container.setAlpha(1f);


        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView background = new ImageView(getBaseContext());
        background.setBackgroundColor(Color.parseColor("#CC001e4c"));
        background.setLayoutParams(backgroundParams);

        container.setLayoutParams(paramsContainer);
        container.addView(background);

        TextView infoTextView = new TextView(getBaseContext());
        RelativeLayout.LayoutParams paramsInfo = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsInfo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        paramsInfo.addRule(RelativeLayout.CENTER_HORIZONTAL);
        infoTextView.setPadding(0, 10, 0, 10);
        infoTextView.setLayoutParams(paramsInfo);
        infoTextView.setText(message);
        infoTextView.setTextColor(getResources().getColor(R.color.white));

        container.addView(infoTextView);

        Button cancelButton = new Button(getBaseContext());
        cancelButton.setTextColor(getResources().getColor(R.color.black));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        cancelButton.setText(getResources().getString(R.string.common_button_cancel));

        cancelButton.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));

        cancelButton.setLayoutParams(lp);
        container.addView(cancelButton);


        container.setY(overlayContainer.getHeight());


        ((FrameLayout) findViewById(android.R.id.content)).addView(overlayContainer);

        overlayContainer.addView(container);

        // The bar consumes every touch, so taps on it never reach the controls below. The
        // full-screen overlayContainer has no listener, so taps above the bar still reach the
        // boxes and pick the target.
        container.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(500);

        container.startAnimation(animation1);
        container.setFocusable(true);
        container.setFocusableInTouchMode(true);
        // Cancel drops the pending mode, and setWaitForImageSelection(0) fades the overlay out.
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isSpecialEffect = false;
                setWaitForImageSelection(0);
            }
        });
    }

    /**
     * Clears the pending mode, then opens the image editor built by AdobeImageIntent on
     * imgPathInterrmidiate, with output written to outputURI. The result arrives as
     * AVIARY_REQUEST_CODE. Both fields must be set first, as onClickImage does.
     */
    private void openAdobeEditScreen(int index) {
        setWaitForImageSelection(0);
        Uri imageUri = Uri.fromFile(new File(imgPathInterrmidiate));

        final Intent imageEditorIntent = new AdobeImageIntent.Builder(this).setData(imageUri).withOutput(Uri.parse(outputURI)).build();

        imageEditorIntent.putExtra("tools-list", Constants.TOOLS_LIST_FOR_BG_IMAGE);
        imageEditorIntent.putExtra("pos", index);
        imageEditorIntent.putExtra("uri", outputURI);
        imageEditorIntent.putExtra("extra-output-uri", Uri.parse(outputURI));
        startActivityForResult(imageEditorIntent, AVIARY_REQUEST_CODE);

    }


    /**
     * Stores the mode and shows or hides the prompt overlay. Values other than 0, 1, 2,
     * IMAGEDELETE and ROTATEIMAGE store the mode without touching the overlay.
     */
    public void setWaitForImageSelection(int waitForImageSelection) {
        mWaitForImageSelection = waitForImageSelection;
        switch (waitForImageSelection) {

            case 0:
                hideWaitForSelectionUI();
                break;
            case 1:
                showWaitForSelectionUI(getResources().getString(R.string.editor_aviary_bottom_bar_msg_add));
                break;
            case 2:
                showWaitForSelectionUI(getResources().getString(R.string.editor_aviary_bottom_bar_msg_remove));
                break;

            default:
                switch (waitForImageSelection){
                    case IMAGEDELETE:
                        showWaitForSelectionUI(getResources().getString(R.string.editor_aviary_bottom_bar_msg_remove));
                        break;

                    case ROTATEIMAGE:
                        showWaitForSelectionUI(getResources().getString(R.string.editor_aviary_bottom_bar_msg_remove));
                        break;
                }

        }
    }

    /**
     * Fades the overlay out over 500 ms and removes overlayContainer from the content frame when
     * the fade ends; an overlay must have been shown before.
     */
    private void hideWaitForSelectionUI() {
        AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
        animation1.setDuration(500);

        animation1.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                FrameLayout container = (FrameLayout) findViewById(android.R.id.content);
                container.removeView(overlayContainer);
            }
        });

        overlayContainer.startAnimation(animation1);
    }


    /**
     * Reads the result from outputURI, not from the intent. Only when the bitmap-changed extra is
     * true is the edited file loaded synchronously and shown in both photo views; it then becomes
     * sourceImage and the box's intermediate path, so the next effect edit and any rotation start
     * from it. The original imagePath is left alone, so hideEffect can restore it.
     */
    public void handleAviaryResult(Intent data) {

        isSpecialEffect = false;

        Uri uri = Uri.parse(outputURI);
        Bundle extra = data.getExtras();
        String path = uri.getPath().toString();
        Log.d("handleAviaryResult", "" + path);

        Log.e("handleAviaryResult", "" + extra);

        if (null != extra) {
            boolean changed = extra.getBoolean("bitmap-changed");
            if (changed) {
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
                        "file:///" + path, ApplicationMgr.getImageDisplayOptions()
                );
                picked_imgview.setImageBitmap(bitmap);
                picked_imgview_alias.setImageBitmap(bitmap);
                setupZoom(picked_imgview);
                setupZoom(picked_imgview_alias);
                sourceImage = bitmap;
                imgPathInterrmidiate = path;

                m_boxDataList.get(selectedImageID).setSourceBitmap(sourceImage);
                m_boxDataList.get(selectedImageID).setImgPathInterrmidiate(imgPathInterrmidiate);
                Log.d("handleAviaryResult", "file was changed");
            } else
                Log.d("handleAviaryResult", "file was NOT changed");

        }
    }


    /**
     * Restores a box to its original photo: undoes the rotation, reloads the original path into
     * both views, re-decodes sourceImage at product size and points the intermediate path back to
     * the original, so later edits start fresh.
     */
    private void hideEffect(int index) {
        setWaitForImageSelection(0);
        if (m_boxDataList.get(index).getRotation() != 0)
            ReverserotateImage(index);
        ImageLoader.getInstance().displayImage(FileUtils.getFileUrl(m_boxDataList.get(index).getImagePath()), picked_imgview, options);
        ImageLoader.getInstance().displayImage(FileUtils.getFileUrl(m_boxDataList.get(index).getImagePath()), picked_imgview_alias, options);

        sourceImage = decodeSampledBitmapFromFile(m_boxDataList.get(index).getImagePath(), (int) (m_boxDataList.get(index).getWidth() * templateHeightRatio), (int) (m_boxDataList.get(index).getHeight() * templateHeightRatio));

        m_boxDataList.get(index).setSourceBitmap(sourceImage);
        imgPathInterrmidiate = m_boxDataList.get(index).getImagePath();
        m_boxDataList.get(index).setImgPathInterrmidiate(imgPathInterrmidiate);
    }

    /**
     * Adds one view per text block to each tree, mapping template coordinates to screen and alias
     * pixels like the boxes, and wires the tap handlers that select a text and sync the style bar.
     */
    private void createTextView() {


        for (int i = 0; i < m_textViewDataList.size(); i++) {

            final TemplateTextView edtText = new TemplateTextView(TemplatePreviewScreen.this);
            final TemplateTextView edtTextAlias = new TemplateTextView(TemplatePreviewScreen.this);

            // With a 1200 by 1800 template shown at 866.7 by 1300, a 600 by 180 text area becomes
            // 433 by 130 on screen.
            int itemScreenHeight = (int) (containerHeight * (m_textViewDataList.get(i).getTxt_height() / img_height_original));
            int itemScreenWidth = (int) (template_width * (m_textViewDataList.get(i).getTxt_width() / img_width_original));
            final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(itemScreenWidth, itemScreenHeight);
            final RelativeLayout.LayoutParams relativeParamsAlias = new RelativeLayout.LayoutParams(
                    (int) (ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth() / (float) (template_width / itemScreenWidth)),
                    (int) (ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight() / (float) (containerHeight / itemScreenHeight)));
            float xPos = template_width * (m_textViewDataList.get(i).getTxt_xPos() / img_width_original);
            float yPos = containerHeight * (m_textViewDataList.get(i).getTxt_yPos() / img_height_original);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            relativeParams.leftMargin = (int) (xPos);
            // The alias margin rescales the integer screen margin to product pixels; for example,
            // 216 gives 1200 / (866.7 / 216) = 299.
            relativeParamsAlias.leftMargin = Math.round(ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth() / (float) (template_width / (float) relativeParams.leftMargin));
            // Top margins get fixed pixel offsets: 7 on screen and 12 in the alias for landscape
            // templates, 0 and 5 otherwise. The alias value is computed straight from template
            // units; for example, 1800 * 450 / 1800 - 5 = 445.
            if (isLandscape) {
                relativeParams.topMargin = (int) (yPos) - 7;
                relativeParamsAlias.topMargin = Math.round((ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight() * (m_textViewDataList.get(i).getTxt_yPos() / img_height_original)) - (12f));
            } else {
                relativeParams.topMargin = (int) (yPos);
                relativeParamsAlias.topMargin = Math.round((ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight() * (m_textViewDataList.get(i).getTxt_yPos() / img_height_original)) - (5f));
            }


            edtText.setGravity(Gravity.TOP);
            edtTextAlias.setGravity(Gravity.TOP);

            edtText.setBackgroundColor(Color.TRANSPARENT);
            edtTextAlias.setBackgroundColor(Color.TRANSPARENT);

            // Colours go through Color.parseColor, so they must be #RRGGBB, #AARRGGBB or a known
            // colour name; anything else throws.
            if (!TextUtils.isEmpty(m_textViewDataList.get(i).getTxt_color())) {
                edtText.setTextColor(Color.parseColor(
                        m_textViewDataList.get(i).getTxt_color()
                ));
                edtTextAlias.setTextColor(Color.parseColor(
                        m_textViewDataList.get(i).getTxt_color()
                ));
            }

            if (!TextUtils.isEmpty(m_textViewDataList.get(i).getTxt_align())) {
                setGravity(edtText, m_textViewDataList.get(i).getTxt_align());
                setGravity(edtTextAlias, m_textViewDataList.get(i).getTxt_align());
            }
            // Titles are URL-decoded, so + becomes a space and %XX sequences become characters;
            // trim drops the trailing newline the parser adds.
            try {
                edtText.setText(String.valueOf(URLDecoder.decode(m_textViewDataList.get(i).getTitle().trim(), "UTF-8")));
                edtTextAlias.setText(String.valueOf(URLDecoder.decode(m_textViewDataList.get(i).getTitle().trim(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }



            if (Utils.isTablet(this)) {

                float txtSize = m_textViewDataList.get(i).getTxt_size();
            } else {

                float txtSize = m_textViewDataList.get(i).getTxt_size();
            }

            // Text size scales like a height: 60 template units give 1300 * 60 / 1800 = 43 px on
            // screen, and 43 * 1.385 = 59.6 px in the alias.
            int txtViewSize = (int) (containerHeight * (m_textViewDataList.get(i).getTxt_size() / img_height_original));

            edtText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtViewSize);

            edtTextAlias.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtViewSize * templateWidthRatio);

            for (int j = 0; j < m_fontNames.size(); j++) {
                // The first entry whose name contains this text's stored font with spaces removed
                // wins. For example, "Dancing Script" matches DancingScriptBold before
                // DancingScript-Regular. With no match, the views keep their default face and
                // fontPath is unchanged.
                if (m_fontNames.get(j).contains(m_textViewDataList.get(i).getFont().replace(" ", ""))) {
                    fontPath = m_fontPaths.get(j);
                    fontDefaultTypeface = fontDefaultTypefaceList.get(j);
                    edtText.setTypeface(Typeface.createFromAsset(getAssets(),
                            m_fontPaths.get(j)));
                    edtTextAlias.setTypeface(Typeface.createFromAsset(getAssets(),
                            m_fontPaths.get(j)));
                    break;
                }
            }

            final int pos = i;
            edtText.setId(pos);
            edtTextAlias.setId(pos);

            edtText.setRotation(m_textViewDataList.get(pos).getAngle());
            edtTextAlias.setRotation(m_textViewDataList.get(pos).getAngle());

            // fontSize keeps the last non-zero size read; a size of 0 leaves it unchanged.
            if (m_textViewDataList.get(pos).getTxt_size() != 0) {
                fontSize = (int) m_textViewDataList.get(pos).getTxt_size();
            }

            // Selecting a text moves the border to it, brings the style bar forward and shows the
            // text's size and font name. Bold and italic come from the current typeface and
            // underline from TextViewData. The handler then clicks the alias partner, so both
            // selections move together.
            edtText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    selectedEdittextID = arg0.getId();

                    if (mTempTextView != null)
                        mTempTextView.setBackgroundColor(Color.TRANSPARENT);
                    mTempTextView = (TemplateTextView) arg0;


                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mTempTextView.setBackgroundDrawable(ContextCompat.getDrawable(TemplatePreviewScreen.this, R.drawable.black_border_thin_transparent));
                    } else {
                        mTempTextView.setBackground(ContextCompat.getDrawable(TemplatePreviewScreen.this, R.drawable.black_border_thin_transparent));
                    }

                    template_preview_layout.bringChildToFront(template_preview_hrscroll);
                    template_preview_layout_alias.bringChildToFront(template_preview_hrscroll);
                    template_preview_font_size_tv.setText(((int) m_textViewDataList.get(selectedEdittextID).getTxt_size()) + "");

                    // Uses the same first-substring font match as creation; the stored font
                    // string, not the list name, is shown.
                    for (int i = 0; i < m_fontNames.size(); i++) {
                        if (m_fontNames.get(i).contains(m_textViewDataList.get(selectedEdittextID).getFont().replace(" ", ""))) {
                            fontName = m_textViewDataList.get(selectedEdittextID).getFont();
                            template_preview_font_name_tv.setText(fontName);
                            break;
                        }
                    }


                    template_preview_hrscroll.setVisibility(View.VISIBLE);
                    // The bold and italic buttons follow the style of the current typeface, so a
                    // font file's own style counts.
                    switch (mTempTextView.getTypeface().getStyle()) {
                        case Typeface.NORMAL:
                            isBold = false;
                            isItalic = false;
                            template_preview_bold_iv.setSelected(false);
                            template_preview_italic_iv.setSelected(false);
                            break;

                        case Typeface.BOLD:
                            isBold = true;
                            isItalic = false;
                            template_preview_bold_iv.setSelected(true);
                            template_preview_italic_iv.setSelected(false);
                            break;

                        case Typeface.ITALIC:
                            isBold = false;
                            isItalic = true;
                            template_preview_bold_iv.setSelected(false);
                            template_preview_italic_iv.setSelected(true);
                            break;

                        case Typeface.BOLD_ITALIC:
                            isBold = true;
                            isItalic = true;
                            template_preview_bold_iv.setSelected(true);
                            template_preview_italic_iv.setSelected(true);
                            break;
                        default:
                            isBold = false;
                            isItalic = false;
                            template_preview_bold_iv.setSelected(false);
                            template_preview_italic_iv.setSelected(false);
                            break;
                    }


                    if (m_textViewDataList.get(selectedEdittextID).isUnderLined()) {
                        isUnderLine = true;
                        template_preview_underline_iv.setSelected(true);
                    } else {
                        isUnderLine = false;
                        template_preview_underline_iv.setSelected(false);
                    }
                    // Keeps the alias selection in step; the alias handler only moves its border.
                    edtTextAlias.performClick();

                }
            });

            edtTextAlias.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {


                    if (mTempTextViewAlias != null)
                        mTempTextViewAlias.setBackgroundColor(Color.TRANSPARENT);
                    mTempTextViewAlias = (TemplateTextView) arg0;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mTempTextViewAlias.setBackgroundDrawable(ContextCompat.getDrawable(TemplatePreviewScreen.this, R.drawable.black_border_thin_transparent));
                    } else {
                        mTempTextViewAlias.setBackground(ContextCompat.getDrawable(TemplatePreviewScreen.this, R.drawable.black_border_thin_transparent));
                    }

                }
            });


            edtText.setLayoutParams(relativeParams);
            edtTextAlias.setLayoutParams(relativeParamsAlias);
            template_preview_layout.addView(edtText);
            template_preview_layout_alias.addView(edtTextAlias);

        }
    }

    /**
     * Converts scale-independent pixels with this context's display metrics and truncates; for
     * example, 14 sp at a scaled density of 2.0 gives 28.
     */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Maps the template's alignment word to a gravity always anchored at the top; unknown values
     * fall back to left. A null string makes the switch throw.
     */
    private void setGravity(TemplateTextView edtText, String gravity) {

        switch (gravity) {
            case "left":
                edtText.setGravity(Gravity.TOP | Gravity.LEFT);
                break;
            case "right":
                edtText.setGravity(Gravity.TOP | Gravity.RIGHT);
                break;
            case "center":
                edtText.setGravity(Gravity.TOP | Gravity.CENTER);
                break;
            default:
                edtText.setGravity(Gravity.TOP | Gravity.LEFT);
                break;
        }
    }

    /**
     * Adds the underline flag to both views and records it in TextViewData, so it survives
     * reselection.
     */
    private void underlineText() {

        mTempTextView.setPaintFlags(mTempTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mTempTextViewAlias.setPaintFlags(mTempTextViewAlias.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        isUnderLine = true;

        if (selectedEdittextID > -1) {
            m_textViewDataList.get(selectedEdittextID).setUnderLined(true);
        }
    }

    /**
     * Edits the selected text in a dialog sized to 60% of the screen each way. The style buttons
     * are resynced from the current flags before it opens. OK copies the entered text into both
     * views.
     */
    private void showEditTextDialog(Context context) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_change_text);
        dialog.setCancelable(true);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // For example, a 1080 by 1920 screen gives a 648 by 1152 dialog.
        int dlg_height = (int) (metrics.heightPixels * 0.6);
        int dlg_width = (int) (metrics.widthPixels * 0.6);

        dialog.getWindow().setLayout(dlg_width, dlg_height);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        final EditText text = (EditText) dialog.findViewById(R.id.dialog_text_change_edtxt);
        text.setText(mTempTextView.getText().toString());
        Button btn_ok = (Button) dialog.findViewById(R.id.dialog_text_change_ok_btn);
        Button btn_cancel = (Button) dialog.findViewById(R.id.dialog_text_change_cancel_btn);

        if (isBold)
            template_preview_bold_iv.setSelected(true);
        else
            template_preview_bold_iv.setSelected(false);

        if (isUnderLine)
            template_preview_underline_iv.setSelected(true);
        else
            template_preview_underline_iv.setSelected(false);

        if (isItalic)
            template_preview_italic_iv.setSelected(true);
        else
            template_preview_italic_iv.setSelected(false);

        if (allignment.equalsIgnoreCase("left")) {
            template_preview_left_align_iv.setSelected(true);
            template_preview_center_align_iv.setSelected(false);
            template_preview_right_align_iv.setSelected(false);
        } else if (allignment.equalsIgnoreCase("center")) {
            template_preview_left_align_iv.setSelected(false);
            template_preview_center_align_iv.setSelected(true);
            template_preview_right_align_iv.setSelected(false);
        } else if (allignment.equalsIgnoreCase("right")) {
            template_preview_left_align_iv.setSelected(false);
            template_preview_center_align_iv.setSelected(false);
            template_preview_right_align_iv.setSelected(true);
        } else {
            template_preview_left_align_iv.setSelected(false);
            template_preview_center_align_iv.setSelected(false);
            template_preview_right_align_iv.setSelected(false);
        }

        btn_ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                mTempTextView.setText(text.getText().toString());

                mTempTextViewAlias.setText(text.getText().toString());
            }
        });
        btn_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows a drop-down list under the button: font popups have a fixed width and size popups
     * match the button. For sizes, the list scrolls to the selected text's current size; for
     * fonts, a current font found in the list also sets fontPath. The click handler routes the
     * chosen index to menuFontSelect or menuFontSize.
     */
    public void showPopUp(final LinearLayout font_ll, final String[] items, final String type) {
        if (font_ll != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.popup_window, null);
            final PopupWindow pw = new PopupWindow(this);
            pw.setContentView(view);
            pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            pw.setFocusable(true);

            if (type.equals("font"))
                pw.setWidth(Utils.getDpDimension(this, com.intuit.sdp.R.dimen._200sdp));
            else
                pw.setWidth(font_ll.getWidth());

            pw.setHeight(Utils.getDpDimension(this, com.intuit.sdp.R.dimen._100sdp));

            pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pw.setAnimationStyle(R.style.DialogAnimation);
            pw.showAsDropDown(font_ll);

            ListView menuListview = (ListView) view.findViewById(R.id.popup_list);

            if (type.equals("size")) {
                // indexOf returns -1 when the truncated size is not among "1" to "100", for
                // example 0 or anything over 100.
                int position = Arrays.asList(items).indexOf((int) m_textViewDataList.get(selectedEdittextID).getTxt_size() + "");
                menuListview.setAdapter(new PopupMenuAdapter(this, items, (int) m_textViewDataList.get(selectedEdittextID).getTxt_size()));
                menuListview.smoothScrollToPosition(position);

            } else {
                if (m_fontNames.contains(fontName)) {
                    int position = Arrays.asList(items).indexOf(fontName);
                    fontPath = m_fontPaths.get(position);
                    menuListview.smoothScrollToPosition(position);
                }

                menuListview.setAdapter(new PopupMenuAdapter(this, items, fontName));
            }
            menuListview.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (type.equals("font")) {
                        menuFontSelect(items, position);
                    } else if (type.equals("size")) {
                        menuFontSize(items, position);
                    }

                    pw.dismiss();
                }
            });
            menuListview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    view.requestLayout();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
    }


    /**
     * Applies the font at position to both views and makes it current; the text's stored font
     * becomes the list name. Bold and italic are reset to the font file's own style, so an earlier
     * bold toggle does not carry over.
     */
    private void menuFontSelect(String[] items, int position) {

        mTempTextView.setTypeface(Typeface.createFromAsset(getAssets(),
                m_fontPaths.get(position)));
        mTempTextViewAlias.setTypeface(Typeface.createFromAsset(getAssets(),
                m_fontPaths.get(position)));
        template_preview_font_name_tv.setText(items[position]);

        fontName = items[position];
        fontPath = m_fontPaths.get(position);
        fontDefaultTypeface = fontDefaultTypefaceList.get(position);

        if (selectedBoxID > -1 && m_textViewDataList != null)
            m_textViewDataList.get(selectedEdittextID).setFont(fontName);

        isBold = false;
        isItalic = false;

        switch (fontDefaultTypeface.getStyle()) {
            case Typeface.NORMAL:
                isBold = false;
                isItalic = false;
                template_preview_bold_iv.setSelected(false);
                template_preview_italic_iv.setSelected(false);
                break;

            case Typeface.BOLD:
                isBold = true;
                isItalic = false;
                template_preview_bold_iv.setSelected(true);
                template_preview_italic_iv.setSelected(false);
                break;

            case Typeface.ITALIC:
                isBold = false;
                isItalic = true;
                template_preview_bold_iv.setSelected(false);
                template_preview_italic_iv.setSelected(true);
                break;

            case Typeface.BOLD_ITALIC:
                isBold = true;
                isItalic = true;
                template_preview_bold_iv.setSelected(true);
                template_preview_italic_iv.setSelected(true);
                break;
            default:
                isBold = false;
                isItalic = false;
                template_preview_bold_iv.setSelected(false);
                template_preview_italic_iv.setSelected(false);
                break;
        }
    }

    /**
     * The chosen size is in template units. Screen px = containerHeight * size /
     * img_height_original; for example, 24 gives 1300 * 24 / 1800 = 17 px, and the alias gets 17 *
     * 1.385 = 23.5 px. Both branches of the tablet test parse the same value. The size is stored
     * back in TextViewData.
     */
    private void menuFontSize(String[] items, int position) {

        int convertToSP = (Utils.isTablet(TemplatePreviewScreen.this)) ?
                Integer.parseInt(items[position]) : Integer.parseInt(items[position]);

        int screenImageSize = (int) (containerHeight * ((float) convertToSP / img_height_original));

        mTempTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenImageSize);
        mTempTextViewAlias.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenImageSize * templateHeightRatio);
        fontSize = Integer.parseInt(items[position]);
        template_preview_font_size_tv.setText(items[position]);
        m_textViewDataList.get(selectedEdittextID).setTxt_size(convertToSP);

    }

    /**
     * Strings "1" to "100", so the index of a size is size - 1.
     */
    private String[] getTextSizeArray() {
        String[] stringArray = new String[100];
        for (int i = 1; i <= 100; i++) {
            stringArray[i - 1] = String.valueOf(i);
        }
        return stringArray;

    }


    /**
     * Hides the style bar and clears both selection borders; the selected views stay in
     * mTempTextView and mTempTextViewAlias.
     */
    private void hideEditTextStyleBar() {
        template_preview_hrscroll.setVisibility(View.GONE);

        if (mTempTextView != null)
            mTempTextView.setBackgroundColor(Color.TRANSPARENT);

        if (mTempTextViewAlias != null)
            mTempTextViewAlias.setBackgroundColor(Color.TRANSPARENT);
    }


    /**
     * Returns at once when checkStoragePermission is false. Otherwise it rates the last picked
     * photo with refreshCropQualityIndex. Index 3 or 4 asks first, where the positive button
     * cancels and the negative button proceeds; lower indexes export at once through
     * CropImageTask.
     */
    public void exportAndAddToBasket() {

        PermissionHelper permissionHelper = new PermissionHelper(this);
        if (!permissionHelper.checkStoragePermission()) {
            return;
        }

        int index = refreshCropQualityIndex(imgPath);

        if (index >= 3) {
            String displayedString = getString(R.string.makebasket_imagecrop_popup);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(displayedString);
            builder.setCancelable(false);
            Log.d("dialog quality", "show");

            builder.setPositiveButton(getResources().getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.makebasket_imagecrop_order), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new CropImageTask(TemplatePreviewScreen.this).execute("");
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            new CropImageTask(TemplatePreviewScreen.this).execute("");
        }

    }

    @Override
    public void onclickColor(int selectedColor) {
        mTempTextView.setTextColor(selectedColor);
        mTempTextViewAlias.setTextColor(selectedColor);
    }

    /**
     * Camera and storage are always offered, and the album entry only when a DCIM folder exists on
     * external storage. The order must match the switch in onItemClick: 0 camera, 1 storage, 2
     * album.
     */
    private String[] getDialogOptions() {
        ArrayList<String> objItems;

        objItems = new ArrayList<>();
        objItems.add(getString(R.string.common_choice_takeashot));
        objItems.add(getString(R.string.common_choice_sdcard));
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        if (dcim.exists()) {
            objItems.add(getString(R.string.common_choice_photoalbum));
        }

        String[] options = new String[objItems.size()];
        for (String string : objItems) {
            options[objItems.indexOf(string)] = string;
        }

        return options;
    }

    /**
     * Opens the photo source chooser for the selected box and hides the style bar. The camera
     * result returns with CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE and both picker modes with 4096.
     * Each choice runs only when checkCameraPermission returns true.
     */
    private void onItemClick() {

        template_preview_hrscroll.setVisibility(View.GONE);

        builder = new AlertDialog.Builder(this);

        final String[] options = getDialogOptions();

        builder.setTitle(getString(R.string.common_choice_title));

        builder.setItems(options, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int item) {

                switch (item) {
                    case 0:
                        if (permissionHelper.checkCameraPermission()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, FileUtils.getPhotoFilename());
                            values.put(MediaStore.Images.Media.DESCRIPTION, TemplatePreviewScreen.this.getString(R.string.image_captured_by_camera));

                            // The camera writes to this file URI, which is kept in imageUri for
                            // onActivityResult.
                            imageUri = Uri.parse("file:////sdcard/Example Photo Orders//" + FileUtils.getPhotoFilename());
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                        }

                        break;
                    case 1:

                        if (permissionHelper.checkCameraPermission()) {
                            // The picker gets this screen's extras plus the mode and the flags
                            // that make it return here.
                            Intent myIntent = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(TemplatePreviewScreen.this));
                            myIntent.putExtras(TemplatePreviewScreen.this.getIntent().getExtras());
                            myIntent.putExtra("selectMode", "fromsd");
                            myIntent.putExtra("returnToWorkspace", true);
                            myIntent.putExtra("isTemplate", true);
                            startActivityForResult(myIntent, 4096);
                        }

                        break;
                    case 2:

                        code = 102;
                        if (permissionHelper.checkCameraPermission()) {
                            Intent galleryIntent = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(TemplatePreviewScreen.this));
                            galleryIntent.putExtras(TemplatePreviewScreen.this.getIntent().getExtras());
                            galleryIntent.putExtra("selectMode", "gallery");
                            galleryIntent.putExtra("returnToWorkspace", true);
                            galleryIntent.putExtra("isTemplate", true);
                            startActivityForResult(galleryIntent, 4096);
                        }

                        break;
                    default:
                        break;
                }
            }
        });

        builder.show();

    }

    /**
     * Rates how well an image's pixel size covers the on-screen photo view, from 0 (best) to 4
     * (worst). It reads only the file's bounds, divides its width and height by the view's sides
     * (swapped at 90 and 270 degrees) and takes the smaller ratio. Example: a 600 by 400 image in
     * a 433 by 650 view at angle 0 gives min(400 / 650, 600 / 433) = 0.615, index 2. Returns 0 for
     * a null path or before the template is sized.
     */
    public int refreshCropQualityIndex(String imgPath) {

        int quality = 0;
        if (containerHeight != 0 && template_width != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (imgPath == null)
                return 0;
            // If the file cannot be read, outWidth and outHeight are -1, which gives a negative
            // ratio and index 4.
            BitmapFactory.decodeFile(FileUtils.removeImageLoaderPrefix(imgPath), options);

            int w = options.outWidth;
            int h = options.outHeight;

            float w1 = w;
            float h1 = h;

            float ar1 = (float) picked_imgview.getWidth() / (float) picked_imgview.getHeight();
            float ar2 = output_img_width / output_img_height;

            Log.w("quality", "ar1: " + ar1);
            Log.w("quality", "ar2: " + ar2);

            float w2 = picked_imgview.getWidth();
            float h2 = picked_imgview.getHeight();

            // box size as seen by the image, swapped when the image is rotated by 90/270 degrees
            float did = 0;
            float dsd = 0;
            if (angle % 180 != 0) {
                did = h2;
                dsd = w2;
            } else {
                did = w2;
                dsd = h2;
            }
            float q1 = w1 / did;
            float q2 = h1 / dsd;

            try {
                float quality_index = 1000;
                if (did > dsd) {
                    if (angle % 180 != 0)
                        quality_index = Math.min(h1 / did, w1 / dsd);
                    else
                        quality_index = Math.min(q2, q1);
                } else if (did < dsd) {
                    if (angle % 180 != 0)
                        quality_index = Math.min(h1 / did, w1 / dsd);
                    else
                        quality_index = Math.min(q2, q1);
                } else
                    quality_index = Math.min(q1, q2);
                Log.e("quality", "quality is: " + quality_index);
                // At least 1 gives 0, above 0.8 gives 1, above 0.6 gives 2, above 0.42 gives 3,
                // and anything lower gives 4.
                if (quality_index >= 1) {
                    quality = 0;
                } else if (quality_index > 0.8) {
                    quality = 1;
                } else if (quality_index > 0.6) {
                    quality = 2;
                } else if (quality_index > 0.42) {
                    quality = 3;
                } else {
                    quality = 4;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return quality;
    }


    /**
     * Compares the image's aspect with the selected photo view's, both rounded to two decimals.
     * Example: a 433 by 650 view gives 0.67 and a 1.5 image gives a difference of 0.83, so the
     * mode is 0. Any difference under 0.5, including every case where the image is narrower, gives
     * 2.
     */
    public void setHowImageWillBeMoved(int originalWidth, int originalHeight) {
        float previewAspect = ((ImageView) template_preview_layout.findViewById(selectedImageID)).getWidth() / (float) ((ImageView) template_preview_layout.findViewById(selectedImageID)).getHeight();

        previewAspect = Utils.round(previewAspect, 2);
        float originalAspect = Utils.round(originalWidth / (float) originalHeight, 2);

        if (originalAspect - previewAspect < 0.5) {
            mHowImageWillBeMoved = 2;
        } else {
            if (previewAspect > originalAspect)
                mHowImageWillBeMoved = 1;
            else
                mHowImageWillBeMoved = 0;
        }
    }

    /**
     * Reads the default crop style from the app-config.xml asset through XmlUtils; returns an
     * empty string if reading throws.
     */
    protected String readCropstyle() {
        InputStream inputStream = null;
        String result = "";
        try {
            inputStream = getAssets().open("app-config.xml");
            result = XmlUtils.getDefaultCropStyle(inputStream);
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
        return result;
    }

    /**
     * Builds a second, plain rendering of the template in template_preview_layout_to_render: one
     * FIT_CENTER photo per box, decoded at full size from its path and scaled from screen pixels
     * to product pixels, then the background on top. It overwrites the shared options and
     * sourceImage fields as it goes.
     */
    private void createFinalImage() {

        final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        template_preview_layout_to_render.setLayoutParams(relativeParams);

        for (int i = 0; i < m_boxDataList.size(); i++) {
            box_width = m_boxDataList.get(i).getWidth();
            box_height = m_boxDataList.get(i).getHeight();
            box_x_pos = m_boxDataList.get(i).getXpos();
            box_y_pos = m_boxDataList.get(i).getYpos();


            final PhotoView imagePicker = new PhotoView(this);

            // Screen to product pixels: 433.3 wide in an 866.7 wide template is half, so 1200 *
            // 0.5 = 600.
            box_width = ((float) ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth() * (float) (box_width / template_width));
            box_height = ((float) ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight() * (float) (box_height / containerHeight));
            boxImageLayoutParams = new RelativeLayout.LayoutParams((int) box_width, (int) box_height);


            box_x_pos = ((float) ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight() * (float) (box_x_pos / containerHeight));
            box_y_pos = ((float) ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight() * (float) (box_y_pos / containerHeight));

            if (box_x_pos > 0) {
                boxImageLayoutParams.leftMargin = (int) box_x_pos;
            }

            if (box_y_pos > 0) {
                boxImageLayoutParams.topMargin = (int) box_y_pos;
            }


            imagePicker.setLayoutParams(boxImageLayoutParams);
            imagePicker.setBackgroundColor(getResources().getColor(R.color.white));

            BitmapFactory.Options options = new BitmapFactory.Options();
            sourceImage = BitmapFactory.decodeFile(m_boxDataList.get(i).getImagePath(), options);

            imagePicker.setImageBitmap(sourceImage);
            imagePicker.setAdjustViewBounds(true);
            imagePicker.setScaleType(ScaleType.FIT_CENTER);
            template_preview_layout_to_render.addView(imagePicker);
        }

        final ImageView img_bg = new ImageView(TemplatePreviewScreen.this);
        img_bg.setAdjustViewBounds(true);

        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        ImageLoader.getInstance().displayImage(Uri.fromFile(zipFile).toString(), img_bg, options);
        img_bg.setImageURI(Uri.fromFile(zipFile));
        template_preview_layout_to_render.addView(img_bg);
    }


    /**
     * Copies each screen photo's pan onto its alias by scaling the translation entries by the
     * width and height ratios; for example, -50 with a 433 px screen view and a 600 px alias
     * becomes -69.3. The alias keeps its own scale entries. Boxes whose views are not found in
     * both trees are skipped.
     */
    private void setLargeBoxImageMatrix() {
        for (int i = 0; i < m_boxDataList.size(); i++) {

            PhotoView imgView = (PhotoView) template_preview_layout.findViewById(i);
            PhotoView imgAliasView = (PhotoView) template_preview_layout_alias.findViewById(i);

            if (imgView != null && imgAliasView != null) {
                Matrix smallMatrix = imgView.getImageMatrix();
                Matrix largeMatrix = imgAliasView.getImageMatrix();

                float[] smallImageValues = new float[9];
                float[] largeImageValues = new float[9];

                smallMatrix.getValues(smallImageValues);
                largeMatrix.getValues(largeImageValues);

                largeImageValues[Matrix.MTRANS_X] = smallImageValues[Matrix.MTRANS_X] * (imgAliasView.getWidth() * 1.0f) / imgView.getWidth();
                largeImageValues[Matrix.MTRANS_Y] = smallImageValues[Matrix.MTRANS_Y] * (imgAliasView.getHeight() * 1.0f) / imgView.getHeight();

                largeMatrix.setValues(largeImageValues);
                imgAliasView.setImageMatrix(largeMatrix);

            }
        }
    }

    /**
     * Fills deviceWidth and deviceHeight from the default display.
     */
    private void getDeviceWidthHeight(){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        deviceHeight = displaymetrics.heightPixels ;
        deviceWidth = displaymetrics.widthPixels;
    }



    /**
     * Exports the alias tree as a PNG and adds it to the order. The constructor shows the progress
     * dialog, so the task must be created on the UI thread. onPreExecute, also on the UI thread,
     * draws the views, and doInBackground only writes the file; a returned path of -1 marks
     * failure.
     */
    private class CropImageTask extends AsyncTask<String, Void, String> {

        private Activity mActivity;
        Bitmap bmOverlay;
        private ProgressDialog mDialog;

        CropImageTask(Activity activity) {
            mActivity = activity;
            mDialog = new ProgressDialog(mActivity);
            mDialog.setTitle(getString(R.string.makebasket_imagecrop_title));
            mDialog.setMessage(getString(R.string.please_wait));
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            mDialog.show();
        }

        @Override
        protected void onPreExecute() {

            template_preview_hrscroll.setVisibility(View.GONE);

            // Screen pan offsets are copied first; without this the output would show the alias's
            // own crop.
            setLargeBoxImageMatrix();

            // viewToBitmap sizes the bitmap from its last two arguments, the product's optimal
            // width and height.
            bmOverlay = viewToBitmap(template_preview_layout_alias, (int) template_width, (int) containerHeight, ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth(), ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight());

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... modes) {
            String fileName = null;

            try {
                template_preview_layout_to_render.setDrawingCacheEnabled(true);
                template_preview_layout_to_render.buildDrawingCache();
                Bitmap finalBitmap = template_preview_layout_to_render.getDrawingCache();

                fileName = FileUtils.getUniqueFilePath(product_id);

                // Only the alias bitmap is written, and it is recycled right after, so it cannot
                // be used again.
                FileUtils.writeBitmapToFilePng(fileName, bmOverlay);
                bmOverlay.recycle();
                Runtime.getRuntime().gc();
            } catch (Exception e) {
                e.printStackTrace();
                fileName = "-1";
            }
            catch (OutOfMemoryError e) {
                fileName = "-1";
            }
            return fileName;
        }


        @Override
        protected void onPostExecute(String filename) {
            super.onPostExecute(filename);

            mDialog.dismiss();
            // A null or -1 name only closes the dialog, and the user stays in the editor.
            if (filename != null && !filename.equals("-1")) {
                goToBasketScreen(filename);
            }
        }

        /**
         * Draws overlay over base at the origin into a new bitmap of base's size and config; any
         * part of overlay outside base is cut off.
         */
        public Bitmap overlay(Bitmap base, Bitmap overlay) {
            Bitmap bmOverlay = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(base, new Matrix(), null);
            canvas.drawBitmap(overlay, 0, 0, null);
            return bmOverlay;
        }

        /**
         * Decodes the full background, scales it to the product size and puts it into the view's
         * background child, found by the TEMPLATE_IMAGEVIEW_ID value. It then lays the view out at
         * its params size and draws it into a w by h bitmap. The background is taken out and
         * recycled afterwards, so the alias goes back to transparent.
         */
        private Bitmap viewToBitmap(View view, int templateWidth, int templateHeight, int w, int h) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap backgroundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(zipFile.getAbsolutePath(), options), ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth(), ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight(), true);

            if (view.findViewById(1232456454) instanceof ImageView) {
                ((ImageView) view.findViewById(1232456454)).setImageBitmap(backgroundBitmap);
            }

            Bitmap bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);

            final Canvas canvas = new Canvas(bitmap);
            // Lays out the view at its params size before drawing, so the children take their
            // product-sized positions.
            view.layout(0, 0, view.getLayoutParams().width, view.getLayoutParams().height);
            view.draw(canvas);
            if (view.findViewById(1232456454) instanceof ImageView) {
                ((ImageView) view.findViewById(1232456454)).setImageBitmap(null);
            }
            backgroundBitmap.recycle();

            return bitmap;
        }

        /**
         * Gives the layout an exact width and height, measures it, lays it out and draws it into a
         * bitmap of that size, then puts the old params back.
         */
        public Bitmap loadBitmapFromView(RelativeLayout relativeLayout, int width, int height, Bitmap.Config bitmapConfig) {
            ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();

            relativeLayout.setScaleX((float)width/params.width);
            relativeLayout.setScaleY((float)height/params.height);
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            relativeLayout.measure(View.MeasureSpec.makeMeasureSpec(relativeLayout.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(relativeLayout.getLayoutParams().height, View.MeasureSpec.EXACTLY));
            relativeLayout.layout(0, 0, relativeLayout.getMeasuredWidth(), relativeLayout.getMeasuredHeight());


            Bitmap returnedBitmap = Bitmap.createBitmap(width, height, bitmapConfig);
            Canvas c = new Canvas(returnedBitmap);
            relativeLayout.draw(c);

            relativeLayout.setLayoutParams(params);

            return returnedBitmap;
        }

        /**
         * Method moves to the BasketScreen.
         *
         */
        private void goToBasketScreen(String mImagePath) {

            // add product to the basket
            EcceImage ecceImage = new EcceImage();
            ecceImage.setFilepath(mImagePath);
            ecceImage.setFilename(FileUtils.getFileName(mImagePath));

            // If the current product already has images, the new one is appended. When the same
            // product object is already in the order list, its image list is replaced by just the
            // new image; otherwise the product is added. A product without images gets a list
            // holding the new image and is added to the order.
            ArrayList<EcceImage> images = ApplicationMgr.getInstance().getCurrentProduct().getImages();
            if (images == null)
                images = new ArrayList<>();

            if (images.size() > 0) {
                Product product = ApplicationMgr.getInstance().getCurrentProduct();
                ArrayList<Product> orderProducts = ApplicationMgr.getInstance().getOrderRequest()
                        .getOrderProducts();

                boolean isProductExist = false;
                images.add(ecceImage);
                product.setImages(images);
                for (int i = 0; i < orderProducts.size(); i++) {
                    // Identity comparison: only the same Product instance counts as already
                    // ordered.
                    if (product == orderProducts.get(i)) {
                        Log.e("product", "product exists.");
                        isProductExist = true;
                        ArrayList<EcceImage> ecceImages1 = new ArrayList<>();
                        ecceImages1.add(ecceImage);
                        product.setImages(ecceImages1);
                        orderProducts.set(i, product);
                        break;
                    }
                }
                if (!isProductExist) {
                    orderProducts.add(product);
                } else {
                    ApplicationMgr.getInstance().getOrderRequest().setOrderProducts(orderProducts);
                }
            } else {
                images.add(ecceImage);
                ApplicationMgr.getInstance().getCurrentProduct().setImages(images);
                ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().add(ApplicationMgr.getInstance().getCurrentProduct());
            }


            Intent intent = null;
            // Opens the basket screen for the device type; only phones in category 110 close this
            // screen, and the others keep it on the back stack.
            if (Utils.isTablet(TemplatePreviewScreen.this))
                intent = new Intent(TemplatePreviewScreen.this, BasketScreenTablet.class);
            else
                intent = new Intent(TemplatePreviewScreen.this, BasketScreenPhone.class);
            intent.putExtra("categoriesNum", mCategoryNumber);
            startActivity(intent);
            if (!Utils.isTablet(TemplatePreviewScreen.this) && mCategoryNumber == 110)
                finish();

        }
    }

}
