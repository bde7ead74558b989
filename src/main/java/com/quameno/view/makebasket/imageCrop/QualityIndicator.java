/*
 * Custom view that draws a horizontal row of gradient boxes, one per colour pair in mColors, with
 * a check icon over the box at mCheckPosition. The box size comes from the constructor, and the
 * whole row is shifted by the X/Y offsets.
 */
package com.quameno.view.makebasket.imageCrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;

import com.quameno.util.Constants;
import com.ephoto.photonew.R;

public class QualityIndicator extends View {
	private float mOffsetX = 0;
	private float mOffsetY = 0;

	private float mBoxWidth;
	private float mBoxHeight;

	private Paint mPaint;
	private Bitmap mBitmap;

	private int mCheckPosition = 0;

	/**
	 * Each row must hold at least two colours: index 0 is the bottom of the gradient and index 1
	 * is the top.
	 */
	private int[][] mColors = Constants.QUALITY_COLORS;

	public QualityIndicator(Context context, float x, float y) {
		super(context);
		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.others_icon_check);

		mBoxWidth = x;
		mBoxHeight = y;

		mPaint = new Paint();
	}

	public float getOffsetX() {
		return mOffsetX;
	}

	public void setOffsetX(float offsetX) {
		mOffsetX = offsetX;
	}

	public void setOffsetY(float offsetY) {
		mOffsetY = offsetY;
	}

	public float getOffsetY() {
		return mOffsetY;
	}

	public int[][] getColors() {
		return mColors;
	}

	public void setColors(int[][] mColors) {
		this.mColors = mColors;
	}

	public int getCheckPosition() {
		return mCheckPosition;
	}

	public void setCheckPosition(int position) {
		mCheckPosition = position;

		// Only this setter calls invalidate; new offsets or colours show up on the next redraw.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		for(int i = 0; i < mColors.length; i++) {
			// The gradient runs from the box's bottom edge (mBoxHeight + mOffsetY) up to its top
			// (mOffsetY).
			Shader shader = new LinearGradient(0, mBoxHeight + mOffsetY, 0, mOffsetY, mColors[i][0], mColors[i][1], Shader.TileMode.REPEAT);
			mPaint.setShader(shader);

			// Box i spans from i*width + offsetX to one width further. For example, with width 40
			// and offsetX 10, box 2 spans x = 90 to 130.
			c.drawRect(new RectF(i * mBoxWidth + mOffsetX, mOffsetY, i * mBoxWidth + mBoxWidth + mOffsetX, mBoxHeight + mOffsetY), mPaint);
		}

		// The icon sits 5 px inside the chosen box's top-left corner. For example, position 2,
		// width 40 and offsetX 10 draw it at x = 95.
		float iconTopLeftX = (mCheckPosition * mBoxWidth) + 5;
		float iconTopLeftY = 5;

		c.drawBitmap(mBitmap, iconTopLeftX + mOffsetX, iconTopLeftY + mOffsetY, mPaint);

		Log.d("quality", "drawing quality bars");
	}
}
