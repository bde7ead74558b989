/*
 * Plain holder with no logic: every value stays as set until it is replaced, and a new instance
 * starts from the defaults below.
 */
package com.quameno.view.makebasket.pageoverview;

import android.app.AlertDialog;
import android.net.Uri;

import java.util.ArrayList;

/**
 * State of PageOverViewScreenPhone kept across a configuration change. A new object holds the
 * screen's defaults: black title colour and the sixth text size.
 */
public class RetainObject {
	/**
	 * ARGB with full alpha, so opaque black.
	 */
	private int mColor = 0xFF000000;
	/**
	 * The colour dialog that is open, kept so ColorPickerView can close it after a pick; null
	 * while none is shown.
	 */
	private AlertDialog mColorPickerDialog = null;
	/**
	 * Null until the user gives the photobook a title.
	 */
	private String mPhotobookTitle = null;
	/**
	 * Index 5 picks the sixth entry of the text size list.
	 */
	private int mTextSizePosition = 5;
	/**
	 * The first font of the font list.
	 */
	private int mTextTypePosition = 0;
	private Uri mUri = null;
	private ArrayList<String> mEcceImages = null;
	private int mTotalImage = 0;
	private boolean mShowingDialog = false;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		this.mColor = color;
	}

	public AlertDialog getColorPickerDialog() {
		return mColorPickerDialog;
	}

	public void setColorPickerDialog(AlertDialog colorPickerDialog) {
		this.mColorPickerDialog = colorPickerDialog;
	}

	public String getPhotobookTitle() {
		return mPhotobookTitle;
	}

	public void setPhotobookTitle(String photobookTitle) {
		this.mPhotobookTitle = photobookTitle;
	}

	public int getTextSizePosition() {
		return mTextSizePosition;
	}

	public void setTextSizePosition(int textSizePosition) {
		this.mTextSizePosition = textSizePosition;
	}

	public int getTextTypePosition() {
		return mTextTypePosition;
	}

	public void setTextTypePosition(int textTypePosition) {
		this.mTextTypePosition = textTypePosition;
	}

	public Uri getUri() {
		return mUri;
	}

	public void setUri(Uri uri) {
		this.mUri = uri;
	}

	public void setEcceImages(ArrayList<String> ecceImages) {
		this.mEcceImages = ecceImages;
	}

	public void setTotalImage(int totalImage) {
		this.mTotalImage = totalImage;
	}

	public void setShowingDialog(boolean showingDialog) {
		this.mShowingDialog = showingDialog;
	}
}
