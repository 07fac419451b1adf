/*
 * Stored user-defined text data, tagged with its mark and user ids.
 */
package com.evrinia.daydaytobusiness.modle.datamodle;

/**
 * 用户自定义文字类
 */
public class UserTextResource extends DatabaseResource {
    public int mark_id;
    public int user_id;

}
