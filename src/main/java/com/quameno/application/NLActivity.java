/*
 * Base activity for screens that share a localized header bar with a basket button. onCreate
 * applies the locale, registers the activity in BaseScreen.sActivities (onDestroy removes it
 * again) and builds the header before calling super.onCreate. The basket button opens the tablet
 * or the phone basket screen, chosen by Utils.isTablet.
 */
package com.quameno.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.basket.BasketScreenPhone;
import com.quameno.view.makebasket.basket.BasketScreenTablet;
import com.ephoto.photonew.R;

/**
 * NLActivity
 * Base activity has same the header bar and setlocate
 * 
 */
public class NLActivity extends Activity {

	protected RelativeLayout mHeaderBar;
	private ImageView mBasketButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Utils.setLocale(this);
		BaseScreen.sActivities.add(this);
		setUpHeader();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseScreen.sActivities.remove(this);
	}
	
	/**
	 * Set common the header bar
	 */
	protected void setUpHeader(){
		// The localized header view is added into the header_bar container found in the current
		// view hierarchy, so that container must already exist.
		mHeaderBar = (RelativeLayout) findViewById(R.id.header_bar);
		View hearder = Utils.getLocalizedHeaderBar(this);
		mHeaderBar.addView(hearder);		
		mBasketButton = (ImageView) findViewById(R.id.title_bar_basket);
		mBasketButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent callBasket = null;
				// Chooses the screen class at click time, using the base context's device type.
				if (Utils.isTablet(getBaseContext())) {
	                callBasket = new Intent(getBaseContext(), BasketScreenTablet.class);
                }else{
                	callBasket = new Intent(getBaseContext(), BasketScreenPhone.class);
                }
				startActivity(callBasket);
			}
		});
	}
	
}
