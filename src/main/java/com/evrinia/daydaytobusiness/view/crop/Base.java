/*
 * Contract for layers that CropImageView draws in order and sends touches to.
 */
package com.evrinia.daydaytobusiness.view.crop;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface Base {
	void postInvalidate();

	boolean isTouch(float x, float y);

	void onDraw(Canvas canvas);

	boolean onTouchEvent(MotionEvent event);

}
