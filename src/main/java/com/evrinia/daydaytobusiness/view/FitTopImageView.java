package com.evrinia.daydaytobusiness.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that scales its image to the view's width and aligns it to the top, so a tall
 * image is cut off at the bottom.
 */
public class FitTopImageView extends ImageView {

	public FitTopImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public FitTopImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		updateMatrix();
		return changed;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateMatrix();
	}

	private void updateMatrix() {
		Drawable d = getDrawable();
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		if (d == null || vw <= 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		float scale = (float) vw / d.getIntrinsicWidth();
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		setImageMatrix(matrix);
	}
}
