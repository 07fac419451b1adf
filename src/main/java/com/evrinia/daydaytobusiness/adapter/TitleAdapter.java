/*
 * Binds a list of TitleResource entries to rows inflated from title_item, each row showing the
 * entry's drawable resource as an icon and its title_name as text. Row views are recycled: the
 * first inflation caches both child views in a Holder stored as the view's tag, and later calls
 * reuse it.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.TitleResource;

import java.util.List;

public class TitleAdapter extends BaseAdapter<TitleResource> {
	
	public TitleAdapter(Context context, List<TitleResource> objects) {
		super(context, R.layout.title_item, objects);
	}

	@Override
	protected Bitmap createBitmap(String path) {
		// Always returns null; rows here never load images by path, because icons come from
		// drawable resource ids in getView.
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holde = null;
        // A null convertView means no recycled row is available, so inflate one and cache its two
        // children; otherwise the tag already holds the Holder, which skips the findViewById
        // lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.title_item, parent, false);
            holde = new Holder();
            holde.icon = (ImageView) convertView.findViewById(R.id.icon);
            holde.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holde);
        }else {
            holde = (Holder) convertView.getTag();
        }
        
        TitleResource res = getItem(position);
        holde.icon.setImageResource(res.drawable_id);
        holde.title.setText(res.title_name);
		
		return convertView;
	}
	
    /**
     * Per-row cache of the two child views, attached to the row through setTag.
     */
    private static class Holder {
        public ImageView icon;
        public TextView title;
    }

}
