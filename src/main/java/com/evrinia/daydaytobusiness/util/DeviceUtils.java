package com.evrinia.daydaytobusiness.util;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Device identity.
 */
public class DeviceUtils {

	private static final String KEY_DEVICE_ID = "device_id";

	/**
	 * The system's ANDROID_ID. Where the system has none, an id is made once and kept in the
	 * preferences.
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (StringUtil.isEmpty(id)) {
			id = PreferencesUtil.getString(context, KEY_DEVICE_ID);
			if (StringUtil.isEmpty(id)) {
				id = UUID.randomUUID().toString().replace("-", "");
				PreferencesUtil.putString(context, KEY_DEVICE_ID, id);
			}
		}
		return id;
	}
}
