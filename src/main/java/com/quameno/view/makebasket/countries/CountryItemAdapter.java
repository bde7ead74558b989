/*
 * Fills a list of country rows, each with a name and a spinner of two region choices behind a
 * "Select one" placeholder, from a String[][] given through setDataProvider. Rows reuse their
 * views through a CountryItem holder kept in the view tag, and picking a real region opens the
 * category screen for the current context.
 */
package com.quameno.view.makebasket.countries;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.quameno.view.customview.CountryItem;
import com.quameno.view.makebasket.categories.CategoryScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;

public class CountryItemAdapter extends BaseAdapter {
	

	private LayoutInflater inflater;
	private Context mContext;
	private String[][] dataProvider;

	public CountryItemAdapter(Context context) {
		super();
		inflater = LayoutInflater.from(context);
		mContext = context;
	}
	
	public String[][] getDataProvider() {
		return dataProvider;
	}
	
	/**
	 * Must be called before the adapter is shown, since getCount reads the array's length; each
	 * row needs at least three entries: the name, then two regions.
	 */
	public void setDataProvider(String[][] data) {
		dataProvider = data;
	}


	@Override
	public int getCount() { return dataProvider.length; }

	@Override
	public Object getItem(int position) { return null; }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryItem countryItem;

		// A fresh row is inflated once and its text view and spinner are cached in a CountryItem
		// tag, so recycled rows skip the findViewById lookups.
		if (convertView == null) {			
			convertView = inflater.inflate(R.layout.makebasket_countries_item, null);

			countryItem = new CountryItem();
			countryItem.setTextView((TextView) convertView.findViewById(R.id.ListViewCountryName));
			countryItem.setSpinner((Spinner) convertView.findViewById(R.id.ListViewRegions));

			convertView.setTag(countryItem);
		} else { countryItem = (CountryItem) convertView.getTag(); }

		// Each call builds a new spinner list and adapter, so a recycled row shows the regions of
		// its new position.
		ArrayList<String> categories = new ArrayList<String>();
		categories.add("Select one");
		categories.add(dataProvider[position][1]);
		categories.add(dataProvider[position][2]);

		countryItem.getTextView().setText(dataProvider[position][0]);

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, categories);
		// Drop down layout style
		dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		// Attaching data adapter to spinner
		countryItem.getSpinner().setAdapter(dataAdapter);

		countryItem.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

				if (pos != 0) { // So if not 'Select one' product is selected
					// The chosen region is not put into the intent; only the screen class picked
					// by categoryScreenForContext is started.
					Intent intent = new Intent(mContext, CategoryScreen.categoryScreenForContext(mContext));
					mContext.startActivity(intent);
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}

		});

		return convertView;
	}

}
