/*
 * Creates a single BitmapUtils loader on first use, caching to AppConfig's PATH_IMAGE_CACHE. Later
 * calls return that same instance and ignore their context argument.
 */
package com.evrinia.daydaytobusiness;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

public class BitmapHelp {
	private static BitmapUtils bitmapUtils;

	private BitmapHelp() {
	}

	/**
	 * [获取图片加载器对象]<br/>
	 * 
	 * @param appContext
	 * @return BitmapUtils
	 */
	public static BitmapUtils getBitmapUtils(Context appContext) {
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(appContext,
                    HlgApplication.getApp().appConfig.PATH_IMAGE_CACHE);
		}
		return bitmapUtils;
	}
}
