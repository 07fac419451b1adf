/*
 * Shows a grid of watermark sticker styles for the user to pick from, and passes the chosen style
 * on to the sticker editor. The styles come from the "/mark/v2/list" endpoint or from a locally
 * stored copy of its last response. initData chooses the source: it fetches when the grid is
 * pulled down or nothing is stored, redraws from the static mStickerList when that is already
 * filled, and otherwise parses the stored JSON on a background thread. The first grid cell opens
 * the image picker, and paid styles not yet bought go through MarkBuyRecord.markBuy before the
 * editor opens. Results from the editor or the picker are handed back to the caller, and then the
 * activity finishes.
 */
package com.evrinia.daydaytobusiness.context;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.MarkBuyRecord;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.adapter.StickerStyleChooseAdapter;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.Resource;
import com.evrinia.daydaytobusiness.modle.StickerContent;
import com.evrinia.daydaytobusiness.modle.StickerResourceV2;
import com.evrinia.daydaytobusiness.modle.datamodle.DataStickerCreateResource;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.NoScrollGridView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerChooseStyleActivity extends BaseActivity{

	/**
	 * Static, so the loaded styles outlive this screen and are reused when it opens again; the
	 * adapter holds this same list object, so the code refills it in place with clear and add
	 * rather than assigning a new list.
	 */
	public static ArrayList<StickerResourceV2> mStickerList = new ArrayList<StickerResourceV2>();
	
	/**
	 * Public static holder of the last tapped style, set before the editor is started so other
	 * classes can read it.
	 */
	public static StickerResourceV2 mStickerResourceV2;
	
	private StickerStyleChooseAdapter mAdapter;
	private String uriStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sticker_choose_style);
		// initData runs before initGridView creates mAdapter, which is why every adapter refresh
		// in initData and parseData checks mAdapter for null first.
		initData(false);
		initTitle();
		initGridView();
		// Read after the grid is built; goEditSticker forwards it unchanged as the "bgUri" extra.
		uriStr = getIntent().getStringExtra("bgUri");
	}
	
	private void initTitle() {
		View rl_actionbar = findViewById(R.id.rl_actionbar);
		rl_actionbar.setBackgroundColor(getResources().getColor(R.color.black));
		ImageView img_title_left = (ImageView) findViewById(R.id.img_title_left);
		View actionbar_divideline = findViewById(R.id.actionbar_divideline);
		actionbar_divideline.setVisibility(View.GONE);
		img_title_left.setImageResource(R.drawable.icon_close_transprent);
		img_title_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText("选择样式");
		tv_title_name.setTextColor(Color.WHITE);
	}
	
	private void initGridView(){
		pull_refresh_scrollview = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		// Only pull-down forces a fresh fetch; pull-up does nothing.
		pull_refresh_scrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				initData(true);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});
		
		mAdapter = new StickerStyleChooseAdapter(this, mStickerList);
		NoScrollGridView gd_stickerStyle = (NoScrollGridView) findViewById(R.id.gd_stickerStyle);
		gd_stickerStyle.setAdapter(mAdapter);
		gd_stickerStyle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAdapter.setSelect(position);
				// the first cell picks a custom picture, the rest map to mStickerList shifted by one
				if(position == 0){
					Util.pickImageIntent(StickerChooseStyleActivity.this, 9162);
					return;
				}
				
				// For example, tapping position 3 selects mStickerList.get(2).
				mStickerResourceV2 = mStickerList.get(position - 1);
				// A purchase is needed only when credit is positive and mark_id is missing from
				// CacheData.mMarkBuyRecordList; the editor then opens only from requestSuccess,
				// while failure just redraws the grid.
				if(mStickerResourceV2.credit > 0 && !CacheData.mMarkBuyRecordList.contains(mStickerResourceV2.mark_id)){
					MarkBuyRecord.markBuy(StickerChooseStyleActivity.this, mStickerResourceV2, new MarkBuyRecord.MarkBuyListen() {
						
						@Override
						public void requestSuccess(Resource res) {
							mAdapter.notifyDataSetChanged();
							goEditSticker();
						}
						
						@Override
						public void requestFailure() {
							mAdapter.notifyDataSetChanged();
						}
					});
					return;
				}
				goEditSticker();
			}
		});
	}
	
	private void goEditSticker(){
		Intent _intent = new Intent(this, StickerEditActivity.class);
		_intent.putExtra("bgUri", uriStr);
		// Request code 9161 is matched in onActivityResult to pass the editor's result back.
		startActivityForResult(_intent, 9161);
	}
	
	private PullToRefreshScrollView pull_refresh_scrollview;
	
	private void initData(boolean isPull){
		// The stored copy is read once and captured by the callbacks below, so the later save
		// compares against this snapshot.
		final DataStickerCreateResource oldDataStickerCreateResource = DBHelp.findFirst(StickerChooseStyleActivity.this, DataStickerCreateResource.class);
		if(isPull || oldDataStickerCreateResource == null){
			JSONObject obj = new JSONObject();
			try {
				obj.put("type", "watermark");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			PhoneClient.requestAllData(HttpRequest.HttpMethod.GET, "/mark/v2/list", obj, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						// If "timestamp" or "data" is missing, the JSONException is thrown before
						// mStickerList is cleared, so the list and the stored copy stay as they
						// were.
						long timestamp = jsonObject.getLong("timestamp");
						String data = jsonObject.getString("data");
						
						Gson gson = new Gson();
						
						JSONArray array = new JSONArray(data);
						mStickerList.clear();
						for (int i = 0; i < array.length(); i++) {
							StickerResourceV2 stickerResourceV2 = gson.fromJson(array.getJSONObject(i).toString(), StickerResourceV2.class);
							StickerContent stickerContent = stickerResourceV2.content;
							ArrayList<StickerContent.Contacts> words = stickerContent.words;
							// Words are placed ahead of contacts: contacts [c1, c2] with words
							// [w1] become [w1, c1, c2].
							if(words != null && words.size() > 0){
								stickerContent.contacts.addAll(0, words);
							}
							mStickerList.add(stickerResourceV2);
						}
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						
						DataStickerCreateResource newDataStickerCreateResource = new DataStickerCreateResource();
						newDataStickerCreateResource.timestamp = timestamp;
						newDataStickerCreateResource.data_gson = data;
						
						// Writes only when the new timestamp is larger or nothing was stored; for
						// example, a stored 100 with a received 90 or 100 leaves the record
						// untouched.
						if(oldDataStickerCreateResource != null && oldDataStickerCreateResource.timestamp < newDataStickerCreateResource.timestamp){
							oldDataStickerCreateResource.timestamp = newDataStickerCreateResource.timestamp;
							oldDataStickerCreateResource.data_gson = newDataStickerCreateResource.data_gson;
							DBHelp.saveOrUpdate(StickerChooseStyleActivity.this, oldDataStickerCreateResource);
						}else if(oldDataStickerCreateResource == null){
							DBHelp.save(StickerChooseStyleActivity.this, newDataStickerCreateResource);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs after JSON errors too, so the pull indicator always stops once a
					// response arrives.
					stopRefresh();
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// On network failure this falls back to the stored copy; parseData returns at
					// once when there is none, leaving the grid unchanged.
					parseData(oldDataStickerCreateResource);
					stopRefresh();
				}
			});
		}else if(mStickerList.size() > 0){
			if(mAdapter != null){
				mAdapter.notifyDataSetChanged();
			}
		}else{
			// Parses off the main thread; parseData posts its result back through runOnUiThread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					parseData(oldDataStickerCreateResource);
				}
			}).start();
		}
	}
	
	private void parseData(DataStickerCreateResource oldDataStickerCreateResource){
		if (oldDataStickerCreateResource == null) {
			return;
		}
		Gson gson = new Gson();
		// Entries are collected in a separate list and copied into mStickerList only on the UI
		// thread, so the adapter's list is never changed from the background thread.
		final ArrayList<StickerResourceV2> parsedList = new ArrayList<StickerResourceV2>();
		try {
			JSONArray array = new JSONArray(oldDataStickerCreateResource.data_gson);
			for (int i = 0; i < array.length(); i++) {
				StickerResourceV2 stickerResourceV2 = gson.fromJson(array.getJSONObject(i).toString(), StickerResourceV2.class);
				// words go ahead of the contacts, as on the network path
				if (stickerResourceV2.content.words != null && stickerResourceV2.content.words.size() > 0) {
					stickerResourceV2.content.contacts.addAll(0, stickerResourceV2.content.words);
				}
				parsedList.add(stickerResourceV2);
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mStickerList.clear();
					mStickerList.addAll(parsedList);
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 停止刷新
	*/
	protected void stopRefresh() {
		// Waits 300 ms, then completes the refresh only if the view is still refreshing, so a call
		// with no pull in progress does nothing.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}
			}
		}, 300);
	}
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		// Request code 4097 goes to the open login dialog; other results need non-null data and
		// RESULT_OK (-1). The editor's result is returned as -1 and the picker's as 10, so the
		// caller can tell them apart.
		if(MarkBuyRecord.mNewLoginDialog != null && arg0 == 4097){
			MarkBuyRecord.mNewLoginDialog.setActivityResult(arg0, arg1, arg2);
		}else if(arg2 != null){
			if(arg0 == 9161 && arg1 == -1){
				this.setResult(-1, arg2);
				finish();
			}else if(arg0 == 9162 && arg1 == -1){
				this.setResult(10, arg2);
				finish();
			}
		}
	}
	
	
}
