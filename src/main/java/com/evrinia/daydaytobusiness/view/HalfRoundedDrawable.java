package com.evrinia.daydaytobusiness.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * A bitmap drawn with only its two top corners rounded; the bottom corners stay square.
 */
public class HalfRoundedDrawable extends RoundedBitmapDisplayer.RoundedDrawable {

	public HalfRoundedDrawable(Bitmap bitmap, int cornerRadius, int margin) {
		super(bitmap, cornerRadius, margin);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, paint);
		// Covers the rounding of the lower half with a plain rectangle.
		canvas.drawRect(mRect.left, mRect.centerY(), mRect.right, mRect.bottom, paint);
	}
}
