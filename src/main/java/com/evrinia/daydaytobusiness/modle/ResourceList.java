package com.evrinia.daydaytobusiness.modle;

/**
 * Common response envelope. Subclasses add their own data field.
 */
public class ResourceList {
	public String msg; //响应消息
	public int code; //0：成功，1：失败
	public long timestamp; //响应时间戳
}
