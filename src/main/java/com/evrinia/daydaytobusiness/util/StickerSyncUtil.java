/*
 * Keeps the watermark stickers stored through DBHelp in step with the server's custom mark list.
 * getCustomStickerList pulls that list, merges it into local rows and removes local rows the
 * server no longer has. addStickerMark uploads a sticker's image, registers it with the server and
 * writes the returned ids into the local row with the same path; deleteUserMark removes a mark on
 * the server and then locally through deleteLocalMark. syncOutTimeSticker retries both kinds of
 * pending work, and every server failure is ignored, so local rows stay as they were.
 */
package com.evrinia.daydaytobusiness.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.LoginInfo;
import com.evrinia.daydaytobusiness.modle.datamodle.UserStickerResource;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerSyncUtil {

	/**
	 * Used for every DBHelp call and for reading the sticker size dimension.
	 */
	private Context mContext;

	public StickerSyncUtil(Context context) {
		this.mContext = context;
	}

	/**
	 * 获取服务端点贴纸列表，并合在本地
	 */
	public void getCustomStickerList() {
		JSONObject reqParamsObj = new JSONObject();
		try {
			reqParamsObj.put("mark_type", "watermark");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A failed request changes nothing locally.
		PhoneClient.getRequest("/mark/custom/list", reqParamsObj,
				new PhoneClient.DataCallBack() {

					@Override
					public void onSuccess(String responseResult) {
						// A logout while the list was on its way leaves no user to merge it into.
						if (HlgApplication.mLoginInfo == null) {
							return;
						}
						Gson mGson = new Gson();
						Type type = new TypeToken<ArrayList<UserStickerResource>>() {
						}.getType();
						ArrayList<UserStickerResource> temp = mGson.fromJson(
								responseResult, type);
						System.out.println("服务端水印数：" + temp.size());
						// 构建 已加在App的徽章 数组,用于之后处理服务端删除且本地没有删除的情况
						ArrayList<Integer> keepIdList = new ArrayList<Integer>();
						int maxSize = temp.size();
						// Only the first 8 server items are merged. Later ones never enter
						// keepIdList, so their local rows are deleted below. With 10 on the
						// server, items 9 and 10 lose their local copies.
						if (maxSize > 8) {
							maxSize = 8;
						}
						for (int i = 0; i < maxSize; i++) {
							UserStickerResource mUserMarkResource = temp
									.get(i);
							System.out.println("服务端水印列表16："
									+ mUserMarkResource.custom_id);
							// Recorded before the lookup, so both new and updated items are kept
							// by the removal pass below.
							keepIdList.add(mUserMarkResource.custom_id);
							// Matched by custom_id alone, whichever user owns the local row.
							UserStickerResource local = DBHelp.find(mContext,
									"custom_id", "=",
									mUserMarkResource.custom_id,
									UserStickerResource.class);
							// New rows are stored as type 2 and owned by the current user, so the
							// user_id query below finds them.
							if (local == null) {// 本地项目还没有该贴纸，直接添加至本地
								mUserMarkResource.setType(2);
								mUserMarkResource.setUser_id(HlgApplication.mLoginInfo
										.user_id);
								DBHelp.save(mContext, mUserMarkResource);
							} else {// 本地有贴纸，更新 picture信息
								// The existing row is removed and saved again with the server's
								// picture, keeping its local path and its other fields.
								DBHelp.delete(mContext, local);
								System.out.println("本地有图片的："
										+ local.custom_id + ",path="
										+ local.path);
								local.setPicture(mUserMarkResource.picture);
								DBHelp.save(mContext, local);
							}
						}
						// 本地余存贴纸，要看一下是否被删除了
						List<UserStickerResource> mResourcesList = DBHelp
								.findAll(mContext, Selector
										.from(UserStickerResource.class)
										.where("user_id",
												"=",
												HlgApplication.mLoginInfo.user_id));
						// Every uploaded row of this user whose custom_id the server did not list
						// loses its database row and its file; rows not yet uploaded (custom_id 0) stay.
						// findAll gives null while the user has no sticker table yet.
						for (int i = 0; mResourcesList != null && i < mResourcesList.size(); i++) {
							UserStickerResource stickerResource = mResourcesList
									.get(i);
							// Example: the server lists ids 3 and 7 and local rows have ids 3, 5
							// and 0; only the row with id 5 is removed.
							if (stickerResource.custom_id > 0 && !keepIdList
									.contains(stickerResource.custom_id)) {
								// 本地仍有水印，但不在取回的水印列表中，说明该水印已被删除
								System.out.println("delete0=="
										+ stickerResource.custom_id);
								deleteLocalMark(stickerResource);
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});
	}

	/**
	 * 添加贴纸
	 * 
	 * @param res
	 */
	public void addStickerMark(final UserStickerResource res) {
		// Without a login nothing is uploaded and res is left unchanged.
		if (HlgApplication.mLoginInfo != null) {
			int widthScreen = (int) mContext.getResources().getDimension(
					R.dimen.x185);
			// The upload key is built from a square size, with both sides set to the x185
			// dimension in pixels.
			int heightScreen = widthScreen;
			QNImageUtil.upImg(res.path, widthScreen, heightScreen,
					new QNImageUtil.OnQNImgListener() {
						// An upload failure is dropped; the row's custom_id stays as it was, so an
						// unregistered row remains eligible for syncOutTimeSticker.
						@Override
						public void fail() {
						}

						@Override
						public void complete(String imgPath) {
							JSONObject reParams = new JSONObject();
							try {
								reParams.put("mark_id", res.mark_id);
								reParams.put("mark_type", "watermark");
								// picture carries the storage key from the upload; the server's
								// reply gives back the picture, custom_id and mark_id it stored.
								reParams.put("picture", imgPath);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							PhoneClient.postRequest("/mark/custom", reParams,
									new PhoneClient.DataCallBack() {

										@Override
										public void onSuccess(
												String responseResult) {
											Gson mGson = new Gson();
											UserStickerResource userMarkResource = mGson
													.fromJson(
															responseResult,
															UserStickerResource.class);
											System.out.println("上传完成=="
													+ userMarkResource.custom_id
													+ ":"
													+ userMarkResource.picture);
											// Both the caller's object and the stored row found by
											// path get the server's values; if no row has this
											// path, only the object in memory changes.
											res.setPicture(userMarkResource.picture);
											res.setCustom_id(userMarkResource.custom_id);
											res.setMark_id(userMarkResource.mark_id);
											res.setUser_id(HlgApplication.mLoginInfo
													.getUser_id());
											UserStickerResource mUserResource = DBHelp
													.find(mContext, "path", "=",
															res.path,
															UserStickerResource.class);
											if (mUserResource != null) {
												mUserResource
														.setPicture(userMarkResource.picture);
												mUserResource
														.setCustom_id(userMarkResource.custom_id);
												mUserResource
														.setMark_id(userMarkResource.mark_id);
												mUserResource
														.setUser_id(HlgApplication.mLoginInfo
																.getUser_id());
												DBHelp.saveOrUpdate(mContext,
														mUserResource);
											}
										}

										@Override
										public void onFailure(
												HttpException error, String msg) {

										}
									});
						}
					});
		}
	}

	/**
	 * 删除服务端某个水印
	 * 
	 * @param res
	 */
	public void deleteUserMark(final UserStickerResource res) {
		JSONObject reqParamsObj = new JSONObject();
		try {
			reqParamsObj.put("custom_id", res.custom_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The local copy is removed only when the server answers with result true. A false result,
		// bad JSON or a failed request leaves the row, so rows marked user_id -1 are sent again on
		// the next syncOutTimeSticker.
		PhoneClient.deleteRequest("/mark/custom", reqParamsObj,
				new PhoneClient.DataCallBack() {
					@Override
					public void onSuccess(String responseResult) {
						try {
							JSONObject mJsonObject = new JSONObject(
									responseResult);
							boolean result = mJsonObject
									.getBoolean("result");
							if (result) {
								System.out.println("deleteres=="
										+ res.custom_id);
								deleteLocalMark(res);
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
	 * 删除本地水印
	 * 
	 * @param res
	 */
	public void deleteLocalMark(UserStickerResource res) {
		try {
			// A database error is printed and the file is still deleted, so the file can be gone
			// while its row remains.
			DBHelp.getInstance(mContext).delete(res);
		} catch (DbException e) {
			e.printStackTrace();
		}
		res.deleteFile();
	}

	/**
	 * 更新贴纸所有者
	 * 
	 * @param mStickerData
	 */
	public void updateStickerOwner(List<UserStickerResource> mStickerData) {
		LoginInfo res = HlgApplication.mLoginInfo;
		if (res != null) {
			// Starts at index 1, so the first entry is never checked; with three entries only
			// indices 1 and 2 are looked at. Each entry still without an owner (user_id 0) is
			// given the current user, saved through the row with the same path, and uploaded.
			for (int i = 1; i < mStickerData.size(); i++) {
				UserStickerResource res2 = mStickerData.get(i);
				if (res2.user_id == 0) {
					res2.setUser_id(res.user_id);
					UserStickerResource mUserResource = DBHelp.find(mContext,
							"path", "=", res2.path, UserStickerResource.class);
					mUserResource.setUser_id(res.user_id);
					DBHelp.saveOrUpdate(mContext, mUserResource);
					addStickerMark(res2);
				}
			}
		}

	}

	/**
	 * 同步没有在线的贴纸
	 */
	public void syncOutTimeSticker() {
		LoginInfo res = HlgApplication.mLoginInfo;
		if (res != null) {
			// Selects this user's rows that have a file but no picture and no custom_id, which are
			// stickers never registered with the server, newest id first, and uploads each one.
			List<UserStickerResource> mUserResources = DBHelp.findAll(
					mContext,
					Selector.from(UserStickerResource.class)
							.where("user_id", "=", res.user_id)
							.and(WhereBuilder.b("path", "<>", null)
									.and("picture", "==", null)
									.and("custom_id", "=", 0))
							.orderBy("id", false));
			if (mUserResources != null) {
				for (int i = 0; i < mUserResources.size(); i++) {
					UserStickerResource res2 = mUserResources.get(i);
					addStickerMark(res2);
				}
			}
		}
		// Runs even with no login: every row marked user_id -1 is sent for deletion on the server,
		// and it is removed locally only after the server confirms.
		List<UserStickerResource> mUserResources = DBHelp
				.findAll(mContext, Selector.from(UserStickerResource.class)
						.where("user_id", "=", -1));
		if (mUserResources != null) {
			for (int i = 0; i < mUserResources.size(); i++) {
				UserStickerResource res2 = mUserResources.get(i);
				deleteUserMark(res2);
			}
		}
	}
}
