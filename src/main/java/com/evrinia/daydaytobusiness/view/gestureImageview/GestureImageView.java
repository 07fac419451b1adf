package com.evrinia.daydaytobusiness.view.gestureImageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView for looking at one picture: it starts fitted and centred, can be pinched from the
 * fitted size up to four times that, dragged and flung while larger than the view, and double
 * tapped to switch between fitted and double size. Touches are read by its
 * GestureImageViewTouchListener; a single tap goes to the OnSingClickListener.
 */
public class GestureImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private GestureImageViewTouchListener touchListener;
	private Matrix drawMatrix = new Matrix();
	private float fitScale = 1f;
	private float scale = 1f;
	private float x;
	private float y;

	private Animation animation;
	private long lastFrameTime;
	private Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			if (animation == null) {
				return;
			}
			long now = SystemClock.uptimeMillis();
			boolean running = animation.update(GestureImageView.this, now - lastFrameTime);
			lastFrameTime = now;
			if (running) {
				postOnAnimation(this);
			} else {
				animation = null;
			}
		}
	};

	public GestureImageView(Context context) {
		super(context);
		init();
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setScaleType(ScaleType.MATRIX);
		touchListener = new GestureImageViewTouchListener(this);
		setOnTouchListener(touchListener);
	}

	public void setOnSingClickListener(GestureImageViewTouchListener.OnSingClickListener listener) {
		touchListener.setOnSingClickListener(listener);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		reset();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		if (changed) {
			reset();
		}
		return changed;
	}

	/**
	 * Fits the whole image in the view and centres it.
	 */
	private void reset() {
		stopAnimation();
		Drawable d = getDrawable();
		int vw = getWidth();
		int vh = getHeight();
		if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		fitScale = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
		scale = fitScale;
		x = 0;
		y = 0;
		clampPosition();
		applyMatrix();
	}

	/**
	 * Scales by factor about the view point (focusX, focusY), kept between the fitted size and
	 * four times it.
	 */
	public void zoomBy(float factor, float focusX, float focusY) {
		if (getDrawable() == null) {
			return;
		}
		float newScale = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * factor));
		float real = newScale / scale;
		x = focusX - (focusX - x) * real;
		y = focusY - (focusY - y) * real;
		scale = newScale;
		clampPosition();
		applyMatrix();
	}

	/**
	 * Double tap: back to the fitted size when zoomed in, otherwise double size about the tap.
	 */
	public void toggleZoom(float focusX, float focusY) {
		if (scale > fitScale * 1.01f) {
			reset();
		} else {
			zoomBy(2f, focusX, focusY);
		}
	}

	/**
	 * Moves the image; it cannot leave a gap at an edge while it is larger than the view.
	 */
	public void moveBy(float dx, float dy) {
		if (getDrawable() == null) {
			return;
		}
		x += dx;
		y += dy;
		clampPosition();
		applyMatrix();
	}

	private void clampPosition() {
		Drawable d = getDrawable();
		float iw = d.getIntrinsicWidth() * scale;
		float ih = d.getIntrinsicHeight() * scale;
		int vw = getWidth();
		int vh = getHeight();
		if (iw <= vw) {
			x = (vw - iw) / 2f;
		} else {
			x = Math.max(vw - iw, Math.min(0, x));
		}
		if (ih <= vh) {
			y = (vh - ih) / 2f;
		} else {
			y = Math.max(vh - ih, Math.min(0, y));
		}
	}

	private void applyMatrix() {
		drawMatrix.reset();
		drawMatrix.setScale(scale, scale);
		drawMatrix.postTranslate(x, y);
		setImageMatrix(drawMatrix);
		invalidate();
	}

	/**
	 * Runs the animation once per frame, with the milliseconds since the previous frame, until
	 * it returns false.
	 */
	public void animationStart(Animation animation) {
		stopAnimation();
		this.animation = animation;
		lastFrameTime = SystemClock.uptimeMillis();
		postOnAnimation(animationStep);
	}

	public void stopAnimation() {
		animation = null;
		removeCallbacks(animationStep);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}
}
