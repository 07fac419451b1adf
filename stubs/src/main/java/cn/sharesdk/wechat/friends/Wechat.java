/*
 * Stand-in for ShareSDK's cn.sharesdk.wechat.friends.Wechat (not served by any registry), written
 * for this app: WeChat (chats) as a stand-in Platform. Its local account's profile carries the
 * keys of WeChat's user-info API.
 */
package cn.sharesdk.wechat.friends;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected HashMap<String, Object> localUser() {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("openid", account("openid", "o_local_wechat_openid_000001"));
		res.put("unionid", account("unionid", "u_local_wechat_unionid_000001"));
		res.put("nickname", account("nickname", "wechat_user"));
		res.put("sex", Integer.valueOf(account("sex", "1")));
		res.put("province", account("province", "Beijing"));
		res.put("city", account("city", "Haidian"));
		res.put("country", account("country", "CN"));
		res.put("headimgurl", avatarUrl());
		return res;
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
