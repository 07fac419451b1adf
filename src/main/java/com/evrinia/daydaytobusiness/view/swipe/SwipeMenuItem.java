/*
 * Holds the look of one swipe-menu button, which SwipeMenuListView reads once when it builds a
 * row's button views. Every setter stores its value as given, with no checks, and the defaults are
 * a width of 0, a 16 sp title and opaque white text.
 */
package com.evrinia.daydaytobusiness.view.swipe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu: its width in pixels, background, title and title style.
 */
public class SwipeMenuItem {

	private Context context;
	private Drawable background;
	/**
	 * Pixel width of the button. SwipeMenuListView adds these widths up to get the menu width, so
	 * a menu whose items are all 0 wide counts as no menu and its row never swipes.
	 */
	private int width;
	private String title;
	private int titleSize = 16;
	private int titleColor = Color.WHITE;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public Drawable getBackground() {
		return background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @param titleSize text size in sp
	 */
	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public int getTitleSize() {
		return titleSize;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getTitleColor() {
		return titleColor;
	}
}
