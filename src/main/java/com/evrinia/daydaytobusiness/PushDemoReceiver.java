/*
 * Handles broadcasts from a push SDK by switching on the action code in the intent extras. A
 * message payload is decoded with the platform default charset and parsed by Gson into
 * NotificationInfo. If that works, the message becomes a system notification. A client id is
 * stored in CacheData.cid and, when non-empty, registered through addGeTuiToken. showNotification
 * picks the tap target from the message type, the app's running state and the redirect URL, and
 * posts nothing when no target fits.
 */
package com.evrinia.daydaytobusiness;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.login.activity.SplashActivity;
import com.evrinia.daydaytobusiness.modle.NotificationInfo;
import com.evrinia.daydaytobusiness.pgc.activity.MessageListActivity;
import com.evrinia.daydaytobusiness.pgc.activity.PgcDetailActivity;
import com.evrinia.daydaytobusiness.util.AppUtils;
import com.evrinia.daydaytobusiness.util.StringUtil;

/**
 * SDK收到透传消息回调
 */
public class PushDemoReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		switch (bundle.getInt("action")) {
		case 10001:
			// 收到点对点消息
			byte[] payload = bundle.getByteArray("payload");
			NotificationInfo notificationInfo = null;
			if (payload != null) {
				// Any decoding or parsing error is swallowed, leaving notificationInfo null so no
				// notification is shown.
				try {
					String data = new String(payload);
					Gson gson = new Gson();
					notificationInfo = gson.fromJson(data, NotificationInfo.class);
				} catch (Exception e) {
				}
				if (notificationInfo != null) {
					showNotification(notificationInfo, context);
				}
			}
			
			break;

		case 10002:
			// 获取cid成功
			String cid = bundle.getString("clientid");
			CacheData.cid = cid;
			if(StringUtil.isNotEmpty(CacheData.cid)){
				GeTui mGeTui = new GeTui();
				mGeTui.addGeTuiToken();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 通知消息
	 * 
	 * @param notificationInfo
	 * @param mContext
	 */
	private void showNotification(NotificationInfo notificationInfo, Context mContext) {
		PendingIntent contentIntent = null;
		
		// msg_push messages are shown whatever the app state. A tap returns to the top activity's
		// class, and SINGLE_TOP reuses that activity if it is already on top. When BaseActivity
		// has no top activity, the tap starts SplashActivity instead.
		if ("msg_push".equals(notificationInfo.getType())) {
			Activity topActivity = BaseActivity.getTopActivity();

			if (topActivity != null) {// 在当前进程中取到了Activity
				Intent _intent = new Intent(mContext, topActivity.getClass());
				_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				contentIntent = PendingIntent.getActivity(mContext, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
			} else { // 在当前进程中没有取到Activity,启动APP
				Intent _intent = new Intent(mContext, SplashActivity.class);
				contentIntent = PendingIntent.getActivity(mContext, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		} else {
			if (AppUtils.getAppIsRunning(mContext) == false || AppUtils.isApplicationInBackground(mContext) == true) {// 应用未运行或在后台时：跳转到对应页面
				String redirect_url = notificationInfo.getRedirect_url();
				if (redirect_url != null && !"".equals(redirect_url) && redirect_url.contains("ttxs://post/detail/")) {
					redirect_url = redirect_url.substring("ttxs://post/detail/".length());
					Intent _intent = new Intent(mContext, PgcDetailActivity.class);
					_intent.putExtra("article_id", redirect_url);
					_intent.putExtra("msg_id", notificationInfo.getMsg_id());
					_intent.putExtra("type", notificationInfo.getType());
					contentIntent = PendingIntent.getActivity(mContext, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
				} else if ("notice".equals(notificationInfo.getType())) {
					Intent _intent = new Intent(mContext, MessageListActivity.class);
					contentIntent = PendingIntent.getActivity(mContext, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
			} else {// 应用在前台时：不跳转，仅接收消息
			}
		}
		// A null contentIntent, as for any non-msg_push message while the app is in the
		// foreground, means nothing is posted.
		if (contentIntent != null) {
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.share_logo).setContentTitle(notificationInfo.getTitle()).setContentText(notificationInfo.getBody()).setPriority(Notification.PRIORITY_DEFAULT).setDefaults(Notification.DEFAULT_VIBRATE).setTicker("收到一条新消息").setAutoCancel(true).setAutoCancel(true);
			mBuilder.setContentIntent(contentIntent);
			Notification notification = mBuilder.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// Every notification uses id 0, and every PendingIntent uses request code 0 with
			// FLAG_UPDATE_CURRENT. A new message therefore replaces the one still shown and
			// updates the extras of a matching pending intent.
			nm.notify(0, notification);
		}
	}
	
}
