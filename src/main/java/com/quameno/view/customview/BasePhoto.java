/*
 * Represents one device image by file path, media id and group id, and uses a ContentResolver to
 * add the file to the MediaStore images table or to load its small thumbnail. getMiniThumb picks
 * the thumbnail source with checkBucketId. When the stored bucket id matches the file's folder it
 * asks MediaStore; otherwise it reads a thumbnail file under FileUtils.getThumbPath.
 */
package com.quameno.view.customview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.quameno.util.FileUtils;

import java.io.File;
import java.util.Date;

public class BasePhoto {

	private String mFilePath = "";
	private long mId = 0;
	private long mGroupId = 0;
	private ContentResolver mContentResolver = null;
	private String mBucketId;

	public String getFilePath() {
		return mFilePath;
	}

	/**
	 * Matches when the id equals the decimal hashCode of the lowercased folder path. For example,
	 * folder "/A" becomes "/a", which hashes to 47*31+97 = 1554, so id "1554" matches. A null
	 * folder or a null id gives false.
	 */
	public boolean checkBucketId() {
		String sFolderPath = FileUtils.getFolderOfFile(mFilePath);
		if (sFolderPath != null && mBucketId != null) {
			if (mBucketId
					.equals(String.valueOf(sFolderPath.toLowerCase().hashCode()))) {
				return true;
			}
		}
		return false;
	}

	public long getGroupId() {
		return mGroupId;
	}

	public void setGroupId(long id) {
		mGroupId = id;
	}

	public ContentResolver getContentResolver() {
		return mContentResolver;
	}

	public void setContentResolver(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
	}

	public void setFilePath(String sFilePath) {
		this.mFilePath = sFilePath;
	}

	public BasePhoto(String sFilePath, long id, long mGroupId,
			ContentResolver contentResolver) {
		this.mFilePath = sFilePath;
		this.mId = id;
		this.mGroupId = mGroupId;
		this.mContentResolver = contentResolver;
	}

	/**
	 * Leaves the resolver null, so setContentResolver must be called before any MediaStore call in
	 * this class.
	 */
	public BasePhoto(String sFilePath, long id) {
		this.mFilePath = sFilePath;
		this.mId = id;

	}

	public void setId(long id) {
		this.mId = id;
	}

	public long getId() {
		return mId;
	}

    public void saveImageAndThumbnails(){
        ContentValues values = new ContentValues();
        File f = new File(mFilePath);
        Date DateTimeNow = new Date(f.lastModified());
        String title = "Ecce";
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, f.getName());
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Ecce create");
        // DATE_ADDED and DATE_MODIFIED are stored in seconds and DATE_TAKEN in milliseconds, so a
        // modification time of 1500 ms stores 1 and 1500.
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, DateTimeNow.getTime() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, DateTimeNow.getTime());
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, DateTimeNow.getTime() / 1000);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, FileUtils.getMimeType(mFilePath));
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        File parentFolder= f.getParentFile();
        // The lowercased parent path is hashed the same way checkBucketId checks, so the inserted
        // BUCKET_ID can later match. The path must have a parent directory.
        String path = parentFolder.toString().toLowerCase();
        String name = parentFolder.getName().toLowerCase();
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
        values.put("_size", f.length());

        mContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    public Bitmap getMiniThumb() {
        if(checkBucketId()){
            MediaStore.Images.Thumbnails.cancelThumbnailRequest(mContentResolver, mId, mGroupId);
            return MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, mId,
                    mGroupId,
                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
        }
        else {

            String sPath= FileUtils.getThumbPath(mFilePath);
            File f=new File(mFilePath);
            // For "/a/b.jpg" this reads the file named b.jpg.ecce in the getThumbPath folder.
            sPath= sPath+"/" +f.getName()+".ecce";
            Bitmap bitmap=FileUtils.readThumbnailFromDevice(sPath,f.lastModified());
            return bitmap;
        }
    }

	public void setBucketId(String mBucketId) {
		this.mBucketId = mBucketId;
	}

	public String getBucket_id() {
		return mBucketId;
	}
}
