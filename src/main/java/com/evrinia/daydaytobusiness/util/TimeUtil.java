package com.evrinia.daydaytobusiness.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats server timestamps, which are in seconds.
 */
public class TimeUtil {

	/**
	 * Publish time, e.g. "2015-10-10 09:30".
	 */
	public static String getStampToTime(long timestamp) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		return format.format(new Date(timestamp * 1000L));
	}

	/**
	 * Time of a comment or message relative to now: "刚刚" under a minute, then minutes, hours and
	 * days ago, and the date from seven days on.
	 */
	public static String getCommentTime(long timestamp) {
		long seconds = System.currentTimeMillis() / 1000L - timestamp;
		if (seconds < 60) {
			return "刚刚";
		}
		long minutes = seconds / 60;
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		long hours = minutes / 60;
		if (hours < 24) {
			return hours + "小时前";
		}
		long days = hours / 24;
		if (days < 7) {
			return days + "天前";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		return format.format(new Date(timestamp * 1000L));
	}
}
