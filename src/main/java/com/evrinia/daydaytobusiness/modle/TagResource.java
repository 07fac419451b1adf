/*
 * Tag image resource stored in the TagResource table. It extends LocalMarkResource with style
 * fields mirroring Content's, each preset to a default.
 */
package com.evrinia.daydaytobusiness.modle;

import com.lidroid.xutils.db.annotation.Table;

@Table(name = "TagResource")
public class TagResource extends LocalMarkResource {
	public String effect = "http://7xk7jb.com1.z0.glb.clouddn.com/tags/basic_001_effect.png";
	public String image_size = "54,37";
	public String image_left = "http://7xk7jb.com1.z0.glb.clouddn.com/tags/basic_001_left.png";
	public String image_left_highlighted = "http://7xk7jb.com1.z0.glb.clouddn.com/tags/basic_001_left_highlighted.png";
	public String image_right = "http://7xk7jb.com1.z0.glb.clouddn.com/tags/basic_001_right.png";
	public String image_right_highlighted = "http://7xk7jb.com1.z0.glb.clouddn.com/tags/basic_001_right_highlighted.png";
	public String color = "#FFFFFF";
	public String color_highlighted = "#FFFFFF";
	public String playPoint = "请输入标签";
	public String textInset = "";
	public String stretchInset = "";
	public int direction;
	public int highlighted;
	public String thumb;
	public String placeholder = "";
	
	
	/**
	 * Leaves type at 0 and drawableId at -1, as set by LocalMarkResource.
	 */
	public TagResource() {
	}

	// 标签类型固定为 8，忽略传入的 type
	public TagResource(int drawable, int type) {
		super(drawable, 8);
	}

	/**
	 * The path variant records the same fixed type as the drawable one, with drawableId left at
	 * -1.
	 */
	public TagResource(String path, int type) {
		super(path, 8);
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

}
