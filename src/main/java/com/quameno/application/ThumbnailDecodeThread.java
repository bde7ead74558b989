/*
 * Background thread that decodes thumbnails for a photo list supplied by a subclass and stores
 * them in the ImageMgr cache. run reads the photo list and content resolver once through init,
 * then takes each photo whose path isn't cached yet. For such a photo it waits 100 ms and tries
 * Photo.decode; if that yields no bitmap, it falls back to ImageUtils.getThumbnail and writes a
 * JPEG copy to the thumbnail store. It then adds the Photo to the cache and posts the photo's
 * 1-based list position to the subclass's Handler. A final message carries the last position once
 * the loop ends.
 */
package com.quameno.application;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quameno.util.FileUtils;
import com.quameno.util.ImageUtils;
import com.quameno.view.customview.BasePhoto;
import com.quameno.view.customview.Photo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public abstract class ThumbnailDecodeThread extends Thread {
    /**
     * Set only while the loop runs; run returns at once if it is already true.
     */
    private boolean mIsRunning = false;
    private ArrayList<BasePhoto> mAllImages;
    /**
     * 1-based position in the list, incremented for cached photos too. Example: with three photos
     * where the first is cached, the messages carry 2 and 3, then the final message carries 3.
     */
    private int mIndex = 0;
    private ContentResolver mContentResolver;
    /**
     * Read only at the start of run; setting it while the loop runs does not stop that loop.
     */
    private boolean mIsWantCancel = false;

    /**
     * @return the isRunning
     */
    public boolean isRunning() {
        return mIsRunning;
    }

    public boolean isWantCancel() {
        return mIsWantCancel;
    }

    public void setWantCancel(boolean isWantCancel) {
        mIsWantCancel = isWantCancel;
    }

    @Override
    public void run() {
        Log.d("CUCU", "started");
        if (mIsRunning || mIsWantCancel) {
            Log.d("ThumbnailDecodeThread", "return");
            return;
        }

        init();

        mIsRunning = true;
        mIndex = 0;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        for (int i = 0; i < mAllImages.size(); i++) {
            try {
                BasePhoto basePhoto = mAllImages.get(i);
                mIndex++;
                if (!ImageMgr.getInstance().hasDataByPath(basePhoto.getFilePath())) {

                    try {
                        // An interrupt during the pause restores the interrupt flag and returns at
                        // once, so no completion message is sent.
                        sleep(100);
                    } catch (InterruptedException e2) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    Photo p = new Photo(basePhoto.getFilePath(), basePhoto.getId(), getGroupId(),
                            mContentResolver);
                    p.decode();
                    if (p.getBitmap() == null) {
                        Bitmap decodedBitmap = ImageUtils.getThumbnail(basePhoto.getFilePath());
                        if (decodedBitmap != null) {
                            // Reuses the one stream, so each JPEG is written into an empty buffer.
                            byteArrayOutputStream.reset();
                            // Quality 60; the thumbnail file is written only if compression
                            // succeeds, but the decoded bitmap is stored either way.
                            if (decodedBitmap.compress(Bitmap.CompressFormat.JPEG, 60,
                                    byteArrayOutputStream)) {

                                String thumbnailPath = FileUtils.getThumbPath(basePhoto
                                        .getFilePath());

                                File file = new File(basePhoto.getFilePath());

                                // Passes the name, path, thumbnail path, last-modified time and
                                // length as strings, together with the JPEG bytes.
                                FileUtils.writeThumbnailToDevice(
                                        file.getName(),
                                        file.getPath(),
                                        thumbnailPath,
                                        String.valueOf(file.lastModified()),
                                        String.valueOf(file.length()),
                                        byteArrayOutputStream.toByteArray()
                                );
                            }
                            p.setBitmap(decodedBitmap);
                            p.setDecodeSts(2);
                            p.setCacheType(ImageMgr.CACHE_GALLERLY_IMAGE);
                            ImageMgr.getInstance().addImage(p);
                        } else {
                            // The photo is added even without a bitmap; because it is the same
                            // object, the status set on the next line is visible in the cache.
                            ImageMgr.getInstance().addImage(p);
                            p.setDecodeSts(3);
                        }
                    } else {
                        p.setCacheType(ImageMgr.CACHE_GALLERLY_IMAGE);
                        p.setDecodeSts(2);
                        ImageMgr.getInstance().addImage(p);
                    }
                    // Sent only for photos decoded in this run, not for ones already cached.
                    sendMessage(getIdentifier(), mIndex);
                }
            } catch (Exception e2) {
                // A failure on one photo is printed and the loop moves on to the next.
                e2.printStackTrace();
            }
        }

        // send all thumbnails done
        sendMessage(android.R.attr.childDivider, mIndex);
        mIsRunning = false;
    }

    /**
     * Each call builds a new Message carrying the index under THUMBNAIL_CALLBACK_INDEX; with no
     * handler the message is dropped.
     */
    private void sendMessage(int identifier, int index) {
        Message msg = new Message();
        msg.what = identifier;
        Bundle data = new Bundle();
        data.putInt("THUMBNAIL_CALLBACK_INDEX", index);
        msg.setData(data);
        if (getHandler() != null) {
            getHandler().sendMessage(msg);
        }
    }

    /**
     * Called once per run, before the loop, so later changes to the subclass's list are not seen.
     */
    private void init() {
        mContentResolver = getContentResolver();
        mAllImages = getPhotos();
    }

    public abstract long getGroupId();

    public abstract ArrayList<BasePhoto> getPhotos();

    public abstract Handler getHandler();

    public abstract int getIdentifier();

    public abstract ContentResolver getContentResolver();

}
