/*
 * Runs the settings screen: it shows the image cache size and an update badge, shows or hides the
 * account section by login state, and routes taps to other screens. Login state is read from
 * HlgApplication.mLoginInfo on every resume. The logout and clear-cache confirm dialogs are built
 * on the first window focus, not in onCreate. Confirming logout removes the third-party
 * authorization, clears the stored login, token and cached lists, and asks the server to drop the
 * push registration before the screen closes.
 */
package com.evrinia.daydaytobusiness.user.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.login.activity.ChangePasswordActivity;
import com.evrinia.daydaytobusiness.modle.LoginInfo;
import com.evrinia.daydaytobusiness.util.BottomInDialog;
import com.evrinia.daydaytobusiness.util.DataCleanManager;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSettingActivity extends BaseActivity{
	// 使用注解绑定Activity中的按钮
	@ViewInject(R.id.img_unread)
	ImageView img_unread;
	
	@ViewInject(R.id.tv_cache)
	TextView tv_cache;
	@ViewInject(R.id.tv_title_name)
	TextView tv_title_name;
	@ViewInject(R.id.btn_logout)
	Button btn_logout;
	@ViewInject(R.id.ll_account)
	LinearLayout ll_account;
	@ViewInject(R.id.rl_update_password)
	RelativeLayout rl_update_password;
	
	/**
	 * This ensures the two dialogs are built only on the first time the window gains focus.
	 */
	boolean isFirst = true;
	private BottomInDialog exitDialog;
	private BottomInDialog cacheDialog ;
	
	/**
	 * The cache path is read once in onCreate and reused by the cache dialog, both to delete the
	 * folder and to measure it again.
	 */
	private String path_IMAGE_CACHE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_setting);
		// 注解绑定Activity
		ViewUtils.inject(this);
		tv_title_name.setText(getString(R.string.setting));
		findViewById(R.id.img_title_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The badge is shown while CacheData.isAppUpdate is set; tapping About Us clears both the
		// badge and the flag.
		if(CacheData.isAppUpdate){
			img_unread.setVisibility(View.VISIBLE);
		}
		path_IMAGE_CACHE = HlgApplication.getApp().appConfig.PATH_IMAGE_CACHE;
		
		long folderSize = DataCleanManager.getFolderSize(new File(path_IMAGE_CACHE));
		tv_cache.setText(DataCleanManager.getFormatSize(folderSize));
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus && isFirst){
			isFirst = false;
			initDialog();
			initCacheDialog();
		}
	}
	// login type: 0 = phone, 1 = weibo, 2 = weixin
	@Override
	protected void onResume() {
		super.onResume();
		LoginInfo mLoginInfo = HlgApplication.mLoginInfo;
		// A null login means the user is logged out, so the logout button and the account section
		// are hidden.
		if(mLoginInfo == null){
			btn_logout.setVisibility(View.GONE);
			ll_account.setVisibility(View.GONE);
		}else{
			// For a third-party login, whether the change-password row appears depends on whether
			// the server reports a bound phone. For a phone login the row is always shown.
			if(mLoginInfo.login_type != 0){
				getBindStatus();
			}else{
				rl_update_password.setVisibility(View.VISIBLE);
			}
			btn_logout.setVisibility(View.VISIBLE);
			ll_account.setVisibility(View.VISIBLE);
		}
		
	}

	private void getBindStatus() {
		JSONObject json = new JSONObject();
		PhoneClient.getRequest("/user/bind", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				try {
					JSONObject obj = new JSONObject(responseResult);
					String mobile = obj.getString("mobile");
					// A mobile of "0" means no phone is bound, so the change-password row is
					// hidden.
					if("0".equals(mobile)){
						rl_update_password.setVisibility(View.GONE);
					}else{
						rl_update_password.setVisibility(View.VISIBLE);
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
	@OnClick({R.id.btn_exchange,R.id.btn_Invited_friend,R.id.rl_account_bind, R.id.rl_about_us,R.id.rl_update_password, R.id.rl_clear_cache, R.id.rl_feed_back, R.id.rl_give_score, R.id.btn_logout})
	void onBtnClick(View v) {
		// Cases that open a screen set _intent, which is started once after the switch; the
		// rating, cache and logout cases handle themselves and leave it null.
		Intent _intent = null;
		switch (v.getId()) {
		case R.id.btn_exchange:
			_intent = new Intent(this,InvitedCodeActivity.class);
			break;
		case R.id.btn_Invited_friend:
			_intent = new Intent(this,InviteFriendActivity.class);
			break;
		case R.id.rl_update_password:
			_intent = new Intent(this,ChangePasswordActivity.class);
			break;
		case R.id.rl_account_bind:
			_intent = new Intent(this,UserBindActivity.class);
			break;
		case R.id.rl_feed_back:
			_intent = new Intent(this,FeedBackActivity.class);
			MobclickAgent.onEvent(this, "Setting_Feedback_Click", "Feedback_Setting_Count");
			break;
		case R.id.rl_give_score:
			try {
				// This opens the app-market page for this package. If no market app exists,
				// startActivity throws ActivityNotFoundException and a toast is shown, so the
				// score task is reported only for a logged-in user after a successful launch.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				if(HlgApplication.mLoginInfo!= null)
					addScore();
				MobclickAgent.onEvent(this, "Setting_Rating_Click");
			} catch (ActivityNotFoundException e) {
				ToastUtils.showToast("未发现第三方应用市场软件");
			}
			break;
		case R.id.rl_about_us:
			img_unread.setVisibility(View.GONE);
			// Clearing the shared flag keeps the badge hidden the next time this screen opens.
			CacheData.isAppUpdate = false;
			_intent = new Intent(this,AboutUsActivity.class);
			break;
		case R.id.rl_clear_cache:
			if (!cacheDialog.isShowing())
				cacheDialog.show();
			break;
		case R.id.btn_logout:
			exitDialog.show();
			break;

		default:
			break;
		}
		if (_intent != null) {
			startActivity(_intent);
		}
	}
	
	private void addScore(){
		JSONObject json = new JSONObject();
		try {
			 json.put("type","first_score");
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		// The callback is null, so the reply to the task notice is ignored.
		PhoneClient.postRequest("/task/notice", json,null);
	}
	
	private void initDialog() {
		if (exitDialog == null) {
			// Both buttons share one ExitDialogClick listener, which tells them apart by view id.
			View view = getLayoutInflater().inflate(R.layout.dialog_exit, null);
			view.findViewById(R.id.btn_cancle).setOnClickListener(
					new ExitDialogClick());
			view.findViewById(R.id.btn_yes).setOnClickListener(
					new ExitDialogClick());
			exitDialog = new BottomInDialog(this, view);
		}
	}
	
	class ExitDialogClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_yes:
				// Login type 1 maps to the Weibo platform and type 2 to WeChat; a platform with a
				// valid authorization has its account removed.
				if(HlgApplication.mLoginInfo.login_type!=0){
					Platform plat = null;
					if(HlgApplication.mLoginInfo.login_type==1)
						plat = ShareSDK.getPlatform(SinaWeibo.NAME);
					else if(HlgApplication.mLoginInfo.login_type==2)
						plat = ShareSDK.getPlatform(Wechat.NAME);
					if(plat == null)
						return;
					if(plat.isAuthValid()){
						plat.removeAccount(true);
					}
				}
				// This clears the persisted login, the in-memory token and login info, and both
				// cached buy-record lists, then reloads the local tag and paster resources.
				PreferencesUtil.putString(UserSettingActivity.this, "logininfo", "");
				PhoneClient.token = "";
				HlgApplication.mLoginInfo = null;
				CacheData.mMarkBuyRecordList.clear();
				CacheData.mTemBuyRecordList.clear();
				CacheData.initLocalTagResource();
				CacheData.initLocalPasterResource();
				
				// The push registration is deleted on the server only when at least one of the cid
				// or the device id is present.
				if(StringUtil.isNotEmpty(CacheData.cid)||StringUtil.isNotEmpty(CacheData.devId)){
					try {
						 JSONObject json = new JSONObject();
						 json.put("registration_id",CacheData.cid);
						 json.put("device_id",CacheData.devId);
						 PhoneClient.deleteRequest("/user/msg/token", json,null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				btn_logout.setVisibility(View.GONE);
				ll_account.setVisibility(View.GONE);
				finish();
			// There is no break after the yes case, so it falls through to here and the dialog is
			// dismissed for both yes and cancel.
			default:
				if (exitDialog.isShowing()) {
					exitDialog.dismiss();
				}
				break;
			}
		}
	}
	
	private void initCacheDialog() {
		if (cacheDialog == null) {
			View view = getLayoutInflater().inflate(R.layout.dialog_exit, null);
			((TextView)view.findViewById(R.id.textView1)).setText("是否清除缓存?");
			view.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(cacheDialog.isShowing())
								cacheDialog.dismiss();
						}
					});
			view.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DataCleanManager.deleteDir(new File(path_IMAGE_CACHE));
							
							// The folder is measured again after the delete, so the label shows
							// whatever remains.
							long folderSize = DataCleanManager.getFolderSize(new File(path_IMAGE_CACHE));
							tv_cache.setText(DataCleanManager.getFormatSize(folderSize));
							
							MobclickAgent.onEvent(UserSettingActivity.this, "Setting_Clear_Click");
							CacheData.isRefreshWall = 3;
							cacheDialog.dismiss();
						}
					});
			
			cacheDialog = new BottomInDialog(this, view);
		}
	
	}
}
