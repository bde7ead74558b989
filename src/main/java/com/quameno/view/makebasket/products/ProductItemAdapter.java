/*
 * Renders one list row per grouped product in the data provider, showing its name, a "from" or
 * "for" label and a price converted by the unit currency. The rows come from the grouped list,
 * while the full product list decides the label. ProductScreen therefore sets both lists, the
 * currency, the unit and the decimal place before attaching the adapter. getCount fails while the
 * data provider is unset.
 */
package com.quameno.view.makebasket.products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Utils;
import com.quameno.view.customview.ProductItem;
import com.ephoto.photonew.R;

import java.util.ArrayList;

public class ProductItemAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	/**
	 * Replaced in the constructor by an instance built with the context.
	 */
	private BussinessClass business = new BussinessClass();
	private ArrayList<Product> mProductList;
	private ArrayList<Product> mDataProvider;

	private double mUnitCurrency;
	private String mCurrency;
	private String mDecimalPlace;

	public ProductItemAdapter(Context context)
	{
		mInflater = LayoutInflater.from(context);
		business = new BussinessClass(context);
	}

	public void setProductList(ArrayList<Product> productList)
	{
		this.mProductList = productList;
	}

	public String getDecimalPlace()
	{
		return mDecimalPlace;
	}

	public void setDecimalPlace(String decimalPlace)
	{
		mDecimalPlace = decimalPlace;
	}

	public void setUnitCurrency(double unitCurrency)
	{
		mUnitCurrency = unitCurrency;
	}

	public String getCurrency()
	{
		return mCurrency;
	}

	public void setCurrency(String mCurrency)
	{
		this.mCurrency = mCurrency;
	}

	public ArrayList<Product> getDataProvider()
	{
		return mDataProvider;
	}

	public void setDataProvider(ArrayList<Product> mDataProvider)
	{
		this.mDataProvider = mDataProvider;
	}

	@Override
	public int getCount()
	{
		return mDataProvider.size();
	}

	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ProductItem holder;
		// A recycled row already carries its ProductItem holder in its tag, so views are looked up
		// by id only when a row is first inflated.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.makebasket_products_item, null);
			holder = new ProductItem();
			holder.setName((TextView) convertView.findViewById(R.id.ListViewProductName));
			holder.setImage((ImageView) convertView.findViewById(R.id.ListViewProductImage));
			holder.setPrice((TextView) convertView.findViewById(R.id.ListViewProductPrice));

			holder.setFrom((TextView) convertView.findViewById(R.id.ListViewFromText));
			convertView.setTag(holder);
		}
		else
		{
			holder = (ProductItem) convertView.getTag();
		}

		String productDisplayName = mDataProvider.get(position).getDisplayName();

		// The label becomes "from" when the full, ungrouped list has more than one price for this
		// display name, and "for" otherwise.
		if (business.productList_HasMultiplePrices(mProductList, productDisplayName))
		{
			holder.getFrom().setText(R.string.makebasket_categories_from);
		}
		else
		{
			holder.getFrom().setText(R.string.makebasket_categories_for);
		}
		holder.getName().setText(mDataProvider.get(position).getDisplayName());

		// Example: a price of 10 with a unit currency of 2 shows 5 rounded to two places, preceded
		// by the currency and a space and followed by an asterisk.
		double priceCurrency = mDataProvider.get(position).getPrice()/mUnitCurrency;
		
		holder.getPrice().setText(mCurrency + " " +
		Utils.round(priceCurrency, 2, mDecimalPlace) + "*");
		return convertView;
	}

}
