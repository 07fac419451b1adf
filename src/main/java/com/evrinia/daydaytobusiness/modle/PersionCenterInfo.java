/*
 * Wraps the personal-centre data in the nested PersionData class; the outer class has no members
 * of its own.
 */
package com.evrinia.daydaytobusiness.modle;

/**
 * 个人中心信息
 */
public class PersionCenterInfo {

	/**
	 * Work and favourite counts are held as strings; the user id and credit are ints.
	 */
	public static class PersionData {
		private String avatar;
		private String nick;
		private int user_id;
		private String work_count;
		private String favorite_count;
		private int credit;

		public String getAvatar() {
			return avatar;
		}

		public String getNick() {
			return nick;
		}

		public int getUser_id() {
			return user_id;
		}

		public String getWork_count() {
			return work_count;
		}

		public String getFavorite_count() {
			return favorite_count;
		}

		public int getCredit() {
			return credit;
		}
	}
}
