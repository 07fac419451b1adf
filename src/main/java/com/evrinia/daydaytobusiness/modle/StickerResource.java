/*
 * Watermark sticker whose constructor always yields a usable default: the nested Content holds a
 * background image link, an image size and two preset text fields.
 */
package com.evrinia.daydaytobusiness.modle;

import java.util.ArrayList;
import java.util.List;

public class StickerResource extends Resource {
	public Content content;

	public StickerResource() {
		this.content = new Content();
	}

	public class Content {
		public String background;
		public String imageSize;
		public List<Text> texts;

		/**
		 * Builds the two default text fields in order: a shop-name prompt with count 12 at font
		 * size 26, then a WeChat-ID prompt with count 14 at size 16. Both share the same colour,
		 * font, alignment and shadow.
		 */
		public Content() {
			this.background = "http://7xk7jb.com1.z0.glb.clouddn.com/waters/water_001_background.png";
			this.imageSize = "200,200";
			this.texts = new ArrayList<StickerResource.Text>();
			// Text is an inner class of StickerResource; it can be created here because Content is
			// itself an inner class with an enclosing StickerResource.
			Text text = new Text();
			text.frame = "0,96,200,32";
			text.placeholder = "请输入店铺名称";
			text.count = 12;
			text.fontColor = "#FFCF11B2";
			text.fontSize = 26;
			text.fontName = "楷体";
			text.textAlign = "center";
			text.shadowColor = "#0000007A";
			text.shadowOffset = "0,0.5";
			this.texts.add(text);
			text = new Text();
			text.frame = "0,130,200,20";
			text.placeholder = "请输入微信号";
			text.count = 14;
			text.fontColor = "#FFCF11B2";
			text.fontSize = 16;
			text.fontName = "楷体";
			text.textAlign = "center";
			text.shadowColor = "#0000007A";
			text.shadowOffset = "0,0.5";
			this.texts.add(text);
		}
	}

	public class Text {
		public String frame;
		public String placeholder;
		public int count;
		public String fontColor;
		public int fontSize;
		public String fontName;
		public String textAlign;
		public String shadowColor;
		public String shadowOffset;
	}
}
