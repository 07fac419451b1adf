/*
 * Completes a third-party registration by asking for a nickname. onCreate reads type, third_uid,
 * avatar and gender from the launching intent, and the complete button validates the nickname
 * before regist posts all of them to /user/register. On success, saveLoc stores the raw response
 * in preferences, parses it into the global login info and client token, and registers the push
 * token. It then finishes with result code 1 for the caller.
 */
package com.evrinia.daydaytobusiness.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.LoginInfo;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.lidroid.xutils.exception.HttpException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class InputNickActivity extends BaseActivity implements View.OnClickListener {
	private EditText et_regist_nickname;
	private int type;
	private String third_uid;
	private String avatar;
	private int gender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_nick);
		initTitle();
		Intent intent = getIntent();
		// If the launcher omits type or gender, the defaults -1 and 0 are used, and they are still
		// sent to the server.
		type = intent.getIntExtra("type", -1);
		third_uid = intent.getStringExtra("third_uid");
		avatar = intent.getStringExtra("avatar");
		gender = intent.getIntExtra("gender", 0);
		et_regist_nickname = (EditText) findViewById(R.id.et_regist_nickname);
		findViewById(R.id.btn_complete).setOnClickListener(this);
	}

	private void initTitle() {
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		findViewById(R.id.img_title_left).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		tv_title_name.setText("输入昵称");
	}

	protected void regist(String nick) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("third_uid", third_uid);
			json.put("nick", nick);
			// avatar is left out of the body when empty.
			if (StringUtil.isNotEmpty(avatar))
				json.put("avatar", avatar);
			json.put("gender", gender);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.postRequest("/user/register", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				saveLoc(responseResult);
			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});

	}

	/**
	 * The raw JSON is saved under "logininfo" and also parsed into LoginInfo. Its token is copied
	 * to PhoneClient.token before addGeTuiToken sends its request.
	 */
	protected void saveLoc(String responseResult) {
		PreferencesUtil.putString(this, "logininfo", responseResult);
		Gson gson = new Gson();
		LoginInfo loginInfo = gson.fromJson(responseResult, LoginInfo.class);
		HlgApplication.mLoginInfo = loginInfo;
		PhoneClient.token = HlgApplication.mLoginInfo.token;
		addGeTuiToken();
		// Result code 1 tells the starting activity that registration completed.
		setResult(1);
		finish();
	}
	protected void addGeTuiToken() {
		JSONObject json = new JSONObject();
		try {
			json.put("registration_id", CacheData.cid);
			String devId= CacheData.devId;
			// An empty device id is sent as an empty string, so device_id is present in the body
			// either way.
			if(StringUtil.isEmpty(devId)){
				json.put("device_id", "");
			}else{
				json.put("device_id", devId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Posted with a null callback, so the response is not examined here.
		PhoneClient.postRequest("/user/msg/token", json, null );
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		overridePendingTransition(R.anim.activity_anim_null,
				R.anim.activity_out_bottom);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_complete:
			String nickname = et_regist_nickname.getText().toString();
			if (nickname != null) {
				// Length must be 4 to 30 characters inclusive. For example, "abc" (3) and a
				// 31-character name are rejected here.
				if (nickname.length() < 4 || nickname.length() > 30) {
					toast("输入昵称长度不正确!", android.widget.Toast.LENGTH_SHORT);
					break;
				}
			}
			// The class matches any character outside ASCII letters, digits, underscore and the
			// range U+4E00 to U+9FA5, so a single match means the nickname is invalid. For
			// example, "ab_c1" passes and "ab-c1" fails on '-'.
			String regEx = "[^a-zA-Z0-9\u4E00-\u9FA5_]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(nickname);
			if (m.find()) {
				toast("昵称只支持中文,英文,数字和下划线!", android.widget.Toast.LENGTH_SHORT);
				break;
			}
			regist(nickname);
			break;
		}
	}

}
