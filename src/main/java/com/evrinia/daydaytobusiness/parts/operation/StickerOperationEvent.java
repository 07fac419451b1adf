/*
 * Undo record for a sticker: keeps a copy of its matrix and assigns it back to the object on undo.
 */
package com.evrinia.daydaytobusiness.parts.operation;

import android.graphics.Matrix;

import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.parts.operation.base.BaseEvent;

/**
 * Sticker 贴图的操作记录
 */
public class StickerOperationEvent extends BaseEvent
{
	private Matrix mMatrix;
	public StickerOperationEvent(int operationState, BaseObj objContaner)
	{
		super(operationState, objContaner);
		// Copied so that later transforms of the sticker don't alter the snapshot.
		mMatrix = new Matrix(objContaner.mMatrix);
	}
	@Override
	public void recoverOperationOBJ()
	{
		eventObj.mMatrix = mMatrix;
	}
}
