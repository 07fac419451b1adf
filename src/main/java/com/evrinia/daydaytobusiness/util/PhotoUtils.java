package com.evrinia.daydaytobusiness.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.evrinia.daydaytobusiness.HlgApplication;

import java.io.File;
import java.io.IOException;

/**
 * Picking a photo from the gallery, cropping it with the system crop screen, and keeping the
 * result in a temporary file.
 */
public class PhotoUtils {

	/** Request code of the gallery pick. */
	private static final int REQUEST_GALLERY = 2;

	/** Size in pixels of the cropped square. */
	private static final int CROP_SIZE = 200;

	private static String getTempFolder() {
		return Util.getSDCacheDir(HlgApplication.getApp(), "hlg_download/temp/");
	}

	/**
	 * Opens the gallery; the picked image comes back to onActivityResult with request code 2.
	 */
	public static void openGalleryStartActivityForResult(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * Opens the system crop screen on the picked image. It returns a square bitmap in the extra
	 * "data" to onActivityResult with requestCode.
	 */
	public static void onGalleryActivityForResult(Intent data, Activity activity, int requestCode) {
		if (data == null || data.getData() == null) {
			return;
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data.getData(), "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Writes the bitmap (JPEG) to the temporary file of that name.
	 *
	 * @return the file, or null when it could not be written
	 */
	public static File getImgTempFile(Bitmap bitmap, String fileName) {
		try {
			return ImageUtils.saveToFile(getTempFilePath(fileName), bitmap, Bitmap.CompressFormat.JPEG, 100);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the path of the temporary file of that name
	 */
	public static String getTempFilePath(String fileName) {
		return new File(getTempFolder(), fileName).getAbsolutePath();
	}
}
