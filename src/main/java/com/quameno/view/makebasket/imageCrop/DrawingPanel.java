/*
 * Scales and rotates a source bitmap so that one side exactly fills a fixed workspace and the
 * other side overflows, then lets the user drag the image along the overflowing axis. The
 * constructors (through initDrawingPanel) and update choose the drag axis with
 * setHowImageWillBeMoved, which reads the workspace float sizes set just before it. For the
 * "prints" and "saveyourmemories" categories it also reads a crop style from app-config.xml. The
 * view is sized to the bitmap and placed at the current offsets, which stay between the computed
 * minimums and mViewOffset. reactOnTouchEvent moves the view by drag deltas, and getDrawingBitmap
 * renders the shifted result.
 */
package com.quameno.view.makebasket.imageCrop;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.quameno.application.ApplicationMgr;
import com.quameno.util.FileUtils;
import com.quameno.util.Utils;
import com.quameno.util.XmlUtils;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;

public class DrawingPanel extends NLImageView {
	private Bitmap mBitmap;
	private Bitmap mOverlay;
	private Paint mPaint;
	/**
	 * Fixed 90° rotation that is applied only to the arrow overlay, and only when the image moves
	 * vertically.
	 */
	private Matrix mRotateMatrix;

	/**
	 * Filled only through the setters below; nothing here derives these values from the bitmap.
	 */
	private int mOriginalBitmapWidth;
	private int mOriginalBitmapHeight;
	private int mBitmapWidth;
	private int mBitmapHeight;

	// 0: moved horizontally, 1: moved vertically, 2: not movable
	public int mHowImageWillBeMoved;

	/**
	 * Lowest allowed offset, equal to workspace size minus bitmap size plus mViewOffset; for a 300
	 * px wide workspace, a 600 px wide bitmap and a view offset of 0 this is -300.
	 */
	private int mMinOffsetX;
	private int mMinOffsetY;

	private int mOffsetX;
	private int mOffsetY;

	/**
	 * Offset after the last handled move; each drag step adds the touch delta to these values, not
	 * to mOffsetX/Y.
	 */
	private int mPrevOffsetX;
	private int mPrevOffsetY;

	public int mMaxWorkspaceWidth;
	public int mMaxWorkspaceHeight;

	public float mMaxWorkspaceWidthFloat;
	public float mMaxWorkspaceHeightFloat;

	private int mTouchX = 0;
	private int mTouchY = 0;
	/**
	 * Touch position from the last move; a value equal to mViewOffset or 0 is read as "no move
	 * seen yet".
	 */
	private int mPrevTouchX;
	private int mPrevTouchY;

	private float mScale;

	private String mImageSource;
	private String mDisplayCategory;

	private Bitmap mOrigBitmap;
	private int mImageRotation;

	/**
	 * Margin subtracted from incoming offsets; it is also the largest offset allowed on either
	 * axis.
	 */
	private int mViewOffset;

	public DrawingPanel(Context context, Bitmap origBitmap,
			String imageSource, float maxWorkspaceWidth,
			float maxWorkspaceHeight, int rotationDegrees, int offsetX,
			int offsetY, String displayCategory, int viewOffset) {
		super(context);
		initDrawingPanel(context, origBitmap, imageSource, maxWorkspaceWidth,
				maxWorkspaceHeight, rotationDegrees, offsetX, offsetY,
				displayCategory, viewOffset);
	}

	public DrawingPanel(Context context, Bitmap origBitmap,
			String imageSource, float maxWorkspaceWidth,
			float maxWorkspaceHeight, int rotationDegrees,
			String displayCategory, int viewOffset) {
		super(context);
		initDrawingPanel(context, origBitmap, imageSource, maxWorkspaceWidth,
				maxWorkspaceHeight, rotationDegrees, 0, 0, displayCategory,
				viewOffset);
	}

	public DrawingPanel(Context context) {
		super(context);
	}

	private void initDrawingPanel(Context context, Bitmap origBitmap,
			String imageSource, float maxWorkspaceWidth,
			float maxWorkspaceHeight, int rotationDegrees, int offsetX,
			int offsetY, String displayCategory, int viewOffset) {

		mOrigBitmap = origBitmap;
		mPaint = new Paint();
		mDisplayCategory = displayCategory;

		mViewOffset = viewOffset;

		mRotateMatrix = new Matrix();
		mRotateMatrix.postRotate(90);

		mImageSource = imageSource;
		// Offsets passed in include the view offset, so it is removed here; the values are clamped
		// once the bitmap size is known.
		mOffsetX = offsetX - mViewOffset;
		mOffsetY = offsetY - mViewOffset;
		mPrevOffsetX = mOffsetX;
		mPrevOffsetY = mOffsetY;
		mImageRotation = rotationDegrees;
		mOverlay = ImageLoader.getInstance().loadImageSync(
				FileUtils.getDrawableUrl(R.drawable.workspace_arrows),
				ApplicationMgr.getImageDisplayOptions());
		mMaxWorkspaceWidthFloat = maxWorkspaceWidth;
		mMaxWorkspaceHeightFloat = maxWorkspaceHeight;
		mMaxWorkspaceWidth = (int) maxWorkspaceWidth;
		mMaxWorkspaceHeight = (int) maxWorkspaceHeight;

		int srcWidth = origBitmap.getWidth();
		int srcHeight = origBitmap.getHeight();

		mScale = 1f;
		
		// Decides the axis from the unrotated sizes; for 90°/270° the else branch decides again
		// with width and height swapped, so the result follows the displayed orientation.
		setHowImageWillBeMoved(srcWidth, srcHeight); 

		if (rotationDegrees % 180 == 0) { // don't swap width and height
			// Example: a 300x200 workspace (ratio 1.5) and a 400x400 source move vertically, so
			// the scale is 300/400 = 0.75 and the scaled bitmap is 300x300.
			if (mHowImageWillBeMoved == IMAGE_WILL_BE_MOVED_HORIZONTALLY || mHowImageWillBeMoved == IMAGE_WILL_NOT_BE_MOVED)
				mScale = (float) ((double) mMaxWorkspaceHeight / srcHeight);
			else
				mScale = (float) ((double) mMaxWorkspaceWidth / srcWidth);
		}
		else { // swap width and height
			setHowImageWillBeMoved(srcHeight, srcWidth);
			// After a 90° turn the source width becomes the displayed height, so fitting the
			// height divides by srcWidth; e.g. a 200x400 source turned 90° in a 300x200 workspace
			// gives a scale of 200/200 = 1.
			if(mHowImageWillBeMoved == IMAGE_WILL_BE_MOVED_HORIZONTALLY || mHowImageWillBeMoved == IMAGE_WILL_NOT_BE_MOVED)
				mScale = (float) ((double) mMaxWorkspaceHeight / srcWidth);
			else
				mScale = (float) ((double) mMaxWorkspaceWidth / srcHeight);
		}

		if (mHowImageWillBeMoved == IMAGE_WILL_BE_MOVED_VERTICALLY) {
			Log.v("IMAGE_WILL_BE_MOVED_VERTICALLY",
					"IMAGE_WILL_BE_MOVED_VERTICALLY");
			mOverlay = Bitmap.createBitmap(mOverlay, 0, 0, mOverlay.getWidth(),
					mOverlay.getHeight(), mRotateMatrix, true);
		} else {
			Log.v("IMAGE_WILL_BE_MOVED_HORIZONTALLY",
					"IMAGE_WILL_BE_MOVED_HORIZONTALLY");
		}
		try {
			int targetWidth = 0;
			int targetHeight = 0;

			// A non-movable image is stretched to exactly the workspace size; the sizes are
			// swapped before rotating so that the rotated result is workspace-sized.
			if (mHowImageWillBeMoved == IMAGE_WILL_NOT_BE_MOVED) { // scale to max width and height
				if (rotationDegrees % 180 == 0) { // don't swap width and height
					targetWidth = mMaxWorkspaceWidth;
					targetHeight = mMaxWorkspaceHeight;
				} else { // swap width and height
					targetWidth = mMaxWorkspaceHeight;
					targetHeight = mMaxWorkspaceWidth;
				}
			} else {
				// regular scale
				targetWidth = (int) Math.ceil(mScale * origBitmap.getWidth());
				targetHeight = (int) Math.ceil(mScale * origBitmap.getHeight());
			}

			Bitmap tmpBitmap = Bitmap.createScaledBitmap(origBitmap,
					targetWidth, targetHeight, false);

			// Rotation is applied after scaling, so mBitmapWidth/Height hold the displayed
			// (rotated) size.
			Matrix m = new Matrix();
			m.setRotate(rotationDegrees);
			mBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0,
					tmpBitmap.getWidth(), tmpBitmap.getHeight(), m, false);

			mBitmapWidth = mBitmap.getWidth();
			mBitmapHeight = mBitmap.getHeight();

			mMinOffsetX = mMaxWorkspaceWidth - mBitmapWidth + mViewOffset;
			mMinOffsetY = mMaxWorkspaceHeight - mBitmapHeight + mViewOffset;

			// Keeps the offset within [mMinOffsetX, mViewOffset] so that no bitmap edge moves
			// inside the workspace; e.g. with a minimum of -300, an offset of -350 becomes -300
			// and an offset of 20 becomes 0.
			if (mOffsetX < mMinOffsetX) {
				Log.e("ERR", "if X");
				mOffsetX = mMinOffsetX;
			} else if (mOffsetX >= mViewOffset) {
				Log.e("ERR", "else if X");
				mOffsetX = mViewOffset;
			}
			if (mOffsetY < mMinOffsetY) {
				mOffsetY = mMinOffsetY;
				Log.e("ERR", "if Y");
			} else if (mOffsetY >= mViewOffset) {
				Log.e("ERR", "else if Y");
				mOffsetY = mViewOffset;
			}

			int overlayWidth = mOverlay.getWidth();
			int overlayHeight = mOverlay.getHeight();
			float mOverlayScale = 1f;
			// Shrinks the overlay to fit the workspace; width is checked first, and height is
			// checked only if the width already fits.
			if (overlayWidth > mMaxWorkspaceWidth) {
				mOverlayScale = (float) ((double) mMaxWorkspaceWidth / overlayWidth);
			} else if (overlayHeight > mMaxWorkspaceHeight) {
				mOverlayScale = (float) ((double) mMaxWorkspaceHeight / overlayHeight);
			}

			int targetOverlayWidth = (int) (overlayWidth * mOverlayScale);
			int targetOverlayHeight = (int) (overlayHeight * mOverlayScale);
			mOverlay = Bitmap.createScaledBitmap(mOverlay, targetOverlayWidth,
					targetOverlayHeight, false);


			setImageBitmap(mBitmap);
			// The view takes the bitmap's size and is placed at the offsets, so moving the view
			// pans the image behind the workspace bounds.
			this.setLayoutParams(new FrameLayout.LayoutParams(mBitmapWidth, mBitmapHeight));
			this.setX(mOffsetX);
			this.setY(mOffsetY);
			if (tmpBitmap != null) {
				tmpBitmap.recycle();
				System.gc();
			}

		} catch (Exception e) {
			Log.v("####", "Caught exception in Drawing Panel:247");
			e.printStackTrace();
		} catch (OutOfMemoryError error) {
			Log.v("####", "Caught OOM in Drawing Panel:250");
			error.printStackTrace();
			System.gc();
		}

	}

	/**
	 * Recomputes scale and bitmap for a new workspace size. setHowImageWillBeMoved reads the
	 * float sizes set here. Offsets are not clamped here, and these minimums leave
	 * out mViewOffset.
	 */
	public void update(Context context, float maxWorkspaceWidth,
			float maxWorkspaceHeight) {
		mMaxWorkspaceWidthFloat = maxWorkspaceWidth;
		mMaxWorkspaceHeightFloat = maxWorkspaceHeight;
		mMaxWorkspaceWidth = (int) maxWorkspaceWidth;
		mMaxWorkspaceHeight = (int) maxWorkspaceHeight;

		mPaint = new Paint();

		int w1 = mOrigBitmap.getWidth();
		int h1 = mOrigBitmap.getHeight();

		mScale = 1f;
		
		setHowImageWillBeMoved(w1, h1);

		if (mImageRotation % 180 == 0) { // don't swap width and height
			if(mHowImageWillBeMoved == IMAGE_WILL_BE_MOVED_HORIZONTALLY || mHowImageWillBeMoved == IMAGE_WILL_NOT_BE_MOVED)
				mScale = (float) ((double) mMaxWorkspaceHeight / h1);
			else
				mScale = (float) ((double) mMaxWorkspaceWidth / w1);
		}
		else { // swap width and height
			setHowImageWillBeMoved(h1, w1);
			if(mHowImageWillBeMoved == IMAGE_WILL_BE_MOVED_HORIZONTALLY || mHowImageWillBeMoved == IMAGE_WILL_NOT_BE_MOVED)
				mScale = (float) ((double) mMaxWorkspaceHeight / w1);
			else
				mScale = (float) ((double) mMaxWorkspaceWidth / h1);
		}

		// Unlike the constructor path, a non-movable image here is not stretched to the workspace;
		// the scale alone sets its size.
		int targetWidth = (int) Math.ceil(mScale * mOrigBitmap.getWidth());
		int targetHeight = (int) Math.ceil(mScale * mOrigBitmap.getHeight());

		Bitmap tmpBitmap = Bitmap.createScaledBitmap(mOrigBitmap, targetWidth,
				targetHeight, false);

		Matrix m = new Matrix();
		m.setRotate(mImageRotation);
		mBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(),
				tmpBitmap.getHeight(), m, false);

		mBitmapWidth = mBitmap.getWidth();
		mBitmapHeight = mBitmap.getHeight();

		mMinOffsetX = mMaxWorkspaceWidth - mBitmapWidth;
		mMinOffsetY = mMaxWorkspaceHeight - mBitmapHeight;


		setImageBitmap(mBitmap);
	}

	@Override
	public Bitmap getDrawingBitmap() {
		// Draws mBitmap, shifted by the current offsets, onto a new ARGB_8888 bitmap of the same
		// size.
		Bitmap combinedBitmap = Bitmap.createBitmap(mBitmap.getWidth(),
				mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(combinedBitmap);
		comboImage.drawBitmap(mBitmap, mOffsetX, mOffsetY, mPaint);

		return combinedBitmap;
	}

	@Override
	public boolean reactOnTouchEvent(MotionEvent event) {

		// Returning false leaves the event unconsumed when there is no axis to drag along.
		if(mHowImageWillBeMoved == IMAGE_WILL_NOT_BE_MOVED)
			return false;
		
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			// at the end of motion reset the previous touch coordinates
			mPrevTouchX = mViewOffset;
			mPrevTouchY = mViewOffset;
		} else if (action == MotionEvent.ACTION_MOVE) {
			mTouchX = (int) event.getX();
			mTouchY = (int) event.getY();

			// condition for catching the first X,Y coordinates of ACTION_MOVE
			if ((mPrevTouchX == mViewOffset) || (mPrevTouchX == 0)) {
				mPrevTouchX = mTouchX;
			}
			if ((mPrevTouchY == mViewOffset) || (mPrevTouchY == 0)) {
				mPrevTouchY = mTouchY;
			}

			if (mHowImageWillBeMoved == IMAGE_WILL_BE_MOVED_VERTICALLY) {
				mOffsetX = mViewOffset;
				// Example: a previous offset of -50 and a touch going from 120 to 140 give -30,
				// which is then clamped to [mMinOffsetY, mViewOffset].
				mOffsetY = mPrevOffsetY + mTouchY - mPrevTouchY;
				if (mOffsetY < mMinOffsetY) {
					mOffsetY = mMinOffsetY;
				} else if (mOffsetY >= mViewOffset) {
					mOffsetY = mViewOffset;
				}
			} else {
				mOffsetX = mPrevOffsetX + mTouchX - mPrevTouchX;
				mOffsetY = mViewOffset;
				if (mOffsetX < mMinOffsetX) {
					mOffsetX = mMinOffsetX;
				} else if (mOffsetX >= mViewOffset) {
					mOffsetX = mViewOffset;
				}
			}

			this.setX(mOffsetX);
			this.setY(mOffsetY);

			// Saves the position and offset as the base for the next move event.
			mPrevTouchX = mTouchX;
			mPrevTouchY = mTouchY;
			mPrevOffsetX = mOffsetX;
			mPrevOffsetY = mOffsetY;
		}
		return true;
	}

	public float getWorkspaceWidth() {
		return mMaxWorkspaceWidth;
	}

	public float getWorkspaceHeight() {
		return mMaxWorkspaceHeight;
	}

	public int getHowImageWillBeMoved() {
		return mHowImageWillBeMoved;
	}

	public float getScaleFactor() {
		return mScale;
	}

	public int getHorizontalOffset() {
		return mOffsetX;
	}

	public int getVerticalOffset() {
		return mOffsetY;
	}

	/**
	 * Changes only the stored value; the view position and the drag base mPrevOffsetX stay as they
	 * are.
	 */
	public void setHorizontalOffset(int offsetX) {
		mOffsetX = offsetX;
	}

	public void setVerticalOffset(int offsetY) {
		mOffsetY = offsetY;
	}

	public String getImageSource() {
		return mImageSource;
	}

	public int getImageRotation() {
		return mImageRotation;
	}

	public int getOriginalImageWidth() {
		return mOriginalBitmapWidth;
	}

	public int getOriginalImageHeight() {
		return mOriginalBitmapHeight;
	}

	public void setOriginalBitmapWidth(int width) {
		mOriginalBitmapWidth = width;
	}

	public void setOriginalBitmapHeight(int height) {
		mOriginalBitmapHeight = height;
	}

	public int getmMinOffsetX() {
		return mMinOffsetX;
	}

	public int getmMinOffsetY() {
		return mMinOffsetY;
	}

	public int getmBitmapWidth() {
		return mBitmapWidth;
	}

	public int getmBitmapHeight() {
		return mBitmapHeight;
	}

	public int getViewOffset() {
		return mViewOffset;
	}

	/**
	 * Returns an empty string if the asset cannot be opened or parsed; the stream is closed in
	 * every case.
	 */
	protected String readCropstyle() {
		String temp = "";

		InputStream is = null;
		try {

			AssetManager pas = getContext().getAssets();
			is = pas.open("app-config.xml");

			temp = XmlUtils.getDefaultCropStyle(is);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e1) {
				}
			}
		}

		return temp;
	}	
	
	/**
	 * Sets the drag axis from the ratio of the workspace aspect to the source aspect: a workspace
	 * wider than the image means vertical movement, a narrower one means horizontal, and equal
	 * means not movable.
	 */
	public void setHowImageWillBeMoved(int srcWidth, int srcHeight) {

		float mWorkSpaceAspectRatio = mMaxWorkspaceWidthFloat
				/ mMaxWorkspaceHeightFloat;
		float aspectRatio = (float) srcWidth / srcHeight;
		String cropStyle = readCropstyle();

		if (!"prints".equals(mDisplayCategory)
				&& !"saveyourmemories".equals(mDisplayCategory)) {

			// Outside the print categories, both ratios are compared after Utils.round(..., 2), so
			// ratios that are equal at that precision count as a match.
			float truncatedSrcRatio = Utils.round(mWorkSpaceAspectRatio, 2);
			float truncatedSourceAspectRatio = Utils.round(aspectRatio, 2);

			if (truncatedSrcRatio == truncatedSourceAspectRatio)
				mHowImageWillBeMoved = IMAGE_WILL_NOT_BE_MOVED;

			else if (truncatedSrcRatio > truncatedSourceAspectRatio)
				mHowImageWillBeMoved = IMAGE_WILL_BE_MOVED_VERTICALLY;

			else
				mHowImageWillBeMoved = IMAGE_WILL_BE_MOVED_HORIZONTALLY;

		} else {

			boolean setImageSizeToMax = false;

			// In the print categories, "print_to_max" with an image wider than the workspace
			// always fills to the maximum.
			if (cropStyle.equals("print_to_max") && (aspectRatio > mWorkSpaceAspectRatio))
				setImageSizeToMax = true;

			else if (readCropstyle().equals("print_to_fix")
					|| (aspectRatio < mWorkSpaceAspectRatio)){
				// Otherwise it fills to the maximum only if the image ratio lies outside ±2% of
				// the workspace ratio; with a workspace ratio of 1.5 the band is 1.47–1.53, so an
				// image of 1.49 is not movable.
				if( (mWorkSpaceAspectRatio - mWorkSpaceAspectRatio * 0.02 > aspectRatio
						|| (mWorkSpaceAspectRatio + mWorkSpaceAspectRatio * 0.02) < aspectRatio))
					setImageSizeToMax = true;
			}

			if (setImageSizeToMax) {
				if (mWorkSpaceAspectRatio > aspectRatio)
					mHowImageWillBeMoved = IMAGE_WILL_BE_MOVED_VERTICALLY;
				else if (mWorkSpaceAspectRatio < aspectRatio)
					mHowImageWillBeMoved = IMAGE_WILL_BE_MOVED_HORIZONTALLY;
			} else {
				mHowImageWillBeMoved = IMAGE_WILL_NOT_BE_MOVED;
			}

		}
		
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Skips drawing when the current bitmap has been recycled, since Canvas throws when
		// drawing a recycled bitmap.
		if (getDrawable() != null && getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) getDrawable()).getBitmap().isRecycled()) {
			// don't try to draw the bitmap when it has been recycled
		} else {
			super.onDraw(canvas);
		}

	}

}
