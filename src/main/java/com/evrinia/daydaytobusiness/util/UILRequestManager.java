package com.evrinia.daydaytobusiness.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

/**
 * Network image loading through Universal Image Loader: its configuration and the display
 * options the app uses.
 */
public class UILRequestManager {

	public static ImageLoader mImageLoader = ImageLoader.getInstance();

	/** Memory and disk cache, EXIF orientation applied. */
	private static DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();

	private static DisplayImageOptions noCacheOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisk(false)
			.considerExifParams(true)
			.build();

	/**
	 * @param cacheDir the disk cache folder
	 */
	public static ImageLoaderConfiguration getImageLoaderConfiguration(Context context, String cacheDir) {
		int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		return new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(memoryCacheSize))
				.diskCache(new UnlimitedDiskCache(new File(cacheDir)))
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(defaultOptions)
				.build();
	}

	public static void displayImage(String uri, ImageView imageView) {
		mImageLoader.displayImage(uri, imageView, defaultOptions);
	}

	public static void displayImage(String uri, ImageView imageView, ImageLoadingListener listener) {
		mImageLoader.displayImage(uri, imageView, defaultOptions, listener);
	}

	/**
	 * Shows the image with its corners rounded by cornerRadius pixels (a radius of half the view's
	 * size or more gives a circle).
	 */
	public static void displayCircleImage(String uri, ImageView imageView, int cornerRadius) {
		mImageLoader.displayImage(uri, imageView, getCornerOption(cornerRadius));
	}

	/**
	 * Loads the image fresh from its source, without the memory or disk cache.
	 */
	public static void displayImageNoCache(String uri, ImageView imageView) {
		mImageLoader.displayImage(uri, imageView, noCacheOptions);
	}

	public static void loadImage(String uri, ImageLoadingListener listener) {
		mImageLoader.loadImage(uri, defaultOptions, listener);
	}

	/**
	 * Cached display options with corners rounded by cornerRadius pixels.
	 */
	public static DisplayImageOptions getCornerOption(int cornerRadius) {
		return new DisplayImageOptions.Builder()
				.cloneFrom(defaultOptions)
				.displayer(new RoundedBitmapDisplayer(cornerRadius))
				.build();
	}
}
