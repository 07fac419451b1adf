/*
 * Lets the user claim an invitation reward by entering a friend's id and nickname. onExchangeBtn
 * validates both fields and the nickname rules. It then posts to /user/invite, or, when no login
 * info is held, shows the NewLoginDialog built in onCreate, whose successful login triggers the
 * same post. onActivityResult passes the dialog's request result back to it.
 */
package com.evrinia.daydaytobusiness.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.util.NewLoginDialog;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitedCodeActivity extends BaseActivity{
	@ViewInject(R.id.et_id)
	EditText et_id;
	@ViewInject(R.id.et_nickname)
	EditText et_nickname;
	/**
	 * Set from the inputs on each button press and read by postData, including when postData runs
	 * later from the login callback.
	 */
	private String id;
	private String nickname;
	private NewLoginDialog mNewLoginDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invited_code);
		ViewUtils.inject(this);
		initTitle();
		// The dialog is built once per screen, so its login listener always calls postData with
		// the most recently validated id and nickname.
		mNewLoginDialog = new NewLoginDialog(this);
		mNewLoginDialog.setChangeVisible();
		mNewLoginDialog.setOnNewLoginListener(new NewLoginDialog.OnNewLoginListener() {
			
			@Override
			public void onSuccess() {
				postData();
			}
			
			@Override
			public void onFail() {
				
			}
		});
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
		tv_title_name.setText("兑换奖励");
	}
	@OnClick(R.id.btn_exchange)
	void onExchangeBtn(View v){
		id = et_id.getText().toString();
		nickname = et_nickname.getText().toString();
		// Checks stop at the first failure: empty id, empty nickname, nickname length outside 4 to
		// 30, then any character outside letters, digits, underscore and U+4E00 to U+9FA5. These
		// are the same nickname rules InputNickActivity applies.
		if(StringUtil.isEmpty(id)){
			ToastUtils.showToast("请检查输入的好友天商号");
		}else if(StringUtil.isEmpty(nickname)){
			ToastUtils.showToast("请检查输入的好友昵称");
		}else if(nickname != null && (nickname.length() < 4 || nickname.length() > 30)){
			toast("输入昵称长度不正确!", android.widget.Toast.LENGTH_SHORT);
		}else{
			String regEx = "[^a-zA-Z0-9\u4E00-\u9FA5_]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(nickname);
			if (m.find()) {
				toast("昵称只支持中文,英文,数字和下划线!",
						android.widget.Toast.LENGTH_SHORT);
			}else if(HlgApplication.mLoginInfo == null){
				if(mNewLoginDialog!=null){
					mNewLoginDialog.show();
				}
			}else{
				// The keyboard is hidden before posting. On success it is hidden again and both
				// fields are cleared, ready for another entry.
				hideInputMode();
				postData();
			}
		}
	}
	private void postData() {
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", id);
			json.put("nick", nickname);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.postRequest("/user/invite", json, new PhoneClient.DataCallBack() {
			
			@Override
			public void onSuccess(String responseResult) {
				JSONObject json;
				try {
					json = new JSONObject(responseResult);
					boolean result = json.getBoolean("result");
					// Only a true result clears the form and confirms. Otherwise the inputs stay
					// as typed.
					if(result){
						hideInputMode();
						et_id.setText("");
						et_nickname.setText("");
						ToastUtils.showToast("兑换成功");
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
	 * Asks the input method to close the soft keyboard using each field's window token, so it
	 * closes whichever field had focus.
	 */
	private void hideInputMode(){
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(et_id.getWindowToken(), 0);
		inputManager.hideSoftInputFromWindow(et_nickname.getWindowToken(), 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 4097：登录对话框发起的请求码
		if(mNewLoginDialog != null && requestCode == 4097){
			mNewLoginDialog.setActivityResult(requestCode, resultCode, data);
		}
	}
}
