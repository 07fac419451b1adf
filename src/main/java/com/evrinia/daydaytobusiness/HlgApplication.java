/*
 * Application subclass that stores itself in a static field for global access through getApp and
 * builds the app-wide services in onCreate. The order there matters: AppConfig is created before
 * DBHelp.initDatabase and initImageLoader because both read its paths, and initDatabase reaches
 * those paths through getApp(), so mInstance must already be set. The screen-size getters read
 * DisplayMetrics once and keep it.
 */
package com.evrinia.daydaytobusiness;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.evrinia.daydaytobusiness.http.NetWorkBroadcast;
import com.evrinia.daydaytobusiness.modle.LoginInfo;
import com.evrinia.daydaytobusiness.util.UILRequestManager;
import com.evrinia.daydaytobusiness.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class HlgApplication extends Application {

	protected static HlgApplication mInstance;

	public static ImageLoader imgLoader;
	public AppConfig appConfig; // 应用程序路径配置

	public HlgApplication() {
		// Set in the constructor so getApp returns this object even before onCreate runs, although
		// appConfig is still null until then.
		mInstance = this;
	}

	public static HlgApplication getApp() {
		// 已经有实例
		if (mInstance != null && mInstance instanceof HlgApplication) {
			return mInstance;
		}
		// Reached only when no instance has been constructed; the fallback builds one directly and
		// runs onCreate on it.
		mInstance = new HlgApplication();
		mInstance.onCreate();
		return mInstance;
	}

	public static LoginInfo mLoginInfo;
	private DisplayMetrics displayMetrics = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;

		// The network receiver is registered first; the steps after it need appConfig, so the
		// config must be built before the database copy and the image loader setup.
		NetWorkBroadcast.initNetWorkBroadcast(this);
		// ----------------------------------> AppConfig
		
		appConfig = new AppConfig(this);

		// ----------------------------------> Resource
		DBHelp.initDatabase(this);

		// ----------------------------------> UIL init
		initImageLoader(mInstance);
	}

	public void initImageLoader(Context aContext) {
		imgLoader = ImageLoader.getInstance();
		// The image loader's disk cache lives under PATH_IMAGE_CACHE, so this needs appConfig to
		// be set first.
		imgLoader.init(UILRequestManager.getImageLoaderConfiguration(aContext,appConfig.PATH_IMAGE_CACHE));
	}

	// ---------------------------------------------------------------------------------
	public float getScreenDensity() {
		// The metrics are read on the first call and reused, so later changes such as rotation
		// show only after setDisplayMetrics replaces them.
		if (displayMetrics == null)
			setDisplayMetrics(getResources().getDisplayMetrics());
		return displayMetrics.density;
	}

	public int getScreenHeightNoStateBar() {
		if (displayMetrics == null)
			setDisplayMetrics(getResources().getDisplayMetrics());

		// Full pixel height minus the bar height from Util.getBarHeight, e.g. 1920 minus a bar of
		// 72 gives 1848.
		return displayMetrics.heightPixels - Util.getBarHeight(this);

	}

	public int getScreenHeight() {
		if (displayMetrics == null)
			setDisplayMetrics(getResources().getDisplayMetrics());
		return displayMetrics.heightPixels;
	}

	public int getScreenWidth() {
		if (displayMetrics == null)
			setDisplayMetrics(getResources().getDisplayMetrics());
		return displayMetrics.widthPixels;
	}

	public void setDisplayMetrics(DisplayMetrics DisplayMetrics) {
		this.displayMetrics = DisplayMetrics;
	}

	public String getFilesDirPath() {
		return getFilesDir().getAbsolutePath();
	}

	public String getCacheDirPath() {
		return getCacheDir().getAbsolutePath();
	}

	public static Map<String, Long> map;
}
