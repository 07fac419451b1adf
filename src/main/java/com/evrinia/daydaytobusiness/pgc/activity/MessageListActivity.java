package com.evrinia.daydaytobusiness.pgc.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.adapter.MessageListAdapter;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.MessageInfo;
import com.evrinia.daydaytobusiness.util.ScreenUtil;
import com.evrinia.daydaytobusiness.view.swipe.SwipeMenu;
import com.evrinia.daydaytobusiness.view.swipe.SwipeMenuCreator;
import com.evrinia.daydaytobusiness.view.swipe.SwipeMenuItem;
import com.evrinia.daydaytobusiness.view.swipe.SwipeMenuListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告消息列表
 * 
 */
public class MessageListActivity extends BaseActivity {
	@ViewInject(R.id.lv_message)
	SwipeMenuListView lv_message;// 消息列表

	@ViewInject(R.id.pull_refresh_scrollview)
	PullToRefreshScrollView pull_refresh_scrollview;

	@ViewInject(R.id.tv_unread)
	TextView tv_unread; // 未读消息条数
	private ArrayList<MessageInfo> messageList = new ArrayList<MessageInfo>(); // 公告list
	private MessageListAdapter mAdapter; // 公告listview Adapter

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		ViewUtils.inject(this);
		initTitle();
		initListener();
		initListView();
		initData(0);
		getUnreadMessage();
	}

	/**
	 * 查询未读信息条数
	 */
	private void getUnreadMessage() {
		JSONObject json = new JSONObject();
		PhoneClient.getRequest("/user/msg/count/unread", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				try {
					JSONArray array = new JSONArray(responseResult);
					int msgCount = 0;
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = new JSONObject(array.get(i).toString());
						String type = jsonObject.getString("type");
						int tempCount = jsonObject.getInt("count");
						if ("message".equals(type)) {
							msgCount = tempCount;
						}
					}
					if (msgCount > 0) {
						tv_unread.setVisibility(View.VISIBLE);
						if (msgCount > 99) {
							tv_unread.setText("···");
						} else {
							tv_unread.setText(msgCount + "");
						}
					} else {
						tv_unread.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// 取消刷新状态
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}
			}
		});
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// 滚动到顶部
		ScrollView refreshableView = pull_refresh_scrollview.getRefreshableView();
		refreshableView.smoothScrollTo(0, 0);
	}

	private void initListener() {
		pull_refresh_scrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				PullToRefreshBase.Mode currentMode = pull_refresh_scrollview.getCurrentMode();
				int size = messageList.size();
				if (currentMode == PullToRefreshBase.Mode.PULL_FROM_START || size == 0) {
					// 下拉刷新, 获取新消息，全部刷新
					initData(0);
				} else {
					// 上拉加载更多
					if (size > 0) {
						initData(messageList.get(size - 1).getMsg_id());
					}
				}
			}
		});

	}

	/**
	 * @param last_id 加载数据的标记
	 */
	private void initData(int last_id) {

		JSONObject json = new JSONObject();
		try {
			json.put("type", "notice");
			json.put("page_size", 10);
			if (last_id != 0) {
				json.put("last_id", last_id);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.getRequest("/user/msg/list", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {

				PullToRefreshBase.Mode currentMode = pull_refresh_scrollview.getCurrentMode();
				if (currentMode == PullToRefreshBase.Mode.PULL_FROM_START) {
					messageList.clear();
				}
				Gson gson = new Gson();
				try {
					JSONArray jsonArray = new JSONArray(responseResult);
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						MessageInfo messageInfo = gson.fromJson(jsonArray.get(i).toString(), MessageInfo.class);
						messageList.add(messageInfo);
					}
					if (length > 0) {
						// 将第一条消息标记为已读
						addToRead(messageList.get(0));
						mAdapter.notifyDataSetChanged();
					} else if (currentMode == PullToRefreshBase.Mode.PULL_FROM_END) {
						// 加载更多，没有更多数据
						toast("已加载到最底", Toast.LENGTH_SHORT);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				mAdapter.notifyDataSetChanged();

				// 取消刷新状态
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// 取消刷新状态
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}
			}
		});
	}

	protected void addToRead(MessageInfo messageInfo) {

		JSONObject json = new JSONObject();
		try {
			json.put("msg_id", messageInfo.getMsg_id());
			json.put("type", "notice");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PhoneClient.postRequest("/user/msg/read", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// 取消刷新状态
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}
			}
		});

	}

	/**
	 * 初始化 listview
	 */
	private void initListView() {
		mAdapter = new MessageListAdapter(this, messageList);
		lv_message.setAdapter(mAdapter);
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				// set item width
				int screenWidth = ScreenUtil.getScreenWidth(MessageListActivity.this);
				deleteItem.setWidth(screenWidth / 4);
				// set item title
				deleteItem.setTitle("删除");
				// set item title fontsize
				deleteItem.setTitleSize(20);
				// set item title font color
				deleteItem.setTitleColor(getResources().getColor(R.color.white));
				// add to menu
				menu.addMenuItem(deleteItem);
			}

		};
		lv_message.setMenuCreator(creator);

		lv_message.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					// 删除指定消息
					JSONObject json = new JSONObject();
					final MessageInfo messageInfo = messageList.get(position);
					try {
						json.put("msg_id", messageInfo.getMsg_id());

					} catch (JSONException e) {
						e.printStackTrace();
					}
					PhoneClient.deleteRequest("/user/msg", json, new PhoneClient.DataCallBack() {

						@Override
						public void onSuccess(String responseResult) {
							try {
								JSONObject jsonObject = new JSONObject(responseResult);
								boolean result = jsonObject.getBoolean("result");
								if (result) {
									messageList.remove(messageInfo);
									mAdapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// 取消刷新状态
							if (pull_refresh_scrollview.isRefreshing()) {
								pull_refresh_scrollview.onRefreshComplete();
							}
						}
					});
					break;
				}
			}
		});

	}

	private void initTitle() {
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		findViewById(R.id.img_title_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title_name.setText("消息");
	}

	@OnClick({ R.id.rl_toReply })
	void onBtnClick(View v) {
		switch (v.getId()) {
		case R.id.rl_toReply:
			// 用户留言
			tv_unread.setVisibility(View.GONE);
			startActivity(new Intent(this, UserReplyActivity.class));
			break;
		}
	}

}
