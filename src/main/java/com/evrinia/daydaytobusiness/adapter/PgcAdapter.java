/*
 * Fills the article list from the caller's LinkedList of PcgList, showing a title and a cover in
 * each row. Rows are reused through a holder in the tag. Covers load through UILRequestManager,
 * using a URL from QNImageUtil sized to the screen width.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.PcgList;
import com.evrinia.daydaytobusiness.util.QNImageUtil;
import com.evrinia.daydaytobusiness.util.ScreenUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.UILRequestManager;

import java.util.LinkedList;

/**
 * 文章列表：每行显示封面图和标题。持有调用者的列表，列表改动后需 notifyDataSetChanged
 */
public class PgcAdapter extends android.widget.BaseAdapter {

	private Activity mActivity;
	private LinkedList<PcgList> pgcList;

	public PgcAdapter(Activity mActivity, LinkedList<PcgList> pgcList) {
		this.mActivity = mActivity;
		this.pgcList = pgcList;
	}

	@Override
	public int getCount() {
		return pgcList.size();
	}

	@Override
	public Object getItem(int position) {
		// LinkedList.get walks the list from one end, so a lookup costs time that grows with the
		// position.
		return pgcList.get(position);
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
			convertView = mActivity.getLayoutInflater().inflate(R.layout.item_pgc_list, parent, false);
			holder.img_pgc_thumb = (ImageView) convertView.findViewById(R.id.img_pgc_thumb);
			holder.tv_pgc_title = (TextView) convertView.findViewById(R.id.tv_pgc_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PcgList pcg = pgcList.get(position);
		holder.tv_pgc_title.setText(pcg.getTitle());
		// Clearing first keeps a recycled row from showing the previous article's cover while the
		// new one loads, and leaves it empty when the article has no thumb.
		holder.img_pgc_thumb.setImageDrawable(null);
		if (StringUtil.isNotEmpty(pcg.getThumb())) {
			// The requested width is the full screen width in pixels, matching a cover that spans
			// the row.
			UILRequestManager.displayImage(
					QNImageUtil.getImageByWidth(pcg.getThumb(), ScreenUtil.getScreenWidth(mActivity)),
					holder.img_pgc_thumb);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView img_pgc_thumb;
		TextView tv_pgc_title;
	}
}
