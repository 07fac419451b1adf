/*
 * One article content block held in public fields, with text, picture, template id, credit and a
 * settable favourite flag.
 */
package com.evrinia.daydaytobusiness.modle;

/**
 * 文章内容块，type 为 0 时是文字，否则是图片
 */
public class PgcContent {
	public int type;
	public String text;
	public String picture;
	public int material_id;	//图片对应的模板
	public int credit;
	public boolean is_favorite;

	public void setIs_favorite(boolean is_favorite) {
		this.is_favorite = is_favorite;
	}
}
