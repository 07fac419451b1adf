/*
 * Keeps small app settings through PreferencesUtil under fixed keys: two word lists stored as
 * comma-joined strings, a last crash time, and two text inputs cached for sticker creation. The
 * list setters write each word followed by a comma, and the getters split on commas. A list
 * round-trips this way as long as none of its words contains a comma.
 */
package com.evrinia.daydaytobusiness;

import android.content.Context;

import com.evrinia.daydaytobusiness.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class PreferencesHelp {

    private static String COMMONWORDS = "common_words";
    private static String CLOUNDWORDS = "clound_words";
    private static final String LOG_TIME = "log_time";
    private static final String CREATE_STICKER_CACHE_WORD_SHOP_NAME = "create_sticker_cache_works_shop_name";
    private static final String CREATE_STICKER_CACHE_WORD_WEIXIN = "create_sticker_cache_works_weixin";

    public static List<String> getCommonWords(Context context) {
        List<String> list = new ArrayList<String>();
        String words = PreferencesUtil.getString(context, COMMONWORDS);
        // A null or empty stored value gives an empty list.
        if (words != null && !words.isEmpty()) {
            String[] wordsStr = words.split(",");
            for (String word : wordsStr) {
                list.add(word);
            }
            return list;
        }
        return list;
    }

    public static void setCommonWords(Context context, List<String> list) {
        // For ["hi","ok"] this builds "hi,ok,"; String.split drops the trailing empty piece, so
        // getCommonWords returns ["hi","ok"] again. An empty list stores "", which reads back as
        // an empty list.
        String temp = "";
        for (String i : list) {
            temp += i + ",";
        }
        PreferencesUtil.putString(context, COMMONWORDS, temp);
    }

    public static List<String> getCloundWords(Context context) {
        List<String> list = new ArrayList<String>();
        String words = PreferencesUtil.getString(context, CLOUNDWORDS);
        if (words != null && !words.isEmpty()) {
            String[] wordsStr = words.split(",");
            for (String word : wordsStr) {
                list.add(word);
            }
            return list;
        }
        return list;
    }

    /**
     * Same format as the common words, under its own key; MarkHistoryRecord.getCustomTagWord
     * overwrites it with the list fetched from the cloud.
     */
    public static void setCloundWords(Context context, List<String> list) {
        String temp = "";
        for (String i : list) {
            temp += i + ",";
        }
        PreferencesUtil.putString(context, CLOUNDWORDS, temp);
    }

    public static long getLastCrashTime(Context context) {
        return PreferencesUtil.getLong(context, LOG_TIME);
    }

    public static void setLastCrashTime(Context context, long time) {
        PreferencesUtil.putLong(context, LOG_TIME, time);
    }

    /**
     * 获取创建贴纸 输入的shopName
     *
     * @param context
     * @return
     */
    public static String getCreateStickerCacheWordsShopName(Context context) {
        return PreferencesUtil.getString(context, CREATE_STICKER_CACHE_WORD_SHOP_NAME);
    }

    public static void setCreateStickerCacheWordsShopName(Context context, String words) {
        PreferencesUtil.putString(context, CREATE_STICKER_CACHE_WORD_SHOP_NAME, words);
    }

    /**
     * 获取创建贴纸 输入的微信号
     *
     * @param context
     * @return
     */
    public static String getCreateStickerCacheWordsWeixin(Context context) {
        return PreferencesUtil.getString(context, CREATE_STICKER_CACHE_WORD_WEIXIN);
    }

    public static void setCreateStickerCacheWordsWeixin(Context context, String words) {
        PreferencesUtil.putString(context, CREATE_STICKER_CACHE_WORD_WEIXIN, words);
    }

}
