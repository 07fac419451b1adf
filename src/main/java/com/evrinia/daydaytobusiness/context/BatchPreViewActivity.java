/*
 * Shows the outcome of a batch save: a status icon and text chosen from the "isSaveSuccess" extra,
 * above a pager previewing every image path in CacheData.batchMakeData. Tapping the current page
 * opens ViewPagerFragment over the whole content and adds it to the back stack, so back returns to
 * the pager. Each page change shows a position toast such as "2/5". Close and home both finish
 * with a slide-out-bottom animation, and home also sets RESULT_OK.
 */
package com.evrinia.daydaytobusiness.context;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brucetoo.activityanimation.widget.ImageInfo;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.fragment.ViewPagerFragment;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@ContentView(R.layout.activity_batch_pre_view)
public class BatchPreViewActivity extends BaseActivity {

	@ViewInject(R.id.pager)
	private ViewPager mPager;
	@ViewInject(R.id.pager_layout)
	private RelativeLayout mPagerLayout;
	@ViewInject(R.id.img_close)
	private ImageView mImgclose;
	@ViewInject(R.id.img_state)
	private ImageView mImgState;
	@ViewInject(R.id.tv_state)
	private TextView	mTvState;
	@ViewInject(R.id.btn_home)
	private Button	mBtnHome;

	private ArrayList<ImageInfo> imgImageInfos = new ArrayList<ImageInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		// 显示图片保存状态
		showSaveState();
		
		// Forwards touches on the surrounding layout to the pager, so swipes there page it too.
		mPagerLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mPager.dispatchTouchEvent(event);
			}
		});

		// Keeps two pages on each side of the current one alive, so nearby previews are not
		// rebuilt while swiping.
		mPager.setOffscreenPageLimit(2);
		mPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.x20));
		mPager.setAdapter(new PagerAdapter() {

			@Override
			public Object instantiateItem(View container, final int position) {
				View inflate = LayoutInflater.from(BatchPreViewActivity.this).inflate(R.layout.pager_item_photoview,
						(ViewGroup) container, false);
				ImageView photoView = (ImageView) inflate.findViewById(R.id.photoView);
				ImageView imgWave = (ImageView) inflate.findViewById(R.id.img_wave);
				photoView.setBackgroundColor(0xffeeeeee);

				File file = new File(CacheData.batchMakeData.get(position));
				int imgWidth = ImageUtils.getImgWidth(CacheData.batchMakeData.get(position));
				int imgHeight = ImageUtils.getImgHeight(CacheData.batchMakeData.get(position));
				// Images at least 1.77 times taller than wide are center-cropped and show the wave
				// overlay. For example, 1080x1920 gives about 1.78 and is cropped, while 1080x1080
				// gives 1.0 and is fitted. A width of 0 gives Infinity (crop) for a positive
				// height, or NaN (fit) when both are 0.
				if (((double) imgHeight / imgWidth >= 1.77)) {
					photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imgWave.setVisibility(View.VISIBLE);
				} else {
					photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgWave.setVisibility(View.INVISIBLE);
				}

				// Decodes only when the file exists; a missing file or a failed decode leaves the
				// grey background set above.
				if (file.exists()) {
					Bitmap bm = null;
					try {
						bm = ImageUtils.revitionImageSize(CacheData.batchMakeData.get(position));
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					if(bm != null){
						BitmapDrawable bitmapDrawable = new BitmapDrawable(bm);
						photoView.setImageDrawable(bitmapDrawable);
					}

				}

				photoView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only the centered page opens the full-screen viewer; tapping a
						// neighbouring page does nothing.
						if(position == mPager.getCurrentItem()){
						Bundle bundle = new Bundle();
						bundle.putStringArrayList("imgs", CacheData.batchMakeData);
						bundle.putInt("position", position);
						imgImageInfos.clear();
						// Replacing android.R.id.content covers the whole screen, and
						// addToBackStack lets onBackPressed pop back to the pager.
						getSupportFragmentManager().beginTransaction()
								.replace(android.R.id.content, ViewPagerFragment.getInstance(bundle), "ViewPagerFragment")
								.addToBackStack(null).commit();
						}
					}
				});

				// The inflated view itself is the page key, which is why isViewFromObject compares
				// by identity and destroyItem removes that same view.
				mPager.addView(inflate);
				return inflate;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				mPager.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return CacheData.batchMakeData.size();
			}
		});
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Holds the last toast so it can be cancelled, which stops fast swipes from queuing a
			// backlog of counters.
			private Toast toast;

			@Override
			public void onPageSelected(int position) {

				if (toast != null) {
					toast.cancel();
				}
				toast = new Toast(BatchPreViewActivity.this);
				View toastView = LayoutInflater.from(BatchPreViewActivity.this).inflate(R.layout.layout_toast, null);
				TextView tv = (TextView) toastView.findViewById(R.id.tv_text);
				// Position is zero-based, so one is added to show 1 of N.
				tv.setText((position + 1) + "/" + CacheData.batchMakeData.size());

				toast.setView(toastView);
				int dpsize = getResources().getDimensionPixelSize(R.dimen.x285);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, dpsize);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Redraws the outer layout during scrolling so the parts of neighbouring pages
				// drawn there stay current.
				if (mPagerLayout != null) {
					mPagerLayout.invalidate();
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	private void showSaveState() {
		// A missing extra counts as success.
		boolean isSaveSuccess = getIntent().getBooleanExtra("isSaveSuccess", true);
		if (isSaveSuccess) {
			mImgState.setImageResource(R.drawable.ic_state_finish);
			mTvState.setText("已保存在相册");
		} else {
			mImgState.setImageResource(R.drawable.ic_state_failure);
			mTvState.setText("图片保存失败");
		}

	}

	@OnClick({R.id.img_close, R.id.btn_home })
	public void OnClick(View v) {
		switch (v.getId()) {
		case R.id.img_close:
			finish();
			overridePendingTransition(0, R.anim.activity_out_bottom);
			break;
		case R.id.btn_home:
			// Only the home button reports RESULT_OK; close finishes without setting a result.
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(0, R.anim.activity_out_bottom);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// A full-screen viewer on the back stack is dismissed first; only then does back leave the
		// activity with the exit animation.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			return;
		}
		finish();
		overridePendingTransition(0, R.anim.activity_out_bottom);
	}

}
