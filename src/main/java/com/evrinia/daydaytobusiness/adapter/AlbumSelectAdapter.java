/*
 * Shows the album's selected photos as rows of a thumbnail and a delete button, built on
 * ArrayAdapter over the PhotoItem list given to the constructor. Each bind puts the row's
 * PhotoItem in the delete button's tag. One shared listener hands that item back to
 * AlbumActivity.removeSelectPhotoItem, so the activity does the actual removal.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.modle.PhotoItem;
import com.evrinia.daydaytobusiness.util.ImageLoaderUtils;

import java.util.List;

public class AlbumSelectAdapter extends ArrayAdapter<PhotoItem>  {

    private int selectPosition = -1;

    private AlbumActivity mAlbumActivity;

    private LayoutInflater mInflater;

    public AlbumSelectAdapter(AlbumActivity context, List<PhotoItem> values) {
        super(context, R.layout.album_select_item, values);
        mAlbumActivity = context;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setCurrentFocus(int position) {
        selectPosition = position;

    }

    /**
     * One listener serves every row and learns which photo to remove only from the tag getView set
     * on the button, so that tag must be refreshed on each bind.
     */
    private View.OnClickListener deleteListen=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mAlbumActivity.removeSelectPhotoItem((PhotoItem)v.getTag());
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.album_select_item, parent, false);
            holder = new Holder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.album_item_image);
            holder.imageDelete = (ImageView) convertView.findViewById(R.id.delete);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.imageDelete.setTag(getItem(position));
        holder.imageDelete.setOnClickListener(deleteListen);

        // Resets to the default image before the load starts, so a recycled row does not keep
        // showing the previous photo while the local image loads.
        holder.imageView.setImageResource(R.drawable.default_img);
        ImageLoaderUtils.displayLocalImage(getItem(position).getImageUri(), holder.imageView);
        return convertView;
    }

    private static class Holder {
        public ImageView imageView;
        public ImageView imageDelete;
    }

}
