/*
 * Decides whether a paid mark may be used, and runs its purchase. CacheData.mMarkBuyRecordList
 * holds the ids of bought marks. requestBuyRecord fills it from a GET to /mark/buy and mirrors it
 * to preferences. markBuy passes free or owned marks straight to the listener; otherwise it logs
 * the user in and refreshes the list, then markPay shows PayDialog and POSTs the purchase.
 * markCatBuy buys a whole category through /mark/cat/buy and refreshes the list before reporting
 * success. mNewLoginDialog is shared static state, cleared when a login ends either way.
 */
package com.evrinia.daydaytobusiness;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.MaterialBuyStateResource;
import com.evrinia.daydaytobusiness.modle.Resource;
import com.evrinia.daydaytobusiness.util.NewLoginDialog;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.evrinia.daydaytobusiness.view.PayDialog;
import com.lidroid.xutils.exception.HttpException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标记（标签、贴图、水印、文字等）的购买记录与购买流程
 */
public class MarkBuyRecord {
	/**
	 * Set by markBuy or markCatBuy when a login is needed; each login callback resets it to null.
	 */
	public static NewLoginDialog mNewLoginDialog;// 登陆dialog

	/**
	 * 更新一下购买记录表
	 */
	public static void saveBuyRecord() {
		requestBuyRecord(null);
	}

	/**
	 * 请求购买记录，写入CacheData.mMarkBuyRecordList和本地，完成后回调(成功或失败都回调)
	 */
	private static void requestBuyRecord(final Runnable done) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", "list");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PhoneClient.getRequest("/mark/buy", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				try {
					// "result" is a comma-separated id list; for example "3,12,40" becomes the
					// cached ids 3, 12 and 40.
					String result = new JSONObject(responseResult).getString("result");
					if (!StringUtil.isEmpty(result)) {
						String[] split = result.split(",");
						// The cache is cleared only once a non-empty list has arrived, so an empty
						// result keeps both the old cache and the stored preference.
						CacheData.mMarkBuyRecordList.clear();
						for (String item : split) {
							CacheData.mMarkBuyRecordList.add(Integer.parseInt(item));
						}
						PreferencesUtil.putString(HlgApplication.getApp(),
								"mMarkBuyRecordList", result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// done also runs after a JSON error, and in onFailure after a network error, so
				// callers always continue, possibly with the old list.
				if (done != null) {
					done.run();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (done != null) {
					done.run();
				}
			}
		});
	}

	/**
	 * 使用标记前的购买判断：免费或已购买的直接回调成功，否则登录、付费
	 * 
	 * @param context
	 * @param res
	 * @param listen
	 */
	public static void markBuy(final Context context, final Resource res,
			final MarkBuyListen listen) {
		// Paying is needed only when credit > 0 and the id is not cached; for example, a mark with
		// credit 0, or an id already in the list, goes straight to requestSuccess.
		if (res.credit > 0 && !CacheData.mMarkBuyRecordList.contains(res.mark_id)) {
			if (HlgApplication.mLoginInfo == null) {
				mNewLoginDialog = new NewLoginDialog(context);
				mNewLoginDialog.setOnNewLoginListener(new NewLoginDialog.OnNewLoginListener() {
					@Override
					public void onSuccess() {
						mNewLoginDialog = null;
						// 登陆成功后,重新请求购买记录
						requestBuyRecord(new Runnable() {
							@Override
							public void run() {
								markPay(context, res, listen,
										CacheData.mMarkBuyRecordList.contains(res.mark_id));
							}
						});
					}

					// onFail only clears the dialog reference; listen receives neither callback.
					@Override
					public void onFail() {
						mNewLoginDialog = null;
					}
				});
				mNewLoginDialog.show();
			} else {
				// Already logged in and already checked against the cache above, so false opens
				// the pay dialog.
				markPay(context, res, listen, false);
			}
		} else {
			listen.requestSuccess(res);
		}
	}

	/**
	 * 付费购买
	 */
	private static void markPay(final Context context, final Resource res,
			final MarkBuyListen listen, boolean isHasBuy) {
		if (isHasBuy) {
			listen.requestSuccess(res);
			return;
		}
		PayDialog dialog = new PayDialog(context, R.style.Transparent);
		// mLoginInfo is non-null here, because markBuy reaches markPay only with a logged-in user.
		dialog.setPayInfo(HlgApplication.mLoginInfo.credit, res.credit);
		dialog.setCancelListen(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listen.requestFailure();
			}
		});
		dialog.setConfirmListen(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The balance is checked again on confirm; with a balance of 30 and a price of 50,
				// a toast shows and no request is sent.
				if (HlgApplication.mLoginInfo.credit < res.credit) {
					ToastUtils.showToast("金币不足");
					listen.requestFailure();
				} else {
					JSONObject json = new JSONObject();
					try {
						json.put("mark_id", res.mark_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					PhoneClient.postRequest("/mark/buy", json, new PhoneClient.DataCallBack() {

						@Override
						public void onSuccess(String responseResult) {
							Gson gson = new Gson();
							MaterialBuyStateResource.Data data = gson.fromJson(responseResult,
									MaterialBuyStateResource.Data.class);
							// On success the id is cached at once so the mark is usable.
							// saveBuyRecord then reloads the full list, and the local balance
							// becomes the server's user_credit.
							if (data != null && data.result) {
								CacheData.mMarkBuyRecordList.add(res.mark_id);
								saveBuyRecord();
								HlgApplication.mLoginInfo.credit = data.user_credit;
								listen.requestSuccess(res);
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
	}

	/**
	 * 整包购买
	 * 
	 * @param context
	 * @param cat_id
	 * @param listener
	 */
	public static void markCatBuy(final Context context, final int cat_id,
			final MarkCatBuyListener listener) {
		if (HlgApplication.mLoginInfo == null) {
			mNewLoginDialog = new NewLoginDialog(context);
			mNewLoginDialog.setOnNewLoginListener(new NewLoginDialog.OnNewLoginListener() {
				@Override
				public void onSuccess() {
					mNewLoginDialog = null;
					catBuy(cat_id, listener);
				}

				@Override
				public void onFail() {
					mNewLoginDialog = null;
				}
			});
			mNewLoginDialog.show();
		} else {
			catBuy(cat_id, listener);
		}
	}

	private static void catBuy(int cat_id, final MarkCatBuyListener listener) {
		JSONObject json = new JSONObject();
		try {
			json.put("cat_id", cat_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.postRequest("/mark/cat/buy", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				Gson gson = new Gson();
				MaterialBuyStateResource.Data data = gson.fromJson(responseResult,
						MaterialBuyStateResource.Data.class);
				if (data != null && data.result) {
					if (HlgApplication.mLoginInfo != null) {
						HlgApplication.mLoginInfo.credit = data.user_credit;
					}
					// 包内的标记写入购买记录后再回调
					requestBuyRecord(new Runnable() {
						@Override
						public void run() {
							listener.onBuySuccess();
						}
					});
				} else {
					listener.onBuyFailure();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				listener.onBuyFailure();
			}
		});
	}

	/**
	 * requestSuccess receives the same Resource passed to markBuy. requestFailure covers cancel,
	 * low balance, a rejected purchase and network failure.
	 */
	public interface MarkBuyListen {
		void requestSuccess(Resource res);

		void requestFailure();
	}

	public interface MarkCatBuyListener {
		void onBuySuccess();

		void onBuyFailure();
	}
}
