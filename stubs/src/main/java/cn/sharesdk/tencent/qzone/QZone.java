/*
 * Stand-in for ShareSDK's cn.sharesdk.tencent.qzone.QZone (not served by any registry), written for this
 * app: QZone as a stand-in Platform (shares are recorded and reported done).
 */
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

	public static final String NAME = "QZone";

	@Override
	public String getName() {
		return NAME;
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
