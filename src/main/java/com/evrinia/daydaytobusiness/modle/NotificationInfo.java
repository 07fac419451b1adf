/*
 * Holds a pushed message's type, id, redirect URL, title and body; there are getters but no
 * setters or constructor arguments.
 */
package com.evrinia.daydaytobusiness.modle;

/**
 * 推送消息
 */
public class NotificationInfo {
	private String type;
	private int msg_id;
	private String redirect_url;
	private String title;
	private String body;

	public String getType() {
		return type;
	}

	public int getMsg_id() {
		return msg_id;
	}

	public String getRedirect_url() {
		return redirect_url;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}
}
