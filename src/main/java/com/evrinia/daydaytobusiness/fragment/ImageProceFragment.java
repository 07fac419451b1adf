/*
 * Shows the tools page: a logo plus four tappable entries that open the mark, batch,
 * poster-template and feedback screens and log an analytics event. The layout is inflated once and
 * kept, so later onCreateView calls return the same view. On that first inflation, a stored record
 * with id "main_tool" is read, parsed with Gson into a ToolTheme, and its pictures are loaded into
 * the matching images. initView must run before initData, because chageToolLogo writes into the
 * ImageView fields that initView fills.
 */
package com.evrinia.daydaytobusiness.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.UmengRecordEventHelp;
import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.context.ChoiceRecTemplateActivity;
import com.evrinia.daydaytobusiness.context.ImageProceActivity;
import com.evrinia.daydaytobusiness.modle.ToolTheme;
import com.evrinia.daydaytobusiness.modle.datamodle.DataJsonStorage;
import com.evrinia.daydaytobusiness.user.activity.FeedBackActivity;
import com.evrinia.daydaytobusiness.util.Util;
import com.lidroid.xutils.BitmapUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ImageProceFragment extends Fragment implements View.OnClickListener {
    private ImageView toolEntry;
    private ImageView tool_logo;
    private ImageView tool2Entry;
    private ImageView tool3Entry;
    private ImageView toolMoreAction;
    private BitmapUtils bitmapUtils;
    private View layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logged on every onCreateView call, including the ones that only reuse the cached layout.
        UmengRecordEventHelp.recordEvent(getContext(), "Tools_Select");
        if (layout == null) {
            layout = inflater.inflate(R.layout.image_proce, container, false);
            // Views are bound before initData so that chageToolLogo has targets to display into.
            initView(layout);
            initData();
        }
        return layout;
    }

    private void initData() {
        // When no stored record matches, the images defined in the layout stay as they are.
        DataJsonStorage oldData = DBHelp.find(getActivity(), "id", "=", "main_tool", DataJsonStorage.class);
        if (oldData != null) {
            Gson gson = new Gson();
            ToolTheme fromJson = gson.fromJson(oldData.data_gson, ToolTheme.class);
            chageToolLogo(fromJson);
        }
    }

    /**
     * Each theme item is routed by its name to one ImageView, and names that match no case are
     * ignored. For example, items "logo" and "mark" replace only tool_logo and toolEntry. If a
     * name appears twice, the later item is displayed last.
     */
    protected void chageToolLogo(ToolTheme mToolTheme) {
        if (mToolTheme != null) {
            // Downloaded pictures are cached under the application's configured cache path.
            bitmapUtils = new BitmapUtils(getActivity(), HlgApplication.getApp().appConfig.PATH_PGC_CACHE);
            ArrayList<ToolTheme.ToolThemeData> data = mToolTheme.data;
            for (int i = 0; i < data.size(); i++) {
                ToolTheme.ToolThemeData toolThemeData = data.get(i);
                switch (toolThemeData.name) {
                    case "logo":
                        bitmapUtils.display(tool_logo, toolThemeData.pic_url);
                        break;
                    case "mark":
                        bitmapUtils.display(toolEntry, toolThemeData.pic_url);
                        break;
                    case "batch":
                        bitmapUtils.display(tool2Entry, toolThemeData.pic_url);
                        break;
                    case "template":
                        bitmapUtils.display(tool3Entry, toolThemeData.pic_url);
                        break;
                    case "feedback":
                        bitmapUtils.display(toolMoreAction, toolThemeData.pic_url);
                        break;
                }
            }
        }
    }

    private void initView(View layout) {
        tool_logo = (ImageView) layout.findViewById(R.id.tool_logo);
        toolEntry = (ImageView) layout.findViewById(R.id.tool_entry);
        tool2Entry = (ImageView) layout.findViewById(R.id.tool_2_entry);
        tool3Entry = (ImageView) layout.findViewById(R.id.tool_3_entry);
        toolMoreAction = (ImageView) layout.findViewById(R.id.tool_more_action);
        // tool_logo gets no listener, so only the four entry images reach onClick.
        toolEntry.setOnClickListener(this);
        tool2Entry.setOnClickListener(this);
        tool3Entry.setOnClickListener(this);
        toolMoreAction.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tool_entry:
                Util.skipIntent(this, ImageProceActivity.class);
                UmengRecordEventHelp.recordEvent(getContext(), "Select_Mark");
                break;
            case R.id.tool_2_entry:
                // Unlike the other entries, batch opens AlbumActivity directly and passes a
                // "make_type" extra so the album knows the mode.
                startActivity(new Intent(getActivity(), AlbumActivity.class).putExtra("make_type", "Select_Batch"));
                UmengRecordEventHelp.recordEvent(getContext(), "Select_Batch");
                break;
            case R.id.tool_3_entry:
                Util.skipIntent(this, ChoiceRecTemplateActivity.class);
                UmengRecordEventHelp.recordEvent(getContext(), "Select_Poster");
                break;
            case R.id.tool_more_action:
                Util.skipIntent(this, FeedBackActivity.class);
                // Feedback logs through MobclickAgent with a label instead of through
                // UmengRecordEventHelp.
                MobclickAgent.onEvent(getActivity(), "Setting_Feedback_Click", "Feedback_First_Page_Count");
                break;
        }
    }
}
