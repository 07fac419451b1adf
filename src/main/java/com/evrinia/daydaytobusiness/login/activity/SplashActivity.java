/*
 * Runs the launch screen: restores the saved login, starts the SDKs and push, and fires GET
 * requests whose callbacks cache tool-theme, material-category and watermark-list data. With a
 * restored login and a network, it also uploads purchase records and starts mark and sticker sync.
 * No request is awaited. After a fixed 1.5 second delay the screen opens MainActivity and
 * finishes.
 */
package com.evrinia.daydaytobusiness.login.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.sharesdk.framework.ShareSDK;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.MainActivity;
import com.evrinia.daydaytobusiness.MarkBuyRecord;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.TemBuyRecord;
import com.evrinia.daydaytobusiness.context.StickerChooseStyleActivity;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.LoginInfo;
import com.evrinia.daydaytobusiness.modle.StickerContent;
import com.evrinia.daydaytobusiness.modle.StickerResourceV2;
import com.evrinia.daydaytobusiness.modle.datamodle.DataJsonStorage;
import com.evrinia.daydaytobusiness.modle.datamodle.DataStickerCreateResource;
import com.evrinia.daydaytobusiness.util.DeviceUtils;
import com.evrinia.daydaytobusiness.util.NetWorkUtils;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.util.StickerSyncUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.igexin.sdk.PushManager;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.testin.agent.TestinAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TestinAgent.init(this);
		ShareSDK.initSDK(this);
		setContentView(R.layout.activity_splash);
		//获取登录信息
		getLoginInfo();
		// getLoginInfo has already run at this point, so HlgApplication.mLoginInfo and
		// PhoneClient.token are set before every request below and before the login check.
		PushManager.getInstance().initialize(getApplicationContext());
		//获取设备id
		CacheData.devId = DeviceUtils.getDeviceId(this);
		//获取工具界面的图标配置信息
		initToolLogo();
		//加载封面参数和本地自带固有数据
		CacheData.initCacheData(getApplicationContext());
		//拉取所有临时类目信息
		initTempData();
		// 有网的情况下才需要同步
		if (HlgApplication.mLoginInfo != null
				&& NetWorkUtils.isNetworkAvailable(this)) {
			// 临时数据提交后端存储
			TemBuyRecord.saveBuyRecord();
			// Reached only when a login was restored and the network is up; otherwise no records
			// are uploaded and no sync starts on this launch.
			MarkBuyRecord.saveBuyRecord();
			
			//调用登录同步
			LoginService login=new LoginService(this);
			login.syncMarkHistory();
			//打点
			CacheData.isMarkSync = 0;

			// One StickerSyncUtil serves both calls, and the local-versus-cloud time comparison is
			// issued before the custom list is fetched.
			StickerSyncUtil sync = new StickerSyncUtil(this);
			// 执行水印贴纸自定义参数本地和云端时间对比同步动作
			sync.syncOutTimeSticker();
			// 拉取自定义水印贴纸列表
			sync.getCustomStickerList();
		}
		// Runs outside the login check, so the watermark list is requested whether or not a login
		// was restored.
		initStickerData();
		// 设置已经不是第一次打开app
		PreferencesUtil.putBoolean(getApplicationContext(), "isFirstOpen",
				false);
		// 延时1.5s跳转主页面
		new Handler().postDelayed(new Runnable() {
			// Navigation does not wait for the requests above, so their callbacks may arrive after
			// this activity has finished.
			public void run() {
				startActivity(new Intent(SplashActivity.this,
						MainActivity.class));
				// Finishing removes the splash from the back stack, so Back in MainActivity does
				// not return here.
				finish();
			}
		}, 1500);
	}

	/**
	 * Caches the whole raw /tool/theme response body under the fixed id main_tool, together with
	 * its timestamp field. A non-JSON body or a missing timestamp is only logged, and a failed
	 * request is ignored, so any earlier row stays.
	 */
	private void initToolLogo() {
		JSONObject obj = new JSONObject();
		PhoneClient.requestAllData(HttpRequest.HttpMethod.GET, "/tool/theme", obj,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> rInfo) {
						try {
							String result = rInfo.result;
							JSONObject resultObj = new JSONObject(rInfo.result);
							long timestamp = resultObj.getLong("timestamp");
							DataJsonStorage newData = new DataJsonStorage();
							newData.id = "main_tool";
							newData.timestamp = timestamp;
							newData.data_gson = result;
							DBHelp.saveOrUpdate(SplashActivity.this, newData);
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
	 * 拉取水印配置列表信息,动态拉取并包含本地已有的集合
	 */
	private void initStickerData() {
		// Static list owned by StickerChooseStyleActivity; it is refilled in place, so every
		// holder of this reference sees the new items.
		final ArrayList<StickerResourceV2> mStickerList = StickerChooseStyleActivity.mStickerList;
		// Read before the request so the callback can compare the stored timestamp with the
		// fetched one.
		final DataStickerCreateResource oldDataStickerCreateResource = DBHelp
				.findFirst(this, DataStickerCreateResource.class);
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", "watermark");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		PhoneClient.requestAllData(HttpRequest.HttpMethod.GET, "/mark/v2/list", obj,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> rInfo) {
						try {
							JSONObject obj = new JSONObject(rInfo.result);
							long timestamp = obj.getLong("timestamp");
							String data = obj.getString("data");
							// 解析gson
							Gson gson = new Gson();
							JSONArray array = new JSONArray(data);
							// Cleared only after timestamp, data and the array have all parsed, so
							// a malformed body keeps the previous list. A failure inside the loop
							// keeps the items added so far and skips the database step.
							mStickerList.clear();
							for (int i = 0; i < array.length(); i++) {
								StickerResourceV2 stickerResourceV2 = gson
										.fromJson(array.getJSONObject(i)
												.toString(),
												StickerResourceV2.class);
								StickerContent stickerContent = stickerResourceV2.content;
								ArrayList<StickerContent.Contacts> words = stickerContent.words;
								if (words != null && words.size() > 0) {
									// Puts the words ahead of the existing contacts, keeping their
									// order: words [A, B] and contacts [C] give [A, B, C].
									stickerContent.contacts.addAll(0, words);
								}
								mStickerList.add(stickerResourceV2);
							}
							// if no data in DB
							DataStickerCreateResource newDataStickerCreateResource = new DataStickerCreateResource();
							 newDataStickerCreateResource.timestamp = timestamp;
							 newDataStickerCreateResource.data_gson = data;
							// If the stored row is older, its timestamp and data are overwritten;
							// if there is no row, a new one is inserted; if the stored row is
							// equal or newer, nothing is written. Stored 100 and fetched 120
							// updates the row; stored 120 and fetched 120 writes nothing, though
							// the list above was still replaced.
							if (oldDataStickerCreateResource != null
									&& oldDataStickerCreateResource.timestamp < newDataStickerCreateResource.timestamp) {
								// if data is out-of-date
								oldDataStickerCreateResource.timestamp = newDataStickerCreateResource.timestamp;
								oldDataStickerCreateResource.data_gson = newDataStickerCreateResource.data_gson;
								DBHelp.saveOrUpdate(SplashActivity.this,
										oldDataStickerCreateResource);
							} else if (oldDataStickerCreateResource == null) {
								DBHelp.save(SplashActivity.this,
										newDataStickerCreateResource);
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
	 * Stores the response's data field as a raw string in the MoreTempData preference only when
	 * code is 0. Any other code, a parse error or a failed request keeps the old value.
	 */
	private void initTempData() {
		//获取所有自定义素材类别信息
		JSONObject obj = new JSONObject();
		try {
			obj.put("label", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.requestAllData(HttpRequest.HttpMethod.GET, "/material/parameters", obj,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> rInfo) {
						try {
							JSONObject obj = new JSONObject(rInfo.result);
							int code = obj.getInt("code");
							if (code == 0) {//存到sp
								PreferencesUtil.putString(SplashActivity.this, "MoreTempData", obj.getString("data"));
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
	 * 方法描述：获取登录信息
	 */
	private void getLoginInfo() {
		String infoStr = PreferencesUtil.getString(this, "logininfo");
		// With an empty logininfo preference, HlgApplication.mLoginInfo and PhoneClient.token are
		// left as they were.
		if (StringUtil.isNotEmpty(infoStr)) {
			Gson gson = new Gson();
			HlgApplication.mLoginInfo = gson.fromJson(infoStr, LoginInfo.class);
			PhoneClient.token = HlgApplication.mLoginInfo.token;
		}
	}
}
