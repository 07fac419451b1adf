/*
 * Second registration screen: it takes the nickname, the optional avatar path and the isNewLogin
 * flag from step one, then collects the phone, SMS code and password and creates the account.
 * Requesting a code starts the TimeButton countdown and stores the hmac the server returns. The
 * register button checks the input locally and compares an HMAC of phone plus code with that
 * stored value. It uploads the avatar first when there is one, then posts the registration. On
 * success the login is stored and the screen either returns result code 1 or opens MainActivity.
 * Leaving the phone field queries the register endpoint and shows a popup when the reply's result
 * is true.
 */
package com.evrinia.daydaytobusiness.login.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.CommonWebActivity;
import com.evrinia.daydaytobusiness.GeTui;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.MainActivity;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.LoginInfo;
import com.evrinia.daydaytobusiness.util.MD5Util;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.view.TimeButton;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistStepTwoActivity extends BaseActivity {
	@ViewInject(R.id.et_regist_phone)
	EditText et_regist_phone;
	@ViewInject(R.id.et_verify)
	EditText et_verify;
	@ViewInject(R.id.et_regist_password)
	EditText et_regist_password;
	@ViewInject(R.id.btn_verify)
	TimeButton btn_verify;
	@ResInject(id = R.string.regist_two_step, type = ResType.String)
	String regist_two_step;
	private String nickname;
	private String avatarPath;
	private boolean isNewLogin;
	private PopupWindow pop;
	/**
	 * Set only by a successful verify-code request; until then it is null and updata does not
	 * register.
	 */
	private String mHmac;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_step_two);
		ViewUtils.inject(this);
		// The TimeButton gets the saved state here and is released in onDestroy, so its countdown
		// follows the activity lifecycle.
		btn_verify.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			isNewLogin = intent.getBooleanExtra("isNewLogin", false);
			nickname = intent.getStringExtra("nickname");
			avatarPath = intent.getStringExtra("avatarPath");
		}
		et_regist_password.setHint("输入密码(6~30位)");
		initTitle();
		initRegistPop();
		initUI();
	}

	private void initUI() {
		// The check happens on focus loss, after the user has finished typing. Regaining focus
		// hides the popup so it does not cover the field during editing.
		et_regist_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String phoneNum = et_regist_phone.getText().toString();
					if (StringUtil.isNotEmpty(phoneNum)
							&& phoneNum.length() == 11) {
						JSONObject json = new JSONObject();
						try {
							json.put("mobile", phoneNum);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						PhoneClient.getRequest("/user/register", json,
								new PhoneClient.DataCallBack() {
									@Override
									public void onSuccess(String responseResult) {
										try {
											JSONObject jsonObject = new JSONObject(
													responseResult);
											boolean isRegist = jsonObject
													.getBoolean("result");
											// pop is built in onCreate before initUI runs, so it
											// is normally present when this reply arrives.
											if (isRegist && pop != null) {
												pop.showAsDropDown(et_regist_phone);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void onFailure(
											HttpException error,
											String msg) {

									}
								});
					}
				} else if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
			}
		});
	}

	private void initRegistPop() {
		// The popup is built once and reused, so the focus listener and onDestroy show and dismiss
		// the same window.
		if (pop == null) {
			pop = new PopupWindow(this);
			LayoutInflater mLayoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View conentView = mLayoutInflater.inflate(
					R.layout.pop_regist_toast, null);
			pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			pop.setWidth(LayoutParams.MATCH_PARENT);
			pop.setHeight(LayoutParams.WRAP_CONTENT);
			pop.setContentView(conentView);
		}
	}

	private void initTitle() {
		final TextView tv_title_name = ((TextView) findViewById(R.id.tv_title_name));
		final TextView tv_subtitle_name = ((TextView) findViewById(R.id.tv_subtitle_name));
		findViewById(R.id.img_title_left).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		tv_title_name.setText(regist_two_step);
		tv_subtitle_name.setText("2/2");
	}

	/**
	 * 获取验证码，注册
	 * 
	 * 
	 * @param v
	 */
	@OnClick({ R.id.tv_protocol, R.id.btn_regist, R.id.tv_not_verify,
			R.id.btn_verify })
	void onBtnClick(View v) {
		// Only the two text links set intent. The buttons do their work directly and leave it
		// null, so nothing is started for them.
		Intent intent = null;
		switch (v.getId()) {
			case R.id.btn_verify:
				getVerifyCode();
				break;
			case R.id.btn_regist:
				updata();
				break;
			case R.id.tv_not_verify:
				intent = new Intent(this, CommonWebActivity.class);
				intent.putExtra("titleName", getString(R.string.not_verifycode));
				intent.putExtra("webUrl", "file:///android_asset/sms.html");
				break;
			case R.id.tv_protocol:
				intent = new Intent(this, CommonWebActivity.class);
				intent.putExtra("titleName", getString(R.string.user_protocol));
				intent.putExtra("webUrl", "file:///android_asset/service.html");
				break;

			default:
				break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * 注册之前的数据校验
	 * 
	 * 
	 */
	private void updata() {
		String phone = et_regist_phone.getText().toString();
		String verify = et_verify.getText().toString();
		String password = et_regist_password.getText().toString();
		if (StringUtil.isEmpty(phone)) {
			toast("未填写手机号", Toast.LENGTH_SHORT);
		} else {
			// Same order as the login screen: a non-empty 11-character phone, then a non-empty
			// password of 6 to 30 characters, stopping at the first failure.
			if (phone.length() != 11) {
				toast("手机号码不正确", Toast.LENGTH_SHORT);
			} else if (StringUtil.isEmpty(password)) {
				toast("未输入密码", Toast.LENGTH_SHORT);
			} else if (password != null
					&& (password.length() < 6 || password.length() > 30)) {
				toast("密码长度不正确!", Toast.LENGTH_SHORT);
			} else {
				// The HMAC of the phone followed by the code must equal the hmac from the verify
				// request. Changing either value after requesting the code, such as typing a
				// different phone, gives the check toast. While mHmac is still null the comparison
				// also fails.
				String hmacSha1 = MD5Util.getHmacSha1(
						"YOUR_HMAC_KEY", phone + verify);
				if (!"".equals(mHmac) && !hmacSha1.equals(mHmac)) {
					toast("请检查手机号或验证码", Toast.LENGTH_SHORT);
				} else {
					// Without an avatar the account is created straight away with no avatar key;
					// otherwise the upload must succeed first and supplies that key.
					if (StringUtil.isEmpty(avatarPath)) {
						registUser(phone, verify, password, null);
					} else {
						upImg(phone, verify, password);
					}
				}
			}
		}
	}

	/**
	 * 上传图片
	 * 
	 * @param verify
	 * @param password
	 */
	private void upImg(final String phone, final String verify,
			final String password) {
		// Three asynchronous steps chain here: fetch an upload token, upload avatarPath under a
		// generated key, and call registUser with that key only when the upload reports OK. Each
		// failure shows the same toast and stops, so no account is created without the picture.
		PhoneClient.getQNToken(new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				try {
					JSONObject json = new JSONObject(responseResult);
					final String token = json.getString("token");
					UploadManager upManage = new UploadManager();
					final String key = PhoneClient.getAvatarName(100, 100);
					upManage.put(avatarPath, key, token,
							new UpCompletionHandler() {
								@Override
								public void complete(String key,
										ResponseInfo info, JSONObject response) {
									if (info == null || !info.isOK()) {
										toast("头像上传失败", Toast.LENGTH_SHORT);
										return;
									}
									registUser(phone, verify, password, key);
								}
							}, null);
				} catch (JSONException e) {
					e.printStackTrace();
					toast("头像上传失败", Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailure(HttpException error,
					String msg) {
				toast("头像上传失败", Toast.LENGTH_SHORT);
			}
		});

	}

	private void registUser(String phone, String verify, String password,
			String key) {
		// type and gender are sent as the string "0", and avatar is included only when an uploaded
		// key exists.
		JSONObject json = new JSONObject();
		try {
			json.put("type", "0");
			json.put("nick", nickname);
			if (StringUtil.isNotEmpty(key)) {
				json.put("avatar", key);
			}
			json.put("gender", "0");
			json.put("mobile", phone);
			json.put("verify", verify);
			json.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.postRequest("/user/register", json, new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				MobclickAgent.onEvent(RegistStepTwoActivity.this, "Register",
						"Register_Mobile");
				toast("注册成功", Toast.LENGTH_SHORT);
				// The raw response is kept under "logininfo" and also parsed into
				// HlgApplication.mLoginInfo, whose token is copied to PhoneClient for later
				// requests.
				PreferencesUtil.putString(RegistStepTwoActivity.this,
						"logininfo", responseResult);
				Gson gson = new Gson();
				HlgApplication.mLoginInfo = gson.fromJson(responseResult,
						LoginInfo.class);
				PhoneClient.token = HlgApplication.mLoginInfo.token;
				// The push token is registered only when a client id has already been cached.
				if (StringUtil.isNotEmpty(CacheData.cid)) {
					GeTui mGeTui = new GeTui();
					mGeTui.addGeTuiToken();
				}
				// Callers that started this flow for a fresh login receive result code 1, which
				// step one also uses to close itself; otherwise MainActivity is opened.
				if (isNewLogin) {
					setResult(1);
					finish();
				} else {
					startActivity(new Intent(RegistStepTwoActivity.this,
							MainActivity.class));
					finish();
				}
			}

			@Override
			public void onFailure(HttpException error,
					String msg) {
				toast("注册失败", Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * 获取验证码
	 */
	private void getVerifyCode() {
		String mobile = et_regist_phone.getText().toString();
		if (StringUtil.isEmpty(mobile)) {
			toast("手机号码不能为空", Toast.LENGTH_SHORT);
		} else {
			if (mobile.length() != 11) {
				toast("手机号码不正确", Toast.LENGTH_SHORT);
			} else {
				// The countdown starts before the request is sent and does not depend on its
				// outcome.
				btn_verify.startTimer();
				JSONObject json = new JSONObject();
				try {
					json.put("mobile", mobile);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PhoneClient.postRequest("/user/v2/verify", json,
						new PhoneClient.DataCallBack() {
							@Override
							public void onSuccess(String responseResult) {
								try {
									JSONObject jsonObject = new JSONObject(
											responseResult);
									mHmac = jsonObject.getString("hmac");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(
									HttpException error,
									String msg) {
								toast("验证码获取失败", Toast.LENGTH_SHORT);
							}
						});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown and dismisses a visible popup before super.onDestroy, so neither
		// outlives the window.
		btn_verify.onDestroy();
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
		super.onDestroy();
	}

}
