/*
 * Undo stack for edits on image objects. recordOperation wraps the object in a type-specific event
 * that snapshots its state at that moment. backRecord pops the newest event and restores from it.
 */
package com.evrinia.daydaytobusiness.parts.operation;

import com.evrinia.daydaytobusiness.parts.Arrows;
import com.evrinia.daydaytobusiness.parts.ScrawlColor;
import com.evrinia.daydaytobusiness.parts.Sticker;
import com.evrinia.daydaytobusiness.parts.Tag;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.parts.operation.base.BaseEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作管理类
 */
public class RecordManager
{
	/**
	 * Operation codes kept in each event; BaseEvent.recoverEvent chooses how to undo by these
	 * values.
	 */
	public static final int ADD_NEW_OBJ = 1;
	public static final int OPERATION = 2;
	public static final int DELETE_OBJ = 3;
	private List<BaseEvent> recordList = new ArrayList<BaseEvent>();

	public int getCount()
	{
		return recordList.size();
	}

	public void recordOperation(int operationState, BaseObj objContaner)
	{
		// Objects of any other type are not recorded at all, so undo skips them.
		if (objContaner instanceof Tag)
		{
			recordList.add(new TagOperationEvent(operationState,
					(Tag) objContaner));
		} else if (objContaner instanceof Sticker)
		{
			recordList.add(new StickerOperationEvent(operationState,
					(Sticker) objContaner));
		} else if (objContaner instanceof ScrawlColor)
		{
			recordList.add(new ScrawlOperationEvent(operationState,
					(ScrawlColor) objContaner));
		} else if (objContaner instanceof Arrows)
		{
			recordList.add(new ArrowsOperationEvent(operationState,
					(Arrows) objContaner));
		}

	}

	public void backRecord()
	{
		// An empty stack is ignored. Otherwise undo runs last-in, first-out, and the event is
		// removed before recovery so it can't be applied twice.
		if (recordList.size() > 0)
		{
			int pos = recordList.size() - 1;
			BaseEvent operationEvent = recordList.remove(pos);
			operationEvent.recoverEvent();
		}
	}
}
