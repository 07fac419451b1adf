/*
 * Shows one web page in a WebView. onCreate takes the title from the "titleName" extra, makes the
 * left title button finish the page, and loads the "webUrl" extra. onBackPressed first steps back
 * through the WebView's own history and closes the activity only when that history is empty.
 */
package com.evrinia.daydaytobusiness;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.context.base.BaseActivity;

/**
 * 通用网页：标题取 extra "titleName"，地址取 extra "webUrl"
 */
public class CommonWebActivity extends BaseActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_web);

		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText(getIntent().getStringExtra("titleName"));
		findViewById(R.id.img_title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.webView);
		// Setting a plain WebViewClient keeps link navigation inside this WebView instead of
		// handing it to an external browser.
		webView.setWebViewClient(new WebViewClient());
		String webUrl = getIntent().getStringExtra("webUrl");
		// When no URL extra is given, the page stays blank and only the title shows.
		if (webUrl != null) {
			webView.loadUrl(webUrl);
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
