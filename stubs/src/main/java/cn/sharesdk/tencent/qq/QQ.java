/*
 * Stand-in for ShareSDK's cn.sharesdk.tencent.qq.QQ (not served by any registry), written for this
 * app: QQ as a stand-in Platform (shares are recorded and reported done).
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {

	public static final String NAME = "QQ";

	@Override
	public String getName() {
		return NAME;
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
