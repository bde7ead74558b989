/*
 * Lists the products of the category named by the "categoryType" extra, one row per group, and
 * turns a tap into a concrete product id. A tap first checks the memory budget for auto-collage
 * picks and whether the new product's group clashes with products already in the order; on a clash
 * the user can clear the order or open the basket. updateDialogID then asks for one variant at a
 * time, taking a sole value without asking, until no choice remains and a product id is looked up.
 * RetainObject carries the tapped row, name, chosen variants and open dialog across configuration
 * changes.
 */
package com.quameno.view.makebasket.products;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.ProductDetailSetting;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.basket.BasketScreenPhone;
import com.quameno.view.makebasket.basket.BasketScreenTablet;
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

public class ProductScreen extends BaseScreen
{	
	private ArrayList<Product> mProductList;
	private ArrayList<Product> mProductViewList;
	private BussinessClass mBussinessClass;
	private RetainObject mRetainObject;

	/**
	 * Id under which onCreateDialog hands back the retained variant dialog.
	 */
	private static final int DIALOG_ID = 1000;
	private static final int CATEGORY_CONFLIC_DIALOG_ID = android.R.attr.cacheColorHint;
	
	private OnClickListener shipmentClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{			
			Intent positionIntent = new Intent(getApplicationContext(), ShipmentRegularitiesScreen.class);			
			startActivity(positionIntent);			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Utils.setLocale(this);
        Log.d ("ProductScreen", "onCreate()");
		
		ImageWorkspace.setShouldRemoveLastProduct(false);
		// After a configuration change the previous instance's RetainObject comes back here,
		// keeping the tapped row and chosen variants; otherwise a fresh one is used.
		mRetainObject = (RetainObject) getLastNonConfigurationInstance();
		if (mRetainObject == null)
			mRetainObject = new RetainObject();

		if(mBussinessClass == null)
		{
			mBussinessClass = new BussinessClass(this);
		}
		
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService("layout_inflater");
		title = mBussinessClass.category_GetDisplayNameByType(getIntent().getStringExtra("categoryType"));		
		mainView = layoutInflater.inflate(R.layout.makebasket_products, (ViewGroup)findViewById(R.id.makebasket_products));

		super.onCreate(savedInstanceState);
		
		final ListView listView = (ListView)findViewById(R.id.makebasket_products_ListView);
		ProductItemAdapter adapter = new ProductItemAdapter(this);
		adapter.setCurrency(ApplicationMgr.getInstance().getGeneralData().getCurrency());
		
		adapter.setUnitCurrency(ApplicationMgr.getInstance().getGeneralData().getUnitCurrency());

		// setdata fills mProductList and mProductViewList, so it has to run before they are handed
		// to the adapter; the intent must carry extras.
		setdata(getIntent().getExtras().getInt("categoriesNum"));
		
		adapter.setProductList(mProductList);
		adapter.setDataProvider(mProductViewList);		
		adapter.setDecimalPlace(ApplicationMgr.getInstance().getGeneralData().getDecimalPlace());
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(listViewItemClickListener);

		Button button = (Button)findViewById(R.id.makebasket_products_BackButton);
		button.setText(getString(R.string.common_button_back));
		button.setOnClickListener(backButtonClick);

		TextView shipmentText = (TextView)findViewById(R.id.makebasket_products_text);
		shipmentText.setOnClickListener(shipmentClickListener);
		
		// Rebuilds and shows the variant dialog that the previous instance cancelled in
		// onRetainNonConfigurationInstance.
		if(mRetainObject.dialogVariant != null && mRetainObject.dialogStatus)
			updateDialogID();
	}
	
	/**
	 * mRetainObject is set in onCreate, so this only fills it when called earlier than that, and
	 * it stays null if no earlier instance left one.
	 */
	protected void checkRetain()
	{
		if(mRetainObject == null)
			mRetainObject = (RetainObject) getLastNonConfigurationInstance();
	}

	public class RetainObject
	{
		private String productName;
		/**
		 * Index into mProductViewList of the last tapped row.
		 */
		private int positionClick;
		/**
		 * Variant name mapped to chosen value, seeded from the order's global variants and
		 * extended by each choice.
		 */
		private Map<String, String> currentVariant;
		private ProductVariants variants;
		private AlertDialog dialogVariant;
		/**
		 * Whether the variant dialog was showing when the activity was torn down for a
		 * configuration change.
		 */
		private boolean dialogStatus;
		
		public void setVariants(ProductVariants variants)
		{
			this.variants = variants;
		} 
		
		public ProductVariants getVariants()
		{
			return variants;
		}
		
		public Map<String, String> getCurrentVariant()
		{
			return currentVariant;
		}

		public void setCurrentVariant(Map<String, String> currentVariant)
		{
			this.currentVariant = currentVariant;
		}
	}
	
	public Object onRetainNonConfigurationInstance()
	{
		// Records whether the variant dialog is showing and cancels it, since it was built on this
		// activity; onCreate builds a new one through updateDialogID when dialogStatus is true.
		if(mRetainObject.dialogVariant != null)
		{	
			mRetainObject.dialogStatus = mRetainObject.dialogVariant.isShowing();
			if(mRetainObject.dialogStatus)
				mRetainObject.dialogVariant.cancel();
		}
		return mRetainObject;
	}
	
	protected Dialog onCreateDialog(int id) 
	{   
		try
		{
			checkRetain();
			
			// The variant dialog is built and shown in updateDialogID; this branch only returns
			// the retained one.
			if (id == DIALOG_ID)
		    {
		    	return mRetainObject.dialogVariant;
		    }else if (id == CATEGORY_CONFLIC_DIALOG_ID)
		    {
		    	// Cancel, clear the order and open the basket sit at indexes 0, 1 and 2, which the
		    	// switch below relies on.
		    	ArrayList<String> optionList = new ArrayList<String>();
		    	optionList.add(getString(R.string.common_button_cancel));
		    	optionList.add(getString(R.string.makebasket_categories_limitorder_button_deletebasket));
		    	optionList.add(getString(R.string.makebasket_categories_limitorder_button_gotobasket1));
		    	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        String [] items = new String [optionList.size()];
		        
		        for (String value : optionList)
		        {
		        	items[optionList.indexOf(value)] = value;
		        }
		        
				builder.setTitle(getString(R.string.makebasket_categories_limitorder_message));
				
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Index 0, cancel, matches no case and does nothing beyond the dialog
						// closing.
						switch (which)
						{
							case 1: //clear everything from order
								// After clearing, variants are rebuilt from the order as it now
								// stands and the tapped row's name is restored; the variant flow
								// then resumes as if no conflict had been found.
								ApplicationMgr.getInstance().renewCurrentProduct();
								clearOrderDatas();
								mRetainObject.currentVariant = getCurrentGlobalVariants();
								mRetainObject.productName =
									mBussinessClass.productItem_GetDisplayName(mProductViewList, mRetainObject.positionClick);
				        	
								updateDialogID();
								break;
				        	
							case 2: //go to basket 
								Intent intent = new Intent();

								if (Utils.isTablet(getApplicationContext()))
								{
									intent.setClass(getApplicationContext(), BasketScreenTablet.class);
								}
								else
								{
									intent.setClass(getApplicationContext(), BasketScreenPhone.class);
								}
								intent.putExtra("categoriesNum", -1);

								startActivity(intent);
								break;
						}
					}
				});
				
				return builder.create();
		    }
			
			// Unknown ids and any exception while building a dialog both yield null.
			return null;
		}catch (Exception e)
		{ 
			return null;
		}
	}
		
	private void setdata(int categoriesNum)
	{
		// There are three sources: "virtual" maps each serialized ProductDetailSetting id to a
		// product, "saveyourmemories" takes prints trimmed to the country's list, and any other
		// type loads that category directly; the type extra must not be null.
		String type = getIntent().getStringExtra("categoryType");

		Log.d ("ProductScreen.getdata", "type: " + type);

		if (type.equals("virtual"))
		{
			ArrayList<ProductDetailSetting> virtualCategories = new ArrayList<ProductDetailSetting>();

			virtualCategories.addAll((ArrayList<ProductDetailSetting>) getIntent ().getSerializableExtra ("products"));

			mProductList = new ArrayList<Product>();
			
			for (ProductDetailSetting setting : virtualCategories)
			{
				mProductList.add(mBussinessClass.getProductById(setting.getmId()));
			}

			Log.d ("product", "Producssize: " + mProductList.size());
		} 
		else if(type.equals("saveyourmemories"))
		{
			mProductList = mBussinessClass.productList_GetProduct("prints");
			deleteExtraProduts();
		} 
		else
		{

			mProductList = mBussinessClass.productList_GetProduct(type);
			Log.d ("product", "Producssize: " + mProductList.size());
		}

		// mProductViewList is the grouped list the rows show, while mProductList stays the full
		// list used to resolve variants and product ids.
		mProductViewList = mBussinessClass.productList_GetGroupProduct(mProductList);
	}
	
	private void deleteExtraProduts()
	{
		// The needed ids are strings, so each product id is turned into a string before the
		// lookup; e.g. with needed ids "12" and "15", a product with id 13 is dropped.
		ArrayList<String> neededProductIds = ApplicationMgr.getInstance().
				getCurrentCountryValue().getSaveYourMemoriesProducts();
		
		ListIterator<Product> it = mProductList.listIterator();		
		
		// Unneeded products are collected first and removed after the loop, so the list is not
		// changed while it is being iterated.
		Collection<Product> iteratedCollection = new ArrayList<Product>();
		
		while (it.hasNext()) 
		{			
			Product product = it.next();

			if (!neededProductIds.contains("" + product.getProductId())) 
			{
				iteratedCollection.add(product);
			}
		}
		
		mProductList.removeAll(iteratedCollection);
	}
	
	/**
	 * Resolves the tapped row to one product by calling itself after each variant is fixed.
	 * productList_GetVariantList gives the values to choose from for the row's name and the
	 * choices so far. With none, the product id is looked up by name and variants. A single value
	 * is stored without asking; several values open a dialog whose pick is stored before
	 * recursing. Example: a size with only "10x15" is taken silently, then a finish offering
	 * "matte" and "glossy" opens a dialog.
	 */
	private void updateDialogID()
	{
		mRetainObject.variants = mBussinessClass.productList_GetVariantList(mProductList,
				mBussinessClass.productItem_GetDisplayName(mProductViewList, mRetainObject.positionClick), mRetainObject.currentVariant);
		
		Log.d("---TEST---", "mRetainObject.variants " + mRetainObject.variants.getVariantValues());

		if((mRetainObject.variants == null) || (mRetainObject.variants.getVariantValues() == null) || (mRetainObject.variants.getVariantValues().size() == 0))
		{
			int productId = mBussinessClass.productItem_GetProductId(mProductList, mRetainObject.productName, mRetainObject.currentVariant);
			// A positive id means the chosen variants match a product; zero or less shows the
			// cannot-combine alert instead.
			if(productId > 0) 
			{
				Intent positionIntent = null;
				
				String type = getIntent().getStringExtra("categoryType");
				
				// The save-your-memories category goes to its own screen; every other type goes to
				// the class ProductDetailScreen picks for this context.
				if(type.equals("saveyourmemories"))
				{
					positionIntent = new Intent(getApplicationContext(),SaveYourMemoriesScreen.class);
				}
				else
				{
					positionIntent = new Intent(getApplicationContext(), ProductDetailScreen.productDetailForContext(this));
				}

				// The next screen gets all of this screen's extras, including categoryType, plus
				// the resolved productId.
				positionIntent.putExtras(getIntent().getExtras());
				positionIntent.putExtra("productId", productId);
				startActivity(positionIntent);
			}
			else
			{
				Utils.showAlert(getString(R.string.makebakset_products_productcannotcombine),
						getApplicationContext(), this);	
			}
			Log.d("---TEST---", "mRetainObject.variants2 " + mRetainObject.variants.getVariantValues());
		}
		else
		{
			Log.d("variants", "v size: " + mRetainObject.variants.getVariantValues().size());
			if(mRetainObject.variants.getVariantValues().size() == 1)
			{
				mRetainObject.currentVariant.put(mRetainObject.variants.getVariantName(),
					mRetainObject.variants.getVariantValues().get(0));
				updateDialogID();
			}
			else
			{
		    	String [] items = new String[mRetainObject.variants.getVariantValues().size()];
		    	for (int i = 0; i < mRetainObject.variants.getVariantValues().size(); i++)
		    	{
		    		items[i] = mRetainObject.variants.getVariantValues().get(i);
		    	}
		    	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(mRetainObject.variants.getDisplayVariantName());
				
				
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						String varName = mRetainObject.variants.getVariantName();
						String varValue = mRetainObject.variants.getVariantValues().get(which);
						
						mRetainObject.currentVariant.put(varName, varValue);
						updateDialogID();
					}
				});
				
				// The dialog is kept in RetainObject so onRetainNonConfigurationInstance can tell
				// whether it is showing.
				mRetainObject.dialogVariant = builder.create();
				mRetainObject.dialogVariant.show();
			}
		}
	}

	/**
	 * Merges the global variants of every product in the order into one map; for a key set by
	 * several products the later product wins, and an empty order yields an empty map.
	 */
	private Map<String, String> getCurrentGlobalVariants()
	{
		Map<String, String> currentVariant = new HashMap<String, String>();
		
		for (Product product : ApplicationMgr.getInstance().getOrderRequest().getOrderProducts())
		{
			currentVariant.putAll(product.getGlobalVariants());
		}

		return currentVariant;
	}
	
	/**
	 * Resets the order info and writes it to file; any exception is dropped so the dialog flow
	 * goes on.
	 */
	private void clearOrderDatas()
	{
		checkRetain();
		try
		{
			BussinessClass bs = new BussinessClass(this);
			bs.resetOrderInfo(true);
			bs.writeFile(getApplicationContext());
		}catch (Exception e)
		{
		}
	}	
	
	private OnItemClickListener listViewItemClickListener = new OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			clickListViewItem(position);
		}
	};
	
	private void clickListViewItem(int position)
	{
		checkRetain();
		// Position, name and seeded variants are stored before any check, so the conflict dialog
		// and updateDialogID can use them, also after a rotation.
		mRetainObject.positionClick = position;
		mRetainObject.productName = mBussinessClass.productItem_GetDisplayName(mProductViewList, mRetainObject.positionClick);

		mRetainObject.currentVariant = getCurrentGlobalVariants();

		boolean showConflictInfoMessage = false;

		try
		{
			Product nextProductToAdd = mBussinessClass.getProductById(mProductViewList.get(mRetainObject.positionClick).getProductId());
			// Each figure is divided as a long before it becomes a double, so megabytes are whole
			// numbers; e.g. a 256 MB heap limit gives a budget of 64 MB.
			final double totalMemoryForProduct = Runtime.getRuntime().totalMemory() / 1048576L;
			final double freeMemoryForProduct = Runtime.getRuntime().freeMemory() / 1048576L;
			// a quarter of the heap limit, in MB
			final double maxMemoryForProduct = Runtime.getRuntime().maxMemory() / 1048576L / 4;
			final double productFutureSizeInMemory = Utils.getProductBitmapSizeInMemoryMB(nextProductToAdd);
			Log.e("totalMemoryForProduct", "" + totalMemoryForProduct);
			Log.e("freeMemoryForProduct", "" + freeMemoryForProduct);
			Log.e("maxMemoryForProduct", "" + maxMemoryForProduct);
			Log.e("productFutureSizeInMemory", "" + productFutureSizeInMemory);

			// A product over the budget only blocks the tap when the selection is for an
			// auto-collage; otherwise the flow continues.
			if (productFutureSizeInMemory > maxMemoryForProduct)
			{
				if (Utils.isSelectingForAutoCollage(getIntent().getExtras(), nextProductToAdd))
				{
					Utils.showNotEnoughMemoryForProductDialog(this);
					return;
				}
			}

			// A conflict is any product in the order whose group is set and differs from the new
			// product's group; a null group on either side never counts.
			for (Product product : ApplicationMgr.getInstance().getOrderRequest().getOrderProducts())
			{
				if (product.getProductGroup() != null && nextProductToAdd.getProductGroup() != null)
				{
					if (!product.getProductGroup().equals(nextProductToAdd.getProductGroup()))
					{
						showConflictInfoMessage = true;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures in these checks are printed, and the tap goes on as if there were no
			// conflict.
			e.printStackTrace();
		}

		// The conflict dialog's clear option calls updateDialogID itself, so this method stops
		// after showing it.
		if (showConflictInfoMessage)
		{
	        showDialog(CATEGORY_CONFLIC_DIALOG_ID);
	        return;
		}
		
		updateDialogID();
	}
	
	private OnClickListener backButtonClick = new OnClickListener()
	{
		public void onClick(View v)
		{
			finish();
		}
	};
}
