/*
 * Lists ArrowsResource items as icon tiles, each showing its effect image. The first tile gets a
 * leading spacer, a tile that costs credit and is not yet bought gets a coin badge, and the tile
 * marked through BaseAdapter.setCurrentSelect gets a border. Images come through loadImage, which
 * looks first in this class's own uri map, then in the database via DBHelp, and only then
 * downloads through BitmapHelp, saving each download to the database and the map. onClear recycles
 * the bitmaps held in that map.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.BitmapHelp;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.ArrowsResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ArrowsToolAdapter extends BaseAdapter<ArrowsResource> {
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Keyed by image uri; this field hides the Bitmap map of the same name in BaseAdapter, so the
     * base class's cache and clear() never touch these entries. A value may be null when the
     * database had no record.
     */
    private Map<String, DataImageResource> imageCache=new HashMap<String, DataImageResource>();
    public ArrowsToolAdapter(Context context, List<ArrowsResource> values) {
        super(context, R.layout.custom_data_view, values);
        this.context = context;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_data_view, parent, false);
            holder = new Holder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            holder.space = (View) convertView.findViewById(R.id.space);
            holder.coin= (ImageView) convertView.findViewById(R.id.coin);
            holder.border= (ImageView) convertView.findViewById(R.id.border);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Border background and launcher icon are set first so a recycled tile shows a placeholder
        // until loadImage supplies the effect image.
        holder.imageView.setBackgroundResource(R.drawable.btn_border_white);
        holder.imageView.setImageResource(R.drawable.ic_launcher);
        loadImage(holder.imageView, getItem(position).content.effect);
        // The overlap image goes into a throwaway view that is never shown; the call only serves
        // to get that image into the database and the uri map ahead of use.
        loadImage(new ImageView(context), getItem(position).content.overlap);
        if (position == 0) {
            holder.space.setVisibility(View.VISIBLE);
        } else {
            holder.space.setVisibility(View.GONE);
        }
        // Coin badge only for paid, unbought items: credit above zero and mark_id absent from
        // CacheData.mMarkBuyRecordList; e.g. credit 5 with the mark_id already recorded as bought
        // hides it.
        if (getItem(position).credit > 0
                && !CacheData.mMarkBuyRecordList.contains(getItem(position).mark_id)) {
            holder.coin.setVisibility(View.VISIBLE);
        } else {
            holder.coin.setVisibility(View.GONE);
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
        public ImageView coin;
        public ImageView border;
    }

    private void loadImage(final ImageView imageView, final String uri) {
        DataImageResource dataImage;
        // A database miss is stored as null too, so later calls for that uri skip the database
        // query and go straight to the download below.
        if(imageCache.containsKey(uri)) {
            dataImage = imageCache.get(uri);
        } else {
            dataImage = DBHelp.findImageResource(context, uri);
            imageCache.put(uri, dataImage);
        }
        if (dataImage != null) {
            imageView.setImageBitmap(dataImage.getImage());
        } else {
            BitmapHelp.getBitmapUtils(context).display(imageView, uri,
                    new BitmapLoadCallBack<View>() {

                        @Override
                        public void onLoadCompleted(View container, String uri,
                                                    Bitmap bitmap, BitmapDisplayConfig config,
                                                    BitmapLoadFrom from) {
                            // On success the bitmap is shown and persisted as a DataImageResource,
                            // and its map entry replaces any null left by a database miss.
                            imageView.setImageBitmap(bitmap);
                            DataImageResource res = DataImageResource.getInstance(uri, bitmap);
                            res.save(context);
                            imageCache.put(uri, res);
                        }

                        @Override
                        public void onLoadFailed(View container, String uri,
                                                 Drawable drawable) {
                        }
                    });
        }
    }

    /**
     * Recycles the bitmap of each non-null cached image and drops its byte copy; call it only once
     * no tile still displays these bitmaps, since a recycled bitmap cannot be drawn.
     */
    public void onClear() {

        Iterator<Map.Entry<String, DataImageResource>> iter = imageCache.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, DataImageResource> entry = iter.next();
            DataImageResource val = entry.getValue();
            if(val != null && val.image!= null) {
                val.image.recycle();
                val.image_byte = null;
            }
        }
        System.gc();
    }

    @Override
    protected Bitmap createBitmap(String path) {
        return null;
    }

}
