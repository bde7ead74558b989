/*
 * Adds one device image to the MediaStore images table and loads its small thumbnail, with the
 * same steps and the same thumbnail-source choice as BasePhoto but through its own state. Group
 * id, resolver and bucket id start unset here and reach this object only through its setters.
 * Callers must therefore set the resolver before saveImageAndThumbnails or before a MediaStore
 * thumbnail fetch.
 */
package com.quameno.view.customview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.quameno.util.FileUtils;

import java.io.File;
import java.util.Date;

/**
 * Redeclares every field and overrides every accessor, so these methods read only this class's
 * copies. The path and id passed to the constructor go to BasePhoto's fields and are also copied
 * into this class's fields.
 */
public class BasePhotoTablet extends BasePhoto {

	private String mFilePath;
	private long mId = 0;
	private long mGroupId = 0;
	private ContentResolver mContentResolver = null;
	private String mBucketId;

	/**
	 * super stores the path and id in BasePhoto's fields; they are copied here as well, since the
	 * overrides below read only this class's fields.
	 */
	public BasePhotoTablet(String sFilePath, long id) {
		super(sFilePath, id);
		this.mFilePath = sFilePath;
		this.mId = id;
	}

	@Override
	public String getFilePath() {
		return mFilePath;
	}

	@Override
	public boolean checkBucketId() {
		// Same test as BasePhoto, but on this class's path and bucket id, so only setBucketId on
		// this object can make it pass.
		String sFolderPath = FileUtils.getFolderOfFile(mFilePath);
		if (sFolderPath != null && mBucketId != null) {
			if (mBucketId
					.equals(String.valueOf(sFolderPath.toLowerCase().hashCode()))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public long getGroupId() {
		return mGroupId;
	}

	@Override
	public void setGroupId(long id) {
		// Changes only this class's copy; BasePhoto's mGroupId stays 0 as set by the two-argument
		// constructor.
		mGroupId = id;
	}

	@Override
	public ContentResolver getContentResolver() {
		return mContentResolver;
	}

	@Override
	public void setContentResolver(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
	}

	@Override
	public void setFilePath(String sFilePath) {
		// BasePhoto's mFilePath keeps the constructor's path; every method here reads the new one.
		this.mFilePath = sFilePath;
	}

	@Override
	public void setId(long id) {
		this.mId = id;
	}

	@Override
	public long getId() {
		return mId;
	}

    @Override
    public void saveImageAndThumbnails(){
        ContentValues values = new ContentValues();
        File f = new File(mFilePath);
        // The timestamps come from File.lastModified, which is 0 for a missing file, so such a row
        // gets 0 for all three dates.
        Date DateTimeNow = new Date(f.lastModified());
        String title = "Ecce";
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, f.getName());
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Ecce create");
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, DateTimeNow.getTime() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, DateTimeNow.getTime());
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, DateTimeNow.getTime() / 1000);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, FileUtils.getMimeType(mFilePath));
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        File parentFolder= f.getParentFile();
        String path = parentFolder.toString().toLowerCase();
        String name = parentFolder.getName().toLowerCase();
        // The bucket id is the hashCode of the lowercased parent path, the same value
        // checkBucketId expects as a decimal string.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
        values.put("_size", f.length());
        mContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public Bitmap getMiniThumb() {
        // Dispatches to the override above, so the decision rests on this class's fields.
        if(checkBucketId()){
            MediaStore.Images.Thumbnails.cancelThumbnailRequest(mContentResolver, mId, mGroupId);
            return MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, mId,
                    mGroupId,
                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }
        else {

            String sPath= FileUtils.getThumbPath(mFilePath);
            File f=new File(mFilePath);
            // For "/a/b.jpg" the name appended to the thumb folder is "b.jpg.ecce".
            sPath= sPath+"/" +f.getName()+".ecce";
            Bitmap bitmap=FileUtils.readThumbnailFromDevice(sPath,f.lastModified());
            return bitmap;
		}
	}

	@Override
	public void setBucketId(String mBucketId) {
		this.mBucketId = mBucketId;
	}

	@Override
	public String getBucket_id() {
		return mBucketId;
	}

}
