/*
 * Scrawl brush option pairing a type code, a drawable and a colour. The constructor stores id into
 * mark_id, so equality follows that id.
 */
package com.evrinia.daydaytobusiness.modle;

public class ScrawlResource extends Resource {
	
	public static final int SCRAWL_MOSAIC = 1;//马赛克
	public static final int SCRAWL_COLOR = 2;//色彩
	public static final int SCRAWL_HIGHT = 3;//高光
	
	public int color;//颜色
	public int type;//类型
	public int drawableId;//资源ID
	
	public ScrawlResource(int id, int type, int drawableId, int color) {
		this.mark_id = id;
		this.type = type;
		this.drawableId = drawableId;
		this.color = color;
	}
}
