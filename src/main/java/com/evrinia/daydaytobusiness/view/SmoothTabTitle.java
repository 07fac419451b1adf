package com.evrinia.daydaytobusiness.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab title row of the template market: a PagerSlidingTabStrip that also reports the
 * current tab.
 */
public class SmoothTabTitle extends PagerSlidingTabStrip {

	public SmoothTabTitle(Context context) {
		super(context);
	}

	public SmoothTabTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The index of the page the bound ViewPager shows, or 0 before one is bound.
	 */
	public int getTabIndex() {
		return pager == null ? 0 : pager.getCurrentItem();
	}
}
