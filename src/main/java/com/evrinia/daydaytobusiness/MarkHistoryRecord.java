/*
 * Fetches the cloud history of recent tags and stickers and the user's cloud custom words, and
 * sends word and history changes back, all through PhoneClient request callbacks. The two history
 * fetches parse each entry's content string with Gson into a resource object. They copy the
 * entry's mark_id onto it and hand the whole list to the caller's listener, or report failure. The
 * custom word fetch stores its result through PreferencesHelp instead of calling back. The upload,
 * delete and history submission calls ignore their replies.
 */
package com.evrinia.daydaytobusiness;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.CloundPasterResource;
import com.evrinia.daydaytobusiness.modle.CloundTagResource;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签历史记录类
 * 云端同步历史记录
 */
public class MarkHistoryRecord {
	
	/**
	 * 获取标签的历史记录数据
	 * @param context
	 * @param listener
	 */
	public static void getTagHistoryAndSync(Context context,final OnSyncTagListener listener){
		// Nothing is requested when either argument is null, so the listener gets no callback at
		// all in that case.
		if(context == null || listener == null){
			return;
		}
		PhoneClient.getMarkHistory("tag", "v2", new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				ArrayList<CloundTagResource> tags = new  ArrayList<CloundTagResource>();
				Gson gson;
				try {
					gson = new Gson();
					// The body is read as {"data":[{"mark_id":5,"content":"{...}"}]}; content is
					// itself a JSON string, so Gson parses it a second time, and this example
					// yields one CloundTagResource with mark_id 5.
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					JSONArray data = jsonObj.getJSONArray("data");
					for(int i = 0; i < data.length(); i++){
						JSONObject tag = data.getJSONObject(i);
						int mark_id = tag.getInt("mark_id");
						String content = tag.getString("content");
						CloundTagResource tagRes = gson.fromJson(content, CloundTagResource.class);
						// Gson gives null for empty content; throwing here sends that case down
						// the same failure path as malformed JSON.
						if(tagRes == null){
							throw new JSONException("empty content");
						}
						// mark_id sits outside the content JSON, so it is copied onto the parsed
						// object by hand.
						tagRes.mark_id = mark_id;
						tagRes.setPath(tagRes.effect);
						tags.add(tagRes);
					}
					// The list is delivered only after every entry parsed; one bad entry makes the
					// whole sync report onSyncFailure, and no partial list is passed on.
					if(listener != null){
						listener.onSyncSuccess(tags);
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
					if(listener != null){
						listener.onSyncFailure();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(listener != null){
						listener.onSyncFailure();
					}
				}
				
			}

			// Network errors reach the listener the same way as parse errors, with no error detail
			// passed on.
			@Override
			public void onFailure(HttpException error, String msg) {
				if(listener != null){
					listener.onSyncFailure();
				}
			}
		});
		
	}
	
	/**
	 * 获取贴纸的历史记录数据
	 * @param context
	 * @param listener
	 */
	public static void getPasterHistoryAndSync(Context context,final OnSyncPasterListener listener){
		if(context == null || listener == null){
			return;
		}
		// Mirrors the tag fetch step for step, with CloundPasterResource entries and getEffect()
		// in place of the effect field.
		PhoneClient.getMarkHistory("sticker", "v1", new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				ArrayList<CloundPasterResource> pasters = new  ArrayList<CloundPasterResource>();
				Gson gson;
				try {
					gson = new Gson();
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					JSONArray data = jsonObj.getJSONArray("data");
					for(int i = 0; i < data.length(); i++){
						JSONObject paster = data.getJSONObject(i);
						int mark_id = paster.getInt("mark_id");
						String content = paster.getString("content");
						CloundPasterResource pasterRes = gson.fromJson(content, CloundPasterResource.class);
						if(pasterRes == null){
							throw new JSONException("empty content");
						}
						pasterRes.mark_id = mark_id;
						pasterRes.setPath(pasterRes.getEffect());
						pasters.add(pasterRes);
					}
					if(listener != null){
						listener.onSyncSuccess(pasters);
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
					if(listener != null){
						listener.onSyncFailure();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(listener != null){
						listener.onSyncFailure();
					}
				}
				
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(listener != null){
					listener.onSyncFailure();
				}
			}
		});
		
	}
	
	/**
	 * 获取云端自定义文字
	 */
	public static void getCustomTagWord(final Context context){
		if(context != null){
			// Sends an empty JSON object as parameters; the reply is read as
			// {"data":{"result":["a","b"]}}.
			PhoneClient.requestAllData(HttpRequest.HttpMethod.GET, "/mark/content/custom/list", new JSONObject(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject result = new JSONObject(responseInfo.result);
						JSONObject data = result.getJSONObject("data");
						JSONArray arr = data.getJSONArray("result");
						ArrayList<String> cloundWordList = new ArrayList<String>();
						for(int i = 0; i < arr.length(); i++){
							String word = arr.getString(i);
							cloundWordList.add(word);
						}
						// The fetched list replaces the stored cloud words as a whole. An empty
						// array stores an empty list, while a parse error or failed request leaves
						// the stored words untouched.
						PreferencesHelp.setCloundWords(context, cloundWordList);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
				}
			});
		}
	}
	
	/**
	 * 上传云端自定义文字
	 */
	public static void postCustomTagWord(final Context context,String word){
		// The word goes out as the content field; a null context or word sends nothing.
		if(context != null && word != null){
			try {
				JSONObject json = new JSONObject();
				json.put("content", word);
				// The reply is ignored, and nothing local is updated here.
				PhoneClient.requestAllData(HttpRequest.HttpMethod.POST, "/mark/content/custom", json, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * 删除云端自定义文字
	 * @param context
	 * @param word
	 */
	public static void delCustomTagWord(final Context context,String word){
		if(context != null && word != null){
			try {
				JSONObject json = new JSONObject();
				json.put("content", word);
				// Same body as the upload, sent with DELETE to the same path.
				PhoneClient.requestAllData(HttpRequest.HttpMethod.DELETE, "/mark/content/custom", json, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * 提交最近标签记录
	 * @param type
	 *            类型，分别包括：tag，sticker(云端标签、贴纸记录参数)
	 * @param mark_ids
	 *            最近推荐标签或贴纸Id，以逗号分隔的字符串格式，例如：1,2（云端标签、贴纸记录参数）
	 */
	public static void postMarkHistory(String type,String mark_ids){
		// No null checks here; type and mark_ids go to PhoneClient as given, and the reply is
		// ignored.
		PhoneClient.postMarkHistory(type, mark_ids, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}
	
	/**
	 * Called from the request callback with the parsed tags or a bare failure signal.
	 */
	public static interface OnSyncTagListener{
		void onSyncSuccess(List<CloundTagResource> tags);
		void onSyncFailure();
	}
	
	public static interface OnSyncPasterListener{
		void onSyncSuccess(List<CloundPasterResource> pasters);
		void onSyncFailure();
	}
	
}
