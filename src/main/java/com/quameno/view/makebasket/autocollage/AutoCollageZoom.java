/*
 * Shows one image full-screen so it can be pinch-zoomed. The file path arrives as an intent extra,
 * is turned into a file URL and loaded asynchronously by the shared image loader into a
 * gesture-enabled view. That view is then added to the zoom container of the inflated layout. Back
 * just finishes the activity.
 */
package com.quameno.view.makebasket.autocollage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quameno.util.FileUtils;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.polites.android.GestureImageView;

public class AutoCollageZoom extends Activity{

	private GestureImageView mGestureImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.empty);
		Intent data = getIntent();
		String filePath = data.getStringExtra("ECCE_string_autocollageFilePreviewPath");
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		mGestureImageView = new GestureImageView(this);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(FileUtils.getFileUrl(filePath), mGestureImageView);
		mGestureImageView.setLayoutParams(layoutParams);
		// The container must exist in R.layout.empty; if it is absent, findViewById returns null
		// and addView throws.
		ViewGroup zoomLayout = (ViewGroup) findViewById(R.id.zoom_image_layout);
		zoomLayout.addView(mGestureImageView);
	}

	@Override
	public void onBackPressed(){
		finish();
	}

}
