// Stand-in for GestureImageView: the finger zoom and pan of the PhotoView stand-in.
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;

import com.github.chrisbanes.photoview.PhotoView;

/** An image the user zooms with two fingers and pans with one. */
public class GestureImageView extends PhotoView {

	public GestureImageView(Context context) {
		super(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
