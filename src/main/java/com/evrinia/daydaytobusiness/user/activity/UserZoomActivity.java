/*
 * Shows one picture from the user's works or favourites full screen, zooming out from the list
 * thumbnail's on-screen rectangle and back into it on exit. onCreate reads the thumbnail geometry
 * and a WorkList from the intent, fetches the cached thumbnail synchronously and hands it to
 * ZoomPreView; when the zoom-in completes, the full picture is loaded into the GestureImageView
 * and also written to a local file for sharing. A tap or back press runs the reverse transform,
 * and its completion finishes the activity. A bottom dialog offers gallery save, server-side
 * delete or unfavourite, reuse, and sharing, reporting to the caller with result code 1 after a
 * confirmed delete and 2 for reuse. defaultImage is shared state: it starts as the thumbnail, is
 * replaced by the full bitmap once loaded, and is what save and share read.
 */
package com.evrinia.daydaytobusiness.user.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.WorkList;
import com.evrinia.daydaytobusiness.util.BottomInDialog;
import com.evrinia.daydaytobusiness.util.FileOprUtil;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.evrinia.daydaytobusiness.util.UILRequestManager;
import com.evrinia.daydaytobusiness.util.sharesdk.ShareUtils;
import com.evrinia.daydaytobusiness.view.LoadingDialog;
import com.evrinia.daydaytobusiness.view.ZoomPreView;
import com.evrinia.daydaytobusiness.view.gestureImageview.GestureImageView;
import com.evrinia.daydaytobusiness.view.gestureImageview.GestureImageViewTouchListener;
import com.lidroid.xutils.exception.HttpException;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserZoomActivity extends BaseActivity implements View.OnClickListener {

	
	ZoomPreView zoomPreView;
	
	View gestureImageLayout;
	GestureImageView gestureImageView;
	private Bitmap defaultImage;
	private String imagePath;
	
	private int mLocationX;
	private int mLocationY;
	private int mWidth;
	private int mHeight;
	LoadingDialog mLoadingDialog = null;

	private boolean isWork;

	private BottomInDialog mImageDialog;

	private WorkList mWork;
	/**
	 * Receives results from the background save thread: what 0 toasts success, 1 toasts failure.
	 * It is created during activity construction, so the toasts run on the main thread.
	 */
	Handler hanlder = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				ToastUtils.showToast("保存成功");
				break;
			case 1:
				ToastUtils.showToast("保存失败");
				break;

			default:
				break;
			}
		};
	};
	private ImageView img_cancle_share;
	private TextView tv_cancle_share;
	/**
	 * Path of the local copy written by saveLocImage; stays null until that has run, and only the
	 * Sina share uses it.
	 */
	private String sharePath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_zoom);
		mLoadingDialog = new LoadingDialog(UserZoomActivity.this, R.style.Guide_Style);
		
		Intent intent = getIntent();
		mLocationX = intent.getIntExtra("locationX", 0);
		mLocationY = intent.getIntExtra("locationY", 0);
		mWidth = intent.getIntExtra("width", 0);
		mHeight = intent.getIntExtra("height", 0);
		isWork = intent.getBooleanExtra("isWork", false);
		// Callers must supply a WorkList here, because its content is read just below without a
		// null check.
		mWork = (WorkList) intent.getSerializableExtra("mWork");
		imagePath = intent.getStringExtra("imagePath");
		//本地缓存获取，与 列表缓存key相同
		defaultImage = UILRequestManager.mImageLoader.loadImageSync(imagePath);
		String imageUri = mWork.content.getPicture();
		final ImageView img_zoom_dialog = (ImageView) findViewById(R.id.img_zoom_dialog);
		img_zoom_dialog.setVisibility(View.VISIBLE);
		img_zoom_dialog.setOnClickListener(this);
		initImageDialog();
		gestureImageLayout = findViewById(R.id.gesture_image_layout);
		gestureImageView = (GestureImageView) findViewById(R.id.gesture_image);
		zoomPreView = (ZoomPreView) findViewById(R.id.zoom_image);
		//从列表图片开始缩放
		zoomPreView.setOriginalInfo(defaultImage, mWidth, mHeight, mLocationX, mLocationY);
		
		//大图隐藏
		gestureImageView.setOnSingClickListener(new GestureImageViewTouchListener.OnSingClickListener() {

			@Override
			public void onSingClick() {
				img_zoom_dialog.setVisibility(View.GONE);
				exit();
			}
		});
		
		//缩小结束
		ZoomPreView.TransformListener end = new ZoomPreView.TransformListener() {
			
			@Override
			public void onTransformstart() {
				gestureImageLayout.setVisibility(View.GONE);
				zoomPreView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onTransformComplete() {
					finish();
			}
		};
		
		//放大开始，获取大图
		ZoomPreView.TransformListener start = new ZoomPreView.TransformListener() {
			@Override
			public void onTransformstart() {
			}
			
			@Override
			public void onTransformComplete() {
				// The full picture is requested only after the zoom-in completes, so it never
				// replaces the preview mid-animation.
				loadImage(imageUri);
			}
		};
		zoomPreView.setListen(start, end);
	}

	/**
	 * Builds the dialog once. The reuse row gets the same handler in both branches; only the icon
	 * and label of the cancel row differ, and OnDialogClick uses isWork again to pick the matching
	 * delete request.
	 */
	private void initImageDialog() {
		if (mImageDialog == null) {
			View view = getLayoutInflater().inflate(R.layout.dialog_user_center_share, null);
			LinearLayout ll_user_reused = (LinearLayout) view.findViewById(R.id.ll_user_reused);
			view.findViewById(R.id.ll_user_save).setOnClickListener(new OnDialogClick());
			view.findViewById(R.id.ll_user_cancle).setOnClickListener(new OnDialogClick());
			view.findViewById(R.id.btn_cancle).setOnClickListener(new OnDialogClick());
			view.findViewById(R.id.ll_share_moments).setOnClickListener(new OnShareDialogClick());
			view.findViewById(R.id.ll_share_wechat).setOnClickListener(new OnShareDialogClick());
			view.findViewById(R.id.ll_share_sina).setOnClickListener(new OnShareDialogClick());
			view.findViewById(R.id.ll_share_qq).setOnClickListener(new OnShareDialogClick());
			img_cancle_share = (ImageView) view.findViewById(R.id.img_cancle_share);
			tv_cancle_share = (TextView) view.findViewById(R.id.tv_cancle_share);
			if (isWork) {
				ll_user_reused.setOnClickListener(new OnDialogClick());
				img_cancle_share.setImageResource(R.drawable.icon_share_delete);
				tv_cancle_share.setText("删除");
			} else {
				ll_user_reused.setOnClickListener(new OnDialogClick());
				img_cancle_share.setImageResource(R.drawable.icon_cancle_favour);
				tv_cancle_share.setText("取消收藏");
			}
			mImageDialog = new BottomInDialog(UserZoomActivity.this, view);
		}
	}
	/**
	 * Sends material_id and picture to the favourites endpoint. Only a response whose result is
	 * true sets code 1 and finishes; false, an unparseable body or a network failure leave the
	 * activity open with no message. A failed put is only logged and the request is still sent.
	 */
	public void deleteFavourImage(){
		JSONObject json = new JSONObject();
		try {
			json.put("material_id", mWork.content.getMaterial_id());
			json.put("picture", mWork.content.getPicture());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.deleteRequest("/user/favorite", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				JSONObject obj;
				try {
					obj = new JSONObject(responseResult);
					boolean result = obj.getBoolean("result");
					if(result){
						Intent intent = new Intent();
						setResult(1, intent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
			
		});
	}
	
	/**
	 * Same flow as deleteFavourImage, keyed by work_id against the works endpoint.
	 */
	public void deleteMakePhotoImage(){
		JSONObject json = new JSONObject();
		try {
			json.put("work_id", mWork.work_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.deleteRequest("/user/work", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				JSONObject obj;
				try {
					obj = new JSONObject(responseResult);
					boolean result = obj.getBoolean("result");
					if(result){
						Intent intent = new Intent();
						setResult(1, intent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
			
		});
	}
	
	/**
	 * Every terminal callback dismisses the loading dialog. On failure the thumbnail is still
	 * saved locally, so sharing has a file even without the full picture.
	 */
	private void loadImage(String imageUri) {
		UILRequestManager.loadImage(imageUri,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						if (!mLoadingDialog.isShowing()) {
							mLoadingDialog.show();
						}
					}
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						saveLocImage();
						if (mLoadingDialog.isShowing()) {
							mLoadingDialog.dismiss();
						}
					}

					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
						gestureImageView.setImageBitmap(arg2);
						gestureImageLayout.setVisibility(View.VISIBLE);
						zoomPreView.setVisibility(View.GONE);
						// From here on, save and share use the full-resolution bitmap instead of
						// the thumbnail.
						defaultImage = arg2;
						saveLocImage();
						if (mLoadingDialog.isShowing()) {
							mLoadingDialog.dismiss();
						}
					}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						if (mLoadingDialog.isShowing()) {
							mLoadingDialog.dismiss();
						}
					}
				});
	}

	/**
	 * The extension follows imagePath, the thumbnail key, not the full picture URI: "x/y.png"
	 * gives temp_share.png, and any other ending gives temp_share.jpg. imagePath must be non-null
	 * here.
	 */
	protected void saveLocImage() {
		String fileName = "temp_share.jpg";
		if (imagePath.endsWith(".png")) {
			fileName = "temp_share.png";
		} 
		sharePath = FileOprUtil.saveBitmap60(defaultImage, fileName, 80);
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	public void exit() {
		zoomPreView.transfromExit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Suppresses the default window animation on finish, since the zoom transform already
		// animated the exit.
		if (this.isFinishing()) {
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onDestroy() {
		// The full-size view is visible only when the full bitmap loaded and no exit transform has
		// hidden it again, for example when a delete or reuse finishes the activity. Only then is
		// defaultImage recycled; the thumbnail from the loader cache is left alone.
		if (defaultImage != null
				&& gestureImageLayout.getVisibility() == View.VISIBLE) {
			defaultImage.recycle();
			defaultImage = null;
		}
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		if (mImageDialog != null && mImageDialog.isShowing()) {
			mImageDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_zoom_dialog:
			if (!mImageDialog.isShowing()) {
				mImageDialog.show();
			}
			break;
		default:
			break;
		}
	}
	class OnDialogClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Writing to disk runs off the main thread, and the handler posts the toast back. If
			// the full image has not loaded yet, the thumbnail is what gets saved.
			case R.id.ll_user_save:
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							File file = ImageUtils.saveToFile(
									HlgApplication.getApp().appConfig.PATH_IMAGE_CACHE, 
									true, 
									defaultImage);
							// Registers the new file with the system picture database so it
							// appears in the gallery.
							ImageUtils.insertSysPictureDatabase(UserZoomActivity.this, file.getAbsolutePath());
							Message msg = new Message();
							msg.what = 0;
							hanlder.sendMessage(msg);
						} catch (IOException e) {
							Message msg = new Message();
							msg.what = 1;
							hanlder.sendMessage(msg);
							e.printStackTrace();
						}
					}
				}).start();
				
				break;
			case R.id.ll_user_cancle:
				if (isWork) {
					deleteMakePhotoImage();
				} else {
					deleteFavourImage();
				}
				break;
			// Result code 2 tells the caller to reuse this picture.
			case R.id.ll_user_reused:
				Intent intent = new Intent();
				setResult(2, intent);
				finish();
				break;
			default:
				break;
			}
			// The dialog closes after any option, even while a save is still running in the
			// background.
			if (mImageDialog.isShowing()) {
				mImageDialog.dismiss();
			}
		}
	}
	
	class OnShareDialogClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Each click builds a fresh ShareUtils that shares the remote picture URL by default.
			// Only the Sina branch switches to the local file, creating it on demand if the image
			// load has not produced one.
			ShareUtils mShareUtils = new ShareUtils(UserZoomActivity.this);
			mShareUtils.setShareImageParams(mWork.content.getPicture(), ShareUtils.shareNetImg);
			switch (v.getId()) {
			case R.id.ll_share_moments:
				mShareUtils.shareImage(WechatMoments.NAME);
				// Umeng event shared by all branches; the value names the share target.
				MobclickAgent.onEvent(UserZoomActivity.this, "Share_Work_Edited", "Share_Type_WeChat_Timeline");
				break;
			case R.id.ll_share_wechat:
				mShareUtils.shareImage(Wechat.NAME);
				MobclickAgent.onEvent(UserZoomActivity.this, "Share_Work_Edited", "Share_Type_WeChat_Session");
				break;
			case R.id.ll_share_sina:
				if (StringUtil.isEmpty(sharePath)) {
					saveLocImage();
				} 
				if (StringUtil.isNotEmpty(sharePath)) {
					mShareUtils.setShareImageParams(sharePath, ShareUtils.shareSDImg);
				}
				mShareUtils.shareImage(SinaWeibo.NAME);
				MobclickAgent.onEvent(UserZoomActivity.this, "Share_Work_Edited", "Share_Type_Weibo");
				break;
			case R.id.ll_share_qq:
				mShareUtils.shareImage(QQ.NAME);
				MobclickAgent.onEvent(UserZoomActivity.this, "Share_Work_Edited", "Share_Type_QQ");
				break;
			default:
				break;
			}
		}

	}
}
