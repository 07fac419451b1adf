package com.evrinia.daydaytobusiness.widget.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One page per image URL. A page's tag is its Integer index in the list, and a click on it goes
 * to the OnBannerClickListener.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private Context context;
	private List<String> imageUrls;
	private OnBannerClickListener onBannerClickListener;

	public ImagePagerAdapter(Context context, List<String> imageUrls, OnBannerClickListener listener) {
		this.context = context;
		this.imageUrls = imageUrls;
		this.onBannerClickListener = listener;
	}

	@Override
	public int getCount() {
		return imageUrls == null ? 0 : imageUrls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setTag(position);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onBannerClickListener != null) {
					onBannerClickListener.onClick(v);
				}
			}
		});
		ImageLoader.getInstance().displayImage(imageUrls.get(position), imageView);
		container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Pages are rebuilt after notifyDataSetChanged, so a replaced list shows its new images.
		return POSITION_NONE;
	}
}
