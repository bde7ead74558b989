/*
 * Process-wide cache of decoded Photo thumbnails, plus placeholder photos built from drawable
 * resources. setResource has to run first: it keeps the Resources and builds the loading, failure
 * and blank placeholders, and the lazy rebuilders reached through checkAfterGet read the stored
 * Resources too. Decoders such as ThumbnailDecodeThread add photos with addImage, and views look
 * them up by file path with getDataByPath, which falls back to the loading placeholder. Once the
 * list holds more than SUPPORT_NUMBER entries, an add keeps only the added photo's group. Other
 * methods drop entries singly, by group or by status, and recycle bitmaps in some of those paths.
 */
package com.quameno.application;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.quameno.util.Constants;
import com.quameno.util.ImageUtils;
import com.quameno.view.customview.Photo;
import com.ephoto.photonew.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ImageMgr {
    /**
     * Cache-type tags stored on a Photo through setCacheType; the thumbnail thread assigns the
     * gallery value.
     */
    public static final int CACHE_PHOTOBOOK_IMAGE = 17;
    public static final int CACHE_GALLERLY_IMAGE = 18;
    public static final int CACHE_RESOURCE_IMAGE = 19;

    /**
     * Modes for deleteImageByScreenId: MODE_SURE also recycles the bitmaps of the removed group's
     * entries, while any other value only drops them from the list.
     */
    public static final int MODE_SURE = 0;
    public static final int MODE_NOT_SURE = 1;

    /**
     * Size limit checked after each add; going over it prunes the list down to one group.
     */
    private static final int SUPPORT_NUMBER = 500;
    private static ImageMgr sInstance = null;

    /**
     * Keys that tell checkAfterGet which placeholder to rebuild; they are only compared with each
     * other and with IMAGE_POV_BLANK_IMG_WITHOUT_FRAME_POSTION, so they just need to differ.
     */
    private final int IMAGE_LOADING_FAIL_POSTION = 16;
    private final int IMAGE_POV_BLANK_IMG_POSTION = 17;

    /**
     * Not final because deleteAnotherGroupId and deleteImageByScreenId replace the whole list with
     * a newly wrapped one.
     */
    private List<Photo> mDecodedImages;
    private final Photo mLoadingImg;
    private final Photo mLoadingFailImg;
    private final Photo mPageOverViewBlankImg; // For PageOverview
    /**
     * Not built in setResource; the first getPageOverViewBlankImgWithOutFrame call creates its
     * bitmap.
     */
    private final Photo mPageOverViewBlankImgWithOutFrame;
    private final Photo mBlankImg; // For preview
    private Resources mResource;
    private final int IMAGE_POV_BLANK_IMG_WITHOUT_FRAME_POSTION = 256;
    /**
     * Held by reference only, so the caller that set it and any caller that reads it share the
     * same Bitmap.
     */
    private Bitmap mPreview3d;

    /**
     * The placeholders start as empty Photo objects and get bitmaps only when setResource runs.
     */
    private ImageMgr() {
        mDecodedImages = Collections.synchronizedList(new ArrayList<Photo>());

        mLoadingImg = new Photo();
        mLoadingFailImg = new Photo();
        mPageOverViewBlankImg = new Photo();
        mPageOverViewBlankImgWithOutFrame = new Photo();
        mBlankImg = new Photo();

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ImageMgr getInstance() {
        if (sInstance == null) {
            sInstance = new ImageMgr();
        }
        return sInstance;
    }

    /**
     * Only a call made while mResource is still null has any effect; later calls keep the first
     * Resources and the bitmaps built from it. Each placeholder is a square of
     * PAGEOVERVIEW_IMAGE_HEIGHT on both sides.
     */
    public void setResource(Resources res) {
        if (mResource == null) {
            mResource = res;
            mLoadingImg.setBitmap(ImageUtils.getThumbnailFromResourceId(res,
                    R.drawable.file_loading, Constants.PAGEOVERVIEW_IMAGE_HEIGHT,
                    Constants.PAGEOVERVIEW_IMAGE_HEIGHT));
            mLoadingImg.setDecodeSts(1);

            mLoadingFailImg.setBitmap(ImageUtils.getThumbnailFromResourceId(res,
                    R.drawable.file_error, Constants.PAGEOVERVIEW_IMAGE_HEIGHT,
                    Constants.PAGEOVERVIEW_IMAGE_HEIGHT));
            mLoadingFailImg.setDecodeSts(3);

            // For PageOverview
            mPageOverViewBlankImg
                    .setBitmap(ImageUtils.getThumbnailFromResourceIdAndFrame(res,
                            R.drawable.pageoverview_whiteimage,
                            Constants.PAGEOVERVIEW_IMAGE_HEIGHT,
                            Constants.PAGEOVERVIEW_IMAGE_HEIGHT));

            // For preview
            mBlankImg.setBitmap(ImageUtils.getThumbnailFromResourceId(res,
                    R.drawable.pageoverview_whiteimage,
                    Constants.PAGEOVERVIEW_IMAGE_HEIGHT,
                    Constants.PAGEOVERVIEW_IMAGE_HEIGHT));
        }
    }

    /**
     * Reads the stored mResource, so it depends on setResource having run first.
     */
    private void createPageOverViewBlankImgWithOutFrame() {
        mPageOverViewBlankImgWithOutFrame.setBitmap(ImageUtils.getThumbnailFromResourceId(
                mResource, R.drawable.pageoverview_whiteimage,
                Constants.PAGEOVERVIEW_IMAGE_HEIGHT, Constants.PAGEOVERVIEW_IMAGE_HEIGHT));
    }

    /**
     * Rebuilds the bitmap if it is missing or recycled, then returns the same Photo object, so
     * callers holding it see the new bitmap.
     */
    public Photo getPageOverViewBlankImgWithOutFrame() {
        checkAfterGet(mPageOverViewBlankImgWithOutFrame, IMAGE_POV_BLANK_IMG_WITHOUT_FRAME_POSTION);
        return mPageOverViewBlankImgWithOutFrame;
    }

    /**
     * Rebuilds only when the object is null or its bitmap is null or recycled; an unknown key does
     * nothing. Within this class, only the without-frame getter calls it.
     */
    private void checkAfterGet(Photo obj, int objPositon) {
        if (obj == null || obj.getBitmap() == null || obj.getBitmap().isRecycled()) {
            switch (objPositon) {
                case IMAGE_POV_BLANK_IMG_POSTION:
                    creartePageOverViewBlankImg();
                    break;
                case IMAGE_LOADING_FAIL_POSTION:
                    createLoadingFailImg();
                    break;
                case IMAGE_POV_BLANK_IMG_WITHOUT_FRAME_POSTION:
                    createPageOverViewBlankImgWithOutFrame();
                    break;
                default:
                    break;
            }
        }
    }

    private void creartePageOverViewBlankImg() {
        mPageOverViewBlankImg.setBitmap(ImageUtils.getThumbnailFromResourceIdAndFrame(mResource,
                R.drawable.pageoverview_whiteimage, Constants.PAGEOVERVIEW_IMAGE_HEIGHT,
                Constants.PAGEOVERVIEW_IMAGE_HEIGHT));
    }

    private void createLoadingFailImg() {
        mLoadingFailImg.setBitmap(ImageUtils.getThumbnailFromResourceId(mResource,
                R.drawable.file_error, Constants.PAGEOVERVIEW_IMAGE_HEIGHT,
                Constants.PAGEOVERVIEW_IMAGE_HEIGHT));
        // deleteAll skips entries with the "load fail" status, so a rebuilt failure photo is never
        // removed there.
        mLoadingFailImg.setFilePath("");
        mLoadingFailImg.setStatus("load fail");
    }

    /**
     * Unlike the without-frame getter, these three getters return their placeholder without
     * checking for a recycled bitmap.
     */
    public Photo getPageOverViewBlankImg() {
        return mPageOverViewBlankImg;
    }

    public Photo getBlankImg() {
        return mBlankImg;
    }

    public Photo getFailDecodePhoto() {
        return mLoadingFailImg;
    }

    /**
     * Skips the add if the list already contains the photo by Photo's equals. Pruning runs even
     * when nothing was added.
     */
    public void addImage(Photo image) {

        if (!mDecodedImages.contains(image))
            mDecodedImages.add(image);

        // Check the list of image and remove it if necessary
        if (mDecodedImages.size() > SUPPORT_NUMBER) {
            // Example: 501 entries in groups 1 and 2, and the added photo is in group 2, so every
            // group-1 entry is dropped and only group 2 remains.
            deleteAnotherGroupId(image.getGroupId());
        }
    }

    /**
     * Returns the first entry with the same group id and an equal file path, or null if there is
     * none.
     */
    private Photo isContains(Photo obj) {
        Iterator<Photo> iterator = mDecodedImages.iterator();
        while (iterator.hasNext()) {
            Photo v = iterator.next();
            if (v.getGroupId() == obj.getGroupId() && v.getFilePath().equals(obj.getFilePath())) {
                return v;
            }
        }
        return null;

    }

    /**
     * Matches on group plus path rather than on equals. If a match has a live bitmap, that bitmap
     * is recycled and replaced by the new photo's bitmap, and the passed photo itself is not
     * added. If the match's bitmap is null or already recycled, nothing changes.
     */
    public void addImageConfirmFilePath(Photo image) {

        Photo photo = isContains(image);
        if (photo == null) {
            mDecodedImages.add(image);
        } else if (photo != null) {

            if (photo.getBitmap() != null) {
                if (!photo.getBitmap().isRecycled()) {
                    photo.getBitmap().recycle();
                    photo.setBitmap(image.getBitmap());

                }

            }

        }
        // Check the list of image and remove it if necessary
        if (mDecodedImages.size() > SUPPORT_NUMBER) {
            deleteAnotherGroupId(image.getGroupId());
        }
    }

    /**
     * The "blank" key returns the framed page-overview placeholder. Otherwise the first entry with
     * an equal path is returned, and when none matches the loading placeholder comes back, so the
     * result is never null. filePath must not be null.
     */
    public Photo getDataByPath(String filePath) {
        if (filePath.equals("blank")) {
            return mPageOverViewBlankImg;
        }
        Iterator<Photo> iterator = mDecodedImages.iterator();
        while (iterator.hasNext()) {
            Photo p = iterator.next();
            if (p.getFilePath() != null) {
                if (p.getFilePath().equals(filePath)) {
                    return p;
                }
            }
        }

        return mLoadingImg;
    }

    /**
     * Same path scan as getDataByPath, except that any exception thrown while scanning is reported
     * as false.
     */
    public boolean hasDataByPath(String filePath) {
        try {
            Iterator<Photo> iterator = mDecodedImages.iterator();
            while (iterator.hasNext()) {
                Photo p = iterator.next();
                if (p.getFilePath() != null) {
                    if (p.getFilePath().equals(filePath)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Removes and recycles only when the photo is in the list; a photo that isn't listed is left
     * untouched.
     */
    public void deleteImage(Photo image) {
        if (mDecodedImages.contains(image)) {
            mDecodedImages.remove(image);
            if (image.getBitmap() != null) {
                if (!image.getBitmap().isRecycled()) {
                    image.getBitmap().recycle();
                }
            }
        }
    }

    /**
     * Keeps only entries of groupId in a new list that replaces the field; the other entries are
     * dropped without recycling their bitmaps, and then a garbage collection is requested.
     */
    private void deleteAnotherGroupId(long groupId) {
        ArrayList<Photo> newImages = new ArrayList<Photo>();
        Iterator<Photo> iterator = mDecodedImages.iterator();
        while (iterator.hasNext()) {
            Photo o = iterator.next();
            if (o.getGroupId() == groupId) {
                newImages.add(o);
            }
        }
        mDecodedImages = Collections.synchronizedList(newImages);
        newImages = null;
        System.gc();
    }

    /**
     * Removes every entry that has a bitmap and whose status differs from the given one, without
     * recycling it. Entries with the "load fail" status or with no bitmap stay. Statuses must not
     * be null, and an empty list is only logged.
     */
    public void deleteAll(String statusLoadComplete) {

        if (mDecodedImages.isEmpty()) {
            Log.v("RECYCLE BITMAP : ", "decodedImages're empty");
        }

        List<Photo> tempArrayList = new ArrayList<Photo>();

        Iterator<Photo> iterator = mDecodedImages.iterator();
        while (iterator.hasNext()) {
            Photo p = iterator.next();
            if (p.getStatus().equals("load fail")) {

            } else if (p.getBitmap() == null) {

            } else {
                if (!p.getStatus().equals(statusLoadComplete)) {
                    tempArrayList.add(p);
                    Log.v("remove decodedImages : - ", p.getStatus());
                }
            }
        }

        mDecodedImages.removeAll(tempArrayList);

        tempArrayList = null;
        System.gc();
    }

    /**
     * Replaces the list with the entries that belong to other groups.
     */
    public void deleteImageByScreenId(long groupId, int mode) {
        mDecodedImages = Collections.synchronizedList(deleteImage(groupId, mode));
    }

    /**
     * Builds the list of survivors: entries of groupId are left out, and their bitmaps are
     * recycled only when mode is MODE_SURE.
     */
    private ArrayList<Photo> deleteImage(long groupId, int mode) {
        ArrayList<Photo> newImages = new ArrayList<Photo>();
        Iterator<Photo> iterator = mDecodedImages.iterator();
        while (iterator.hasNext()) {
            Photo o = iterator.next();
            if (o.getGroupId() == groupId) {
                if (mode == MODE_SURE) {

                    if (o.getBitmap() != null) {
                        if (!o.getBitmap().isRecycled()) {
                            o.getBitmap().recycle();
                        }
                    }
                }

            } else {
                newImages.add(o);
            }
        }

        System.gc();
        return newImages;
    }

    public void setPreview3d(Bitmap result) {
        mPreview3d = result;
    }

    public Bitmap getPreview3d() {
        return mPreview3d;
    }
}
