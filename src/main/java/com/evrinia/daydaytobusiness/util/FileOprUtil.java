package com.evrinia.daydaytobusiness.util;

import android.graphics.Bitmap;

import com.evrinia.daydaytobusiness.HlgApplication;

import java.io.File;
import java.io.IOException;

/**
 * Saves bitmaps by file name into one shared folder, savePath (e.g. images to share).
 */
public class FileOprUtil {

	/** The folder, ending in a separator. */
	public static String savePath = Util.getSDCacheDir(HlgApplication.getApp(), "hlg_download/share/");

	/**
	 * Saves the bitmap as savePath + fileName at full quality, as PNG for a ".png" name and as
	 * JPEG otherwise.
	 *
	 * @return the file path, or null when it could not be written
	 */
	public static String saveBitmap(Bitmap bitmap, String fileName) {
		return saveBitmap60(bitmap, fileName, 100);
	}

	/**
	 * Saves the bitmap as savePath + fileName with the given quality, as PNG for a ".png" name and
	 * as JPEG otherwise.
	 *
	 * @return the file path, or null when it could not be written
	 */
	public static String saveBitmap60(Bitmap bitmap, String fileName, int quality) {
		if (bitmap == null) {
			return null;
		}
		Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		String path = savePath + fileName;
		try {
			File file = ImageUtils.saveToFile(path, bitmap, format, quality);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
