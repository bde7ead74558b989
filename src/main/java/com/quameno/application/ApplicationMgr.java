/*
 * Keeps process-wide app state in one lazily created instance: the order request and response,
 * product and image selections, server, country and category settings, loaded bitmaps, per-image
 * rotations and crop-restoring maps. Callers get the instance from getInstance and read or replace
 * each piece through plain getters and setters. Collections are handed out by reference, so a
 * change one caller makes through a getter is visible to every other caller until a setter swaps
 * in a new object. Static helpers build Universal Image Loader display options from a shared base
 * builder. getTypeface memoizes fonts loaded from assets by file name.
 */
package com.quameno.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.quameno.application.setting.CategorySetting;
import com.quameno.application.setting.ConflicCategorySetting;
import com.quameno.application.setting.Country;
import com.quameno.application.setting.CountryValue;
import com.quameno.application.setting.EcceItemViewProperty;
import com.quameno.application.setting.ServerInfo;
import com.quameno.bussinesslayer.DeviceData;
import com.quameno.bussinesslayer.GeneralData;
import com.quameno.bussinesslayer.Product;
import com.quameno.bussinesslayer.User;
import com.quameno.service.dto.NewOrderRequest;
import com.quameno.service.dto.NewOrderResponse;
import com.quameno.service.dto.SetFileResponse;
import com.quameno.util.FileUtils;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ApplicationMgr {
    /**
     * Starts at 0 and changes only through setOrderIndex, which accepts any int without range
     * checks.
     */
    private int mOrderIndex = 0;
    
    private SetFileResponse mSetFileResponse;
    /**
     * setBitmaps replaces the map object itself, so a map obtained earlier from getBitmaps keeps
     * pointing at the old contents.
     */
    private HashMap<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
    /**
     * Initialized eagerly, like the current product, selected URLs, item views, order request,
     * language map and country below, so their getters return a usable object before any setter
     * runs; the setters still accept null.
     */
    private CountryValue mCurrentCountryValue = new CountryValue();
    private DeviceData mDeviceData;
    private ServerInfo mServerInfo;
    private NewOrderResponse mOrderResponse;
    /**
     * Unlike the eagerly built fields, the settings, product list, general data and default buyer
     * have no initializer and read as null until their setters are called.
     */
    private ArrayList<CategorySetting> mConfigCategories;
    private ArrayList<CategorySetting> mCarouselConfigCategories;
    private ArrayList<Product> mProductList;
    private GeneralData mGeneralData;
    private User mDefaultBuyerUser;
    private Product mCurrentProduct = new Product();
    private ArrayList<String> mSelectedImagesURL = new ArrayList<String>();
    private ArrayList<EcceItemViewProperty> mItemViews = new ArrayList<EcceItemViewProperty>();
    private NewOrderRequest mOrderRequest = new NewOrderRequest();
	private HashMap<String, String> mLanguageMap = new HashMap<String, String>();
	private ArrayList<Bitmap> categoryimages = new ArrayList<Bitmap>();
	private ArrayList<Bitmap> categoryimagesLand = new ArrayList<Bitmap>();
	private Country mCurrentCountry = new Country();
	private ArrayList<ConflicCategorySetting> mConflicCategorySettings;
	private String mTronliteUrl;
	private String mEcceRomaUrl;
	private String mFallbackTronliteUrl;
	private String mFallbackEcceRomaUrl;
	/**
	 * Font cache keyed by asset file name; getTypeface also locks on this object, so the
	 * containsKey check and the put happen as one step.
	 */
	private Hashtable<String, Typeface> mTypefaceCached = new Hashtable<String, Typeface>();

	//crop restoring
	private HashMap<String, Product> arrayOfSavedProducts;
	/**
	 * Like the saved-products map above, these crop-restoring maps have no initializer and their
	 * getters return null until the matching setter runs.
	 */
	private HashMap<String, RectF> arrayOfSavedCropRects;
	private HashMap<String, Integer> arrayOfSavedCropOptions;
	private HashMap<String, Integer> arrayOfGalleryThumbsPositions;
	//drawables
	private List<Drawable> drawables;
	//imageUrls and other features
    private ArrayList<String> mImagePathUrl = new ArrayList<String>();
    private ArrayList<String> mCroppedImagePathUrl = new ArrayList<String>();
    /**
     * Maps an image number to its rotation in degrees; an image with no entry counts as 0 in
     * getImageRotation.
     */
    private Map<Integer,Integer> mRotationsMap = new HashMap<Integer,Integer>();
    
    private int mCurrentImageNumber = 0;
    private int mMaxImageNumber = 0;
    private int mCurrentImageRotation = 0;
    private int mGlobalImageNumber = 0;
    private int mGlobalMaxImageNumber = 0;
    /**
     * No initializer, so it reads 0 until setCurrentAspectRatio is called; the same Java default
     * applies to the update and country-changed flags, which start false.
     */
    private int mCurrentAspectRatio;
    //update flag
    private boolean mIsUpdate;
    
    private boolean mIsCountryChanged;
    
    private Context temporaryContext;
    
    private static ApplicationMgr sInstance = null;   
    /**
     * Creates the instance on the first call and returns that same object on later calls, so all
     * state lives as long as the process.
     */
    public static ApplicationMgr getInstance() {   
      if(sInstance == null) {
       sInstance = new ApplicationMgr();
      }
      
      return sInstance;
    }   
    
    /**
     * Private, so getInstance is the only way to obtain an instance; the thumbnail directory is
     * therefore requested once, on the first getInstance call.
     */
    private ApplicationMgr() {
    	
    	FileUtils.createDirectory("/sdcard/Acme Photo Orders/thumbnail/");
    }

	public int getOrderIndex() {
		return mOrderIndex;
	}

	public void setOrderIndex(int mOrderIndex) {
		this.mOrderIndex = mOrderIndex;
	}


/**
 * @return the mIsCountryChanged
 */
public boolean isCountryChanged() {
	return mIsCountryChanged;
}

/**
 * @param mIsCountryChanged
 *            the mIsCountryChanged to set
 */
public void setCountryChanged(boolean mIsCountryChanged) {
	this.mIsCountryChanged = mIsCountryChanged;
}

	public SetFileResponse getSetFileResponse() {
		return mSetFileResponse;
	}

	public void setSetFileResponse(SetFileResponse mSetFileResponse) {
		this.mSetFileResponse = mSetFileResponse;
	}

	public HashMap<String, Bitmap> getBitmaps() {
		return mBitmaps;
	}

	public void setBitmaps(HashMap<String, Bitmap> mBitmaps) {
		this.mBitmaps = mBitmaps;
	}

	public CountryValue getCurrentCountryValue() {
		return mCurrentCountryValue;
	}

	public void setCurrentCountryValue(CountryValue mCurrentCountryValue) {
		this.mCurrentCountryValue = mCurrentCountryValue;
	}

	public DeviceData getDeviceData() {
		return mDeviceData;
	}

	public void setDeviceData(DeviceData mDeviceData) {
		this.mDeviceData = mDeviceData;
	}

	public ServerInfo getServerSetting() {
		return mServerInfo;
	}

	public void setServerSetting(ServerInfo mServerInfo) {
		this.mServerInfo = mServerInfo;
	}

	public NewOrderResponse getOrderResponse() {
		return mOrderResponse;
	}

	public void setOrderResponse(NewOrderResponse mOrderResponse) {
		this.mOrderResponse = mOrderResponse;
	}

	public GeneralData getGeneralData() {
		return mGeneralData;
	}
	public ArrayList<CategorySetting> getConfigCategories() {
		return mConfigCategories;
	}

	public void setConfigCategories(ArrayList<CategorySetting> mConfigCategories) {
		this.mConfigCategories = mConfigCategories;
	}

	/**
	 * Replaces the product with a new object instead of clearing the old one, so any reference
	 * obtained earlier from getCurrentProduct still points at the previous product.
	 */
	public void renewCurrentProduct(){
		mCurrentProduct = new Product();
	}
	
	public Product getCurrentProduct() {
		return mCurrentProduct;
	}

	public void setCurrentProduct(Product mCurrentProduct) {
		this.mCurrentProduct = mCurrentProduct;
	}

	public NewOrderRequest getOrderRequest() {
		return mOrderRequest;
	}

	public void setOrderRequest(NewOrderRequest mOrderRequest) {
		this.mOrderRequest = mOrderRequest;
	}

	public void setGeneralData(GeneralData mGeneralData) {
		this.mGeneralData = mGeneralData;
	}

	public ArrayList<Product> getProductList() {
		return mProductList;
	}

	public void setProductList(ArrayList<Product> mProductList) {
		this.mProductList = mProductList;
	}

	public void setDefaultBuyerUser(User mDefaultBuyerUser) {
		this.mDefaultBuyerUser = mDefaultBuyerUser;
	}

	public User getDefaultBuyerUser() {
		return mDefaultBuyerUser;
	}

	public void setSelectedImagesURL(ArrayList<String> mSelectedImagesURL) {
		this.mSelectedImagesURL = mSelectedImagesURL;
	}

	public ArrayList<String> getSelectedImagesURL() {
		return mSelectedImagesURL;
	}
	/**
	 * Delegates to ArrayList.get, so an index below 0 or at or beyond the list size throws
	 * IndexOutOfBoundsException, and a list set to null through setXmlObjects throws
	 * NullPointerException.
	 */
	public EcceItemViewProperty getXmlObjectAtIndex(int index) {
		return mItemViews.get(index);
	}

	

	public void setXmlObjects(ArrayList<EcceItemViewProperty> mItemViews) {
		this.mItemViews = mItemViews;
	}

	public ArrayList<EcceItemViewProperty> getXmlObjects() {
		return mItemViews;
	}

	public HashMap<String, String> getLanguageMap() {
		return mLanguageMap;
	}

	public void setLanguageMap(HashMap<String, String> mLanguageMap) {
		this.mLanguageMap = mLanguageMap;
	}

	public ArrayList<Bitmap> getCategoryimages() {
		return categoryimages;
	}

	public void setCategoryimages(ArrayList<Bitmap> categoryimages) {
		this.categoryimages = categoryimages;
	}

	public ArrayList<Bitmap> getCategoryimagesLand() {
		return categoryimagesLand;
	}

	public void setCategoryimagesLand(ArrayList<Bitmap> categoryimagesLand) {
		this.categoryimagesLand = categoryimagesLand;
	}

	public void setCurrentCountry(Country mCurrentCountry) {
		this.mCurrentCountry = mCurrentCountry;
	}

	public Country getCurrentCountry() {
		return mCurrentCountry;
	}

	public void setConflicCategorySettings(
			ArrayList<ConflicCategorySetting> mConflicCategorySettings) {
		this.mConflicCategorySettings = mConflicCategorySettings;
	}

	public ArrayList<ConflicCategorySetting> getConflicCategorySettings() {
		return mConflicCategorySettings;
	}

	public void setTronliteUrl(String mTronliteUrl) {
		this.mTronliteUrl = mTronliteUrl;
	}

	public String getTronliteUrl() {
		return mTronliteUrl;
	}

	public void setEcceRomaUrl(String mEcceRomaUrl) {
		this.mEcceRomaUrl = mEcceRomaUrl;
	}

	public String getEcceRomaUrl() {
		return mEcceRomaUrl;
	}
	
	public String getFallbackTronliteUrl() {
		return mFallbackTronliteUrl;
	}

	public void setFallbackTronliteUrl(String mFallbackTronliteUrl) {
		this.mFallbackTronliteUrl = mFallbackTronliteUrl;
	}

	public String getFallbackEcceRomaUrl() {
		return mFallbackEcceRomaUrl;
	}

	public void setFallbackEcceRomaUrl(String mFallbackEcceRomaUrl) {
		this.mFallbackEcceRomaUrl = mFallbackEcceRomaUrl;
	}
	
	
	/**
	 * Loads a font from assets only on a cache miss. For example, the first call with
	 * "fonts/a.ttf" reads the asset and stores it, and a second call with the same name returns
	 * that same Typeface without touching the context's assets.
	 */
	public Typeface getTypeface(Context context, String filename) {
		synchronized (mTypefaceCached) {
			if (!mTypefaceCached.containsKey(filename)) {
				Typeface fnt = Typeface.createFromAsset(context.getAssets(),
						filename);
				mTypefaceCached.put(filename, fnt);
			}
			return mTypefaceCached.get(filename);
		}
	}

	public HashMap<String, Product> getArrayOfSavedProducts() {
		return arrayOfSavedProducts;
	}

	public void setArrayOfSavedProducts(
			HashMap<String, Product> arrayOfSavedProducts) {
		this.arrayOfSavedProducts = arrayOfSavedProducts;
	}

	public HashMap<String, RectF> getArrayOfSavedCropRects() {
		return arrayOfSavedCropRects;
	}

	public void setArrayOfSavedCropRects(HashMap<String, RectF> arrayOfSavedCropRects) {
		this.arrayOfSavedCropRects = arrayOfSavedCropRects;
	}

	public HashMap<String, Integer> getArrayOfSavedCropOptions() {
		return arrayOfSavedCropOptions;
	}

	public void setArrayOfSavedCropOptions(
			HashMap<String, Integer> arrayOfSavedCropOptions) {
		this.arrayOfSavedCropOptions = arrayOfSavedCropOptions;
	}

	public HashMap<String, Integer> getArrayOfGalleryThumbsPositions() {
		return arrayOfGalleryThumbsPositions;
	}

	public void setArrayOfGalleryThumbsPositions(
			HashMap<String, Integer> arrayOfGalleryThumbsPositions) {
		this.arrayOfGalleryThumbsPositions = arrayOfGalleryThumbsPositions;
	}

	public List<Drawable> getDrawables() {
		return drawables;
	}

	public void setDrawables(List<Drawable> drawables) {
		this.drawables = drawables;
	}

	public void setImagePathUrl(ArrayList<String> mImagePathUrl) {
		this.mImagePathUrl = mImagePathUrl;
	}

	public ArrayList<String> getImagePathUrl() {
		return mImagePathUrl;
	}

	public void setCroppedImagePathUrl(ArrayList<String> mCroppedImagePathUrl) {
		this.mCroppedImagePathUrl = mCroppedImagePathUrl;
	}

	public ArrayList<String> getCroppedImagePathUrl() {
		return mCroppedImagePathUrl;
	}

	public int getCurrentImageNumber() {
		return mCurrentImageNumber;
	}
	/**
	 * Returns 0 for an image that was never rotated or whose entry was cleared by
	 * clearImageRotation; otherwise it unboxes the stored degree value.
	 */
	public int getImageRotation(int imageNumber) {
		if (mRotationsMap.containsKey(imageNumber)) {
			return mRotationsMap.get(imageNumber);
		} else {
			return 0;
		}
	}
	/**
	 * Whether or not an entry existed, the map ends up holding only the new degree for this image.
	 * For example, setImageRotation(2, 90) followed by setImageRotation(2, 180) leaves 2 mapped to
	 * 180.
	 */
	public void setImageRotation(int imageNumber, int degree) {
		if (mRotationsMap.containsKey(imageNumber)) {
			mRotationsMap.remove(imageNumber);
		}
		mRotationsMap.put(imageNumber, degree);
	}
	
	public void setCurrentImageNumber(int mCurrentImageNumber) {
		this.mCurrentImageNumber = mCurrentImageNumber;
	}

	public int getMaxImageNumber() {
		return mMaxImageNumber;
	}

	public void setMaxImageNumber(int mMaxImageNumber) {
		this.mMaxImageNumber = mMaxImageNumber;
	}

	/**
	 * After this call, getImageRotation returns 0 for every image number until new rotations are
	 * set.
	 */
	public void clearImageRotation() {
		try{
			mRotationsMap.clear();
		} catch(Exception e){

	 }
	}

	public int getGlobalImageNumber() {
		return mGlobalImageNumber;
	}

	public void setGlobalImageNumber(int mGlobalImageNumber) {
		this.mGlobalImageNumber = mGlobalImageNumber;
	}

	public int getCurrentAspectRatio() {
		return mCurrentAspectRatio;
	}

	public void setCurrentAspectRatio(int mCurrentAspectRatio) {
		this.mCurrentAspectRatio = mCurrentAspectRatio;
	}
	/**
	 * Keeps the base builder's IN_SAMPLE_INT scale type and turns on EXIF handling, so orientation
	 * stored in the file is applied; the resulting settings match
	 * getImageDisplayOptionsConsideringExif.
	 */
	public static DisplayImageOptions getThumbImageDisplayOptions() {
		return getBasicDisplayImageOptionsBuilder()
				.considerExifParams(true)
				.build();
	}
	/**
	 * Ignores EXIF and overrides the base scale type with NONE_SAFE; because the builder keeps the
	 * last value set, this replaces IN_SAMPLE_INT.
	 */
	public static DisplayImageOptions getImageDisplayOptions() {
		return getBasicDisplayImageOptionsBuilder()
				.considerExifParams(false)
				.imageScaleType(ImageScaleType.NONE_SAFE)
				.build();
	}
	
	/**
	 * Same as getImageDisplayOptions except that it uses IN_SAMPLE_POWER_OF_2 scaling, so decoding
	 * subsamples by powers of two.
	 */
	public static DisplayImageOptions getImageDisplayOptionsScaleDown() {
		return getBasicDisplayImageOptionsBuilder()
				.considerExifParams(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.build();
	}
	public static DisplayImageOptions getImageDisplayOptionsConsideringExif() {
		return getBasicDisplayImageOptionsBuilder()
				.considerExifParams(true)
				.build();
	}

	public ArrayList<CategorySetting> getCarouselConfigCategories() {
		return mCarouselConfigCategories;
	}

	public void setCarouselConfigCategories(
			ArrayList<CategorySetting> mCarouselConfigCategories) {
		this.mCarouselConfigCategories = mCarouselConfigCategories;
	}
	
	/**
	 * Each public options method starts from a new builder returned here, so a setting changed by
	 * one caller never leaks into another. The base setup uses the loading drawable while
	 * fetching, the error drawable for an empty URI or a failed load, ARGB_8888 bitmaps,
	 * IN_SAMPLE_INT scaling, and memory plus disc caching.
	 */
	private static DisplayImageOptions.Builder getBasicDisplayImageOptionsBuilder() {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.file_loading)
		.showImageForEmptyUri(R.drawable.file_error)
		.showImageOnFail(R.drawable.file_error)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory(true)
		.cacheOnDisc(true);
	}
	
	/**
	 * Same placeholders, bitmap config and caching as the base builder, but with EXACTLY scaling
	 * instead of IN_SAMPLE_INT.
	 */
	private static DisplayImageOptions.Builder getThumbDisplayImageOptionsBuilder() {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.file_loading)
		.showImageForEmptyUri(R.drawable.file_error)
		.showImageOnFail(R.drawable.file_error)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory(true)
		.cacheOnDisc(true);
	}

	public boolean isIsUpdate() {
		return mIsUpdate;
	}

	public void setIsUpdate(boolean mIsUpdate) {
		this.mIsUpdate = mIsUpdate;
	}
	
	/**
	 * Returns whatever Context was last stored; the singleton holds this reference until
	 * setTemporaryContext replaces it or sets it to null.
	 */
	public Context getTemporaryContext() {
		return temporaryContext;
	}

	public void setTemporaryContext(Context temporaryContext) {
		this.temporaryContext = temporaryContext;
	}
	
	/**
	 * Is true once a non-null Context has been stored and false again after
	 * setTemporaryContext(null), which lets callers check before using getTemporaryContext.
	 */
	public boolean hasContext() {
		return temporaryContext != null;
	}
}
