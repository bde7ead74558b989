/*
 * Lets the user pick which product is the send-via product and saves its id in the default shared
 * preferences under "sendViaProductId". onCreate fills a spinner from the current country's
 * product ids, preselects the saved id if it is still listed, and wires Save (store and close) and
 * Cancel (close only). The spinner rows and the id list share positions, and saving depends on
 * that.
 */
package com.quameno.view.makebasket.products;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.view.BaseScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;

public class SendViaSettings extends BaseScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		mainView = getLayoutInflater().inflate(R.layout.activity_send_via_settings, (ViewGroup) findViewById(R.id.makebasket_products));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mainView.setLayoutParams(params);

		super.onCreate(savedInstanceState);
		// This list is the single source of ids, so its order fixes both the spinner rows and the
		// id stored on save.
		ArrayList<Integer> productIds = ApplicationMgr.getInstance().getCurrentCountry().getSendViaProductIds();
		ArrayList<String> productItems = new ArrayList<String>();
		BussinessClass bc = new BussinessClass(this);
		if(productIds != null) {
			for(Integer productId : productIds) {
				// Each row reads as the product's display name, a space, then its variant values;
				// the lookup runs twice per id.
				productItems.add(bc.getProductById(productId).getDisplayName() + " " + bc.getProductById(productId).getAllVariantValue());
			}
		}
		
		Spinner chooseProductSpinner = (Spinner) mainView.findViewById(R.id.choose_product_spinner);
		// Rows are added in productIds order, so spinner position i always stands for
		// productIds.get(i).
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(SendViaSettings.this,
				android.R.layout.simple_spinner_dropdown_item, productItems);
		chooseProductSpinner.setAdapter(adapter);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// -1 means no send-via product has been saved yet
		int sendViaProductId = prefs.getInt("sendViaProductId", -1);
		if(productIds != null && sendViaProductId != -1)
		{
			// A stored id that the country no longer lists gives -1 from indexOf; the first row stays selected.
			int position = productIds.indexOf(Integer.valueOf(sendViaProductId));
			// For example, ids [12, 7, 30] with 7 stored give position 1, the second row.
			if(position > -1)
				chooseProductSpinner.setSelection(position);
		}

		Button saveButton = (Button) mainView.findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no product list, or an empty one, there is no id to store, and the screen stays open.
				if(productIds == null || productIds.isEmpty())
				{
					return;
				}
				// The id is taken from productIds at the spinner's position, which works only
				// while both lists stay in the same order; commit writes synchronously, so the
				// value is on disk before finish closes the screen.
				PreferenceManager.getDefaultSharedPreferences(SendViaSettings.this)
				.edit()
				.putInt("sendViaProductId", productIds.get(chooseProductSpinner.getSelectedItemPosition()))
				.commit();
				SendViaSettings.this.finish();				
			}
		});

		Button cancelButton = (Button) mainView.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendViaSettings.this.finish();
			}
		});

		setTitle();
	}

	/**
	 * Styles the title view from the base layout: its text, colour, condensed font, size and
	 * shifted margins.
	 */
	private void setTitle() {
		TextView viewTitle = (TextView) findViewById(R.id.title_view_text_view);
		viewTitle.setText(getResources().getString(R.string.menu_send_via));
		if (viewTitle != null) {
			RelativeLayout.LayoutParams titleLayoutPrams = (RelativeLayout.LayoutParams) viewTitle.getLayoutParams();
			Log.v("", "topMargin: " + titleLayoutPrams.topMargin + ", leftMargin: " + titleLayoutPrams.leftMargin);
			// Each call adds to the current margins, so calling this twice shifts the title twice.
			titleLayoutPrams.topMargin = titleLayoutPrams.topMargin + 5;
			// 0.03125 is 1/32 of an inch in pixels along x; at an xdpi of 320 the left margin
			// grows by 10 px.
			titleLayoutPrams.leftMargin = (int) (titleLayoutPrams.leftMargin + 0.03125 * getResources()
					.getDisplayMetrics().xdpi);
			viewTitle.setLayoutParams(titleLayoutPrams);
			viewTitle.setTextColor(getResources().getColor(R.color.categoryview_title));
			viewTitle.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
			viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					getResources().getInteger(R.integer.categoryview_title_size));
		}
	}
}
