/*
 * Runs third-party sign-in through Weibo or WeChat. ShareSDK authorization returns a profile map,
 * and its id is posted to /user/login. A reply user_id of "0" leads either to /user/register, when
 * the nickname passes isFitRegular, or to InputNickActivity to ask for a nickname. Any reply that
 * reaches saveLoc is stored and becomes the app-wide login info and token, then starts
 * purchase-record, sticker and mark-history sync. syncMarkHistory starts the tag and paster cloud
 * fetches and waits for both through two flags before uploadImgRes downloads every image they
 * reference; the static isSyncSuccess flag and a LoginEvent report the result.
 */
package com.evrinia.daydaytobusiness.login.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.GeTui;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.MarkBuyRecord;
import com.evrinia.daydaytobusiness.MarkHistoryRecord;
import com.evrinia.daydaytobusiness.PreferencesHelp;
import com.evrinia.daydaytobusiness.TemBuyRecord;
import com.evrinia.daydaytobusiness.event.LoginEvent;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.CloundPasterResource;
import com.evrinia.daydaytobusiness.modle.CloundTagResource;
import com.evrinia.daydaytobusiness.modle.LoginInfo;
import com.evrinia.daydaytobusiness.modle.PasterResource;
import com.evrinia.daydaytobusiness.modle.TagResource;
import com.evrinia.daydaytobusiness.modle.WBLoginInfo;
import com.evrinia.daydaytobusiness.modle.WXLoginInfo;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.user.activity.InputNickActivity;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.util.StickerSyncUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.Toastor;
import com.evrinia.daydaytobusiness.util.sharesdk.ThirdLoginServer;
import com.evrinia.daydaytobusiness.view.LoadingDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能： 	  登入验证服务
 */
public class LoginService {
	
	/**
	 * Created anew by each start call and dismissed by callbacks and failLogin only when still
	 * showing, so dismissing twice is harmless.
	 */
	private LoadingDialog loginDialog;
	private Activity mActivity;
	/**
	 * Latest cloud records, replaced on each sync success and read by uploadImgRes to build the
	 * download list.
	 */
	private ArrayList<CloundPasterResource> mPasterList = new ArrayList<>(); // 服务器返回的所有贴图
	private ArrayList<CloundTagResource> mTagList = new ArrayList<>();	// 服务器返回的所有标签
	/**
	 * Every image URL to process, built as one URL per paster plus five per tag.
	 */
	private ArrayList<String> mImgUrlList = new ArrayList<String>();  // 所有需下载素材的URL
	/**
	 * Gets one entry per processed URL: the URI on download, "hasUpload" when already stored, or
	 * "failure". Its size reaching mImgUrlList's size marks completion.
	 */
	private ArrayList<String> mHasUploadImgList = new ArrayList<String>(); // 已处理完的素材记录
	/**
	 * Each flag is set by its own sync callback; whichever callback finishes second sees both
	 * true, resets both and starts uploadImgRes, so the download runs once per pair.
	 */
	private boolean isTagSuccess;		// 标记同步云记录
	private boolean isPasterSuccess;
	/**
	 * Static, so isSyncMarkHisSuccess can be read without an instance; every LoginService instance
	 * shares it.
	 */
	private static boolean isSyncSuccess; // 标记是否同步云记录完全成功
	
	private OnLoginListener mOnLoginListener;
	
	/**
	 * The context must be an Activity; any other Context makes the cast throw ClassCastException.
	 */
	public LoginService(Context context) {
		this.mActivity = (Activity) context;
	}
	
	/**
	 * 微博
	 */
	public void startWbLogin() {
		loginDialog = new LoadingDialog(mActivity, "");
		ThirdLoginServer sinaLogin = new ThirdLoginServer(mActivity);
		sinaLogin.authorize(SinaWeibo.NAME);
		loginDialog.show();
		sinaLogin.setOnLoginLister(new ThirdLoginServer.OnLoginLister() {

			@Override
			public void onSuccessLogin(Platform platform,
					HashMap<String, Object> res) {
	            WBLoginInfo thirdLoginInfo = new WBLoginInfo();
	            // Each listed key must be present in the profile map, since toString on a missing
	            // entry throws.
	            thirdLoginInfo.setLocation(res.get("location").toString());
	            thirdLoginInfo.setName(res.get("name").toString());
	            thirdLoginInfo.setGender(res.get("gender").toString());
	            thirdLoginInfo.setId(res.get("id").toString());
	            thirdLoginInfo.setProfile_image_url(res.get("profile_image_url").toString());
	            thirdLoginInfo.setAvatar_hd(res.get("avatar_hd").toString());
	            thirdLoginInfo.setAvatar_large(res.get("avatar_large").toString());
	            
	            WBLoginService(thirdLoginInfo);
			}

			@Override
			public void onFailLogin() {
				if(loginDialog!=null&&loginDialog.isShowing()){
					loginDialog.dismiss();
				}
				failLogin();
			}
		});
	}
	
	/**
	 * Type 1 marks Weibo. The server answers with a user_id, and "0" means no account is linked to
	 * this third_uid yet.
	 */
	protected void WBLoginService(final WBLoginInfo thirdLoginInfo) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", 1);
			json.put("third_uid", thirdLoginInfo.getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.postRequest("/user/login", json, new PhoneClient.DataCallBack(){

			@Override
			public void onSuccess(String responseResult) {
				if(loginDialog!=null&&loginDialog.isShowing()){
					loginDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(responseResult);
					String user_id = jsonObject.getString("user_id");
					// New account: registration needs a nickname that isFitRegular accepts.
					if("0".equals(user_id)){
						MobclickAgent.onEvent(mActivity,"Register","Register_Weibo");
						int sex;
						// Gender "m" maps to 1; every other value, such as "f", maps to 2.
						if(thirdLoginInfo.getGender().equals("m")){
							sex = 1;
						}else{
							sex = 2;
						}
						if(isFitRegular(thirdLoginInfo.getName())){
							regist(1,thirdLoginInfo.getId(),thirdLoginInfo.getName(),thirdLoginInfo.getAvatar_large(),sex);
						}else{
							// The nickname is rejected, so InputNickActivity collects one. The
							// type, uid, avatar and gender ride along so registration can finish
							// there, with the result returned under LOGIN_REQUEST.
							Intent intne = new Intent(mActivity,InputNickActivity.class);
							intne.putExtra("type", 1);
							intne.putExtra("third_uid", thirdLoginInfo.getId());
							intne.putExtra("avatar", thirdLoginInfo.getAvatar_large());
							intne.putExtra("gender", sex);
							mActivity.startActivityForResult(intne, com.evrinia.daydaytobusiness.util.NewLoginDialog.LOGIN_REQUEST);
						}
					}else{
						// Existing account, so the reply itself is the login info.
						saveLoc(responseResult);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that isn't JSON or lacks user_id counts as a failed login.
					failLogin();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				failLogin();
			}
			
		});
		
	}


	/**
	 * Common failure exit: closes the dialog and tells the listener.
	 */
	private void failLogin() {
		if(loginDialog!=null&&loginDialog.isShowing()){
			loginDialog.dismiss();
		}
		if(mOnLoginListener!=null){
			mOnLoginListener.onFail();
		}
	}
	

	/**
	 * 微信
	 */
	public void startWxLogin() {
		loginDialog = new LoadingDialog(mActivity, "");
		loginDialog.show();
		ThirdLoginServer wechatLogin = new ThirdLoginServer(mActivity);
		wechatLogin.authorize(Wechat.NAME);
		wechatLogin.setOnLoginLister(new ThirdLoginServer.OnLoginLister() {
			
			@Override
			public void onSuccessLogin(Platform platform, HashMap<String, Object> res) {
				WXLoginInfo thirdLoginInfo = new WXLoginInfo();
				thirdLoginInfo.setCity(res.get("city").toString());
				thirdLoginInfo.setCountry(res.get("country").toString());
				thirdLoginInfo.setHeadimgurl(res.get("headimgurl").toString());
				thirdLoginInfo.setNickname(res.get("nickname").toString());
				thirdLoginInfo.setOpenid(res.get("openid").toString());
				thirdLoginInfo.setProvince(res.get("province").toString());
				// The sex value must be numeric text, or Integer.valueOf throws
				// NumberFormatException. Unlike the Weibo path, it is passed to registration
				// unchanged.
				thirdLoginInfo.setSex(Integer.valueOf(res.get("sex").toString()));
				thirdLoginInfo.setUnionid(res.get("unionid").toString());
				WXLoginService(thirdLoginInfo);
			}
			
			@Override
			public void onFailLogin() {
				if(loginDialog!=null&&loginDialog.isShowing()){
					loginDialog.dismiss();
				}
				failLogin();
			}
		});
	}
	
	private void WXLoginService(final WXLoginInfo thirdLoginInfo) {
		JSONObject json = new JSONObject();
		try {
			// Type 2 marks WeChat; the openid, not the unionid, is sent as third_uid.
			json.put("type", 2);
			json.put("third_uid", thirdLoginInfo.getOpenid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.postRequest("/user/login", json, new PhoneClient.DataCallBack(){

			@Override
			public void onSuccess(String responseResult) {
				if(loginDialog!=null&&loginDialog.isShowing()){
					loginDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(responseResult);
					String user_id = jsonObject.getString("user_id");
					if("0".equals(user_id)){
						MobclickAgent.onEvent(mActivity,"Register","Register_WeChat");
						if(isFitRegular(thirdLoginInfo.getNickname())){
							regist(2,thirdLoginInfo.getOpenid(),thirdLoginInfo.getNickname(),thirdLoginInfo.getHeadimgurl(),thirdLoginInfo.getSex());
						}else{
							Intent intne = new Intent(mActivity,InputNickActivity.class);
							intne.putExtra("type", 2);
							intne.putExtra("third_uid", thirdLoginInfo.getOpenid());
							intne.putExtra("avatar", thirdLoginInfo.getHeadimgurl());
							intne.putExtra("gender", thirdLoginInfo.getSex());
							mActivity.startActivityForResult(intne, com.evrinia.daydaytobusiness.util.NewLoginDialog.LOGIN_REQUEST);
						}
					}else{
						saveLoc(responseResult);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					failLogin();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				failLogin();
			}
			
		});
		
	}
	
	
	/**
	 * True when every character is an ASCII letter, digit, underscore or CJK ideograph in
	 * U+4E00–U+9FA5. For example, "小明_01" passes, while "Tom Lee" fails on its space. An empty
	 * nickname passes, because find matches nothing.
	 */
	private boolean isFitRegular(String nickname) {
		String regEx = "[^a-zA-Z0-9\u4E00-\u9FA5_]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(nickname);
		return !m.find();
	}

	
	/**
	 * 注册登入
	 */
	private void regist(int type,String openid,String nick, String headimgurl, int sex) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("third_uid", openid);
			json.put("nick", nick);
			// The avatar is left out when empty; nick and gender are always sent.
			if(StringUtil.isNotEmpty(headimgurl)){
				json.put("avatar", headimgurl);
			}
			json.put("gender", sex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.postRequest("/user/register", json, new PhoneClient.DataCallBack() {
			
			@Override
			public void onSuccess(String responseResult) {
				// The register reply is handled exactly like a login reply, so it must have the
				// same LoginInfo shape.
				saveLoc(responseResult);
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				failLogin();
			}
		});
		
	}


	/**
	 * 保存本地
	 * @param responseResult
	 */
	public void saveLoc(String responseResult) {
		// The raw JSON is kept under "logininfo"; the parsed token is put on PhoneClient so later
		// requests carry it.
		PreferencesUtil.putString(mActivity, "logininfo", responseResult);
		Gson gson = new Gson();
		HlgApplication.mLoginInfo = gson.fromJson(responseResult, LoginInfo.class);
		PhoneClient.token = HlgApplication.mLoginInfo.token;
		
		// Push registration runs only once a client id is already cached.
		if(StringUtil.isNotEmpty(CacheData.cid)){
			GeTui mGeTui = new GeTui();
			mGeTui.addGeTuiToken();
		}
		
		// 登录成功后，及时清除标签云同步标记
		CacheData.isMarkSync = 0;
		CacheData.isRefreshWall = 3;
		// 同步购买记录
		TemBuyRecord.saveBuyRecord();
		MarkBuyRecord.saveBuyRecord();

		// 同步自定义贴图
		StickerSyncUtil sync = new StickerSyncUtil(mActivity);
		sync.getCustomStickerList();
		// 同步标签历史记录
		syncMarkHistory();
		
		// onSuccess fires right after the sync requests start, not after they finish; sync
		// completion is signalled separately through LoginEvent and isSyncSuccess.
		if(mOnLoginListener!=null){
			mOnLoginListener.onSuccess();
		}
	}
	
	
	/**
	 * 同步标签历史
	 */
	public void syncMarkHistory() {
		// 登录同步标签时，及时清楚已经同步成功的标记
		isSyncSuccess = false;
		// 登录前清空云记录缓存，删除现存的标签数据
		PreferencesHelp.setCloundWords(mActivity, new ArrayList<String>());
		MarkHistoryRecord.getCustomTagWord(mActivity);
		// Existing cloud tag rows are deleted before the fetch, so saveAll replaces them instead
		// of adding to them.
		DBHelp.deleteAll(mActivity, CloundTagResource.class);
		
		MarkHistoryRecord.getTagHistoryAndSync(mActivity, new MarkHistoryRecord.OnSyncTagListener() {

			@Override
			public void onSyncSuccess(List<CloundTagResource> list) {
				isTagSuccess = true;
				mTagList.clear();
				mTagList.addAll(list);
				DBHelp.saveAll(mActivity, mTagList);
				// Downloads start only after the paster fetch has also succeeded.
				if(isTagSuccess && isPasterSuccess){
					isTagSuccess = false;
					isPasterSuccess = false;
					uploadImgRes();
				}
			}

			@Override
			public void onSyncFailure() {
				// If either fetch fails, the pair never completes, uploadImgRes doesn't run and
				// isSyncSuccess stays false.
				isSyncSuccess = false;
				Toastor.showToast(mActivity.getApplicationContext(), "同步云记录失败");
			}
		});
		
		// 登录前清空云记录缓存，删除现存的贴图数据
		DBHelp.deleteAll(mActivity, CloundPasterResource.class);
		MarkHistoryRecord.getPasterHistoryAndSync(mActivity, new MarkHistoryRecord.OnSyncPasterListener() {
			
			@Override
			public void onSyncSuccess(List<CloundPasterResource> list) {
				isPasterSuccess = true;
				mPasterList.clear();
				mPasterList.addAll(list);
				DBHelp.saveAll(mActivity, mPasterList);
				if(isTagSuccess && isPasterSuccess){
					isTagSuccess = false;
					isPasterSuccess = false;
					uploadImgRes();
				}
			}

			@Override
			public void onSyncFailure() {
				isSyncSuccess = false;
				Toastor.showToast(mActivity.getApplicationContext(), "同步云记录失败");
			}
		});
	}
	

	/**
	 * 同步云记录是否成功
	 */
	public static boolean isSyncMarkHisSuccess() {
		// False from the start of a sync until every image has been processed without a failure
		// entry.
		return isSyncSuccess;
	}
	
	
	public void setSyncSuccess(boolean isSyncSuccess) {
		LoginService.isSyncSuccess = isSyncSuccess;
	}
	
	/**
	 * 批量下载云端素材
	 */
	
	private void uploadImgRes() {
		// Both lists are cleared so each run counts completions from zero.
		mImgUrlList.clear();
		mHasUploadImgList.clear();
		
		for (int i = 0; i < mPasterList.size(); i++) {
			PasterResource pasterResource = mPasterList.get(i);
			mImgUrlList.add(pasterResource.getEffect());
			
		}
		// Example: 2 pasters and 3 tags give 2 + 3×5 = 17 URLs. Duplicates are kept, so a URL
		// shared by two records is processed twice.
		for (int i = 0; i < mTagList.size(); i++) {
			TagResource tagResource = mTagList.get(i);
			mImgUrlList.add(tagResource.effect);
			mImgUrlList.add(tagResource.image_left);
			mImgUrlList.add(tagResource.image_left_highlighted);
			mImgUrlList.add(tagResource.image_right);
			mImgUrlList.add(tagResource.image_right_highlighted);
		}
		// No URLs means nothing to wait for: local resources are rebuilt and success is posted at
		// once, and the loop below does nothing.
		if (mImgUrlList.isEmpty()) {
			CacheData.initLocalTagResource();
			CacheData.initLocalPasterResource();
			isSyncSuccess = true;
			EventBus.getDefault().post(new LoginEvent("syncSuccess"));
		}

		for (int i = 0; i < mImgUrlList.size(); i++) {
			// A URL already stored in the database is counted "hasUpload" right away; otherwise
			// ImageLoader fetches it asynchronously.
			DataImageResource dataImageResource = DBHelp.findImageResource(mActivity, mImgUrlList.get(i));
			if(dataImageResource == null){
				ImageLoader.getInstance().loadImage(mImgUrlList.get(i), new SimpleImageLoadingListener() {
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						DataImageResource res = DataImageResource.getInstance(imageUri, loadedImage);
						res.save(mActivity);
						mHasUploadImgList.add(imageUri);
						LogUtils.e("第" + mHasUploadImgList.size() + "个素材下载完毕");
						// The completion check runs in whichever branch adds the last entry.
						// Example: with 17 URLs, 10 cached ones are counted during the loop and 7
						// downloads finish later, so the 17th entry triggers the final check. If
						// all 17 are cached, the check fires inside the loop.
						if(mHasUploadImgList.size() >= mImgUrlList.size()){
							// A single earlier "failure" entry marks the whole sync as failed, yet
							// local resources are still rebuilt from what was saved.
							if(!mHasUploadImgList.contains("failure")){
								LogUtils.e("加载完毕");
								CacheData.initLocalTagResource();
								CacheData.initLocalPasterResource();
								isSyncSuccess = true;
							    EventBus.getDefault().post(new LoginEvent("syncSuccess"));
							}else{
								CacheData.initLocalTagResource();
								CacheData.initLocalPasterResource();
								isSyncSuccess = false;
								Toastor.showToast(mActivity.getApplicationContext(), "云同步标记图片失败");
							}
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// A failure counts toward completion too. If it is the last entry it
						// reports failure here; otherwise a later branch finds "failure" in the
						// list.
						mHasUploadImgList.add("failure");
						if(mHasUploadImgList.size() >= mImgUrlList.size()){
							CacheData.initLocalTagResource();
							CacheData.initLocalPasterResource();
							isSyncSuccess = false;
							Toastor.showSingletonToast(mActivity, "同步失败");
						}
					}
				});
			}else{
				mHasUploadImgList.add("hasUpload");
				LogUtils.e("第" + mHasUploadImgList.size() + "个素材已经下载过了");
				if(mHasUploadImgList.size() >= mImgUrlList.size()){
					if(!mHasUploadImgList.contains("failure")){
						CacheData.initLocalTagResource();
						CacheData.initLocalPasterResource();
					    LogUtils.e("加载完毕");
					    isSyncSuccess = true;
					    EventBus.getDefault().post(new LoginEvent("syncSuccess"));
					}else{
						CacheData.initLocalTagResource();
						CacheData.initLocalPasterResource();
						isSyncSuccess = false;
						Toastor.showToast(mActivity.getApplicationContext(), "云同步标记图片失败");
					}
				}
			}
		}
	}

	
	
	/**
	 * Must be set before a login is started, or the results go unheard.
	 */
	public void setOnLoginListener(OnLoginListener mOnLoginListener) {
		this.mOnLoginListener = mOnLoginListener;
	}

	/**
	 * onSuccess follows a saved login; onFail follows an authorization, network or parse failure.
	 */
	public interface OnLoginListener{
		void onSuccess();
		void onFail();
	}
}
