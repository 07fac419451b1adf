/*
 * Adds to ArrayAdapter a small most-recently-used bitmap cache, a selected position, a hidden
 * position and list reordering for subclasses. Subclasses supply createBitmap and fetch through
 * getBitmapFromCache, which keeps keys in use order with the newest at index 0 so getBitmap can
 * evict and recycle the oldest. setCurrentSelect and setHideItem only store a position and call
 * notifyDataSetChanged; getView and subclasses read those positions while binding.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseAdapter<T> extends ArrayAdapter<T> {

	protected final int cacheCount = 15;

    protected HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
    protected List<String> keys = new ArrayList<String>();

	protected Context mContext;
	protected int mHidePosition = -1;
	protected LayoutInflater mInflater;
	protected int currentSelect = -1;
    /**
     * The same list handed to the ArrayAdapter constructor, so reordering it here changes the
     * order the adapter serves.
     */
    protected List<T> valuesList;

    public BaseAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        mContext = context;
        valuesList = objects;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    public List<T> getDataList() {
        return valuesList;
    }


	protected Bitmap getBitmapFromCache(String path) {
		Bitmap bitmap;
		if (imageCache.containsKey(path)) {
            // A hit moves the path to the front of keys, marking it most recently used.
            keys.remove(path);
            keys.add(0, path);
            bitmap = imageCache.get(path);
        } else {
            bitmap = getBitmap(path);

        }
		return bitmap;
	}
	
	public void outUp(int position){};
	
	public void onDrag(int startPosition, int endPosition) {};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        // Hides, without removing, the row chosen by setHideItem, so it keeps its space in the
        // layout; convertView must already be non-null here.
        if (mHidePosition == position) {
            convertView.setVisibility(View.INVISIBLE);
        }
		return convertView;
	}

	protected abstract Bitmap createBitmap(String path);

    /**
     * Called only on a miss; it evicts before adding, so with cacheCount 15 the map grows to 16
     * entries and then stays there: at 16 the last key in keys is dropped and its bitmap recycled,
     * then the new one is added.
     */
    protected Bitmap getBitmap(String path) {
        if (imageCache.size() > cacheCount) {
            String lastkey = keys.remove(keys.size() - 1);
            Bitmap lastBitmap = imageCache.remove(lastkey);
            if (lastBitmap != null)
                lastBitmap.recycle();
        }
        Bitmap bitmap = createBitmap(path);
        keys.add(0, path);
        imageCache.put(path, bitmap);
        return bitmap;
    }

	public void setCurrentSelect(int position) {
		currentSelect=position;
		notifyDataSetChanged();
	}

    /**
     * Recycles every cached bitmap and empties the cache.
     */
    public void clear() {
        Iterator<Map.Entry<String, Bitmap>> iter = imageCache.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Bitmap> entry = iter.next();
            Bitmap val = entry.getValue();
            if (val != null)
                val.recycle();
        }
        imageCache.clear();
        keys.clear();
        System.gc();
    }

    /**
     * Moves one item by shifting the ones between: for [A,B,C,D] with old 0 and new 2 the swaps
     * give [B,C,A,D], so A lands at index 2. The adapter is not notified here.
     */
    public void reorderItems(int oldPosition, int newPosition) {
        T temp = valuesList.get(oldPosition);
        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(valuesList, i, i + 1);
            }
        } else if (oldPosition > newPosition) {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(valuesList, i, i - 1);
            }
        }
        valuesList.set(newPosition, temp);
    }

	public void setHideItem(int hidePosition) {
		this.mHidePosition = hidePosition;
		notifyDataSetChanged();
	}
    /**
     * 交换子
     * @param form 交换目标1
     * @param to 交换目标2
     */
    public void exchangePosition(int form, int to)
    {
        if(form != to)
        {
            T t = getDataList().get(to);
            T f = getDataList().get(form);
            getDataList().set(to, f);//将第to项替换为f
            getDataList().remove(form);//将第form项移除
            getDataList().add(to+1, t);
        }
    }
}
