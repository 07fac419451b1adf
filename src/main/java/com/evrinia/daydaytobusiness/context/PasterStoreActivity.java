/*
 * Lists sticker groups in a pull-to-refresh list, each row holding a grid of stickers, and returns
 * the sticker the user picks to the calling activity. requestData fetches the groups and replaces
 * mPasterGroupList; the first load starts from a layout listener, later ones by pulling. Tapping a
 * sticker goes through MarkBuyRecord.markBuy, then getPasterDetails fetches its content.
 * savePasterImgRes then makes sure the detail image is stored locally before setResult and finish.
 * Load and download failures show a toast and leave the activity open.
 */
package com.evrinia.daydaytobusiness.context;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.MarkBuyRecord;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.adapter.BaseAdapterHelper;
import com.evrinia.daydaytobusiness.adapter.QuickAdapter;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.CloundPasterResource;
import com.evrinia.daydaytobusiness.modle.PasterGroupResource;
import com.evrinia.daydaytobusiness.modle.PasterGroupResourceList;
import com.evrinia.daydaytobusiness.modle.PasterResource;
import com.evrinia.daydaytobusiness.modle.Resource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.util.Toastor;
import com.evrinia.daydaytobusiness.view.LoadingDialog;
import com.evrinia.daydaytobusiness.widget.banner.AutoScrollViewPager;
import com.evrinia.daydaytobusiness.widget.banner.ImagePagerAdapter;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class PasterStoreActivity extends BaseActivity {

	private ListView mListView;
	private ArrayList<PasterGroupResource> mPasterGroupList = new ArrayList<PasterGroupResource>();
	private ArrayList<String> mAdvStrList = new ArrayList<String>();
	private LoadingDialog loadingDialog;
	private ImagePagerAdapter pageAdpter;
	private AutoScrollViewPager adv_image;

	private QuickAdapter<PasterGroupResource> mGroupAdapter;
	private PullToRefreshListView mPullToRefreshListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paster_store);
		initTitle();
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.ptr_listview);
		// Mode.BOTH lets both pulling down and pulling up trigger onRefresh, and both simply
		// reload the whole list.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 请求数据
				requestData();
			}
		});

		mListView = mPullToRefreshListView.getRefreshableView();
		// Pauses image loading while the list is scrolled and while it is flung.
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		// Waits for a layout pass whose bottom is unchanged, then removes itself so it fires once.
		// setRefreshing shows the refresh indicator, and requestData makes the first load.
		mListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (oldBottom == bottom) {
					mListView.removeOnLayoutChangeListener(this);
					mPullToRefreshListView.setRefreshing(true);
					requestData();
				}
			}
		});
		
		// Each row shows its group's name and binds a new grid adapter over that group's sticker
		// list.
		mGroupAdapter = new QuickAdapter<PasterGroupResource>(PasterStoreActivity.this, R.layout.listitem_paster_store, mPasterGroupList) {
			@Override
			protected void convert(final BaseAdapterHelper helper, PasterGroupResource item) {
				helper.setText(R.id.tv_title, item.getCat_name());
				GridView gv_paster = helper.getView(R.id.gridView1);
				final QuickAdapter<PasterResource> gridAdapter = new QuickAdapter<PasterResource>(PasterStoreActivity.this, R.layout.griditem_mark_store, item.getList()) {
					@Override
					protected void convert(BaseAdapterHelper helper, PasterResource item) {
						helper.setBackgroundRes(R.id.item, R.drawable.btn_00666666_gray);
						setPasterBitmap(helper, item);
					}
				};
				
				gv_paster.setAdapter(gridAdapter);
				gv_paster.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						// The group is looked up by the row's current position at tap time; the
						// guard ignores taps when the group has no list or the position is past
						// its end.
						PasterGroupResource pasterGroupResource = mPasterGroupList.get(helper.getPosition());
						if(pasterGroupResource.getList() == null || position >= pasterGroupResource.getList().size()){
							return ;
						}
						final PasterResource pasterResource = pasterGroupResource.getList().get(position);
						// Only markBuy's success callback goes on to fetch details; both callbacks
						// redraw the grid so the coin badges from setPasterBitmap are recomputed.
						MarkBuyRecord.markBuy(PasterStoreActivity.this, pasterResource, new MarkBuyRecord.MarkBuyListen(){
							@Override
							public void requestSuccess(Resource res) {
								gridAdapter.notifyDataSetChanged();
								getPasterDetails(view, (PasterResource)res);
							}
							@Override
							public void requestFailure() {
								gridAdapter.notifyDataSetChanged();
							}
						});
						
					}
				});
			}
		};
		
		mListView.setAdapter(mGroupAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initTitle() {
		View rl_actionbar = findViewById(R.id.rl_actionbar);
		// Styles the shared action bar: black background, a close icon that finishes the activity,
		// a hidden divider and a white title.
		rl_actionbar.setBackgroundColor(getResources().getColor(R.color.black));
		ImageView img_title_left = (ImageView)findViewById(R.id.img_title_left);
		findViewById(R.id.actionbar_divideline).setVisibility(View.GONE);
		img_title_left.setImageResource(R.drawable.icon_close_transprent);
   	 	img_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
   	 	TextView tv_title_name = (TextView)findViewById(R.id.tv_title_name);
   	 	tv_title_name.setText("选择样式");
   	 	tv_title_name.setTextColor(Color.WHITE);
	}
	
	@SuppressWarnings("unchecked")
	private void requestData() {
		try {
			final Gson gson = new Gson();
			JSONObject json = new JSONObject();
			json.put("cat_type", "sticker");
			RequestCallBack requestCallBack = new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					PasterGroupResourceList newList;
					try {
						newList = gson.fromJson(responseInfo.result, PasterGroupResourceList.class);
					} catch (JsonParseException e) {
						e.printStackTrace();
						showLoadFailure();
						return;
					}
					// Gson returns null for an empty body, and a reply without "data" leaves
					// newList.data null; both are shown as load failures and the previous list
					// stays.
					if (newList == null || newList.data == null) {
						showLoadFailure();
						return;
					}
					// Cleared when each reply arrives so it replaces the list instead of appending to it.
					mPasterGroupList.clear();
					mPasterGroupList.addAll(newList.data);
					mGroupAdapter.replaceAll(mPasterGroupList);
					// Closes the indicator for both pull refreshes and the first load, which the
					// layout listener also set refreshing.
					if(mPullToRefreshListView.isRefreshing()) {
						mPullToRefreshListView.onRefreshComplete();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					showLoadFailure();
				}
				
			};

			PhoneClient.requestAllData(HttpRequest.HttpMethod.GET, "/mark/cat/group/list", json, requestCallBack);
		} catch(Exception e){
			e.printStackTrace();
			showLoadFailure();
		}
	}

	/**
	 * Ends the refresh indicator if it is showing, then shows the shared network-failure toast.
	 */
	private void showLoadFailure() {
		if(mPullToRefreshListView.isRefreshing()) {
			mPullToRefreshListView.onRefreshComplete();
		} Toastor.showSingletonToast(getApplicationContext(), "网络有点不给力");
	}

	/**
	 * Reads data.content from the reply and maps it with Gson, as CloundPasterResource when a user
	 * is logged in and as PasterResource otherwise; mark_id is copied from the tapped sticker onto
	 * the parsed object before it is saved.
	 */
	private void getPasterDetails(final View view, final PasterResource pasterRes) {
		PhoneClient.GetMarkDetails(pasterRes.mark_id, new RequestCallBack<String>(){
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try{
					JSONObject obj = new JSONObject(responseInfo.result);
					JSONObject data = obj.getJSONObject("data");
					String content = data.getString("content");
					PasterResource paster = null;
					Gson gson = new Gson();
					if (HlgApplication.mLoginInfo == null) {
						paster = gson.fromJson(content, PasterResource.class);
						paster.mark_id = pasterRes.mark_id;
						savePasterImgRes(paster);
					} else {
						paster = gson.fromJson(content, CloundPasterResource.class);
						paster.mark_id = pasterRes.mark_id;
						savePasterImgRes(paster);
					}
				}catch(JSONException e){
					e.printStackTrace();
					Toastor.showSingletonToast(getApplicationContext(), "网络有点不给力");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toastor.showSingletonToast(getApplicationContext(), "网络有点不给力");
			}
        });
	}
	
	/**
	 * The detail image is first looked up by its URI through DBHelp. When found, the sticker is
	 * returned at once; otherwise it is downloaded with ImageLoader, written with
	 * DataImageResource, and returned only after the save succeeds. The caller reads it from the
	 * "paster_resource" extra.
	 */
	private void savePasterImgRes(final PasterResource paster) {
		Bitmap bitmap = DBHelp.findBitmapByUri(paster.getDetail());
		if(bitmap == null) {
			Toastor.showSingletonToast(getApplicationContext(), "开始下载素材...");
			ImageLoader.getInstance().loadImage(paster.getDetail(), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					DataImageResource res = DataImageResource.getInstance(paster.getDetail(), loadedImage);
					res.save(PasterStoreActivity.this, new DataImageResource.onDataImageSaveListener() {
						@Override
						public void onSaveSuccess(File file) {
							setResult(RESULT_OK, new Intent(PasterStoreActivity.this, BatchEditActivity.class).putExtra("paster_resource", paster));
							finish();
						}
						@Override
						public void onSaveFailure() {
							// The toast is posted through runOnUiThread so it reaches the main
							// thread whichever thread reports the failure.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toastor.showSingletonToast(getApplicationContext(), "贴图资源保存失败");
								}
							});
						}
					});
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// A failed download leaves the activity open so the sticker can be tapped
					// again.
					Toastor.showSingletonToast(getApplicationContext(), "网络有点不给力");
				}
			});
		} else { 
			setResult(RESULT_OK, new Intent(PasterStoreActivity.this, BatchEditActivity.class).putExtra("paster_resource", paster));
			finish();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setPasterBitmap(BaseAdapterHelper helper, PasterResource item) {
		// The coin badge appears only for a sticker with a positive credit whose mark_id is not in
		// CacheData.mMarkBuyRecordList, e.g. credit 5 not yet bought shows it, and credit 0 never
		// does.
		if(item.credit > 0 && !CacheData.mMarkBuyRecordList.contains(item.mark_id)) {
			helper.setVisible(R.id.coin, true);
		} else {
			helper.setVisible(R.id.coin, false);
		}
		
		ImageView imgMark = helper.getView(R.id.img_mark);
		DisplayImageOptions options;
		// Thumbnails are cached in memory, decoded as RGB_565 at two bytes per pixel instead of
		// the four of ARGB_8888, and scaled down to the target view size.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();
		ImageLoader.getInstance().displayImage(item.getThumb(), imgMark, options);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 4097 is handled, and only while MarkBuyRecord holds a login dialog;
		// other results are ignored.
		if(MarkBuyRecord.mNewLoginDialog != null && requestCode == 4097) {
			MarkBuyRecord.mNewLoginDialog.setActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
