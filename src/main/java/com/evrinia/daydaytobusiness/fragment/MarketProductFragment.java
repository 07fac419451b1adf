/*
 * Shows a paged grid of templates loaded from "/material/list" and filtered by style and color.
 * The three-argument constructor stores the function id, request type and image count in the
 * arguments, and onCreate reads them back. onCreateView sends the first request and builds the
 * grid once. Pulling up appends the next page, and setAttrs restarts from page 1 and replaces the
 * list. A result with request code 0 picks a template by position, loads its details if needed,
 * then either returns its material_id to the caller or opens AlbumActivity. The host must
 * implement OnMarketListener and be a MoreMarketActivity.
 */
package com.evrinia.daydaytobusiness.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.TemBuyRecord;
import com.evrinia.daydaytobusiness.adapter.MoreMarketAdapter;
import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.context.MoreMarketActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.modle.TemplateResource;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketProductFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<GridView> {

    @ViewInject(R.id.pull_refresh_grid)
    PullToRefreshGridView mPullRefreshGridView;
    /**
     * Shared with the adapter. Pages are appended to it, and it is cleared only by a filtered
     * load.
     */
    ArrayList<TemplateResource> dataList = new ArrayList<TemplateResource>();
    private MoreMarketAdapter mAdapter;
    private GridView mGridView;
    /**
     * Page most recently requested. Pull-up increments it and setAttrs resets it to 1.
     */
    int page_num = 1;
    int style = 0;
    int color = 0;
    View view;
    @ViewInject(R.id.ll_tem_empty)
    LinearLayout ll_tem_empty;
    private int currentRequestType = -1;// 默认值为 -1，不关注该字段
    private int requestImageCount = -1;// 默认值为 -1，不关注该字段
    private int funcId;

    /**
     * reqCount is stored as requestImageCount; -1 for it or for the type leaves that field out of
     * the request.
     */
    public MarketProductFragment(int funcId, int currentRequestType, int reqCount) {
        this.funcId = funcId;
        this.currentRequestType = currentRequestType;
        this.requestImageCount = reqCount;
        // Kept as arguments too, so a fragment the system recreates gets them back in onCreate.
        Bundle args = new Bundle();
        // The array order funcId, type, count must match the indices read in onCreate.
        args.putIntArray("request", new int[]{funcId, currentRequestType, reqCount});
        setArguments(args);
    }

    /**
     * Needed so the system can recreate the fragment; the arguments it saved are then read back in
     * onCreate.
     */
    public MarketProductFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the "request" arguments written by the three-argument constructor.
        int[] request = getArguments().getIntArray("request");
        funcId = request[0];
        currentRequestType = request[1];
        requestImageCount = request[2];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {// 初始化UI
            // The first page is requested before the views are injected. isFilter is true only if
            // setAttrs ran before the view existed; for example, style 2 and color 0 give true, so
            // the response replaces the list instead of appending to it.
            initData(style, color, 1, style != 0 || color != 0);
            view = inflater.inflate(R.layout.fragment_more_market,
                    container, false);
            ViewUtils.inject(this, view);
            mGridView = mPullRefreshGridView.getRefreshableView();
            mAdapter = new MoreMarketAdapter((MoreMarketActivity) getActivity(), dataList,funcId);
            mGridView.setAdapter(mAdapter);
            mPullRefreshGridView.setOnRefreshListener(this);
        } else {
            // On later calls the cached view is reused and is removed from the given container
            // before being returned.
            container.removeView(view);
        }
        return view;
    }

    /**
     * 请求网络
     */
    private void initData(int style, int color, int currentPage,
                          final boolean isFilter) {
        // Builds the request body. type and pic_num are sent only when they are not -1, and
        // page_size is fixed at 12.
        JSONObject obj = new JSONObject();
        try {
            if(currentRequestType != -1)
                obj.put("type", currentRequestType);
            if(requestImageCount != -1)
                obj.put("pic_num", requestImageCount);

            obj.put("func", funcId);
            obj.put("style", style);
            obj.put("color", color);
            obj.put("page_num", currentPage);
            obj.put("page_size", 12);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PhoneClient.getRequest("/material/list", obj, new PhoneClient.DataCallBack() {
            @Override
            public void onSuccess(String responseResult) {
                Gson gson = new Gson();
                try {
                    JSONArray jsonArray = new JSONArray(responseResult);
                    // A filtered load clears the list first, so its page 1 replaces the old
                    // results instead of adding to them.
                    if (isFilter) {
                        dataList.clear();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        TemplateResource templateResource = gson.fromJson(
                                jsonArray.get(i).toString(),
                                TemplateResource.class);
                        dataList.add(templateResource);
                    }
                    // mAdapter is null until onCreateView creates it, so a response that arrives
                    // earlier only fills dataList.
                    if (null != mAdapter) {
                        mAdapter.setDataChange(dataList);
                    }

                    // The empty view is shown only for a filtered load with no results. An empty
                    // unfiltered page keeps the grid visible.
                    if (isFilter && jsonArray.length() == 0) {
                        mPullRefreshGridView.setVisibility(View.GONE);
                        ll_tem_empty.setVisibility(View.VISIBLE);
                    } else {
                        ll_tem_empty.setVisibility(View.GONE);
                        mPullRefreshGridView.setVisibility(View.VISIBLE);
                        if (isFilter) {
                            mGridView.smoothScrollToPosition(0);
                        }
                    }

                    // An empty page while items are already shown means the end of the list. After
                    // an empty filtered load the list was just cleared, so no toast is shown.
                    if (dataList.size() > 0 && jsonArray.length() == 0) {
                        ToastUtils.showToast("已加载到底部");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The refresh indicator is stopped on success, even after a JSON error, and on
                // failure.
                if (mPullRefreshGridView.isRefreshing()) {
                    mPullRefreshGridView.onRefreshComplete();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (mPullRefreshGridView.isRefreshing()) {
                    mPullRefreshGridView.onRefreshComplete();
                }
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
        MobclickAgent.onEvent(getActivity(), "Library_Swipe_Up_Count", "funcId_" + funcId);
        // After page 1, the first pull-up requests page 2 and appends it to dataList.
        page_num++;
        initData(style, color, page_num, false);
    }

    /**
     * 点击筛选后
     */
    public void setAttrs(int curColor, int curStyle) {
        // Changing a filter restarts paging, and the load below replaces the list.
        this.color = curColor;
        this.style = curStyle;
        this.page_num = 1;
        // Before onCreateView the first load there sends the filter.
        if (view != null)
            initData(style, color, page_num, true);
    }

    /**
     * 点击清空
     */
    @OnClick(R.id.btn_tem_clear)
    void onBtnClear(View v) {
        // Clearing the filter is left to the host, which receives this through onAttach.
        mOnMarketListener.onFilterClear();
    }

    public interface OnMarketListener {
        void onFilterClear();
    }

    OnMarketListener mOnMarketListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement OnMarketListener.
        mOnMarketListener = (OnMarketListener) context;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 0 with data. A missing "position" extra defaults to 0, the
        // first item.
        if (data != null && requestCode == 0) {
            final int position = data.getIntExtra("position", 0);
            final MoreMarketActivity mActivity = (MoreMarketActivity) getActivity();
            // position indexes the current dataList, so it must refer to an item already loaded.
            final TemplateResource templateResource = dataList.get(position);
            //确认模板
            if ((CacheData.mTemBuyRecordList == null || CacheData.mTemBuyRecordList.contains(templateResource.material_id))
                    && CacheData.TemplateDetailsData.containsKey(templateResource.material_id)) {
                // Uses the cached details when the buy-record list is null or contains this id,
                // and the details are cached; otherwise it fetches them first.
                selectItem(mActivity, templateResource.material_id);
            } else {
                // On success this records funcId as CacheData.curTempId and selects by the id in
                // the response. The adapter is refreshed whether the request succeeds or fails.
                TemBuyRecord.requestTemDetailRes(mActivity, templateResource.material_id, templateResource.credit,
                        new TemBuyRecord.requestListen() {
                            @Override
                            public void requestSuccess(TemplateDetailsResource res) {
                                CacheData.curTempId = funcId;
                                selectItem(mActivity, res.data.material_id);
                                mAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void requestFailure() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
            }
        }
    }

    /**
     * If the host Activity was opened to return a result, the material_id goes back as RESULT_OK
     * and the host finishes; otherwise AlbumActivity is started with it.
     */
    private void selectItem(MoreMarketActivity mActivity, int material_id) {
        MobclickAgent.onEvent(mActivity, "Category_Template_Click", "type_" + funcId);
        // 进入编辑界面
        if (mActivity.currentRequestType == MoreMarketActivity.REQUEST_BACK_RESULT) {
            Intent i = new Intent(mActivity, AlbumActivity.class);
            i.putExtra("material_id", material_id);
            mActivity.setResult(Activity.RESULT_OK, i);
            mActivity.finish();
        } else {
            Intent i = new Intent(mActivity, AlbumActivity.class);
            i.putExtra("material_id", material_id);
            mActivity.startActivity(i);
        }
    }

}
