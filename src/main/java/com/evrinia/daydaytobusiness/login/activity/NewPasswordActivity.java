/*
 * Second step of a password reset: on creation it reads the mobile number from the intent and
 * requests a verification code at once. That reply carries an hmac value, which is kept. On
 * submit, the code and new password are checked locally: the code must be non-empty, the password
 * 6–30 characters long, and an HMAC-SHA1 of mobile plus code must match the stored hmac. Only then
 * is the reset posted to /user/findpassword, and on success the screen returns to LoginActivity.
 */
package com.evrinia.daydaytobusiness.login.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.util.MD5Util;
import com.evrinia.daydaytobusiness.view.TimeButton;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码第二步
 */
public class NewPasswordActivity extends BaseActivity {
	@ViewInject(R.id.et_verify)
	EditText et_verify;
	@ViewInject(R.id.et_new_password)
	EditText et_new_password;
	@ViewInject(R.id.btn_verify)
	TimeButton btn_verify;
	
	@ResInject(id=R.string.new_password,type=ResType.String)
	String new_password;
	
	/**
	 * Passed in by the previous step as the "mobile" extra.
	 */
	String mobile; 
	/**
	 * Null until a verify reply arrives, so submitting before then fails the comparison; each new
	 * code request replaces it.
	 */
	private String mHmac;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_password);
		ViewUtils.inject(this);
		initTitle();
		mobile = getIntent().getStringExtra("mobile");
		// Going through performClick routes into onBtnClick, so the first code is sent and the
		// timer starts without a tap.
		btn_verify.performClick();
	}
	/**
	 * 初始化头部
	 */
	private void initTitle() {
		TextView tv_title_name = (TextView)findViewById(R.id.tv_title_name);
		TextView tv_subtitle_name = (TextView)findViewById(R.id.tv_subtitle_name);
		findViewById(R.id.img_title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title_name.setText(new_password);
		tv_subtitle_name.setText("2/2");
	}
	@OnClick({R.id.btn_verify,R.id.btn_submit})
	void onBtnClick(View v){
		switch (v.getId()) {
		case R.id.btn_verify:
			getVerifyCode();
			break;
		case R.id.btn_submit:
			String verify = et_verify.getText().toString();
			String new_password = et_new_password.getText().toString();
			// Only an empty field is rejected; whitespace passes this check.
			if("".equals(verify)){
				toast("请填写验证码", Toast.LENGTH_SHORT);
				return;
			}
			// getText().toString() never returns null, so only the length test matters: 5
			// characters are rejected, 6 to 30 are accepted, and 31 are rejected.
			if(new_password!=null&&(new_password.length()<6||new_password.length()>30)){
				toast("密码长度不正确!", Toast.LENGTH_SHORT);
				return;
			}
			// The typed code is checked against the last verify reply before any request, so a
			// wrong code or a different mobile never reaches the server.
			String hmacSha1 = MD5Util.getHmacSha1("YOUR_HMAC_KEY", mobile+verify);
			if(!hmacSha1.equals(mHmac)){
				toast("请检查手机号或验证码", Toast.LENGTH_SHORT);
				return;
			}
			update(verify,new_password);
			break;

		default:
			break;
		}
	}
	private void update(String verify,String new_password) {
		JSONObject json = new JSONObject();
		try {
			json.put("mobile", mobile);
			json.put("verify", verify);
			json.put("new_password", new_password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.postRequest("/user/findpassword", json, new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseResult);
					boolean result = jsonObject.getBoolean("result");
					if(result){
						toast("修改成功", Toast.LENGTH_SHORT);
						// This screen closes and a fresh LoginActivity opens so the user can sign
						// in with the new password.
						finish();
						startActivity(new Intent(NewPasswordActivity.this,LoginActivity.class));
					}else{
						toast("修改失败", Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					toast("修改失败", Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				toast("修改失败", Toast.LENGTH_SHORT);
				
			}
		});
		
	}
	/**
	 * 获取验证码
	 */
	private void getVerifyCode() {
		// The timer starts before the request, so the button stays in its countdown even when the
		// request fails.
		btn_verify.startTimer();
		JSONObject json = new JSONObject();
		try {
			json.put("mobile", mobile);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.postRequest("/user/v2/verify", json, new PhoneClient.DataCallBack() {
			
			@Override
			public void onSuccess(String responseResult) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseResult);
					mHmac = jsonObject.getString("hmac");
				} catch (JSONException e) {
					e.printStackTrace();
					toast("获取验证码失败", Toast.LENGTH_SHORT);
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				toast("获取验证码失败", Toast.LENGTH_SHORT);
				
			}
		});
		
	}
	@Override
	protected void onDestroy() {
		btn_verify.onDestroy();
		super.onDestroy();
	}

}
