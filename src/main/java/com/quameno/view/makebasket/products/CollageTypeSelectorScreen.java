/*
 * Offers three collage layouts (a black auto-collage, a white auto-collage and a free layout) and
 * forwards the user's pick to ProductScreen. onCreate applies the locale and layout, finds the
 * views and builds the item list. It then fills either a grid on tablets or a horizontal carousel
 * on phones, so the views and the list must exist before that step. Both click paths do the same
 * work once the camera permission check passes: they copy this activity's incoming extras into a
 * ProductScreen intent. For the two auto-collage types they also set the background color on the
 * shared current product.
 */
package com.quameno.view.makebasket.products;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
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

public class CollageTypeSelectorScreen extends NLActivity
{
	/**
	 * Type codes kept in NLSelectorItem.type and compared in both click handlers; the black and
	 * white codes are also sent on as the "intentAutoCollageBackgroundColor" extra.
	 */
	public static final int COLLAGE_TYPE_FREE = 19;
	public static final int COLLAGE_TYPE_WHITE = 17;
	public static final int COLLAGE_TYPE_BLACK = 18;
	
	private Context mContext;

	private NLHorizontalScrollView mHorizontalScrollView;
	private GridView mGridView;
	
	private Button mBackButton;

	private ArrayList<NLSelectorItem> mNLSelectorItems;

	protected static final int PRODUCTDETAIL_DIALOG_ID = 65809;
	protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 4113;

	private static final String PAGEOVERVIEW_MODE = "pageOverviewMode";
	
	public static boolean down;

	/**
	 * Opens the shipment rules screen when the star note, wired up in initViews, is tapped.
	 */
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
		setContentView(R.layout.collage_type_selector_screen);
		
		mContext = this;

		super.onCreate(savedInstanceState);
		
		getIntent();

		initViews();
		initData();
		
		// Must take the same Utils.isTablet branch as initViews, because only the view for that
		// branch is looked up there and the other field stays null.
		if(Utils.isTablet(this))
		{
			addItemsToGridView();
		}
		else
		{
			addItemsToHorizontalList();
		}
		
		addListeners();		

	}
	
	public void addListeners()
	{
		mBackButton.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
	}

	public void addItemsToHorizontalList()
	{
		ViewGroup viewGroup = (ViewGroup) mHorizontalScrollView.findViewById(R.id.hs_container);
		
		OnClickListener clickListener = new OnClickListener()
		{			
			@Override
			public void onClick(View view)
			{
				// If checkCameraPermission returns false, the tap starts nothing.
				PermissionHelper cameraPermission = new PermissionHelper(CollageTypeSelectorScreen.this);
				if(cameraPermission.checkCameraPermission())
				{					
					// The tapped view's tag must hold the item's index as a decimal string; it
					// indexes mNLSelectorItems, so the order built in initData decides the type,
					// e.g. tag "2" gives the free layout.
					int position = Integer.parseInt((String)view.getTag());
					NLSelectorItem selectorItem = mNLSelectorItems.get(position);
										
					Intent intent = new Intent(mContext,ProductScreen.class);
					// ProductScreen reads "categoryType" and "categoriesNum" from its extras in
					// onCreate, so they have to arrive with this activity's own intent and are
					// passed through unchanged.
					intent.putExtras(CollageTypeSelectorScreen.this.getIntent().getExtras());
					
					// The free layout sends no color extra and leaves the product's background
					// color as it was.
					if(selectorItem.type == COLLAGE_TYPE_BLACK || selectorItem.type == COLLAGE_TYPE_WHITE)
					{
						intent.putExtra("intentAutoCollageBackgroundColor", selectorItem.type);
						
						// The shared current product is changed and stored back, so the chosen
						// color is held in ApplicationMgr beyond this screen.
						Product currentProduct = ApplicationMgr.getInstance().getCurrentProduct();
						if(selectorItem.type == COLLAGE_TYPE_WHITE)
						{
							currentProduct.setmBackgroundColor("#FFFFFF");					
						}
						else
						{
							currentProduct.setmBackgroundColor("#000000");
						}
						ApplicationMgr.getInstance().setCurrentProduct(currentProduct);
					}
						
					startActivity(intent);	
				}				   
			}
		};
		
		mHorizontalScrollView.setItems(mNLSelectorItems, R.layout.carousel_collage_type_listview_item, viewGroup, clickListener);
	}
	
	public void addItemsToGridView()
	{
		int orientation = getResources().getConfiguration().orientation;
			
		CollageTypeSelectorGridViewAdapter gridViewAdapter = new CollageTypeSelectorGridViewAdapter(this, R.layout.carousel_collage_type_listview_item,  mNLSelectorItems, orientation == Configuration.ORIENTATION_LANDSCAPE);
		mGridView.setAdapter(gridViewAdapter);
		
		mGridView.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				PermissionHelper cameraPermission = new PermissionHelper(CollageTypeSelectorScreen.this);
				if(cameraPermission.checkCameraPermission())
				{					
					// The grid adapter is built on mNLSelectorItems, so the clicked position
					// indexes the same list directly, unlike the carousel, which goes through the
					// view tag.
					NLSelectorItem selectorItem = mNLSelectorItems.get(position);
										
					Intent intent = new Intent(mContext,ProductScreen.class);
					// Same steps as the carousel handler; a change to one needs the same change in
					// the other to keep phones and tablets consistent.
					intent.putExtras(CollageTypeSelectorScreen.this.getIntent().getExtras());
					
					if(selectorItem.type == COLLAGE_TYPE_BLACK || selectorItem.type == COLLAGE_TYPE_WHITE)
					{
						intent.putExtra("intentAutoCollageBackgroundColor", selectorItem.type);
						
						Product currentProduct = ApplicationMgr.getInstance().getCurrentProduct();
						if(selectorItem.type == COLLAGE_TYPE_WHITE)
						{
							currentProduct.setmBackgroundColor("#FFFFFF");					
						}
						else
						{
							currentProduct.setmBackgroundColor("#000000");
						}
						ApplicationMgr.getInstance().setCurrentProduct(currentProduct);
					}					
						
					startActivity(intent);	
				}				   
			}
			
		});
	}

	public void initViews()
	{
		// Only one of mGridView and mHorizontalScrollView is assigned, matching the branch
		// onCreate later uses to add items.
		if(Utils.isTablet(this))
		{
			mGridView = (GridView) findViewById(R.id.collage_type_gv);
		}
		else
		{
			mHorizontalScrollView = (NLHorizontalScrollView)findViewById(R.id.collage_type_hs);
		}
		
		mBackButton = (Button)findViewById(R.id.collage_type_backbutton);
		
		TextView titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText(getString(R.string.select_layout));
		
		TextView textView = (TextView)findViewById(R.id.collage_type_star_note);
		// The star note acts as a link to the shipment rules screen.
		textView.setOnClickListener(shipmentClickListener);
		textView.setTextColor(getResources().getColor(R.color.collage_type_link_text_color));
	}
		
	public void initData()
	{
		// The order black, white, free gives positions 0, 1 and 2 for both the grid position and
		// the carousel tag.
		mNLSelectorItems = new ArrayList<NLSelectorItem>();
		
		mNLSelectorItems.add(new NLSelectorItem(getString(R.string.autocollage_black_name), getString(R.string.autocallage_black_desc), R.drawable.layout_picker_auto_collage_black_bkg, COLLAGE_TYPE_BLACK));
		
		mNLSelectorItems.add(new NLSelectorItem(getString(R.string.autocollage_white_name), getString(R.string.autocallage_white_desc), R.drawable.layout_picker_auto_collage_white_bkg, COLLAGE_TYPE_WHITE));
		
		mNLSelectorItems.add(new NLSelectorItem(getString(R.string.freelayout_name), getString(R.string.freelayout_desc), R.drawable.layout_picker_free_layout, COLLAGE_TYPE_FREE));	
	}
}
