/*
 * Shows a pull-to-refresh list of articles under an auto-scrolling banner, both filled from the
 * "/article/v2/list" endpoint. initUI wires the list, the banner header and their adapters to the
 * three collections created in the constructor. onCreateView then either rebuilds both sections
 * from JSON saved in preferences when there is no network, or calls initDVData. initDVData loads
 * the banner and chains into initListData for the first list page; a pull-up pages onward through
 * initListData, using the last loaded article as the cursor. Successful responses are saved to
 * preferences, and the offline path rebuilds the screen from them.
 */
package com.evrinia.daydaytobusiness.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.adapter.PgcAdapter;
import com.evrinia.daydaytobusiness.http.NetWorkBroadcast;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.PcgList;
import com.evrinia.daydaytobusiness.pgc.activity.PgcDetailActivity;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.util.QNImageUtil;
import com.evrinia.daydaytobusiness.util.ScreenUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.evrinia.daydaytobusiness.widget.banner.AutoScrollViewPager;
import com.evrinia.daydaytobusiness.widget.banner.CirclePageIndicator;
import com.evrinia.daydaytobusiness.widget.banner.ImagePagerAdapter;
import com.evrinia.daydaytobusiness.widget.banner.OnBannerClickListener;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * pgc列表的fragment
 *
 */
public class PGCFragment extends Fragment implements AdapterView.OnItemClickListener{
    @ViewInject(R.id.mPullToRefreshListView)
    PullToRefreshListView mPullToRefreshListView;
    AutoScrollViewPager adv_image;


    /**
     * Banner image URLs, kept index-aligned with avdList because both are filled in the same loop,
     * so a banner position maps back to its article.
     */
    ArrayList<String> mAdvStrList;
    ArrayList<PcgList> avdList;
    /**
     * Articles handed to PgcAdapter in initUI; the code clears and refills this instance rather
     * than replacing it, and then notifies the adapter.
     */
    LinkedList<PcgList> pgcList;

    private View view;
    Activity mActivity;
    private PgcAdapter mAdapter;
    private ImagePagerAdapter pageAdpter;

    public PGCFragment(){
        mAdvStrList = new ArrayList<>();
        avdList = new ArrayList<>();
        pgcList = new LinkedList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and returned again when the view is recreated, so
        // injection, UI setup and the first load run once per fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_pgc, container, false);
            ViewUtils.inject(this, view);
            mActivity = getActivity();
            initUI();

            // -1 is treated as no network; both sections are then rebuilt from the raw JSON last
            // stored under "avdList" and "pgcList".
            if(NetWorkBroadcast.CURRENT_NETWORK_TYPE==-1){
                String avdListResponse = PreferencesUtil.getString(mActivity, "avdList", "");
                String pgcListResponse = PreferencesUtil.getString(mActivity, "pgcList", "");
                initChacheData(avdListResponse,pgcListResponse);
            }else{
                initDVData();
            }
        }else {
            ((ViewGroup) container).removeView(view);
        }

        return view;
    }

    /**
     * Appends the parsed banner and list arrays to the existing collections. Both arrays share one
     * try block, so if the banner JSON fails to parse, the list is not filled either and only a
     * stack trace is printed.
     */
    private void initChacheData(String avdListResponse,String pgcListResponse) {
        String response = avdListResponse;
        try {
            JSONArray array = new JSONArray(response);
            Gson gson = new Gson();
            for (int i = 0; i < array.length(); i++) {
                PcgList mPcg = gson.fromJson(array.get(i).toString(), PcgList.class);
                avdList.add(mPcg);
                String thumb = QNImageUtil.getImageByWidth(mPcg.getThumb(), ScreenUtil.getScreenWidth(mActivity));
                mAdvStrList.add(thumb);
            }
            pageAdpter.notifyDataSetChanged();


            response = pgcListResponse;
            JSONArray arrayList = new JSONArray(response);
            for (int i = 0; i < arrayList.length(); i++) {
                PcgList mPcg = gson.fromJson(arrayList.get(i).toString(), PcgList.class);
                pgcList.add(mPcg);
            }
            mAdapter.notifyDataSetChanged();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initUI() {
        // BOTH allows pull-down and pull-up; the listener tells them apart through getCurrentMode.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                PullToRefreshBase.Mode currentMode = mPullToRefreshListView.getCurrentMode();
                if (currentMode == PullToRefreshBase.Mode.PULL_FROM_START) {
                    initDVData();
                } else {
                    //上拉刷新
                    if(pgcList.size()>0){
                        PcgList pcg = pgcList.getLast();
                        initListData(pcg.getPublished_at(), pcg.getArticle_id());
                    }else{
                        initListData("0", "0");
                    }
                }

            }
        });
        ListView refreshableView = mPullToRefreshListView.getRefreshableView();

        View headView = mActivity.getLayoutInflater().inflate(R.layout.fragment_pgc_header, null);
        adv_image = (AutoScrollViewPager) headView.findViewById(R.id.adv_image);
        CirclePageIndicator adv_circlePageIndicator = (CirclePageIndicator) headView.findViewById(R.id.adv_circlePageIndicator);
        // The banner header is added before setAdapter is called on the list, which older ListView
        // versions require for header views.
        refreshableView.addHeaderView(headView);

        pageAdpter = new ImagePagerAdapter(mActivity, mAdvStrList, new OnBannerClickListener() {
            @Override
            public void onClick(View v) {
                // The banner adapter tags each page view with its index, which is used to look up
                // the article in avdList.
                int postion = (int) v.getTag();
                PcgList pcg = avdList.get(postion);
                Intent _intent = new Intent(PGCFragment.this.mActivity, PgcDetailActivity.class);
                _intent.putExtra("article_id", pcg.getArticle_id());
                PGCFragment.this.startActivity(_intent);
                MobclickAgent.onEvent(mActivity,"Banner_Article_Click","postion"+postion);
            }
        });
        adv_image.setAdapter(pageAdpter);
        // The banner advances every 5000 ms and wraps from its last page back to the first.
        adv_image.setInterval(5000);
        adv_image.startAutoScroll();
        adv_image.setCycle(true);
        adv_circlePageIndicator.setViewPager(adv_image);

        mAdapter = new PgcAdapter(mActivity, pgcList);
        refreshableView.setAdapter(mAdapter);

        refreshableView.setOnItemClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        adv_image.stopAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        adv_image.startAutoScroll();
    }

    /**
     * Loads up to 6 "recommend" articles for the banner. On success it first starts a fresh
     * first-page list load, then replaces the banner data and caches the raw response. The refresh
     * indicator is then closed by initListData's callback; on failure it is closed here.
     */
    private void initDVData() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "recommend");
            json.put("page_size", 6);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PhoneClient.getRequest("/article/v2/list", json, new PhoneClient.DataCallBack() {
            @Override
            public void onSuccess(String responseResult) {
                initListData("0", "0");
                String response = responseResult;
                Gson gson = new Gson();
                try {

                    // The banner lists are cleared only after the top-level array has parsed, so a
                    // response that is not a JSON array leaves the previous banner in place.
                    JSONArray array = new JSONArray(response);
                    mAdvStrList.clear();
                    avdList.clear();
                    for (int i = 0; i < array.length(); i++) {
                        PcgList mPcg = gson.fromJson(array.get(i).toString(), PcgList.class);
                        avdList.add(mPcg);
                        String thumb = QNImageUtil.getImageByWidth(mPcg.getThumb(), ScreenUtil.getScreenWidth(mActivity));
                        mAdvStrList.add(thumb);
                    }
                    pageAdpter.notifyDataSetChanged();
                    PreferencesUtil.putString(mActivity, "avdList", responseResult);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (mPullToRefreshListView.isRefreshing()) {
                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Requests up to 10 "new" articles after the given cursor. last_published_at must be a decimal
     * number string because it goes through Long.valueOf, and "0","0" requests the first page.
     */
    private void initListData(String last_published_at, String last_article_id) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "new");
            json.put("page_size", 10);
            json.put("last_published_at", Long.valueOf(last_published_at));
            json.put("last_id", last_article_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        PhoneClient.getRequest("/article/v2/list", json, new PhoneClient.DataCallBack() {
            @Override
            public void onSuccess(String responseResult) {
                String response = responseResult;
                Gson gson = new Gson();

                try {
                    JSONArray array = new JSONArray(response);
                    // The mode read when the response arrives decides between replacing and
                    // appending. A pull-down caches the raw response as "pgcList" and clears the
                    // list before adding, while a pull-up appends. For example, 10 loaded items
                    // plus a pull-up page of 10 gives 20, but a pull-down page of 10 leaves 10.
                    PullToRefreshBase.Mode currentMode = mPullToRefreshListView.getCurrentMode();
                    if (currentMode == PullToRefreshBase.Mode.PULL_FROM_START) {
                        PreferencesUtil.putString(mActivity, "pgcList", responseResult);
                        pgcList.clear();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        PcgList mPcg = gson.fromJson(array.get(i).toString(), PcgList.class);
                        pgcList.add(mPcg);
                    }

                    // An empty pull-up page means there is nothing further to load, so a toast is
                    // shown and the adapter is not notified.
                    if (currentMode == PullToRefreshBase.Mode.PULL_FROM_END && array.length() == 0) {
                        ToastUtils.showToast(mActivity.getString(R.string.load_end));
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The indicator is closed whether or not parsing succeeded, so the list does not
                // stay in the refreshing state.
                if (mPullToRefreshListView.isRefreshing()) {
                    mPullToRefreshListView.onRefreshComplete();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (mPullToRefreshListView.isRefreshing()) {
                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        });
    }

    //pgc的列表点击
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //跳过列表头部
        int index = position - 2;
        // The code treats the first two list positions as header rows, so position 2 is pgcList
        // index 0 and position 5 opens the fourth article; the bounds check ignores those rows and
        // any position past the data.
        if (index < 0 || index >= pgcList.size()) {
            return;
        }
        PcgList pcg = pgcList.get(index);
        Intent _intent = new Intent(mActivity, PgcDetailActivity.class);
        _intent.putExtra("article_id", pcg.getArticle_id());
        startActivity(_intent);
    }
}
