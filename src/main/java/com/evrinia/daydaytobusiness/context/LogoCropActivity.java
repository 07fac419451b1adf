/*
 * Picks an image from the device and crops it. On creation it launches a picker with request code
 * 9162 and shows the chosen image in CropImageView. The "完成" title button crops the image, stores
 * the bitmap in CacheData.imageCache and finishes with RESULT_OK. The result intent carries no
 * extras, so the caller must read the bitmap from CacheData.
 */
package com.evrinia.daydaytobusiness.context;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.crop.CropImageView;

public class LogoCropActivity extends BaseActivity {

	private CropImageView cropImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logo_crop);
		initTitle();
		cropImageView = (CropImageView) findViewById(R.id.crop_image_view);
		// 选择图片的请求码
		Util.pickImageIntent(this, 9162);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// A null result intent closes the screen, so the user is never left on an empty crop view.
		if (result == null) {
			finish();
			return;
		}
		// 9162 must match the request code passed to pickImageIntent in onCreate.
		if (requestCode == 9162 && resultCode == RESULT_OK) {
			cropImageView.setBackground(result.getData());
		}
	}
	
	private void initTitle(){
		View rl_actionbar = findViewById(R.id.rl_actionbar);
		rl_actionbar.setBackgroundColor(getResources().getColor(R.color.black));
		final ImageView img_title_left = (ImageView) findViewById(R.id.img_title_left);
		img_title_left.setImageResource(R.drawable.ic_back);
		img_title_left.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.actionbar_divideline).setVisibility(View.GONE);
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText("图片剪裁");
		tv_title_name.setTextColor(Color.WHITE);
		
		final TextView tv_rightTitle_txt = (TextView) findViewById(R.id.tv_rightTitle_txt);
		tv_rightTitle_txt.setText("完成");
		tv_rightTitle_txt.setTextColor(Color.WHITE);
		tv_rightTitle_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cropped bitmap is handed back through a static CacheData field, not through
				// the result intent.
				final Bitmap bit = cropImageView.cropImage();
				CacheData.imageCache = bit;
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
