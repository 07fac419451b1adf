/*
 * Lets the user redeem an exchange code. The button checks that the field is not empty, then posts
 * the code. A successful response is parsed into a title and a reward array, which is split into
 * two parallel name and value lists and handed to ExchangResultActivity before this screen closes
 * with a slide-down animation. The two lists are fields kept across requests, so each response
 * clears them before filling them.
 */
package com.evrinia.daydaytobusiness.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.lidroid.xutils.exception.HttpException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeActivity extends BaseActivity{
	private EditText et_exchange_code;
	/**
	 * Parallel lists: index i of mNameList and mValueList come from the same reward object, so
	 * both are appended together to stay aligned.
	 */
	ArrayList<String> mNameList = new ArrayList<String>();
	ArrayList<String> mValueList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchage);
		et_exchange_code = (EditText) findViewById(R.id.et_exchange_code);

		findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_anim_null,
						R.anim.activity_out_bottom);
			}
		});
		findViewById(R.id.btn_exchange).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String exchange_code = et_exchange_code.getText()
								.toString();
						// Empty input shows a prompt toast and sends nothing; no other check is
						// made on the client.
						if (StringUtil.isEmpty(exchange_code)) {
							ToastUtils.showToast("请输入兑换码");
						} else {
							postData(exchange_code);
						}
					}
				});

	}

	/**
	 * Posts {"code": exchange_code}. The result screen is opened only from onSuccess, so a failed
	 * call leaves this screen open.
	 */
	private void postData(String exchange_code) {
		JSONObject json = new JSONObject();
		try {
			json.put("code", exchange_code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.postRequest("/exchange/code/bind", json,
				new PhoneClient.DataCallBack() {

					@Override
					public void onSuccess(String responseResult) {
						try {
							JSONObject obj = new JSONObject(responseResult);
							String title = obj.getString("title");
							Gson gson = new Gson();
							JSONArray jsonArray = obj.getJSONArray("reward");
							// Clearing first keeps rewards from an earlier response out of this
							// one. For example, a two-reward response yields lists of size two
							// even after an earlier three-reward redemption.
							mNameList.clear();
							mValueList.clear();
							for(int i = 0 ; i < jsonArray.length();i++){
								 // Each array element is re-parsed from its string form. A missing
								 // name or value throws JSONException, which skips the navigation
								 // below.
								 JSONObject reward = new JSONObject(jsonArray.get(i).toString());
								 mNameList.add(reward.getString("name"));
								 mValueList.add(reward.getString("value"));
							 }
							Intent intent = new Intent();
							intent.setClass(ExchangeActivity.this, ExchangResultActivity.class);
							intent.putExtra("title", title);
							intent.putStringArrayListExtra("mNameList", mNameList);
							intent.putStringArrayListExtra("mValueList", mValueList);
							startActivity(intent);
							// Finishing right after startActivity replaces this screen with the
							// result screen, so pressing back does not return to code entry.
							finish();
							overridePendingTransition(R.anim.activity_anim_null,
									R.anim.activity_out_bottom);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});
	}

}
