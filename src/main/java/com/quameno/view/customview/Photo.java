/*
 * Extends BasePhoto with an in-memory thumbnail bitmap plus a decode status, a cache type, a
 * status text and a screen label. decode fills the bitmap lazily from BasePhoto.getMiniThumb, and
 * the STS constants are the values used for the decode status.
 */
package com.quameno.view.customview;

import android.content.ContentResolver;
import android.graphics.Bitmap;

public class Photo extends BasePhoto {

    private Bitmap mBitmap;
    private String mStatus = "loaded";
    public static final int STS_DECODING = 0x00000001;
    public static final int STS_DECODE_SUCCESS = 0x00000002;
    public static final int STS_DECODE_FAIL = 0x00000003;
    private int mDecodeSts;
    private int mCacheType = 19;
    private String createAtScreen;

    /**
     * Starts with an empty path, ids of 0 and no resolver. setFilePath, and setContentResolver for
     * MediaStore thumbnails, are needed before decode has an image to load.
     */
    public Photo() {
        super("", 0, 0, null);
    }

    public Photo(String sFilePath, long id, long mGroupId,
                 ContentResolver contentResolver) {
        super(sFilePath, id, mGroupId, contentResolver);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Loads only while no bitmap is held. After setBitmap(null) the next call loads again, and a
     * null result leaves the bitmap null.
     */
    public void decode() {
        if (mBitmap == null) {
            mBitmap = getMiniThumb();
        }
    }

    public String getCreateAtScreen() {
        return createAtScreen;
    }

    public void setCreateAtScreen(String createdAtScreen) {
        this.createAtScreen = createdAtScreen;
    }

    public void setDecodeSts(int decodeSts) {
        this.mDecodeSts = decodeSts;
    }

    public int getDecodeSts() {
        return mDecodeSts;
    }

    public void setCacheType(int cacheType) {
        this.mCacheType = cacheType;
    }

    public int getCacheType() {
        return mCacheType;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getStatus() {
        return mStatus;
    }
}
