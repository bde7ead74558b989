/*
 * Wraps one turnable flip-book leaf: an image view placed by shared layout params and a pivot,
 * plus the bitmaps for its two sides. The view always shows mFrontImage. flip() exchanges the two
 * fields and toggles swapped, so after an odd number of flips the original back is on show and the
 * setters must target the opposite slot. A null side is drawn with PhotoBookPreview.mWhiteBitmap,
 * which must already exist when such a page is displayed.
 */
package com.elsano.flipbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quameno.view.customview.SafeImageView;
import com.ephoto.photonew.R;

import java.io.Serializable;

public class FlipBookPage implements Serializable{
	private static final long serialVersionUID = 1L;

	Bitmap mFrontImage = null;
	Bitmap mBackImage = null;

	private SafeImageView mPageView;

	private boolean swapped = false;

	private Point mPivot;
	private RelativeLayout.LayoutParams mParams;

	public FlipBookPage() {
		super();
	}

	public FlipBookPage(Context context, Bitmap frontImg, Bitmap backImg,
			RelativeLayout.LayoutParams params, Point pivot) {
		super();
		mFrontImage = frontImg;
		mBackImage = backImg;
		mParams = params;
		mPivot = pivot;
		mPageView = new SafeImageView(context);
		setPageView();
	}

	public void replace(SafeImageView page) {
		mPageView = page;
		setPageView();
	}

	// This method should not be executed in background thread
	public void addToContainer(ViewGroup container) {
		// Index 0 puts the view beneath the container's existing children, so pages added earlier
		// stay on top of those added later.
		container.addView(mPageView, 0);
	}

	public SafeImageView getPageView() {
		return mPageView;
	}

	public void displayImage(Bitmap img) {
		if (img == null) {
			mPageView.setImageBitmap(PhotoBookPreview.mWhiteBitmap);
			Log.w("autobus", "white img " + PhotoBookPreview.mWhiteBitmap.getWidth() + " x " + PhotoBookPreview.mWhiteBitmap.getHeight());
		} else {
			mPageView.setImageBitmap(img);
			Log.w("autobus", "img " + img.getWidth() + " x " + img.getHeight());
		}
	}

	public void setPageView() {
		mPageView.setLayoutParams(mParams);
		mPageView.setPivotX(mPivot.x);
		mPageView.setPivotY(mPivot.y);
		mPageView.setLayoutParams(mParams);
		mPageView.requestLayout();
		displayImage(mFrontImage);

		// The gray background shows wherever the bitmap does not cover the view, and with
		// adjustViewBounds off the view keeps the params size whatever the bitmap's aspect.
		mPageView.setBackgroundResource(R.color.gray_drop_placeholder);
		mPageView.setAdjustViewBounds(false);
	}

	public void bringToFront() {
		// The parent is invalidated so the new drawing order is repainted.
		mPageView.bringToFront();
		((View) (mPageView.getParent())).invalidate();
	}

	public void flip() {
		swapImages();
		refreshVisibleImage();
	}

	public boolean isSwapped() {
		return swapped;
	}

	private void swapImages() {
		Bitmap temp = mBackImage;
		mBackImage = mFrontImage;
		mFrontImage = temp;
		swapped = !swapped;
	}

	public void refreshVisibleImage() {
		displayImage(mFrontImage);
	}

	public void setFrontImage(Bitmap img) {
		mFrontImage = img;
	}

	public void setBackImage(Bitmap img) {
		mBackImage = img;
	}
	
	public Bitmap getFrontImage() {
		return mFrontImage;
	}
	
	public Bitmap getBackImage() {
		return mBackImage;
	}

}
