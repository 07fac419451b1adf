/*
 * Feeds a list of sticker styles in which an extra leading cell comes before the stickers, and
 * marks one cell as selected. Each sticker cell shows the sticker's effect image. The image is
 * looked up first in an in-memory map, then in the local database through DBHelp, and otherwise
 * downloaded with Universal Image Loader, which saves the result back to the database and the map.
 * A coin badge appears on stickers that cost credit and whose mark id is not in the purchase
 * record list. Callers move the highlight with setSelect, which redraws the views.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.StickerResourceV2;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.view.SquareLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StickerStyleChooseAdapter extends android.widget.BaseAdapter {
    private Activity mActivity;
    private ArrayList<StickerResourceV2> mStickerList;
    /**
     * Adapter position of the highlighted cell, with the leading cell counted as 0; -1 matches no
     * position, so nothing is highlighted until setSelect is called.
     */
    private int selectPosition = -1;
    /**
     * Keyed by image URI, this map keeps every image found or downloaded for the life of the
     * adapter, so repeat binds skip the database lookup.
     */
    private Map<String, DataImageResource> imageCache = new HashMap<String, DataImageResource>();

    public StickerStyleChooseAdapter(Activity activity, ArrayList<StickerResourceV2> mStickerList) {
        this.mActivity = activity;
        this.mStickerList = mStickerList;
    }

    @Override
    public int getCount() {
        // An empty list yields no cells at all, not even the leading one; otherwise one extra cell
        // is added in front, so 3 stickers give 4 cells.
        int count = mStickerList.size();
        if (count == 0) {
            return 0;
        }
        return count + 1;
    }

    @Override
    public Object getItem(int position) {
        // Returns no item, so callers must map a position to the sticker list themselves,
        // subtracting 1 as getView does.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mActivity.getLayoutInflater().inflate(R.layout.item_new_sticker_choose, null);
            holder.item_pos0 = (LinearLayout) convertView.findViewById(R.id.item_pos0);
            holder.items = (RelativeLayout) convertView.findViewById(R.id.items);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.coin = (ImageView) convertView.findViewById(R.id.coin);
            holder.rl_container = (SquareLayout) convertView.findViewById(R.id.rl_container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both layouts live in one inflated item, so a recycled view must have the visibility of
        // both reset on every bind.
        if (position == 0) {
            holder.item_pos0.setVisibility(View.VISIBLE);
            holder.items.setVisibility(View.GONE);
        } else {
            holder.item_pos0.setVisibility(View.GONE);
            holder.items.setVisibility(View.VISIBLE);
            // Shifts by one to skip the leading cell: position 1 is sticker 0, and position 3 is
            // sticker 2.
            StickerResourceV2 sticker = mStickerList.get(position - 1);
            loadImage(holder.icon, sticker.content.effect);
            if (sticker.credit > 0 && !(CacheData.mMarkBuyRecordList.contains(sticker.mark_id))) {
                holder.coin.setVisibility(View.VISIBLE);
            }else {
                holder.coin.setVisibility(View.GONE);
            }
        }
        // The highlight is applied after both branches so the leading cell can be selected too,
        // and the else branch clears a highlight left on a recycled view.
        if (selectPosition == position) {
            holder.rl_container.setBackgroundResource(R.drawable.btn_red_adge);
        } else {
            holder.rl_container.setBackgroundResource(R.drawable.btn_00666666_gray);
        }
        return convertView;
    }

    /**
     * Checks the map, then the database; a hit is shown at once, and a download starts only when
     * both miss.
     */
    private void loadImage(final ImageView imageView, final String uri) {
        DataImageResource dataImage = null;
        if (imageCache.containsKey(uri)) {
            dataImage = imageCache.get(uri);
        } else {
            dataImage = DBHelp.findImageResource(mActivity, uri);
        }

        if (dataImage != null) {
            // Cancels any download still bound to this recycled view so it cannot later overwrite
            // the image being set now.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageBitmap(dataImage.getImage());
            // Storing a database hit in the map lets the next bind for this URI skip DBHelp.
            imageCache.put(uri, dataImage);
            return;
        }

        ImageLoader.getInstance().displayImage(uri, imageView, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                // Persists the downloaded bitmap so later sessions find it in the database, then
                // caches it and shows it.
                DataImageResource res = DataImageResource.getInstance(uri, bitmap);
                res.save(mActivity);
                imageCache.put(uri, res);
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

        });
    }

    /**
     * Redraws every visible cell so the old highlight is cleared and the new one is drawn.
     */
    public void setSelect(int position) {
        this.selectPosition = position;
        notifyDataSetChanged();
    }

    class ViewHolder {
        LinearLayout item_pos0;
        RelativeLayout items;
        ImageView icon;
        ImageView coin;
        SquareLayout rl_container;
    }
}
