package com.evrinia.daydaytobusiness.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resource and file images into bitmaps.
 */
public class ImageReadUtils {

	/**
	 * Decodes a drawable resource at its own pixel size (no density scaling).
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			IOUtil.closeStream(is);
		}
	}

	/**
	 * Decodes an image file, sampled down until neither side exceeds 2048 pixels, and turned
	 * upright by its EXIF rotation.
	 *
	 * @return the bitmap, or null when the file cannot be decoded
	 */
	public static Bitmap readBitmap(Context context, String path) {
		Bitmap bitmap;
		try {
			bitmap = ImageUtils.revitionImageSize(path);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		int rotation = FileUtils.getExifRotation(path);
		if (bitmap != null && rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (rotated != bitmap) {
				bitmap.recycle();
			}
			bitmap = rotated;
		}
		return bitmap;
	}

	/**
	 * Shows a drawable resource, decoded by readBitMap: as the image of an ImageView, as the
	 * background of any other view.
	 */
	@SuppressWarnings("deprecation")
	public static void setNativeImage(Context context, View view, int resId) {
		Bitmap bitmap = readBitMap(context, resId);
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
		}
	}
}
