/*
 * Stand-in for ShareSDK's cn.sharesdk.sina.weibo.SinaWeibo (not served by any registry), written
 * for this app: Sina Weibo as a stand-in Platform. Its local account's profile carries the keys of
 * Weibo's user API.
 */
package cn.sharesdk.sina.weibo;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

	public static final String NAME = "SinaWeibo";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected HashMap<String, Object> localUser() {
		HashMap<String, Object> res = new HashMap<String, Object>();
		String avatar = avatarUrl();
		res.put("id", account("id", "3000000001"));
		res.put("name", account("name", "weibo_user"));
		res.put("gender", account("gender", "m"));
		res.put("location", account("location", "北京 海淀区"));
		res.put("profile_image_url", avatar);
		res.put("avatar_large", avatar);
		res.put("avatar_hd", avatar);
		return res;
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
