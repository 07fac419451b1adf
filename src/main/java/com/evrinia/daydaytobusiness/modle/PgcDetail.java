/*
 * Holds a whole article: thumbnail, author, title, publish time, ordered content blocks, comment
 * count and share link, all read through getters.
 */
package com.evrinia.daydaytobusiness.modle;

import java.util.ArrayList;

/**
 * 文章详情
 */
public class PgcDetail {
	private String thumb;
	private PgcUserInfo user;
	private String title;
	private String published_at;
	private ArrayList<PgcContent> content;
	private int comment_count;
	private String redirect_url;	//分享链接

	public String getThumb() {
		return thumb;
	}

	public PgcUserInfo getUser() {
		return user;
	}

	public String getTitle() {
		return title;
	}

	public String getPublished_at() {
		return published_at;
	}

	public ArrayList<PgcContent> getContent() {
		return content;
	}

	public int getComment_count() {
		return comment_count;
	}

	public String getRedirect_url() {
		return redirect_url;
	}

	/**
	 * The author's nick and avatar, held as public fields with no accessors, so callers read them
	 * directly.
	 */
	public static class PgcUserInfo {
		public String nick;
		public String avatar;
	}
}
