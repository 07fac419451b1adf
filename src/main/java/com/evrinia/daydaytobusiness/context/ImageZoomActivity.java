/*
 * Full-screen image viewer that zooms out of a thumbnail's on-screen position. The caller passes
 * that position and size, an image key or path, and a full image URI. A preview bitmap comes from
 * DataImageResource or a synchronous image-loader call and goes to ZoomPreView. When the entry
 * transform completes, the full image loads into GestureImageView. A single tap or back runs the
 * exit transform, whose completion finishes the activity. The "mActivity" tag adds extras: two
 * callers get a use-now button that returns result code 1 with a position, and "PgcDetail" gets a
 * dialog to repeat (result 2) or save the image.
 */
package com.evrinia.daydaytobusiness.context;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.util.BottomInDialog;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.UILRequestManager;
import com.evrinia.daydaytobusiness.view.LoadingDialog;
import com.evrinia.daydaytobusiness.view.ZoomPreView;
import com.evrinia.daydaytobusiness.view.gestureImageview.GestureImageView;
import com.evrinia.daydaytobusiness.view.gestureImageview.GestureImageViewTouchListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;

public class ImageZoomActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds the zoomable full image; shown when it has loaded and hidden when the exit transform
	 * starts.
	 */
	View gestureImageLayout;
	GestureImageView gestureImageView;
	ZoomPreView zoomPreView;
	LoadingDialog mLoadingDialog = null;
	/**
	 * Thumbnail geometry from the intent, handed to ZoomPreView as the start and end of the
	 * animation.
	 */
	private int mLocationX, mLocationY;
	private int mWidth, mHeight;
	/**
	 * equals() is called on it directly, so callers must always pass the "mActivity" extra.
	 */
	private String mActivity;
	private Button btn_use_now; // 直接使用按钮
	private BottomInDialog mDetailDialog; // 详细细节
	/**
	 * Starts as the preview bitmap and is replaced by the full image once loaded. The save button
	 * writes whichever one is current.
	 */
	private Bitmap defaultImage; // 加载成功的图

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_zoom);
		mLoadingDialog = new LoadingDialog(this, R.style.Guide_Style);
		// 标识界面的路径
		Intent intent = getIntent();
		final String imagePath = intent.getStringExtra("imagePath");
		final String imageUri = intent.getStringExtra("imageUri");
		mLocationX = intent.getIntExtra("locationX", 0);
		mLocationY = intent.getIntExtra("locationY", 0);
		mWidth = intent.getIntExtra("width", 0);
		mHeight = intent.getIntExtra("height", 0);
		mActivity = intent.getStringExtra("mActivity"); // 标识
		// For this caller, imagePath is a lookup key into DataImageResource; if no record is
		// found, defaultImage stays null.
		if(mActivity.equals("ChoiceRecTemplateAdapter")){ // 从数据库中读取图片
			DataImageResource image = DataImageResource.find(this, imagePath);
			if(null != image){
				defaultImage = image.getImage();
			}
		}else {
			// loadImageSync blocks the calling thread, here the main thread, until the bitmap is
			// available.
			defaultImage = UILRequestManager.mImageLoader.loadImageSync(imagePath);
		}
		if(mActivity.equals("PgcDetail")){ 
			boolean isRepeat = intent.getBooleanExtra("isRepeat", false);
			ImageView img_zoom_dialog = (ImageView) findViewById(R.id.img_zoom_dialog);
			img_zoom_dialog.setVisibility(View.VISIBLE);
			img_zoom_dialog.setOnClickListener(this);
			initDetailDialog(isRepeat);
		}
		
		btn_use_now = (Button) findViewById(R.id.btn_use_now);
		if (mActivity.equals("mMoreMarket") ||mActivity.equals("ChoiceRecTemplateAdapter")) {
			// The position is read once and captured by the listener, then returned unchanged as
			// the result extra.
			final int  intExtra = intent.getIntExtra("position", 0);
			btn_use_now.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mLoadingDialog.isShowing()) {
						mLoadingDialog.dismiss();
					}
					btn_use_now.setVisibility(View.GONE);
					Intent _intnet = new Intent();
					_intnet.putExtra("position", intExtra);
					setResult(1, _intnet);
					finish();
				}
			});
		}
		gestureImageLayout = findViewById(R.id.gesture_image_layout);
		gestureImageView = (GestureImageView) findViewById(R.id.gesture_image);
		zoomPreView = (ZoomPreView) findViewById(R.id.zoom_image);
		// ZoomPreView needs the bitmap and thumbnail geometry before either transform runs.
		zoomPreView.setOriginalInfo(defaultImage, mWidth, mHeight, mLocationX, mLocationY);
		gestureImageView.setOnSingClickListener(new GestureImageViewTouchListener.OnSingClickListener() {
			@Override
			public void onSingClick() {
				exit();
			}
		});
		// Exit listener: when the transform starts it swaps the gesture view for the animating
		// preview, and when it completes the activity finishes.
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
		// Entry listener: the full image only starts loading once the zoom-in animation has
		// completed.
		ZoomPreView.TransformListener start = new ZoomPreView.TransformListener() {

			@Override
			public void onTransformstart() {
			}

			@Override
			public void onTransformComplete() {
				loadImage(imageUri);
			}
		};
		zoomPreView.setListen(start, end);
	}
	
    /**
     * 保存细节
     */
	private void initDetailDialog(boolean isRepeat){
		   // The repeat button is wired only when isRepeat is set and hidden otherwise; save and
		   // cancel always share DetailBtnClick.
		   View inflate = getLayoutInflater().inflate(R.layout.dialog_zoom, null);
		   Button btn_repeat= (Button) inflate.findViewById(R.id.btn_repeat);
		   if(isRepeat){
			   btn_repeat.setOnClickListener(new DetailBtnClick());
		   }else{
			   btn_repeat.setVisibility(View.GONE);
		   }
		   inflate.findViewById(R.id.btn_save).setOnClickListener(new DetailBtnClick());
		   inflate.findViewById(R.id.btn_cancle).setOnClickListener(new DetailBtnClick());
		   mDetailDialog = new BottomInDialog(this, inflate);
	}
	private void loadImage(String imageUri) {
		// Shows the loading dialog for the whole request and dismisses it on failure, completion
		// or cancellation.
		UILRequestManager.displayImage(imageUri, gestureImageView, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				mLoadingDialog.show();
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
			}

			@SuppressLint("NewApi")
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				gestureImageView.setImageBitmap(loadedImage);
				gestureImageLayout.setVisibility(View.VISIBLE);
				zoomPreView.setVisibility(View.GONE);
				// From here on, saving writes the full image rather than the preview.
				defaultImage = loadedImage;
				if (mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				// The use-now button appears only after the full image loads, and only for the two
				// callers that wired its click.
				if (null != btn_use_now) {
					if (mActivity.equals("mMoreMarket") || mActivity.equals("ChoiceRecTemplateAdapter"))
						btn_use_now.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if (mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	public void exit() {
		// Called from both back and single tap; the button is hidden before the shrink animation
		// starts.
		btn_use_now.setVisibility(View.GONE);
		zoomPreView.transfromExit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			// The exit transform already animates the image away, so the system close animation is
			// turned off.
			overridePendingTransition(0, 0); // 关闭动画
		}
	}

	@Override
	protected void onDestroy() {
		// Recycling only happens while the gesture layout is visible. The exit transform hides it,
		// so after a normal exit this branch does not run.
		if(defaultImage != null && gestureImageLayout.getVisibility()==View.VISIBLE){
			defaultImage.recycle();
			defaultImage = null;
		}
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		if(mDetailDialog != null && mDetailDialog.isShowing()){
			mDetailDialog.dismiss();
		}
		
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only the detail icon is handled, and it acts only for "PgcDetail", where the dialog was
		// created.
		switch (v.getId()) {
		case R.id.img_zoom_dialog:
			if(mActivity.equals("PgcDetail")){ // 保存细节
				if(!mDetailDialog.isShowing())
					mDetailDialog.show();
			}
			break;

		}
		
	}
	/**
	 * Handles the detail dialog's buttons; every click ends by dismissing the dialog.
	 */
	class DetailBtnClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.btn_repeat:
				Intent intent = new Intent();
				// Result code 2 with an empty intent tells the caller that repeat was chosen.
				setResult(2, intent);
				finish();
				break;
			case R.id.btn_save:
				
				// The save runs off the main thread. It writes defaultImage to the app's image
				// cache folder and registers the file with insertSysPictureDatabase.
				new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							File file = ImageUtils.saveToFile(HlgApplication.getApp().appConfig.PATH_IMAGE_CACHE, true, defaultImage);
							ImageUtils.insertSysPictureDatabase(ImageZoomActivity.this, file.getAbsolutePath());
							toast("保存成功", Toast.LENGTH_SHORT);
						} catch (IOException e) {
							toast("保存失败", Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
                    }}
				).start();
				break;
			}

			// For save, the dialog closes while the background write is still running.
			if(mDetailDialog.isShowing())
				mDetailDialog.dismiss();
		}
		
	}
	 
}
