package com.evrinia.daydaytobusiness.util;

import android.content.Context;

/**
 * Screen size and density from the context's display metrics.
 */
public class ScreenUtil {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static float getScreenScaledDensity(Context context) {
		return context.getResources().getDisplayMetrics().scaledDensity;
	}
}
