/*
 * Binds text resources to custom_data_view cells on top of the project's generic BaseAdapter, and
 * shares its Holder and image map with TextStoreAdapter. Entries of type 9 show a bundled
 * drawable. Other entries load their effect image from an in-memory map, then the local database,
 * then a download through Universal Image Loader that is saved and cached. Position 0 gets a
 * spacer, position 1 a border, and paid unbought entries a coin. outUp removes an entry from both
 * the adapter's list and CacheData.localTextResource, and onClear recycles every cached bitmap.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.TextResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TextToolAdapter extends BaseAdapter<TextResource> {

	/**
	 * Maps a URI to its loaded image and is protected so subclasses share it; entries are never
	 * removed, and onClear only frees their bitmap data.
	 */
	protected Map<String, DataImageResource> imageCache = new HashMap<String, DataImageResource>();

	/**
	 * Lets subclasses supply their own item layout; the two-argument constructor uses
	 * custom_data_view.
	 */
	public TextToolAdapter(Context context, int itemLayout,
			List<TextResource> values) {
		super(context, itemLayout, values);
	}

	public TextToolAdapter(Context context, List<TextResource> values) {
		this(context, R.layout.custom_data_view, values);
	}

	/**
	 * Public and static so subclasses can reuse it; TextStoreAdapter fills only imageView and
	 * coin.
	 */
	public static class Holder {
		public ImageView imageView;
		public ImageView coin;
		public ImageView border;
		public View space;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.custom_data_view, parent,
					false);
			holder = new Holder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
			holder.imageView
					.setBackgroundResource(R.drawable.btn_pure_dark_gray);
			holder.space = convertView.findViewById(R.id.space);
			holder.coin = (ImageView) convertView.findViewById(R.id.coin);
			holder.border = (ImageView) convertView.findViewById(R.id.border);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		TextResource textRes = getItem(position);
		// Type 9 entries carry a drawable id bundled with the app instead of a URI, so no lookup
		// or download happens for them.
		if (textRes.type == 9) {
			holder.imageView.setImageResource(textRes.drawableId);
		} else {
			loadImage(holder.imageView, textRes.content.global.effectImage);
		}

		if (position == 0) {
			holder.space.setVisibility(View.VISIBLE);
		} else {
			holder.space.setVisibility(View.GONE);
		}

		if (this.getItem(position).credit > 0
				&& !(CacheData.mMarkBuyRecordList.contains(this.getItem(position).mark_id))) {
			holder.coin.setVisibility(View.VISIBLE);
		} else {
			holder.coin.setVisibility(View.GONE);
		}

		// Only position 1 shows the border; both branches are needed because cells are recycled.
		if (position == 1) {
			holder.border.setVisibility(View.VISIBLE);
		} else {
			holder.border.setVisibility(View.GONE);
		}

		// The superclass getView runs for its effect on the view; the view bound here is what is
		// returned.
		super.getView(position, convertView, parent);
		return convertView;
	}

	protected void loadImage(final ImageView imageView, final String uri) {
		DataImageResource tempDataImage = null;
		if (imageCache.containsKey(uri)) {
			tempDataImage = imageCache.get(uri);
		} else {
			tempDataImage = DBHelp.findImageResource(mContext, uri);
		}
		// A hit cancels any download still tied to this recycled view, so that download cannot
		// overwrite the image just set.
		if (tempDataImage != null) {
			final DataImageResource dataImage = tempDataImage;
			ImageLoader.getInstance().cancelDisplayTask(imageView);
			imageView.setImageBitmap(dataImage.getImage());
			imageCache.put(uri, dataImage);
		} else {
			ImageLoader.getInstance().displayImage(uri, imageView,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {

						}

						// Saves and caches the result; the library sets the bitmap on the view
						// itself.
						@Override
						public void onLoadingComplete(String uri, View view,
								final Bitmap bitmap) {
							DataImageResource res = DataImageResource
									.getInstance(uri, bitmap);
							res.save(mContext);
							imageCache.put(uri, res);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}

					});
		}
	}

	/**
	 * Frees each cached bitmap and its byte data, then asks for garbage collection; the map
	 * entries stay, so call this only when these images will not be drawn again.
	 */
	public void onClear() {
		Iterator<Map.Entry<String, DataImageResource>> iter = imageCache.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DataImageResource> entry = iter.next();
			DataImageResource val = entry.getValue();
			val.image.recycle();
			val.image_byte = null;
		}
		System.gc();
	}

	@Override
	protected Bitmap createBitmap(String path) {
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

	@Override
	public void onDrag(int start, int to) {
		super.onDrag(start, to);
	}

	/**
	 * After the superclass handles the release at this position, the entry is removed from the
	 * list and from CacheData.localTextResource, so it also leaves the shared local set.
	 */
	@Override
	public void outUp(int position) {
		super.outUp(position);

		TextResource res = getDataList().remove(position);
		CacheData.localTextResource.remove(res);
	}

}
