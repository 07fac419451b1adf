/*
 * An immutable event whose only state is the action string set at construction.
 */
package com.evrinia.daydaytobusiness.event;

/**
 * EventBus 事件基类，msg 标明事件的动作
 */
public class BaseEvent {

	private String msg;

	public BaseEvent(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
