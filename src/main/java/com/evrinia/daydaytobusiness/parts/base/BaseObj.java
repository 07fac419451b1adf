/*
 * Abstract base for a drawable, touchable object on an ImageProceView. Subclasses supply drawing,
 * touch handling, hit testing, clearing and export. onDraw always calls upDate before draw. The
 * parent view is the shared hub: edits go to it for undo, and redraws are asked of it for just the
 * object's content rectangle. Subclasses can also announce the object and its matrix on the
 * default EventBus.
 */
package com.evrinia.daydaytobusiness.parts.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.evrinia.daydaytobusiness.event.ImageProceViewEvent;
import com.evrinia.daydaytobusiness.view.ImageProceView;

import de.greenrobot.event.EventBus;

public abstract class BaseObj {
	/**
	 * Returned by getState; this class only starts it at 0 and never changes it.
	 */
	protected int state = 0;
	// 可编辑的flag
	protected boolean isFocus;
	public Matrix mMatrix;
	public RectF mContentRect;

	protected RectF mOriginContentRect;
	protected float[] mPoints;
	protected Bitmap mBitmap;
	protected float MAX_SCALE_SIZE = 8.0f;
	protected float MIN_SCALE_SIZE = 0.2f;

	private int mCode;
	private int proce_type = 8;

	protected Paint mPaint;
	protected Paint mBorderPaint;

	protected float[] mOriginPoints;
	
	protected ImageProceView parentView;

	/**
	 * When false, recordOperation drops the edit, so a change can be applied without adding an
	 * undo entry.
	 */
	protected boolean isRecord = true;
	/**
	 * 记录操作状态
	 */
	public void recordOperation(int operationState) {
		// The call goes to parentView with no null check, so a parent must be set whenever
		// recording is on.
		if (isRecord) {
			parentView.recordOperation(operationState, this);
		}
	}

	public abstract void draw(Canvas c);

	public abstract boolean onTouchEvent(MotionEvent event);

	public abstract void upDate();

	public abstract void clear();

	public abstract void notifyUpdate(float rotate);

	public abstract boolean isInRect(float x, float y);

	public abstract void exportImage(Canvas canvas);
	
	public void onDraw(Canvas canvas) {
		// upDate runs first so draw paints state refreshed in the same frame.
		upDate();
		draw(canvas);
	}

	public int getCode() {
		return mCode;
	}

	public void setCode(int mCode) {
		this.mCode = mCode;
	}

	public int getProceType() {
		return proce_type;
	}

	public void setProceType(int proce_type) {
		this.proce_type = proce_type;
	}

	public float[] getPoints() {
		return mPoints;
	}

	public Matrix getMatrix() {
		return mMatrix;
	}

	public void setMatrix(Matrix mMatrix) {
		this.mMatrix = mMatrix;
	}

	public boolean hasFocus() {
		return isFocus;
	}

	public void setFocus(boolean isFocus) {
		this.isFocus = isFocus;
	}

	public int getState() {
		return state;
	}

	public ImageProceView getParenView() {
		return parentView;
	}

	public void postInvalidate() {
		// Pads the dirty region by 10 pixels on each side so pixels just outside the rectangle are
		// repainted too. For example, rect (20.7, 30, 100, 80) invalidates (10, 20, 110, 90),
		// since the int casts truncate toward zero.
		int offset = 10;
		// Does nothing until the object has both a parent and a content rectangle.
		if (parentView != null && mContentRect != null) {
			parentView.postInvalidate((int) mContentRect.left - offset,
					(int) mContentRect.top - offset,
					(int) mContentRect.right + offset,
					(int) mContentRect.bottom + offset);
		}
	}

	public RectF getContentRect() {
		return mContentRect;
	}

	public void setContentRect(RectF cntentRect) {
		this.mContentRect = cntentRect;
	}

	public float getWidth() {
		// abs keeps the size positive even if the rectangle's edges are swapped; mContentRect must
		// not be null here.
		return Math.abs(mContentRect.right - mContentRect.left);
	}

	public float getHeight() {
		return Math.abs(mContentRect.bottom - mContentRect.top);
	}

	public void postImageProceViewEvent() {
		// Subscribers on the default bus receive the "touch_up" tag, this object and its current
		// matrix instance.
		ImageProceViewEvent event = new ImageProceViewEvent("touch_up");
		event.setObj(this);
		event.setMatrix(mMatrix);
		EventBus.getDefault().post(event);
	}
}
