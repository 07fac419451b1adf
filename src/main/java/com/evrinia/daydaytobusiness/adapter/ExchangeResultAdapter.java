/*
 * Fills a grid of exchange rewards from three parallel lists: index i of names, values and
 * drawable ids describes one reward. getCount follows the name list, so the value and drawable
 * lists must be at least as long. Each row finds its views once at inflation, and a holder stored
 * in the tag reuses them.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.R;

import java.util.ArrayList;

/**
 * 兑换结果：每格显示奖励的图标、名称和数量
 */
public class ExchangeResultAdapter extends android.widget.BaseAdapter {

	private Context mContext;
	private ArrayList<String> mNameList;
	private ArrayList<String> mValueList;
	/**
	 * Drawable resource ids, passed directly to setImageResource.
	 */
	private ArrayList<Integer> drawList;

	public ExchangeResultAdapter(Context mContext, ArrayList<String> mNameList,
			ArrayList<String> mValueList, ArrayList<Integer> drawList) {
		this.mContext = mContext;
		this.mNameList = mNameList;
		this.mValueList = mValueList;
		this.drawList = drawList;
	}

	@Override
	public int getCount() {
		return mNameList.size();
	}

	@Override
	public Object getItem(int position) {
		return mNameList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable when the lists change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row finds its children once; a recycled row takes them back from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_exchange_result, parent, false);
			holder.img_gift = (ImageView) convertView.findViewById(R.id.img_gift);
			holder.tv_gift_name = (TextView) convertView.findViewById(R.id.tv_gift_name);
			holder.tv_gift_value = (TextView) convertView.findViewById(R.id.tv_gift_value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.img_gift.setImageResource(drawList.get(position));
		holder.tv_gift_name.setText(mNameList.get(position));
		holder.tv_gift_value.setText(mValueList.get(position));
		return convertView;
	}

	class ViewHolder {
		ImageView img_gift;
		TextView tv_gift_name;
		TextView tv_gift_value;
	}
}
