/*
 * One comment on an article: author, reply target, text, time and like state; only like_count and
 * is_like have setters, so only they can be changed from outside the class.
 */
package com.evrinia.daydaytobusiness.modle;

/**
 * 文章评论
 */
public class PgcCommentList {
	private int comment_id;
	private CommentUser user;
	private CommentUser to_user;	//被回复的人，nick 为空时是普通评论
	private String content;
	/**
	 * created_at is a long, unlike the string publish times of the article classes.
	 */
	private long created_at;
	private int like_count;
	private int is_like;

	public int getComment_id() {
		return comment_id;
	}

	public CommentUser getUser() {
		return user;
	}

	public CommentUser getTo_user() {
		return to_user;
	}

	public String getContent() {
		return content;
	}

	public long getCreated_at() {
		return created_at;
	}

	public int getLike_count() {
		return like_count;
	}

	public void setLike_count(int like_count) {
		this.like_count = like_count;
	}

	public int getIs_like() {
		return is_like;
	}

	public void setIs_like(int is_like) {
		this.is_like = is_like;
	}
}
