/*
 * Presents a store of tag groups in a pull-to-refresh list, with an auto-scrolling banner of
 * recommended tags in the list header, and returns a chosen tag to the calling activity as its
 * result. The first load starts from a layout callback and runs initData, which resets paging and
 * sends two requests: page 1 of the group list and the recommended list. After that, a pull from
 * the end appends further pages through requsetMoreData. Tapping a banner page, or a grid item
 * once MarkBuyRecord.markBuy succeeds, leads to getTagDetails, which fetches the tag's details and
 * passes its five image URLs through downLoadBitmap; backToEditActivity counts finished images in
 * a shared list and, at five, sets the result and finishes. Package groups use a separate row
 * layout whose button opens a buy dialog.
 */
package com.evrinia.daydaytobusiness.context;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.MarkBuyRecord;
import com.evrinia.daydaytobusiness.MarkBuyRecord.MarkBuyListen;
import com.evrinia.daydaytobusiness.MarkBuyRecord.MarkCatBuyListener;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.adapter.BaseAdapterHelper;
import com.evrinia.daydaytobusiness.adapter.MultiItemTypeSupport;
import com.evrinia.daydaytobusiness.adapter.QuickAdapter;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.CloundTagResource;
import com.evrinia.daydaytobusiness.modle.Resource;
import com.evrinia.daydaytobusiness.modle.TagGroupResource;
import com.evrinia.daydaytobusiness.modle.TagGroupResourceList;
import com.evrinia.daydaytobusiness.modle.TagResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource.onDataImageSaveListener;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.util.ImageLoaderUtils;
import com.evrinia.daydaytobusiness.util.Toastor;
import com.evrinia.daydaytobusiness.view.HalfRoundedDrawable;
import com.evrinia.daydaytobusiness.view.LoadingDialog;
import com.evrinia.daydaytobusiness.view.NoScrollGridView;
import com.evrinia.daydaytobusiness.widget.banner.AutoScrollViewPager;
import com.evrinia.daydaytobusiness.widget.banner.CirclePageIndicator;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class TagStoreActivity extends BaseActivity {

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private PagerAdapter mPageAdpter;
	/**
	 * Backing list for the group adapter; initData clears it and each successful page response
	 * appends to it, so it holds every page loaded so far in request order.
	 */
	private ArrayList<TagGroupResource> mTagGroupList = new ArrayList<TagGroupResource>();
	/**
	 * Recommended tags shown as banner pages; each change to it here is followed by
	 * mPageAdpter.notifyDataSetChanged so the pager's count stays in step with its size.
	 */
	private List<TagResource> mTagRecommendList = new ArrayList<TagResource>();
	private QuickAdapter<TagGroupResource> mGroupAdapter;
	/**
	 * Shared by getTagDetails and the image download callbacks: created and shown for each detail
	 * request, and dismissed on the fifth finished image or on a failure path that finds it
	 * showing.
	 */
	private LoadingDialog mLoadingDialog;
	private AutoScrollViewPager adv_image;
	/**
	 * Number of the last group page appended; initData resets it to 1, and requsetMoreData asks
	 * for page_num + 1 and raises it only when that page has items.
	 */
	private int page_num = 1;
	/**
	 * Groups requested per page, sent as a string by both paging requests.
	 */
	private int PAGE_SIZE = 4;
	private final String TAG = TagStoreActivity.class.getSimpleName();
	private ArrayList<String> mAdvStrList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_store);
		initTitle();
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.ptr_listview);
		// Only pull-from-start is allowed until the first group load succeeds and switches the
		// mode to BOTH, so a bottom pull cannot ask for page 2 before page 1 exists.
		mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// One listener serves both ends, so the current mode separates a top pull (full
				// reload from page 1) from a bottom pull (next page).
				Mode mode = refreshView.getCurrentMode();
				if (mode == Mode.PULL_FROM_START) {// 顶部刷新
					initData();
				} else if (mode == Mode.PULL_FROM_END) {// 底部刷新
					requsetMoreData();
				}
			}
		});
		mListView = mPullToRefreshListView.getRefreshableView();
		// Universal Image Loader's PauseOnScrollListener pauses image loading while the list
		// scrolls or flings.
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
		mListView
				.addOnLayoutChangeListener(new OnLayoutChangeListener() {

					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						// Waits for a layout pass whose bottom edge did not move, then detaches
						// itself so the automatic refresh starts only once. setRefreshing(true)
						// shows the indicator in PULL_FROM_START mode, and initData makes the
						// first load.
						if (oldBottom == bottom) {
							mListView
									.removeOnLayoutChangeListener(this);
							mPullToRefreshListView.setRefreshing(true);
							initData();
						}
					}
				});
		// The banner header is inflated without a parent and added as a list header, so it scrolls
		// with the list above every group row.
		View headView = LayoutInflater.from(this).inflate(
				R.layout.fragment_tagstore_header, null);
		adv_image = (AutoScrollViewPager) headView
				.findViewById(R.id.adv_image);
		CirclePageIndicator adv_circlePageIndicator = (CirclePageIndicator) headView
				.findViewById(R.id.adv_circlePageIndicator);
		mListView.addHeaderView(headView);

		// Each page is a fresh view built from mTagRecommendList at its position; since
		// instantiateItem returns the view itself, isViewFromObject compares by identity and
		// destroyItem removes that same view.
		mPageAdpter = new PagerAdapter() {

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				
				View view = LayoutInflater.from(TagStoreActivity.this).inflate(R.layout.pageitem_tag_banner, null);
				ImageView imgBanner = (ImageView) view.findViewById(R.id.imgBanner);
				ImageView coin = (ImageView) view.findViewById(R.id.imgCoin);
				final TagResource tagResource = mTagRecommendList.get(position);
				ImageLoaderUtils.displayImage(tagResource.getThumb(),imgBanner);
				// The coin shows only when the tag has positive credit and its mark_id is not in
				// CacheData.mMarkBuyRecordList; INVISIBLE keeps the page layout the same size
				// either way.
				if (tagResource.credit > 0
						&& !CacheData.mMarkBuyRecordList
								.contains(tagResource.mark_id)) {
					coin.setVisibility(View.VISIBLE);
				} else {
					coin.setVisibility(View.INVISIBLE);
				}
				imgBanner.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Banner taps go straight to the detail fetch, without the
						// MarkBuyRecord.markBuy step that grid items take.
						getTagDetails(tagResource);
					}
				});
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return mTagRecommendList != null ? mTagRecommendList.size() : 0;
			}
		};
		// Sets the adapter, then starts automatic scrolling with an interval of 5000 and cycling
		// on; the indicator is bound to the same pager so it follows its page changes.
		adv_image.setAdapter(mPageAdpter);
		adv_image.setInterval(5000);
		adv_image.startAutoScroll();
		adv_image.setCycle(true);
		adv_circlePageIndicator.setViewPager(adv_image);
		
		// Two row types: package groups (is_package true) use the package sale layout as type 0
		// and the rest use the paster store grid layout as type 1; getViewTypeCount returns 2 to
		// match, so ListView recycling keeps the two layouts apart.
		MultiItemTypeSupport<TagGroupResource> multiItemTypeSupport = new MultiItemTypeSupport<TagGroupResource>() {
			@Override
			public int getLayoutId(int position, TagGroupResource t) {
				return t.is_package() ? R.layout.listitem_package_sale
						: R.layout.listitem_paster_store;
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int postion, TagGroupResource t) {
				return t.is_package() ? 0 : 1;
			}
		};

		mGroupAdapter = new QuickAdapter<TagGroupResource>(this,
				mTagGroupList, multiItemTypeSupport) {

			@Override
			protected void convert(BaseAdapterHelper helper,
					TagGroupResource item) {
				// The binder is picked from the layout id the helper was built with, so a package
				// layout is never filled by the grid binder.
				switch (helper.layoutId) {
				case R.layout.listitem_package_sale:
					setPackageCat(helper, item);
					break;
				case R.layout.listitem_paster_store:
					setDefaultCat(helper, item);
					break;
				}
			}
		};

		mListView.setAdapter(mGroupAdapter);
	}

	/**
	 * Styles the action bar: black background, hidden divider, a close icon that finishes without
	 * setting a result, and a white title.
	 */
	private void initTitle() {
		View rl_actionbar = findViewById(R.id.rl_actionbar);
		rl_actionbar.setBackgroundColor(getResources().getColor(R.color.black));
		ImageView img_title_left = (ImageView) findViewById(R.id.img_title_left);
		View actionbar_divideline =  findViewById(R.id.actionbar_divideline);
		actionbar_divideline.setVisibility(View.GONE);
		img_title_left.setImageResource(R.drawable.icon_close_transprent);
		img_title_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText("选择样式");
		tv_title_name.setTextColor(Color.WHITE);
	}

	/**
	 * 请求页面基础数据
	 */
	private void initData() {
		// Clearing the list and resetting page_num restarts paging; the adapter is refilled only
		// when page 1 arrives.
		mTagGroupList.clear();
		page_num = 1;
		final Gson gson = new Gson();
		try {
			JSONObject json = new JSONObject();
			json.put("cat_type", "tag");
			json.put("page_num", "1");
			json.put("page_size", PAGE_SIZE + "");
			PhoneClient.requestAllData(HttpMethod.GET,
					"/mark/cat/group/list", json,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// On success, page 1 is appended and the adapter refilled; during a
							// refresh, this also ends the indicator and turns on Mode.BOTH, which
							// enables the bottom pull.
							TagGroupResourceList newList = gson.fromJson(
									responseInfo.result, TagGroupResourceList.class);
							mTagGroupList.addAll(newList.data);
							mGroupAdapter.replaceAll(mTagGroupList);
							if (mPullToRefreshListView.isRefreshing()) {
								mPullToRefreshListView.onRefreshComplete();
								mPullToRefreshListView.setMode(Mode.BOTH);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							showLoadFailure();
						}
					});
		} catch (Exception e) {
			showLoadFailure();
			e.printStackTrace();
		}
		// The banner is emptied and notified before its request, so the pager shows zero pages
		// until the recommended list arrives instead of indexing stale entries.
		mTagRecommendList.clear();
		mPageAdpter.notifyDataSetChanged();
		try {
			JSONObject json = new JSONObject();
			json.put("type", "tag");
			// Asks for 10 recommended tags; each element of the data array is parsed on its own
			// into a TagResource and appended in order. A malformed reply is only logged and a
			// network failure is ignored, which leaves the banner empty.
			json.put("page_size", "10");
			json.put("list_type", "recommend");
			PhoneClient.requestAllData(HttpMethod.GET,
					"/mark/v2/list", json,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObject = new JSONObject(
										responseInfo.result);
								JSONArray jsonArray = jsonObject
										.getJSONArray("data");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject json = jsonArray.getJSONObject(i);
									TagResource tagResource = gson.fromJson(json.toString(),TagResource.class);
									mTagRecommendList.add(tagResource);
								}
								mPageAdpter.notifyDataSetChanged();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
						}
					});
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the next group page. Example: after initData page_num is 1, so this asks for "2"; a
	 * non-empty reply appends its groups and sets page_num to 2, so the next pull asks for "3". An
	 * empty reply leaves page_num unchanged and gives the bottom loading layout the end-of-list
	 * labels with a transparent drawable, so later pulls send the same page request again.
	 */
	private void requsetMoreData() {
		try {
			final Gson gson = new Gson();
			JSONObject json = new JSONObject();
			json.put("cat_type", "tag");
			json.put("page_num", (page_num + 1) + "");
			json.put("page_size", PAGE_SIZE + "");
			PhoneClient.requestAllData(HttpMethod.GET,
					"/mark/cat/group/list", json,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								TagGroupResourceList newList = gson.fromJson(
										responseInfo.result, TagGroupResourceList.class);
								if (newList.data.size() != 0) {
									mTagGroupList.addAll(newList.data);
									mGroupAdapter.replaceAll(mTagGroupList);
									page_num++;
								} else {
									ILoadingLayout loadingLayoutProxy = mPullToRefreshListView
											.getLoadingLayoutProxy(false, true);
									loadingLayoutProxy.setPullLabel("已加载全部");
									loadingLayoutProxy.setRefreshingLabel("已加载全部");
									loadingLayoutProxy.setReleaseLabel("已加载全部");
									loadingLayoutProxy
											.setLoadingDrawable(new ColorDrawable(
													Color.TRANSPARENT));
								}
								// The bottom indicator ends whether or not the page had items; a
								// parse error goes to showLoadFailure, which ends it too.
								if (mPullToRefreshListView.isRefreshing()) {
									mPullToRefreshListView.onRefreshComplete();
								}
							} catch (Exception e) {
								showLoadFailure();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							showLoadFailure();
						}
					});
		} catch (Exception e) {
			showLoadFailure();
			e.printStackTrace();
		}
	}

	/**
	 * Shared failure path: stops any running pull indicator so the list does not stay in
	 * refreshing state, then shows a single network-error toast.
	 */
	private void showLoadFailure() {
		if (mPullToRefreshListView.isRefreshing()) {
			mPullToRefreshListView.onRefreshComplete();
		}
		Toastor.showSingletonToast(getApplicationContext(), "网络有点不给力");
	}

	/**
	 * Fetches one tag's details and caches its images before returning it; a null res does nothing
	 * and shows no dialog.
	 */
	private void getTagDetails(final TagResource res){
		if (res != null) {
			mLoadingDialog = new LoadingDialog(this, "");
			mLoadingDialog.show();
			PhoneClient.GetMarkDetails(res.mark_id,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(final ResponseInfo<String> responseInfo) {
							try {
								// The reply's data object holds content, a JSON string that Gson
								// parses a second time, and mark_id, which is copied onto the
								// parsed object.
								JSONObject dataJson = new JSONObject(
										responseInfo.result)
										.getJSONObject("data");
								String content = dataJson.getString("content");
								int mark_id = dataJson.getInt("mark_id");
								Gson gson = new Gson();
								// Without login info, content becomes a plain TagResource;
								// otherwise it becomes a CloundTagResource. Both are passed to
								// downLoadBitmap as TagResource, so the latter is a subclass.
								if (HlgApplication.mLoginInfo == null) {
									final TagResource tagResource;
									tagResource = gson.fromJson(
											content,
											TagResource.class);
									tagResource.mark_id = mark_id;
									// Both branches take the same five URLs in this order, and
									// each goes through downLoadBitmap with one shared
									// hasUpLoadList that counts finished images.
									ArrayList<String> imgUrlList = new ArrayList<String>();
									imgUrlList.add(tagResource.effect);
									imgUrlList.add(tagResource.image_left);
									imgUrlList.add(tagResource.image_left_highlighted);
									imgUrlList.add(tagResource.image_right);
									imgUrlList.add(tagResource.image_right_highlighted);
									ArrayList<String> hasUpLoadList = new ArrayList<String>();
									for (int i = 0; i < imgUrlList.size(); i++) {
										downLoadBitmap(tagResource,hasUpLoadList,imgUrlList.get(i));
									}
								} else {
									final CloundTagResource tagResource;
									tagResource = gson.fromJson(
											content,
											CloundTagResource.class);
									tagResource.mark_id = mark_id;
									ArrayList<String> imgUrlList = new ArrayList<String>();
									imgUrlList.add(tagResource.effect);
									imgUrlList.add(tagResource.image_left);
									imgUrlList.add(tagResource.image_left_highlighted);
									imgUrlList.add(tagResource.image_right);
									imgUrlList.add(tagResource.image_right_highlighted);
									ArrayList<String> hasUpLoadList = new ArrayList<String>();
									for (int i = 0; i < imgUrlList.size(); i++) {
										downLoadBitmap(tagResource,hasUpLoadList,imgUrlList.get(i));
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
								// A parse failure only dismisses the loading dialog; no result is
								// set and the activity stays open.
								if (mLoadingDialog != null
										&& mLoadingDialog.isShowing()) {
									mLoadingDialog.dismiss();
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// The error toast appears only if the loading dialog was still
							// showing.
							if (mLoadingDialog != null
									&& mLoadingDialog.isShowing()) {
								mLoadingDialog.dismiss();
								Toastor.showSingletonToast(getApplicationContext(),
										"网络有点不给力");
							}
						}
					});
	}
	}
	
	/**
	 * Makes one image available locally, then reports it through backToEditActivity. A URL already
	 * found by DBHelp.findImageResource counts at once; otherwise ImageLoader loads it,
	 * DataImageResource.getInstance wraps it, and it counts only after onSaveSuccess.
	 */
	private void downLoadBitmap(final TagResource res,final ArrayList<String> hasUpLoadList,final String imgUrl){
		DataImageResource dataImageResource = DBHelp.findImageResource(this, imgUrl);
		if (dataImageResource == null) {
			ImageLoader.getInstance().loadImage(
					imgUrl,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								DataImageResource instance = DataImageResource
										.getInstance(
												imgUrl,
												loadedImage);
								instance.save(TagStoreActivity.this,
										new onDataImageSaveListener() {

											@Override
											public void onSaveSuccess(
													File file) {
												backToEditActivity(res,hasUpLoadList,imgUrl);
											}

											@Override
											public void onSaveFailure() {
												// A save failure dismisses the shared dialog and
												// posts its toast through runOnUiThread, so the
												// toast shows on the UI thread whichever thread
												// delivers this callback.
												if (mLoadingDialog != null
														&& mLoadingDialog
																.isShowing()) {
													mLoadingDialog.dismiss();
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															Toastor.showSingletonToast(getApplicationContext(),
																	"素材资源缓存失败");
														}
													});
												}
											}
										});
							}
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							// A load failure dismisses the dialog; this image is never added to
							// hasUpLoadList, so the count for this request does not reach five.
							if (mLoadingDialog != null
									&& mLoadingDialog.isShowing()) {
								mLoadingDialog.dismiss();
								Toastor.showSingletonToast(getApplicationContext(),
										"网络有点不给力");
							}
						}
					});
		} else {
			backToEditActivity(res,hasUpLoadList,imgUrl);
		}
	}
	
	/**
	 * Records one finished image; the check is == 5, so the result is set exactly when the fifth
	 * of getTagDetails's five URLs completes. Duplicate URLs still count separately, because each
	 * call adds an entry. Example: cached effect and left images count at once (size 2), and the
	 * other three count as their saves succeed, the last making size 5.
	 */
	private void backToEditActivity(TagResource res,ArrayList<String> hasUpLoadList,String imgUrl){
		hasUpLoadList.add(imgUrl);
		if (5 == hasUpLoadList.size()) {
			if (mLoadingDialog != null
					&& mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			// The intent only carries data: it goes to setResult with RESULT_OK and the activity
			// finishes, returning the resource under "tag_resource". putExtra needs res to be
			// Serializable or Parcelable.
			Intent intent = new Intent(TagStoreActivity.this,
					BatchEditActivity.class);
			intent.putExtra("tag_resource", res);
			setResult(RESULT_OK,intent);
			finish();
		}
	}

	/**
	 * Binds one grid cell: the coin follows the same credit and purchase-record rule as the
	 * banner, and the thumbnail loads with 2dp rounded corners, RGB_565, in-memory caching and
	 * EXACTLY scaling; the options are rebuilt on every call.
	 */
	private void setItemBitmap(BaseAdapterHelper helper, TagResource item) {
		if (item.credit > 0
				&& !CacheData.mMarkBuyRecordList.contains(item.mark_id)) {
			helper.setVisible(R.id.coin, true);
		} else {
			helper.setVisible(R.id.coin, false);
		}
		ImageView imgMark = (ImageView) helper.getView(R.id.img_mark);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(
						getApplicationContext(), 2))).build();
		ImageLoader.getInstance().displayImage(item.getThumb(), imgMark,
				options);
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		if (MarkBuyRecord.mNewLoginDialog != null
				&& arg0 == 4097) {
			MarkBuyRecord.mNewLoginDialog.setActivityResult(arg0, arg1, arg2);
		}
	}

	/**
	 * Binds an ordinary group row: the title, plus a new grid adapter over the group's tag list on
	 * every bind.
	 */
	private void setDefaultCat(final BaseAdapterHelper helper,
			TagGroupResource item) {
		helper.setText(R.id.tv_title, item.getCat_name());
		GridView gv_paster = (GridView) helper.getView(R.id.gridView1);
		final QuickAdapter<TagResource> gridAdapter = new QuickAdapter<TagResource>(
				this, R.layout.griditem_mark_store, item.getList()) {
			@Override
			protected void convert(BaseAdapterHelper helper, TagResource item) {
				setItemBitmap(helper, item);
			}
		};
		gv_paster.setAdapter(gridAdapter);
		gv_paster.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The group is read from mGroupAdapter at click time, using the helper's current
				// position rather than the bound item, because row views and helpers are reused
				// while scrolling; the size check rejects a position past the group's list.
				TagGroupResource tagGroupResource = mGroupAdapter.getItem(helper.getPosition());
				if (tagGroupResource.getList() != null
						&& position < tagGroupResource.getList().size()) {
					TagResource tagResource = tagGroupResource.getList().get(
							position);
					// MarkBuyRecord.markBuy runs first. Either outcome redraws the grid cells,
					// which re-read CacheData.mMarkBuyRecordList for the coin, and only success
					// goes on to getTagDetails with the returned resource cast to TagResource.
					MarkBuyRecord.markBuy(TagStoreActivity.this,
							tagResource, new MarkBuyListen() {

								@Override
								public void requestSuccess(Resource res) {
									gridAdapter
											.notifyDataSetChanged();
									getTagDetails((TagResource)res);
								}

								@Override
								public void requestFailure() {
									gridAdapter
											.notifyDataSetChanged();
								}
							});
				}
			}
		});
	}

	private void setPackageCat(BaseAdapterHelper helper, final TagGroupResource item) {
		// 大图预览
		final ImageView imgPreview = (ImageView) helper
				.getView(R.id.imgPreview);
		// The preview view is tagged with the requested URL and cleared, and the load callback
		// draws only if its URI still equals the tag; a recycled row rebound to another group
		// ignores the late bitmap.
		imgPreview.setTag(R.id.imgPreview, item.getList_preview());
		imgPreview.setImageDrawable(null);
		ImageLoader.getInstance().loadImage(item.getList_preview(),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (imageUri == null
								|| !imageUri.equals(imgPreview.getTag(R.id.imgPreview))) {
							return;
						}
						int cornerRadius = DisplayUtil.dip2px(
								getApplicationContext(), 2);
						imgPreview.setImageDrawable(new HalfRoundedDrawable(
								loadedImage, cornerRadius, 0));
					}
				});
		helper.setText(R.id.tvCatName, item.getCat_name());
		helper.setText(R.id.tvSummary, item.getList_summary());
		// The count label is the size of the group's tag list followed by a fixed suffix.
		helper.setText(R.id.tvSize, item.getList().size() + "枚入");
		{
			helper.setOnClickListener(R.id.btnGet, new OnClickListener() {

				@Override
				public void onClick(View v) {
					showBuyDialog(item);
				}
			});
		}
	}

	/**
	 * Builds a separate dialog for one package, with its preview, summary, tag count, a grid of
	 * its tags and a buy button.
	 */
	private void showBuyDialog(final TagGroupResource item) {
		final Dialog dialog = new Dialog(this,
				R.style.Translucent_NoTitle);
		final View dialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_package_sale, null);
		NoScrollGridView gridView = (NoScrollGridView) dialogView
				.findViewById(R.id.gridView1);
		// 大图预览
		final ImageView imgPreview = (ImageView) dialogView
				.findViewById(R.id.imgPreview);
		TextView tvSummary = (TextView) dialogView.findViewById(R.id.tvSummary);
		TextView tvPackageSize = (TextView) dialogView
				.findViewById(R.id.tvPackageSize);
		Button btnGet = (Button) dialogView.findViewById(R.id.btnGet);
		dialogView.findViewById(R.id.imgClose).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});

		// 请求预览大图
		ImageLoader.getInstance().loadImage(item.getPreview(),
				new SimpleImageLoadingListener() {
					// No URL check is needed here, because this image view belongs only to this
					// dialog.
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						int cornerRadius = DisplayUtil.dip2px(
								getApplicationContext(), 2);
						imgPreview.setImageDrawable(new HalfRoundedDrawable(
								loadedImage, cornerRadius, 0));
					}
				});

		// 套餐简介
		String replace = item.getSummary().replace("\\n", "\n");
		// Literal backslash-n pairs in the summary were turned into real line breaks just above.
		tvSummary.setText(replace + "");
		// 套餐包个数
		tvPackageSize.setText(item.getList().size() + "枚入");

		// 购买
		btnGet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the purchase starts, so the outcome is shown only by
				// toast. On success, is_package is cleared and the list notified, so getLayoutId
				// picks the grid layout and the row redraws as an ordinary group.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// 批量购买
				MarkBuyRecord.markCatBuy(TagStoreActivity.this,
						item.getCat_id(), new MarkCatBuyListener() {
							@Override
							public void onBuySuccess() {
								Toastor.showSingletonToast(
										getApplicationContext(), "获取成功");
								item.setIs_package(false);
								mGroupAdapter.notifyDataSetChanged();
							}

							@Override
							public void onBuyFailure() {
								Toastor.showSingletonToast(
										getApplicationContext(), "获取失败");
							}
						});

			}
		});

		// Each cell is made square at a third of the width left after subtracting the x30
		// dimension, using the dialog view's width once laid out and the screen width before that.
		// Example: a 1080 px screen with x30 at 30 px gives (1080 - 30) / 3 = 350 px per side.
		QuickAdapter<TagResource> gridAdapter = new QuickAdapter<TagResource>(
				this, R.layout.griditem_mark_store, item.getList()) {
			@Override
			protected void convert(BaseAdapterHelper helper, TagResource item) {
				RelativeLayout rlItem = (RelativeLayout) helper
						.getView(R.id.item);
				int screenWidth = dialogView.getWidth() > 0 ? dialogView.getWidth()
						: getResources().getDisplayMetrics().widthPixels;
				int width = (screenWidth - getResources()
						.getDimensionPixelSize(R.dimen.x30)) / 3;
				LayoutParams lp = rlItem.getLayoutParams();
				lp.width = width;
				lp.height = width;
				rlItem.setLayoutParams(lp);
				setItemBitmap(helper, item);
			}
		};

		gridView.setAdapter(gridAdapter);

		dialog.setContentView(dialogView);
		dialog.show();

	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
}
