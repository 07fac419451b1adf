/*
 * Maps a user-defined sticker to its own table. It extends LocalMarkResource and inherits mark_id
 * and type from it, adding mark type, user id, custom id and picture fields with plain getters and
 * setters.
 */
package com.evrinia.daydaytobusiness.modle.datamodle;

import com.evrinia.daydaytobusiness.modle.LocalMarkResource;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 用户自定义标签类
 */
@Table(name = "UserStickerResource")
public class UserStickerResource extends LocalMarkResource {
    /**
     * 此处直接继承本地标签类型，mark_id 来自父类
     */
    public String mark_type;
    public int user_id;
    public int custom_id;
    public String picture;

    public UserStickerResource(String uri, int type) {
        super(uri,type);
    }
    /**
     * Uses the parent's no-arg constructor and then sets the inherited type field directly.
     */
    public UserStickerResource(int type){
        super();
        this.type = type;
    }


    public UserStickerResource(int resId, int type) {
        super(resId, type);
    }

    /**
     * Leaves type and every added field at their defaults.
     */
    public UserStickerResource() {
    }

    /**
     * Prints only user_id; the other fields are left out.
     */
    @Override
    public String toString() {
        return "UserStickerResource [user_id="+user_id+"]";
    }


    public String getMark_type() {
        return mark_type;
    }

    public void setMark_type(String mark_type) {
        this.mark_type = mark_type;
    }

    public int getMark_id() {
        return mark_id;
    }

    public void setMark_id(int mark_id) {
        this.mark_id = mark_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getCustom_id() {
        return custom_id;
    }

    public void setCustom_id(int custom_id) {
        this.custom_id = custom_id;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
