// Stand-in for the PhotoView library: an ImageView whose image the user pans and zooms.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows its drawable through the matrix of its attacher: the fit of the chosen scale type, then
 * the user's pan and zoom. getImageMatrix() returns the matrix shown.
 */
public class PhotoView extends ImageView {

	private PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAttacher = new PhotoViewAttacher(this);
		super.setScaleType(ScaleType.MATRIX);
	}

	public PhotoViewAttacher getAttacher() {
		return mAttacher;
	}

	/** Sets the fit the user's pan and zoom start from. */
	@Override
	public void setScaleType(ScaleType scaleType) {
		if (mAttacher != null) {
			mAttacher.setScaleType(scaleType);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mAttacher != null) {
			mAttacher.reset();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mAttacher.update();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		return mAttacher.onTouch(event);
	}
}
