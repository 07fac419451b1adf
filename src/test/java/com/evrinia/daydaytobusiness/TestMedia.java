/*
 * A content provider whose query returns one row per entry of paths, with the DATA and DATE_ADDED
 * columns, and ignores the URI, projection, selection and sort order. getType and insert give
 * null, while delete and update change nothing and report 0.
 */
package com.evrinia.daydaytobusiness;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The device's media store as the album reads it: the photos a test made, newest first. */
public class TestMedia extends ContentProvider {
	final List<String> paths = new ArrayList<String>();

	public boolean onCreate() {
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED });
		for (int i = 0; i < paths.size(); i++) {
			// Dates fall by one per row (1000, then 999, and so on), so paths[0] reads as the
			// newest whatever order the caller asks for.
			c.addRow(new Object[] { paths.get(i), 1000L - i });
		}
		return c;
	}

	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String s, String[] a) {
		return 0;
	}

	public int update(Uri uri, ContentValues v, String s, String[] a) {
		return 0;
	}
}
