/*
 * Plain holder for a commenting user's id, avatar and nick.
 */
package com.evrinia.daydaytobusiness.modle;

public class CommentUser {

	public int user_id;
	public String avatar;
	public String nick;
}
