/*
 * Stand-in for com.brucetoo.activityanimation.widget.PhotoView (the activity-animation library,
 * not served by any registry), written for this app: an ImageView that, once touchEnable(true) is
 * called, zooms its picture with a two-finger pinch (1x to 3x). Back at 1x it shows the picture
 * with its own scale type again. One-finger touches (taps, clicks) act as on any ImageView.
 */
package com.brucetoo.activityanimation.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	private static final float MAX_SCALE = 3f;

	private ScaleGestureDetector scaleDetector;
	private boolean touchEnabled;
	private boolean pinching;
	private float scale = 1f;
	private final Matrix zoomMatrix = new Matrix();
	/** The scale type set on the view, restored when the zoom returns to 1x. */
	private ScaleType fitType;

	public PhotoView(Context context) {
		super(context);
		init(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void touchEnable(boolean enable) {
		touchEnabled = enable;
		if (!enable) {
			resetZoom();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchEnabled) {
			scaleDetector.onTouchEvent(event);
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_POINTER_DOWN && !pinching) {
				// A second finger starts a pinch: the pager keeps out and no click follows.
				pinching = true;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (pinching) {
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					pinching = false;
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		if (target == scale) {
			return;
		}
		if (target == 1f) {
			resetZoom();
			return;
		}
		if (fitType == null) {
			fitType = getScaleType();
			zoomMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		zoomMatrix.postScale(target / scale, target / scale, focusX, focusY);
		scale = target;
		setImageMatrix(zoomMatrix);
	}

	private void resetZoom() {
		scale = 1f;
		if (fitType != null) {
			setScaleType(fitType);
			fitType = null;
		}
	}
}
