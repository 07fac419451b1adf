// Stand-in for xUtils 2's com.lidroid.xutils.view.ResType, written for this app (xUtils 2 is not served
// by a registry): the resource kinds the app's @ResInject fields use.
package com.lidroid.xutils.view;

public enum ResType {
	Color, String
}
