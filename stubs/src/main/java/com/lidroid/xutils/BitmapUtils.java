// Stand-in for xUtils 2's com.lidroid.xutils.BitmapUtils, written for this app (xUtils 2 is not served by
// a registry): display() hands the loading on to Universal Image Loader (which the app initialises in
// HlgApplication; its memory and disk caches are used, so the diskCachePath given here is not used
// apart from UIL's own cache) and reports to the BitmapLoadCallBack on the main thread. A local path
// ("/...") is loaded as a file and "assets/..." from the assets, as xUtils does. Without a callback the
// bitmap goes into an ImageView, or becomes the background of another view; a failure clears it.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class BitmapUtils {
	private final Context context;
	private final BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();

	public BitmapUtils(Context context, String diskCachePath) {
		this.context = context.getApplicationContext();
	}

	public <T extends View> void display(T container, String uri) {
		display(container, uri, new DefaultCallBack<T>(context));
	}

	public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
		if (TextUtils.isEmpty(uri)) {
			callBack.onLoadFailed(container, uri, null);
			return;
		}
		String loadUri = uri;
		if (uri.startsWith("/")) {
			loadUri = "file://" + uri;
		} else if (uri.startsWith("assets/")) {
			loadUri = "assets://" + uri.substring("assets/".length());
		}
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		final LoadedFrom[] loadedFrom = new LoadedFrom[1];
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.handler(mainHandler).displayer(new BitmapDisplayer() {
					@Override
					public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom from) {
						loadedFrom[0] = from;
					}
				}).build();
		// A target of its own per call, so that loads of the same uri do not cancel each other.
		ImageAware target = new NonViewAware(loadUri, new ImageSize(0, 0), ViewScaleType.FIT_INSIDE) {
			@Override
			public int getId() {
				return System.identityHashCode(this);
			}
		};
		ImageLoader.getInstance().displayImage(loadUri, target, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
				onMainThread(mainHandler, new Runnable() {
					@Override
					public void run() {
						if (loadedImage == null) {
							callBack.onLoadFailed(container, uri, null);
						} else {
							callBack.onLoadCompleted(container, uri, loadedImage, displayConfig, from(loadedFrom[0]));
						}
					}
				});
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				onMainThread(mainHandler, new Runnable() {
					@Override
					public void run() {
						callBack.onLoadFailed(container, uri, null);
					}
				});
			}
		});
	}

	private static BitmapLoadFrom from(LoadedFrom from) {
		if (from == LoadedFrom.MEMORY_CACHE) {
			return BitmapLoadFrom.MEMORY_CACHE;
		}
		if (from == LoadedFrom.DISC_CACHE) {
			return BitmapLoadFrom.DISK_CACHE;
		}
		return BitmapLoadFrom.URI;
	}

	private static void onMainThread(Handler mainHandler, Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mainHandler.post(runnable);
		}
	}

	/** What display(container, uri) does with the result: show it in the view. */
	private static class DefaultCallBack<T extends View> extends BitmapLoadCallBack<T> {
		private final Context context;

		DefaultCallBack(Context context) {
			this.context = context;
		}

		@Override
		public void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
				BitmapLoadFrom from) {
			if (container instanceof ImageView) {
				((ImageView) container).setImageBitmap(bitmap);
			} else {
				container.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
			}
		}

		@Override
		public void onLoadFailed(T container, String uri, Drawable failedDrawable) {
			if (container instanceof ImageView) {
				((ImageView) container).setImageDrawable(failedDrawable);
			} else {
				container.setBackgroundDrawable(failedDrawable);
			}
		}
	}
}
