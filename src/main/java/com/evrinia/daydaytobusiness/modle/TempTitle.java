/*
 * One filter option: numeric id, display value and an extra string, read through getters.
 */
package com.evrinia.daydaytobusiness.modle;

/**
 * 模板市场的筛选项（功能、风格、颜色）
 */
public class TempTitle {
	private int id;
	private String value;
	private String extra;	//颜色值 #RRGGBBAA

	public int getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public String getExtra() {
		return extra;
	}
}
