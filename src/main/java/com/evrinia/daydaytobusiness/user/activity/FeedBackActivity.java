/*
 * Collects feedback text and an optional contact and posts both to /user/feedback. The title's
 * complete button is tinted red while the feedback is not empty. Tapping it runs upta, which
 * checks length limits. When no login info is held, upta shows a NewLoginDialog whose anonymous
 * button and successful login both lead to upData. onActivityResult forwards the dialog's request
 * result back to it, and a separate text view copies a fixed name to the clipboard.
 */
package com.evrinia.daydaytobusiness.user.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.UmengRecordEventHelp;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.util.NewLoginDialog;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {
	@ViewInject(R.id.et_feed_back)
	EditText et_feed_back;
	/**
	 * Snapshots of the two fields, taken in upta. upData reads these rather than the views, so
	 * upta must run first, including when upData is reached later from the dialog.
	 */
	private String feed_content;
	@ViewInject(R.id.et_feed_contact)
	EditText et_feed_contact;
	private String feed_contact;
	private TextView tv_rightTitle_txt;
	private NewLoginDialog mNewLoginDialog;
	@ResInject(id = R.string.feed_back, type = ResType.String)
	String feed_back;
	/**
	 * Idle colour of the complete button, loaded from R.color.black.
	 */
	@ResInject(id=R.color.black,type=ResType.Color)
	int gray;
	@ResInject(id=R.color.red,type=ResType.Color)
	int red;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		ViewUtils.inject(this);
		// initTitle must run before the watcher is attached, because the watcher writes to
		// tv_rightTitle_txt, which initTitle looks up.
		initTitle();
		/**
		 * 反馈内容监听，有内容时完成按钮变红
		 */
		et_feed_back.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// Checked on every edit, so deleting all the text reverts the button to the idle
				// colour.
				if(StringUtil.isNotEmpty(text)){
					tv_rightTitle_txt.setTextColor(red);
				}else{
					tv_rightTitle_txt.setTextColor(gray);
				}
				
			}
		});
	}

	@SuppressLint("ResourceAsColor")
	private void initTitle() {
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_rightTitle_txt = (TextView) findViewById(R.id.tv_rightTitle_txt);
		tv_rightTitle_txt.setTextColor(gray);
		tv_rightTitle_txt.setText(getString(R.string.complete));
		findViewById(R.id.img_title_left).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		tv_title_name.setText(feed_back);
		tv_rightTitle_txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UmengRecordEventHelp.recordEvent(FeedBackActivity.this, "Setting_Feedback_Click");
				upta();
			}
		});
	}

	/**
	 * Checks run in order and stop at the first failure: empty content, content over 400
	 * characters, then contact over 40 characters. For example, 401 characters of content shows
	 * the length toast and nothing is sent. Input that passes is sent at once when logged in;
	 * otherwise the login dialog is shown first.
	 */
	private void upta() {
		feed_content = et_feed_back.getText().toString();
		feed_contact = et_feed_contact.getText().toString();
		if (StringUtil.isEmpty(feed_content)) {
			toast("反馈内容不能为空", Toast.LENGTH_SHORT);
		} else if (feed_content.length() > 400) {
			toast("反馈内容不能多于400字", Toast.LENGTH_SHORT);
		} else if (feed_contact.length() > 40) {
			toast("联系方式不能多于40字", Toast.LENGTH_SHORT);
		} else if(HlgApplication.mLoginInfo == null){
			mNewLoginDialog = new NewLoginDialog(this);
			// The dialog's cancel button is relabelled, and its listener submits anyway, so
			// declining to log in still sends the feedback anonymously.
			mNewLoginDialog.setBtnText("匿名反馈");
			mNewLoginDialog.setOnCancleBtnListener(new NewLoginDialog.OnCancleBtnListener() {
				
				@Override
				public void onClick() {
					FeedBackActivity.this.upData();
				}
			});
			mNewLoginDialog.setOnNewLoginListener(new NewLoginDialog.OnNewLoginListener() {
				
				@Override
				public void onSuccess() {
					FeedBackActivity.this.upData();
				}
				
				@Override
				public void onFail() {
					
				}
			});
			mNewLoginDialog.show();

		}else {
			upData();
		}
	}
	/**
	 * Contact is added only when it is not empty, so the body is either {content} or {content,
	 * contact}.
	 */
	private void upData() {
		JSONObject json = new JSONObject();
		try {
			json.put("content", feed_content);
			if (StringUtil.isNotEmpty(feed_contact)) {
				json.put("contact", feed_contact);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PhoneClient.postRequest("/user/feedback", json, new PhoneClient.DataCallBack() {
			
			@Override
			public void onSuccess(String responseResult) {
				JSONObject json;
				try {
					json = new JSONObject(responseResult);
					boolean result = json.getBoolean("result");
					// The screen closes only when the server returns result true. A false result
					// or an unparsable body leaves the form filled in.
					if (result) {
						toast("反馈成功", Toast.LENGTH_SHORT);
						finish();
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
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 4097：登录对话框发起的请求码
		if(mNewLoginDialog != null && requestCode == 4097){
			mNewLoginDialog.setActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * Bound by annotation after ViewUtils.inject; puts a fixed string on the clipboard and
	 * confirms with a toast.
	 */
	@OnClick(R.id.tv_soch)
	void onFoucsClick(View v){
		ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		cmb.setText("天天向商");
		ToastUtils.showToast("已添加到粘贴板");
	}

}
