/*
 * Lists template style names as text cells, with the cell at checkPos drawn on a highlighted
 * background and all others on a dark one; setSelected moves the highlight and redraws, and
 * getSelected reports it.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.TempTitle;

import java.util.ArrayList;

public class TemStyleAdapter extends android.widget.BaseAdapter {
    private Activity mActivity;
    private ArrayList<TempTitle> styleList;
    /**
     * Starts at 0, so the first style shows as selected before any choice is made.
     */
    private int checkPos = 0;

    public TemStyleAdapter(Activity activity, ArrayList<TempTitle> styleList) {
        this.mActivity = activity;
        this.styleList = styleList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mActivity.getLayoutInflater().inflate(R.layout.item_grid_tem_style, null);
            holder.tv_style_item = (TextView) convertView.findViewById(R.id.tv_style_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both branches set a background because a recycled cell keeps the last one it had.
        if ( position == checkPos) {
            holder.tv_style_item.setBackgroundResource(R.drawable.btn_tem_style);
        }else {
            holder.tv_style_item.setBackgroundResource(R.drawable.btn_tem_black);
        }
        holder.tv_style_item.setText(styleList.get(position).getValue());
        return convertView;
    }

    @Override
    public int getCount() {
        return styleList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the style's id, not the TempTitle, so callers reading getItem receive the id.
        return styleList.get(position).getId();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelected(int position) {
        checkPos = position;
        notifyDataSetChanged();
    }
    public int getSelected(){
        return checkPos;
    }


    class ViewHolder {
        TextView tv_style_item;
    }
}
