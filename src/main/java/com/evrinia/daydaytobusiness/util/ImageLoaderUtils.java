package com.evrinia.daydaytobusiness.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Local images: synchronous decoding from assets and files, and display of files, URLs into
 * ImageViews through Universal Image Loader.
 */
public class ImageLoaderUtils {

	private static DisplayImageOptions localOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(false)
			.considerExifParams(true)
			.build();

	/**
	 * Decodes an image from the app's assets.
	 *
	 * @param assetPath path inside assets, e.g. "image/&lt;md5&gt;"
	 * @return the bitmap, or null when there is no such asset
	 */
	public static Bitmap displayAssetsImage(String assetPath) {
		InputStream is = null;
		try {
			is = HlgApplication.getApp().getAssets().open(assetPath);
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			return null;
		} finally {
			IOUtil.closeStream(is);
		}
	}

	/**
	 * Decodes an image file.
	 *
	 * @return the bitmap, or null when the file is missing or cannot be decoded
	 */
	public static Bitmap displayLocalImage(String path) {
		if (path == null) {
			return null;
		}
		return ImageUtils.decodeFile(path, null);
	}

	/**
	 * Shows an image file in the view (loaded off the main thread).
	 */
	public static void displayLocalImage(String path, ImageView imageView) {
		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), imageView, localOptions);
	}

	public static void displayLocalImage(String path, ImageView imageView, ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), imageView, localOptions,
				listener);
	}

	/**
	 * Shows an image URL in the view.
	 */
	public static void displayImage(String uri, ImageView imageView) {
		UILRequestManager.displayImage(uri, imageView);
	}
}
