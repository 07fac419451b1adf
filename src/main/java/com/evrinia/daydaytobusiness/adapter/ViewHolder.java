/*
 * Package-private holder caching a single TextView reference for row reuse.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.widget.TextView;

class ViewHolder {
	 TextView tv_style_item;
}
