/*
 * Binds tag resources to cells of the custom_data_view layout, on top of the project's generic
 * BaseAdapter, whose getView is still called after binding. Each cell first shows a placeholder
 * launcher icon. It then shows the tag's effect image from the local database or, failing that,
 * from a download through Universal Image Loader that is saved to the database when complete. The
 * first cell shows an extra spacer view, and a coin badge marks tags that cost credit and have not
 * been bought.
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
import com.evrinia.daydaytobusiness.modle.TagResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TagToolAdapter extends BaseAdapter<TagResource> {
	private Context context;
	private LayoutInflater mInflater;

	public TagToolAdapter(Context context, List<TagResource> values) {
		super(context, R.layout.custom_data_view, values);
		this.context = context;

		// This class keeps its own inflater, taken from the context the superclass holds.
		mInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	private static class Holder {
		public ImageView imageView;
		public ImageView coin ;
		public View space;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.custom_data_view, parent,
					false);
			holder = new Holder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
			holder.imageView.setBackgroundResource(R.drawable.btn_pure_dark_gray);
			holder.space = convertView.findViewById(R.id.space);
			holder.coin = (ImageView) convertView.findViewById(R.id.coin);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Resets the recycled cell to the placeholder before loading, so it does not show the
		// previous tag's image while a download runs.
		holder.imageView.setImageResource(R.drawable.ic_launcher);
		loadImage(holder.imageView, getItem(position).effect);

		// Only position 0 gets the spacer; resetting it to GONE elsewhere matters because cells
		// are recycled.
		if (position == 0) {
			holder.space.setVisibility(View.VISIBLE);
		} else {
			holder.space.setVisibility(View.GONE);
		}

		if (getItem(position).credit > 0
				&& !(CacheData.mMarkBuyRecordList.contains(getItem(position).mark_id))) {
			holder.coin.setVisibility(View.VISIBLE);
		}else {
			holder.coin.setVisibility(View.GONE);
		}

		// The superclass getView is called for its effect on the view; its return value is
		// ignored, and the view bound here is returned.
		super.getView(position, convertView, parent);
		return convertView;
	}

	private void loadImage(final ImageView imageView, final String uri) {
		// There is no in-memory map here, so every bind queries the database.
		DataImageResource dataImage = DBHelp.findImageResource(context, uri);
		if (dataImage != null) {
			ImageLoader.getInstance().cancelDisplayTask(imageView);
			imageView.setImageBitmap(dataImage.getImage());
			return;
		}
		// RGB_565 uses two bytes per pixel instead of four but has no alpha, and EXACTLY_STRETCHED
		// scales the image to the view's size.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		ImageLoader.getInstance().displayImage(uri, imageView, options,
				new SimpleImageLoadingListener() {
					public void onLoadingComplete(String uri, View arg1,
							Bitmap bitmap) {
						// Only saves the result to the database; the library itself sets the
						// bitmap on the view.
						DataImageResource res = DataImageResource.getInstance(
								uri, bitmap);
						res.save(context);
					}
				});
	}

	@Override
	protected Bitmap createBitmap(String path) {
		// Supplies no bitmap for any path; images come only through loadImage.
		return null;
	}

	@Override
	public void reorderItems(int oldPosition, int newPosition) {
		super.reorderItems(oldPosition, newPosition);
	}

	@Override
	public void setHideItem(int hidePosition) {
		super.setHideItem(hidePosition);
	}

	/**
	 * Recycles every cached bitmap and drops its byte data, then requests garbage collection; call
	 * it only once these images will not be drawn again, since a recycled bitmap cannot be shown.
	 */
	public void onClear() {
		Iterator<Map.Entry<String, Bitmap>> iter = imageCache.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DataImageResource> entry = (Map.Entry<String, DataImageResource>) (Map.Entry) iter
					.next();
			DataImageResource val = entry.getValue();
			val.image.recycle();
			val.image_byte = null;
		}
		System.gc();
	}
}
