/*
 * Base for undo records: holds the edited object and its operation code, and recoverEvent
 * dispatches on that code.
 */
package com.evrinia.daydaytobusiness.parts.operation.base;

import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.parts.operation.RecordManager;

public abstract class BaseEvent {

	protected BaseObj eventObj;

	protected int operationState;

	public BaseEvent(int operationState, BaseObj objContaner) {
		this.eventObj = objContaner;
		this.operationState = operationState;
	}

	public BaseObj getEventHandler() {
		return eventObj;
	}

	public void recoverEvent() {
		// Undoing an add clears the object, and undoing a delete hands it back to the parent view.
		// An edit is reverted from the subclass snapshot. Unknown codes do nothing.
		switch (operationState) {
		case RecordManager.ADD_NEW_OBJ:
			recoverAddNewOBJ();
			break;
		case RecordManager.OPERATION:
			recoverOperationOBJ();
			break;
		case RecordManager.DELETE_OBJ:
			recoverDeleteOBJ();
			break;

		default:
			break;
		}
	}

	/**
	 * 恢复新添加的贴图状态
	 */
	public void recoverAddNewOBJ() {
		eventObj.clear();
	}

	public void recoverDeleteOBJ() {
		eventObj.getParenView().recycleDelectObjet(eventObj);

	}

	public abstract void recoverOperationOBJ();
}
