/*
 * Adapter for the user's watermark list. getItem turns items that exist only on the server into
 * path-based ones. getView draws each item from a drawable resource, a bitmap cached through
 * DBHelp, a local file, or a remote URL whose loaded bitmap is then saved through DBHelp. outUp
 * takes an item out of the list and deletes it through StickerSyncUtil.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.datamodle.UserStickerResource;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.util.NetWorkUtils;
import com.evrinia.daydaytobusiness.util.StickerSyncUtil;
import com.evrinia.daydaytobusiness.view.RoundedDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.List;

/**
 * 水印列表：第一项是"制作水印"入口，其余是用户的水印（本地文件 path，或只有服务端图片 picture）
 */
public class StickerToolAdapter extends BaseAdapter<UserStickerResource> {

	public StickerToolAdapter(Context context, List<UserStickerResource> values) {
		super(context, R.layout.custom_data_view, values);
		mContext = context;
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 只有服务端图片的水印以图片地址作为 path，添加到画面时按地址加载
	 */
	@Override
	public UserStickerResource getItem(int position) {
		// This changes the stored object: once path is set to the picture address, the following
		// steps, including the File check in getView, treat that address as the path.
		UserStickerResource res = super.getItem(position);
		if (res != null && res.drawableId == -1 && TextUtils.isEmpty(res.path)
				&& !TextUtils.isEmpty(res.picture)) {
			res.setPath(res.picture);
		}
		return res;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.custom_data_view, parent, false);
			holder = new Holder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
			holder.space = convertView.findViewById(R.id.space);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		convertView.setVisibility(View.VISIBLE);
		holder.imageView.setBackgroundResource(R.drawable.btn_pure_dark_gray);
		UserStickerResource res = getItem(position);
		// A resource id wins, then a path. With neither, the image is cleared so a recycled row
		// does not keep the previous picture.
		if (res.drawableId != -1) {
			holder.imageView.setImageResource(res.drawableId);
		} else if (!TextUtils.isEmpty(res.path)) {
			int cornerSize = DisplayUtil.dip2px(mContext, 2);
			// The bitmap saved through DBHelp is tried before ImageLoader; it gets the same 2 dp
			// corners that RoundedBitmapDisplayer gives loaded images.
			Bitmap dataImage = DBHelp.findBitmapByUri(res.path);
			if (dataImage != null) {
				holder.imageView.setImageDrawable(new RoundedDrawable(dataImage, cornerSize, 0));
			} else {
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
					ImageLoader.getInstance().displayImage(res.path, holder.imageView, options,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
									DBHelp.saveBitmap(mContext, uri, bitmap);
								}
							});
			}
		} else {
			holder.imageView.setImageDrawable(null);
		}

		// The spacer shows only on the first row.
		if (position == 0)
			holder.space.setVisibility(View.VISIBLE);
		else
			holder.space.setVisibility(View.GONE);

		// The base class's getView runs on the bound row, but its return value is ignored and this
		// row is returned.
		super.getView(position, convertView, parent);
		return convertView;
	}

	@Override
	protected Bitmap createBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 移出列表的水印即删除：服务端已有的先标记为待删(user_id -1)，联网时删除服务端和本地；
	 * 只在本地的直接删除记录和文件
	 */
	@Override
	public void outUp(int position) {
		super.outUp(position);
		// The item is removed from the backing list after the base handling, and
		// notifyDataSetChanged below redraws the list.
		UserStickerResource res = getDataList().remove(position);
		if (res != null) {
			StickerSyncUtil sync = new StickerSyncUtil(mContext);
			// custom_id > 0 marks a server record: it is saved with user_id -1 instead of being
			// removed, and the server delete runs only when a network is available.
			if (res.custom_id > 0) {
				res.setUser_id(-1);
				DBHelp.saveOrUpdate(mContext, res);
				if (NetWorkUtils.isNetworkAvailable(mContext)) {
					sync.deleteUserMark(res);
				}
			} else {
				sync.deleteLocalMark(res);
			}
		}
		notifyDataSetChanged();
	}

	private static class Holder {
		public ImageView imageView;
		public View space;
	}
}
