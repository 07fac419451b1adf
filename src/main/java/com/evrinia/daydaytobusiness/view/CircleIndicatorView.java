/*
 * Draws count dots in one horizontal row, each of radius 3dp and placed in a slot four radii wide,
 * with the selected index opaque white and the others half-transparent white. setCircleCount
 * changes the measured width and so asks for a new layout, while a new selection only needs a
 * redraw.
 */
package com.evrinia.daydaytobusiness.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of small dots, one per page, with the selected one drawn opaque.
 */
public class CircleIndicatorView extends View {

	private int count;
	private int selected;
	private float radius;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleIndicatorView(Context context) {
		this(context, null);
	}

	public CircleIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 3 * getResources().getDisplayMetrics().density;
	}

	public void setCircleCount(int count) {
		this.count = count;
		// A selection that no longer exists after the count shrinks falls back to the first dot.
		if (selected >= count) {
			selected = 0;
		}
		requestLayout();
		invalidate();
	}

	public void setCircleSelectedPosition(int position) {
		selected = position;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// At density 2 the radius is 6, so five dots need 5 × 24 = 120 px plus the padding.
		int w = (int) (count * radius * 4) + getPaddingLeft() + getPaddingRight();
		int h = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (count <= 0) {
			return;
		}
		float step = radius * 4;
		// Centres the row of slots in the full width, then moves half a slot in; for width 200,
		// step 12 and count 5 this gives (200 − 60) / 2 + 6 = 76.
		float startX = (getWidth() - step * count) / 2f + step / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == selected ? 0xFFFFFFFF : 0x80FFFFFF);
			canvas.drawCircle(startX + i * step, cy, radius, paint);
		}
	}
}
