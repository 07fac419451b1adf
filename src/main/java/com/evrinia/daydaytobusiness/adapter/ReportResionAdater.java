/*
 * Lists report reasons from a String array, with at most one row showing the check image. setIndex
 * stores the chosen position and redraws the list, and getView shows the check only on the row
 * whose position equals it.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.R;

/**
 * 举报理由列表，setIndex 标记选中的一项
 */
public class ReportResionAdater extends android.widget.BaseAdapter {

	private Activity mActivity;
	private String[] reasons;
	/**
	 * -1 leaves every row unchecked, since no position equals it.
	 */
	private int index = -1;

	public ReportResionAdater(Activity mActivity, String[] reasons) {
		this.mActivity = mActivity;
		this.reasons = reasons;
	}

	/**
	 * 选中第 index 项并刷新
	 */
	public void setIndex(int index) {
		this.index = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return reasons.length;
	}

	@Override
	public Object getItem(int position) {
		return reasons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.item_report_reason, parent, false);
			holder.tv_reason = (TextView) convertView.findViewById(R.id.tv_reason);
			holder.img_reason_check = (ImageView) convertView.findViewById(R.id.img_reason_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_reason.setText(reasons[position]);
		// INVISIBLE rather than GONE keeps the image's space, so a row's layout is the same
		// whether or not it is selected.
		holder.img_reason_check.setVisibility(position == index ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	class ViewHolder {
		TextView tv_reason;
		ImageView img_reason_check;
	}
}
