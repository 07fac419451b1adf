/*
 * Shows invitation share buttons for five platforms. onCreate decodes two drawable logos, writes
 * them to files under FileOprUtil.savePath, and creates a ShareUtils. onBtnClick sets a fixed
 * title, text, image path and link on it. It then shares to the platform of the tapped button and
 * records a MobclickAgent event labelled with that platform.
 */
package com.evrinia.daydaytobusiness.user.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.util.FileOprUtil;
import com.evrinia.daydaytobusiness.util.sharesdk.ShareUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

public class InviteFriendActivity extends BaseActivity{
	@ResInject(id=R.string.invite_friend,type=ResType.String)
	String invite_friend;
	private ShareUtils mShareUtils;
	/**
	 * These file names are used both to write the logos in onCreate and to build image paths in
	 * onBtnClick, so both uses must stay in step. wbShareLog's file receives the share_logo_t
	 * drawable, and shareLogo's file receives share_logo.
	 */
	String wbShareLog = "share_logo.png";
	String shareLogo = "share_logo_t.png";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friend);
		ViewUtils.inject(this);
		initTitle();
		//分享图标
		Bitmap  logoBitmapT = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo_t);
		FileOprUtil.saveBitmap(logoBitmapT, wbShareLog);
		Bitmap  logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
		FileOprUtil.saveBitmap(logoBitmap, shareLogo);
		mShareUtils = new ShareUtils(this);
	}
	private void initTitle() {
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		findViewById(R.id.img_title_left).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		tv_title_name.setText(invite_friend);
	}
	/**
	 * A single handler, bound to all five buttons through the xUtils OnClick annotation, which
	 * takes effect once ViewUtils.inject has run.
	 */
	@OnClick({R.id.btn_invite_weibo,R.id.btn_invite_qq,R.id.btn_invite_wx,R.id.btn_invite_moments,R.id.btn_invite_qzone})
	void onBtnClick(View v){
		String title = "天天向商——微商必备，作图神器";
		String content ="我在用微商必备的作图神器，你一定要来试试！下载地址>> ";
		// The path is savePath concatenated directly with the file name, so savePath must already
		// end with a separator.
		String imgUrl = new StringBuilder(String.valueOf(FileOprUtil.savePath)).append(shareLogo).toString();
		String mUrl = "http://www.appsite.example";
		int flag = ShareUtils.shareSDImg;
		mShareUtils.setShareParams(title, imgUrl, content, mUrl, flag);
		if(mShareUtils !=null){
			// Each case passes the platform's NAME constant to share and logs the same event id
			// with a platform-specific label. For example, the QQ button logs Share_Type_QQ.
			switch (v.getId()) {
			case R.id.btn_invite_weibo:
				String imagePath = new StringBuilder(String.valueOf(FileOprUtil.savePath)).append(wbShareLog).toString();
				mShareUtils.share(SinaWeibo.NAME);
				MobclickAgent.onEvent(this,"Setting_Invite_Friend_Count","Share_Type_Weibo");
				break;
			case R.id.btn_invite_qq:
				mShareUtils.share(QQ.NAME);
				MobclickAgent.onEvent(this,"Setting_Invite_Friend_Count","Share_Type_QQ");
				break;
			case R.id.btn_invite_wx:
				mShareUtils.share(Wechat.NAME);
				MobclickAgent.onEvent(this,"Setting_Invite_Friend_Count","Share_Type_WeChat_Session");
				break;
			case R.id.btn_invite_moments:
				mShareUtils.share(WechatMoments.NAME);
				MobclickAgent.onEvent(this,"Setting_Invite_Friend_Count","Share_Type_WeChat_Timeline");
				break;
			case R.id.btn_invite_qzone:
				mShareUtils.share(QZone.NAME);
				MobclickAgent.onEvent(this,"Setting_Invite_Friend_Count","Share_Type_QQ_Space");
				break;
			}
		}
		
	}

}
