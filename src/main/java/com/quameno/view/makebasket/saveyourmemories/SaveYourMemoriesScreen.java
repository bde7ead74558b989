/*
 * An Android screen that lets the user build a print order from device photos, picked all at once,
 * from an album, from the last four weeks, since a chosen date or since the last order. onCreate
 * fills the product header and price, then wires the option button to one of two dialog chains,
 * depending on the stored first-use flag and on how many images were taken since the last order
 * date. Dialogs run through the managed onCreateDialog ids, and the chosen variant name and value
 * are kept in fields until the next screen is started. Image choices are read from the MediaStore
 * into mSelectedImagesURL or into an album list, handed to ApplicationMgr, and passed on to the
 * screen chosen by SelectImageScreen.selectScreenForContext.
 */
package com.quameno.view.makebasket.saveyourmemories;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.application.setting.CategorySetting;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.productdetail.selectImage.SelectImageScreen;
import com.quameno.view.makebasket.products.ProductVariants;
import com.quameno.view.menu.ShipmentRegularitiesScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveYourMemoriesScreen extends BaseScreen{
	/**
	 * Ids for the managed dialogs built in onCreateDialog; showDialog and removeDialog refer to
	 * dialogs by these values.
	 */
	private static final int DIALOG_CHOOSE_ACTION_ID 			= 1;
	private static final int DIALOG_CHOOSE_DATE_ID 				= 2;
	private static final int DIALOG_NO_IMAGE_MATCH_SELECTION_ID = 3;
	private static final int DIALOG_EXCEEDS_BASKET_LIMIT_ID 	= 4;
	private static final int DIALOG_CHOOSE_COMMON_ACTION_ID 	= 5;
	private static final int DIALOG_CHOOSE_SURFACE_TYPE 		= 6;
	
	private TextView	mTitleText;
	private TextView 	mInstructionText;
	private Button		mChooseOptionBtn;
	private Button 		mCancelBtn;
	
	/**
	 * Image file paths gathered by selectImages and handed to ApplicationMgr in nextActivity; it
	 * is replaced with a new list on restart and at the start of each selection.
	 */
	private ArrayList<String> 	mSelectedImagesURL 		= new ArrayList<String>();
	private BussinessClass 		mBussinessClass			= new BussinessClass(this);
	/**
	 * Variant picked in the surface-type dialog, or taken from the current global variants;
	 * putVariantToIntent copies both values into every outgoing intent, so they must be set before
	 * an order action starts a screen.
	 */
	String mVariantName;
	String mVariantValue;
	

	// Permission Manage Helper
	private PermissionHelper permissionHelper = new PermissionHelper(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale is applied first so every getString call below reads the chosen language.
		Utils.setLocale(this);
		Log.w("sym","onCreate");
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		title = getString(R.string.makebasket_prodcutdetail_title);
		setTitleCenter(Utils.isCarouselEnabled(this));
		
		// title and mainView are assigned before super.onCreate, so they are already in place when
		// the base class's onCreate runs.
		mainView = inflater.inflate(  
				R.layout.makebasket_saveyourmemories,        
				(ViewGroup) findViewById(R.id.saveyourmemories)  
				);     
		super.onCreate(savedInstanceState);
		
		// In print-to-fix mode no current product is set, and configureScreenElements hides the
		// name and price instead of filling them.
		if(!NLUtils.isPrintToFix(this)){
			setCurrentProduct();
		}
		// Must run before the category loop and the routines below, because it looks up
		// mTitleText, mInstructionText and both buttons that they use.
		configureScreenElements();
		
		List<CategorySetting> catSettings = ApplicationMgr.getInstance().getConfigCategories();
		
		// The first category named "saveyourmemories" (case ignored) supplies the heading; if none
		// matches, the layout's own text stays.
		for(CategorySetting catSetting : catSettings) {
			if(catSetting.getName().equalsIgnoreCase("saveyourmemories")) {
				mTitleText.setText(catSetting.getTitle());
				break;
			}
			
		}
		
		if(isFirstRun()) {
			doFirstRunRoutine();
		}
		else {
			doUsualRoutine();
		}
		
		// Drops any cached managed dialogs, so the next showDialog builds them again through
		// onCreateDialog with current strings and data.
		removeDialogs();
		
		if(Utils.isCarouselEnabled(this)){
			TextView productTitle = (TextView) findViewById(R.id.title_view_text_view);
			if(productTitle != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams ) productTitle
					.getLayoutParams();
				// Margins grow by a fixed physical distance: 0.03125 inch left and 0.025 inch top.
				// At xdpi 320 that adds 10 and 8 pixels; the compound assignment truncates the
				// fractional part, so xdpi 420 gives 13.125, which becomes 13.
				params.leftMargin += 0.03125 * this.getResources().getDisplayMetrics().xdpi;
				params.topMargin += 0.025 * this.getResources().getDisplayMetrics().xdpi;
				productTitle.setLayoutParams(params);
				productTitle.setTextColor(getResources().getColor(R.color.categoryview_title));
				productTitle.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

				if(Utils.isTablet(this)){
					productTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				}else{
					productTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getResources().getInteger(R.integer.categoryview_title_size));
				}
			}
			
			ImageButton backButton = (ImageButton) findViewById(R.id.title_view_back);
			backButton.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	protected void onRestart() {
		// A restart begins with an empty selection, so paths from an earlier pass are not carried
		// into the next one.
		mSelectedImagesURL = new ArrayList<String>();
		super.onRestart();
	}
	
	/**
	 * Merges the global variants of every product in the current order request into one new map;
	 * when two products share a key, the product that comes later in the list wins.
	 */
	private Map<String, String> getCurrentGlobalVariants() {
		Map<String, String> variants = new HashMap<String, String>();
		List<Product> currentProducts = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts();
		for(Product product : currentProducts) {
			variants.putAll(product.getGlobalVariants());
		}
		return variants;
	}
	
	private OnClickListener shipmentClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(
					getApplicationContext(),
					ShipmentRegularitiesScreen.class
					);
			startActivity(intent);
		}
		
	};
	
	/**
	 * Managed dialogs are built once per id and reused until removed, so values captured here
	 * (such as the variants list) stay fixed until removeDialog runs. The date case returns its
	 * own dialog; all other cases fall through to builder.create(), and an unknown id yields an
	 * empty AlertDialog.
	 */
	protected Dialog onCreateDialog(int id) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    switch (id) {
	    case DIALOG_CHOOSE_ACTION_ID:
	    	final ArrayAdapter<String> adapter = new ArrayAdapter<String>
			(this,
			android.R.layout.select_dialog_item,
			new String[] {
			getString(R.string.makebasket_saveyourmemories_orderallimages),
			getString(R.string.makebasket_saveyourmemories_newimagesfromalbum),
			getString(R.string.makebasket_saveyourmemories_imagesfromlast4weeks),
			getString(R.string.makebasket_saveyourmemories_imagessincespecificdate),
			getString(R.string.common_button_cancel)
			});
	    	builder.setTitle(getString(R.string.makebasket_saveyourmemories_chooseoption));
	    	builder.setAdapter(adapter,
			new DialogInterface.OnClickListener() {
	    @Override
		public void onClick(DialogInterface dialog, int point) {
		// Items map by position to the adapter array: 0 all images, 1 album, 2 last 4 weeks, 3
		// since a date, 4 cancel. If the permission check fails, nothing runs here;
		// onRequestPermissionsResult reopens this dialog when request 103 is granted.
		switch (point) {
	        case 0:
	        	if(permissionHelper.checkCameraPermission()) {
					orderAllImages(); // select all images in the file system
				}
			break;
		  case 1:
			  if(permissionHelper.checkCameraPermission()) {
				  orderNewImagesFromAlbum(); // select all images from a picked album
			  }
			break;
			case 2:
				if(permissionHelper.checkCameraPermission()) {
					orderLast4WeekImages(); // select all images taken in the last 4 weeks
				}
			break;
			case 3:
				if(permissionHelper.checkCameraPermission()) {
					orderAfterSpecificDate(); // select images from a selected date 
				}
			break;
			case 4:
				dialog.cancel();
			break;
			}
			}
			});
	    	break;
	    case DIALOG_CHOOSE_DATE_ID: 
	    	final Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);
	        // No date-set listener is given; the OK button is replaced with datePickerOKListener,
	        // which reads the picker directly.
	        DatePickerDialog datePicker = new DatePickerDialog(this, null, year, month, day);
	        datePicker.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.common_button_ok), datePickerOKListener );
	        return datePicker;
	    case DIALOG_NO_IMAGE_MATCH_SELECTION_ID:
	    	builder.setTitle(getString(R.string.makebasket_saveyourmemories_warning));
	    	builder.setMessage(getString(R.string.makebasket_saveyourmemories_noimagesmatchselection));
	    	builder.setPositiveButton(getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int id) {
	    	         dialog.cancel();
	    	    }
	    	});
	    	break;
	    case DIALOG_EXCEEDS_BASKET_LIMIT_ID:
	    	builder.setTitle(getString(R.string.makebasket_saveyourmemories_warning));
	    	// The message format receives 500, the same image limit that selectImages and
	    	// doUsualRoutine check.
	    	builder.setMessage(String.format(getString(R.string.makebasket_saveyourmemories_basketlimitwarning),500));
	    	builder.setPositiveButton(getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int id) {
	    	         dialog.cancel();
	    	    }
	    	});
	    	break;
	    case DIALOG_CHOOSE_COMMON_ACTION_ID:
	    	final ArrayAdapter<String> adapterCommon = new ArrayAdapter<String>
			(this,
			android.R.layout.select_dialog_item,
			new String[] {
			getString(R.string.makebasket_saveyourmemories_orderallimages),
			getString(R.string.makebasket_saveyourmemories_newimagesfromalbum),
			getString(R.string.common_button_cancel)
			});
			builder.setTitle(getString(R.string.makebasket_saveyourmemories_chooseoption));
			builder.setAdapter(adapterCommon,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int point) {
				// The shorter menu used after the first run: 0 orders images since the last order
				// date, 1 picks from albums, 2 cancels.
				switch (point) {
					case 0:
						if(permissionHelper.checkCameraPermission()) {
							orderNewestImages();	
						}
					break;
					case 1:
						if(permissionHelper.checkCameraPermission()) {
							orderNewestImagesFromAlbum();
						}
					break;
					case 2:
						dialog.cancel();
					break;
				}
			}
			});
	    	break;
	    case DIALOG_CHOOSE_SURFACE_TYPE:
	    	// Builds the list of choices from the first grouped "prints" product and the current
	    	// global variants; the same calls appear in selectOptionButtonClick, which opens this
	    	// dialog only when that list is not empty.
	    	Map<String, String> currentVariant = getCurrentGlobalVariants();
	    	ArrayList<Product> products = mBussinessClass.productList_GetProduct("prints");
	    	ArrayList<Product> optList = mBussinessClass.productList_GetGroupProduct(products);
	    	final ProductVariants variants = mBussinessClass.productList_GetVariantList(products, 
	    			mBussinessClass.productItem_GetDisplayName(optList, 0), 
					currentVariant);
	    	builder.setTitle(variants.getDisplayVariantName());
	    	String[] array1 = new String[variants.getVariantValues().size()];
	    	Log.e("produse", "variants.length: " + array1.length);
	    	for (int i=0; i<array1.length; i++)
	    	{
	    		array1[i] = variants.getVariantValues().get(i);
	    	}
	    	
			builder.setAdapter(new ArrayAdapter<String>
			(this,
			android.R.layout.select_dialog_item,
			array1),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int point) {

				// Saves the tapped value for putVariantToIntent and then opens the order action
				// menu. The put changes only this local map, which getCurrentGlobalVariants built
				// new.
				mVariantName = variants.getVariantName();
				mVariantValue = variants.getVariantValues().get(point);
				currentVariant.put(mVariantName, mVariantValue);
				Log.w("produse","tapped: " + mVariantName + " -> "+ mVariantValue);
				showDialog(DIALOG_CHOOSE_ACTION_ID);
			}
			});
	    	break;
	    default:
	        break;
	    }
	    AlertDialog dialog = builder.create();
	    return dialog;
	}
	
	/**
	 * Makes a fresh Product, filled by clone from the product whose id came in the intent extras,
	 * the current product, and empties its recipients. The extras must hold "productId", since
	 * getExtras() is dereferenced directly.
	 */
	private void setCurrentProduct() {
		BussinessClass bc = new BussinessClass(this);
		int productId = getIntent().getExtras().getInt("productId");
    	Product product = new Product();
    	product.clone(bc.getProductById(productId));
    	ApplicationMgr.getInstance().setCurrentProduct(product);
    	ApplicationMgr.getInstance().getCurrentProduct().getRecipients().clear();
	}
	
	/**
	 * Reads the same "productId" extra again, this time for display only; the name and price views
	 * are filled only outside print-to-fix mode.
	 */
	private void configureScreenElements() {
		int productId = getIntent().getExtras().getInt("productId");
    	Product product = mBussinessClass.getProductById(productId);
		
		if(!NLUtils.isPrintToFix(this)){
			configureDisplayName(product);

			configurePriceText(product);
		}else{
			TextView name = (TextView) findViewById(R.id.makebasket_productdetail_nametext);
			TextView price = (TextView) findViewById(R.id.makebasket_productdetail_pricetext);
			ImageView	 priceView = (ImageView) findViewById(R.id.makebasket_productdetail_priceView);

			priceView.setVisibility(View.INVISIBLE);
			name.setVisibility(View.INVISIBLE);
			price.setVisibility(View.INVISIBLE);
		}

		configureStarNote();
		
		mTitleText				= (TextView) findViewById(R.id.textView_saveyourmemories_text);
		mInstructionText 		= (TextView) findViewById(R.id.textView_saveyourmemories_instr);
		mChooseOptionBtn 		= (Button) 	 findViewById(R.id.makebasket_sym_NextButton);
		mCancelBtn				= (Button)   findViewById(R.id.makebasket_sym_BackButton);
		
		// Carousel mode only changes text colours here; margins and the back button are handled in
		// onCreate.
		if(Utils.isCarouselEnabled(this))
		{
			mTitleText.setTextColor(getResources().getColor(R.color.carousel_text_color));
			mInstructionText.setTextColor(getResources().getColor(R.color.saveyourmemories_link_text_color));
		}
	}
	
	private void configureStarNote() {
		
		TextView starNote = (TextView) findViewById(R.id.makebasket_productdetail_text);
		
		starNote.setOnClickListener(shipmentClickListener);
	}
	
	private void configurePriceText(Product product){
		TextView priceText = (TextView) findViewById(R.id.makebasket_productdetail_pricetext);
		LinearLayout priceLayout = (LinearLayout) findViewById(R.id.saveyourmemories_carousel_product_price_layout);
		TextView startPriceText = (TextView) findViewById(R.id.saveyourmemories_carousel_product_starting_price);

		TextView priceFromText = (TextView) findViewById(R.id.saveyourmemories_carousel_product_price_from);

		// The "from" label is always blanked; in carousel mode the price is shown in the carousel
		// price layout and the plain price views are hidden.
		priceFromText.setText("");

		if(Utils.isCarouselEnabled(this)) {
			priceText.setVisibility(View.INVISIBLE);
			ImageView priceView = (ImageView) findViewById(R.id.makebasket_productdetail_priceView);
			priceView.setVisibility(View.INVISIBLE);

			priceLayout.setVisibility(View.VISIBLE);
		}

		// The amount is the stored price divided by the unit currency, passed to Utils.round with
		// 2 and the decimal-place setting. For a price of 1299 and a unit of 100 that is 12.99,
		// shown after the currency code with a trailing "*".
		priceText.setText(ApplicationMgr.getInstance().getGeneralData().getCurrency()+ " " +
				Utils.round((double)product.getPrice() / ApplicationMgr.getInstance().getGeneralData().getUnitCurrency(), 2, ApplicationMgr.getInstance().getGeneralData().getDecimalPlace())+ "*");

		priceText.setText(ApplicationMgr.getInstance().getGeneralData().getCurrency()+ " " +
				Utils.round((double)product.getPrice() / ApplicationMgr.getInstance().getGeneralData().getUnitCurrency(), 2, ApplicationMgr.getInstance().getGeneralData().getDecimalPlace())+ "*");
		startPriceText.setText(ApplicationMgr.getInstance().getGeneralData().getCurrency()+ " " +
				Utils.round((double)product.getPrice() / ApplicationMgr.getInstance().getGeneralData().getUnitCurrency(), 2, ApplicationMgr.getInstance().getGeneralData().getDecimalPlace())+ "*");
	}
	
	private void configureDisplayName(Product product){
		TextView nameText = (TextView) findViewById(R.id.makebasket_productdetail_nametext);
		String name = "";
		// A non-empty description replaces the name; otherwise the display name is used, with the
		// variant values appended. For example, "Print" with variants "10x15" gives "Print,
		// 10x15".
		if(product.getDisplayDescr() == null || product.getDisplayDescr().equals("")) {
			name += product.getDisplayName();
			if(product.getAllVariantValue() != null && product.getAllVariantValue().length() > 0) {
				name += ", " + product.getAllVariantValue();
			}
		}
		else {
			name = product.getDisplayDescr();
		}
		
		nameText.setText(name);
		
		if(Utils.isCarouselEnabled(this)) {
			nameText.setTextColor(getResources().getColor(R.color.carousel_text_color));
		}
	}
	
	/**
	 * The surface-type dialog is not listed here.
	 */
	private void removeDialogs() {
		removeDialog(DIALOG_CHOOSE_ACTION_ID);
		removeDialog(DIALOG_CHOOSE_DATE_ID);
		removeDialog(DIALOG_NO_IMAGE_MATCH_SELECTION_ID);
		removeDialog(DIALOG_EXCEEDS_BASKET_LIMIT_ID);
		removeDialog(DIALOG_CHOOSE_COMMON_ACTION_ID);
	}
	
	/**
	 * The stored last order time bounds the image count. Above 500 images the screen falls back to
	 * the first-run buttons, with a text about the basket limit; otherwise the short common menu
	 * is used and the instruction text shows the date and count.
	 */
	private void doUsualRoutine() {
		long lastOrderDate = getLastOrderDate();
		int numImg = countImg( new Date(lastOrderDate) );
		
		if(numImg > 500) {
			doFirstRunRoutine();
			mInstructionText.setText(getString(R.string.makebasket_saveyourmemories_exceed_basket_text));
		}
		else {
			
		mChooseOptionBtn.setText(getString(R.string.makebasket_saveyourmemories_selectoption));
		mChooseOptionBtn.setOnClickListener(selectCommonOptionBtnClick);
		mCancelBtn.setText(getString(R.string.common_button_cancel));
		mCancelBtn.setOnClickListener(cancelButtonClick);
		
		configureInstructionText(lastOrderDate, numImg);
		}
	}
	
	/**
	 * The whole Calendar is passed to String.format, so the format specifiers in the string
	 * resource decide how the date is printed.
	 */
	private void configureInstructionText(long lastOrderDate, int numImages) {
		Calendar lastOrderCalendar = Calendar.getInstance();
		
		lastOrderCalendar.setTimeInMillis(lastOrderDate);
		
		String instructionText = String.format( 
				getString(R.string.makebasket_saveyourmemories_common_text), 
				lastOrderCalendar,
				numImages);
		
		mInstructionText.setText(instructionText);
	}
	
	/**
	 * Wires the option button to the flow that may ask for a surface type first; also used by
	 * doUsualRoutine when the count exceeds the limit.
	 */
	private void doFirstRunRoutine() {
		mChooseOptionBtn.setText(getString(R.string.makebasket_saveyourmemories_selectoption));
		mChooseOptionBtn.setOnClickListener(selectOptionButtonClick);
		mCancelBtn.setText(getString(R.string.common_button_cancel));
		mCancelBtn.setOnClickListener(cancelButtonClick);
		
		mInstructionText.setText(getString(R.string.makebasket_saveyourmemories_firsttime_text));
	}
	
	/**
	 * Returns 0 when no order date is stored, which makes later date filters start at the epoch
	 * and so count every image with a date taken of zero or more.
	 */
	private long getLastOrderDate() {
		SharedPreferences preferences = getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
		return preferences.getLong("setting_last_order_date", 0);
	}
	
	private OnClickListener cancelButtonClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private OnClickListener selectOptionButtonClick = new OnClickListener() {
		@Override
		public void onClick(View v) {	
			Map<String, String> currentVariant = getCurrentGlobalVariants();
	    	ArrayList<Product> products = mBussinessClass.productList_GetProduct("prints");
	    	ArrayList<Product> optList = mBussinessClass.productList_GetGroupProduct(products);
	    	
	    	String displayName = mBussinessClass.productItem_GetDisplayName(optList, 0);
			ProductVariants variants = mBussinessClass.productList_GetVariantList(products,
					displayName, 
					currentVariant);
			// Any variant value means the user must first pick a surface type from that dialog.
			if (variants.getVariantValues().size() >= 1)
			{
				// user has not selected the Surface Type
				showDialog(DIALOG_CHOOSE_SURFACE_TYPE);
			}
			else if (variants.getVariantValues().size()>=0)
			{
				
				Log.w("produse","keyset"+ currentVariant);
				// With no choices offered, the variant comes from the current global variants:
				// with one entry its key and value are used, with several the HashMap iteration
				// order decides which key is kept last.
				for (String i : currentVariant.keySet())
					mVariantName = i; 
				mVariantValue = currentVariant.get(mVariantName);
				Log.w("produse","sym sym: " + mVariantName + "-> "+ mVariantValue );
				showDialog(DIALOG_CHOOSE_ACTION_ID);
			}
			
		}
		
	};
	
	
	private OnClickListener selectCommonOptionBtnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {		
			showDialog(DIALOG_CHOOSE_COMMON_ACTION_ID);
		}
	};
	
	/**
	 * Selects images taken at or after the stored last order date; with no stored date that bound
	 * is 0.
	 */
	private void orderNewestImages() {
		long milis = getLastOrderDate();
		Date lastOrderDate = new Date(milis);
		selectImages(lastOrderDate);
	}
	
	/**
	 * Stores the list of distinct albums for the next screen and starts it in
	 * "new_images_from_album" mode, forwarding this screen's extras and the chosen variant;
	 * orderNewImagesFromAlbum does the same steps.
	 */
	private void orderNewestImagesFromAlbum() {
		ApplicationMgr.getInstance().setSelectedImagesURL(selectFolders());
		Intent intent = new Intent(SaveYourMemoriesScreen.this.getApplicationContext(),
				SelectImageScreen.selectScreenForContext(this));
		intent.putExtras(SaveYourMemoriesScreen.this.getIntent().getExtras());		
		putVariantToIntent(intent);
		intent.putExtra("selectMode", "new_images_from_album");
		startActivity(intent);
	}
	
	private void orderAllImages() {
		// A null date makes selectImages query with an empty where clause, so no date filter
		// applies.
		selectImages(null);
	}
	
	private void orderAfterSpecificDate() {
		showDialog(DIALOG_CHOOSE_DATE_ID);
	}
	
	private void orderLast4WeekImages() {
		Calendar last4WeekCal = Calendar.getInstance();
		// Goes back 28 calendar days and keeps the current time of day, so the bound is the same
		// clock time four weeks earlier.
		last4WeekCal.add(Calendar.DAY_OF_MONTH, -28);
		selectImages(last4WeekCal.getTime());
	}
	
	private void orderNewImagesFromAlbum() {
		ApplicationMgr.getInstance().setSelectedImagesURL(selectFolders());
		Intent intent = new Intent(SaveYourMemoriesScreen.this.getApplicationContext(),
				SelectImageScreen.selectScreenForContext(this));		
		intent.putExtras(SaveYourMemoriesScreen.this.getIntent().getExtras());
		putVariantToIntent(intent);
		intent.putExtra("selectMode", "new_images_from_album");
		startActivity(intent);
	}
	private void putVariantToIntent(Intent intent)
	{
		intent.putExtra("variantName", mVariantName);
		intent.putExtra("variantValue", mVariantValue);
	}
	/**
	 * Counts the rows whose DATE_TAKEN is at or after dateFrom in milliseconds; unlike
	 * selectImages, no folder is left out of this count.
	 */
	private int countImg(Date dateFrom) {
		int cursorCounter = 0;
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA };

		    String whereClause = MediaStore.Images.Media.DATE_TAKEN + " >= '" + dateFrom.getTime() + "'";
		    
		    Cursor cursor = managedQuery(
		        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		        projection,
		        whereClause,
		        null,
		        ""
		    );

		    cursorCounter = cursor.getCount();
		    
		    return cursorCounter;
	    }
	
//	 The code below prevents the select all from showing images from previous orders (Photo Orders directory)

	private void selectImages(Date onDate) {
		// Besides the date filter, two separate filters apply. The limit count leaves out paths
		// containing "photo orders" in any letter case; the collected list leaves out rows with an
		// empty display name and folders whose path contains "Photo Orders" or "ECCE"
		// (case-sensitive).
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA,  			MediaStore.Images.Media.DESCRIPTION, MediaStore.Images.Media.DISPLAY_NAME };
		int cursorCounter = 0;
		mSelectedImagesURL = new ArrayList<String>();
		String whereClause;
		if (onDate != null) whereClause = MediaStore.Images.Media.DATE_TAKEN + " >= '"+ onDate.getTime() +"'" ; 
			else whereClause = "";		
		Cursor c = managedQuery(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, 
				whereClause, 
				null, 
				"");
		if(c.getCount() == 0) {
			showDialog(DIALOG_NO_IMAGE_MATCH_SELECTION_ID);
		}
		else {
			if(c.moveToFirst()) {
				int column_index = c
				.getColumnIndex(MediaStore.Images.Media.DATA);
				int column_name_display = c
				.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				 do {
					 String displayName = c.getString(column_name_display);
					 String displayData = c.getString(column_index);
					 Log.w("produse","name: " + displayName);
					 Log.w("produse","data: " + displayData);
					 // Example: 600 matches, 150 of them under a "Photo Orders" folder, give a
					 // count of 450, so the limit of 500 is not reached.
					 if (!displayData.toLowerCase().contains("Photo Orders".toLowerCase()))
					 {
						 cursorCounter ++;
					 }
					 if(displayName != null && !displayName.equals("")) {
						 if(getDirPath(displayData).contains("Photo Orders") || getDirPath(displayData).contains("ECCE"))
						 {
							 // In a do-while loop, continue jumps to the moveToNext condition, so
							 // skipped rows still advance the cursor.
							 continue;
						 }
						 if(mSelectedImagesURL == null) {
							 mSelectedImagesURL = new ArrayList<String>();
						 }
						 mSelectedImagesURL.add(displayData);
					 }
					 
				} while (c.moveToNext());
				 
				 Log.e("cursorCounter", "" + cursorCounter);
				 // Over the limit, the warning is shown and no paths are passed on, even though
				 // they were collected.
				 if (cursorCounter >500) {
					 showDialog (DIALOG_EXCEEDS_BASKET_LIMIT_ID);
					 return;
				 }
			 }
			
			 Log.d("fototresor", ""+mSelectedImagesURL.size());
			 // Everything matched may have been filtered out by folder or by empty name, so an
			 // empty list brings back the no-match warning.
			 if(mSelectedImagesURL.size() == 0) {
				 showDialog(DIALOG_NO_IMAGE_MATCH_SELECTION_ID);
			 }
			 else {
				 nextActivity();
			 }
		}
	}
	
	/**
	 * Collects each image folder once, in cursor order, skipping folders whose path contains
	 * "Photo Orders" or "ECCE". A skipped folder is not added to the list, so it is checked again
	 * each time another of its images appears.
	 */
	private ArrayList<String> selectFolders() {
		 
		 ArrayList<String> mSymAlbums = new ArrayList<String>();
		 
			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
			String whereClause = "";
			Cursor c = managedQuery(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, 
					whereClause, 
					null, 
					"");
			
			 if( c.moveToFirst() ) {             
	             int column_index = c.getColumnIndex(MediaStore.Images.Media.DATA);
	             do {
	            	 String imagedir = getDirPath(c.getString(column_index));
			         if(!mSymAlbums.contains(imagedir)) {
						 if(imagedir.contains("Photo Orders") || imagedir.contains("ECCE"))
						 {
							 continue;
						 }
						 
			        	 mSymAlbums.add(imagedir); 
			         }
	             } while (c.moveToNext());
	         }
		 
		 return mSymAlbums;
	}
	
	/**
	 * Returns the path up to its last '/', without that slash: "/sdcard/DCIM/Camera/a.jpg" gives
	 * "/sdcard/DCIM/Camera".
	 */
	private String getDirPath(String imgPath) {		
		return imgPath.substring(0, imgPath.lastIndexOf('/'));    
	}
	
	/**
	 * Publishes the collected paths through ApplicationMgr, not through the intent, and marks the
	 * start with "selectOption" = "first_use", next to the forwarded extras and the variant.
	 */
	private void nextActivity() {
		
		ApplicationMgr.getInstance().setSelectedImagesURL(mSelectedImagesURL);
        Intent intent = new Intent(getApplicationContext(), 
        		SelectImageScreen.selectScreenForContext(this));
        intent.putExtras(getIntent().getExtras());
        putVariantToIntent(intent);
        intent.putExtra("selectOption", "first_use");
        Log.d("fototresor", "line 529");
        startActivity(intent);
	}
	
	private boolean isFirstRun() {
		SharedPreferences preferences = getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
		// With no stored flag the screen counts as first use, so the first-run routine is shown.
		return preferences.getBoolean("settings_has_used_saveyourmemories", true);
	}
	
	DialogInterface.OnClickListener datePickerOKListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	    	Calendar c = Calendar.getInstance();
	    	
	    	DatePicker datePicker = ((DatePickerDialog) dialog).getDatePicker();
	    	// The lower bound is the start of the picked day, so every image taken that day is
	    	// included.
	    	c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);
	    	c.set(Calendar.MILLISECOND, 0);
	    	
	    	Date d = c.getTime();
			Log.d("fototresor", "selectImg @ "+ d.toGMTString() );
			
			selectImages(d);
	    }
	};
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 103: camera permission request
		if(requestCode == 103){
			// Both of the first two results must be granted before the order action menu is opened
			// again.
			if(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
				showDialog(DIALOG_CHOOSE_ACTION_ID);
			}
		}
	}
	
}
