/*
 * Draws a rectangle outline over its area; setRect replaces the rectangle and invalidates the view
 * so the next draw uses it.
 */
package com.quameno.view.makebasket.imageCrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class CropView extends View {
    private RectF mRect;
    private Paint mPaint;

    public CropView(Context context) {
        super(context);
        mRect = new RectF(0, 0, 0, 0);
        mPaint = new Paint();
    }

    public RectF getRect() {
        return mRect;
    }

    /**
     * Set the new rectangle to draw and redraw the view.
     * 
     * @param r New rect to display
     */
    public void setRect(RectF r) {
        mRect = r;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The outline is opaque red, 2 pixels wide, stroke only so the content under it stays
        // visible.
        mPaint.setAntiAlias(false);
        mPaint.setColor(0xffff0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        canvas.drawRect(mRect, mPaint); 
    }
}
