/*
 * Shows one image full screen from the "imagePath" extra and closes when the root view is tapped.
 * Loading waits for a global layout pass, because fit() needs the ImageView's measured size. A
 * path with no URI scheme is loaded as a File; anything else is passed to Picasso as a URI string.
 */
package com.quameno.view.makebasket.imageCrop;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.ephoto.photonew.R;

import java.io.File;

import it.sephiroth.android.library.picasso.Picasso;

public class ImagePreviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity context = this;
		setContentView(R.layout.album_image_preview);
		
		final String imagePath = getIntent().getStringExtra("imagePath");
		final ImageView image = (ImageView) findViewById(R.id.preview_image);
		final ViewGroup root = (ViewGroup) findViewById(R.id.root_view);
		
		root.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				context.finish();
			}
			
		});
		
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			
			public void onGlobalLayout() {
				Log.d("TEST" , "PREVIEW PATH: " +imagePath);
				Picasso picasso = Picasso.with(ImagePreviewActivity.this);
				(imagePath != null && Uri.parse(imagePath).getScheme() == null
						? picasso.load(new File(imagePath))
						: picasso.load(imagePath)).fit().centerInside().into(image);
			}
		});
		
		image.setClickable(true);
		
	}

}
