package com.quameno.view.makebasket.imageCrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Base of the workspace image views: the background DrawingPanel and the SubImageView overlays.
 * Each can render its content with the current transform and move it on touch.
 */
public abstract class NLImageView extends ImageView {

	// 0: moved horizontally, 1: moved vertically, 2: not movable
	public static final int IMAGE_WILL_BE_MOVED_HORIZONTALLY = 0;
	public static final int IMAGE_WILL_BE_MOVED_VERTICALLY = 1;
	public static final int IMAGE_WILL_NOT_BE_MOVED = 2;

	public NLImageView(Context context) {
		super(context);
	}

	public NLImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NLImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns a new bitmap of the view's content drawn with its current transform.
	 */
	public abstract Bitmap getDrawingBitmap();

	/**
	 * Applies a touch to the image position; returns whether the event was used.
	 */
	public abstract boolean reactOnTouchEvent(MotionEvent event);
}
