/*
 * Shows recommended templates as a horizontally paged carousel with a circle indicator, and
 * shrinks the side pages while scrolling. On create it stretches the more-templates button to a
 * minimum height, then loads the list. A cached JSON copy from the local database is shown first
 * if one exists, and a network request then replaces it and updates the cache. initView builds the
 * adapter and listeners on its first call and only swaps the list after that. Tapping a template
 * records an analytics event, fetches its details and opens AlbumActivity; onActivityResult can
 * repeat that selection for a returned position.
 */
package com.evrinia.daydaytobusiness.context;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.TemBuyRecord;
import com.evrinia.daydaytobusiness.UmengRecordEventHelp;
import com.evrinia.daydaytobusiness.adapter.ChoiceRecTemplateAdapter;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.modle.TemplateResource;
import com.evrinia.daydaytobusiness.modle.TemplateResourceList;
import com.evrinia.daydaytobusiness.modle.datamodle.DataTemResourceList;
import com.evrinia.daydaytobusiness.view.CircleIndicatorView;
import com.evrinia.daydaytobusiness.view.galleryView.RecyclerViewPager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

@ContentView(R.layout.activity_choice_rec_template)
@SuppressLint("NewApi")
public class ChoiceRecTemplateActivity extends BaseActivity {

    @ViewInject(R.id.list)
    private RecyclerViewPager mRecyclerView;
    @ViewInject(R.id.back)
    private ImageView back;
    @ViewInject(R.id.more_tem)
    private View moreTem;
    @ViewInject(R.id.circle_page_indicator)
    private CircleIndicatorView circleIndicatorView;
    private ChoiceRecTemplateAdapter choiceRecTemplateAdapter;
    /**
     * Templates currently shown. It is replaced by cached data and then by network data, and
     * processItemSelect and onActivityResult read it to find items.
     */
    private List<TemplateResource> templateResourcelist;

    @ViewInject(R.id.mParent)
    View mParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before getButtonPosition and requestData, because both use the
        // injected views.
        ViewUtils.inject(this);
        getButtonPosition();
        requestData();
    }

    /**
     * Grows the more-templates button to the x40 dimension after layout and adds the missing
     * height as a bottom margin. Example: a 40 px target and a 30 px laid-out height give p = 40 +
     * top - bottom = 10, so the height becomes 40 and the bottom margin 10. The listener stays
     * registered and runs on every layout pass, but when the height already reaches the target
     * nothing is changed.
     */
    private void getButtonPosition() {
        ViewTreeObserver vto = moreTem.getViewTreeObserver(); //获得一个ViewTreeObserver 对象
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() // 添加OnGlobalLayoutListener监听对象
        {
            public void onGlobalLayout() // 事件回调方法
            {
                int bottom = moreTem.getBottom();
                int top = moreTem.getTop();
                int height = (int) getResources().getDimension(R.dimen.x40);
                if (height > bottom - top) {
                    int p = height + top - bottom;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moreTem.getLayoutParams();
                    layoutParams.height = height;
                    layoutParams.setMargins(0, 0, 0, p);
                    moreTem.setLayoutParams(layoutParams);
                }
            }

        });
    }

    /**
     * Runs after each list load, so it can run twice. The first call creates the layout manager,
     * the adapter and all listeners; later calls only give the adapter the new list and refresh
     * it. The indicator count is reset on every call.
     */
    private void initView() {
        circleIndicatorView.setCircleCount(templateResourcelist.size());
        if (choiceRecTemplateAdapter == null) {
            LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            mRecyclerView.setLayoutManager(layout);
            choiceRecTemplateAdapter = new ChoiceRecTemplateAdapter(this, mRecyclerView, templateResourcelist);
            mRecyclerView.setAdapter(choiceRecTemplateAdapter);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLongClickable(true);
            choiceRecTemplateAdapter.setOnItemClick(new ChoiceRecTemplateAdapter.RecyclerViewOnItemClick() {
                @Override
                public void onItemClick(View v, int position) {
                    // The template comes from the clicked view's tag, not from the list by
                    // position.
                    TemplateResource temRes = (TemplateResource) v.getTag();
                    processItemSelect(temRes, position);
                }
            });
            //翻页时同步指示器
            mRecyclerView.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
                @Override
                public void OnPageChanged(int oldPosition, int newPosition) {
                    circleIndicatorView.setCircleSelectedPosition(newPosition);
                }
            });

            mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    //滑动时实现左右的缩放
                    int childCount = mRecyclerView.getChildCount();
                    // With no child laid out there is no width to measure.
                    if (childCount == 0) {
                        return;
                    }
                    // All children are treated as having the first child's width.
                    final int width = mRecyclerView.getChildAt(0).getWidth();
                    // 移动距离 区域 占总宽度
                    final int padding = (mRecyclerView.getWidth() - width) / 2;

                    // padding is the gap on each side of a centred child. Example: a 1000 px list
                    // with 800 px children gives padding = 100. A child at left 100 gets rate 0
                    // and full size. At left -300, rate = (100 + 300) / 800 = 0.5 and the scale is
                    // 0.95; past -700 the rate is 1 and the scale 0.9. On the right, left 500
                    // gives rate = (1000 - 100 - 500) / 800 = 0.5 and scale 0.95; past 900 the
                    // rate stays 0 and the scale is 0.9.
                    for (int j = 0; j < childCount; j++) {
                        View v = recyclerView.getChildAt(j);
                        // 这里缩放因子是0.9-1.0
                        float rate = 0;
                        if (v.getLeft() <= padding) {
                            // 从 padding 到 0
                            if (v.getLeft() >= padding - v.getWidth()) {
                                rate = (padding - v.getLeft()) * 1f / v.getWidth();
                            } else { // 从 0 到 -width
                                rate = 1;
                            }
                            v.setScaleY(1 - rate * 0.1f);
                            v.setScaleX(1 - rate * 0.1f);

                        } else {
                            // 从 width 到 padding
                            if (v.getLeft() <= recyclerView.getWidth() - padding) {
                                rate = (recyclerView.getWidth() - padding - v.getLeft()) * 1f / v.getWidth();
                            }

                            v.setScaleY(0.9f + rate * 0.1f);
                            v.setScaleX(0.9f + rate * 0.1f);
                        }
                    }
                }
            });

            // After each layout change the neighbours of the current page are set to 0.9. With two
            // children, the one that is not current shrinks: child 1 at position 0, otherwise
            // child 0. With three or more, children 0 and 2 shrink and the middle one keeps its
            // scale.
            mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (mRecyclerView.getChildCount() < 3) {
                        if (mRecyclerView.getChildAt(1) != null) {
                            if (mRecyclerView.getCurrentPosition() == 0) {
                                View v1 = mRecyclerView.getChildAt(1);
                                v1.setScaleY(0.9f);
                                v1.setScaleX(0.9f);
                            } else {
                                View v1 = mRecyclerView.getChildAt(0);
                                v1.setScaleY(0.9f);
                                v1.setScaleX(0.9f);
                            }
                        }
                    } else {
                        if (mRecyclerView.getChildAt(0) != null) {
                            View v0 = mRecyclerView.getChildAt(0);
                            v0.setScaleY(0.9f);
                            v0.setScaleX(0.9f);
                        }
                        if (mRecyclerView.getChildAt(2) != null) {
                            View v2 = mRecyclerView.getChildAt(2);
                            v2.setScaleY(0.9f);
                            v2.setScaleX(0.9f);
                        }
                    }
                }
            });

        } else {
            choiceRecTemplateAdapter.setList(templateResourcelist);
            choiceRecTemplateAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Logs an analytics event with the template's index in the current list, which is -1 if the
     * object is not there. It then requests the details using material_id and credit. On success
     * the clicked item is refreshed and AlbumActivity opens with the material_id from the
     * response; a failure does nothing.
     */
    private void processItemSelect(final TemplateResource temRes, final int position) {
        UmengRecordEventHelp.recordEvent(this, "Commend_Template_Click", "position_" + templateResourcelist.indexOf(temRes));
        TemBuyRecord.requestTemDetailRes(this, temRes.material_id, temRes.credit, new TemBuyRecord.requestListen() {
            @Override
            public void requestSuccess(TemplateDetailsResource res) {
                choiceRecTemplateAdapter.notifyItemChanged(position);
                Intent i = new Intent(ChoiceRecTemplateActivity.this, AlbumActivity.class);
                i.putExtra("material_id", res.data.material_id);
                startActivity(i);
            }

            @Override
            public void requestFailure() {
            }
        });
    }

    /**
     * Cache-first load: a stored row's JSON is shown at once, and the network request runs either
     * way and replaces the list when it returns.
     */
    private void requestData() {
        final DataTemResourceList oldData = DBHelp.findFirst(this, DataTemResourceList.class);
        if (oldData != null) {
            Gson gson = new Gson();
            TemplateResourceList temp = gson.fromJson(oldData.data_gson, TemplateResourceList.class);
            templateResourcelist = temp.data;
            initView();
        }

        PhoneClient.GetRecommendTemplateMaterial(new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson = new Gson();
                TemplateResourceList temp = gson.fromJson(responseInfo.result, TemplateResourceList.class);

                templateResourcelist = temp.data;
                initView();

                DataTemResourceList newdataList = new DataTemResourceList();
                newdataList.timestamp = temp.timestamp;
                newdataList.data_gson = responseInfo.result;
                // The cached row is overwritten only when the server timestamp is newer, and a row
                // is inserted only when none existed. An equal or older timestamp leaves the
                // database as it is, even though the screen already shows the response. Example:
                // cached 100 and server 120 updates the row; cached 120 and server 120 keeps it.
                if (oldData != null && oldData.timestamp < newdataList.timestamp) {

                    oldData.timestamp = newdataList.timestamp;
                    oldData.data_gson = newdataList.data_gson;
                    DBHelp.saveOrUpdate(ChoiceRecTemplateActivity.this, oldData);
                } else if (oldData == null) {
                    DBHelp.save(ChoiceRecTemplateActivity.this, newdataList);
                }

            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4097 goes to the shared login dialog only while that dialog exists.
        // Otherwise a request code 0 result that carries data repeats the selection for the
        // returned position, which is 0 if the extra is missing.
        if (TemBuyRecord.mNewLoginDialog != null && requestCode == 4097) {
            TemBuyRecord.mNewLoginDialog.setActivityResult(requestCode, resultCode, data);
        } else if (data != null && requestCode == 0) {
            int position = data.getIntExtra("position", 0);
            TemplateResource temRes = templateResourcelist.get(position);
            processItemSelect(temRes, position);
        }
    }

    @OnClick({R.id.back, R.id.more_tem})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.more_tem:
                openMoreMarket();
                break;
        }
    }

    private void openMoreMarket() {
        MobclickAgent.onEvent(this, "Library_Open", "Library_Open_By_Recommend");
        Intent toSelectMaterialActivity = new Intent(this, MoreMarketActivity.class);
        startActivity(toSelectMaterialActivity);
    }


    /**
     * Adapter data and the list are released before the base teardown runs. The list is cleared in
     * place, so every holder of that same list object sees it empty.
     */
    @Override
    protected void onDestroy() {
        if (choiceRecTemplateAdapter != null) {
            choiceRecTemplateAdapter.clear();
            choiceRecTemplateAdapter = null;
        }
        if (templateResourcelist != null) {
            templateResourcelist.clear();
            templateResourcelist = null;
        }
        super.onDestroy();
    }

    /**
     * Scales a ViewPager page linearly from 1.0 at the centre to 0.8 one page away. The position
     * is clamped to [-1, 1], and factor is 1 minus its distance from 0. Example: position -0.5
     * gives factor 0.5 and scale 0.8 + 0.2 * 0.5 = 0.9; position 3 is clamped to 1 and gives 0.8.
     */
    class PageTransformer implements ViewPager.PageTransformer {
        public static final float MAX_SIZE = 1.0f;
        public static final float MIN_SIZE = 0.8f;

        @TargetApi(11)
        public void transformPage(View page, float position) {
            if (position < -1.0f) { // [-Infinity, -1]
                // This page is way off-screen to the left.
                position = -1.0f;
            } else if (position > 1.0f) { // [1, +Infinity]
                // This page is way off-screen to the right.
                position = 1.0f;
            }
            float singleFactor = MAX_SIZE - MIN_SIZE;
            float factor = 0;
            if (position < 0) {  // [-1,0]
                factor = position + 1.0f;
            } else {  // (0,1]
                factor = 1.0f - position;
            }
            float scaleSize = MIN_SIZE + singleFactor * factor;
            page.setScaleY(scaleSize);
            page.setScaleX(scaleSize);
        }

    }
}
