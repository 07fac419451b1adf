package com.evrinia.daydaytobusiness.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evrinia.daydaytobusiness.modle.Album;
import com.evrinia.daydaytobusiness.modle.PhotoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringUtil {

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Null-safe equalsIgnoreCase: two nulls are equal.
	 */
	public static boolean equalsIgnoreCase(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
	}

	/**
	 * Groups the device's images (MediaStore) by folder, one Album per folder.
	 *
	 * @param context   for the content resolver
	 * @param paths     receives the folder paths (the map's keys) in tab order: the system photo
	 *                  folder first, then the folders by their newest image
	 * @param fromDate  only images added after this time (seconds) are taken; 0 takes all
	 * @return the albums by folder path
	 */
	public static Map<String, Album> findGalleries(Context context, List<String> paths, long fromDate) {
		Map<String, Album> galleries = new HashMap<String, Album>();
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED };
		String selection = MediaStore.Images.Media.DATE_ADDED + ">?";
		String[] selectionArgs = { String.valueOf(fromDate) };
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return galleries;
		}
		try {
			int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			int dateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
			while (cursor.moveToNext()) {
				String path = cursor.getString(dataIndex);
				if (isEmpty(path)) {
					continue;
				}
				File parent = new File(path).getParentFile();
				if (parent == null) {
					continue;
				}
				String folder = parent.getAbsolutePath();
				Album album = galleries.get(folder);
				if (album == null) {
					album = new Album(parent.getName(), folder, new ArrayList<PhotoItem>());
					galleries.put(folder, album);
					paths.add(folder);
				}
				album.getPhotos().add(new PhotoItem(path, cursor.getLong(dateIndex)));
			}
		} finally {
			cursor.close();
		}
		String systemPhotoPath = FileUtils.getInst().getSystemPhotoPath();
		for (int i = 0; i < paths.size(); i++) {
			if (equalsIgnoreCase(systemPhotoPath, paths.get(i))) {
				paths.add(0, paths.remove(i));
				break;
			}
		}
		return galleries;
	}
}
