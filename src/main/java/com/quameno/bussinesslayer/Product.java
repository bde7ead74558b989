/*
 * Models one orderable product: the display, geometry and variant data parsed from a server
 * key-value list, plus per-order state such as images, recipients, amount and title text.
 * stringToProduct reads a response whose first line holds an operation status and whose second
 * holds an error text. It builds one Product per productid line, routes each later "p<n>_" line to
 * the most recent product, and then sorts the list by sort value. The copy constructor and clone
 * copy fields by reference, so a copy shares its variant maps, image list and product group list
 * with its source. delete removes those image files whose path contains a fixed folder name.
 */
package com.quameno.bussinesslayer;

import com.quameno.service.TronliteException;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Product implements Serializable {

	private static final long serialVersionUID = -3464382827694571363L;

	private String mTitleContent;

	private String mTitleColor;

	private String mTitleFont;

	private int mTitleSize;

	/**
	 * Stays 1 unless a numberofcomponents line or the setter overrides it.
	 */
	private int mNumberOfComponents = 1;

	/**
	 * Order quantity, 1 by default; parsing never sets it.
	 */
	private int mAmount = 1;
	private int mSkipImage = 0;

	/**
	 * Starts as an empty string rather than null, so callers can compare it without a null check.
	 */
	private String mSaveyourmemoriesOption = "";

	/**
	 * Starts empty; the copy constructor shares the source's list, while clone gives the target a
	 * new empty list.
	 */
	private ArrayList<Recipient> mRecipients = new ArrayList<Recipient>();

	/**
	 * delete walks this list; the copy constructor and clone share it with their source.
	 */
	private ArrayList<EcceImage> mImages = new ArrayList<EcceImage>();

	// Keys of the server's key-value product list, without the "p<n>_" prefix.
	public static final String GLOBAL_VARIANT = "globalvariant_";
	/**
	 * "globalvariant_" does not start with "variant_", so the startsWith tests in stringToProduct
	 * keep the two groups apart.
	 */
	public static final String VARIANT = "variant_";
	public static final String WIDTHCM = "widthcm";
	public static final String HEIGHTCM = "heightcm";
	public static final String CALENDAR_COVER_TYPE = "calendarcovertype";
	public static final String BACKGROUND_COLOR = "backgroundcolor";
	public static final String PRODUCTGROUP = "productgroup";
	public static final String SORT = "sort";
	public static final String PREVIEWMODEL = "previewmodel";
	/**
	 * getProductProperty treats any raw key ending with this value as the start of the next
	 * product and strips the next index's prefix from it.
	 */
	public static final String PRODUCT_ID = "productid";
	public static final String PRICE = "price";
	public static final String DISPLAYCATEGORY = "displaycategory";
	public static final String PLUGIN = "plugin";
	public static final String ASPECTRATIOHEIGHT = "aspectratioheight";
	public static final String ASPECTRATIOWIDTH = "aspectratiowidth";
	public static final String OPTIMALHEIGH = "optimalheight";
	public static final String OPTIMALWIDTH = "optimalwidth";
	public static final String REALPAGES = "realpages";
	public static final String COVERTYPE = "covertype";
	public static final String MAXASPECTRATIOHEIGHT = "maxaspectratioheight";
	public static final String MAXASPECTRATIOWIDTH = "maxaspectratiowidth";
	public static final String ISFIXEDORIENTATION = "isfixedorientation";
	public static final String DISPLAYDESCR = "displaydescr";
	public static final String DISPLAYIMAGE = "displayimage";
	public static final String DISPLAYNAME = "displayname";
	public static final String AMOUNT = "amount";
	public static final String NUMBEROFCOMPONENTS = "numberofcomponents";
	
	// Variant values of this product, keyed by "variant_..." / "globalvariant_..."
	private Map<String, String> mVariants;
	private Map<String, String> mGlobalVariants;
	// Display names of the variants, shared by all parsed products
	private Map<String, String> mVariantNames;
	
	// The display and internal names of the product
	private String mDisplayName = "";
	private String mDisplayCategory; // Part after "::" of the category value
	private String mRawDisplayCategory; // The full category value

	private int mProductId;
	/**
	 * Parsed as an int by Utils.stringToInt, like every numeric property here.
	 */
	private int mPrice;
	private String mPlugin;
	/**
	 * Only ordering key of the comparator that stringToProduct applies to its result.
	 */
	private int mSort;
	private int mOptimalWidth;
	private int mOptimalHeight;
	private int mAspectRatioWidth;
	private int mAspectRatioHeight;
	private int mMaxAspectRatioWidth;
	private int mMaxAspectRatioHeight;
	private int mRealPages;
	private int mCoverType;
	/**
	 * Set true either by an isfixedorientation line or by a photobook category; whichever line
	 * comes later in the input wins, because lines apply in order.
	 */
	private boolean mIsfixedorientation;
	private String mVariantAdditional;
	private String mCvsFilePath;
	/**
	 * Null until a productgroup line arrives; each such line replaces the whole list.
	 */
	private ArrayList<String> mProductGroup;
	private String mDisplayImage;
	private String mDisplayDescr;
	private String mPreviewModel;
	/**
	 * Copied by clone but not by the copy constructor.
	 */
	private String mSessionId;
	private String mSignatureImage;
	private int mWidthCm;
	private int mHeightCm;
	private int mCalendarCoverType;
	private String mBackgroundColor;

	/**
	 * mVariantNames stays null here; stringToProduct fills it after all lines are read.
	 */
	public Product() {
		mVariants = new HashMap<String, String>();
		mGlobalVariants = new HashMap<String, String>();
	}

	/**
	 * Unlike clone, this leaves the title fields, session id, raw category, skip-image flag and
	 * signature image at their defaults. It also shares the recipient list, so adding a recipient
	 * to the copy adds it to the source too.
	 */
	public Product(Product product) {

		this.mProductId = product.mProductId;
		this.mPrice = product.mPrice;
		this.mDisplayName = product.mDisplayName;
		this.mDisplayCategory = product.mDisplayCategory;
		this.mPlugin = product.mPlugin;
		this.mSort = product.mSort;
		this.mOptimalWidth = product.mOptimalWidth;
		this.mOptimalHeight = product.mOptimalHeight;
		this.mAspectRatioWidth = product.mAspectRatioWidth;
		this.mAspectRatioHeight = product.mAspectRatioHeight;
		this.mMaxAspectRatioWidth = product.mMaxAspectRatioWidth;
		this.mMaxAspectRatioHeight = product.mMaxAspectRatioHeight;
		this.mNumberOfComponents = product.mNumberOfComponents;
		this.mRealPages = product.mRealPages;
		this.mCoverType = product.mCoverType;
		this.mIsfixedorientation = product.mIsfixedorientation;
		this.mAmount = product.mAmount;
		this.mImages = product.mImages;
		this.mVariantAdditional = product.mVariantAdditional;
		this.mRecipients = product.mRecipients;
		this.mCvsFilePath = product.mCvsFilePath;
		this.mProductGroup = product.mProductGroup;
		this.mDisplayImage = product.mDisplayImage;
		this.mDisplayDescr = product.mDisplayDescr;
		this.mPreviewModel = product.mPreviewModel;
		this.mVariants = product.mVariants;
		this.mGlobalVariants = product.mGlobalVariants;
		this.mVariantNames = product.mVariantNames;
		this.mSaveyourmemoriesOption = product.mSaveyourmemoriesOption;
		this.mWidthCm = product.mWidthCm;
		this.mHeightCm = product.mHeightCm;
		this.mCalendarCoverType = product.mCalendarCoverType;
		this.mBackgroundColor = product.mBackgroundColor;
	}

	public String getmBackgroundColor() {
		return mBackgroundColor;
	}

	public void setmBackgroundColor(String mBackgroundColor) {
		this.mBackgroundColor = mBackgroundColor;
	}

	public int getmCalendarCoverType() {
		return mCalendarCoverType;
	}

	public void setmCalendarCoverType(int mCalendarCoverType) {
		this.mCalendarCoverType = mCalendarCoverType;
	}

	public String getSaveyourmemoriesOption() {
		return mSaveyourmemoriesOption;
	}

	public void setSaveyourmemoriesOption(String mSaveyourmemoriesOption) {
		this.mSaveyourmemoriesOption = mSaveyourmemoriesOption;
	}

	public int getSkipImage() {
		return mSkipImage;
	}

	public void setSkipImage(int mSkipImage) {
		this.mSkipImage = mSkipImage;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String mSessionId) {
		this.mSessionId = mSessionId;
	}

	public String getTitleContent() {
		return mTitleContent;
	}

	public void setTitleContent(String titleContent) {
		this.mTitleContent = titleContent;
	}

	public String getTitleColor() {
		return mTitleColor;
	}

	public void setTitleColor(String titleColor) {
		this.mTitleColor = titleColor;
	}

	public String getTitleFont() {
		return mTitleFont;
	}

	public void setTitleFont(String titleFont) {
		this.mTitleFont = titleFont;
	}

	public int getTitleSize() {
		return mTitleSize;
	}

	public void setTitleSize(int titleSize) {
		this.mTitleSize = titleSize;
	}

	public String getCvsFilePath() {
		return mCvsFilePath;
	}

	public void setCvsFilePath(String cvsFilePath) {
		this.mCvsFilePath = cvsFilePath;
	}

	public int getProductId() {
		return mProductId;
	}

	public void setProductId(int productId) {
		this.mProductId = productId;
	}

	public int getPrice() {
		return mPrice;
	}

	public void setPrice(int price) {
		this.mPrice = price;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}

	public String getDisplayCategory() {
		return mDisplayCategory;
	}

	public void setDisplayCategory(String displayCategory) {
		this.mDisplayCategory = displayCategory;
	}

	public String getRawDisplayCategory() {
		return mRawDisplayCategory;
	}

	public void setRawDisplayCategory(String rawDisplayCategory) {
		this.mRawDisplayCategory = rawDisplayCategory;
	}

	public String getPlugin() {
		return mPlugin;
	}

	public void setPlugin(String plugin) {
		this.mPlugin = plugin;
	}

	public int getSort() {
		return mSort;
	}

	public void setSort(int sort) {
		this.mSort = sort;
	}

	public int getOptimalWidth() {
		return mOptimalWidth;
	}

	public void setOptimalWidth(int optimalWidth) {
		this.mOptimalWidth = optimalWidth;
	}

	public int getOptimalHeight() {
		return mOptimalHeight;
	}

	public void setOptimalHeight(int optimalHeight) {
		this.mOptimalHeight = optimalHeight;
	}

	public int getAspectRatioWidth() {
		return mAspectRatioWidth;
	}

	public void setAspectRatioWidth(int aspectRatioWidth) {
		this.mAspectRatioWidth = aspectRatioWidth;
	}

	public int getAspectRatioHeight() {
		return mAspectRatioHeight;
	}

	public void setAspectRatioHeight(int aspectRatioHeight) {
		this.mAspectRatioHeight = aspectRatioHeight;
	}

	public int getNumberOfComponents() {
		return mNumberOfComponents;
	}

	public void setNumberOfComponents(int numberOfComponents) {
		this.mNumberOfComponents = numberOfComponents;
	}

	public int getRealPages() {
		return mRealPages;
	}

	public void setRealPages(int realPages) {
		this.mRealPages = realPages;
	}

	public Map<String, String> getVariants() {
		return mVariants;
	}

	public void setVariants(Map<String, String> variants) {
		this.mVariants = variants;
	}

	public Map<String, String> getGlobalVariants() {
		return mGlobalVariants;
	}

	public void setGlobalVariants(Map<String, String> globalVariants) {
		this.mGlobalVariants = globalVariants;
	}

	/**
	 * Returns all the Values for all the non-global and global variants separated with comma
	 */
	public String getAllVariantValue() {
		// Iterates HashMap keys, so the values come out in hash order, not input order. For
		// example, variants {variant_paper=Matte} and globals {globalvariant_size=Large} yield
		// "Matte, Large". Two empty maps give "". A null value is appended as the text "null".
		String result = "";

		for (String key : mVariants.keySet()) {
			result = result + mVariants.get(key) + ", ";
		}

		for (String key : mGlobalVariants.keySet()) {
			result = result + mGlobalVariants.get(key) + ", ";
		}

		// The regex is anchored at the end, so only the final ", " separator is removed.
		return result.replaceAll(", $", "");
	}

	/**
	 * Returns all global variant values separated with comma
	 */
	public String getAllGlobalVariantValue() {
		// Same join as getAllVariantValue, limited to the global map.
		String result = "";

		for (String key : mGlobalVariants.keySet()) {
			result = result + mGlobalVariants.get(key) + ", ";
		}

		return result.replaceAll(", $", "");
	}

	/**
	 * Returns all the non-global variant values separated with comma
	 */
	public String getAllNonGlobalVariantValue() {
		// Same join as getAllVariantValue, limited to the non-global map.
		String result = "";

		for (String key : mVariants.keySet()) {
			result = result + mVariants.get(key) + ", ";
		}

		return result.replaceAll(", $", "");
	}

	public boolean isIsfixedorientation() {
		return mIsfixedorientation;
	}

	public int getAmount() {
		return mAmount;
	}

	public void setAmount(int amount) {
		mAmount = amount;
	}

	public ArrayList<EcceImage> getImages() {
		return mImages;
	}

	public void setImages(ArrayList<EcceImage> images) {
		this.mImages = images;
	}

	public ArrayList<Recipient> getRecipients() {
		return this.mRecipients;
	}

	public void setRecipients(ArrayList<Recipient> recipients) {
		this.mRecipients = recipients;
	}

	public String getVariantAdditional() {
		return mVariantAdditional;
	}

	public void setVariantAdditional(String variantAdditional) {
		this.mVariantAdditional = variantAdditional;
	}

	public Map<String, String> getVariantNames() {
		return mVariantNames;
	}

	public void setVariantNames(Map<String, String> variantNames) {
		this.mVariantNames = variantNames;
	}

	public void setIsfixedorientation(boolean isfixedorientation) {
		this.mIsfixedorientation = isfixedorientation;
	}

	/**
	 * Strips the product prefix (p1_, p12_, etc.) from a key. A "productid" key
	 * starts the next product, so its prefix uses the next index.
	 */
	private static String getProductProperty(String pattern, int index) {
		// Worked case with pos 0: "p1_productid" ends with productid, so the prefix is "p1_" and
		// the key becomes "productid". The caller then sets pos to 1, and "p1_displayname" strips
		// to "displayname". Next, "p2_productid" uses index 1 + 1 = 2. A key that lacks the
		// prefix, such as an unprefixed "variant_size", comes back unchanged because replaceFirst
		// finds no match.
		String pre = "p" + ((pattern.endsWith(PRODUCT_ID)) ? index + 1 : index) + "_";
		return pattern.replaceFirst(pre, "");
	}

	/**
	 * This function takes a key-value representation of the product and parses it into one or more Product objects, which are returned as an ArrayList.
	 */
	public static ArrayList<Product> stringToProduct(String productString) throws Exception {

		// Display names gathered from unprefixed variant lines. After parsing, this one map
		// instance is attached to every product.
		ArrayList<Product> res = new ArrayList<Product>();
		HashMap<String, String> names = new HashMap<String, String>();
		Product product = null;
		if (productString == null) {
			return res;
		}
		// Removing carriage returns lets CRLF input split into clean lines, so values carry no
		// trailing "\r".
		productString = productString.replace("\r", "");

		try {
			
			String[] lines = productString.split("\n");
			// The first line is the status and the second the error text, so fewer than two lines
			// is treated as a failure with empty fields.
			if ((lines == null) || (lines.length < 2)) {
				throw new TronliteException("", null);
			}

			String[] operationSplit = lines[0].split("=");
			String[] errorSplit;

			// The status value must be exactly "0". Otherwise, for example, "status=3" followed by
			// "error=Bad" throws a TronliteException carrying "3" and "Bad". A missing "=" yields
			// empty strings instead.
			if ((operationSplit == null) || (operationSplit.length < 2) || !operationSplit[1].equals("0")) {
				errorSplit = lines[1].split("=");
				throw new TronliteException((operationSplit.length > 1) ? operationSplit[1] : "",
						(errorSplit.length > 1) ? errorSplit[1] : "");
			}

			int pos = 0;
			// Data starts at the third line; pos counts the products created so far and picks the
			// prefix to strip.
			for (int i = 2; i < lines.length; i++) {

				// The limit -1 keeps a trailing empty value, so "p1_plugin=" gives an empty
				// string. A recognised key with no "=" makes split[1] throw
				// ArrayIndexOutOfBoundsException.
				String[] split = lines[i].split("=", -1);
				String key = getProductProperty(split[0], pos);

				// Every following property line goes to this product until the next productid. A
				// prefixed property line before the first productid finds product null and throws
				// a NullPointerException.
				if (key.equals(PRODUCT_ID)) {
					product = new Product();
					// Incremented after the key was computed, so the following lines are matched
					// against "p<pos>_" for this new product.
					pos++;
					product.mProductId = Utils.stringToInt(split[1]);
					res.add(product);
				}

				else if (key.equals(DISPLAYCATEGORY)) {
					// for a value like "<prefix>::<name>" only the name is the category
					if (split[1].trim().contains("::")) {
						// Keeps only the second "::" segment, in lower case. For example,
						// "Prints::Classic" gives category "classic" and raw value
						// "prints::classic".
						product.mDisplayCategory = split[1].trim().toLowerCase().split("::")[1];
						product.mRawDisplayCategory = split[1].trim().toLowerCase();
					} else {
						product.mDisplayCategory = split[1].trim().toLowerCase();
						product.mRawDisplayCategory = split[1].trim().toLowerCase();
					}
					// Category membership is checked after lower-casing, so entries in
					// Constants.CATEGORIES_PHOTOBOOKS must be lower case to match.
					if (Constants.CATEGORIES_PHOTOBOOKS.contains(product.mDisplayCategory)) {
						product.mIsfixedorientation = true;
					}
				}

				else if (key.equals(DISPLAYNAME)) {
					product.mDisplayName = split[1].trim();
				}

				else if (key.equals(PLUGIN)) {
					product.mPlugin = split[1];
				}

				else if (key.equals(SORT)) {
					product.mSort = Utils.stringToInt(split[1]);
				}

				else if (key.equals(PRICE)) {
					product.mPrice = Utils.stringToInt(split[1]);
				}

				else if (key.equals(OPTIMALWIDTH)) {
					product.mOptimalWidth = Utils.stringToInt(split[1]);
				}

				else if (key.equals(OPTIMALHEIGH)) {
					product.mOptimalHeight = Utils.stringToInt(split[1]);
				}

				else if (key.equals(ASPECTRATIOHEIGHT)) {
					product.mAspectRatioHeight = Utils.stringToInt(split[1]);
				}

				else if (key.equals(ASPECTRATIOWIDTH)) {
					product.mAspectRatioWidth = Utils.stringToInt(split[1]);
				}

				else if (key.equals(NUMBEROFCOMPONENTS)) {
					product.mNumberOfComponents = Utils.stringToInt(split[1]);
				}
				
				else if (key.equals(REALPAGES)) {
					product.mRealPages = Utils.stringToInt(split[1]);
				}
				
				else if (key.equals(COVERTYPE)) {
					product.mCoverType = Utils.stringToInt(split[1]);
				}
				
				else if (key.equals(ISFIXEDORIENTATION)) {
					product.mIsfixedorientation = Utils.stringToBoolean(split[1]);
				}
				
				else if (key.startsWith(VARIANT) && !split[0].startsWith(VARIANT)) {
					// The exclusion list is compared against the name without "variant_", but the
					// stored key keeps the prefix.
					if (!Constants.EXCLUDE_PRODUCTLIST_VARIANTS.contains(key.replace(VARIANT, ""))) {
						product.mVariants.put(key, split[1]);
					}
				}
				
				else if (key.startsWith(GLOBAL_VARIANT) && !split[0].startsWith(GLOBAL_VARIANT)) {
					product.mGlobalVariants.put(key, split[1]);
				}

				else if (split[0].startsWith(VARIANT)) {
					names.put(split[0], split[1]); // unprefixed key: display name of a variant
				} else if (split[0].startsWith(GLOBAL_VARIANT)) {
					names.put(split[0], split[1]); // unprefixed key: display name of a global variant
				}

				else if (key.equals(PRODUCTGROUP)) {
					// The raw value is split on commas without trimming, so spaces stay in the
					// names; an empty value gives a list holding one empty string.
					product.mProductGroup = new ArrayList<String>();
					for (String group : split[1].split(",")) {
						product.mProductGroup.add(group);
					}
				}

				else if (key.equals(DISPLAYIMAGE)) {
					product.mDisplayImage = split[1];
				}

				else if (key.equals(DISPLAYDESCR)) {
					product.mDisplayDescr = split[1];
				}
				
				else if (key.equals(PREVIEWMODEL)) {
					product.mPreviewModel = split[1];
				}
				
				else if (key.equals(MAXASPECTRATIOHEIGHT)) {
					product.mMaxAspectRatioHeight = Utils.stringToInt(split[1]);
				}
				
				else if (key.equals(MAXASPECTRATIOWIDTH)) {
					product.mMaxAspectRatioWidth = Utils.stringToInt(split[1]);
				}
				
				else if (key.equals(HEIGHTCM)) {
					product.setHeightCm(Utils.stringToInt(split[1]));
				}
				
				else if (key.equals(WIDTHCM)) {
					product.setWidthCm(Utils.stringToInt(split[1]));
				}
				
				else if (key.equals(CALENDAR_COVER_TYPE)) {
					product.setmCalendarCoverType(Utils.stringToInt(split[1]));
				}
				
				else if (key.equals(BACKGROUND_COLOR)) {
					product.setmBackgroundColor(split[1]);
				}
				
			}

			for (Product prod : res) {

				// Every product receives the same map instance, so changing the names through one
				// product changes them for all.
				prod.setVariantNames(names);
			}

			Collections.sort(res, new Comparator<Product>() {

				@Override
				public int compare(Product lhs, Product rhs) {

					// Collections.sort is stable, so products with equal sort values keep their
					// input order.
					return lhs.getSort() - rhs.getSort();
				}
			});

		} catch (Exception e) {

			throw e;
		}

		return res;
	}

	/**
	 * Overwrites this object from the source with the same reference sharing as the copy
	 * constructor. It also copies the title fields and session id, but starts this product with a
	 * new, empty recipient list. The raw category, skip-image flag and signature image of this
	 * object are left as they were.
	 */
	public void clone(Product product) {

		this.mProductId = product.mProductId;
		this.mPrice = product.mPrice;
		this.mDisplayName = product.mDisplayName;
		this.mDisplayCategory = product.mDisplayCategory;
		this.mPlugin = product.mPlugin;
		this.mSort = product.mSort;
		this.mOptimalWidth = product.mOptimalWidth;
		this.mOptimalHeight = product.mOptimalHeight;
		this.mAspectRatioWidth = product.mAspectRatioWidth;
		this.mAspectRatioHeight = product.mAspectRatioHeight;
		this.mMaxAspectRatioWidth = product.mMaxAspectRatioWidth;
		this.mMaxAspectRatioHeight = product.mMaxAspectRatioHeight;
		this.mNumberOfComponents = product.mNumberOfComponents;
		this.mRealPages = product.mRealPages;
		this.mCoverType = product.mCoverType;
		this.mIsfixedorientation = product.mIsfixedorientation;
		this.mAmount = product.mAmount;
		this.mImages = product.mImages;
		this.mVariantAdditional = product.mVariantAdditional;
		this.mRecipients = new ArrayList<Recipient>();

		this.mCvsFilePath = product.mCvsFilePath;
		this.mTitleContent = product.mTitleContent;
		this.mTitleColor = product.mTitleColor;
		this.mTitleFont = product.mTitleFont;
		this.mTitleSize = product.mTitleSize;
		this.mSessionId = product.mSessionId;
		this.mProductGroup = product.mProductGroup;
		this.mDisplayImage = product.mDisplayImage;
		this.mDisplayDescr = product.mDisplayDescr;
		this.mPreviewModel = product.mPreviewModel;
		this.mVariants = product.mVariants;
		this.mGlobalVariants = product.mGlobalVariants;
		this.mVariantNames = product.mVariantNames;
		this.mSaveyourmemoriesOption = product.mSaveyourmemoriesOption;
		this.mWidthCm = product.mWidthCm;
		this.mHeightCm = product.mHeightCm;
		this.mCalendarCoverType = product.mCalendarCoverType;
		this.mBackgroundColor = product.mBackgroundColor;
	}

	public void delete() {
		for (EcceImage ecceImage : mImages) {

			try {
				// Only image files whose path contains this folder name are deleted; the others,
				// and the list itself, stay untouched.
				if (ecceImage.getFilepath().contains("Example Photo Orders")) {
					FileUtils.deleteFile(ecceImage.getFilepath());
				}
			} catch (Exception e) {

				// A failure on one image, including a null path, is printed and the loop moves on
				// to the next image.
				e.printStackTrace();
			}
		}

	}

	public void setCoverType(int coverType) {
		this.mCoverType = coverType;
	}

	public int getCoverType() {
		return mCoverType;
	}

	public void setProductGroup(ArrayList<String> group) {
		this.mProductGroup = group;
	}

	public ArrayList<String> getProductGroup() {
		return this.mProductGroup;
	}

	public void setDisplayImage(String image) {
		this.mDisplayImage = image;
	}

	public String getDisplayImage() {
		return this.mDisplayImage;
	}

	public void setDisplayDescr(String descr) {
		this.mDisplayDescr = descr;
	}

	public String getDisplayDescr() {
		return this.mDisplayDescr;
	}

	public void setPreviewModel(String previewModel) {
		this.mPreviewModel = previewModel;
	}

	public String getPreviewModel() {
		return this.mPreviewModel;
	}

	public int getMaxAspectRatioWidth() {
		return mMaxAspectRatioWidth;
	}

	public void setMaxAspectRatioWidth(int mMaxAspectRatioWidth) {
		this.mMaxAspectRatioWidth = mMaxAspectRatioWidth;
	}

	public int getMaxAspectRatioHeight() {
		return mMaxAspectRatioHeight;
	}

	public void setMaxAspectRatioHeight(int mMaxAspectRatioHeight) {
		this.mMaxAspectRatioHeight = mMaxAspectRatioHeight;
	}

	public int getHeightCm() {
		return mHeightCm;
	}

	public void setHeightCm(int mHeightCm) {
		this.mHeightCm = mHeightCm;
	}

	public int getWidthCm() {
		return mWidthCm;
	}

	public void setWidthCm(int mWidthCm) {
		this.mWidthCm = mWidthCm;
	}

	public String getSignatureImage() {
		return mSignatureImage;
	}

	public void setSignatureImage(String mSignatureImage) {
		this.mSignatureImage = mSignatureImage;
	}

}
