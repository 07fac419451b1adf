/*
 * Second step of changing the bound phone. It reads the code and old password collected by
 * ChangePhoneBindActivity from the intent, lets the user request a code for a new number, then
 * posts the old and new credentials together to the bind endpoint. The code request stores the
 * reply's hmac in mHmac. Pressing bind compares that hmac with a local HMAC-SHA1 of the new phone
 * plus code before calling updata. The password field is hidden because the password already came
 * from step one.
 */
package com.evrinia.daydaytobusiness.user.activity;

import android.content.Intent;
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

public class ChangeBindPhone2Activity extends BaseActivity {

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
	 * Hmac from the latest successful code request for the new number; null until one succeeds.
	 */
	private String mHmac;
	/**
	 * old_verify and old_password come from the "verify" and "password" extras set by
	 * ChangePhoneBindActivity; they are null if the screen is started without them.
	 */
	private String old_verify;
	private String old_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone_bind);
		ViewUtils.inject(this);

		Intent intent = getIntent();
		old_verify = intent.getStringExtra("verify");
		old_password = intent.getStringExtra("password");

		initTitle();
		initUI();
	}

	private void initUI() {
		btn_regist.setText("绑定");
		et_regist_phone.setHint("输入新手机号");
		// GONE removes the field from the layout; the password sent later is old_password, not
		// anything typed here.
		et_regist_password.setVisibility(View.GONE);
	}

	private void initTitle() {
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		TextView tv_subtitle_name = (TextView) findViewById(R.id.tv_subtitle_name);
		View img_title_left = findViewById(R.id.img_title_left);
		tv_title_name.setText("绑定手机号码");
		tv_subtitle_name.setText("2/2");
		
		img_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@OnClick({ R.id.btn_regist, R.id.btn_verify })
	void onBtnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_regist:
			// Validation order is empty code, then empty phone, then a phone length other than 11.
			// For example, "1380000000" (10 characters) gets the incorrect-number toast.
			String verify = et_verify.getText().toString();
			String phone = et_regist_phone.getText().toString();

			if (StringUtil.isEmpty(verify)) {
				toast("请输入验证码", Toast.LENGTH_SHORT);
			} else if (StringUtil.isEmpty(phone)) {
				toast("未填写手机号", Toast.LENGTH_SHORT);
			} else if(phone.length() != 11){
				toast("新手机号码不正确", Toast.LENGTH_SHORT);
			}else {
				String newHmac = MD5Util.getHmacSha1("YOUR_HMAC_KEY", phone
						+ verify);
				// With mHmac still null (no code requested for the new number), the comparison
				// fails and updata is not called.
				if (!"".equals(mHmac) && !newHmac.equals(mHmac)) {
					toast("请检查手机号或验证码", Toast.LENGTH_SHORT);
				}else{
					updata(verify, phone);
				}
			}
			break;
		case R.id.btn_verify:
			getVerifyCode();
			break;

		default:
			break;
		}
	}

	/**
	 * 验证新手机
	 */
	private void updata(String verify, String phone) {
		// The body combines both steps: password and old_verify from step one, and new_mobile and
		// new_verify typed here.
		JSONObject json = new JSONObject();
		try {
			json.put("type", 0);
			json.put("password", old_password);
			json.put("old_verify", old_verify);
			json.put("new_mobile", phone);
			json.put("new_verify", verify);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		PhoneClient.postRequest("/user/bind", json, new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				try {
					JSONObject jsonObject = new JSONObject(responseResult);
					// getBoolean throws if "result" is missing or not a boolean, and that
					// exception is only logged. On false nothing is shown, and in every case the
					// screen stays open.
					Boolean result = jsonObject.getBoolean("result");
					if(result){
						toast("更换成功", Toast.LENGTH_SHORT);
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
	 * 获取短信验证码
	 */
	private void getVerifyCode() {
		String mobile = et_regist_phone.getText().toString();

		if (StringUtil.isEmpty(mobile)) {
			toast("手机号码不能为空", Toast.LENGTH_SHORT);
		} else if(mobile.length() != 11){
			toast("手机号码不正确", Toast.LENGTH_SHORT);
		}else {
			// The countdown starts before the request, whatever its outcome.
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
		// The countdown button's teardown runs before the activity's own.
		btn_verify.onDestroy();
		super.onDestroy();
	}

}
