package com.evrinia.daydaytobusiness;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/*************************************
 * 友盟统计事件记录工具
 *************************************/
public class UmengRecordEventHelp {	
	/**
	 * @param mContext
	 * @param event
	 *            事件id
	 */
	public static void recordEvent(Context mContext, String event) {
		// Counts an occurrence of the event id with no label.
		MobclickAgent.onEvent(mContext, event);
	}

	/**
	 * @param mContext
	 * @param event
	 * @param label 事件标签
	 */
	public static void recordEvent(Context mContext, String event, String label) {
		// The label splits the event's counts, here used per template id.
		MobclickAgent.onEvent(mContext, event, label);
	}

	/**
	 * @param context
	 * @param event
	 * @param map
	 *            参数集合
	 */
	public static void recordEventWithParameter(Context context, String event, HashMap<String, String> map) {
		// Each map entry is recorded as an attribute of this event.
		MobclickAgent.onEvent(context, event, map);
	}

	/**
	 * @param context
	 * @param event
	 * @param map
	 * @param duration 事件时长记录
	 */
	public static void recordEventWithParameter(Context context, String event,
			HashMap<String, String> map, int duration) {
		// duration is passed as the event's numeric value.
		MobclickAgent.onEventValue(context, event, map, duration);
	}


	
}
