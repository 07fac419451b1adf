/*
 * Draws a template's background, a solid color and/or a bitmap, scaled uniformly so its width
 * fills the parent view, and scrolls it vertically by dragging or flinging. Its size is kept in
 * template units in mContentRect. mMatrix holds the scale plus the vertical offset and maps that
 * rect into mContentRectByMatrix, which is used for drawing and hit tests. Every change to the
 * matrix goes through updataByMatrix, which also hands the matrix to the parent view.
 */
package com.evrinia.daydaytobusiness.templateedit;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.evrinia.daydaytobusiness.BitmapHelp;
import com.evrinia.daydaytobusiness.templateedit.base.TemElement;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.TemplateEditView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

public class TemBackground extends TemElement {

	private Bitmap backgroundImage;
	private String backgroundColor;
	private Rect mOriginalImageRect;
	/**
	 * mContentRect is the background in template units and mContentRectByMatrix is that rect after
	 * mMatrix, on screen; mOriginalImageRect spans the full source bitmap, so drawBitmap stretches
	 * the whole image over the content rect.
	 */
	private RectF mContentRect, mContentRectByMatrix = new RectF();

	public int mWidth;
	public int mHeight;
	/**
	 * Only index 1 is used: the vertical screen offset of the top edge, 0 at rest and negative
	 * once scrolled up, kept in step with the translation inside mMatrix.
	 */
	private float[] leftTop = new float[2];
	public float scale;
	private GestureDetector mGestureDetector;

	/**
	 * Finger position of the previous drag step; 0 in x marks that no drag is active, and
	 * ACTION_UP sets it back to that.
	 */
	private float[] lastPoint = new float[2];

	public TemBackground(TemplateEditView parentView, int width, int height, Bitmap image, String backgroundColor) {
		super(parentView, 0, 0, null);
		this.backgroundImage = image;
		this.backgroundColor = backgroundColor;
		this.mWidth = width;
		this.mHeight = height;
		// The gesture detector is built later on the parent's handler, so until that runnable runs
		// onTouchEvent skips it and only the plain drag works.
		parentView.getHandler().post(new Runnable() {

			@Override
			public void run() {
				mGestureDetector = new GestureDetector(TemBackground.this.parentView.getContext(), new GestureDetectorListen());
			}

		});
		init();
	}

	public TemBackground(TemplateEditView parentView, int width, int height, String backgroundUri, String backgroundColor) {
		super(parentView, 0, 0, null);
		this.backgroundColor = backgroundColor;
		this.mWidth = width;
		this.mHeight = height;
		if (StringUtil.isEmpty(backgroundUri)) {
			init();
		} else {
			BitmapUtils bitmapUtils = BitmapHelp.getBitmapUtils(parentView.getContext());
			// Until the load callback fires, mMatrix and mContentRect stay unset and
			// mContentRectByMatrix is still empty.
			bitmapUtils.display(parentView.getRootView(), backgroundUri, new BitmapLoadCallBack<View>() {

				@Override
				public void onLoadFailed(View container, String uri, Drawable drawable) {
					init();
					postInvalidate();
				}

				@Override
				public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
					// With a URI, init and the matrix wait for the image load. If the load fails,
					// init runs without an image.
					backgroundImage = bitmap;
					init();
					postInvalidate();
				}
			});

		}
	}

	private void init() {
		if (backgroundImage != null) {
			mOriginalImageRect = new Rect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
		}
		if (!StringUtil.isEmpty(backgroundColor)) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.parseColor(Util.AlphaTohead(backgroundColor)));
		}
		mContentRect = new RectF(0, 0, mWidth, mHeight);
		// Fits the template width to the parent: for example, a parent 720 wide and a template
		// 1080 by 1920 give a scale of 0.667 and an on-screen height of 1280.
		scale = (float) parentView.mWidth / (float) mWidth;
		mMatrix = new Matrix();
		// A fresh matrix holds only the scale; scrolling later adds vertical translations to it.
		mMatrix.postScale(scale, scale);
		updataByMatrix(mMatrix);
	}

	@Override
	public void setWH(float dW, float dH) {
		// Resizing keeps the scale, so a width change only widens the rect, while a height change
		// moves the bottom edge.
		mWidth += dW;
		mHeight += dH;
		mContentRect.set(0, 0, mWidth, mHeight);
		// When the height shrinks, the offset is re-clamped. A still-taller background whose
		// bottom now sits above the parent's bottom is shifted down to meet it: a parent of 1000,
		// a new height of 1100 and an offset of -300 give a shift of 200. A background now shorter
		// than the parent is shifted back by the offset's magnitude.
		if (dH < 0) {
			float instanceY = 0;
			if (getBackgroundHeight() > parentView.mHeight && leftTop[1] + getBackgroundHeight() < parentView.mHeight) {
				instanceY = parentView.mHeight - leftTop[1] - getBackgroundHeight();
			} else if (getBackgroundHeight() < parentView.mHeight && leftTop[1] != 0) {
				instanceY = Math.abs(leftTop[1]);
			}
			leftTop[1] += instanceY;
			mMatrix.postTranslate(0, instanceY);
		}
		updataByMatrix(mMatrix);
	}

	public float getBackgroundHeight() {
		return mHeight * scale;
	}

	public float getBackgroundWidth() {
		return mWidth * scale;
	}

	public float getBackgroundScale() {
		return scale;
	}

	@Override
	public void updata() {

	}

	@Override
	public void draw(Canvas canvas) {
		if (!StringUtil.isEmpty(backgroundColor)) {
			// The color fill is drawn first so that a bitmap, if present, lies over it.
			canvas.drawRect(mContentRectByMatrix, paint);
		}
		if (backgroundImage != null) {
			canvas.drawBitmap(backgroundImage, mOriginalImageRect, mContentRectByMatrix, paint);
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Both handlers see every event: the detector for flings, the switch below for direct
		// drags.
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastPoint[0] = x;
			lastPoint[1] = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastPoint[0] == 0) {
				lastPoint[0] = x;
				lastPoint[1] = y;
			}
			float instanceY = y - lastPoint[1];
			// lastPoint only moves when a step was applied, so moves under the threshold add up
			// until the total passes 2 pixels.
			boolean result = Scroll(instanceY);
			if (result) {
				lastPoint[0] = x;
				lastPoint[1] = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			lastPoint[0] = 0;
			lastPoint[1] = 0;
			break;

		default:
			break;
		}

	}

	/**
	 * Moves the background vertically by y screen pixels and returns whether it moved. Moves of 2
	 * pixels or less are ignored, and the move is clamped so the top never goes below 0 and the
	 * bottom never rises above the parent's bottom; for example, with an offset of -50 a drag of
	 * +80 is cut to +50, bringing the top to 0.
	 */
	public boolean Scroll(float y) {
		if (Math.abs(y) > 2 && canScroll(y)) {
			if (y > 0 && leftTop[1] + y > 0) {
				y = -leftTop[1];
			} else if (leftTop[1] + getBackgroundHeight() + y < parentView.mHeight) {
				y = parentView.mHeight - leftTop[1] - getBackgroundHeight();
			}
			leftTop[1] += y;
			mMatrix.postTranslate(0, y);
			updataByMatrix(mMatrix);
			return true;
		}
		return false;
	}

	private boolean canScroll(float y) {
		// Allowed when pulling up while the bottom is still below the parent's bottom, or in
		// either direction once the top is above 0.
		return (y < 0 && (leftTop[1] + getBackgroundHeight() > parentView.mHeight)) || (leftTop[1] < 0);
	}

	ValueAnimator valueAnimator;

	@SuppressLint("NewApi")
	private void startAnimation(float velocityY) {
		if (valueAnimator != null) {
			valueAnimator.cancel();
			valueAnimator = null;
		}
		valueAnimator = new ValueAnimator();
		valueAnimator.setDuration(700);
		Interpolator interpolator = new AccelerateDecelerateInterpolator();
		valueAnimator.setInterpolator(interpolator);
		PropertyValuesHolder velocityYHolder = PropertyValuesHolder.ofFloat("velocityY", velocityY, 0);
		valueAnimator.setValues(velocityYHolder);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			long lastTime = System.currentTimeMillis();

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float currentVelocity = (float) (animation.getAnimatedValue("velocityY"));
				long currentT = System.currentTimeMillis();
				long dT = currentT - lastTime;
				float yd = dT * currentVelocity / 1000f;
				lastTime = currentT;
				Scroll(yd);
			}
		});
		valueAnimator.start();
	}

	@SuppressLint("NewApi")
	class GestureDetectorListen extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops a running fling.
			if (valueAnimator != null) {
				valueAnimator.cancel();
				valueAnimator = null;
			}
			return super.onDown(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startAnimation(velocityY);
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	@Override
	public void onNotify(Matrix matrix) {
	}

	@Override
	public void updataByMatrix(Matrix matrix) {
		matrix.mapRect(mContentRectByMatrix, mContentRect);
		// The parent is sent mMatrix rather than the argument; every caller in this class passes
		// mMatrix.
		parentView.notifyElement(mMatrix);
	}

	@Override
	public void clear() {
		if (backgroundImage != null) {
			// The reference is cleared after recycling, so draw and exportImage skip the image
			// instead of using the recycled bitmap.
			backgroundImage.recycle();
			backgroundImage = null;
		}
	}

	@Override
	public void setFocus(boolean isFocus) {

	}

	@Override
	public boolean isTouch(float x, float y) {
		// Hit testing uses the on-screen rect, so it follows the current scale and scroll.
		return mContentRectByMatrix.contains(x, y);
	}

	@Override
	public void exportImage(Canvas canvas) {
		if (!StringUtil.isEmpty(backgroundColor)) {
			canvas.drawRect(mContentRect, paint);
		}
		if (backgroundImage != null) {
			canvas.drawBitmap(backgroundImage, mOriginalImageRect, mContentRect, paint);
		}

	}

}
