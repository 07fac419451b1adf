/*
 * Shows which sign-in methods (Weibo, WeChat, phone) are linked to the current account, and lets
 * the user link or unlink them. Each time the screen resumes, it reads the state from GET
 * /user/bind into three flags and a mobile string. The click handler reads those flags to choose
 * between unlinking with a DELETE, running a third-party authorization whose uid thirdBindUser
 * then POSTs, or opening a phone screen. Every success callback updates both the flag and the row
 * label, so the screen stays in step without fetching again.
 */
package com.evrinia.daydaytobusiness.user.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.util.sharesdk.ThirdLoginServer;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBindActivity extends BaseActivity {

	@ViewInject(R.id.tv_bind_wx)
	TextView tv_bind_wx;
	@ViewInject(R.id.tv_bind_wb)
	TextView tv_bind_wb;
	@ViewInject(R.id.tv_bind_phone)
	TextView tv_bind_phone;
	@ViewInject(R.id.tv_phone_number)
	TextView tv_phone_number;
	
	@ResInject(id = R.string.account_bind, type = ResType.String)
	String account_bind;
	@ResInject(id = R.color.gray, type = ResType.Color)
	int gray_999999;
	@ResInject(id = R.color.red, type = ResType.Color)
	int red;
	
	/**
	 * These flags are filled by getBindStatus and changed by the bind and unbind callbacks; they
	 * stay false until the first reply arrives.
	 */
	boolean isBindPhone;
	boolean isBindWB;
	boolean isBindWX;
	/**
	 * Holds the server's mobile value, where "0" means no phone is bound; it is handed to
	 * ChangePhoneBindActivity as the "mobile" extra.
	 */
	private String mobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_bind);
		// Injection must run before initTitle, because account_bind is only filled by the
		// ResInject annotation during this call.
		ViewUtils.inject(this);
		initTitle();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume means that, after returning from the phone bind or change
		// screens, the rows show the new state.
		getBindStatus();
	}

	private void initTitle(){
		final TextView tv_title_name = (TextView)findViewById(R.id.tv_title_name);
		final View img_title_left = findViewById(R.id.img_title_left);
		img_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title_name.setText(account_bind);
		
	}
	
	// bind type: 1 = weibo, 2 = weixin
	@OnClick(
		     {R.id.rl_bind_weibo,R.id.rl_bind_weixin,R.id.rl_bind_phone})
	void onBtnClick(View v){
		switch (v.getId()) {
		case R.id.rl_bind_weibo:
			
			// Weibo is unlinked only while another method is still bound. With weibo=true,
			// weixin=false, phone=false, neither branch acts and the tap does nothing.
			if(isBindWB && (isBindWX || isBindPhone)){
				deleteBind(1);
			}else{
				if(!isBindWB)
					wbLogin();
			}
			break;
		case R.id.rl_bind_weixin:
			// WeChat follows the same rule as Weibo: it is unlinked only if Weibo or phone remains
			// bound, and it is authorized only when it is not yet bound.
			if(isBindWX && (isBindWB ||  isBindPhone)){
				deleteBind(2);
			}else{
				if(!isBindWX)
					wxLogin();
			}
			break;
		case R.id.rl_bind_phone:
			Intent intent ;
			// A bound phone opens the change screen with the current number; otherwise the bind
			// screen opens.
			if(isBindPhone){
				intent = new Intent(this, ChangePhoneBindActivity.class);
				intent.putExtra("mobile", mobile);
			}else{
				intent = new Intent(this, BindPhoneActivity.class);
			}
			
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends only the type code in a DELETE to /user/bind. Only a reply with result true resets the
	 * matching row to the gray, non-bold unbound style and clears its flag; a failure or a false
	 * result changes nothing.
	 */
	private void deleteBind(final int type) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);

		} catch (JSONException e) {

			e.printStackTrace();
		}
		PhoneClient.deleteRequest("/user/bind", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				try {
					JSONObject obj = new JSONObject(responseResult);
					boolean result = obj.getBoolean("result");
					if (result) {
						// These type codes match onBtnClick and thirdBindUser: 1 is Weibo, 2 is
						// WeChat.
						if(type== 1){
							tv_bind_wb.setText("未绑定");
							tv_bind_wb.setTextColor(gray_999999);
							tv_bind_wb.getPaint().setFakeBoldText(false);
							isBindWB = false;
						}else if(type== 2){
							tv_bind_wx.setText("未绑定");
							tv_bind_wx.setTextColor(gray_999999);
							tv_bind_wx.getPaint().setFakeBoldText(false);
							isBindWX = false;
						}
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

	private void wxLogin() {
		ThirdLoginServer wechatLogin = new ThirdLoginServer(this);
		wechatLogin.authorize(Wechat.NAME);
		wechatLogin.setOnLoginLister(new ThirdLoginServer.OnLoginLister() {

			@Override
			public void onSuccessLogin(Platform platform,
					HashMap<String, Object> res) {
				// WeChat's user id is read from the "openid" key of the map the authorization
				// returns, and is bound with type 2.
				thirdBindUser(res.get("openid").toString(), 2);
			}

			@Override
			public void onFailLogin() {

			}
		});
	}

	private void wbLogin() {
		ThirdLoginServer sinaLogin = new ThirdLoginServer(this);
		sinaLogin.authorize(SinaWeibo.NAME);
		sinaLogin.setOnLoginLister(new ThirdLoginServer.OnLoginLister() {

			@Override
			public void onSuccessLogin(Platform platform,
					HashMap<String, Object> res) {
				// Weibo's user id comes from the "id" key instead, and is bound with type 1.
				thirdBindUser(res.get("id").toString(), 1);
			}

			@Override
			public void onFailLogin() {

			}
		});
	}
	/**
	 * Sends an empty JSON body. Keys are read in order (mobile, weibo, weixin), so a missing key
	 * throws part way through and leaves the later flags and every label as they were.
	 */
	private void getBindStatus() {
		JSONObject json = new JSONObject();
		PhoneClient.getRequest("/user/bind", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				try {
					JSONObject obj = new JSONObject(responseResult);
					mobile = obj.getString("mobile");
					isBindWB = obj.getBoolean("weibo");
					isBindWX = obj.getBoolean("weixin");
					
					// A mobile of "0" hides the number and shows the unbound label in black. Any
					// other value shows the number, and the bind label turns red to offer a
					// change.
					if("0".equals(mobile)){
						isBindPhone = false;
						tv_phone_number.setVisibility(View.GONE);
						tv_bind_phone.setText("未绑定");
						tv_bind_phone.setTextColor(Color.BLACK);
					}else{
						isBindPhone = true;
						tv_phone_number.setVisibility(View.VISIBLE);
						tv_phone_number.setText(mobile);
						tv_bind_phone.setText("更换手机号");
						tv_bind_phone.setTextColor(red);
					}
					
					// Bound rows use black bold text and unbound rows use gray plain text, the
					// same styles that thirdBindUser and deleteBind apply.
					if(isBindWB){
						tv_bind_wb.setText("已绑定");
						tv_bind_wb.setTextColor(Color.BLACK);
						tv_bind_wb.getPaint().setFakeBoldText(true);
					}else{
						tv_bind_wb.setText("未绑定");
						tv_bind_wb.setTextColor(gray_999999);
						tv_bind_wb.getPaint().setFakeBoldText(false);
					}
					
					if(isBindWX){
						tv_bind_wx.setText("已绑定");
						tv_bind_wx.setTextColor(Color.BLACK);
						tv_bind_wx.getPaint().setFakeBoldText(true);
					}else{
						tv_bind_wx.setText("未绑定");
						tv_bind_wx.setTextColor(gray_999999);
						tv_bind_wx.getPaint().setFakeBoldText(false);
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
	 * Posts the third-party uid. Only a reply whose result is true marks the row bound.
	 */
	protected void thirdBindUser(final String uid, final int type) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("third_uid", uid);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		PhoneClient.postRequest("/user/bind", json, new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				try {
					// A reply that cannot be parsed also returns early, so only a parsed true
					// result reaches the row update below.
					if (!new JSONObject(responseResult).getBoolean("result")) {
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				// A type other than 1 or 2 changes no row.
				if(type == 1){
					tv_bind_wb.setText("已绑定");
					tv_bind_wb.setTextColor(Color.BLACK);
					TextPaint textPaint = tv_bind_wb.getPaint();
					textPaint.setFakeBoldText(true);
					isBindWB = true;
				}else if(type == 2){
					tv_bind_wx.setText("已绑定");
					tv_bind_wx.setTextColor(Color.BLACK);
					TextPaint textPaint = tv_bind_wx.getPaint();
					textPaint.setFakeBoldText(true);
					isBindWX = true;
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});
	}


}
