package com.evrinia.daydaytobusiness.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The horizontal list of the template filter dialog; it behaves as HListView.
 */
public class HorizontalListView extends HListView {

	public HorizontalListView(Context context) {
		super(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
