/*
 * Shows a bottom-sliding login sheet with WeChat, Weibo, phone and registration options and
 * reports the outcome through OnNewLoginListener. WeChat and Weibo are handled in place by
 * LoginService, whose callbacks close the sheet on success. Phone login and registration open
 * other activities with LOGIN_REQUEST, so the host activity must pass its onActivityResult to
 * setActivityResult for those paths to report. The cancel button closes the sheet and notifies
 * OnCancleBtnListener. Both listeners are optional, and each callback is skipped when none is set.
 */
package com.evrinia.daydaytobusiness.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.login.activity.LoginService;
import com.evrinia.daydaytobusiness.login.activity.PhoneLoginActivity;
import com.evrinia.daydaytobusiness.login.activity.RegistStepOneActivity;

public class NewLoginDialog implements View.OnClickListener {
	
	private Activity mActivity;
	
	private BottomInDialog loginDialog;
	
	private OnNewLoginListener mOnNewLoginListener;
	
	private View ll_change;
	private Button btn_cancle;
	private OnCancleBtnListener mOnCancleBtnListener;
	
	/**
	 * Request code shared by the phone login and registration launches; setActivityResult does not
	 * compare it.
	 */
	public static final int LOGIN_REQUEST = 0x1001;

	/**
	 * The context must be an Activity, because the cast fails otherwise and startActivityForResult
	 * needs one; the sheet's view is inflated and wired once here.
	 */
	public NewLoginDialog(Context context) {
		this.mActivity = (Activity) context;
		View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_new_login, null);
		
		loginDialog = new BottomInDialog(mActivity, view);
		
		//给控件布局监听事件
		view.findViewById(R.id.ll_login_weixin).setOnClickListener(this);
		view.findViewById(R.id.ll_login_weibo).setOnClickListener(this);
		view.findViewById(R.id.ll_login_phone).setOnClickListener(this);
		view.findViewById(R.id.ll_login_regist).setOnClickListener(this);
		
		ll_change = view.findViewById(R.id.ll_change);
		btn_cancle = (Button) view.findViewById(R.id.btn_cancle);
		
		btn_cancle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_login_weixin:
			// A new LoginService is made per tap; its listener dismisses only if the sheet is
			// still showing, then forwards the result.
			LoginService wxLogin = new LoginService(mActivity);
			wxLogin.startWxLogin();
			wxLogin.setOnLoginListener(new LoginService.OnLoginListener() {
				
					@Override
					public void onSuccess() {
						if (loginDialog.isShowing()) {
							loginDialog.dismiss();
						}
						if (mOnNewLoginListener != null)
							mOnNewLoginListener.onSuccess();
					}
					
					@Override
					public void onFail() {
						ToastUtils.showToast("登录失败");
						if (mOnNewLoginListener != null)
							mOnNewLoginListener.onFail();
					}
				});
			break;
		
		case R.id.ll_login_weibo:
			LoginService wbLogin = new LoginService(mActivity);
			wbLogin.startWbLogin();
			wbLogin.setOnLoginListener(new LoginService.OnLoginListener() {
				
					@Override
					public void onSuccess() {
						if (loginDialog.isShowing()) {
							loginDialog.dismiss();
						}
						if (mOnNewLoginListener != null)
							mOnNewLoginListener.onSuccess();
					}
					
					@Override
					public void onFail() {
						ToastUtils.showToast("登录失败");
						if (mOnNewLoginListener != null)
							mOnNewLoginListener.onFail();
					}
				});
			break;
		
		case R.id.ll_login_phone:
			Intent intent = new Intent(mActivity, PhoneLoginActivity.class);
			mActivity.startActivityForResult(intent, LOGIN_REQUEST);
			break;
		
		case R.id.ll_login_regist:
			Intent registIntent = new Intent(mActivity, RegistStepOneActivity.class);
			registIntent.putExtra("isNewLogin", true);
			mActivity.startActivityForResult(registIntent, LOGIN_REQUEST);
			break;
		
		// Cancelling dismisses the sheet before notifying, so the listener sees it already closed.
		case R.id.btn_cancle:
			if (loginDialog.isShowing()) {
				loginDialog.dismiss();
			}
			if (mOnCancleBtnListener != null)
				mOnCancleBtnListener.onClick();
			break;
		}
	}
	
	/**
	 * Reveals the ll_change section; nothing in this class hides it again.
	 */
	public void setChangeVisible() {
		ll_change.setVisibility(View.VISIBLE);
	}
	
	public void setBtnText(String text) {
		btn_cancle.setText(text);
	}
	
	public void setOnCancleBtnListener(OnCancleBtnListener mOnCancleBtnListener) {
		this.mOnCancleBtnListener = mOnCancleBtnListener;
	}

	public void show() {
		// The guard keeps repeated calls from showing the same dialog twice.
		if (loginDialog != null) {
			if (!loginDialog.isShowing()) {
				loginDialog.show();
			}
		}
	}
	
	/**
	 * 设置新登录的回调
	 * @param mOnNewLoginListener
	 */
	public void setOnNewLoginListener(OnNewLoginListener mOnNewLoginListener) {
		this.mOnNewLoginListener = mOnNewLoginListener;
	}
	
	/**
	 * 用于activityresult的结果判断
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	public void setActivityResult(int requestCode, int resultCode, Intent intent) {
		// Success is judged only by whether HlgApplication.mLoginInfo is set, so requestCode,
		// resultCode and intent are ignored; for example, a return that leaves mLoginInfo null
		// reports onFail even with RESULT_OK.
		if (HlgApplication.mLoginInfo == null) {
			if (mOnNewLoginListener != null)
				mOnNewLoginListener.onFail();
		} else {
			if (loginDialog.isShowing()) {
				loginDialog.dismiss();
			}
			if (mOnNewLoginListener != null)
				mOnNewLoginListener.onSuccess();
		}
	}
	
	public interface OnNewLoginListener {
		public void onSuccess();
		public void onFail();
	}
	public interface OnCancleBtnListener {
		public void onClick();
	}
}
