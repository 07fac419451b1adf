/*
 * Shows the outcome of an exchange: a title and a grid of item names with values, each paired with
 * an icon chosen from the item name. Names and values arrive as parallel string lists in the
 * intent. addDraw builds drawList at the same indices before the adapter receives all three lists.
 * Both header buttons close the screen with a slide-out animation.
 */
package com.evrinia.daydaytobusiness.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.adapter.ExchangeResultAdapter;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.view.NoScrollGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

/**
 * ViewUtils.inject sets the layout through this annotation, which is why onCreate has no
 * setContentView call.
 */
@ContentView(R.layout.activity_exchang_result)
public class ExchangResultActivity extends BaseActivity {

	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.mNoScrollGridView)
	NoScrollGridView mNoScrollGridView;
	
	/**
	 * Icon ids in the same order as mNameList, filled once in onCreate before the adapter is
	 * built.
	 */
	ArrayList<Integer> drawList = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		ArrayList<String> mNameList = intent.getStringArrayListExtra("mNameList");
		ArrayList<String> mValueList = intent.getStringArrayListExtra("mValueList");
		// Must run before initScrollView so the adapter receives a drawList as long as the name
		// list.
		addDraw(mNameList);
		
		tv_title.setText(title);
		
		initScrollView(mNameList, mValueList);
	}

	/**
	 * 初始化gridView
	 */
	private void initScrollView(ArrayList<String> mNameList, ArrayList<String> mValueList) {
		ExchangeResultAdapter mAdapter = new ExchangeResultAdapter(this, mNameList, mValueList, drawList);
		mNoScrollGridView.setAdapter(mAdapter);
	}

	
	/**
	 * 给每种物品添加图片
	 */
	private void addDraw(ArrayList<String> mNameList) {
		
		for(int i=0; i<mNameList.size(); i++){
			drawList.add(getDrawId(mNameList.get(i)));
		}
		
	}
	
	
	/**
	 * Exact string match against six known names, for example "金币" maps to ic_gift_credit. Any
	 * other name, including null, gets ic_gift_other.
	 */
	private Integer getDrawId(String mName){
		int tempImg = 0;
		if("金币".equals(mName)){
			tempImg = R.drawable.ic_gift_credit;
		}else if("标签".equals(mName)){
			tempImg = R.drawable.ic_gift_flag;
		}else if("水印".equals(mName)){
			tempImg = R.drawable.ic_gift_watermark;
		}else if("长图".equals(mName)){
			tempImg = R.drawable.ic_gift_picture;
		}else if("海报".equals(mName)){
			tempImg = R.drawable.ic_gift_poster;
		}else if("贴图".equals(mName)){
			tempImg = R.drawable.ic_gift_sticker;
		}else{
			tempImg = R.drawable.ic_gift_other;
		}
		return tempImg;
	}

	@OnClick({R.id.img_left_menu, R.id.btn_edit})
	void onBtnClick(View v){
		finish();
		// Called right after finish so the closing transition uses the null enter animation and
		// the bottom slide-out.
		overridePendingTransition(R.anim.activity_anim_null, R.anim.activity_out_bottom);
	}
	
	
}
