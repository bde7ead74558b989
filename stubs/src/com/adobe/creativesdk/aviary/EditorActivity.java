// Stand-in for the Adobe image editor SDK: the editor is a host program and is not rebuilt; this screen shows the image and saves it unchanged.
package com.adobe.creativesdk.aviary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the image it was given. "OK" writes that image to the output URI and returns RESULT_OK
 * with "bitmap-changed" true; back returns RESULT_CANCELED.
 */
public class EditorActivity extends Activity {

	private static final String TAG = "EditorActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		Button done = new Button(this);
		done.setText(android.R.string.ok);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		layout.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(layout);

		try {
			// Decoded at most about screen size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(options);
			int longest = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > longest) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			image.setImageBitmap(decode(options));
		} catch (Exception e) {
			Log.e(TAG, "cannot show " + getIntent().getData(), e);
		}
	}

	private Bitmap decode(BitmapFactory.Options options) throws Exception {
		InputStream in = getContentResolver().openInputStream(getIntent().getData());
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private void save() {
		Uri output = getIntent().getParcelableExtra(AdobeImageIntent.EXTRA_OUTPUT);
		try {
			if ("file".equals(output.getScheme())) {
				new File(output.getPath()).getParentFile().mkdirs();
			}
			InputStream in = getContentResolver().openInputStream(getIntent().getData());
			OutputStream out = getContentResolver().openOutputStream(output);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			// Here "bitmap-changed" is always true even though the bytes are copied unedited,
			// whereas the Adobe editor reports whether the user actually changed the image.
			setResult(RESULT_OK, new Intent().setData(output).putExtra("bitmap-changed", true));
		} catch (Exception e) {
			Log.e(TAG, "cannot write " + output, e);
		}
		finish();
	}
}
