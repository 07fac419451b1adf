/*
 * Lets a user change their password: the title bar's right text runs checkData, which validates
 * the three fields in order, and then updata sends them to the server. The success callback shows
 * a toast and closes the screen, and the back arrow closes it without sending anything.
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
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码界面
 */
public class ChangePasswordActivity extends BaseActivity {
	@ViewInject(R.id.et_old_password)
	EditText et_old_password;// 旧密码
	@ViewInject(R.id.et_new_password)
	EditText et_new_password;// 新密码
	@ViewInject(R.id.et_again_password)
	EditText et_again_password;// 再次输入新密码
	@ResInject(id=R.string.update_password,type=ResType.String)
	String change_password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		// Injection must follow setContentView so the annotated views can be found; initTitle then
		// uses the injected change_password string.
		ViewUtils.inject(this);
		initTitle();
	}
	/**
	 * 标题部分的初始化
	 */
	private void initTitle() {
		TextView tv_title_name=(TextView)findViewById(R.id.tv_title_name);
		TextView tv_rightTitle_txt=(TextView)findViewById(R.id.tv_rightTitle_txt);
		tv_rightTitle_txt.setTextColor(getResources().getColor(R.color.red));
		tv_rightTitle_txt.setText(getString(R.string.complete));
		findViewById(R.id.img_title_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title_name.setText(change_password);
		tv_rightTitle_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkData();
			}
		});
		
	}
	/**
	 * 校验输入框中的数据
	 */
	protected void checkData() {
		// Concatenating with an empty string turns each Editable into a String.
		String old_password = et_old_password.getText() + "";
		String new_password = et_new_password.getText() + "";
		String again_password = et_again_password.getText() + "";
		// Checks run in order and stop at the first failure: empty fields, then new-password
		// length, then confirmation match. The confirmation field has no separate emptiness check;
		// an empty one fails the match instead.
		if (StringUtil.isEmpty(old_password)
				|| StringUtil.isEmpty(new_password)) {
			toast("密码不能为空!", Toast.LENGTH_SHORT);
		} else {
			// Length must be 6 to 30 characters inclusive: "abc12" (5) is rejected, "abc123" (6)
			// passes.
			if (new_password != null
					&& (new_password.length() < 6 || new_password.length() > 30)) {
				toast("密码长度不正确!", Toast.LENGTH_SHORT);

			} else if (!new_password.equals(again_password)) {
				toast("输入的新密码不一致!", Toast.LENGTH_SHORT);
			} else {
				// 网络请求部分,修改密码
				updata(old_password, new_password, again_password);
			}

		}
	
		
	}

	private void updata(String old_password, String new_password,
			String again_password) {
		// All three values, including the confirmation, go into the request body under these keys.
		JSONObject json = new JSONObject();
		try {
			json.put("type", "password");
			json.put("old_password", old_password);
			json.put("new_password", new_password);
			json.put("confirm_password", again_password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Sent as a PUT to /user/info; onSuccess receives the response text but doesn't read it.
		PhoneClient.putRequest("/user/info", json, new PhoneClient.DataCallBack() {
			
			@Override
			public void onSuccess(String responseResult) {
				ChangePasswordActivity.this.toast("修改成功", Toast.LENGTH_SHORT);
				ChangePasswordActivity.this.finish();
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	/**
	 * Bound by ViewUtils.inject to the same tv_rightTitle_txt view that initTitle also gives a
	 * click listener.
	 */
	@OnClick(R.id.tv_rightTitle_txt)
	void onBtnClick(View v) {
		startActivity(new Intent(this,ForgetPasswordActivity.class));
	}

}
