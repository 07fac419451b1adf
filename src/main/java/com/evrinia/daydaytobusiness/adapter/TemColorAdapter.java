/*
 * Supplies the color choices of a template picker as circular swatches, with one of them
 * highlighted. The first two cells show fixed images, and each later cell draws a ColorImageView
 * built from its entry's extra value. Views are built in code rather than inflated, created once
 * per position and kept in a map, so getView ignores the recycled view it is passed. selectColor
 * moves the highlight and redraws.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.TempTitle;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.ColorImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class TemColorAdapter extends android.widget.BaseAdapter {
	private Activity mActivity;
	private ArrayList<TempTitle> colorList;
	/**
	 * Maps each position to its built cell; entries are never removed, so each view, and the color
	 * it was built with, lasts as long as the adapter.
	 */
	HashMap<Integer, View> mView = new HashMap<Integer, View>();
	private int colorIndex = 0;
	/**
	 * These sizes are converted from dp once in the constructor: 50 for the swatch, 8 around each
	 * cell and 2 for the ring, all held as pixels.
	 */
	private int diameter = 0;
	private int padding = 0;
	private int stoke = 0;

	public TemColorAdapter(Activity activity, ArrayList<TempTitle> colorList) {
		this.mActivity = activity;
		this.colorList = colorList;
		diameter = DisplayUtil.dip2px(activity, 50);
		padding = DisplayUtil.dip2px(activity, 8);
		stoke = DisplayUtil.dip2px(activity, 2);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		TempTitle temtitle = colorList.get(position);
		// Looks up the cached cell instead of using convertView, since each position's swatch
		// content is fixed when the cell is built.
		View view = mView.get(position);
		if (view == null) {
			holder = new ViewHolder();
			LinearLayout mLinearLayout = new LinearLayout(mActivity);
			mLinearLayout.setOrientation(LinearLayout.VERTICAL);
			mLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
			mLinearLayout.setPadding(padding, padding, padding, padding);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			holder.mFrameLayout = new FrameLayout(mActivity);
			FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			holder.mFrameLayout.setLayoutParams(fParams);
			// Padding the frame by the stroke width leaves a 2dp band around the swatch, where the
			// frame's selection background shows as a ring.
			holder.mFrameLayout
					.setPadding(stoke, stoke, stoke, stoke);
			mLinearLayout.addView(holder.mFrameLayout);
			mLinearLayout.setLayoutParams(params);
			if (position == 0) {
				ImageView imageview = new ImageView(mActivity);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						diameter, diameter);
				imageview.setLayoutParams(layoutParams);
				imageview.setBackgroundResource(R.drawable.ic_color_all);
				holder.mFrameLayout.addView(imageview);
			} else if (position == 1) {
				ImageView imageview = new ImageView(mActivity);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						diameter, diameter);
				imageview.setLayoutParams(layoutParams);
				imageview.setBackgroundResource(R.drawable.ic_color_white_black);
				holder.mFrameLayout.addView(imageview);
			} else {
				// The radius is half the diameter, so the circle fills the 50dp square; its color
				// comes from the entry's extra string through Util.AlphaTohead.
				ColorImageView imageview = new ColorImageView(mActivity,
						Util.AlphaTohead(temtitle.getExtra()), diameter / 2);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						diameter, diameter);
				imageview.setLayoutParams(layoutParams);
				holder.mFrameLayout.addView(imageview);
			}
			mView.put(position, mLinearLayout);
			mLinearLayout.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Checked on every call, for cached and new cells alike, so redrawing after selectColor
		// clears the old ring and draws the new one.
		if (position == colorIndex) {
			holder.mFrameLayout.setBackgroundResource(R.drawable.btn_tem_color);
		} else {
			holder.mFrameLayout.setBackgroundDrawable(null);
		}
		return mView.get(position);
	}

	@Override
	public int getCount() {
		return colorList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the entry's id rather than the TempTitle itself.
		return colorList.get(position).getId();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * colorIndex starts at 0, so the first fixed cell is highlighted until another is chosen.
	 */
	public void selectColor(int position) {
		this.colorIndex = position;
		notifyDataSetChanged();
	}
	
	public int getSelected(){
		return colorIndex;
	}

	class ViewHolder {
		FrameLayout mFrameLayout;
	}
}
