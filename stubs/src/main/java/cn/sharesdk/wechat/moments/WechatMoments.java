/*
 * Stand-in for ShareSDK's cn.sharesdk.wechat.moments.WechatMoments (not served by any registry), written for this
 * app: WeChat Moments as a stand-in Platform (shares are recorded and reported done).
 */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {

	public static final String NAME = "WechatMoments";

	@Override
	public String getName() {
		return NAME;
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
