/*
 * Undo record for a text tag: saves a copy of its matrix and its text, and restores both on undo.
 */
package com.evrinia.daydaytobusiness.parts.operation;

import android.graphics.Matrix;

import com.evrinia.daydaytobusiness.parts.Tag;
import com.evrinia.daydaytobusiness.parts.operation.base.BaseEvent;

/**
 * 文字标签操作记录
 */
public class TagOperationEvent extends BaseEvent {
	private Matrix mMatrix;
	private String text;

	public TagOperationEvent(int operationState, Tag objContaner) {
		super(operationState, objContaner);
		// A copy, so later moves of the tag leave this snapshot as it was.
		mMatrix = new Matrix(objContaner.mMatrix);
		text = objContaner.getText();
	}

	@Override
	public void recoverOperationOBJ() {
		eventObj.mMatrix = mMatrix;
		((Tag)eventObj).setText(text);
	}
}
