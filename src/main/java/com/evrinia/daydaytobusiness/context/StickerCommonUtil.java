/*
 * Reads and writes the user's sticker records in the local database, keyed by user_id, with 0 used
 * when no one is logged in. getStickerData puts a fixed "create sticker" entry at index 0, ahead
 * of the stored records. saveStickerRecord expects that leading entry, strips it, replaces all
 * rows of the current user with the rest, and for a logged-in user also posts the order of custom
 * ids to "/mark/custom/sort".
 */
package com.evrinia.daydaytobusiness.context;

import android.app.Activity;

import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.LoginInfo;
import com.evrinia.daydaytobusiness.modle.datamodle.UserStickerResource;
import com.evrinia.daydaytobusiness.util.NetWorkUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerCommonUtil {
	
	private Activity mActivity;
	
	public StickerCommonUtil(Activity activity){
		this.mActivity = activity;
	}

	public List<UserStickerResource> getStickerData() {
		List<UserStickerResource> data = new ArrayList<UserStickerResource>();
		data.add(new UserStickerResource(R.drawable.ic_create_sticker, 1));
		LoginInfo mLoginInfo = HlgApplication.mLoginInfo;
		if (mLoginInfo != null) {// 登陆用户的记录
			data.addAll(findStickerByUserId(Integer.valueOf(mLoginInfo.user_id)));
		} else { // 未登录该手机用户的
			data.addAll(findStickerByUserId(0));
		}
		return data;
	}

	public List<UserStickerResource> findStickerByUserId(int user_id) {
		List<UserStickerResource> findAll = null;
		// Logged-out rows need a non-null path, while logged-in rows may have either a path or a
		// picture; both lists are ordered by id.
		if (user_id == 0) {
			findAll = DBHelp.findAll(mActivity, Selector.from(UserStickerResource.class)
					.where("user_id", "=", 0)
					.and(WhereBuilder.b("path", "<>", null))
					.orderBy("id", false));
		} else {
			findAll = DBHelp.findAll(mActivity, Selector.from(UserStickerResource.class)
					.where("user_id", "=",user_id)
					.and(WhereBuilder.b("path", "<>", null).or("picture", "<>", null))
					.orderBy("id", false));
		}
		// A null result from DBHelp becomes an empty list, so getStickerData can call addAll
		// safely.
		if (findAll == null) {
			findAll = new ArrayList<UserStickerResource>();
		}
		return findAll;
	}

	/*
	 * 贴纸记录
	 */
	public void saveStickerRecord(List<UserStickerResource> mStickerData) {
		LoginInfo mLoginInfo = HlgApplication.mLoginInfo;
		// Removes the leading entry that getStickerData added. This changes the caller's list, and
		// an empty list throws IndexOutOfBoundsException.
		mStickerData.remove(0);
		if (mLoginInfo != null) {// 登陆用户的贴纸记录
			// All of the user's rows are deleted and the list is saved again at the end, so the
			// stored rows match the list as passed in.
			DBHelp.delete(mActivity, UserStickerResource.class, WhereBuilder.b("user_id", "=", mLoginInfo.user_id));
			StringBuffer strBuff = new StringBuffer();
			int size = mStickerData.size();
			for (int i = 0; i < size; i++) {
				UserStickerResource object = mStickerData.get(i);
				// Only positive custom_id values are sent: ids 12, 0, 7 give "12,7,", and the
				// substring below drops the trailing comma to give "12,7".
				if(object.custom_id > 0){
					strBuff.append(object.custom_id);
					strBuff.append(",");
				}
			}
			// The sort request is made only when the network is available and at least one
			// positive id exists; its response is just printed.
			if(NetWorkUtils.isNetworkAvailable(mActivity) && size > 0 && strBuff.length() > 0){
				String custom_ids = strBuff.substring(0, strBuff.toString().length() - 1);
				System.out.println("sort="+custom_ids);
				JSONObject json = new JSONObject();
				try {
					json.put("custom_ids", custom_ids);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PhoneClient.postRequest("/mark/custom/sort", json, new PhoneClient.DataCallBack() {
					
					@Override
					public void onSuccess(String responseResult) {
						System.out.println("responseResult-sort="+responseResult);
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
			}
		} else { // 未登录用户的贴纸记录
			DBHelp.delete(mActivity, UserStickerResource.class, WhereBuilder.b("user_id", "=",0));
		}
		// Saves in both branches; each record keeps the user_id it already carries.
		DBHelp.saveAll(mActivity, mStickerData);
	}
}
