package com.evrinia.daydaytobusiness.pgc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.adapter.ReportResionAdater;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.evrinia.daydaytobusiness.view.NoScrollListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内容举报
 * 
 */
public class PgcReportActivity extends BaseActivity {

	@ViewInject(R.id.mNoScrollListView)
	NoScrollListView mNoScrollListView; // listView
	private TextView tv_rightTitle_txt; // 标题栏 提交按钮
	@ViewInject(R.id.et_report_content)
	EditText et_report_content; // 补充说明
	String report_reason = ""; // 举报原因

	String[] reasonStr = new String[] { "垃圾营销", "敏感信息", "淫秽色情", "欺诈", "侵权", "其他" }; // 举报理由
	int report_id;
	private String ref_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pgc_report);
		ViewUtils.inject(this);

		Intent intent = getIntent();
		report_id = intent.getIntExtra("ref_id", 0);
		ref_type = intent.getStringExtra("ref_type");

		initTitle();
		initListView();
	}

	private void initListView() {
		final ReportResionAdater mAdapter = new ReportResionAdater(this, reasonStr);
		mNoScrollListView.setAdapter(mAdapter);
		mNoScrollListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				ReportResionAdater adapter = (ReportResionAdater) parent.getAdapter();
				report_reason = reasonStr[position]; // 记录选中的举报原因
				adapter.setIndex(position);

				// 可以提交
				tv_rightTitle_txt.setTextColor(getResources().getColor(R.color.red));
			}
		});

	}

	/**
	 * 初始化标题栏
	 */
	private void initTitle() {
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_rightTitle_txt = (TextView) findViewById(R.id.tv_rightTitle_txt);
		tv_rightTitle_txt.setText(getString(R.string.submit));
		findViewById(R.id.img_title_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title_name.setText("举报");

		// 题目栏 提交按钮点击监听
		tv_rightTitle_txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String report_content = et_report_content.getText().toString(); // 补充说明内容
				if (StringUtil.isEmpty(report_content)) {
					report_content = "";
				}

				if (StringUtil.isEmpty(report_reason)) {
					// 举报原因为空
					ToastUtils.showToast("请选择举报原因");
				} else if (report_content.length() > 400) {
					// "补充说明限制为不超过400字";
					ToastUtils.showToast("补充说明不能超过400字");
				} else if ("其他".equals(report_reason) && StringUtil.isEmpty(report_content)) {
					ToastUtils.showToast("请完善举报信息");
				} else {
					// 提交举报
					submitData(report_content);
				}

			}
		});
	}

	/**
	 * 点击提交按钮,向后台提交数据
	 * 
	 * @param report_content 补充说明内容
	 */
	protected void submitData(String report_content) {
		JSONObject json = new JSONObject();
		try {
			json.put("ref_id", report_id);
			json.put("ref_type", ref_type);
			json.put("reason", report_reason);
			json.put("report_content", report_content);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		PhoneClient.postRequest("/user/report", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				try {
					JSONObject jsonObject = new JSONObject(responseResult);
					boolean result = jsonObject.getBoolean("result");
					if (result) {
						toast("举报成功", Toast.LENGTH_SHORT);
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

}
