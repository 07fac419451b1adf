/*
 * Event that carries a BaseObj, a Matrix and a MotionEvent alongside its action string. Callers
 * set these through the setters before posting it, and readers get back whatever was last set.
 */
package com.evrinia.daydaytobusiness.event;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.evrinia.daydaytobusiness.parts.base.BaseObj;

public class ImageProceViewEvent extends BaseEvent {

	public ImageProceViewEvent(String action) {
		super(action);
	}

	private BaseObj mObj;
	private Matrix mMatrix;
	private MotionEvent mMotionEvent;

	public BaseObj getObj() {
		return mObj;
	}

	public void setObj(BaseObj obj) {
		this.mObj = obj;
	}

	public Matrix getMatrix() {
		return mMatrix;
	}

	public void setMatrix(Matrix matrix) {
		this.mMatrix = matrix;
	}

	public MotionEvent getMotionEvent() {
		return mMotionEvent;
	}

	public void setMotionEvent(MotionEvent motionEvent) {
		this.mMotionEvent = motionEvent;
	}
}
