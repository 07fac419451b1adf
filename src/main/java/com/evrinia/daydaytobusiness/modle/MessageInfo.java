/*
 * Notification message record with a sender, title, body, jump address, thumbnail, read and
 * deleted flags and a creation time. Its fields are package-private, so code outside the package
 * goes through the accessors, none of which validate or transform values.
 */
package com.evrinia.daydaytobusiness.modle;

public class MessageInfo {

    int msg_id;

    /**
     * getFrom_user returns this reference itself, so changes made through it change this message's
     * sender.
     */
    CommentUser from_user;
    /**消息标题*/
    String title;
    /**回复我的，+文字内容；赞我的，提文字内容*/
    String content;
    /**消息跳转页面地址*/
    String redirect_url;
    /**缩略图*/
    String thumb;
    /**用户是否已读*/
    int is_read;
    /**内容是否被删除*/
    int is_content_delete;
    /**消息创建时间*/
    long created_at;

    public int getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(int msg_id) {
        this.msg_id = msg_id;
    }

    public CommentUser getFrom_user() {
        return from_user;
    }

    public void setFrom_user(CommentUser from_user) {
        this.from_user = from_user;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRedirect_url() {
        return redirect_url;
    }

    public void setRedirect_url(String redirect_url) {
        this.redirect_url = redirect_url;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public int getIs_read() {
        return is_read;
    }

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }

    public int getIs_content_delete() {
        return is_content_delete;
    }

    public void setIs_content_delete(int is_content_delete) {
        this.is_content_delete = is_content_delete;
    }

    /**
     * Returns the raw created_at number with no unit conversion.
     */
    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }
}
