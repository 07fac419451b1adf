package com.evrinia.daydaytobusiness.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts. The singleton toast is reused, so a new message replaces the one on screen.
 */
public class Toastor {

	private static Toast mSingletonToast;

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showSingletonToast(Context context, String msg) {
		if (mSingletonToast == null) {
			mSingletonToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else {
			mSingletonToast.setText(msg);
		}
		mSingletonToast.show();
	}

	public static void dismissSingletonToast() {
		if (mSingletonToast != null) {
			mSingletonToast.cancel();
		}
	}
}
