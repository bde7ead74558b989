/*
 * Repeats Photo's bitmap, status, decode-status and cache-type state in its own fields, and its
 * overrides read and write those copies. Photo's versions of these fields therefore stay at their
 * defaults for this object.
 */
package com.quameno.view.customview;

import android.graphics.Bitmap;

public class PhotoTablet extends Photo {

	private Bitmap mBitmap;
	private String mStatus = "loaded";
	public static final int STS_DECODING = 0x00000001;
	public static final int STS_DECODE_SUCCESS = 0x00000002;
	public static final int STS_DECODE_FAIL = 0x00000003;
	private int mDecodeSts;
	private int mCacheType = 19;

	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	@Override
	public void decode() {
		// getMiniThumb reads BasePhoto's state, which the implicit Photo() constructor leaves with
		// an empty path and no resolver until setters run.
		if (mBitmap == null) {
			mBitmap = getMiniThumb();
		}
	}

	@Override
	public void setDecodeSts(int decodeSts) {
		this.mDecodeSts = decodeSts;
	}

	@Override
	public int getDecodeSts() {
		return mDecodeSts;
	}

	@Override
	public void setCacheType(int cacheType) {
		this.mCacheType = cacheType;
	}

	@Override
	public int getCacheType() {
		return mCacheType;
	}

	@Override
	public void setStatus(String status) {
		this.mStatus = status;
	}

	@Override
	public String getStatus() {
		return mStatus;
	}

}
