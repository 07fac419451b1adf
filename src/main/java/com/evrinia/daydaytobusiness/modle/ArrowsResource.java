/*
 * Default arrow resource whose constructor fills a nested Content with preset image links, sizes,
 * a colour and head and tail regions, all held as strings.
 */
package com.evrinia.daydaytobusiness.modle;

public class ArrowsResource extends Resource {
	public Content content;

	public ArrowsResource() {
		this.content = new Content();
		this.content.effect = "http://7xk7jb.com1.z0.glb.clouddn.com/arrows/basic_001_effect1.png";
		this.content.minSize = "52,16";
		this.content.size = "93,29";
		this.content.color = "#E5FF0000";
		this.content.overlap = "http://7xk7jb.com1.z0.glb.clouddn.com/arrows/basic_001_head3.png";
		this.content.head = "55,0,38,29";
		this.content.tail = "0,9,61,11";
	}
	
	public class Content {
		public String effect;
		public String minSize;
		public String size;
		public String color;
		public String overlap;
		public String head;
		public String tail;
	}
}
