/*
 * Each method reads the display metrics from the context's resources on every call; nothing is
 * cached.
 */
package com.evrinia.daydaytobusiness.util;

import android.content.Context;

/**
 * Conversions between px, dp and sp, and the display size, from the context's display metrics.
 */
public class DisplayUtil {

	/**
	 * Adding 0.5 before the int cast rounds positive values to the nearest whole number: 3 dp at
	 * density 1.5 gives 4.5, plus 0.5 is 5.0, cast to 5.
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static int px2sp(Context context, float pxValue) {
		float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	public static int getDisplayWidthPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayheightPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
