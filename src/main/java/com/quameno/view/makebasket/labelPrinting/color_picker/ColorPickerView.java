/*
 * Fills a fixed palette of 24 colours once in the constructor. Measuring makes every cell square,
 * and drawing highlights the entry equal to the current colour. Touches are mapped to a cell by
 * dividing the position by the cell size. A down or move event updates the current colour and
 * redraws, and lifting the finger hands the colour to onColorPicked, which subclasses can replace.
 */
package com.quameno.view.makebasket.labelPrinting.color_picker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.quameno.view.makebasket.pageoverview.PageOverViewScreenPhone;

/**
 * A palette of colours: one row of greys from black to white, then rows of full, dark and light
 * hues. Touching a colour shows it at once through the listener; lifting the finger picks it,
 * which applies it to the photobook title and closes the dialog when an overview screen is given.
 */
public class ColorPickerView extends View {
	private static final int COLUMNS = 6;
	private static final int ROWS = 4;
	private final int[] mColors = new int[COLUMNS * ROWS];
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ColorPickerDialog.OnColorChangedListener mListener;
	private final PageOverViewScreenPhone mActivity;
	private int mColor;

	public ColorPickerView(Context context, ColorPickerDialog.OnColorChangedListener listener, int color,
			PageOverViewScreenPhone activity) {
		super(context);
		mListener = listener;
		mColor = color;
		mActivity = activity;
		for (int i = 0; i < COLUMNS; i++) {
			// Six hues spaced evenly around the wheel: 0, 60, 120, 180, 240 and 300 degrees.
			float hue = i * 360f / COLUMNS;
			// Multiplying before the integer division gives 0, 51, 102, 153, 204 and 255, so the
			// row ends on exact white.
			int grey = 255 * i / (COLUMNS - 1);
			mColors[i] = Color.rgb(grey, grey, grey);
			mColors[COLUMNS + i] = Color.HSVToColor(new float[] { hue, 1f, 1f });
			// Half brightness gives the dark row, and saturation 0.4 at full brightness gives the
			// light row below it.
			mColors[2 * COLUMNS + i] = Color.HSVToColor(new float[] { hue, 1f, 0.5f });
			mColors[3 * COLUMNS + i] = Color.HSVToColor(new float[] { hue, 0.4f, 1f });
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The wanted width is six 48 dp cells, for example 576 px at density 2, which resolveSize
		// then fits to the parent's limits.
		int width = resolveSize((int) (COLUMNS * 48 * getResources().getDisplayMetrics().density), widthMeasureSpec);
		// A height of four sixths of the width keeps the cells square, for example 576 → 384.
		setMeasuredDimension(width, width * ROWS / COLUMNS);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = getWidth() / (float) COLUMNS;
		float inset = cell / 10;
		for (int i = 0; i < mColors.length; i++) {
			float left = (i % COLUMNS) * cell;
			float top = (i / COLUMNS) * cell;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mColors[i]);
			canvas.drawRect(left + inset, top + inset, left + cell - inset, top + cell - inset, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			// The highlight needs an exact ARGB match, so a starting colour outside the palette
			// marks no cell; Color.BLACK matches the first grey.
			mPaint.setStrokeWidth(mColors[i] == mColor ? inset : 1);
			mPaint.setColor(mColors[i] == mColor ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawRect(left + inset, top + inset, left + cell - inset, top + cell - inset, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float cell = getWidth() / (float) COLUMNS;
		// Clamping maps a finger dragged past an edge to the nearest cell, for example x = -10 →
		// column 0, instead of indexing out of the array.
		int column = Math.max(0, Math.min(COLUMNS - 1, (int) (event.getX() / cell)));
		int row = Math.max(0, Math.min(ROWS - 1, (int) (event.getY() / cell)));
		int color = mColors[row * COLUMNS + column];
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Moving inside the same cell sends no repeated callbacks or redraws.
			if (color != mColor) {
				mColor = color;
				if (mListener != null) {
					mListener.colorChanged(color);
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Lifting picks the colour even when it is unchanged, so a plain tap still confirms
			// it.
			mColor = color;
			onColorPicked(color);
			break;
		}
		// Returning true for the down event keeps the move and up events of the gesture coming to
		// this view.
		return true;
	}

	/**
	 * Called when the user lifts the finger on a colour.
	 */
	protected void onColorPicked(int color) {
		// Without a screen nothing happens here, which is why the dialog fragment overrides this
		// method.
		if (mActivity != null) {
			mActivity.colorPickerOkbutton(color);
			AlertDialog dialog = mActivity.getRetainObject().getColorPickerDialog();
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
