/*
 * Full-screen guide overlay that shows the single or the batch guide image, chosen by the
 * isShowSingleGuide extra, and records in preferences that it was seen.
 */
package com.evrinia.daydaytobusiness.context;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;

public class GuideActivity extends BaseActivity{
    private boolean isSingleGuide;
    private RelativeLayout mRootLayout;
    private ImageView mImgGuide;
    private ImageView mImgLeftSlide;
    private boolean isShowSingleGuide;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        mImgGuide= (ImageView) findViewById(R.id.img_guide);
        mRootLayout= (RelativeLayout) findViewById(R.id.root_layout);
        // Defaults to false, so without the extra the batch guide is shown.
        isShowSingleGuide=getIntent().getBooleanExtra("isShowSingleGuide",false);
        if(isShowSingleGuide){
            mImgGuide.setImageResource(R.drawable.guide_single);
        }else{
            mImgGuide.setImageResource(R.drawable.guide_batch);
        }
        mImgLeftSlide= (ImageView) findViewById(R.id.img_left_slide);
        // Taps on the root step through the guide. In single mode one tap sets hasSingleGuide and
        // closes with the activity_anim_null transition. In batch mode the first tap swaps the
        // guide image for the left-slide hint. The next tap finds the guide image no longer shown,
        // sets hasBatchGuide and closes.
        mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mImgGuide.isShown()){
                    if(isShowSingleGuide){
                        PreferencesUtil.putBoolean(getApplicationContext(), "hasSingleGuide", true);
                        GuideActivity.this.finish();
                        GuideActivity.this.overridePendingTransition(R.anim.activity_anim_null, R.anim.activity_anim_null);
                    }else{
                        mImgGuide.setVisibility(View.INVISIBLE);
                        mImgLeftSlide.setVisibility(View.VISIBLE);
                    }
                }else{
                    PreferencesUtil.putBoolean(getApplicationContext(), "hasBatchGuide", true);
                    GuideActivity.this.finish();
                    GuideActivity.this.overridePendingTransition(R.anim.activity_anim_null, R.anim.activity_anim_null);
                }
            }
        });
    }
}
