package com.evrinia.daydaytobusiness.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * File paths of images and their EXIF orientation.
 */
public class FileUtils {

	private static FileUtils mInstance;

	public static FileUtils getInst() {
		if (mInstance == null) {
			mInstance = new FileUtils();
		}
		return mInstance;
	}

	/**
	 * @return the camera folder, DCIM/Camera on the external storage
	 */
	public String getSystemPhotoPath() {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		return new File(dcim, "Camera").getAbsolutePath();
	}

	/**
	 * @return the file path of a file:// URI or a MediaStore content:// URI, or null when there is
	 *         no file behind it
	 */
	public static String getFromMediaUri(Context context, ContentResolver resolver, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			String[] projection = { MediaStore.MediaColumns.DATA };
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (index != -1) {
						return cursor.getString(index);
					}
				}
			} catch (RuntimeException e) {
				// the provider has no file path column
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * @return the EXIF rotation in degrees (0, 90, 180 or 270); 0 for a null path, a missing file
	 *         or no EXIF data
	 */
	public static int getExifRotation(String path) {
		if (path == null) {
			return 0;
		}
		return getExifRotation(new File(path));
	}

	public static int getExifRotation(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
