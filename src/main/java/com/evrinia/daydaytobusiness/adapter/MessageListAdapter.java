/*
 * Lists messages, one row each with the sender's avatar and nick, a title, emoji-capable content
 * text, a relative creation time and an optional thumbnail. Rows are inflated from item_lv_message
 * and reuse a ViewHolder stored in the view's tag. Every field is set again on each bind, so a
 * recycled row keeps nothing from its previous message.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.CommentUser;
import com.evrinia.daydaytobusiness.modle.MessageInfo;
import com.evrinia.daydaytobusiness.util.QNImageUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.TimeUtil;
import com.evrinia.daydaytobusiness.util.UILRequestManager;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class MessageListAdapter extends android.widget.BaseAdapter {

    private Activity mActivity;
    private ArrayList<MessageInfo> messageList;

    public MessageListAdapter(Activity mActivity, ArrayList<MessageInfo> messageList) {
        this.mActivity = mActivity;
        // The list is held by reference, so getCount and getView follow changes made to it by the
        // caller.
        this.messageList = messageList;
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with a null parent means the root layout parameters in the XML are not
            // resolved against the list.
            convertView = mActivity.getLayoutInflater().inflate(R.layout.item_lv_message, null);
            holder.img_msg_avatar = (ImageView) convertView.findViewById(R.id.img_msg_avatar);
            holder.img_msg_thumb = (ImageView) convertView.findViewById(R.id.img_msg_thumb);
            holder.tv_msg_title = (TextView) convertView.findViewById(R.id.tv_msg_title);
            holder.tv_msg_nick = (TextView) convertView.findViewById(R.id.tv_msg_nick);
            holder.tv_msg_time = (TextView) convertView.findViewById(R.id.tv_msg_time);
            holder.tv_msg_content = (EmojiconTextView) convertView.findViewById(R.id.tv_msg_content);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MessageInfo messageInfo = messageList.get(position);
        String thumb = messageInfo.getThumb();
        // The thumbnail is shown only for a non-empty thumb uri, requested at 100 by 100 through
        // QNImageUtil; otherwise it is hidden.
        if (StringUtil.isNotEmpty(thumb)) {
            holder.img_msg_thumb.setVisibility(View.VISIBLE);
            UILRequestManager.displayImage(QNImageUtil.getImageByBorder(thumb, 100, 100), holder.img_msg_thumb);
        } else {
            holder.img_msg_thumb.setVisibility(View.GONE);
        }


        holder.tv_msg_title.setText(messageInfo.getTitle());

        CommentUser from_user = messageInfo.getFrom_user();
        holder.tv_msg_nick.setText(from_user.nick);
        // Without an avatar the drawable is cleared so a recycled row does not show the previous
        // sender's picture.
        if (StringUtil.isNotEmpty(from_user.avatar)) {
            UILRequestManager.displayCircleImage(from_user.avatar, holder.img_msg_avatar, 100);
        } else {
            holder.img_msg_avatar.setImageDrawable(null);
        }

        holder.tv_msg_content.setText(messageInfo.getContent());
        // created_at is turned into display text by TimeUtil.getCommentTime.
        holder.tv_msg_time.setText(TimeUtil.getCommentTime(messageInfo.getCreated_at()));
        return convertView;
    }


    /**
     * Keeps the row's view lookups, set once when the row is inflated.
     */
    class ViewHolder {
        ImageView img_msg_avatar;
        ImageView img_msg_thumb;
        TextView tv_msg_title;
        TextView tv_msg_nick;
        EmojiconTextView tv_msg_content;
        TextView tv_msg_time;
    }
}
