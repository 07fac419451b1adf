package com.evrinia.daydaytobusiness.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;

public class ToastUtils {
	private static TextView tv;
	/**
	 * One Toast and its TextView are reused, so a new message replaces the shown text.
	 */
	private static Toast mToast;

	public static void showToast(String text) {
		toast(text, Toast.LENGTH_SHORT);
	}

	public static void showLongToast(String text) {
		toast(text, Toast.LENGTH_LONG);
	}

	private static void toast(String msg, int period) {

		Activity mActivity = BaseActivity.getTopActivity();
		// Built once, from the top activity. Before any activity exists nothing is shown. The
		// duration is set again on every call, so each toast uses its own length.
		if (mToast == null && mActivity != null) {
			mToast = new Toast(mActivity);
			LayoutInflater mInflater = LayoutInflater.from(mActivity);
			View view = mInflater.inflate(
					R.layout.view_transient_notification, null);
			tv = (TextView) view.findViewById(android.R.id.message);
			mToast.setView(view);
			mToast.setDuration(period);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}
		if (tv != null && mToast != null) {
			tv.setText(msg);
			mToast.setDuration(period);
			mToast.show();
		}
	}

}
