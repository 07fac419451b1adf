package com.evrinia.daydaytobusiness.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws a filled circle of one colour, centred in the view.
 */
public class ColorImageView extends View {

	private Paint paint;
	private int radius;

	/**
	 * @param color  a colour string that Color.parseColor reads, e.g. "#FF3366CC"
	 * @param radius the circle's radius in pixels
	 */
	public ColorImageView(Context context, String color, int radius) {
		super(context);
		this.radius = radius;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor(color));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
	}
}
