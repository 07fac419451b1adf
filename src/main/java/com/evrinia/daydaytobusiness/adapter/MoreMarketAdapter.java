/*
 * Shows a grid of templates. Each cell has a width-scaled preview sized to half the screen at a
 * 9:16 ratio, an optional enlarge button and a status icon. From the template's credit, the cached
 * purchase list and whether DBHelp already holds its details, getView decides what a tap on the
 * preview does and stores that action code in the preview's tag. onClick reads the tags back:
 * download and buy both go through TemBuyRecord before opening the album, repeat opens it
 * directly, and enlarge hands the preview's position and size to ImageZoomActivity.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.TemBuyRecord;
import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.context.ImageZoomActivity;
import com.evrinia.daydaytobusiness.context.MoreMarketActivity;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.modle.TemplateResource;
import com.evrinia.daydaytobusiness.util.QNImageUtil;
import com.evrinia.daydaytobusiness.util.ScreenUtil;
import com.evrinia.daydaytobusiness.util.UILRequestManager;
import com.evrinia.daydaytobusiness.view.FitTopImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 更多模板适配器
 */
public class MoreMarketAdapter extends android.widget.BaseAdapter implements View.OnClickListener {
    ArrayList<TemplateResource> dataList;
    int width, height;
    MoreMarketActivity mActivity;
    /**
     * Action codes stored under tag_second on the preview view. REPEAT opens the template at once;
     * DOWNING and BUYING first request its details.
     */
    private final int REPEAT = 0, DOWNING = 1, BUYING = 2;
    /**
     * Category id, sent with the analytics event and stored in CacheData.curTempId when a template
     * is picked.
     */
    int funcId;

    public MoreMarketAdapter(MoreMarketActivity activity, ArrayList<TemplateResource> dataList,
                             int funcId) {
        this.mActivity = activity;
        this.dataList = dataList;
        this.funcId = funcId;
        int sWidth = ScreenUtil.getScreenWidth(mActivity);
        float dimension = mActivity.getResources().getDimension(R.dimen.x10);
        // Cell width is half the screen less the x10 dimension, and the height keeps a 9:16 ratio.
        // On a 1080 px screen with x10 at 10 px, the width is 530 and the height is 530*16/9 = 942
        // after integer division.
        width = sWidth / 2 - (int) dimension;
        height = width * 16 / 9;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mActivity.getLayoutInflater().inflate(
                    R.layout.item_grid_more_template, null);
            holder.img_tem = (FitTopImageView) convertView.findViewById(R.id.img_tem);
            holder.img_tem_enlarge = (ImageView) convertView.findViewById(R.id.img_tem_enlarge);
            holder.img_tem_download = (ImageView) convertView.findViewById(R.id.img_tem_download);
            holder.img_mask = (ImageView) convertView.findViewById(R.id.img_mask);
            // Listeners are attached once per inflated view, while the position they act on is
            // re-tagged on every bind.
            holder.img_tem.setOnClickListener(this);
            holder.img_tem_enlarge.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // tag_first carries the row position on both clickable views; tag_second on the enlarge
        // button carries the preview view, whose screen location onClick needs.
        holder.img_tem.setTag(R.id.tag_first, position);
        holder.img_tem_enlarge.setTag(R.id.tag_first, position);
        holder.img_tem_enlarge.setTag(R.id.tag_second, holder.img_tem);
        TemplateResource templateResource = dataList.get(position);
        // A non-null result means the template's details are already stored locally, which decides
        // between download and repeat below.
        TemplateDetailsResource templateDetailsResource = DBHelp.findTemplateDetailsResource(
                mActivity, templateResource.material_id);
        // Only the first preview is shown, requested at the cell width.
        String uri = QNImageUtil.getImageByWidth(templateResource.preview.get(0), width);
        ViewGroup.LayoutParams layoutParams = holder.img_tem.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        holder.img_tem.setLayoutParams(layoutParams);
        UILRequestManager.displayImageNoCache(uri, holder.img_tem);

        // Templates of type 1 show neither the enlarge button nor the mask.
        if (templateResource.type == 1) {
            holder.img_tem_enlarge.setVisibility(View.GONE);
            holder.img_mask.setVisibility(View.GONE);
        } else {
            holder.img_tem_enlarge.setVisibility(View.VISIBLE);
            holder.img_mask.setVisibility(View.VISIBLE);
        }

        // Set visible again because the REPEAT branches hide it and the view may be recycled.
        holder.img_tem_download.setVisibility(View.VISIBLE);
        if (templateResource.credit != 0)//有金币的
        {
            // A paid template counts as bought when its material_id is in mTemBuyRecordList.
            // Bought and stored gives REPEAT with no icon, bought but not stored gives DOWNING
            // with the download icon, and not bought gives BUYING with the credit icon.
            if (CacheData.mTemBuyRecordList != null
                    && CacheData.mTemBuyRecordList.contains(templateResource.material_id)) {
                if (templateDetailsResource == null) {
                    holder.img_tem.setTag(R.id.tag_second, DOWNING);
                    holder.img_tem_download.setImageResource(R.drawable.ic_tem_download);
                } else {
                    holder.img_tem.setTag(R.id.tag_second, REPEAT);
                    holder.img_tem_download.setVisibility(View.GONE);
                }

            } else {
                holder.img_tem.setTag(R.id.tag_second, BUYING);
                holder.img_tem_download.setImageResource(R.drawable.icon_pgc_credit);

            }

        } else {
            if (templateDetailsResource == null) {
                // 本地没有数据
                holder.img_tem.setTag(R.id.tag_second, DOWNING);
                holder.img_tem_download.setImageResource(R.drawable.ic_tem_download);
            } else {
                // 重复选择
                holder.img_tem.setTag(R.id.tag_second, REPEAT);
                holder.img_tem_download.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private void selectItem(int material_id) {
        // When the activity was opened for REQUEST_BACK_RESULT, the material_id goes back to the
        // caller with RESULT_OK and the activity finishes; otherwise AlbumActivity is started with
        // it.
        if (mActivity.currentRequestType == MoreMarketActivity.REQUEST_BACK_RESULT) {
            Intent i = new Intent(mActivity, AlbumActivity.class);
            i.putExtra("material_id", material_id);
            mActivity.setResult(mActivity.RESULT_OK, i);
            mActivity.finish();
        } else {
            Intent i = new Intent(mActivity, AlbumActivity.class);
            i.putExtra("material_id", material_id);
            mActivity.startActivity(i);
        }
    }

    @Override
    public void onClick(View v) {
        int pos = (Integer) v.getTag(R.id.tag_first);
        TemplateResource templateResource = dataList.get(pos);
        switch (v.getId()) {
            case R.id.img_tem: {
                int action = (Integer) v.getTag(R.id.tag_second);
                switch (action) {
                    case DOWNING:
                    case BUYING:
                        // Downloading and buying share one request, given the template's credit.
                        // On success the analytics event is sent with funcId, CacheData.curTempId
                        // is set and the album opens with the id from the returned details. Either
                        // outcome refreshes the grid so the status icons are recomputed.
                        TemBuyRecord.requestTemDetailRes(mActivity, templateResource.material_id,
                                templateResource.credit, new TemBuyRecord.requestListen() {

                                    @Override
                                    public void requestSuccess(TemplateDetailsResource res) {
                                        MobclickAgent.onEvent(mActivity, "Category_Template_Click",
                                                "type_" + funcId);
                                        CacheData.curTempId = funcId;
                                        selectItem(res.data.material_id);
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public void requestFailure() {
                                        notifyDataSetChanged();
                                    }
                                });
                        break;
                    case REPEAT:
                        selectItem(templateResource.material_id);
                        break;
                }
            }
            break;
            case R.id.img_tem_enlarge: {
                // The preview view's on-screen position, the cell size and both the full and
                // width-scaled preview uris are passed to ImageZoomActivity, started for a result
                // with request code 0.
                ImageView tagView = (ImageView) v
                        .getTag(R.id.tag_second);
                int[] location = new int[2];
                tagView.getLocationOnScreen(location);

                String defaultImage = QNImageUtil.getImageByWidth(templateResource.preview.get(0), width);
                String imageUri = templateResource.preview.get(0);

                Intent intent = new Intent(mActivity,
                        ImageZoomActivity.class);
                intent.putExtra("imageUri",
                        imageUri);
                intent.putExtra("imagePath", defaultImage);
                intent.putExtra("locationX", location[0]); // 坐标x
                intent.putExtra("locationY", location[1]); // 坐标y
                intent.putExtra("width", width);
                intent.putExtra("height", height);
                intent.putExtra("mActivity", "mMoreMarket");
                intent.putExtra("position", pos);
                mActivity.startActivityForResult(intent, 0);
            }
            break;
        }
    }

    public void setDataChange(ArrayList<TemplateResource> dataList) {
        // Replaces the list reference rather than copying its items, then redraws.
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    class ViewHolder {
        FitTopImageView img_tem;
        ImageView img_tem_enlarge;
        ImageView img_mask;
        ImageView img_tem_download;
    }
}
