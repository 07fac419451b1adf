/*
 * Controls access to template details that can cost credits. requestTemDetailRes opens a login
 * dialog when nobody is logged in and the item has a price. requestData then shows a PayDialog for
 * items not yet bought, posts the purchase and updates the balance. requestDetailstTemplate looks
 * for details in CacheData.TemplateDetailsData first, then the database row, then the server, and
 * stores fresh results in memory and the database. Results go back through the caller's
 * requestListen, and one static loading dialog covers the network fetch.
 */
package com.evrinia.daydaytobusiness;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.http.NetWorkBroadcast;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.login.activity.LoginService;
import com.evrinia.daydaytobusiness.modle.MaterialBuyStateResource;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataTemDetailsResource;
import com.evrinia.daydaytobusiness.util.NewLoginDialog;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.evrinia.daydaytobusiness.view.LoadingDialog;
import com.evrinia.daydaytobusiness.view.PayDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class TemBuyRecord implements LoginService.OnLoginListener {
	/**
	 * Set while a login dialog is open and set back to null when login succeeds or fails.
	 */
	public static NewLoginDialog mNewLoginDialog;// 登陆dialog
	/**
	 * One instance shared by every caller; it is created by openLoadingDialog and dropped by
	 * closeLoadingDialog.
	 */
	private static LoadingDialog loadingDialog;// 显示加载界面
	/**
	 * 更新一下购买记录表
	 */
	public static void saveBuyRecord() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", "list");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The server sends "result" as a comma-separated list of ids, so "3,17,42" becomes 3, 17
		// and 42 in CacheData.mTemBuyRecordList, and the raw string is saved in preferences.
		PhoneClient.getRequest("/material/buy", json, new PhoneClient.DataCallBack() {
			
			@Override
			public void onSuccess(String responseResult) {
				try {
					String result = new JSONObject(responseResult).getString(
							"result");
					// An empty result leaves the cached list and the saved preference as they
					// were.
					if (!StringUtil.isEmpty(result)) {
						String[] split = result.split(",");
						// The list is cleared before it is refilled so that it matches the server
						// instead of gathering duplicates.
						CacheData.mTemBuyRecordList.clear();
						for (String item : split) {
							CacheData.mTemBuyRecordList.add(Integer
									.parseInt(item));
						}
						PreferencesUtil.putString(HlgApplication.getApp(),
								"mTemBuyRecordList", result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Failures are ignored, so the cached list keeps its earlier contents.
			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
		});

	}

	/**
	 * 请求详情内容
	 * 
	 * @param context
	 * @param mMaterial_id
	 * @param mCredit
	 * @param listen
	 */
	public static void requestTemDetailRes(final Context context,
			final int mMaterial_id, final int mCredit, final requestListen listen) {

		// 先判断是否登陆 ... 没得话拉起登陆Dialog
		if (HlgApplication.mLoginInfo == null && mCredit > 0) {
			// Login is required only for priced items. Free items go straight to requestData with
			// no user.
			mNewLoginDialog = new NewLoginDialog(context);
			mNewLoginDialog
					.setOnNewLoginListener(new NewLoginDialog.OnNewLoginListener() {
						@Override
						public void onSuccess() {
							mNewLoginDialog = null;
							// 登陆成功后,重新请求购买记录
							JSONObject json = new JSONObject();
							try {
								json.put("type", "list");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Once the user has logged in, the server's purchase list is fetched
							// and scanned for this id instead of trusting CacheData. This scan
							// does not update CacheData.
							PhoneClient.getRequest("/material/buy", json,
									new PhoneClient.DataCallBack() {
										
										@Override
										public void onSuccess(
												String responseResult) {
											boolean isHasBuy = false;
											try {
												String result = new JSONObject(
														responseResult)
														.getString("result");
												if (!StringUtil.isEmpty(result)) {
													String[] split = result
															.split(",");
													// With "3,17" and mMaterial_id 17, the loop sets
													// isHasBuy to true.
													for (String item : split) {
														if (Integer
																.parseInt(item) == mMaterial_id) {
															isHasBuy = true;
														}
													}
												}
												requestData(context,
														mMaterial_id, mCredit,
														listen, isHasBuy);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										
										@Override
										public void onFailure(
												HttpException error, String msg) {
											listen.requestFailure();
											
										}
									});

						}

						@Override
						public void onFail() {
							mNewLoginDialog = null;
							listen.requestFailure();
						}
					});
			mNewLoginDialog.show();
		} else {
			// When the user is logged in or the item is free, the cached purchase list decides
			// whether payment is needed.
			requestData(context, mMaterial_id, mCredit, listen,
					CacheData.mTemBuyRecordList.contains(mMaterial_id));
		}

	}

	/**
	 * 获取内容详情
	 * 
	 * @param context
	 * @param mMaterial_id
	 * @param mCredit
	 * @param listen
	 * @param isHasBuy
	 */
	public static void requestData(final Context context,
			final int mMaterial_id, final int mCredit, final requestListen listen,
			boolean isHasBuy) {
		// 判断付费
		if (mCredit > 0 && !isHasBuy) {
			// 付费处理
			PayDialog dialog = new PayDialog(context, R.style.Transparent);
			dialog.setPayInfo(HlgApplication.mLoginInfo.credit, mCredit);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					listen.requestFailure();
				}
			});
			
			dialog.setConfirmListen(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// The balance is checked again when the user confirms. With credit 5 and price
					// 10, a toast is shown and requestFailure is called without any request being
					// sent.
					if(HlgApplication.mLoginInfo.credit < mCredit){
						ToastUtils.showToast("金币不足");
						listen.requestFailure();
					}else{
						//上传购买信息
						PhoneClient.PostMaterialBuy(mMaterial_id, new PhoneClient.DataCallBack() {
							
							@Override
							public void onSuccess(String responseResult) {
								Gson gson = new Gson();
								MaterialBuyStateResource.Data res = gson.fromJson(responseResult, MaterialBuyStateResource.Data.class);
								// On success the code refreshes the server record and logs the
								// analytics event. It then adds the id locally, so later calls
								// skip payment even before that refresh returns. Finally it loads
								// the details and takes the new balance from user_credit.
								if (res.result) {
									saveBuyRecord();
									UmengRecordEventHelp.recordEvent(context,
											"All_Template_Buy_Count",
											"Template_"+mMaterial_id);
									CacheData.mTemBuyRecordList.add(mMaterial_id);
									
									requestDetailstTemplate(context, mMaterial_id, listen);

									HlgApplication.mLoginInfo.credit = res.user_credit;
									
								} else {
									listen.requestFailure();
								}
							}
							
							@Override
							public void onFailure(HttpException error, String msg) {
								listen.requestFailure();
							}
						});
					}
				}
			});

			dialog.show();
		} else {
			// Free or already bought items go straight to loading the details.
			requestDetailstTemplate(context, mMaterial_id, listen);
		}
	}
	
	/**
	 * 请求详细模板内容
	 * @param context
	 * @param material_id
	 * @param listen
	 */
	static void requestDetailstTemplate(final Context context,final int material_id, final requestListen listen){
		// A hit in the memory cache returns at once, with no database or network access.
		if (CacheData.TemplateDetailsData.containsKey(material_id)) {
			listen.requestSuccess(CacheData.TemplateDetailsData
					.get(material_id));
		} else {
			// The database row is read before the network check so that both the offline branch
			// and the failure branch can fall back to it.
			final DataTemDetailsResource oldData = DBHelp.find(context,
					"material_id", "=", material_id,
					DataTemDetailsResource.class);
			// The offline branch serves the stored JSON if a row exists and otherwise calls
			// requestFailure.
			if (NetWorkBroadcast.CURRENT_NETWORK_TYPE == -1) {
				// 当前无网络,使用数据本地缓存的数据
				if (oldData != null) {
					Gson gson = new Gson();
					TemplateDetailsResource tempres = gson.fromJson(
							oldData.data_gson, TemplateDetailsResource.class);
					CacheData.TemplateDetailsData.put(material_id, tempres);
					listen.requestSuccess(tempres);
				} else {
					
					listen.requestFailure();
				}

			} else {
				openLoadingDialog(context);
				PhoneClient.GetTemplateDetailsMaterial(material_id,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								try {
									JSONObject obj = new JSONObject(
											responseInfo.result);
									// Only code 0 is parsed. Any other code closes the dialog and
									// shows the server's msg without calling the listener.
									if (obj.getInt("code") == 0) {
										// Every "-" in the raw text that does not start a number
										// is replaced, keys and values alike. The stored data_gson
										// is already converted, so the offline paths parse it
										// without replacing.
										String result = responseInfo.result
												.replaceAll("-(?![0-9])", "_");
										Gson gson = new Gson();
										TemplateDetailsResource res = gson
												.fromJson(
														result,
														TemplateDetailsResource.class);
										CacheData.TemplateDetailsData.put(
												material_id, res);

										DataTemDetailsResource newData = new DataTemDetailsResource();
										newData.material_id = material_id;
										newData.timestamp = res.timestamp;
										newData.data_gson = result;

										// An existing row is replaced only when the server
										// timestamp is newer. An equal or older timestamp keeps
										// the row, although the memory cache still gets the new
										// parse.
										if (oldData != null
												&& oldData.timestamp < newData.timestamp) {
											oldData.timestamp = newData.timestamp;
											oldData.data_gson = newData.data_gson;
											DBHelp.saveOrUpdate(context,
													oldData);
										} else if (oldData == null) {
											DBHelp.save(context, newData);
										}
										listen.requestSuccess(res);
										closeLoadingDialog();
									} else {
										closeLoadingDialog();
										ToastUtils.showToast(obj
												.getString("msg"));
									}

								} catch (JSONException e1) {
									e1.printStackTrace();
								}

							}

							// On a network error, a stored row is returned as if it were a
							// success, so callers cannot tell stale data from fresh data.
							@Override
							public void onFailure(HttpException error,
									String msg) {
								if (oldData != null) {
									Gson gson = new Gson();
									TemplateDetailsResource tempres = gson.fromJson(
											oldData.data_gson,
											TemplateDetailsResource.class);
									CacheData.TemplateDetailsData.put(material_id, tempres);
									listen.requestSuccess(tempres);
								} else {
									listen.requestFailure();
								}
								closeLoadingDialog();
							}
						});
			}
		}

	}

	/**
	 * 显示加载界面
	 */
	public static void openLoadingDialog(Context context) {
		// The dialog is built with the first context passed in. Later calls reuse it until
		// closeLoadingDialog clears it.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context, "加载中...");
		}
		// Exceptions from show() are caught here, so a failed show does not reach the caller.
		try {
			loadingDialog.show();
		} catch (Exception e) {
			System.out.println();
		}
	}

	/**
	 * 关闭加载界面
	 */
	public static void closeLoadingDialog() {
		// Setting the field to null after dismiss makes the next open build a new dialog with the
		// caller's current context.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	

	/**
	 * Both login callbacks are empty. Login results are handled through the NewLoginDialog
	 * listener in requestTemDetailRes.
	 */
	@Override
	public void onSuccess() {
		
	}

	@Override
	public void onFail() {
		
	}
	
	/**
	 * Every call to requestDetailstTemplate reports through this interface, except when the JSON
	 * cannot be parsed or the server returns a nonzero code.
	 */
	public interface requestListen{
		void requestSuccess(TemplateDetailsResource templateDetails);
		void requestFailure();
	}
}
