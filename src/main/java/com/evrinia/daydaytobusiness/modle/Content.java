/*
 * Tag style description with every field preset, so a new Content already describes a complete
 * default tag look. copy and toString both walk the full field list.
 */
package com.evrinia.daydaytobusiness.modle;

import com.lidroid.xutils.db.annotation.Table;

@Table(name = "Content")
public class Content {
	public String effect = "http://7xk7jb.com1.z0.glb.clouddn.com/tags/basic_001_effect.png";
	public String image_size = "54,37";
	public String image_left = "http://7xk7jb.com1.z0.glb.clouddn.com/tags/basic_001_left.png";
	public String image_left_highlighted = "http://7xk7jb.com1.z0.glb.clouddn.com/tags/basic_001_left_highlighted.png";
	public String image_right = "http://7xk7jb.com1.z0.glb.clouddn.com/tags/basic_001_right.png";
	public String image_right_highlighted = "http://7xk7jb.com1.z0.glb.clouddn.com/tags/basic_001_right_highlighted.png";
	public String color = "#FFFFFF";
	public String color_highlighted = "#FFFFFF";
	public String playPoint = "5,32";
	public String textInset = "5,28,15,13";
	public String stretchInset = "5,28,15,13";
	public int direction = 0;
	public int highlighted = 0;
	public String placeholder = "请输入标签";
	
	/**
	 * Builds a new Content and assigns each field from this one. Strings are immutable, so later
	 * edits to either object never reach the other. A field added to the class but not assigned
	 * here would keep its initializer default in the copy instead of this object's value.
	 */
	public Content copy(){
		Content context = new Content();
		context.effect = this.effect;
		context.image_size = this.image_size;
		context.image_left = this.image_left;
		context.image_left_highlighted = this.image_left_highlighted;
		context.image_right = this.image_right;
		context.image_right_highlighted = this.image_right_highlighted;
		context.color = this.color;
		context.color_highlighted = this.color_highlighted;
		context.playPoint = this.playPoint;
		context.textInset = this.textInset;
		context.stretchInset = this.stretchInset;
		context.direction = this.direction;
		context.highlighted = this.highlighted;
		context.placeholder = this.placeholder;
		return context;
	}

	/**
	 * Lists every field in declaration order and must be kept in step with new fields, as copy
	 * must.
	 */
	@Override
	public String toString() {
		return "Content [effect=" + effect + ", image_size=" + image_size
				+ ", image_left=" + image_left + ", image_left_highlighted="
				+ image_left_highlighted + ", image_right=" + image_right
				+ ", image_right_highlighted=" + image_right_highlighted
				+ ", color=" + color + ", color_highlighted="
				+ color_highlighted + ", playPoint=" + playPoint
				+ ", textInset=" + textInset + ", stretchInset=" + stretchInset
				+ ", direction=" + direction + ", highlighted=" + highlighted
				+ ", placeholder=" + placeholder + "]";
	}
}
