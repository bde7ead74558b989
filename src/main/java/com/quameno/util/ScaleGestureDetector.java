/*
 * Reads the first two pointers of each event: their midpoint is the focus, pointer 1 minus pointer
 * 0 the span vector, and its length the span. A second finger down starts a gesture if
 * onScaleBegin agrees; moves then call onScale, and the gesture ends on up, on cancel, or when a
 * lifted finger leaves fewer than two.
 */
package com.quameno.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Two-finger scale and rotate detector. Unlike the framework's detector it passes the touched
 * view to its listener and gives the span between the two fingers as a vector.
 */
public class ScaleGestureDetector {

	public interface OnScaleGestureListener {
		boolean onScale(View view, ScaleGestureDetector detector);

		boolean onScaleBegin(View view, ScaleGestureDetector detector);

		void onScaleEnd(View view, ScaleGestureDetector detector);
	}

	/**
	 * onScaleBegin returns true so gestures start, while onScale returns false so the span base
	 * never moves.
	 */
	public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {

		public boolean onScale(View view, ScaleGestureDetector detector) {
			return false;
		}

		public boolean onScaleBegin(View view, ScaleGestureDetector detector) {
			return true;
		}

		public void onScaleEnd(View view, ScaleGestureDetector detector) {
		}
	}

	private final OnScaleGestureListener mListener;
	private boolean mGestureInProgress;
	private float mFocusX;
	private float mFocusY;
	/**
	 * The same vector object is updated on each event, so a caller that keeps it sees later
	 * values.
	 */
	private final Vector2D mCurrSpanVector = new Vector2D();
	private float mPrevSpan;
	private float mCurrSpan;

	public ScaleGestureDetector(OnScaleGestureListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(View view, MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			int remaining = event.getPointerCount() - 1;
			// The pointer count still includes the finger being lifted, so with three fingers down
			// lifting one leaves two and the gesture goes on.
			if (mGestureInProgress && (remaining < 2 || action != MotionEvent.ACTION_POINTER_UP)) {
				mListener.onScaleEnd(view, this);
				mGestureInProgress = false;
			}
			return true;
		}
		if (event.getPointerCount() < 2) {
			return true;
		}
		readEvent(event);
		if (action == MotionEvent.ACTION_POINTER_DOWN && !mGestureInProgress) {
			mPrevSpan = mCurrSpan;
			mGestureInProgress = mListener.onScaleBegin(view, this);
		} else if (action == MotionEvent.ACTION_MOVE && mGestureInProgress) {
			// The base span only moves when onScale returns true: from a start of 100, a move to
			// 150 gives 1.5; if that was refused, a move to 200 gives 2.0 rather than about 1.33.
			if (mListener.onScale(view, this)) {
				mPrevSpan = mCurrSpan;
			}
		}
		return true;
	}

	private void readEvent(MotionEvent event) {
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		mFocusX = (x0 + x1) / 2;
		mFocusY = (y0 + y1) / 2;
		mCurrSpanVector.set(x1 - x0, y1 - y0);
		mCurrSpan = mCurrSpanVector.length();
	}

	public boolean isInProgress() {
		return mGestureInProgress;
	}

	public float getFocusX() {
		return mFocusX;
	}

	public float getFocusY() {
		return mFocusY;
	}

	public Vector2D getCurrentSpanVector() {
		return mCurrSpanVector;
	}

	public float getScaleFactor() {
		// Two pointers at one spot give a zero base span, so the factor is 1 instead of a division
		// by zero.
		return mPrevSpan > 0 ? mCurrSpan / mPrevSpan : 1.0f;
	}
}
