// Stand-in for xUtils 2's com.lidroid.xutils.bitmap.callback.BitmapLoadFrom, written for this app
// (xUtils 2 is not served by a registry): where BitmapUtils found the delivered bitmap.
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
	MEMORY_CACHE, DISK_CACHE, URI
}
