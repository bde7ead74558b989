package com.quameno.util;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

/**
 * App-wide constants. The paths are set again by CountryScreen.loadPackageSystem from the real
 * package and files dir; the defaults here only serve until then. The page overview sizes and
 * PADDING_TYPE_2 are scaled to the display density by the overview screens.
 */
public class Constants {

	/** Adjust event token tracked after a successful order. */
	public static final String ADJUST_ORDER_TOKEN = "order0";

	public static String APP_PACKAGE_NAME = "com.ephoto.photonew";
	/** Ends with "/"; the config folder, projectList.txt and carousel.xml live below it. */
	public static String ROOT_FOLDER_FILE = "/data/data/com.ephoto.photonew/files/";
	public static String ROOT_IMAGE_FOLDER = ROOT_FOLDER_FILE + "images/";
	public static String PROJECT_ORDER_FILEPATH = ROOT_FOLDER_FILE + "orderProduct.txt";
	/** The folder ApplicationMgr creates on first use. */
	public static final String THUMBNAIL_DIRECTORY = "/sdcard/Acme Photo Orders/thumbnail/";

	/** Spinner label of the product's own maximum ratio; it has no ':' on purpose. */
	public static final String ASPECT_RATIO_MAX = "Max";
	public static final String[] ASPECT_RATIOS = { "9:13", "10:15", "13:18", "15:20", "20:30" };
	public static final String[] ASPECT_RATIOS_CROP = { ASPECT_RATIO_MAX, "9:13", "10:15", "13:18", "15:20", "20:30" };

	/** Display categories, lower case, as the product list and local-config.xml name them. */
	public static final List<String> CATEGORIES_PHOTOBOOKS = Arrays.asList("photobooks", "pbsoftcover", "pbhardcover");
	public static final List<String> CATEGORIES_AUTOCOLLAGE = Arrays.asList("autocollage");
	public static final List<String> CATEGORIES_LIST_CANVAS = Arrays.asList("canvas");
	public static final List<String> CATEGORIES_LIST_POSTER = Arrays.asList("posters");
	/** Variant names (without "variant_") left out when the product list is parsed. */
	public static final List<String> EXCLUDE_PRODUCTLIST_VARIANTS = Arrays.asList();

	/** ClipData labels of the drag and drop in the workspaces. */
	public static final String DRAGGED_IMAGE_URL = "dragged_image_url";
	public static final String DRAGGED_PHOTO_POSITION = "dragged_photo_position";

	public static final String[] MONTH_SIZE = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };

	public static int PADDING_TYPE_2 = 30;
	public static int PAGEOVERVIEW_IMAGE_WIDTH = 150;
	public static int PAGEOVERVIEW_IMAGE_HEIGHT = 150;

	/** Trim widths in cm, turned into workspace pixels by Utils.uncertaintyAreaWidth. */
	public static final float PHOTOBOOK_UNCERTAINTY_AREA_WIDTH_ORIGINAL = 0.5f;
	public static final float PHOTOBOOK_UNCERTAINTY_AREA_HARDCOVER_COVER_WIDTH = 1.5f;
	public static float PHOTOBOOK_UNCERTAINTY_AREA_WIDTH = PHOTOBOOK_UNCERTAINTY_AREA_WIDTH_ORIGINAL;

	/** One {bottom, top} gradient per quality box, from 0 (best) to 4 (worst). */
	public static final int[][] QUALITY_COLORS = {
			{ Color.rgb(0, 150, 0), Color.rgb(90, 220, 90) },
			{ Color.rgb(110, 170, 0), Color.rgb(180, 230, 60) },
			{ Color.rgb(220, 180, 0), Color.rgb(255, 230, 80) },
			{ Color.rgb(230, 110, 0), Color.rgb(255, 170, 70) },
			{ Color.rgb(190, 0, 0), Color.rgb(255, 80, 80) } };

	/** Tool lists handed to the image editor. */
	public static final String[] TOOLS_LIST_FOR_BG_IMAGE = { "ENHANCE", "EFFECTS", "CROP", "ORIENTATION", "LIGHTING",
			"COLOR", "SHARPNESS", "FOCUS", "VIGNETTE", "REDEYE", "WHITEN", "BLEMISH", "FRAMES", "STICKERS", "TEXT", "DRAW" };
	public static final String[] TOOLS_LIST_FOR_SUB_IMAGE = { "ENHANCE", "EFFECTS", "CROP", "ORIENTATION", "LIGHTING",
			"COLOR", "SHARPNESS", "FOCUS", "VIGNETTE", "REDEYE", "WHITEN", "BLEMISH", "STICKERS", "TEXT", "DRAW" };
	public static final String[] TOOLS_LIST_FOR_SUB_IMAGE_FRAME = { "FRAMES" };

	public static boolean isFlinged = false;

	/** Title text sizes; the last two characters are cut off to get the number. */
	public static final String[] textSizeitems = { "8sp", "10sp", "12sp", "14sp", "16sp", "18sp", "20sp", "22sp", "24sp",
			"28sp", "32sp", "36sp", "40sp" };
}
