// Stand-in for xUtils 2's com.lidroid.xutils.bitmap.BitmapDisplayConfig, written for this app (xUtils 2
// is not served by a registry): the app only receives it in BitmapLoadCallBack.onLoadCompleted, so it
// carries nothing here.
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
}
