/*
 * Holds the logged-in user's fields as public members, with getters for the user id and credit.
 */
package com.evrinia.daydaytobusiness.modle;

/**
 * 登录用户信息
 */
public class LoginInfo {
	public int user_id;
	public String token;
	public String nick;
	public String avatar;
	public int credit;	//金币
	public int login_type;	//0 手机 1 微博 2 微信

	public int getUser_id() {
		return user_id;
	}

	public int getCredit() {
		return credit;
	}
}
