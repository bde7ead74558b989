package com.quameno.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ephoto.photonew.R;

import java.io.File;
import java.util.ArrayList;

/**
 * An album (bucket) of the media store images.
 */
public class MediaStoreBucket {

	private String mBucketId;
	private String mBucketDisplayName;
	private Context mContext;

	public MediaStoreBucket(String bucketId, String bucketDisplayName) {
		mBucketId = bucketId;
		mBucketDisplayName = bucketDisplayName;
	}

	/**
	 * Entry 0 stands for all photos. It has no bucket id and lists no images itself, so joining
	 * the images of every entry gives each image once. The albums follow in name order.
	 */
	public static ArrayList<MediaStoreBucket> getAlbumList(Context context) {
		ArrayList<MediaStoreBucket> buckets = new ArrayList<MediaStoreBucket>();
		buckets.add(new MediaStoreBucket(null, context.getString(R.string.album_all_images)));
		String[] projection = { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		if (cursor != null) {
			ArrayList<String> ids = new ArrayList<String>();
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				if (id != null && !ids.contains(id)) {
					ids.add(id);
					buckets.add(new MediaStoreBucket(id, cursor.getString(1)));
				}
			}
			cursor.close();
		}
		return buckets;
	}

	/**
	 * The file paths of the album's images, oldest first. Empty for the all-photos entry.
	 */
	public static ArrayList<String> listImagePaths(Context context, String bucketId) {
		ArrayList<String> paths = new ArrayList<String>();
		if (bucketId == null) {
			return paths;
		}
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media.BUCKET_ID + " = ?",
				new String[] { bucketId }, MediaStore.Images.Media.DATE_ADDED);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (cursor.getString(0) != null) {
					paths.add(cursor.getString(0));
				}
			}
			cursor.close();
		}
		return paths;
	}

	public String getBucketId() {
		return mBucketId;
	}

	public String getBucketDisplayName() {
		return mBucketDisplayName;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * The folder that holds the album's images, or "" when it is not known.
	 */
	public String getBucketURL() {
		if (mContext == null) {
			return "";
		}
		ArrayList<String> paths = listImagePaths(mContext, mBucketId);
		if (paths.isEmpty() || new File(paths.get(0)).getParent() == null) {
			return "";
		}
		return new File(paths.get(0)).getParent();
	}
}
