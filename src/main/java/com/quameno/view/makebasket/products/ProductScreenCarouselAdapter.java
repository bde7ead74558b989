/*
 * Binds products to carousel item views for a RecyclerView: each item in the displayed list gets a
 * title, an image resolved from the product's image name, a "from" or "for" label and a price. The
 * price is the lowest price among same-named entries in a second, full product list, divided by a
 * unit currency and rounded. Binding reads the currency, unit and decimal-place fields, so their
 * setters should be called before items are bound. Clicks on an item or its info button reach the
 * listener with the position wrapped by the data size.
 */
package com.quameno.view.makebasket.products;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Utils;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ProductScreenCarouselAdapter extends RecyclerView.Adapter<ProductScreenCarouselAdapter.ViewHolder>{

	private Context mContext;

	/**
	 * One entry per carousel item; both lists are copied in the constructor, so later changes to
	 * the caller's lists do not show here.
	 */
	private ArrayList<Product> mProductsData = new ArrayList<Product>();
	/**
	 * Full product list, which may hold several entries with the same display name; these are
	 * compared for the label and the lowest price.
	 */
	private ArrayList<Product> mProductsList = new ArrayList<Product>();
	private ViewHolder.IViewHolderClicks mHolderListener;
	private BussinessClass business = new BussinessClass();
	private String mDecimalPlace;
	private double mUnitCurrency;
	private String mCurrency;

	public ProductScreenCarouselAdapter(ArrayList<Product> mProductsData,
			ArrayList<Product> mProductsList, Context context,
			ViewHolder.IViewHolderClicks mHolderListener) {
		super();
		this.mContext = context;
		this.mProductsData.addAll(mProductsData);
		this.mHolderListener = mHolderListener;
		this.mProductsList.addAll(mProductsList);
		business = new BussinessClass(mContext);
	}

	@Override
	public int getItemCount() {
		return mProductsData.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

		final View view = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.carousel_product_item, viewGroup, false);
		
		return new ViewHolder(view, mHolderListener,mProductsData.size());
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int i) {

		final Product product = mProductsData.get(i);

		if (null != product) {

			viewHolder.productTitle.setText(product.getDisplayName());
			
			new BussinessClass(mContext);
			// Keeps the text before the first dot, for example "shirt.png" becomes "shirt", and
			// resolves it as a drawable id in the app package for the image loader URI.
			String image = product.getDisplayImage().split("\\.")[0];
			String uri = "drawable://"
					+ mContext.getResources().getIdentifier(image, "drawable", mContext.getPackageName());

			if (business.productList_HasMultiplePrices(mProductsList,
					mProductsData.get(i).getDisplayName())) {
				
				viewHolder.productPriceFrom.setText(R.string.makebasket_categories_from);
				
			}else{
				
				viewHolder.productPriceFrom.setText(R.string.makebasket_categories_for);
				
			}
			
			// Text is the currency, a space, the rounded price and an asterisk; a lowest price of
			// 250 with a unit of 100 gives 2.5 before rounding.
			viewHolder.productPrice.setText(mCurrency
					+ " "
					+ Utils.round(
							getMinPrice(mProductsData.get(i)
									.getDisplayName())/ mUnitCurrency, 2,mDecimalPlace)+"*");
			
			ImageLoader.getInstance().displayImage(uri, viewHolder.productImage);
			
			if(BussinessClass.displayProductInfoButton()){
				
				viewHolder.infoButton.setVisibility(View.VISIBLE);
				
			}else{
				
				viewHolder.infoButton.setVisibility(View.GONE);
			}

		}

	}

	
	static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public interface IViewHolderClicks {
			
	        public void onClick(int position,View v);
	        
	    }
		
		IViewHolderClicks mListener;

		ImageView productImage;
		TextView  productTitle;
		TextView productPrice;
		ImageView infoButton;
		TextView productPriceFrom;
		/**
		 * Item count captured when this holder was created.
		 */
		int dataSize;

		public ViewHolder(View itemView, IViewHolderClicks listener, int size) {
			super(itemView);
			
			dataSize = size;
			
			mListener = listener;

			productImage = (ImageView) itemView
					.findViewById(R.id.product_image);
			productPriceFrom = (TextView) itemView
					.findViewById(R.id.product_price_from);
			productPrice = (TextView) itemView
					.findViewById(R.id.product_starting_price);
			productTitle = (TextView) itemView
					.findViewById(R.id.product_title);
			infoButton = (ImageView) itemView
					.findViewById(R.id.prod_info_button);
			
			itemView.setOnClickListener(this);
			// Item and info button share this handler; the listener tells them apart by the view
			// passed.
			infoButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			
			int pos = 0;
			// Wraps the adapter position into the data range, for example position 7 with 5 items
			// gives 2; with no items it gives 0.
			if(dataSize>0){
				pos = getAdapterPosition()%dataSize;
			}else{
				pos = dataSize;
			}
						
			mListener.onClick(pos, v);
			
		}
		
	}

	/**
	 * Case-insensitive name match over the full list; returns Integer.MAX_VALUE when no entry
	 * matches.
	 */
	private int getMinPrice(String productName) {
		int min = Integer.MAX_VALUE;
		for (Product product : mProductsList) {
			if (productName.equalsIgnoreCase(product.getDisplayName())
					&& min > product.getPrice()) {
				min = product.getPrice();
			}
		}
		return min;
	}

	/**
	 * Width in pixels of the default display.
	 */
	private int getScreenWidth() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		return width;
	}
	public String getDecimalPlace() {
		return mDecimalPlace;
	}

	public void setDecimalPlace(String mDecimalPlace) {
		this.mDecimalPlace = mDecimalPlace;
	}

	public void setUnitCurrency(double mUnitCurrency) {
		this.mUnitCurrency = mUnitCurrency;
	}
	
	public String getCurrency() {
		return mCurrency;
	}

	public void setCurrency(String mCurrency) {
		this.mCurrency = mCurrency;
	}

	
	
}
