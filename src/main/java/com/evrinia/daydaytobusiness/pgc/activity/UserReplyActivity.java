/*
 * Shows the user's reply messages in a swipeable list inside a pull-to-refresh scroll view,
 * fetched ten at a time from the message list endpoint. Pulling from the top reloads the first
 * page and replaces the list. Pulling from the bottom asks for the page after the last loaded
 * msg_id and appends it. Each load that returns rows also posts a read mark, a swipe's delete
 * button removes a message on the server and then locally, and tapping a row with a post-detail
 * link opens that article.
 */
package com.evrinia.daydaytobusiness.pgc.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.adapter.ReplyListAdapter;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserReplyActivity  extends BaseActivity implements AdapterView.OnItemClickListener {
	@ViewInject(R.id.lv_reply)
	SwipeMenuListView lv_reply;
	@ViewInject(R.id.pull_refresh_scrollview)
	PullToRefreshScrollView pull_refresh_scrollview;
	@ViewInject(R.id.ll_empty)
	LinearLayout	ll_empty;
	/**
	 * Backing data shared by the adapter, the paging cursor, the delete handler and the click
	 * handler; the adapter is given this same list, so it is changed in place and each change is
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<MessageInfo> replyList = new ArrayList<>();
	private ReplyListAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_reply);
		// Injection must come first: the init methods below dereference the annotated view fields,
		// which stay null until ViewUtils.inject fills them.
		ViewUtils.inject(this);
		initTitle();
		initListener();
		// The adapter is built before the first request so that the success callback of initData
		// can notify it.
		initListView();
		initData(0);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		ScrollView scrollView = pull_refresh_scrollview.getRefreshableView();
		// Resets the inner scroll view to its top once the window is attached.
		scrollView.smoothScrollTo(0, 0);
	}

	private void initListener() {
		pull_refresh_scrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				PullToRefreshBase.Mode currentMode = pull_refresh_scrollview.getCurrentMode();
				int size = replyList.size();
				// An empty list also falls back to a first-page load, since there is no last item
				// to take a cursor from; the size check below is therefore only reached with a
				// size above zero.
				if (currentMode == PullToRefreshBase.Mode.PULL_FROM_START || size == 0) {
					initData(0);
				} else {
					if (size > 0) {
						// The cursor is the msg_id of the last row shown; for example, with rows
						// 40, 39 and 38 loaded, the next request sends last_id 38.
						initData(replyList.get(size - 1).getMsg_id());
					}
				}
			}
		});
	}

	private void initData(int last_id) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", "message");
			jsonObject.put("page_size", 10);
			// Zero means first page, so last_id is left out of the request entirely rather than
			// sent as 0.
			if(last_id != 0) {
				jsonObject.put("last_id",last_id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.getRequest("/user/msg/list", jsonObject, new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				PullToRefreshBase.Mode currentMode = pull_refresh_scrollview.getCurrentMode();
				// Only a pull from the top replaces the list; any other mode appends the parsed
				// page to the existing rows.
				if (currentMode == PullToRefreshBase.Mode.PULL_FROM_START) {
					replyList.clear();
				}
				Gson gson = new Gson();
				JSONArray jsonArray;
				try {

					jsonArray = new JSONArray(responseResult);
					int length = jsonArray.length();
					MessageInfo messageInfo;
					for (int i = 0; i < length; i++) {
						messageInfo = gson.fromJson(jsonArray.get(i).toString(), MessageInfo.class);
						replyList.add(messageInfo);
					}
					if (length > 0) {
						// The read mark is sent for the first row of the whole list, not of the
						// page just received, so a later page load posts it for that same row
						// again.
						addToRead(replyList.get(0));
						mAdapter.notifyDataSetChanged();
					} else {
						// An empty page during a bottom pull means there is nothing older, and a
						// toast tells the user the end was reached.
						if(currentMode == PullToRefreshBase.Mode.PULL_FROM_END) {
							toast("已加载到最底", Toast.LENGTH_SHORT);
						}
					}
					changUI();

				} catch (JSONException e) {
					// On a parse failure changUI is skipped, but the refresh indicator below is
					// still stopped.
					e.printStackTrace();
				}
				// Guarded so onRefreshComplete only runs while a pull is in progress.
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Swaps the list area for the empty placeholder whenever no rows remain, after loads and after
	 * deletes.
	 */
	private void changUI() {
		if (replyList.size() == 0) {
			ll_empty.setVisibility(View.VISIBLE);
			pull_refresh_scrollview.setVisibility(View.GONE);
		} else {
			pull_refresh_scrollview.setVisibility(View.VISIBLE);
			ll_empty.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts a read mark for one message; a successful response is ignored, and a failure only ends
	 * any refresh in progress.
	 */
	protected void addToRead(MessageInfo messageInfo) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("msg_id", messageInfo.getMsg_id());
			jsonObject.put("type", "message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PhoneClient.postRequest("/user/msg/read", jsonObject, new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}
			}
		});
	}

	private void initListView() {
		mAdapter = new ReplyListAdapter(this,  replyList);
		lv_reply.setAdapter(mAdapter);
		lv_reply.setOnItemClickListener(this);
		// Each row's swipe menu has a single red delete item a quarter of the screen wide, so
		// index 0 in the click listener below is that item.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F, 0x25)));
				int screenWidth = ScreenUtil.getScreenWidth(UserReplyActivity.this);
				// set item width
				deleteItem.setWidth(screenWidth / 4);
				// set item title
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(20);
				deleteItem.setTitleColor(getResources().getColor(R.color.white));
				menu.addMenuItem(deleteItem);
			}
		};
		lv_reply.setMenuCreator(creator);
		lv_reply.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
				switch (index) {
					case 0:
						JSONObject jsonObject = new JSONObject();
						final MessageInfo item = replyList.get(position);
						try {
							// The delete callback below removes this same item. The item is the
							// one at the swiped row at the moment of the swipe.
							jsonObject.put("msg_id", item.getMsg_id());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						PhoneClient.deleteRequest("/user/msg", jsonObject, new PhoneClient.DataCallBack() {
							@Override
							public void onSuccess(String responseResult) {
								try {
									// The row is removed only when the response carries result
									// true; a false result leaves the list unchanged, as does a
									// body without that field, through the caught JSONException.
									boolean result = new JSONObject(responseResult).getBoolean("result");
									if(result) {
										replyList.remove(item);
										mAdapter.notifyDataSetChanged();
										changUI();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								if (pull_refresh_scrollview.isRefreshing()) {
									pull_refresh_scrollview.onRefreshComplete();
								}
							}
						});
						// delete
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
		tv_title_name.setText("用户回复");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int size = replyList.size();
		if(size > 0) {
			String redirect_url = replyList.get(position).getRedirect_url();
			if(!"".equals(redirect_url) && redirect_url.contains("ttxs://post/detail/")) {
				redirect_url = redirect_url.substring("ttxs://post/detail/".length());
				Intent _intent = new Intent(UserReplyActivity.this,PgcDetailActivity.class);
				_intent.putExtra("article_id",redirect_url);
				startActivity(_intent);
			}
		}
	}
}
