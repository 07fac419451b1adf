package com.evrinia.daydaytobusiness.util.sharesdk;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.evrinia.daydaytobusiness.util.Toastor;

import java.util.HashMap;

/**
 * Shares through ShareSDK: an image alone (shareImage) or a titled link with text and an image
 * (share). The image is a local file (shareSDImg) or a URL (shareNetImg). Results arrive on the
 * main thread after the call, so a listener set just after it still gets them.
 */
public class ShareUtils implements PlatformActionListener {

	/** The image is a local file path. */
	public static final int shareSDImg = 1;
	/** The image is a URL. */
	public static final int shareNetImg = 2;

	private Context context;

	private String title;
	private String imageUrl;
	private String content;
	private String url;
	private int imageFlag = shareSDImg;

	private OnShareSuccessListener mOnShareSuccessListener;

	public interface OnShareSuccessListener {
		void onSucces(String platformName);
	}

	public ShareUtils(Context context) {
		this.context = context;
	}

	public void setOnShareListener(OnShareSuccessListener listener) {
		mOnShareSuccessListener = listener;
	}

	/**
	 * @param image a file path (flag shareSDImg) or a URL (flag shareNetImg)
	 */
	public void setShareImageParams(String image, int flag) {
		this.imageUrl = image;
		this.imageFlag = flag;
	}

	/**
	 * @param imgUrl a file path (flag shareSDImg) or a URL (flag shareNetImg)
	 * @param url    the link that is shared
	 */
	public void setShareParams(String title, String imgUrl, String content, String url, int flag) {
		this.title = title;
		this.imageUrl = imgUrl;
		this.content = content;
		this.url = url;
		this.imageFlag = flag;
	}

	/**
	 * Shares the image set by setShareImageParams to the platform.
	 */
	public void shareImage(String platformName) {
		Platform platform = ShareSDK.getPlatform(platformName);
		if (platform == null) {
			return;
		}
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setShareType(Platform.SHARE_IMAGE);
		setImage(sp);
		platform.setPlatformActionListener(this);
		platform.share(sp);
	}

	/**
	 * Shares the link set by setShareParams to the platform, in the form the platform takes: Weibo
	 * gets the text with the link appended and the image; QQ and QZone a title linking to the URL;
	 * WeChat a web page.
	 */
	public void share(String platformName) {
		Platform platform = ShareSDK.getPlatform(platformName);
		if (platform == null) {
			return;
		}
		Platform.ShareParams sp = new Platform.ShareParams();
		if (SinaWeibo.NAME.equals(platformName)) {
			sp.setText(content + url);
		} else if (QQ.NAME.equals(platformName) || QZone.NAME.equals(platformName)) {
			sp.setTitle(title);
			sp.setTitleUrl(url);
			sp.setText(content);
			sp.setSite(title);
			sp.setSiteUrl(url);
		} else {
			sp.setShareType(Platform.SHARE_WEBPAGE);
			sp.setTitle(title);
			sp.setText(content);
			sp.setUrl(url);
		}
		setImage(sp);
		platform.setPlatformActionListener(this);
		platform.share(sp);
	}

	private void setImage(Platform.ShareParams sp) {
		if (imageUrl == null) {
			return;
		}
		if (imageFlag == shareNetImg) {
			sp.setImageUrl(imageUrl);
		} else {
			sp.setImagePath(imageUrl);
		}
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		if (action == Platform.ACTION_SHARE && mOnShareSuccessListener != null) {
			mOnShareSuccessListener.onSucces(platform.getName());
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		Toastor.showSingletonToast(context, "分享失败");
	}

	@Override
	public void onCancel(Platform platform, int action) {
	}
}
