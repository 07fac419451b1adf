package com.evrinia.daydaytobusiness.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding, sizing and saving of images.
 */
public class ImageUtils {

	/** Longest side of a bitmap read by revitionImageSize. */
	private static final int MAX_REVITION_SIZE = 2048;

	/** Pixel count above which calculateBitmapSampleSizeByPX samples down. */
	private static final int MAX_SIZE_PX = 2000 * 2000;

	/**
	 * Saves the bitmap as JPEG. The bitmap is not recycled.
	 *
	 * @param path  a folder when isDir is true (a new unique file name is made in it), otherwise
	 *              the file itself
	 * @return the written file
	 */
	public static File saveToFile(String path, boolean isDir, Bitmap bitmap) throws IOException {
		return new File(saveToFile(path, isDir, bitmap, Bitmap.CompressFormat.JPEG));
	}

	/**
	 * Saves the bitmap in the given format. The bitmap is not recycled.
	 *
	 * @param path  a folder when isDir is true (a new unique file name is made in it), otherwise
	 *              the file itself
	 * @return the absolute path of the written file
	 */
	public static String saveToFile(String path, boolean isDir, Bitmap bitmap, Bitmap.CompressFormat format)
			throws IOException {
		File file;
		if (isDir) {
			File dir = new File(path);
			if (!dir.exists() && !dir.mkdirs()) {
				throw new IOException("cannot create folder " + path);
			}
			String extension = format == Bitmap.CompressFormat.PNG ? ".png"
					: format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
			long time = System.currentTimeMillis();
			file = new File(dir, "IMG_" + time + extension);
			while (file.exists()) {
				time++;
				file = new File(dir, "IMG_" + time + extension);
			}
		} else {
			file = new File(path);
		}
		return saveToFile(file.getAbsolutePath(), bitmap, format, 100).getAbsolutePath();
	}

	/**
	 * Writes the bitmap to exactly filePath, creating the parent folders. The bitmap is not
	 * recycled.
	 */
	public static File saveToFile(String filePath, Bitmap bitmap, Bitmap.CompressFormat format, int quality)
			throws IOException {
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("cannot create folder " + parent);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(format, quality, out)) {
				throw new IOException("cannot compress bitmap to " + filePath);
			}
			out.flush();
		} finally {
			IOUtil.closeStream(out);
		}
		return file;
	}

	/**
	 * Registers the file with the system gallery (a media scan). Never throws.
	 */
	public static void insertSysPictureDatabase(Context context, String path) {
		try {
			MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path }, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes a content:// or file:// image.
	 *
	 * @return the bitmap, or null when it cannot be read
	 */
	public static Bitmap getBitmapFromUri(Context context, Uri uri) {
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtil.closeStream(is);
		}
	}

	/**
	 * Decodes a file sampled down by powers of two until neither side exceeds 2048 pixels.
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("cannot decode " + path);
		}
		int sampleSize = 1;
		while (options.outWidth / sampleSize > MAX_REVITION_SIZE
				|| options.outHeight / sampleSize > MAX_REVITION_SIZE) {
			sampleSize <<= 1;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return decodeFile(path, options);
	}

	/**
	 * Decodes the file, applies its EXIF rotation and scales the result to exactly width x height
	 * (the size after rotation).
	 *
	 * @return the bitmap, or null when the file cannot be decoded
	 */
	public static Bitmap decodeBitmapWithOrientation(String path, int width, int height) {
		if (path == null || width <= 0 || height <= 0) {
			return null;
		}
		int rotation = FileUtils.getExifRotation(path);
		// size wanted before rotation
		int srcWantWidth = rotation % 180 == 0 ? width : height;
		int srcWantHeight = rotation % 180 == 0 ? height : width;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= srcWantWidth
				&& options.outHeight / (sampleSize * 2) >= srcWantHeight) {
			sampleSize <<= 1;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap decoded = decodeFile(path, options);
		if (decoded == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postScale((float) srcWantWidth / decoded.getWidth(), (float) srcWantHeight / decoded.getHeight());
		matrix.postRotate(rotation);
		Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
		if (result.getWidth() != width || result.getHeight() != height) {
			Bitmap exact = Bitmap.createScaledBitmap(result, width, height, true);
			if (result != exact && result != decoded) {
				result.recycle();
			}
			result = exact;
		}
		if (result != decoded) {
			decoded.recycle();
		}
		return result;
	}

	/**
	 * @return the file path behind a file:// or MediaStore content:// URI, or null
	 */
	public static String getUri2Path(Context context, Uri uri) {
		return FileUtils.getFromMediaUri(context, context.getContentResolver(), uri);
	}

	/**
	 * @return the file path behind a file:// or MediaStore content:// URI, or null
	 */
	public static String getPath(Context context, Uri uri) {
		return FileUtils.getFromMediaUri(context, context.getContentResolver(), uri);
	}

	/**
	 * Sample size (a power of two) for decoding the image: the pixel count divided by it must not
	 * exceed 2000 x 2000.
	 */
	public static int calculateBitmapSampleSizeByPX(Context context, Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
		} finally {
			IOUtil.closeStream(is);
		}
		float imagePX = (float) options.outWidth * options.outHeight;
		int sampleSize = 1;
		while (imagePX / sampleSize > MAX_SIZE_PX) {
			sampleSize <<= 1;
		}
		return sampleSize;
	}

	/**
	 * @return a blank ARGB_8888 bitmap
	 */
	public static Bitmap createBitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public static int getImgWidth(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeFile(path, options);
		return options.outWidth;
	}

	public static int getImgHeight(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeFile(path, options);
		return options.outHeight;
	}

	/**
	 * Decodes a file through a stream that is closed here.
	 *
	 * @return the bitmap, or null when the file is missing or cannot be decoded (with
	 *         inJustDecodeBounds, only the options are filled)
	 */
	static Bitmap decodeFile(String path, BitmapFactory.Options options) {
		FileInputStream is = null;
		try {
			is = new FileInputStream(path);
			return BitmapFactory.decodeStream(is, null, options);
		} catch (IOException e) {
			return null;
		} finally {
			IOUtil.closeStream(is);
		}
	}
}
