package com.quameno.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour square of the background colour dialogs. Its height follows its width. A tap focuses
 * it, and the dialogs take the focused square as the chosen colour, so it draws a frame while
 * focused.
 */
public class AlwaysSquareView extends View {

	private final Paint mFramePaint = new Paint();

	public AlwaysSquareView(Context context) {
		super(context);
		init();
	}

	public AlwaysSquareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlwaysSquareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setColor(Color.DKGRAY);
		mFramePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isFocused()) {
			float inset = mFramePaint.getStrokeWidth() / 2;
			canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mFramePaint);
		}
	}
}
