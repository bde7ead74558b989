/*
 * Stands in for the device's media store behind MediaStore.AUTHORITY, keeping image rows in an
 * in-memory SQLite table that onCreate makes. install registers the provider. insert fills in the
 * file path, folder, display name and dates from the row's file. query, update and delete act on
 * one row when the uri ends in a numeric id, and on a selection otherwise. openFile looks up a
 * row's _data path through query and opens that file, so content written through openOutputStream
 * lands where the row points.
 */
package com.quameno.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's media store as the app reads it: one images table (path, album, dates) in SQLite. Rows
 * come in through the ContentResolver; the album of a row is the folder of its file, as on a device.
 */
public class MediaStoreHost extends ContentProvider {

	private SQLiteDatabase db;
	/**
	 * The application the provider was last registered in; a different application object means
	 * the provider is registered again, with a fresh, empty table.
	 */
	private static Object installedIn;

	/** Registers the media store for the current test, once, so the rows entered stay. */
	public static void install() {
		if (installedIn != RuntimeEnvironment.getApplication()) {
			Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
			installedIn = RuntimeEnvironment.getApplication();
		}
	}

	@Override
	public boolean onCreate() {
		// create(null) opens the database in memory, so rows never outlive the provider.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, bucket_id TEXT,"
				+ " bucket_display_name TEXT, title TEXT, description TEXT, _display_name TEXT, mime_type TEXT,"
				+ " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, orientation INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Copies the values so the columns filled in below do not change the caller's
		// ContentValues.
		values = new ContentValues(values);
		if (!values.containsKey(MediaStore.Images.Media.DATA)) {
			// Like the device: a new entry without a file gets one in Pictures for the camera to fill.
			File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			values.put(MediaStore.Images.Media.DATA, new File(dir, System.nanoTime() + ".jpg").getPath());
		}
		File file = new File(values.getAsString(MediaStore.Images.Media.DATA));
		// The bucket id is the hash of the lower-cased folder path as a decimal string, so every
		// file in one folder shares an id and any BUCKET_ID the caller passed is replaced.
		values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(file.getParent().toLowerCase().hashCode()));
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		// File.lastModified gives 0 for a file not yet written, so a fresh camera entry gets 0 for
		// both dates; date_modified is in seconds and datetaken in milliseconds.
		values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
		values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
		// The row id SQLite hands back becomes the last segment of the returned uri, which isRow
		// then recognises as a row.
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A row uri replaces any selection and arguments the caller passed.
		if (isRow(uri)) {
			selection = "_id = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return isRow(uri) ? db.update("images", values, "_id = ?", new String[] { uri.getLastPathSegment() })
				: db.update("images", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return isRow(uri) ? db.delete("images", "_id = ?", new String[] { uri.getLastPathSegment() })
				: db.delete("images", selection, selectionArgs);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Throws FileNotFoundException when no row has the uri's id; parseMode turns the mode
		// string, such as "r" or "w", into open flags.
		try (Cursor row = query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			if (!row.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
	}

	@Override
	public String getType(Uri uri) {
		// Every uri reports JPEG, whatever the row's mime_type says.
		return "image/jpeg";
	}

	private static boolean isRow(Uri uri) {
		// True only when the last segment is all digits: ".../images/media/42" is a row, while
		// ".../images/media" is the whole table.
		return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
	}
}
