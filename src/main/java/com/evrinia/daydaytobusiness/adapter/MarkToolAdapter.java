/*
 * Fills a strip of local mark items, each row showing either a bundled drawable or a rounded image
 * loaded by path. getView tries a drawable id first, then a bitmap stored by DBHelp, then
 * ImageLoader. ImageLoader reads an existing local file directly, or fetches a remote uri and
 * saves the result through DBHelp for later lookups. The context, LayoutInflater, bitmap cache map
 * and key list are inherited from BaseAdapter, and getBitmap keeps that cache bounded by evicting
 * the oldest keys. outUp removes a row and drops its item from the CacheData list for its type.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.LocalMarkResource;
import com.evrinia.daydaytobusiness.modle.PasterResource;
import com.evrinia.daydaytobusiness.modle.TagResource;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.util.ImageLoaderUtils;
import com.evrinia.daydaytobusiness.view.RoundedDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.List;

public class MarkToolAdapter extends BaseAdapter<LocalMarkResource> {
    public final String TAG = "MarkToolAdapter";


    public MarkToolAdapter(Context context, List<LocalMarkResource> values) {
        super(context, R.layout.custom_data_view, values);
        mContext = context;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_data_view, parent, false);
            holder = new Holder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            holder.space = convertView.findViewById(R.id.space);
            holder.shimmerViewContainer = convertView.findViewById(R.id.shimmer_view_container);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.imageView.setBackgroundResource(R.drawable.btn_pure_dark_gray);
        LocalMarkResource res = getItem(position);
        // Any display still pending for this recycled ImageView is cancelled, so an image
        // requested for an earlier row cannot land on this one.
        ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
        // A drawableId other than -1 is a bundled resource and needs no loading.
        if (res.drawableId != -1)
            holder.imageView.setImageResource(res.drawableId);
        else {
            Bitmap dataImage = DBHelp.findBitmapByUri(res.path);
            // A 2dp corner radius in pixels, used by both the database branch and the ImageLoader
            // displayer so all rows are rounded alike.
            int cornerSize = DisplayUtil.dip2px(mContext, 2);
            if (dataImage != null) {
                RoundedDrawable roundedDrawable = new RoundedDrawable(dataImage, cornerSize, 0);
                holder.imageView.setImageDrawable(roundedDrawable);
            } else {
                // RGB_565 halves the memory per pixel against ARGB_8888, and the image is
                // stretched to the view's size; memory and disk caching are both on.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .displayer(new RoundedBitmapDisplayer(cornerSize))
                        .build();
                if (new File(res.path).exists())
                    ImageLoader.getInstance().displayImage("file://" + res.path, holder.imageView, options);
                else
                    ImageLoader.getInstance().displayImage(res.path, holder.imageView, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                            DBHelp.saveBitmap(mContext, uri, bitmap);
                        }
                    });
            }
        }

        // Only the first row shows the spacer; the else branch hides it again on recycled rows.
        if (position == 0)
            holder.space.setVisibility(View.VISIBLE);
        else
            holder.space.setVisibility(View.GONE);

        // Runs BaseAdapter's own getView handling on this row; its return value is ignored and the
        // view built here is returned.
        super.getView(position, convertView, parent);
        return convertView;
    }

    private void loadImage(final String path, final ImageView imageView) {
        // The inherited bitmap cache is checked first; a freshly loaded image is put at the front
        // of the key list and into the map.
        Bitmap bit = getBitmapFromCache(path);
        if (bit != null) {
            imageView.setImageBitmap(bit);
        } else {
            ImageLoaderUtils.displayLocalImage(path, imageView, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String arg0, View arg1) {

                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

                }

                @Override
                public void onLoadingComplete(String arg0, View arg1,
                                              Bitmap bitmap) {
                    keys.add(0, path);
                    imageCache.put(path, bitmap);
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {

                }
            });
        }
    }


    @Override
    protected Bitmap getBitmap(String path) {
        Bitmap bitmap = null;
        // Evicts from the tail of keys while the map holds more than 15 bitmaps, recycling each
        // one, so after one is added the map holds at most 16. Only a non-null createBitmap result
        // is cached.
        while (imageCache.size() > 15) {
            String lastkey = keys.remove(keys.size() - 1);
            Bitmap lastBitmap = imageCache.remove(lastkey);
            if (lastBitmap != null)
                lastBitmap.recycle();
        }
        bitmap = createBitmap(path);
        if (bitmap != null) {
            keys.add(0, path);
            imageCache.put(path, bitmap);
        }
        return bitmap;
    }

    @Override
    protected Bitmap createBitmap(String path) {

        return null;
    }

    @Override
    public void outUp(int position) {
        super.outUp(position);
        // After super.outUp, the item is taken out of the data list and removed from the CacheData
        // list for its type. An item that is neither a TagResource nor a PasterResource also has
        // its file deleted and is removed from localTDCResource.
        LocalMarkResource res = (LocalMarkResource) getDataList().remove(position);
        if (res != null) {
            if (res instanceof TagResource)
                CacheData.localTagResource.remove(res);
            else if (res instanceof PasterResource)
                CacheData.localPasterResource.remove(res);
            else {
                res.deleteFile();
                CacheData.localTDCResource.remove(res);
            }
        }
    }

    /**
     * Keeps the row's image, leading spacer and shimmer container lookups.
     */
    private static class Holder {
        public ImageView imageView;
        public View space;
        public View shimmerViewContainer;
    }
}
