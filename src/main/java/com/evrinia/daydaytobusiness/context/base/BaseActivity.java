/*
 * Base for the app's activities. onCreate records the screen width and appends the activity to a
 * static list, and onDestroy removes it, so getTopActivity returns the most recently created
 * activity still alive. The class also provides toasts posted to the UI thread, two-button alerts,
 * a single tracked progress dialog, and a way back to MainActivity.
 */
package com.evrinia.daydaytobusiness.context.base;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.MainActivity;

/**
 * 所有Activity的基类：记录存活的Activity，提供toast、对话框和回到主页
 */
public class BaseActivity extends FragmentActivity implements ActivityResponsable {

	/**
	 * Held in creation order and shared by all activities; only the main-thread lifecycle
	 * callbacks change it.
	 */
	private static final List<Activity> mActivities = new ArrayList<Activity>();

	protected int mScreenWidth;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mActivities.add(this);
	}

	@Override
	protected void onDestroy() {
		mActivities.remove(this);
		super.onDestroy();
	}

	/**
	 * 最上层存活的Activity，没有时返回null
	 */
	public static Activity getTopActivity() {
		// "Top" means the newest activity still alive, which is not necessarily the one in the
		// foreground.
		return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
	}

	/**
	 * 回到主页，关闭其上的页面
	 */
	public void backRootActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP finishes the activities above an existing MainActivity, and SINGLE_TOP
		// delivers the intent to that instance instead of creating a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void toast(final String msg, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The application context lets the toast outlive this activity.
				Toast.makeText(getApplicationContext(), msg, duration).show();
			}
		});
	}

	@Override
	public void alert(String title, String message, String ok_string, DialogInterface.OnClickListener ok_listener,
			String cancel_string, DialogInterface.OnClickListener cancel_listener) {
		alert(title, message, ok_string, ok_listener, cancel_string, cancel_listener, null);
	}

	@Override
	public void alert(String title, String message, String ok_string, DialogInterface.OnClickListener ok_listener,
			String cancel_string, DialogInterface.OnClickListener cancel_listener, Boolean isCanceledOnTouchOutside) {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(ok_string, ok_listener).setNegativeButton(cancel_string, cancel_listener).create();
		// Null keeps the dialog's default touch-outside behaviour.
		if (isCanceledOnTouchOutside != null) {
			dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
		}
		dialog.show();
	}

	@Override
	public void showProgressDialog(String msg) {
		showProgressDialog(msg, true, null);
	}

	@Override
	public void showProgressDialog(String msg, boolean isCancelable, DialogInterface.OnCancelListener cancelListener) {
		// Dismissing first means only one progress dialog is shown and tracked at a time.
		dismissProgressDialog();
		mProgressDialog = ProgressDialog.show(this, null, msg, true, isCancelable, cancelListener);
	}

	@Override
	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Reset even when the dialog was not showing, so a later call starts fresh.
		mProgressDialog = null;
	}
}
