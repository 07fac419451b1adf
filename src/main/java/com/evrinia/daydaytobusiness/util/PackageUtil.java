package com.evrinia.daydaytobusiness.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's package information.
 */
public class PackageUtil {

	/**
	 * @return the versionName of this package, or null when it cannot be read
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
