/*
 * Event that carries only its action string.
 */
package com.evrinia.daydaytobusiness.event;

/**
 * 登录
 */
public class LoginEvent extends BaseEvent {

	public LoginEvent(String action) {
		super(action);
	}

}
