/*
 * Supplies the scrawl tool strip: each row shows a ScrawlResource drawable taken through the base
 * adapter's bitmap cache, with a leading space before the first item and a border around the item
 * at currentSelect.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.ScrawlResource;

import java.util.List;

public class ScrawlToolAdapter extends BaseAdapter<ScrawlResource> {
    public ScrawlToolAdapter(Context context, List<ScrawlResource> values) {
        super(context, R.layout.custom_data_view, values);
    }

    /**
     * The path string is read as a decimal resource id, the same form getView builds with
     * drawableId + "": a drawableId of 42 becomes "42" and is decoded from resource 42. A
     * non-numeric path throws NumberFormatException.
     */
    @Override
    protected Bitmap createBitmap(String path) {
        return BitmapFactory.decodeResource(mContext.getResources(), Integer.parseInt(path));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_data_view, parent, false);
            holder = new Holder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            holder.space = convertView.findViewById(R.id.space);
            holder.border = (ImageView) convertView.findViewById(R.id.border);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.imageView.setBackgroundResource(R.drawable.btn_border_white);
        ScrawlResource res = getItem(position);
        holder.imageView.setImageBitmap(getBitmapFromCache(res.drawableId + ""));
        // Each visibility is set in both branches because a recycled row may earlier have shown
        // the first or the selected item.
        if (position == 0) {
            holder.space.setVisibility(View.VISIBLE);
        } else {
            holder.space.setVisibility(View.GONE);
        }
        if (position == currentSelect) {
            holder.border.setVisibility(View.VISIBLE);
        } else {
            holder.border.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class Holder {
        public ImageView imageView;
        public View space;
        public ImageView border;
    }
}
