/*
 * Undo record for a scrawl: copies its point list when created and hands that copy back through
 * setPoints on undo.
 */
package com.evrinia.daydaytobusiness.parts.operation;

import com.evrinia.daydaytobusiness.parts.ScrawlColor;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.parts.operation.base.BaseEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 涂鸦的操作
 */
public class ScrawlOperationEvent extends BaseEvent
{

	private List<float[]> points = new ArrayList<float[]>();
	public ScrawlOperationEvent(int operationState, BaseObj objContaner)
	{
		super(operationState, objContaner);
		int len = ((ScrawlColor) eventObj).points.size();
		// Only the first two values of each point are copied, into fresh arrays, so later drawing
		// on the scrawl leaves the snapshot unchanged.
		for (int i = 0; i < len; i++)
		{
			float[] pointSource = ((ScrawlColor) eventObj).points.get(i);
			float[] temp = new float[] {pointSource[0], pointSource[1]};
			points.add(temp);
		}
	}

	@Override
	public void recoverOperationOBJ()
	{
		((ScrawlColor) eventObj).setPoints(points);
	}

}
