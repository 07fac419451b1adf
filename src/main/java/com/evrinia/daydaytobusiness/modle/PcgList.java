/*
 * One article entry in a list: id, title, thumbnail and publish time, all kept as strings and read
 * through getters.
 */
package com.evrinia.daydaytobusiness.modle;

/**
 * 文章列表项
 */
public class PcgList {
	private String article_id;
	private String title;
	private String thumb;
	private String published_at;	//发布时间戳

	public String getArticle_id() {
		return article_id;
	}

	public String getTitle() {
		return title;
	}

	public String getThumb() {
		return thumb;
	}

	public String getPublished_at() {
		return published_at;
	}
}
