/*
 * First step of changing the bound phone. It shows the current number read-only from the "mobile"
 * extra, lets the user request a code and enter the old password, then passes both to
 * ChangeBindPhone2Activity without a server call of its own. Local checks cover only a non-empty
 * code and a password of 6 to 30 characters.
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
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.view.TimeButton;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneBindActivity extends BaseActivity {
	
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
	 * Holds the hmac from the most recent successful code reply.
	 */
	private String mHmac;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone_bind);
		ViewUtils.inject(this);
		
		Intent intent = getIntent();
		String mobile = intent.getStringExtra("mobile");
		
		initTitle();
		initUI(mobile);
	}

	private void initUI(String mobile) {
		btn_regist.setText("更换手机号");
		et_regist_phone.setText(mobile);
		// Disabled so the number stays the one passed in; a null extra leaves the field empty.
		et_regist_phone.setEnabled(false);
		et_regist_password.setHint("输入旧密码");
	}

	private void initTitle() {
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		TextView tv_subtitle_name = (TextView) findViewById(R.id.tv_subtitle_name);
		View img_title_left = findViewById(R.id.img_title_left);
		img_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title_name.setText("更换手机号码");
		tv_subtitle_name.setText("1/2");
	}
	
	@OnClick({R.id.btn_regist, R.id.btn_verify})
	void onBtnClick(View v){
		switch (v.getId()) {
		case R.id.btn_regist:
			String verify = et_verify.getText().toString();
			String password = et_regist_password.getText().toString();
			
			// Checks run in order: empty code, empty password, then a password length outside 6 to
			// 30 inclusive. So "12345" fails and "123456" passes.
			if(StringUtil.isEmpty(verify)){
				toast("请输入验证码", Toast.LENGTH_SHORT);
			}else if(StringUtil.isEmpty(password)){
				toast("未输入密码", Toast.LENGTH_SHORT);
			}else if (password != null
					&& (password.length() < 6 || password.length() > 30)) {
				toast("密码长度不正确!", Toast.LENGTH_SHORT);
			}else {
				// This screen is not finished, so going back from step two returns here with the
				// fields kept.
				Intent intent = new Intent(this, ChangeBindPhone2Activity.class);
				intent.putExtra("verify", verify);
				intent.putExtra("password", password);
				startActivity(intent);
				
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
	 * 获取短信验证码
	 */
	private void getVerifyCode() {
			// Unlike the other bind screens there is no phone check here, since the number field
			// cannot be edited.
			btn_verify.startTimer();
			JSONObject json = new JSONObject();
			// The request body is an empty JSON object; no number is included.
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

	@Override
	protected void onDestroy() {
		// The countdown button's teardown runs before the activity's own.
		btn_verify.onDestroy();
		super.onDestroy();
	}
	
}
