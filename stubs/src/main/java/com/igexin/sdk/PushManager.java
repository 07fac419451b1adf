/*
 * Stand-in for Getui's push client com.igexin.sdk.PushManager (not served by any registry),
 * written for this app. It talks to the app as Getui does, by broadcasts with the action ACTION:
 * initialize sends the client id (extra "action" = 10002, "clientid"), and deliverPayload sends a
 * pass-through message (extra "action" = 10001, "payload" bytes). The app's receiver must be
 * registered for ACTION in the manifest.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	public static final String ACTION = "com.igexin.sdk.action.daydaytobusiness";

	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	/** Sends this install's client id, made once and kept in the stand-in's own preferences. */
	public void initialize(Context context) {
		Context app = context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences("getui_standin", Context.MODE_PRIVATE);
		String cid = prefs.getString("clientid", null);
		if (cid == null) {
			cid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", cid).commit();
		}
		Intent intent = new Intent(ACTION);
		intent.setPackage(app.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", cid);
		app.sendBroadcast(intent);
	}

	/** Delivers a pass-through message, as Getui does when the server pushes one to this client. */
	public static void deliverPayload(Context context, byte[] payload) {
		Context app = context.getApplicationContext();
		Intent intent = new Intent(ACTION);
		intent.setPackage(app.getPackageName());
		intent.putExtra("action", 10001);
		intent.putExtra("payload", payload);
		app.sendBroadcast(intent);
	}
}
