/*
 * Binds a phone number to the account using an SMS code and a password. getVerifyCode checks for
 * an 11-character number, starts the button countdown and posts the number; the reply's hmac is
 * kept in mHmac. upBindData then computes an HMAC-SHA1 over the phone plus the typed code and
 * compares it with mHmac before posting the bind request, so the code request is expected to come
 * first. A successful bind closes the screen.
 */
package com.evrinia.daydaytobusiness.user.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.util.MD5Util;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.view.TimeButton;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends BaseActivity {

	@ViewInject(R.id.et_regist_phone)
	EditText et_regist_phone;
	@ViewInject(R.id.btn_verify)
	TimeButton btn_verify;
	@ViewInject(R.id.et_verify)
	EditText et_verify;
	@ViewInject(R.id.et_regist_password)
	EditText et_regist_password;
	@ViewInject(R.id.btn_regist)
	Button btn_regist;

	/**
	 * HMAC returned by the verify endpoint. It is null until a code request succeeds and is
	 * replaced by each later success.
	 */
	private String mHmac;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone);
		ViewUtils.inject(this);

		initTitle();
		initUI();
	}

	private void initUI() {
		btn_regist.setText("提交");
	}

	private void initTitle() {
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		View img_title_left = findViewById(R.id.img_title_left);
		img_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title_name.setText("手机绑定");
	}
	
	@OnClick({R.id.btn_regist, R.id.btn_verify})
	void onBtnClick(View v){
		switch (v.getId()) {
		case R.id.btn_regist:
			upBindData();
			break;
		case R.id.btn_verify:
			getVerifyCode();
			break;

		default:
			break;
		}
	}

	/**
	 * 绑定手机
	 */
	private void upBindData() {
		String phone = et_regist_phone.getText().toString();
		String verify = et_verify.getText().toString();
		String password = et_regist_password.getText().toString();
		
		// Checks run in order and stop at the first failure: empty phone, empty password, then a
		// password length outside 6 to 30 inclusive. So "abc12" (5 characters) is rejected and
		// "abc123" (6) passes. Phone length is not checked on this path.
		if (StringUtil.isEmpty(phone)) {
			toast("未填写手机号", Toast.LENGTH_SHORT);
		}else if(StringUtil.isEmpty(password)){
			toast("未输入密码", Toast.LENGTH_SHORT);
		}else if (password != null
				&& (password.length() < 6 || password.length() > 30)) {
			toast("密码长度不正确!", Toast.LENGTH_SHORT);
		}else {
			// The local hash covers the phone followed by the code, e.g. "13800000000" + "1234".
			// If the phone is edited after the code was requested, the two hashes differ.
			String newHmac = MD5Util.getHmacSha1("YOUR_HMAC_KEY", phone
					+ verify);
			// A null mHmac (no code request has succeeded) never equals newHmac, so the user gets
			// the check toast and nothing is posted.
			if (!"".equals(mHmac) && !newHmac.equals(mHmac)) {
				toast("请检查手机号或验证码", Toast.LENGTH_SHORT);
			}else{
				JSONObject json = new JSONObject();
				try {
					json.put("type", 0);
					json.put("mobile", phone);
					json.put("verify", verify);
					json.put("password", password);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				PhoneClient.postRequest("/user/bind", json, new PhoneClient.DataCallBack() {
					@Override
					public void onSuccess(String responseResult) {
						
						// Any successful reply closes the screen without its body being read.
						finish();
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						
					}
				});
			}
		}
	}

	/**
	 * 获取短信验证码
	 */
	private void getVerifyCode() {
		String mobile = et_regist_phone.getText().toString();
		if (StringUtil.isEmpty(mobile)) {
			toast("手机号码不能为空", Toast.LENGTH_SHORT);
		} else if(mobile.length() != 11){
			toast("手机号码不正确", Toast.LENGTH_SHORT);
		}else {
			// The countdown starts before the request is sent, so it runs even if the request then
			// fails.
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
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(responseResult);
								// Stored for the comparison in upBindData. A reply without "hmac"
								// throws JSONException, which is only logged, so the previous
								// value is kept.
								mHmac = jsonObject.getString("hmac");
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

	@Override
	protected void onDestroy() {
		// The countdown button gets its own teardown call before the activity's.
		btn_verify.onDestroy();
		super.onDestroy();
	}
	
}
