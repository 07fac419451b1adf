/*
 * Undo record for an arrow: copies both endpoint coordinates when created and puts them back
 * through setPoints on undo.
 */
package com.evrinia.daydaytobusiness.parts.operation;

import com.evrinia.daydaytobusiness.parts.Arrows;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.parts.operation.base.BaseEvent;

public class ArrowsOperationEvent extends BaseEvent
{
	private float[] point1;
	private float[] point2;
	/**
	 * x and y go into new arrays, so later moves of the arrow leave the snapshot unchanged. The
	 * object must be an Arrows, or the cast fails.
	 */
	public ArrowsOperationEvent(int operationState, BaseObj objContaner)
	{
		super(operationState, objContaner);
		point1 = new float[] {
				((Arrows) eventObj).point1.getX(),((Arrows) eventObj).point1.getY()
		};
		point2 = new float[] {
				((Arrows) eventObj).point2.getX(),((Arrows) eventObj).point2.getY()
		};
		
	}
	@Override
	public void recoverOperationOBJ()
	{
		((Arrows) eventObj).setPoints(point1, point2);
	}

}
