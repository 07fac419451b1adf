/*
 * Row helper for QuickAdapter. get reuses the helper stored in a recycled row's tag when the
 * layout matches; otherwise it inflates a new row and tags it with a new helper. getView caches
 * children by id, so findViewById runs once per id per row, and the chained setters bind through
 * that cache.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * QuickAdapter 的行视图帮手：记住行布局、当前位置，并缓存按 id 找到的子视图
 */
public class BaseAdapterHelper {

	/**
	 * Per-row cache of child views; an id stored as null is looked up again on the next call.
	 */
	private final SparseArray<View> views = new SparseArray<View>();
	private final View convertView;
	private int position;
	/** 该行所用的布局 */
	public int layoutId;

	private BaseAdapterHelper(Context context, ViewGroup parent, int layoutId, int position) {
		this.layoutId = layoutId;
		this.position = position;
		this.convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		convertView.setTag(this);
	}

	/**
	 * 复用 convertView 中的帮手（布局相同时），否则新建一行
	 */
	static BaseAdapterHelper get(Context context, View convertView, ViewGroup parent, int layoutId,
			int position) {
		if (convertView != null && convertView.getTag() instanceof BaseAdapterHelper) {
			BaseAdapterHelper helper = (BaseAdapterHelper) convertView.getTag();
			// A recycled row built from another layout is not reused, so a list with several row
			// types never binds into the wrong views.
			if (helper.layoutId == layoutId) {
				// The position is updated on reuse, so getPosition reports the item the row now
				// shows.
				helper.position = position;
				return helper;
			}
		}
		return new BaseAdapterHelper(context, parent, layoutId, position);
	}

	View getConvertView() {
		return convertView;
	}

	@SuppressWarnings("unchecked")
	public <V extends View> V getView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		}
		return (V) view;
	}

	public BaseAdapterHelper setText(int viewId, String value) {
		TextView view = getView(viewId);
		view.setText(value);
		return this;
	}

	public BaseAdapterHelper setBackgroundRes(int viewId, int backgroundRes) {
		View view = getView(viewId);
		view.setBackgroundResource(backgroundRes);
		return this;
	}

	public BaseAdapterHelper setVisible(int viewId, boolean visible) {
		View view = getView(viewId);
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}

	public BaseAdapterHelper setOnClickListener(int viewId, View.OnClickListener listener) {
		View view = getView(viewId);
		view.setOnClickListener(listener);
		return this;
	}

	/** 当前绑定的数据位置 */
	public int getPosition() {
		return position;
	}
}
