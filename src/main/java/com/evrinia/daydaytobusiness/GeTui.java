/*
 * Registers the push client id held in CacheData with the server by posting it, the fixed type
 * "getui" and the device id, sent as an empty string when none is cached, to "/user/msg/token".
 */
package com.evrinia.daydaytobusiness;

import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.lidroid.xutils.exception.HttpException;

import org.json.JSONException;
import org.json.JSONObject;

public class GeTui {
	
	public void addGeTuiToken() {
		JSONObject json = new JSONObject();
		try {
			json.put("registration_id", CacheData.cid);
			json.put("type", "getui");
			String devId = CacheData.devId;
			if (StringUtil.isEmpty(devId)) {
				json.put("device_id", "");
			} else {
				json.put("device_id", devId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.postRequest("/user/msg/token", json, new PhoneClient.DataCallBack() {
			
			@Override
			public void onSuccess(String responseResult) {
				try {
					JSONObject jsonObject = new JSONObject(responseResult);
					jsonObject.getBoolean("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}
	
}
