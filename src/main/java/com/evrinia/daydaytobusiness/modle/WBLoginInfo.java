/*
 * Holds the Weibo user profile returned at login. Every field has a setter, but location,
 * profile_image_url and avatar_hd have no getter, so among the image fields only avatar_large can
 * be read back.
 */
package com.evrinia.daydaytobusiness.modle;

/**
 * 微博登录返回的用户信息
 */
public class WBLoginInfo {
	private String location;
	private String name;
	private String gender;
	/**
	 * The id is kept as a String, unlike the int user ids of the login and profile classes.
	 */
	private String id;
	private String profile_image_url;
	private String avatar_hd;
	private String avatar_large;

	public void setLocation(String location) {
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setProfile_image_url(String profile_image_url) {
		this.profile_image_url = profile_image_url;
	}

	public void setAvatar_hd(String avatar_hd) {
		this.avatar_hd = avatar_hd;
	}

	public String getAvatar_large() {
		return avatar_large;
	}

	public void setAvatar_large(String avatar_large) {
		this.avatar_large = avatar_large;
	}
}
