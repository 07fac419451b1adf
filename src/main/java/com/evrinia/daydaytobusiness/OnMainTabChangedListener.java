/*
 * One-method callback interface; implementers receive the new tab position as an int.
 */
package com.evrinia.daydaytobusiness;

/**
 * MainActivity的 Fragment切换时回调
 */
public interface OnMainTabChangedListener {
	public void onChangeTab(int position);
}
