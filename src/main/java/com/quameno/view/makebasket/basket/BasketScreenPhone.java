/*
 * Shows the phone basket screen and sends the order from it. On creation it may add and write the
 * product just made, refills an empty in-memory order from preferences, and builds the parallel
 * name and quantity lists that a BasketItemAdapterPhone binds to the list view. The add, clear and
 * order buttons start the category flow, clear the basket or send the order. Before sending,
 * submitData fills payment, delivery, buyer and general data on the shared ApplicationMgr order
 * request, then sends it on a worker thread that reports its start and end through dialogHandler.
 * Each change to the lists is followed by binding a new adapter, and onPause saves the order
 * products that onCreate can restore.
 */
package com.quameno.view.makebasket.basket;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.BaseApp;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.Delivery;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Payment;
import com.quameno.bussinesslayer.Product;
import com.quameno.service.TronliteService;
import com.quameno.util.Constants;
import com.quameno.util.Pref;
import com.quameno.util.Utils;
import com.ephoto.photonew.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public class BasketScreenPhone extends BasketScreen implements Observer
{
	/**
	 * Snapshot of the order products taken in onCreate; a CopyOnWriteArrayList iterator walks a
	 * fixed copy, so changes to the order during the loop do not affect it.
	 */
	private List<Product> productList;
	/**
	 * Ids for the per-item dialog: the card id builds the same dialog as the other id, but with
	 * its change button disabled.
	 */
	private static final int OTHER_PRODUCT_DIALOG_ID = 678;
	private static final int CARD_DIALOG_ID = 789;
	/** Add a product button click listener */
	private View.OnClickListener OnClickAddProductButton = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The current product is renewed and every image selection is cleared, so the category
			// flow starts with nothing selected; the two path lists may be null and are cleared
			// only when present.
			ApplicationMgr.getInstance().renewCurrentProduct();
			ApplicationMgr.getInstance().getSelectedImagesURL().clear();
			if(ApplicationMgr.getInstance().getImagePathUrl()!=null)
				ApplicationMgr.getInstance().getImagePathUrl().clear();
			if(ApplicationMgr.getInstance().getCroppedImagePathUrl()!=null)
				ApplicationMgr.getInstance().getCroppedImagePathUrl().clear();
			gotoCategoryScreen();
		}
	};

	/** Delete all item button click listener */
	private View.OnClickListener OnClickClearBasketButton = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Dialog 2 asks to confirm clearing and is shown only when the basket has at least one
			// entry.
			if (!mBasketListName.isEmpty())
			{
				showDialog(2);
			}
		}

	};

	/** Order button click listener */
	private View.OnClickListener OnClickOrderButton = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The stored cellular preference is consulted only when wifi is off and mobile data is
			// on; with wifi, or with neither network, the order is sent directly.
			if (!wifiNetworkAvailable() && mobileNetworkAvailable())
			{
				if (!getUseCellularData())
				{
					showDialog(1);
				}
				else
				{
					submitData();
				}
			}
			else
			{
				submitData();
			}

		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstance)
	{
		Utils.setLocale(this);
		mBussinessClass = new BussinessClass(this);
		try
		{
			// Missing extras make getExtras() return null, and the resulting exception is caught
			// below, which sets the number to -1.
			mCategoriesNumber = getIntent().getExtras().getInt("categoriesNum");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mCategoriesNumber = -1;
		}

		// For any value other than 110 or -1, the current product is added and the file written
		// before the order products are read below.
		if (mCategoriesNumber != 110 && mCategoriesNumber != -1)// check if is coming from edit resource: product already created
		{
			Log.d("produs", "adding product and writing file");
			mBussinessClass.addNewProduct();
			mBussinessClass.writeFile(getApplicationContext());
		}

		// The order in memory is empty after a restart, so the list saved in onPause is put back
		// when preferences hold one.
		if (ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size() == 0)
		{
			
			Pref pref = new Pref(this);
			if (pref.getOrderedProduct() != null)
			{
				ApplicationMgr.getInstance().getOrderRequest().setOrderProducts(pref.getOrderedProduct());
			}

		}

		productList = new CopyOnWriteArrayList<Product>(ApplicationMgr.getInstance().getOrderRequest().getOrderProducts());
		Iterator<Product> iterator = productList.iterator();
		Log.v("LIST SIZE", "" + productList.size());
		while (iterator.hasNext())
		{
			Product product = iterator.next();
			// Null products are skipped, so they get neither a name row nor a quantity row.
			if (product != null)
			{
				if (product.getImages() != null && product.getImages().size() > 0)
				{
					Log.w("produs", "adding product with img: " + ((EcceImage) product.getImages().get(0)).getFilename());
				}
				addProductToDisplay(product);
			}
		}


		// The layout is inflated into mainView and title is set before super.onCreate runs, and
		// views are looked up only after that call.
		LayoutInflater mInflater;
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		title = getString(R.string.makebasket_basket_title);
		mainView = (mInflater.inflate(R.layout.makebasket_basket, (ViewGroup) findViewById(R.id.makebasket_basket)));
		super.onCreate(savedInstance);

		mListView = (ListView) findViewById(R.id.makebasket_basket_listview);
		mBasketItemAdapter = new BasketItemAdapterPhone(this);
		((BasketItemAdapterPhone) mBasketItemAdapter).setDataProvider(mBasketListName, mBasketListQuantity, this, this,getApplicationContext());
		mListView.setAdapter(mBasketItemAdapter);

		setupSubHeight();
		// The list height comes from mHeight, which setupSubHeight has just set up.
		int listHeight = Utils.getListViewHeight(this, mHeight);
		Log.d("Basket", listHeight + " ");
		Utils.getRule(listHeight);

		EditText voucherEditText = (EditText) findViewById(R.id.makebasket_basket_vouchers);
		voucherEditText.setHint(getString(R.string.makebasket_basket_vouchers));

		TextView listHeader = (TextView) findViewById(R.id.makebasket_basket_header);
		listHeader.setText(getString(R.string.makebasket_basket_button_copies) + "  |  " + getString(R.string.makebasket_basket_button_description));

		ImageView add = (ImageView) findViewById(R.id.makebasket_basket_add);
		add.setClickable(true);
		add.setOnClickListener(OnClickAddProductButton);

		ImageView clear = (ImageView) findViewById(R.id.makebasket_basket_delete);
		clear.setClickable(true);
		clear.setOnClickListener(OnClickClearBasketButton);

		Button order = (Button) findViewById(R.id.makebasket_basket_order);
		order.setText(getString(R.string.makebasket_basket_order));
		order.setOnClickListener(OnClickOrderButton);
		
		// The order button's enabled state is checked here, and again after removeView and
		// clearBasket change the lists.
		checkEnableBtn(order);
		
		Button back = (Button) findViewById(R.id.makebasket_basket_cancel);
		back.setOnClickListener(OnClickBackButton);
		back.setText(getString(R.string.common_button_back));
		
		this.mTronliteService = new TronliteService(this);
		
		mBaseApp = (BaseApp) getApplication();
		// The screen registers itself with the application's observable so it receives job
		// updates.
		mBaseApp.getObserver().addObserver(this);
		
		if(mCategoriesNumber == 110)
		{
			// Under 110, an observer value other than "finishedJob" or empty means a job is still
			// running, so the loading view is shown and ordering is blocked.
			if(!(mBaseApp.getObserver().getValue().equals("finishedJob")) && !(mBaseApp.getObserver().getValue().equals("")))
			{
				setLoadingView(0);
				order.setEnabled(false);
			}
		}
	}
	
	/**
	 * The dialog is held in a field so its own button listeners can cancel it.
	 */
	public CustomDialog customDialog;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 1 asks about sending over cellular data; confirming sends the order and stores
		// the choice, so the order button skips this question afterwards.
		if (id == 1)
		{
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.makebasket_basket_cellular_data_dialog_title));
			builder.setMessage(getString(R.string.makebasket_basket_cellular_data_dialog_text));
			builder.setPositiveButton(getString(R.string.makebasket_basket_cellular_data_dialog_confirm), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					submitData();
					setUseCellularData(true);
				}
			});
			builder.setNegativeButton(getString(R.string.common_button_cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			return alert;
		}
		else
		if (id == 2)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.makebasket_basket_clear_title));
			builder.setMessage(getString(R.string.makebasket_basket_clear_message));
			builder.setPositiveButton(getString(R.string.common_button_yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					clearBasket();
				}
			});
			builder.setNegativeButton(getString(R.string.common_button_no), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			return alert;
		}
		else
			if (id == CARD_DIALOG_ID || id == OTHER_PRODUCT_DIALOG_ID)
			{
				
				final ListView lv = (ListView) findViewById(R.id.makebasket_basket_listview);
				String imageUrl = "";
				try
				{
					// The adapter's removeIndex picks the product; a photobook with cover type 2
					// uses its second image, and every other product uses its first.
					Product product = (Product) ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(((BasketItemAdapterPhone)lv.getAdapter()).removeIndex);
					if (Constants.CATEGORIES_PHOTOBOOKS.contains(product.getDisplayCategory().toString()))
					{
						if (product.getCoverType() == 2)
						{
							imageUrl = ((EcceImage) product.getImages().get(1)).getFilepath();
						}
						else
						{
							imageUrl = ((EcceImage) product.getImages().get(0)).getFilepath();
						}
					}
					else
					{
						imageUrl = ((EcceImage) product.getImages().get(0)).getFilepath();
					}
				}
				catch (Exception e)
				{
					// Any failure here, such as a bad index or no images, leaves imageUrl empty,
					// and the dialog is still built.
					e.printStackTrace();
				}
				// The dialog is built anew on each call with the image URL of the selected item,
				// then its buttons and their enabled state are bound.
				customDialog = new CustomDialog(this, getString(R.string.makebasket_basket_dialogtitle), imageUrl);
				customDialog.setCanceledOnTouchOutside(true);
				customDialog.mChangeButton.setText(getString(R.string.makebasket_basket_button_change));
				customDialog.mChangeButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						 ((BasketItemAdapterPhone)lv.getAdapter()).changeButton();
						customDialog.cancel();
						
					}
				});
				if (id == CARD_DIALOG_ID)
				{
					customDialog.mChangeButton.setEnabled(false);
				}
				else
				{
					customDialog.mChangeButton.setEnabled(true);
				}

				customDialog.mDeleteButton.setText(getString(R.string.makebasket_basket_button_delete));
				customDialog.mDeleteButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						 ((BasketItemAdapterPhone)lv.getAdapter()).deleteButton();
						customDialog.cancel();

					}
				});
				return customDialog;
			}
		else if (id == android.R.attr.hand_hour)
		{
			Dialog nagDialog = new Dialog(this);
			ListView lview = (ListView) findViewById(R.id.makebasket_basket_listview);
			mBasketItemAdapter = new BasketItemAdapterPhone(this);
			((BasketItemAdapterPhone) mBasketItemAdapter).setDataProvider(mBasketListName, mBasketListQuantity, this, this,getApplicationContext());
			lview.setAdapter(mBasketItemAdapter);
			setImageViewBitmap(((BasketItemAdapterPhone) lview.getAdapter()).removeIndex);
			nagDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			nagDialog.setContentView(mImageView,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			nagDialog.setCanceledOnTouchOutside(true);
			nagDialog.setCancelable(true);
			return nagDialog;
		}

		// Any other id is left to the base class.
		return super.onCreateDialog(id);
	}

	@Override
	public void removeView(int position)
	{
		// After the base class handles the position, a new adapter is bound to the current lists
		// and the order button is checked again.
		super.removeView(position);
		ListView lview = (ListView) findViewById(R.id.makebasket_basket_listview);
		mBasketItemAdapter = new BasketItemAdapterPhone(this);
		((BasketItemAdapterPhone) mBasketItemAdapter).setDataProvider(mBasketListName, mBasketListQuantity, this, this,getApplicationContext());
		lview.setAdapter(mBasketItemAdapter);
		Button order = (Button) findViewById(R.id.makebasket_basket_order);
		checkEnableBtn(order);
	}

	
	/**
	 * Submits all the data to Tronlite
	 */
	private void submitData()
	{
		// General data and the buyer are set first; setUser also returns the voucher list that the
		// payment uses.
		setGeneralData();
		ArrayList<String> vouchers = setUser();
		if (ApplicationMgr.getInstance().getOrderRequest().getPayment() == null)
		{
			Payment p = new Payment();
			p.setType("invoice");
			// The voucher list is null when the voucher field is empty.
			p.setVouchers(vouchers);
			ApplicationMgr.getInstance().getOrderRequest().setPayment(p);
		}
		else
		{
			ApplicationMgr.getInstance().getOrderRequest().getPayment().setType("invoice");
			ApplicationMgr.getInstance().getOrderRequest().getPayment().setVouchers(vouchers);
		}
		if (ApplicationMgr.getInstance().getOrderRequest().getDeliverUser() == null)
		{
			Delivery d = new Delivery();
			d.setDeliverType("mail");
			ApplicationMgr.getInstance().getOrderRequest().setDeliverUser(d);
		}
		else
		{
			// An existing delivery is cleared before its type is set, so values from earlier
			// orders do not carry over.
			ApplicationMgr.getInstance().getOrderRequest().getDeliverUser().clearData();
			ApplicationMgr.getInstance().getOrderRequest().getDeliverUser().setDeliverType("mail");
		}

		Thread thread = new Thread()
		{
			// Each message carries an action id in what and the text under "message", and is
			// handled through dialogHandler.
			private void sendMessage(int action, String message)
			{
				Message m = new Message();
				m.what = action;
				Bundle b = new Bundle();
				b.putString("message", message);
				m.setData(b);
				dialogHandler.sendMessage(m);
			}
			public void run()
			{
				try
				{
					// The start message goes out before the network call, and the finally block
					// always sends the end message, even when newOrder throws.
					sendMessage(android.R.attr.cacheColorHint, "");
					// newOrder gets both the main and the fallback URL, and its response is stored
					// on ApplicationMgr.
					ApplicationMgr.getInstance().setOrderResponse(mTronliteService
							.newOrder(	ApplicationMgr.getInstance().getTronliteUrl(),ApplicationMgr.getInstance().getFallbackTronliteUrl(),ApplicationMgr.getInstance().getOrderRequest()));

				}
				catch (Exception e)
				{

				}
				finally
				{

					sendMessage(android.R.attr.dial, "");

				}

			}
		};
		thread.start();
	}

	private ArrayList<String> setUser()
	{
		// The buyer is reset to the default buyer on each submit.
		ApplicationMgr.getInstance().getOrderRequest().setBuyerUser(ApplicationMgr.getInstance().getDefaultBuyerUser());
		EditText voucherEditText = (EditText) findViewById(R.id.makebasket_basket_vouchers);
		ArrayList<String> vouchres = null;
		// The whole field text becomes a single voucher, so "AB12" gives ["AB12"]; an empty or
		// missing field gives null.
		if (voucherEditText != null && !voucherEditText.getText().toString().equals(""))
		{
			vouchres = new ArrayList<String>();
			vouchres.add(voucherEditText.getText().toString());
		}
		return vouchres;
	}

	private void setGeneralData()
	{
		// The order's general data is taken from ApplicationMgr and then filled in; an exception
		// at any step leaves the later fields unset and is ignored.
		ApplicationMgr.getInstance().getOrderRequest().setGeneralData(ApplicationMgr.getInstance().getGeneralData());
		try
		{
			ApplicationMgr.getInstance().getOrderRequest().getGeneralData().setClient("32");
			ApplicationMgr.getInstance().getOrderRequest().getGeneralData()
					.setCountry(ApplicationMgr.getInstance().getGeneralData().getCountry());
			ApplicationMgr.getInstance().getOrderRequest().getGeneralData()
					.setLanguage(ApplicationMgr.getInstance().getGeneralData().getLanguage());

			ApplicationMgr.getInstance().getOrderRequest().getGeneralData()
					.setCustomer(ApplicationMgr.getInstance().getCurrentCountryValue().getCustomer());
			ApplicationMgr.getInstance().getOrderRequest().getGeneralData().setClientVersion("17101900");
			ApplicationMgr.getInstance().getOrderRequest().getGeneralData()
					.setKeyAccount(ApplicationMgr.getInstance().getCurrentCountryValue().getKeyAccount());
			ApplicationMgr.getInstance().getOrderRequest().getGeneralData().setEncoding("utf-8");
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void addProductToDisplay(Product product)
	{
		// Display name gets a comma and the variants appended only if variants exist
		Log.w("prod", "adding product to display!!");
		// A product with a display description uses it alone, with no variants added.
		if (checkDisplayDescribleExists(product))
		{
			mBasketListName.add(product.getDisplayDescr());
			Log.w("prod", "added "+product.getDisplayDescr());
		}
		else if (product.getDisplayCategory().equals("cards")	|| Constants.CATEGORIES_PHOTOBOOKS.contains(product.getDisplayCategory()))
		{
			String displayName = product.getDisplayName();
			if (product.getAllVariantValue() != null && product.getAllVariantValue().length() > 0)
			{
				displayName += ", " + product.getAllVariantValue();				
			}
			
			Log.w("prod", "added "+displayName);
			mBasketListName.add(displayName);
		}
		else
		{
			String basketItemDisplayName = product.getDisplayName();
			if (product.getAllVariantValue() != null && product.getAllVariantValue().length() > 0)
			{
				basketItemDisplayName += ", " + product.getAllVariantValue();

			}
			mBasketListName.add(basketItemDisplayName);
		}
		// Every product, including a card with no recipients, gets both a name row and a
		// quantity row, so the two lists stay the same length.
		mBasketListQuantity.add(String.valueOf(product.getAmount()));
	}

	@Override
	protected void renewBasketItemAdapter()
	{
		// A new adapter is bound to the current name and quantity lists.
		ListView lview = (ListView) findViewById(R.id.makebasket_basket_listview);
		mBasketItemAdapter = new BasketItemAdapterPhone(this);
		((BasketItemAdapterPhone) mBasketItemAdapter).setDataProvider(mBasketListName, mBasketListQuantity, this, this,getApplicationContext());
		lview.setAdapter(mBasketItemAdapter);
	}

	@Override
	protected void clearBasket()
	{
		// After the base class clears the basket, the list gets an empty adapter, the order button
		// is checked again and the connecting indicator is hidden.
		super.clearBasket();
		ListView lview = (ListView) findViewById(R.id.makebasket_basket_listview);
		mBasketItemAdapter = new BasketItemAdapterPhone(this);
		((BasketItemAdapterPhone) mBasketItemAdapter).setDataProvider(mBasketListName, mBasketListQuantity, this, this,getApplicationContext());
		lview.setAdapter(mBasketItemAdapter);
		Button order = (Button) findViewById(R.id.makebasket_basket_order);
		checkEnableBtn(order);
		hiddenInternetConnecting();
		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The order products are saved on each pause, so onCreate can restore them when the
		// in-memory order is empty.
		new Pref(this).setOrderedProductData(ApplicationMgr.getInstance().getOrderRequest().getOrderProducts());
	}
}
