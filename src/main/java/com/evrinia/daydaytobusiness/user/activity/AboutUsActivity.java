/*
 * Shows the about screen: the installed version, a server check for a newer version, and links to
 * two bundled HTML agreements. onCreate injects views, sets the title, then posts the installed
 * version name to the check endpoint. The reply fills mVersionInfo, which the update button reads
 * later; until a successful reply arrives it stays null and pressing update does nothing. The two
 * agreement items open CommonWebActivity with a title and an asset URL.
 */
package com.evrinia.daydaytobusiness.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.CommonWebActivity;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.VersionInfo;
import com.evrinia.daydaytobusiness.util.PackageUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.evrinia.daydaytobusiness.util.UpdateManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity {

	@ViewInject(R.id.tv_cur_version)
	TextView tv_cur_version;
	
	@ViewInject(R.id.tv_new_version)
	TextView tv_new_version;
	
	@ViewInject(R.id.btn_update)
	Button btn_update;
	@ViewInject(R.id.rl_update)
	LinearLayout rl_update;
	
	/**
	 * Filled by ViewUtils.inject from the string resource, so it is usable only after inject runs;
	 * initTitle depends on that.
	 */
	@ResInject(id = R.string.about_us, type = ResType.String)
	String about_us;
	
	/**
	 * Set only by the version-check success callback; null means no reply has arrived yet or the
	 * request failed.
	 */
	VersionInfo mVersionInfo = null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		// Must follow setContentView, because injection looks up the annotated ids in the inflated
		// layout. It also fills about_us, which initTitle reads next.
		ViewUtils.inject(this);
		
		initTitle();
		getVersionUpdate();
		tv_cur_version.setText(PackageUtil.getVersionName(this));
		
	}

	private void initTitle() {
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		View img_title_left = findViewById(R.id.img_title_left);
		img_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title_name.setText(about_us);
	}
	
	private void getVersionUpdate(){
		String version = PackageUtil.getVersionName(this);
		JSONObject json = new JSONObject();
		try {
			json.put("version", version);
			json.put("platform", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Request body example: {"version":"<installed name>","platform":"android"}. The callback
		// runs later, so the screen appears before any update information does.
		PhoneClient.postRequest("/tool/version/check", json, new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				Gson gson = new Gson();
				// isResult() true is handled as a newer version being available. The update row is
				// shown, the version label gets a "v" prefix (server version 2.1 shows "v2.1") and
				// the button is enabled.
				mVersionInfo = gson.fromJson(responseResult, VersionInfo.class);
				if(mVersionInfo.isResult()){
					rl_update.setVisibility(View.VISIBLE);
					tv_new_version.setText("v"+mVersionInfo.getVersion());
					btn_update.setEnabled(true);
				}
			}
			
			// Failures are ignored, so mVersionInfo keeps its previous value.
			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
		});
	}
	
	@OnClick({R.id.btn_update, R.id.tv_procol_privaty, R.id.tv_procol_user})
	void onBtnClick(View v){
		// Stays null in the update case, so only the two agreement cases reach startActivity at
		// the end.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_update://更新版本
			if(mVersionInfo!= null){
				if(mVersionInfo.isResult()){
					String version_url = mVersionInfo.getVersion_url();
					
					// UpdateManager.status is static and so shared beyond this screen. A press
					// while it equals Loading only shows a "downloading" toast instead of creating
					// another UpdateManager.
					if (UpdateManager.status != UpdateManager.Loading) {
						UpdateManager updateManager = new UpdateManager(AboutUsActivity.this  ,
								version_url);
						updateManager.startUpdate();
					} else {
						ToastUtils.showToast("新版本包正在下载中...");
					}
				}else{
					ToastUtils.showToast("已经是最新版本");
				}
			}else{
				// With no version reply yet, the press is silently ignored.
				return;
			}
			break;
		case  R.id.tv_procol_privaty://隐私声明
			intent = new Intent(this, CommonWebActivity.class);
			intent.putExtra("titleName", getString(R.string.privaty_protocol));
			// Points at a page in the app's assets folder rather than the network; titleName and
			// webUrl are the extras handed to CommonWebActivity.
			intent.putExtra("webUrl", "file:///android_asset/privacy.html");
			
			break;
		case R.id.tv_procol_user://使用条款
			intent = new Intent(this, CommonWebActivity.class);
			intent.putExtra("titleName", getString(R.string.user_protocol));
			intent.putExtra("webUrl", "file:///android_asset/service.html");
			
			break;

		default:
			break;
		}
		
		if(intent != null){
			startActivity(intent);
		}
	}
	
}
