/*
 * Shows material templates on a tabbed pager, one tab per "func" entry, with a dialog that filters
 * every tab by style and color. onCreate reads the image count and request type from the intent.
 * It then builds the lists from the JSON cached under "MoreTempData", or fetches and caches that
 * JSON through initTempData when the cache is empty. getTempData fills funcList, styleList and
 * colorList and only then builds the pager and the filter dialog, so both wait for the data.
 * Confirmed filter ids live in curStyle and curColor; changeData pushes them to every fragment in
 * fragmentMap, and onFilterClear, called back by a fragment, resets them to 0.
 */
package com.evrinia.daydaytobusiness.context;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.TemBuyRecord;
import com.evrinia.daydaytobusiness.adapter.TemColorAdapter;
import com.evrinia.daydaytobusiness.adapter.TemStyleAdapter;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.fragment.MarketProductFragment;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.TempTitle;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.TopInDialog;
import com.evrinia.daydaytobusiness.view.HorizontalListView;
import com.evrinia.daydaytobusiness.view.SmoothTabTitle;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MoreMarketActivity extends BaseActivity implements MarketProductFragment.OnMarketListener {

	/**
	 * Intent extra keys read in onCreate; the values are passed unchanged to every
	 * MarketProductFragment the pager creates.
	 */
	public static String IMAGE_COUNT = "image_count";
	public static String REQUEST_TYPE = "request_type";
	/**
	 * Request types; REQUEST_NO_BACK_RESULT is the default when the intent carries no REQUEST_TYPE
	 * extra.
	 */
	public static int REQUEST_NO_BACK_RESULT = 0;
	public static int REQUEST_BACK_RESULT = 1;

	@ViewInject(R.id.mTitle)
	SmoothTabTitle mTitle;

	@ViewInject(R.id.mViewPager)
	ViewPager mViewPager;

	@ViewInject(R.id.ic_tem_filter)
	ImageView ic_tem_filter;

	@ViewInject(R.id.tv_tem_filter)
	TextView tv_tem_filter;

	/**
	 * Filled from the "func", "style" and "color" arrays in getTempData; funcList gives the pager
	 * its page count and titles, and the other two back the filter dialog.
	 */
	ArrayList<TempTitle> funcList = new ArrayList<TempTitle>();
	ArrayList<TempTitle> styleList = new ArrayList<TempTitle>();
	ArrayList<TempTitle> colorList = new ArrayList<TempTitle>();

	ArrayList<Fragment> fragment = new ArrayList<Fragment>();

	/**
	 * Keyed by page position and filled by MyPagerAdapter; only fragments in this map receive
	 * filter changes and forwarded activity results.
	 */
	HashMap<Integer, MarketProductFragment> fragmentMap = new HashMap<Integer, MarketProductFragment>();

	public int currentRequestType;
	public int requestImageCount;

	private TopInDialog filterDialog;
	private TemStyleAdapter mTemStyleAdapter;
	private TemColorAdapter mTemColorAdapter;

	/**
	 * curStyle and curColor hold the confirmed ids, with 0 meaning no filter; stylePos and
	 * colorPos hold the matching adapter positions, used to restore the dialog's selection when it
	 * is reopened.
	 */
	private int curStyle = 0;
	private int curColor = 0;
	private int stylePos = 0;
	private int colorPos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_market);
		ViewUtils.inject(this);

		Intent intent = getIntent();
		if (intent != null) {
			// Without extras the count is 0 and the type is REQUEST_NO_BACK_RESULT; without an
			// intent both stay at the int default 0.
			this.requestImageCount = intent.getIntExtra(IMAGE_COUNT, 0);
			this.currentRequestType = intent.getIntExtra(REQUEST_TYPE, REQUEST_NO_BACK_RESULT);
		}

		String mMoreTempData = PreferencesUtil.getString(this, "MoreTempData");
		if(HlgApplication.mLoginInfo!=null){
			TemBuyRecord.saveBuyRecord();
		}
		// A cached response skips the network; an empty cache triggers the request, whose success
		// handler calls getTempData itself.
		if (StringUtil.isEmpty(mMoreTempData)) {
			initTempData();
		} else {
			getTempData(mMoreTempData);
		}
	}

	/**
	 * Each array element is turned back into text and mapped onto TempTitle with Gson. On a
	 * JSONException the lists keep whatever was parsed before it, for example only funcList if
	 * "style" is missing, and the pager and dialog are still built from them.
	 */
	private void getTempData(String mMoreTempData) {
		try {
			JSONObject obj = new JSONObject(mMoreTempData);
			Gson gson = new Gson();
			JSONArray funcArray = obj.getJSONArray("func");
			int i = 0;
			for (i = 0; i < funcArray.length(); i++) {
				TempTitle func = gson.fromJson(funcArray.get(i).toString(), TempTitle.class);
				funcList.add(func);
			}
			JSONArray styleArray = obj.getJSONArray("style");
			for (i = 0; i < styleArray.length(); i++) {
				TempTitle style = gson.fromJson(styleArray.get(i).toString(), TempTitle.class);
				styleList.add(style);
			}
			JSONArray colorArray = obj.getJSONArray("color");
			for (i = 0; i < colorArray.length(); i++) {
				TempTitle color = gson.fromJson(colorArray.get(i).toString(), TempTitle.class);
				colorList.add(color);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after parsing so the adapters see the full lists; an empty funcList gives a pager
		// with no pages.
		initSmootTitle();
		initFilterDialog();
	}

	private void initFilterDialog() {
		// The guard builds the dialog once; its adapters wrap styleList and colorList directly.
		if (filterDialog == null) {
			View inflate = getLayoutInflater().inflate(R.layout.dialog_tem_filter, null);

			final HorizontalListView hlv_tem_color = (HorizontalListView) inflate.findViewById(R.id.hlv_tem_color);
			mTemColorAdapter = new TemColorAdapter(this, colorList);
			hlv_tem_color.setAdapter(mTemColorAdapter);
			hlv_tem_color.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mTemColorAdapter.selectColor(position);
				}
			});

			GridView gd_tem_style = (GridView) inflate.findViewById(R.id.gd_tem_style);
			mTemStyleAdapter = new TemStyleAdapter(this, styleList);
			gd_tem_style.setAdapter(mTemStyleAdapter);
			filterDialog = new TopInDialog(this, inflate);
			gd_tem_style.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mTemStyleAdapter.setSelected(position);
				}
			});

			inflate.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The adapters are read only on confirm, so choices made in the dialog are
					// dropped if it is closed another way, because onBtnClick restores the saved
					// positions the next time it opens.
					stylePos = mTemStyleAdapter.getSelected();
					colorPos = mTemColorAdapter.getSelected();

					// Positions are turned into ids; an id of 0 counts as no filter throughout the
					// class.
					curStyle = styleList.get(stylePos).getId();
					curColor = colorList.get(colorPos).getId();

					changeData();
					ChangeUI();

					// Analytics events are sent only for a real selection, e.g. style id 3 with
					// color id 0 logs "style_3" and no color event.
					if(curStyle!=0){
						MobclickAgent.onEvent(MoreMarketActivity.this, "Search_Style_Count", "style_"+curStyle);
					}

					if(curColor!=0){
						MobclickAgent.onEvent(MoreMarketActivity.this, "Search_Color_Count", "color_"+curColor);
					}

					if (filterDialog.isShowing())
						filterDialog.dismiss();
				}
			});
		}
	}

	/**
	 * The filter icon and label turn red while either id is non-zero and grey when both are 0.
	 */
	protected void ChangeUI() {
		if (curColor == 0 && curStyle == 0) {
			ic_tem_filter.setImageResource(R.drawable.ic_tem_filter_gray);
			tv_tem_filter.setTextColor(getResources().getColor(R.color.gray));
		} else {
			ic_tem_filter.setImageResource(R.drawable.ic_tem_filter_red);
			tv_tem_filter.setTextColor(getResources().getColor(R.color.red));
		}
	}

	@OnClick({ R.id.ll_filter })
	void onBtnClick(View v) {
		switch (v.getId()) {
		case R.id.ll_filter:
			// The adapters exist only after getTempData has run, so a tap before the data arrives
			// does nothing.
			if (mTemStyleAdapter != null && mTemColorAdapter != null) {
				mTemStyleAdapter.setSelected(stylePos);
				mTemColorAdapter.selectColor(colorPos);
				filterDialog.show();
			}
			break;
		}
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return funcList.get(position).getValue();
		}

		@Override
		public int getCount() {
			return funcList.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Fragments are cached by position so that changeData and onActivityResult can reach
			// them. A fragment first created after a filter is applied receives curColor and
			// curStyle as it is built.
			if (fragmentMap.get(position) == null) {
				TempTitle tempTitle = funcList.get(position);
				fragmentMap.put(position,
						new MarketProductFragment(tempTitle.getId(), currentRequestType, requestImageCount));
				if (curColor != 0 || curStyle != 0) {
					fragmentMap.get(position).setAttrs(curColor, curStyle);
				}
			}
			return fragmentMap.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A page the system restored after a rotation comes back here without getItem.
			fragmentMap.put(position, (MarketProductFragment) super.instantiateItem(container, position));
			return fragmentMap.get(position);
		}
	}

	private void initSmootTitle() {
		// Keeps up to four pages on each side of the current one alive instead of the default one.
		mViewPager.setOffscreenPageLimit(4);
		mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		mTitle.setViewPager(mViewPager);
	}

	private void initTempData() {
		JSONObject json = new JSONObject();
		try {
			// The request body carries an empty "label".
			json.put("label", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.getRequest("/material/parameters", json, new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				// The raw response is cached only when it holds the "func", "style" and "color"
				// arrays, so a malformed response is requested again on later launches.
				try {
					JSONObject check = new JSONObject(responseResult);
					check.getJSONArray("func");
					check.getJSONArray("style");
					check.getJSONArray("color");
					PreferencesUtil.putString(MoreMarketActivity.this, "MoreTempData", responseResult);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getTempData(responseResult);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	@Override
	public void onFilterClear() {
		curColor = 0;
		curStyle = 0;
		stylePos = 0;
		colorPos = 0;
		changeData();
		ChangeUI();
	}

	/**
	 * Fragments not yet created are not touched here; getItem applies the current ids when it
	 * builds them.
	 */
	private void changeData() {
		Iterator<Map.Entry<Integer, MarketProductFragment>> iter = fragmentMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, MarketProductFragment> entry = iter.next();
			MarketProductFragment marketProductFragment = entry.getValue();
			marketProductFragment.setAttrs(curColor, curStyle);
		}
	}

	@OnClick(R.id.btn_close)
	void onBtnClose(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 4097 goes to the pending login dialog of TemBuyRecord; any other result
		// with data goes to the fragment of the selected tab, if that fragment is in fragmentMap.
		if (TemBuyRecord.mNewLoginDialog != null && requestCode == 4097) {
			TemBuyRecord.mNewLoginDialog.setActivityResult(requestCode, resultCode, data);
		} else if (data != null) {
			int tabIndex = mTitle.getTabIndex();
			MarketProductFragment marketProductFragment = fragmentMap.get(tabIndex);
			if (marketProductFragment != null) {
				marketProductFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

}
