/*
 * Lists messages, each row showing an optional thumbnail, a title, the sender's round avatar and
 * nickname, the content and a relative time. Rows are recycled through convertView with a
 * ViewHolder kept in the view's tag, and every field is set again on each bind.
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

public class ReplyListAdapter extends android.widget.BaseAdapter {

	private Activity mActivity;
	private ArrayList<MessageInfo> replyList;

	public ReplyListAdapter(Activity mActivity, ArrayList<MessageInfo> replyList) {

		this.mActivity = mActivity;
		this.replyList = replyList;
	}

	@Override
	public int getCount() {
		return replyList.size();
	}

	/**
	 * Returns null here and id 0 below for every row; rows are read from replyList directly.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	class ViewHolder {
		ImageView img_msg_avatar;
		TextView tv_msg_nick;
		TextView tv_msg_title;
		EmojiconTextView tv_msg_content;
		TextView tv_msg_time;
		ImageView img_msg_thumb;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			holder = new ViewHolder();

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

		MessageInfo messageInfo = replyList.get(position);
		String thumb = messageInfo.getThumb();
		// The thumbnail is shown only for a non-empty URL and requested through
		// QNImageUtil.getImageByWidth with width 300; setting GONE otherwise keeps a recycled row
		// from showing a previous thumbnail.
		if (StringUtil.isNotEmpty(thumb)) {
			holder.img_msg_thumb.setVisibility(View.VISIBLE);
			UILRequestManager.displayImage(QNImageUtil.getImageByWidth(thumb, 300), holder.img_msg_thumb);
		} else {
			holder.img_msg_thumb.setVisibility(View.GONE);
		}

		String title = messageInfo.getTitle();

		holder.tv_msg_title.setText(title);

		// from_user must be non-null, since both avatar and nick are read from it.
		CommentUser from_user = messageInfo.getFrom_user();

		UILRequestManager.displayCircleImage(from_user.avatar, holder.img_msg_avatar, 100);

		holder.tv_msg_nick.setText(from_user.nick);

		holder.tv_msg_content.setText(messageInfo.getContent());

		holder.tv_msg_time.setText(TimeUtil.getCommentTime(messageInfo.getCreated_at()));

		return convertView;
	}
}
