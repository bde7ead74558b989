package com.quameno.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that skips drawing when its bitmap has already been recycled.
 */
public class SafeImageView extends ImageView {

	public SafeImageView(Context context) {
		super(context);
	}

	public SafeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SafeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing a recycled bitmap throws, so the frame is skipped in that case.
		if (getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) getDrawable()).getBitmap().isRecycled()) {
			return;
		}
		super.onDraw(canvas);
	}
}
