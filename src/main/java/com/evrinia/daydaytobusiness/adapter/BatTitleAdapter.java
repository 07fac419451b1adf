/*
 * Binds TitleResource items to rows showing the item's drawable_id as an icon and its title_name
 * as text, reusing rows through a view holder kept in the row's tag.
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

public class BatTitleAdapter extends BaseAdapter<TitleResource> {

    public BatTitleAdapter(Context context, List<TitleResource> objects) {
        super(context, R.layout.title_item, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;

        // Only a new row is inflated and searched for its views; a recycled row brings its Holder
        // back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bat_title_item, parent, false);
            holder = new Holder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        TitleResource res = getItem(position);
        holder.icon.setImageResource(res.drawable_id);
        holder.title.setText(res.title_name);
        return convertView;
    }

    private static class Holder {
        public ImageView icon;
        public TextView title;
    }

    /**
     * Satisfies the abstract hook of BaseAdapter; this adapter binds resource ids and never goes
     * through the bitmap cache.
     */
    @Override
    protected Bitmap createBitmap(String path) {
        return null;
    }
}
