package com.evrinia.daydaytobusiness.view;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * A bitmap drawn with all four corners rounded, inset by margin. The drawing is done by the
 * image loader's rounded drawable.
 */
public class RoundedDrawable extends RoundedBitmapDisplayer.RoundedDrawable {

	public RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin) {
		super(bitmap, cornerRadius, margin);
	}
}
