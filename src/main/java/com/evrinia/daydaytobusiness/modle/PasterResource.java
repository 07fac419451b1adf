/*
 * Adds effect, detail and thumbnail image fields to LocalMarkResource; the xUtils Table annotation
 * maps it to the PasterResource table.
 */
package com.evrinia.daydaytobusiness.modle;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 贴图
 */
@Table(name = "PasterResource")
public class PasterResource extends LocalMarkResource {
	public String effect;	//贴图效果图
	public String detail;	//贴图详图
	public String thumb;	//缩略图

	public String getEffect() {
		return effect;
	}

	public String getDetail() {
		return detail;
	}

	public String getThumb() {
		return thumb;
	}
}
