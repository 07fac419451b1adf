/*
 * Builds resized-image URLs by adding a width, or a width and height, query to an image address,
 * and uploads a local image file. upImg first asks the app's server for an upload token, then
 * stores the file under a key made from the given size, and reports that key or a failure to the
 * listener.
 */
package com.evrinia.daydaytobusiness.util;

import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.lidroid.xutils.exception.HttpException;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONException;
import org.json.JSONObject;

public class QNImageUtil {
	/**
	 * 获取尺寸裁剪后的图片地址
	 */
	public static String getImageByWidth(String mImgUrl, int widthScreen) {
		// Assumes mImgUrl has no query string yet; getImageByWidth(".../a.jpg", 720) gives
		// ".../a.jpg?imageView2/2/w/720".
		StringBuilder imgPath = new StringBuilder(mImgUrl);
		imgPath.append("?imageView2/2/w/");
		imgPath.append(widthScreen);
		return imgPath.toString();
	}

	/**
	 * 获取尺寸裁剪后的图片地址
	 */
	public static String getImageByBorder(String mImgUrl, int widthScreen,
			int heightScreen) {
		StringBuilder imgPath = new StringBuilder(mImgUrl);
		imgPath.append("?imageView2/2/w/");
		imgPath.append(widthScreen);
		imgPath.append("/h/");
		imgPath.append(heightScreen);
		return imgPath.toString();
	}

	public interface OnQNImgListener {
		void complete(String imgPath);
		void fail();
	}

	public static void upImg(final String imgPath, final int width,
			final int height, final OnQNImgListener mOnQNImgListener) {
		// Every path ends in at most one listener call: fail() for a token request error, a
		// response without "token" or an unsuccessful upload, and complete(key) otherwise; a null
		// listener makes the whole call silent.
		PhoneClient.getQNToken(new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				try {
					JSONObject result = new JSONObject(responseResult);
					String token = result.getString("token");
					UploadManager upManage = new UploadManager();
					String key = PhoneClient.getAvatarName(width, height);
					upManage.put(imgPath, key, token,
							new UpCompletionHandler() {
								@Override
								public void complete(String key,
										ResponseInfo info, JSONObject response) {
									if (mOnQNImgListener == null)
										return;
									if (info != null && info.isOK())
										mOnQNImgListener.complete(key);
									else
										mOnQNImgListener.fail();
								}
							}, null);
				} catch (JSONException e) {
					if (mOnQNImgListener != null)
						mOnQNImgListener.fail();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (mOnQNImgListener != null)
					mOnQNImgListener.fail();
			}
		});
	}
}
