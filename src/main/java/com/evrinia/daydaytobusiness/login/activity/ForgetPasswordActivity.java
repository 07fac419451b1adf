/*
 * First of two steps for recovering a password: it checks the phone number typed in and hands it
 * to NewPasswordActivity under the "mobile" extra.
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
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 忘记密码第一步,输入手机号
 */
public class ForgetPasswordActivity extends BaseActivity {
	@ViewInject(R.id.et_regist_phone)
	EditText et_regist_phone;

	@ResInject(id = R.string.found_password, type = ResType.String)
	String found_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		ViewUtils.inject(this);
		initTitle();
	
	}
	/**
	 * 标题部分的初始化
	 */
	private void initTitle() {
		TextView tv_title_name=(TextView)findViewById(R.id.tv_title_name);
		TextView tv_subtitle_name=(TextView)findViewById(R.id.tv_subtitle_name);
		findViewById(R.id.img_title_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title_name.setText(found_password);
		// The subtitle marks this as step 1 of 2.
		tv_subtitle_name.setText("1/2");
	}

	@OnClick(R.id.btn_next_step)
	void onBtnClick(View v) {
		// Only emptiness and length are checked, not the characters themselves, so any
		// 11-character text passes.
		String mobile = et_regist_phone.getText() + "";
		if (StringUtil.isEmpty(mobile)) {
			toast("手机号码不能为空", Toast.LENGTH_SHORT);
		} else {
			// Exactly 11 characters are required; a 10- or 12-character entry shows the error
			// toast instead.
			if (mobile.length() == 11) {
				Intent intent = new Intent(this, NewPasswordActivity.class);
				intent.putExtra("mobile", mobile);
				// This screen isn't finished here, so going back from the next step lands on it
				// again.
				startActivity(intent);
			} else {
				toast("手机号码不正确", Toast.LENGTH_SHORT);
			}

		}

	}

}
