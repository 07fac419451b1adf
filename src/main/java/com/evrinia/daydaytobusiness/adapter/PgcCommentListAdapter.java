/*
 * Shows a list of comments with avatar, nickname, relative time, content and a like counter, and
 * lets the user toggle a like on each. The adapter itself is the click listener for every row's
 * like area: getView stores the row's position in that area's tag, and onClick reads it back to
 * find the comment. Depending on the comment's is_like flag a POST or a DELETE goes to the same
 * like endpoint. Only a response whose result is true updates the flag and count in the model and
 * refreshes the list.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.app.Activity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.CommentUser;
import com.evrinia.daydaytobusiness.modle.PgcCommentList;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.TimeUtil;
import com.evrinia.daydaytobusiness.util.UILRequestManager;
import com.lidroid.xutils.exception.HttpException;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PgcCommentListAdapter extends android.widget.BaseAdapter implements View.OnClickListener {

	Activity mActivity;
	ArrayList<PgcCommentList> commentList;

	public PgcCommentListAdapter(Activity mActivity, ArrayList<PgcCommentList> commentList) {
		this.mActivity = mActivity;
		this.commentList = commentList;
	}

	@Override
	public int getCount() {
		return commentList.size();
	}

	/**
	 * Returns null here and id 0 below for every row; rows are read straight from commentList
	 * instead.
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
		LinearLayout ll_good;
		ImageView img_good;
		ImageView img_avatar;
		TextView tv_user_name;
		TextView tv_time;
		EmojiconTextView tv_content;
		TextView tv_good_num;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final PgcCommentList pgcCommentList = commentList.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.item_pgc_comment, null);
			holder.img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
			holder.img_good = (ImageView) convertView.findViewById(R.id.img_good);
			holder.tv_user_name = (TextView) convertView.findViewById(R.id.tv_user_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_content = (EmojiconTextView) convertView.findViewById(R.id.tv_content);
			holder.tv_good_num = (TextView) convertView.findViewById(R.id.tv_good_num);
			holder.ll_good = (LinearLayout) convertView.findViewById(R.id.ll_good);
			// Set once per inflated row; the adapter is the one listener shared by all rows.
			holder.ll_good.setOnClickListener(this);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Refreshed on each bind because a recycled row may now show a different position.
		holder.ll_good.setTag(position);

		final CommentUser commentUser = pgcCommentList.getUser();
		String avatar = commentUser.avatar;

		// An empty avatar URL shows the gray placeholder; otherwise the URL is loaded as a
		// circular image.
		if (StringUtil.isEmpty(avatar)) {
			holder.img_avatar.setImageResource(R.drawable.icon_avatar_gray);
		} else {
			UILRequestManager.displayCircleImage(avatar, holder.img_avatar, 100);
		}

		String nick = commentUser.nick;
		holder.tv_user_name.setText(nick);

		holder.tv_time.setText(TimeUtil.getCommentTime(pgcCommentList.getCreated_at()));

		int like_count = pgcCommentList.getLike_count();

		int is_like = pgcCommentList.getIs_like();

		CommentUser to_user = pgcCommentList.getTo_user();
		String toUser = "";
		SpannableString spannableString = null;

		// to_user must be non-null. With a reply nick the prefix is 回复, the nick and a colon, and
		// the span greys it: nick "ab" and content "hi" give "回复ab:hi" with the first 5 characters
		// grey. Without a nick toUser stays empty and the span covers nothing.
		if (StringUtil.isEmpty(to_user.nick)) {
			spannableString = new SpannableString(pgcCommentList.getContent());
		} else {
			toUser = "回复" + to_user.nick + ":";
			spannableString = new SpannableString(toUser + pgcCommentList.getContent());
		}
		ForegroundColorSpan span = new ForegroundColorSpan(mActivity.getResources().getColor(R.color.light_gray));
		spannableString.setSpan(span, 0, toUser.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

		holder.tv_content.setText(spannableString);

		// Only 0 counts as not liked; any other value shows the pressed icon.
		if (is_like == 0) {
			holder.img_good.setImageResource(R.drawable.icon_good_nomal);
		} else {
			holder.img_good.setImageResource(R.drawable.icon_good_down);
		}
		// A zero count hides the number instead of showing 0.
		if (like_count == 0) {
			holder.tv_good_num.setVisibility(View.GONE);
		} else {
			holder.tv_good_num.setVisibility(View.VISIBLE);
			holder.tv_good_num.setText(like_count + "");
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		PgcCommentList pgcCommentList = commentList.get(position);

		int comment_id = pgcCommentList.getComment_id();
		int is_like = pgcCommentList.getIs_like();

		// The choice follows the model's is_like, not the icon on screen, so the model must hold
		// the latest state.
		if (is_like == 0) {
			/******* 发送请求 点赞******/
			addCommentLike(comment_id, position);
		} else {
			/*****取消点赞请求******/
			deleteCommentLike(comment_id, position);
		}

	}
	/**
	 * 取消点赞
	 * 
	 * @param comment_id
	 * @param position
	 */
	private void deleteCommentLike(int comment_id, final int position) {

		// If putting comment_id fails the exception is only printed, and the request is still sent
		// with the body as built.
		JSONObject json = new JSONObject();
		try {
			json.put("comment_id", comment_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On success only a true result changes the model: is_like becomes 0 and the count drops
		// by one, e.g. 3 to 2, then the list redraws. A false result, a missing result key (caught
		// as JSONException) or a failure leaves everything unchanged.
		PhoneClient.deleteRequest("/article/comment/like", json, new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				try {
					JSONObject json = new JSONObject(responseResult);
					boolean result = json.getBoolean("result");
					if (result) {

						// The comment is looked up again by the position captured at click time.
						PgcCommentList pgcCommentList = commentList.get(position);
						int like_count = pgcCommentList.getLike_count();
						pgcCommentList.setIs_like(0);
						pgcCommentList.setLike_count(--like_count);

						PgcCommentListAdapter.this.notifyDataSetChanged();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
		});
	}

	/**
	 * 点赞
	 * 
	 * @param comment_id
	 * @param position
	 */
	private void addCommentLike(int comment_id, final int position) {

		JSONObject json = new JSONObject();
		try {
			json.put("comment_id", comment_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Mirror of deleteCommentLike using POST: a true result sets is_like to 1 and raises the
		// count by one, e.g. 3 to 4, before redrawing.
		PhoneClient.postRequest("/article/comment/like", json, new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				JSONObject json;
				try {
					json = new JSONObject(responseResult);
					boolean result = json.getBoolean("result");
					if (result) {

						PgcCommentList pgcCommentList = commentList.get(position);
						int like_count = pgcCommentList.getLike_count();
						pgcCommentList.setIs_like(1);
						pgcCommentList.setLike_count(++like_count);

						PgcCommentListAdapter.this.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
		});
	}
}
