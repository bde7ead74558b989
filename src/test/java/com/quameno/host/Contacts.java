/*
 * Serves an in-memory SQLite table laid out like the contacts data table, filled in onCreate with
 * one name row and one postal-address row for each of two contacts. query reads from it, narrowing
 * to a single row when the URI ends in a numeric id. Insert, update, delete and getType change
 * nothing and return null or 0.
 */
package com.quameno.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The phone's address book as the app reads it: the data table, with the name and postal address of two contacts. */
public class Contacts extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// create(null) makes an in-memory database, so the rows live only as long as this provider
		// and every new provider starts from the same four rows.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id TEXT, raw_contact_id TEXT, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT)");
		// Rows with the same contact_id belong to one contact: rows 1 and 2 are contact 7, rows 6
		// and 7 are contact 5.
		db.execSQL("INSERT INTO data VALUES (1, 7, 7, 'vnd.android.cursor.item/name', 'Max Beispiel', 'Max', 'Beispiel',"
				+ " null, null, null, null, null)");
		db.execSQL("INSERT INTO data VALUES (2, 7, 7, 'vnd.android.cursor.item/postal-address_v2', 'Hauptplatz 2, 8010 Graz',"
				+ " null, null, 'Hauptplatz 2', 'Graz', null, '8010', 'AT')");
		db.execSQL("INSERT INTO data VALUES (6, 5, 5, 'vnd.android.cursor.item/name', 'Dora Dorn', 'Dora', 'Dorn',"
				+ " null, null, null, null, null)");
		db.execSQL("INSERT INTO data VALUES (7, 5, 5, 'vnd.android.cursor.item/postal-address_v2', 'Gasse 2, 8010 Graz',"
				+ " null, null, 'Gasse 2', 'Graz', null, '8010', 'AT')");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// A URI whose last segment is, for example, 2 replaces any selection and args the caller
		// passed, so only the row with _id 2 comes back.
		if (uri.getLastPathSegment().matches("\\d+")) {
			selection = "_id = ?";
			args = new String[] { uri.getLastPathSegment() };
		}
		return db.query("data", projection, selection, args, null, null, order);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
