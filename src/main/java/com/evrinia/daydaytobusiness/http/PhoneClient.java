package com.evrinia.daydaytobusiness.http;

import android.text.TextUtils;

import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

/**
 * Every call to the server goes through here. The server address is the system property
 * "hlg.server" (default http://localhost:8090) followed by the path. GET sends the params as a
 * query string, POST/PUT/DELETE as a JSON body. The login token goes in the "token" header.
 * Each reply is {code, msg, timestamp, data}; code 0 means success.
 */
public class PhoneClient {
	public static String token;// 登录后的token

	private static final String DEFAULT_SERVER = "http://localhost:8090";
	private static final String JSON_TYPE = "application/json; charset=utf-8";

	private static HttpUtils mHttpUtils = new HttpUtils();

	/**
	 * onSuccess gets the reply's data member as text, only when code is 0. A nonzero code or a
	 * network failure goes to onFailure.
	 */
	public interface DataCallBack {
		void onSuccess(String responseResult);

		void onFailure(HttpException error, String msg);
	}

	private static String getServer() {
		return System.getProperty("hlg.server", DEFAULT_SERVER);
	}

	public static void getRequest(String path, JSONObject params, DataCallBack callBack) {
		sendData(HttpRequest.HttpMethod.GET, path, params, callBack);
	}

	public static void postRequest(String path, JSONObject params, DataCallBack callBack) {
		sendData(HttpRequest.HttpMethod.POST, path, params, callBack);
	}

	public static void putRequest(String path, JSONObject params, DataCallBack callBack) {
		sendData(HttpRequest.HttpMethod.PUT, path, params, callBack);
	}

	public static void deleteRequest(String path, JSONObject params, DataCallBack callBack) {
		sendData(HttpRequest.HttpMethod.DELETE, path, params, callBack);
	}

	/**
	 * Unwraps the reply: data goes to onSuccess when code is 0. Otherwise the server's msg is
	 * toasted and onFailure is called. The callback may be null.
	 */
	private static void sendData(HttpRequest.HttpMethod method, String path, JSONObject params,
			final DataCallBack callBack) {
		requestAllData(method, path, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				int code;
				String msg;
				String data;
				try {
					JSONObject obj = new JSONObject(responseInfo.result);
					code = obj.getInt("code");
					msg = obj.optString("msg");
					data = obj.optString("data");
				} catch (JSONException e) {
					e.printStackTrace();
					if (callBack != null) {
						callBack.onFailure(new HttpException(e), e.getMessage());
					}
					return;
				}
				if (code == 0) {
					if (callBack != null) {
						callBack.onSuccess(data);
					}
				} else {
					if (!TextUtils.isEmpty(msg)) {
						ToastUtils.showToast(msg);
					}
					if (callBack != null) {
						callBack.onFailure(new HttpException(code, msg), msg);
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (callBack != null) {
					callBack.onFailure(error, msg);
				}
			}
		});
	}

	/**
	 * Hands the whole reply body to responseInfo.result; onFailure only on a network or HTTP
	 * error.
	 */
	public static void requestAllData(HttpRequest.HttpMethod method, String path, JSONObject params,
			RequestCallBack<String> callBack) {
		RequestParams rp = new RequestParams();
		if (!TextUtils.isEmpty(token)) {
			rp.addHeader("token", token);
		}
		if (params == null) {
			params = new JSONObject();
		}
		if (method == HttpRequest.HttpMethod.GET) {
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				rp.addQueryStringParameter(key, String.valueOf(params.opt(key)));
			}
		} else {
			rp.setBodyEntity(params.toString(), JSON_TYPE);
		}
		mHttpUtils.send(method, getServer() + path, rp, callBack);
	}

	/**
	 * 获取七牛上传token, data 为 {token}
	 */
	public static void getQNToken(DataCallBack callBack) {
		getRequest("/upload/token", new JSONObject(), callBack);
	}

	/**
	 * 七牛上传的文件名, 以 _宽x高.jpg 结尾
	 */
	public static String getAvatarName(int width, int height) {
		return UUID.randomUUID().toString().replace("-", "") + "_" + width
				+ "x" + height + ".jpg";
	}

	/**
	 * 上传作品, data.result 为作品id
	 */
	public static void PostImageUri(int material_id, String picture, DataCallBack callBack) {
		JSONObject json = new JSONObject();
		try {
			json.put("material_id", material_id);
			json.put("picture", picture);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		postRequest("/work", json, callBack);
	}

	/**
	 * 购买模板, data 为 {result, has_buy, user_credit}
	 */
	public static void PostMaterialBuy(int material_id, DataCallBack callBack) {
		JSONObject json = new JSONObject();
		try {
			json.put("material_id", material_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		postRequest("/material/buy", json, callBack);
	}

	/**
	 * 文字,水印,箭头列表 (type: word, watermark, arrow)
	 */
	public static void GetRequestTools(String type, int n, RequestCallBack<String> callBack) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("n", n);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestAllData(HttpRequest.HttpMethod.GET, "/mark/list", json, callBack);
	}

	/**
	 * 标签,贴纸的使用记录
	 */
	public static void getMarkHistory(String type, String version, RequestCallBack<String> callBack) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestAllData(HttpRequest.HttpMethod.GET, "/mark/history", json, callBack);
	}

	/**
	 * 上传标签,贴纸的使用记录, mark_ids 以逗号分隔
	 */
	public static void postMarkHistory(String type, String mark_ids, RequestCallBack<String> callBack) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("mark_ids", mark_ids);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestAllData(HttpRequest.HttpMethod.POST, "/mark/history", json, callBack);
	}

	/**
	 * 标记详情, data 为 {mark_id, content}
	 */
	public static void GetMarkDetails(int mark_id, RequestCallBack<String> callBack) {
		JSONObject json = new JSONObject();
		try {
			json.put("mark_id", mark_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestAllData(HttpRequest.HttpMethod.GET, "/mark/detail", json, callBack);
	}

	/**
	 * 模板详情
	 */
	public static void GetTemplateDetailsMaterial(int material_id, RequestCallBack<String> callBack) {
		JSONObject json = new JSONObject();
		try {
			json.put("material_id", material_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestAllData(HttpRequest.HttpMethod.GET, "/material/detail", json, callBack);
	}

	/**
	 * 推荐模板列表
	 */
	public static void GetRecommendTemplateMaterial(RequestCallBack<String> callBack) {
		requestAllData(HttpRequest.HttpMethod.GET, "/material/recommend", new JSONObject(), callBack);
	}
}
