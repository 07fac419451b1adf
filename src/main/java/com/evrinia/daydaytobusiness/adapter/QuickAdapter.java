/*
 * Generic list adapter. It keeps its own copy of the items, picks a layout for each row, gets a
 * BaseAdapterHelper for that row and passes it with the item to the subclass's convert. With a
 * MultiItemTypeSupport, that object supplies the layout, and its type values are mapped to dense
 * indexes for ListView recycling. Otherwise every row uses layoutResId with type 0. After
 * construction, replaceAll is the way to change the data.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用列表适配器：持有数据的副本，子类在 convert 中绑定一行。
 * 单布局用 layoutResId，多布局由 MultiItemTypeSupport 决定每行的布局。
 */
public abstract class QuickAdapter<T> extends android.widget.BaseAdapter {

	protected final Context context;
	protected final int layoutResId;
	protected final List<T> data;
	private MultiItemTypeSupport<T> multiItemTypeSupport;
	/** MultiItemTypeSupport 给出的类型值，按出现顺序映射到 0..getViewTypeCount()-1 */
	private final List<Integer> itemTypes = new ArrayList<Integer>();

	public QuickAdapter(Context context, int layoutResId, List<T> data) {
		this.context = context;
		this.layoutResId = layoutResId;
		// Copying means later changes to the caller's list do not reach the adapter; null gives an
		// empty list.
		this.data = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
	}

	public QuickAdapter(Context context, List<T> data, MultiItemTypeSupport<T> multiItemTypeSupport) {
		// layoutResId 0 is not used in this mode, because getView asks multiItemTypeSupport for
		// each layout.
		this(context, 0, data);
		this.multiItemTypeSupport = multiItemTypeSupport;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		if (multiItemTypeSupport != null) {
			return multiItemTypeSupport.getViewTypeCount();
		}
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (multiItemTypeSupport != null) {
			Integer type = multiItemTypeSupport.getItemViewType(position, data.get(position));
			// Indexes are handed out in order of first appearance; for example, types 10 and then
			// 3 map to 0 and 1. The number of distinct types must not exceed getViewTypeCount,
			// since ListView expects indexes below it.
			int index = itemTypes.indexOf(type);
			if (index < 0) {
				itemTypes.add(type);
				index = itemTypes.size() - 1;
			}
			return index;
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = getItem(position);
		int layoutId = layoutResId;
		if (multiItemTypeSupport != null) {
			layoutId = multiItemTypeSupport.getLayoutId(
					multiItemTypeSupport.getItemViewType(position, item), item);
		}
		BaseAdapterHelper helper = BaseAdapterHelper.get(context, convertView, parent, layoutId, position);
		convert(helper, item);
		return helper.getConvertView();
	}

	public void replaceAll(List<T> elem) {
		// The copy is made before clearing, so passing this adapter's own list still leaves the
		// items in place.
		List<T> copy = new ArrayList<T>(elem);
		data.clear();
		data.addAll(copy);
		notifyDataSetChanged();
	}

	protected abstract void convert(BaseAdapterHelper helper, T item);
}
