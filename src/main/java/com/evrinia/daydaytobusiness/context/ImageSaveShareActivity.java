/*
 * Shows the finished image, uploads it, and lets the user submit it as a contribution or share it.
 * On creation it fetches a storage token from PhoneClient and uploads the file from the
 * "image_path" extra to Qiniu. It then registers the stored name through PostImageUri to get a
 * work id. The submit path (contribute, then submitContribute) depends on that chain: if the user
 * submits while the upload is still running, isAutocontribute lets postImageUri submit once the id
 * arrives. The isImageUpload and isSubmitContribute flags, shared by all these callbacks, stop a
 * second upload or a second submit from starting. A successful share reports a task notice that
 * carries the current work id.
 */
package com.evrinia.daydaytobusiness.context;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.UmengRecordEventHelp;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.util.sharesdk.ShareUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完成页面
 *
 */
@ContentView(R.layout.activity_image_save_share)
public class ImageSaveShareActivity extends BaseActivity {

	@ViewInject(R.id.back)
	private ImageView close;
	@ViewInject(R.id.back_home)
	private Button backHome;
	@ViewInject(R.id.current_coin)
	private TextView currentTextCoin;
	@ViewInject(R.id.earn_coin)
	private Button earnCOin;
	@ViewInject(R.id.contribute_view)
	private View contributeView;
	@ViewInject(R.id.cancle)
	private Button cancle;
	@ViewInject(R.id.submit)
	private Button submit;
	@ViewInject(R.id.edit_view)
	private EditText contributeEdit;
	@ViewInject(R.id.ll_share_moments)
	private View llShareMoments;
	@ViewInject(R.id.ll_share_wechat)
	private View llShareWechat;
	@ViewInject(R.id.ll_share_sina)
	private View llShareSina;
	@ViewInject(R.id.ll_share_qq)
	private View llShareQq;

	/**
	 * Local file path from the intent. It is both the upload source and the image passed to every
	 * share platform.
	 */
	private String shareImagePath;
	private int materialId = 0;
	/**
	 * Stays null until the upload completes. contribute() tests it to decide whether to upload
	 * again, wait, or submit directly.
	 */
	private String pictureUri;	// 图片地址
	/**
	 * Stays 0 until PostImageUri succeeds. Share notices send it as-is, so a share made before
	 * registration reports 0.
	 */
	private int work_id = 0;	// 投稿id

	/**
	 * True from the start of submitContribute until its response or failure. While it is set,
	 * contribute() only shows a "please wait" toast.
	 */
	private boolean isSubmitContribute = false;
	/**
	 * Set once the contribute panel has been opened and never cleared. onDestroy uses it to record
	 * the case where the user never opened the panel.
	 */
	private boolean isOpenContributeView = false;
	/**
	 * True while the token fetch, the upload or the PostImageUri request is in flight. Every
	 * failure path clears it, and so does PostImageUri success.
	 */
	private boolean isImageUpload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		Intent intent = getIntent();
		shareImagePath = intent.getStringExtra("image_path");	
		materialId = intent.getIntExtra("material_id", 0);
		// The coin label is only rewritten when logged in with a nonzero credit; otherwise the
		// layout's own text remains.
		if(HlgApplication.mLoginInfo !=null && HlgApplication.mLoginInfo.credit != 0)
			currentTextCoin.setText("您目前拥有的金币数：" + HlgApplication.mLoginInfo.credit);
		// The upload starts immediately, so the picture name is usually ready by the time the user
		// taps submit.
		uploadImage(shareImagePath);
	}

	private void openContributeView(){
		isOpenContributeView = true;
		contributeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the panel without clearing isOpenContributeView, so onDestroy still counts the panel
	 * as opened.
	 */
	private void closeContributeView(){
		UmengRecordEventHelp.recordEvent(this, "Finish_Work_Count", "Cancel_Submit");
		contributeView.setVisibility(View.GONE);
	}

	/**
	 * Disables the earn-coin button while a submission is pending, so it cannot reopen the panel
	 * mid-request.
	 */
	private void setImageLoadingUp(){
		earnCOin.setText("投稿中...");
		earnCOin.setEnabled(false);
	}

	private void setImageLoadedUp(){
		earnCOin.setText("投稿赚金币");
		earnCOin.setEnabled(true);
	}
	
	/**
	 * Set when the user submits before a picture name exists; postImageUri checks it to call
	 * submitContribute automatically.
	 */
	boolean isAutocontribute = false;
	
	/**
	 * Runs a three-step chain: get a token, upload the file, then register the name via
	 * postImageUri. Any failure clears isImageUpload and re-enables the button so the user can
	 * retry.
	 */
	protected void uploadImage(final String imagePath){
		
		isImageUpload = true;
		PhoneClient.getQNToken(new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				try {
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// With inJustDecodeBounds, only the dimensions are read and no pixel memory is
					// allocated. Width and height feed getAvatarName to build the storage key.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imagePath, options);
					int width = options.outWidth;
					int height = options.outHeight;
					
					JSONObject jsonObj = new JSONObject(responseResult);
					// A response without "token" throws JSONException, which is handled like a
					// network failure in the catch below.
					String token = jsonObj.getString("token");
					
					UploadManager upManage = new UploadManager();
					
					upManage.put(imagePath, PhoneClient.getAvatarName(width, height), token, new UpCompletionHandler() {
						@Override
						public void complete(String name, ResponseInfo info, JSONObject response) {
							// A null or non-OK upload result counts as failure; the name is not
							// recorded, so the next contribute() uploads again.
							if(info == null || !info.isOK()){
								isImageUpload = false;
								toast("上传失败，网络异常", Toast.LENGTH_SHORT);
								setImageLoadedUp();
								return;
							}
							// The name is stored before registration. If postImageUri then fails,
							// a later contribute() goes straight to submitContribute with this
							// name.
							pictureUri = name;
							postImageUri(imagePath, materialId, name);
						}
					}, null);
					
				} catch (JSONException e) {
					e.printStackTrace();
					isImageUpload = false;
					toast("上传失败，网络异常", Toast.LENGTH_SHORT);
					setImageLoadedUp();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				isImageUpload = false;
				toast("上传失败，网络异常", Toast.LENGTH_SHORT);
				setImageLoadedUp();
			}
		});
	}

	private void postImageUri(String imagePath, int materialId, String pictureUri){
		PhoneClient.PostImageUri(materialId, pictureUri, new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				// The upload phase ends here whatever the parse result is, so contribute() no
				// longer treats the upload as running.
				isImageUpload = false;
				try {
					JSONObject obj = new JSONObject(responseResult);
					work_id = obj.getInt("result");
					
					// A zero result leaves CacheData.isRefreshWall untouched.
					if(work_id != 0){
						CacheData.isRefreshWall = 1;
					}
					
					// Completes the submit the user asked for while the upload was still running.
					if(isAutocontribute){
						submitContribute();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					setImageLoadedUp();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				isImageUpload = false;
				setImageLoadedUp();
			}
		});
	}

	/**
	 * Branch order matters. Example: the user taps submit mid-upload, so pictureUri is null and
	 * isImageUpload is true; the first branch only shows "投稿中..." and sets isAutocontribute, and
	 * postImageUri submits later. With no name and no running upload, it uploads again; only with
	 * a name known and no submit pending does it submit now.
	 */
	private void contribute(){

		if(pictureUri == null && isImageUpload){
			setImageLoadingUp();
			isAutocontribute = true;
		}else if(isSubmitContribute){
			toast("正在投稿中，请稍后", Toast.LENGTH_SHORT);
		}else if(pictureUri == null && !isImageUpload){
			isAutocontribute = true;
			setImageLoadingUp();
			uploadImage(shareImagePath);
		}else{
			submitContribute();
		}
	}

	/**
	 * Sends the picture name, material id and typed note to /work/submit. setImageLoadingUp keeps
	 * the button disabled until the response.
	 */
	private void submitContribute(){
		String note = contributeEdit.getText().toString();
		isSubmitContribute  = true;
		setImageLoadingUp();

		JSONObject json = new JSONObject();
		try {
			json.put("picture", pictureUri);
			json.put("material_id", materialId);
			json.put("note", note);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.postRequest("/work/submit", json , new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				Log.e("", "onSuccess");
				isSubmitContribute = false;
				try {
					JSONObject obj = new JSONObject(responseResult);
					// Expects "result" to hold a JSON boolean.
					boolean result = (Boolean) obj.get("result");
					if(result){
						UmengRecordEventHelp.recordEvent(ImageSaveShareActivity.this, "Finish_Work_Count", "Submit_Success");
						toast("提交成功", Toast.LENGTH_SHORT);
						// After success the button stays disabled, so the same work cannot be
						// submitted twice from here.
						earnCOin.setText("已投稿");
						earnCOin.setEnabled(false);
					}else{
						UmengRecordEventHelp.recordEvent(ImageSaveShareActivity.this, "Finish_Work_Count", "Submit_Fail");
						// On a false result only the label changes; the button stays disabled from
						// setImageLoadingUp.
						earnCOin.setText("投稿失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					toast("网络异常", Toast.LENGTH_SHORT);
					setImageLoadedUp();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				isSubmitContribute = false;
				toast("网络异常", Toast.LENGTH_SHORT);
				setImageLoadedUp();
			}
		});

	}

	@OnClick({
		R.id.back, R.id.cancle, R.id.back_home, R.id.earn_coin, R.id.contribute_view, R.id.submit,
		R.id.ll_share_moments, R.id.ll_share_wechat, R.id.ll_share_sina, R.id.ll_share_qq
	})
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.cancle:
			closeContributeView();
			break;
		case R.id.back_home:
			backRootActivity();
			break;
		// This button only opens the panel; the request is sent from the panel's submit button.
		case R.id.earn_coin:
			openContributeView();
			break;
		case R.id.contribute_view:		// 取消焦点并收起输入法
			if(contributeEdit.isFocused()){
				contributeEdit.clearFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(contributeEdit.getWindowToken(), 0);
			}
			break;
		case R.id.submit:
			// The panel closes as soon as contribute() starts; progress shows on the earn-coin
			// button instead.
			contribute();
			contributeView.setVisibility(View.GONE);
			break;
		case R.id.ll_share_moments:
			MobclickAgent.onEvent(this, "Share_Work_Edited", "Share_Type_WeChat_Timeline");
			share(shareImagePath,WechatMoments.NAME);
			break;
		case R.id.ll_share_wechat:
			share(shareImagePath, Wechat.NAME);
			MobclickAgent.onEvent(this, "Share_Work_Edited", "Share_Type_WeChat_Session");
			break;
		case R.id.ll_share_sina:
			share(shareImagePath, SinaWeibo.NAME);
			MobclickAgent.onEvent(this, "Share_Work_Edited", "Share_Type_Weibo");
			break;
		case R.id.ll_share_qq:
			share(shareImagePath, QQ.NAME);
			MobclickAgent.onEvent(this, "Share_Work_Edited", "Share_Type_QQ");
			break;
		default:
			break;
		}
	}

	/**
	 * Shares the local image file to the named platform with a new ShareUtils each time.
	 */
	private void share(String path , String plateform){
		ShareUtils mShareUtils = new ShareUtils(this);
		// 分享文件
		mShareUtils.setShareImageParams(path, ShareUtils.shareSDImg);
		mShareUtils.shareImage(plateform);
		// On success, if logged in, maps the platform to a short type code and posts a
		// daily_share_work notice with work_id. An unmatched platform sends an empty type, and the
		// null callback ignores the reply.
		mShareUtils.setOnShareListener(new ShareUtils.OnShareSuccessListener() {
			@Override
			public void onSucces(String shareName) {
				if(HlgApplication.mLoginInfo != null){
					String type = "";
					if(shareName.equals(WechatMoments.NAME)){
						type = "pyq";
					}else if(shareName.equals(Wechat.NAME)){
						type = "weixin";
					}else if(shareName.equals(SinaWeibo.NAME)){
						type = "weibo";
					}else if(shareName.equals(QQ.NAME)){
						type = "qq";
					}

					JSONObject json = new JSONObject();
					try {
						json.put("type", "daily_share_work");
						json.put("share_to", type);
						json.put("work_id", work_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					PhoneClient.postRequest("/task/notice", json, null);
				}
			}
		});
	}

	/**
	 * Records analytics on leaving: No_Submit if the panel was never opened, Submit_Ing if a
	 * submit response has not yet arrived.
	 */
	@Override
	protected void onDestroy() {
		if(!isOpenContributeView){
			UmengRecordEventHelp.recordEvent(this, "Finish_Work_Count", "No_Submit");
		}
		if(isSubmitContribute){
			UmengRecordEventHelp.recordEvent(this, "Finish_Work_Count", "Submit_Ing");
		}
		super.onDestroy();
	}
}
