/*
 * Feeds each touch to a pinch detector and then to a gesture detector, and turns their callbacks
 * into calls on the GestureImageView. Pinch calls zoomBy. Drag calls moveBy. A fling starts a
 * FlingAnimation whose per-frame moves go through moveBy. A double tap calls toggleZoom. Pans and
 * flings are ignored while a pinch is in progress, so two-finger gestures only zoom.
 */
package com.evrinia.daydaytobusiness.view.gestureImageview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Reads the touches on a GestureImageView: pinch zooms, drag moves, fling keeps moving with a
 * FlingAnimation, double tap toggles the zoom, and a confirmed single tap goes to the
 * OnSingClickListener.
 */
public class GestureImageViewTouchListener implements View.OnTouchListener {

	public interface OnSingClickListener {
		void onSingClick();
	}

	private final GestureImageView image;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private OnSingClickListener onSingClickListener;

	public GestureImageViewTouchListener(GestureImageView view) {
		this.image = view;
		scaleDetector = new ScaleGestureDetector(view.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						image.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any running fling, so the finger takes hold of the image where
				// it is.
				image.stopAnimation();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Two-finger pinches also produce scroll events; skipping them keeps the image
				// from sliding while it zooms.
				if (!scaleDetector.isInProgress()) {
					// distanceX and distanceY are the previous position minus the current one, so
					// they are negated. A finger moving 10px right gives distanceX -10 and
					// moveBy(10).
					image.moveBy(-distanceX, -distanceY);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (scaleDetector.isInProgress()) {
					return false;
				}
				FlingAnimation fling = new FlingAnimation();
				fling.setVelocityX(velocityX);
				fling.setVelocityY(velocityY);
				fling.setListener(new FlingAnimationListener() {
					@Override
					public void onMove(float dx, float dy) {
						image.moveBy(dx, dy);
					}

					@Override
					public void onComplete() {
					}
				});
				image.animationStart(fling);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				image.toggleZoom(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (onSingClickListener != null) {
					onSingClickListener.onSingClick();
				}
				return true;
			}
		});
	}

	public void setOnSingClickListener(OnSingClickListener listener) {
		this.onSingClickListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The scale detector reads the event first, so isInProgress already reflects this event
		// when the gesture callbacks check it.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Consumes every event, so the view keeps receiving the rest of each gesture after the
		// down.
		return true;
	}
}
