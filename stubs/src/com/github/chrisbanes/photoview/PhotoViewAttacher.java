// Stand-in for the PhotoView library: the pan and zoom of a PhotoView's image.
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Keeps the fit of the scale type (base) and the user's zoom and pan (supplement), and shows
 * their product. Zoom stays between 1 and the maximum scale; a double tap goes to the medium
 * scale and back. The image is kept covering the view, or centred where it is smaller.
 */
public class PhotoViewAttacher {

	private final ImageView mView;
	private final Matrix mBase = new Matrix();
	private final Matrix mSupp = new Matrix();
	private final Matrix mShown = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private ScaleType mScaleType = ScaleType.FIT_CENTER;
	private float mMediumScale = 1.75f;
	private float mMaximumScale = 3f;

	PhotoViewAttacher(ImageView view) {
		mView = view;
		mScaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mSupp.postTranslate(-distanceX, -distanceY);
				show();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return mView.performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap here only toggles between the medium scale and 1, while PhotoView
				// steps from medium to maximum and then back to the minimum.
				zoomBy((getScale() < mMediumScale ? mMediumScale : 1f) / getScale(), e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setMediumScale(float scale) {
		mMediumScale = scale;
	}

	public void setMaximumScale(float scale) {
		// No check of the zoom levels is made here, unlike PhotoView, which throws
		// IllegalArgumentException unless minimum < medium < maximum.
		mMaximumScale = scale;
		if (getScale() > scale) {
			zoomBy(scale / getScale(), mView.getWidth() / 2f, mView.getHeight() / 2f);
		}
	}

	/** A new scale type starts the image over from its fit; the same one keeps pan and zoom. */
	public void setScaleType(ScaleType scaleType) {
		// A MATRIX scale type is silently ignored in this stub, unlike PhotoView, which throws
		// IllegalStateException for it.
		if (scaleType != ScaleType.MATRIX && scaleType != mScaleType) {
			mScaleType = scaleType;
			reset();
		}
	}

	void reset() {
		mSupp.reset();
		update();
	}

	/** Recomputes the fit for the current drawable and view size. */
	void update() {
		Drawable drawable = mView.getDrawable();
		int width = mView.getWidth() - mView.getPaddingLeft() - mView.getPaddingRight();
		int height = mView.getHeight() - mView.getPaddingTop() - mView.getPaddingBottom();
		mBase.reset();
		if (drawable == null || width <= 0 || height <= 0 || drawable.getIntrinsicWidth() <= 0) {
			show();
			return;
		}
		RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		RectF frame = new RectF(0, 0, width, height);
		if (mScaleType == ScaleType.CENTER_CROP) {
			float scale = Math.max(width / image.width(), height / image.height());
			mBase.postScale(scale, scale);
			mBase.postTranslate((width - image.width() * scale) / 2, (height - image.height() * scale) / 2);
		} else if (mScaleType == ScaleType.CENTER) {
			mBase.postTranslate((width - image.width()) / 2, (height - image.height()) / 2);
		} else if (mScaleType == ScaleType.FIT_XY) {
			mBase.setRectToRect(image, frame, Matrix.ScaleToFit.FILL);
		} else if (mScaleType == ScaleType.FIT_START) {
			mBase.setRectToRect(image, frame, Matrix.ScaleToFit.START);
		} else if (mScaleType == ScaleType.FIT_END) {
			mBase.setRectToRect(image, frame, Matrix.ScaleToFit.END);
		} else {
			mBase.setRectToRect(image, frame, Matrix.ScaleToFit.CENTER);
		}
		show();
	}

	boolean onTouch(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mView.getParent() != null) {
			mView.getParent().requestDisallowInterceptTouchEvent(true);
		}
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	private float getScale() {
		float[] values = new float[9];
		mSupp.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float x, float y) {
		float scale = Math.max(1f, Math.min(mMaximumScale, getScale() * factor));
		factor = scale / getScale();
		mSupp.postScale(factor, factor, x, y);
		show();
	}

	/** Keeps the image over the view, then shows base times supplement. */
	private void show() {
		mShown.set(mBase);
		mShown.postConcat(mSupp);
		Drawable drawable = mView.getDrawable();
		if (drawable != null) {
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			mShown.mapRect(rect);
			int width = mView.getWidth() - mView.getPaddingLeft() - mView.getPaddingRight();
			int height = mView.getHeight() - mView.getPaddingTop() - mView.getPaddingBottom();
			float dx = rect.width() <= width ? (width - rect.width()) / 2 - rect.left
					: Math.max(width - rect.right, Math.min(0, -rect.left));
			float dy = rect.height() <= height ? (height - rect.height()) / 2 - rect.top
					: Math.max(height - rect.bottom, Math.min(0, -rect.top));
			mSupp.postTranslate(dx, dy);
			mShown.postTranslate(dx, dy);
		}
		mView.setImageMatrix(mShown);
	}
}
