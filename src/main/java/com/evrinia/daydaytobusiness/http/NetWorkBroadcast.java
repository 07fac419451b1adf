package com.evrinia.daydaytobusiness.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps CURRENT_NETWORK_TYPE up to date: the ConnectivityManager.TYPE_* of the connected network,
 * or -1 when there is no connection.
 */
public class NetWorkBroadcast extends BroadcastReceiver {
	public static int CURRENT_NETWORK_TYPE = -1;// -1 无网络

	/**
	 * 读取当前网络状态并注册网络变化广播
	 */
	public static void initNetWorkBroadcast(Context context) {
		// An Application built by hand (HlgApplication.getApp) has no base context yet and cannot
		// reach system services.
		if (context instanceof ContextWrapper
				&& ((ContextWrapper) context).getBaseContext() == null) {
			return;
		}
		updateNetWorkType(context);
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		context.getApplicationContext().registerReceiver(new NetWorkBroadcast(),
				filter);
	}

	private static void updateNetWorkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			CURRENT_NETWORK_TYPE = info.getType();
		} else {
			CURRENT_NETWORK_TYPE = -1;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			updateNetWorkType(context);
		}
	}
}
