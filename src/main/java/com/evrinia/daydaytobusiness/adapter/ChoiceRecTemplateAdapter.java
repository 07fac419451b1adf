/*
 * Shows template choices in a RecyclerView. Each card loads the first preview image of its
 * TemplateResource and shows a credit badge for unbought paid templates; cards whose type is not 1
 * also get a mask and an enlarge button that opens ImageZoomActivity. The item count comes from
 * mItems, which the constructor, setList and removeItem keep the same length as res. Preview
 * bitmaps go through loadPreviewBitmap into cacheBitmap, a uri-keyed map of DataImageResource
 * records that clear recycles. Item clicks are passed to the RecyclerViewOnItemClick set by
 * setOnItemClick.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.ImageZoomActivity;
import com.evrinia.daydaytobusiness.modle.TemplateResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.util.QNImageUtil;
import com.evrinia.daydaytobusiness.util.UILRequestManager;
import com.evrinia.daydaytobusiness.view.FitTopImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChoiceRecTemplateAdapter extends RecyclerView.Adapter<ChoiceRecTemplateAdapter.SimpleViewHolder> {
    private Activity mContext;
    /**
     * Holds one entry per template; only its size is read, by getItemCount, while the values are
     * ids from addItem or plain indices from setList.
     */
    private final List<Integer> mItems;
    private final RecyclerView mRecyclerView;
    private int COUNT = 100;
    private List<TemplateResource> res;
    private int mCurrentItemId = 0;
    private HashMap<String, DataImageResource> cacheBitmap = new HashMap<String, DataImageResource>();

    public ChoiceRecTemplateAdapter(Activity context, RecyclerView recyclerView, List<TemplateResource> res) {
        mContext = context;
        mRecyclerView = recyclerView;
        this.res = res;
        // Overwrites the initial 100 with the list size, e.g. 6 templates give six addItem calls
        // and ids 0 to 5.
        COUNT = res.size();
        mItems = new ArrayList<>(COUNT);
        for (int i = 0; i < COUNT; i++) {
            addItem(i);
        }
    }

    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        public final ImageView enlarge;
        public final FitTopImageView preview;
        public final ImageView mask;
        public final ImageView iconCredit;

        public SimpleViewHolder(View view) {
            super(view);
            enlarge = (ImageView) view.findViewById(R.id.enlarge);
            preview = (FitTopImageView) view.findViewById(R.id.preview);
            mask = (ImageView) view.findViewById(R.id.mask);
            iconCredit = (ImageView) view.findViewById(R.id.icon_credit);
        }
    }

    private RecyclerViewOnItemClick onItemClick;

    public static interface RecyclerViewOnItemClick {
        public void onItemClick(View v, int pos);
    }

    public void setOnItemClick(RecyclerViewOnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    public void addItem(int position) {
        // Ids only increase over the adapter's life, so each inserted entry gets a distinct id.
        final int id = mCurrentItemId++;
        mItems.add(position, id);
        notifyItemInserted(position);
    }

    /**
     * Shows a newer list: the count and the binds follow it.
     */
    public void setList(List<TemplateResource> res) {
        // Rebuilds mItems as indices 0 to n-1 to match the new list; it does not notify the
        // RecyclerView, so refreshing is left to the caller.
        this.res = res;
        mItems.clear();
        for (int i = 0; i < res.size(); i++) {
            mItems.add(i);
        }
    }

    public void removeItem(int position) {
        // Removes from both lists so getItemCount stays equal to res.size() before the removal is
        // announced.
        mItems.remove(position);
        res.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.choice_rec_template_item, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {

        // Uses only the first preview uri, so every template needs at least one entry in preview.
        loadPreviewBitmap(holder.preview, res.get(position).preview.get(0));

        // Type 1 shows the plain preview; other types get the mask and the enlarge button.
        if (res.get(position).type == 1) {
            holder.mask.setVisibility(View.GONE);
            holder.enlarge.setVisibility(View.GONE);
        } else {
            holder.mask.setVisibility(View.VISIBLE);
            holder.enlarge.setVisibility(View.VISIBLE);
            holder.enlarge.setTag(res.get(position).preview.get(0));
            holder.enlarge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the preview's on-screen position and size together with the uri and
                    // item position, started with request code 0 so the result returns to the
                    // hosting activity.
                    int[] location = new  int[2] ;
                    String imageUri = (String)v.getTag();
                    String defaultImage = imageUri;
                    holder.preview.getLocationOnScreen(location);
                    Intent intent = new Intent(mContext, ImageZoomActivity.class);
                    intent.putExtra("imageUri", imageUri);
                    intent.putExtra("imagePath", defaultImage);
                    intent.putExtra("locationX",  location[0]);
                    intent.putExtra("locationY", location[1]);
                    intent.putExtra("width", holder.preview.getWidth());
                    intent.putExtra("height", holder.preview.getHeight());
                    intent.putExtra("mActivity", "ChoiceRecTemplateAdapter");
                    intent.putExtra("position", position);
                    mContext.startActivityForResult(intent, 0);
                }
            });

        }

        // Badge only when credit is above zero and material_id is absent from
        // CacheData.mTemBuyRecordList.
        if (res.get(position).credit > 0
                && !CacheData.mTemBuyRecordList.contains(res.get(position).material_id)) {
            holder.iconCredit.setVisibility(View.VISIBLE);
        } else {
            holder.iconCredit.setVisibility(View.GONE);
        }

        View itemView = holder.itemView;
        itemView.setTag(res.get(position));
        // The listener captures the position this bind was made for and forwards it with the
        // clicked view; with no listener set, clicks do nothing.
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (onItemClick != null) {
                    onItemClick.onItemClick(v, position);
                }
            }
        });
    }

    /**
     * Looks in the memory map, then the database, and only then downloads. The download is sized
     * to two thirds of the screen width, e.g. 720 px on a 1080 px screen. The result is cached
     * under the original uri, not the sized one, and shown only if the view still wants this uri.
     */
    private void loadPreviewBitmap(final ImageView imageView, final String uri) {
        // Tagging the view with its uri first lets the async callback tell whether a reused view
        // has since been bound to another template.
        imageView.setTag(uri);
        if (cacheBitmap.containsKey(uri)) {
            imageView.setImageBitmap(cacheBitmap.get(uri).getImage());
        } else {
            DataImageResource image = DataImageResource.find(mContext, uri);
            if (image == null) {
                String imageUri = QNImageUtil.getImageByWidth(uri, HlgApplication.getApp().getScreenWidth()*2/3);
                UILRequestManager.loadImage(imageUri,new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        if (uri.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                        // Saves even when the view has moved on, so the download still fills the
                        // database and the map.
                        saveCacheBitmap(uri, bitmap);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } else {
                imageView.setImageBitmap(image.getImage());
                saveCacheBitmap(uri, image);
            }
        }
    }

    /**
     * For a fresh download: wraps the bitmap, writes it to the database, then maps it.
     */
    private void saveCacheBitmap(String uri, Bitmap bitmap) {
        DataImageResource imageRes = DataImageResource.getInstance(uri, bitmap);
        imageRes.save(mContext);
        cacheBitmap.put(uri, imageRes);
    }

    /**
     * For a record already read from the database, so it is only mapped and not written again.
     */
    private void saveCacheBitmap(String uri, DataImageResource imageRes) {
        cacheBitmap.put(uri, imageRes);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Recycles every cached bitmap and drops its bytes, then empties the map; bitmaps still shown
     * by bound views are recycled too, so call it only once those views are done.
     */
    public void clear() {
        Iterator<Map.Entry<String, DataImageResource>> iter = cacheBitmap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, DataImageResource> entry = iter.next();
            DataImageResource val = entry.getValue();
            val.image.recycle();
            val.image_byte = null;
        }
        cacheBitmap.clear();
    }
}
