/*
 * Shows a pull-to-refresh grid of text styles and returns the one the user picks. Loading starts
 * once the grid's layout settles and again on every pull down. A copy stored locally under id
 * "text_store" fills the grid right away, then the network list is fetched and stored for next
 * time. Tapping a cell goes through MarkBuyRecord's purchase marking. Only on success is the style
 * put at the front of CacheData.localTextResource and the activity finished with RESULT_OK.
 */
package com.evrinia.daydaytobusiness.context;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.MarkBuyRecord;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.adapter.TextStoreAdapter;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.Resource;
import com.evrinia.daydaytobusiness.modle.TextResource;
import com.evrinia.daydaytobusiness.modle.TextResourceList;
import com.evrinia.daydaytobusiness.modle.datamodle.DataJsonStorage;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_text_store)
public class TextStoreActivity extends BaseActivity {

    @ViewInject(R.id.ptr_gridview)
    private PullToRefreshGridView mPullToRefreshGridView;
    private GridView mGridView;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place, so the adapter
     * keeps seeing the same object.
     */
    private List<TextResource> mTextData;
    private TextStoreAdapter textAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initTopTitle();
        initGridView();
    }

    private void initTopTitle() {
        // 设置标题栏样式
        View rl_actionbar = findViewById(R.id.rl_actionbar);
        rl_actionbar.setBackgroundColor(getResources().getColor(R.color.black));

        ImageView img_title_left = (ImageView) findViewById(R.id.img_title_left);

        View actionbar_divideline = findViewById(R.id.actionbar_divideline);
        actionbar_divideline.setVisibility(View.GONE);

        img_title_left.setImageResource(R.drawable.icon_close_transprent);
        img_title_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        tv_title_name.setText("选择样式");
        tv_title_name.setTextColor(Color.WHITE);
    }

    @SuppressLint("NewApi")
    private void initGridView() {

        mGridView = mPullToRefreshGridView.getRefreshableView();
        // 图片列表滑动时的操作
        mGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                requestData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Pulling up loads nothing more; it only ends the refresh state.
                mPullToRefreshGridView.onRefreshComplete();
            }
        });

        mGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                // Equal bottoms mean the grid's height has settled. The listener removes itself,
                // so the automatic first refresh starts only once; setRefreshing shows the
                // indicator and requestData makes the load.
                if (oldBottom == bottom) {
                    mGridView.removeOnLayoutChangeListener(this);
                    mPullToRefreshGridView.setRefreshing(true);
                    requestData();
                }
            }
        });

        mTextData = new ArrayList<>();
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mTextData directly because the adapter was built on the same
                // list.
                TextResource textResource = mTextData.get(position);
                processItemSelect(textResource, position);
            }
        });
        textAdapter = new TextStoreAdapter(this, mTextData);
        mGridView.setAdapter(textAdapter);
    }

    /**
     * 处理点击事件
     *
     * @param textResource
     * @param position
     */
    private void processItemSelect(TextResource textResource, final int position) {
        // 标记购买，成功后返回所选文本
        MarkBuyRecord.markBuy(this, textResource, new MarkBuyRecord.MarkBuyListen() {

            @Override
            public void requestSuccess(Resource res) {
                backResult((TextResource) res, position);
            }

            // Failure does nothing, and the user stays on the grid.
            @Override
            public void requestFailure() {

            }
        });

    }

    /**
     * 获取选取文本，直接返回上一个页面
     */
    private void backResult(TextResource textResource, int possition) {
        // The chosen style goes to index 0 of the shared list, and the "text_resource" extra
        // carries that same index 0.
        CacheData.localTextResource.add(0, textResource);
        Intent intent = new Intent(this, TextStoreActivity.class);
        intent.putExtra("text_resource", 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void refreshAdapter() {
        textAdapter.notifyDataSetChanged();
    }

    private void onRefreshComplete() {
        mPullToRefreshGridView.onRefreshComplete();
    }

    private void requestData() {

        // 如果本地存在缓存，则解析缓存数据
        DataJsonStorage oldData = DBHelp.find(this, "id", "=", "text_store", DataJsonStorage.class);
        if (oldData != null) {
            Gson gson = new Gson();
            TextResourceList list = gson.fromJson(oldData.data_gson, TextResourceList.class);

            mTextData.clear();
            mTextData.addAll(list.data);

            refreshAdapter();
            onRefreshComplete();
        }

        // 请求网路数据
        PhoneClient.GetRequestTools("word", 0, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson = new Gson();
                TextResourceList list = gson.fromJson(responseInfo.result, TextResourceList.class);
                // Network data fills the grid only when the grid is empty, that is, when no cached
                // copy was shown. Otherwise it is only stored and appears on the next load. The
                // null check covers a reply arriving after onDestroy has nulled the list.
                if (mTextData != null && mTextData.size() == 0) {
                    mTextData.clear();
                    mTextData.addAll(list.data);
                    refreshAdapter();
                }

                DataJsonStorage mDataJsonStorage = new DataJsonStorage();
                mDataJsonStorage.id = "text_store";
                mDataJsonStorage.data_gson = responseInfo.result;
                // The raw JSON is saved with its timestamp, replacing the earlier copy under the
                // same id.
                mDataJsonStorage.timestamp = list.timestamp;
                DBHelp.saveOrUpdate(TextStoreActivity.this, mDataJsonStorage);

                onRefreshComplete();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                toast("网络请求失败", Toast.LENGTH_SHORT);
                onRefreshComplete();
            }
        });
    }

    /**
     * 返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4097 is forwarded to the login dialog only while MarkBuyRecord holds one.
        if (MarkBuyRecord.mNewLoginDialog != null && requestCode == 4097) {
            MarkBuyRecord.mNewLoginDialog.setActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list is emptied and nulled after super.onDestroy, so a later network reply sees null
        // and skips the grid update.
        mTextData.clear();
        mTextData = null;
    }
}
