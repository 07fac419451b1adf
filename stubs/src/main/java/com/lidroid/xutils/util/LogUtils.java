// Stand-in for xUtils 2's com.lidroid.xutils.util.LogUtils, written for this app (xUtils 2 is not served
// by a registry): logs through android.util.Log with a tag naming the caller, "Class.method(L:line)".
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	private LogUtils() {
	}

	public static void e(String content) {
		Log.e(callerTag(), content);
	}

	private static String callerTag() {
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		String className = caller.getClassName();
		className = className.substring(className.lastIndexOf('.') + 1);
		return className + "." + caller.getMethodName() + "(L:" + caller.getLineNumber() + ")";
	}
}
