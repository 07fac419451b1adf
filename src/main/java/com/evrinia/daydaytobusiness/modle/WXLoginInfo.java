/*
 * Holds the WeChat user profile returned at login. Every field has a setter; headimgurl, nickname,
 * openid and sex can be read back, while city, country, province and unionid have no getter.
 */
package com.evrinia.daydaytobusiness.modle;

/**
 * 微信登录返回的用户信息
 */
public class WXLoginInfo {
	private String city;
	private String country;
	private String headimgurl;
	private String nickname;
	private String openid;
	private String province;
	/**
	 * sex is an int here, where the Weibo profile keeps gender as a string.
	 */
	private int sex;
	private String unionid;

	public void setCity(String city) {
		this.city = city;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setUnionid(String unionid) {
		this.unionid = unionid;
	}
}
