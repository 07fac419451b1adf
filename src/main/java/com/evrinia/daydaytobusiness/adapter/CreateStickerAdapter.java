/*
 * Supplies the rows of a sticker-template picker. Each row shows the template's background image,
 * and a coin badge while the template costs credit and has not been bought. The selected row also
 * shows the shop name and weixin text. A background bitmap is looked up first in a small in-memory
 * cache, then in the database through DBHelp, and only then fetched with ImageLoader, after which
 * it is saved to the database and cached. Selection goes through processSelectItem, which may
 * first run a purchase through MarkBuyRecord; onClear recycles the cached bitmaps and nulls both
 * cache structures.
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
import com.evrinia.daydaytobusiness.MarkBuyRecord;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.Resource;
import com.evrinia.daydaytobusiness.modle.StickerResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.view.CreateStickerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CreateStickerAdapter extends BaseAdapter<StickerResource> {

    private Context context;
    private String shopName, weixin;
    /**
     * The row view last marked selected by selectItemSetText, kept so it can be deselected and its
     * text cleared when another row is chosen.
     */
    private View selectStickerItemView;
    /**
     * Position of the selected row; -1 matches no position, so no row is highlighted until
     * setCurrentFocus is called.
     */
    private int selectPosition = -1;
    private LayoutInflater mInflater;
    private Map<String, DataImageResource> imageCache = new HashMap<String, DataImageResource>();
    /**
     * Cache keys ordered most recent first; the last element is the first to be evicted when the
     * cache is full.
     */
    protected List<String> keys = new ArrayList<String>();

    public CreateStickerAdapter(Context context, List<StickerResource> values) {
        super(context, R.layout.adapter_create_sticker, values);
        this.context = context;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setCurrentFocus(int position) {
        selectPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_create_sticker, parent, false);
            holder = new Holder();
            holder.imageView = (CreateStickerView) convertView.findViewById(R.id.icon);
            holder.coin = (ImageView) convertView.findViewById(R.id.coin);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // The launcher icon serves as a placeholder so a recycled row does not keep showing the
        // previous item's background while the new one loads.
        holder.imageView.setImageResource(R.drawable.ic_launcher);
        holder.imageView.setStickerRes(getItem(position));
        loadImage(holder.imageView, getItem(position).content.background);
        /*
         * 在创建选项卡中选择贴图模板，显示商家信息
         */
        if (selectPosition != position) {
            // Only the row at selectPosition gets the shop and weixin text; the others are cleared
            // because a recycled view may still hold text from when it was the selected row.
            convertView.setSelected(false);
            holder.imageView.clearText();
        } else {
            convertView.setSelected(true);
            holder.imageView.setText(shopName, weixin);
        }

        StickerResource strickerRes = getItem(position);
        // The coin badge marks a paid template (credit above zero) whose mark_id is not yet in the
        // purchased list.
        if (strickerRes.credit > 0 && !CacheData.mMarkBuyRecordList.contains(strickerRes.mark_id))
            holder.coin.setVisibility(View.VISIBLE);
        else
            holder.coin.setVisibility(View.GONE);
        return convertView;
    }

    private void loadImage(final ImageView imageView, String uri) {
        // Tagging the view with the requested uri lets the download callback tell whether the view
        // was rebound to another row before the image arrived.
        imageView.setTag(uri);
        final DataImageResource dataImage = getDataImage(uri);
        if (dataImage != null) {
            imageView.setImageBitmap(dataImage.getImage());
        } else {
            ImageLoader.getInstance().loadImage(uri, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String arg0, View arg1) {

                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

                }

                @Override
                public void onLoadingComplete(String uri, View arg1, Bitmap bitmap) {
                    // The bitmap is drawn only if the view still waits for this uri; it is saved
                    // to the database and cached either way.
                    if (uri.equals(imageView.getTag()))
                        imageView.setImageBitmap(bitmap);
                    DataImageResource dataImage = DataImageResource.getInstance(uri, bitmap);
                    dataImage.save(context);
                    // imageCache is null after onClear, so a download finishing after that is
                    // stored in the database but not cached.
                    if (imageCache != null)
                        addDataImage(uri, dataImage);
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {

                }
            });
        }
    }

    private DataImageResource getDataImage(String uri) {
        DataImageResource dataImage;
        // containsKey is used rather than a null check on get, so a uri cached with a null value
        // (not found in the database) skips a second database query and loadImage downloads it.
        if (imageCache.containsKey(uri)) {
            dataImage = imageCache.get(uri);
        } else {
            dataImage = DBHelp.findImageResource(context, uri);
            addDataImage(uri, dataImage);
        }
        return dataImage;
    }

    private void addDataImage(String uri, DataImageResource dataImage) {
        // An existing key is moved to the front instead of duplicated. Eviction then drops the
        // oldest keys until fewer than eight remain, so the cache never holds more than eight. For
        // example, with eight keys and a new uri, one key is evicted and the count returns to
        // eight. Evicted images are destroyed.
        keys.remove(uri);
        int count = 8;
        while (keys.size() >= count) {
            String tempUri = keys.remove(keys.size() - 1);
            DataImageResource tempDataImage = imageCache.remove(tempUri);
            if (tempDataImage != null)
                tempDataImage.destroy();
        }
        imageCache.put(uri, dataImage);
        keys.add(0, uri);
    }

    @Override
    protected Bitmap createBitmap(String path) {
        return null;
    }

    /*
     * 选中指定位置的贴图样式
     */
    public void processSelectItem(final int position, final View view) {
        final StickerResource strickerRes = getItem(position);
        // A paid template not yet bought must be purchased through MarkBuyRecord before it is
        // selected; free or already bought templates are selected at once.
        if (strickerRes.credit > 0 && !CacheData.mMarkBuyRecordList.contains(strickerRes.mark_id)) {
            MarkBuyRecord.markBuy(context, strickerRes, new MarkBuyRecord.MarkBuyListen() {

                @Override
                public void requestSuccess(Resource res) {
                    selectItemSetText(view, position);
                    notifyDataSetChanged();
                }

                @Override
                public void requestFailure() {
                    // On failure the selection stays as it was; the refresh only redraws the rows.
                    notifyDataSetChanged();
                }
            });
        } else {
            selectItemSetText(view, position);
        }

    }

    private void selectItemSetText(View view, int position) {
        // The previous view's highlight and text are cleared directly and the new view is marked
        // at once. setCurrentFocus and the refresh then make getView apply the same state by
        // position.
        if (selectStickerItemView != null) {
            selectStickerItemView.setSelected(false);
            CreateStickerView imageView = (CreateStickerView) selectStickerItemView.findViewById(R.id.icon);
            imageView.clearText();
        }
        selectStickerItemView = view;
        selectStickerItemView.setSelected(true);
        CreateStickerView imageView = (CreateStickerView) selectStickerItemView.findViewById(R.id.icon);
        imageView.setText(shopName, weixin);
        setCurrentFocus(position);
        notifyDataSetChanged();
    }

    /*
     * 设置商家信息
     */
    public void setShop(String text) {
        // Refreshing makes getView write the new text onto the selected row.
        this.shopName = text;
        notifyDataSetChanged();
    }

    public void setWeixin(String text) {
        this.weixin = text;
        notifyDataSetChanged();
    }

    public void onClear() {
        // Every non-null cached bitmap is recycled and its byte data dropped. Both the map and the
        // key list are then cleared and nulled, and a collection is requested.
        Iterator<Map.Entry<String, DataImageResource>> iter = imageCache.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, DataImageResource> entry = iter.next();
            DataImageResource val = (DataImageResource) entry.getValue();
            // Entries not found in the database are cached as null until loaded
            if (val != null) {
                val.image.recycle();
                val.image_byte = null;
            }
        }
        imageCache.clear();
        imageCache = null;
        keys.clear();
        keys = null;
        System.gc();
    }

    /**
     * Keeps the row's sticker view and coin badge lookups, stored on the row view through setTag.
     */
    private static class Holder {
        public CreateStickerView imageView;
        public ImageView coin;
    }
}
