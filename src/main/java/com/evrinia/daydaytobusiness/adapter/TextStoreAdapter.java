/*
 * Shows text resources for the store screen in text_store_item cells, reusing the holder and image
 * map of TextToolAdapter. Image lookup runs on a new thread for each bind. The shared map and the
 * local database are checked first, and a hit is posted back through a Handler. Otherwise the
 * image is downloaded through Universal Image Loader, posted back, saved to the database and
 * cached. Each post compares the view's tag with the URI, so a recycled cell only shows the image
 * it currently wants, and a coin badge marks paid, unbought resources.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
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

import java.util.List;

public class TextStoreAdapter extends TextToolAdapter {

	/**
	 * Created with the adapter, so it posts to the looper of the thread that builds the adapter;
	 * view updates from loader threads go through it.
	 */
	Handler mHandler = new Handler();

	public TextStoreAdapter(Context context, List<TextResource> values) {
		super(context, R.layout.text_store_item, values);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.text_store_item, parent,
					false);
			holder = new Holder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.img_mark);
			holder.coin= (ImageView) convertView.findViewById(R.id.coin);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Clears the old image at once because the new one arrives later; without this, a recycled
		// cell would show the previous resource until then.
		holder.imageView.setImageBitmap(null);
		TextResource textRes = getItem(position);

		// The tag records which URI this view now wants; later posts compare against it and drop
		// results for URIs the cell has moved on from.
		holder.imageView.setTag(textRes.content.global.effectImage);
		loadImageThread(holder.imageView, textRes.content.global.effectImage);
		if (textRes.credit > 0 && !(CacheData.mMarkBuyRecordList.contains(textRes.mark_id))) {
			holder.coin.setVisibility(View.VISIBLE);
		}else {
			holder.coin.setVisibility(View.GONE);
		}
		return convertView;
	}

	private void loadImageThread(final ImageView imageView, final String uri) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					loadImage(imageView, uri);
				}catch(Exception e){
					System.out.println();
				}
			}
		}).start();
	}

	protected void loadImage(final ImageView imageView, final String uri) {
		DataImageResource tempDataImage = null;
		// Map access is synchronized because loader threads and the handler's thread both read and
		// write it.
		synchronized (imageCache) {
			tempDataImage = imageCache.get(uri);
		}
		if (tempDataImage == null) {
			tempDataImage = DBHelp.findImageResource(mContext, uri);
		}

		if (tempDataImage != null) {
			final DataImageResource dataImage = tempDataImage;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Skips setting the bitmap if the cell was rebound to another resource in the
					// meantime, but still caches the image.
					if (uri.equals(imageView.getTag())) {
						imageView.setImageBitmap(dataImage.getImage());
					}
					synchronized (imageCache) {
						imageCache.put(uri, dataImage);
					}
				}
			});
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

						@Override
						public void onLoadingComplete(String uri, View view,
								final Bitmap bitmap) {
							// The bitmap is posted so the view is set on the handler's thread,
							// while saving and caching run in this callback.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (uri.equals(imageView.getTag())) {
										imageView.setImageBitmap(bitmap);
									}
								}
							});
							DataImageResource res = DataImageResource
									.getInstance(uri, bitmap);
							res.save(mContext);
							synchronized (imageCache) {
								imageCache.put(uri, res);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}

					});
		}
	}

}
