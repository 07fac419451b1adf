package com.evrinia.daydaytobusiness.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * State of the app's own process.
 */
public class AppUtils {

	/**
	 * @return true when a process of this package is running
	 */
	public static boolean getAppIsRunning(Context context) {
		ActivityManager.RunningAppProcessInfo info = getOwnProcess(context);
		return info != null;
	}

	/**
	 * @return true when this package's process is not in the foreground
	 */
	public static boolean isApplicationInBackground(Context context) {
		ActivityManager.RunningAppProcessInfo info = getOwnProcess(context);
		return info == null
				|| info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	private static ActivityManager.RunningAppProcessInfo getOwnProcess(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return null;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes == null) {
			return null;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (packageName.equals(info.processName)) {
				return info;
			}
		}
		return null;
	}
}
