/*
 * Gson-parsed sticker template content: logo styling, layouts of text fields, quick-input contacts
 * and copy words. SplashActivity moves the words entries to the front of contacts after parsing.
 */
package com.evrinia.daydaytobusiness.modle;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class StickerContent {

	public Logo logo;
	public String effect;
	public ArrayList<Layout> layout;
	public ArrayList<Contacts> contacts; // 新加一个快捷输入的集合，关联到贴纸本身
	public ArrayList<Contacts> words; // 新加一个文案的集合

	public String overlapColor; // 叠加色值

	/**
	 * Prints only logo, not the layouts, contacts or words.
	 */
	@Override
	public String toString() {
		return "StickerContent [logo=" + logo + "]";
	}

	public class Logo {
		public float cornerRadius;
		public float borderWidth;
		public String borderColor;
		/**
		 * The JSON key default is a Java keyword, so SerializedName maps it onto logoDefault.
		 */
		@SerializedName("default")
		public String logoDefault;

		@Override
		public String toString() {
			return "Logo [cornerRadius=" + cornerRadius + ", borderWidth="
					+ borderWidth + ", borderColor=" + borderColor
					+ ", logoDefault=" + logoDefault + "]";
		}
	}

	public class Layout {
		public int num;// 水印模板文字输入栏数目
		public String bgFrame;// 类Frame :"100,100,100,100"
		public String bgImage;// 前景图（粘贴到背景之上）
		public String logoFrame;// logo位置
		/**
		 * Each layout carries its own list of text fields; num is stored separately and is not
		 * derived from texts here.
		 */
		public ArrayList<Texts> texts;
	}

	public class Texts {
		public String frame;// 文本输入栏位置
		public String placeholder;// 默认文本
		public String placeholdertext;
		public int count;// 限制输入文字数目
		public String fontColor;// 字体颜色
		public int fontSize;// 字号大小
		public String fontName;// 字体名称
		public String textAlign;// 对齐方式
		public String shadowColor;// 阴影色值
		public String shadowOffset;// 阴影偏移
		public String logoTextFrame;
		public String logoTextAlign; // left center right
	}

	public class Contacts { // 快捷输入的
		/**
		 * Nothing in this class sets isCheck, so it stays false unless the JSON supplies it.
		 */
		public boolean isCheck;
		public String type;
		public String icon;
		public String placeholder;
		public String placeholdertext;

		@Override
		public String toString() {
			return "Contacts [isCheck=" + isCheck + ", type=" + type + ", icon="
					+ icon + ", placeholder=" + placeholder + ", placeholdertext=" + placeholdertext + "]";
		}

	}

}
