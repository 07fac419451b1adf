/*
 * Pairs a bitmap with a rotation in degrees and a display scale, and reports the bitmap's size as
 * it appears after rotation. For quarter turns of 90 or 270 degrees, width and height swap. The
 * scale starts as screen width divided by the rotated width, so the rotated image spans the screen
 * width. Every size getter returns 0 once the bitmap is null.
 */
package com.evrinia.daydaytobusiness.parts.base;

import android.graphics.Bitmap;

import com.evrinia.daydaytobusiness.HlgApplication;

public class RotateBitmap {
	private int rotation;
	private float scale;
	private Bitmap bitmap;

	public RotateBitmap(Bitmap bitmap, int rotation) {
		this.bitmap = bitmap;
		// Folds turns past a full circle, so 450 becomes 90; setRotation stores its value without
		// this step.
		this.rotation = rotation % 360;
		// Rotation must be set before this line, as the rotated width depends on it. For example,
		// a 1080 px screen and a 1080x2160 bitmap at 90 degrees give a rotated width of 2160 and a
		// scale of 0.5.
		this.scale = HlgApplication.getApp().getScreenWidth()
				/ (float) getRotationOriginalWidth();
	}

	public void setRotation(int rotaion) {
		this.rotation = rotaion;
	}

	public int getRotation() {
		return rotation;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getScale() {
		return scale;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public void setBitmap(Bitmap newBitmap) {
		this.bitmap = newBitmap;
	}

	public boolean isOrientationChanged() {
		// True for odd quarter turns: 90 gives 1 and 270 gives 3, while 0 and 180 are even.
		// Integer division truncates, so 135 counts as 90.
		return (rotation / 90) % 2 != 0;
	}

	public float getWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public float getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	public float getRotationScaleHeight() {
		return bitmap == null ? 0
				: (isOrientationChanged() ? bitmap.getWidth() * scale
						: bitmap.getHeight() * scale);
	}

	public float getRotationScaleWidth() {
		return bitmap == null ? 0
				: (isOrientationChanged() ? bitmap.getHeight() * scale
						: bitmap.getWidth() * scale);
	}

	public int getRotationOriginalWidth() {
		return bitmap == null ? 0
				: (isOrientationChanged() ? bitmap.getHeight() : bitmap
						.getWidth());
	}

	public int getRotationOriginalHeight() {
		return bitmap == null ? 0
				: (isOrientationChanged() ? bitmap.getWidth() : bitmap
						.getHeight());
	}

	public void recycle() {
		// The reference is dropped after recycling, so a second call does nothing and the sizes
		// read 0.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
