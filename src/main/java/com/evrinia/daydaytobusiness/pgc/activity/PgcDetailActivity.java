/*
 * Shows one article by its id. At start and on pull-down it requests the article and the first
 * page of comments, builds the body from text and image blocks in order, and on pull-up appends
 * the next page using the last loaded comment id as the cursor. Image blocks with a material id
 * get collect and reuse controls, and their credit badges are kept by material id so a later reuse
 * can hide them. Comment taps open a reply screen, and long presses open a delete, report or copy
 * dialog that acts on the position saved at press time. A share dialog shares the article to
 * several platforms, and onDestroy reports reading time in 30-second buckets.
 */
package com.evrinia.daydaytobusiness.pgc.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.TemBuyRecord;
import com.evrinia.daydaytobusiness.adapter.PgcCommentListAdapter;
import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.context.ImageZoomActivity;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.login.activity.LoginActivity;
import com.evrinia.daydaytobusiness.modle.CommentUser;
import com.evrinia.daydaytobusiness.modle.LoginInfo;
import com.evrinia.daydaytobusiness.modle.PgcCommentList;
import com.evrinia.daydaytobusiness.modle.PgcContent;
import com.evrinia.daydaytobusiness.modle.PgcDetail;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.util.BottomInDialog;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.util.QNImageUtil;
import com.evrinia.daydaytobusiness.util.ScreenUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.TimeUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.evrinia.daydaytobusiness.util.UILRequestManager;
import com.evrinia.daydaytobusiness.util.sharesdk.ShareUtils;
import com.evrinia.daydaytobusiness.view.NoScrollListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnItemLongClick;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PgcDetailActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	@ViewInject(R.id.pull_refresh_scrollview)
	PullToRefreshScrollView pull_refresh_scrollview;

	@ViewInject(R.id.img_title)
	ImageView img_title;

	@ViewInject(R.id.img_top_avatar)
	ImageView img_top_avatar;

	@ViewInject(R.id.tv_title)
	TextView tv_title;

	@ViewInject(R.id.tv_top_author)
	TextView tv_top_author;

	@ViewInject(R.id.tv_publish_time)
	TextView tv_publish_time;

	@ViewInject(R.id.ll_content)
	LinearLayout ll_content;

	@ViewInject(R.id.tv_comment_num)
	TextView tv_comment_num;

	@ViewInject(R.id.lv_comments)
	NoScrollListView lv_comments;

	/**
	 * Built over the same commentList instance, so changing the list and then calling
	 * notifyDataSetChanged is how the comment view is updated.
	 */
	PgcCommentListAdapter commentAdapter;

	/**
	 * Pages are appended in server order, and the comment_id of the last element is the cursor
	 * sent for the next page.
	 */
	ArrayList<PgcCommentList> commentList = new ArrayList<PgcCommentList>();

	/**
	 * Null until the first /article/v2 response is parsed; initUI and the share click handler both
	 * read it.
	 */
	private PgcDetail mPgcDetail;

	private ShareUtils mShareUtils;

	private BottomInDialog shareDialog;

	private BottomInDialog commentDialog;

	/**
	 * Created in initCommentDialog; its label is rewritten on every long press to match
	 * deleteType.
	 */
	private Button btn_delete_comment;

	/**
	 * Set on long press: 0 when the comment belongs to the logged-in user (delete), 1 otherwise
	 * (report); CommentDialogClick branches on it.
	 */
	private int deleteType;

	/**
	 * Refreshed in every onResume, so a login finished in LoginActivity takes effect when this
	 * screen comes back.
	 */
	private boolean isLogin;

	private String article_id;

	/**
	 * Index into commentList saved on long press; the dialog buttons and the delete callback all
	 * read the comment at this index.
	 */
	private int longClickPos;

	private long startTime;

	/**
	 * The image block last opened in the zoom screen; onActivityResult uses it when request code 1
	 * returns.
	 */
	private PgcContent curPgcContent;

	/**
	 * Set true once the article response has been handled; the title share button checks it.
	 */
	boolean isCanShare;

	/**
	 * Set true when a reply returns, so the next comment-list success clears the list before
	 * adding; reset to false once used.
	 */
	boolean isComments = false;

	/**
	 * Maps material id to that block's credit badge view. addImage fills it for every image with a
	 * nonzero material id (a repeated id overwrites the earlier view), and useTemplate hides the
	 * badge after a successful reuse.
	 */
	HashMap<Integer, View> creditViewMap = new HashMap<Integer, View>();

	boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pgc_detail);

		// Must come before initListener, which uses the injected scroll view and list view.
		ViewUtils.inject(this);

		// Start of the reading-time measurement that onDestroy reports.
		startTime = System.currentTimeMillis();

		Intent intent = getIntent();

		initTitle();

		initListener();

		mShareUtils = new ShareUtils(this);

		article_id = intent.getStringExtra("article_id");
		// -1 is the default when no msg_id extra is given; any other value marks that message as
		// read on the server.
		int msg_id = intent.getIntExtra("msg_id", -1);
		if (msg_id != -1) {
			String type = intent.getStringExtra("type");
			addToMessageRead(msg_id, type);
		}

		// With no article id neither request is sent and the screen stays empty.
		if (StringUtil.isNotEmpty(article_id)) {
			initData();

			// A last_id of 0 asks for the first page of comments.
			initCommentList(0);
		}

	}

	/**
	 * Fire-and-forget: the request is sent with a null callback, so its outcome is never checked.
	 */
	private void addToMessageRead(int msg_id, String type) {
		JSONObject json = new JSONObject();
		try {
			json.put("msg_id", msg_id);
			json.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PhoneClient.postRequest("/user/msg/read", json, null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		isLogin = HlgApplication.mLoginInfo != null;
	}

	/**
	 * Pull-down reloads the article and the first comment page. Pull-up sends the last comment's
	 * id as the cursor: with ten comments whose last id is 57, the request carries last_id 57.
	 * With an empty list it falls back to the first page.
	 */
	private void initListener() {
		pull_refresh_scrollview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						initData();

						initCommentList(0);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						int size = commentList.size();

						if (size > 0) {
							initCommentList(commentList.get(size - 1)
									.getComment_id());
						} else if (size == 0) {
							initCommentList(0);
						}
					}

				});

		commentAdapter = new PgcCommentListAdapter(this, commentList);
		lv_comments.setAdapter(commentAdapter);

		pull_refresh_scrollview.setFocusable(false);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Both builders return early if their dialog already exists, so a second attachment does
		// not rebuild them. The title share button relies on shareDialog being created here.
		initDialog();
		initCommentDialog();

		// 滑动到顶部
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				ScrollView refreshableView = pull_refresh_scrollview
						.getRefreshableView();
				refreshableView.smoothScrollTo(0, 0);
			}
		}, 400);
	}

	/**
	 * Requests 10 comments older than last_comment_id. The success callback decides from the
	 * refresh mode and flags whether the page replaces or extends commentList.
	 */
	private void initCommentList(final int last_comment_id) {
		JSONObject json = new JSONObject();
		try {
			json.put("article_id", article_id);
			json.put("page_size", 10);
			json.put("last_id", last_comment_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PhoneClient.getRequest("/article/comment/list", json,
				new PhoneClient.DataCallBack() {

					@Override
					public void onSuccess(String responseResult) {
						// A pull-down result always replaces the list, whatever the cursor was.
						PullToRefreshBase.Mode currentMode = pull_refresh_scrollview
								.getCurrentMode();
						if (currentMode == PullToRefreshBase.Mode.PULL_FROM_START) {
							isComments = false;
							commentList.clear();
						}

						// A first-page request (cursor 0) or a reload after a reply also replaces
						// the list. A pull-up with cursor 57 and isComments false skips both
						// clears and appends.
						if (isComments || last_comment_id == 0) {
							isComments = false;
							commentList.clear();
						}
						try {
							Gson gson = new Gson();
							// The response is a JSON array; each element is parsed with Gson into
							// a PgcCommentList and added in order.
							JSONArray jsonArray = new JSONArray(responseResult);
							for (int i = 0; i < jsonArray.length(); i++) {
								PgcCommentList mPgcComment = gson.fromJson(
										jsonArray.get(i).toString(),
										PgcCommentList.class);
								commentList.add(mPgcComment);
							}

							// The adapter is always updated. An empty page while pulling up
							// means there are no more comments, so a toast is shown.
							commentAdapter.notifyDataSetChanged();
							if (currentMode == PullToRefreshBase.Mode.PULL_FROM_END
									&& jsonArray.length() == 0) {
								ToastUtils
										.showToast(getString(R.string.load_end));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Done on success and on failure, so the pull indicator stops in both
						// cases.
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
	 * On success the whole response is parsed as a PgcDetail and rendered. On failure nothing
	 * changes, so earlier content stays on screen.
	 */
	private void initData() {
		JSONObject json = new JSONObject();
		try {
			json.put("article_id", article_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PhoneClient.getRequest("/article/v2", json,
				new PhoneClient.DataCallBack() {

					@Override
					public void onSuccess(String responseResult) {
						Gson gson = new Gson();
						mPgcDetail = gson.fromJson(responseResult,
								PgcDetail.class);

						isCanShare = true;
						initUI();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	protected void initUI() {
		// The header thumbnail is requested at half the screen width.
		String thumb = mPgcDetail.getThumb();
		UILRequestManager.displayImage(
				QNImageUtil.getImageByWidth(thumb, mScreenWidth / 2),
				img_title);

		PgcDetail.PgcUserInfo pgcUserInfo = mPgcDetail.getUser();
		tv_top_author.setText(pgcUserInfo.nick);
		if (StringUtil.isNotEmpty(pgcUserInfo.avatar))
			UILRequestManager.displayCircleImage(pgcUserInfo.avatar,
					img_top_avatar, 100);

		tv_title.setText(mPgcDetail.getTitle());
		tv_publish_time.setText(TimeUtil.getStampToTime(Long.valueOf(mPgcDetail
				.getPublished_at())));

		ArrayList<PgcContent> contentList = mPgcDetail.getContent();
		// Cleared first so a pull-down refresh rebuilds the body instead of adding a second copy
		// of every block.
		ll_content.removeAllViews();
		for (int i = 0; i < contentList.size(); i++) {
			PgcContent pgcContent = contentList.get(i);

			// Type 0 is a text block; every other type is rendered as an image block.
			if (pgcContent.type == 0) {
				addText(pgcContent);
			} else {
				addImage(pgcContent);
			}
		}

		// deleteComment and onActivityResult read this count back by dropping the suffix's length
		// from the end, so this format must stay the same.
		tv_comment_num.setText(mPgcDetail.getComment_count() + "条评论");

		pull_refresh_scrollview.scrollTo(0, 0);
	}

	/**
	 * Inflates one image block. Its frame stays invisible until the bitmap arrives, then the image
	 * is resized to the view width, keeping the bitmap's aspect ratio.
	 */
	private void addImage(final PgcContent pgcContent) {
		final int material_id = pgcContent.material_id;

		View inflate = getLayoutInflater().inflate(R.layout.pgc_content_image,
				null);

		inflate.setFocusable(false);

		LinearLayout ll_pgc_imgbottom = (LinearLayout) inflate
				.findViewById(R.id.ll_pgc_imgbottom);
		LinearLayout ll_pgc_collect = (LinearLayout) inflate
				.findViewById(R.id.ll_pgc_collect);
		LinearLayout ll_pgc_reused = (LinearLayout) inflate
				.findViewById(R.id.ll_pgc_reused);

		final ImageView img_pgc_content = (ImageView) inflate
				.findViewById(R.id.img_pgc_content);
		ImageView img_pgc_collect = (ImageView) inflate
				.findViewById(R.id.img_pgc_collect);
		ImageView img_pgc_credit = (ImageView) inflate
				.findViewById(R.id.img_pgc_credit);

		TextView tv_pgc_collect = (TextView) inflate
				.findViewById(R.id.tv_pgc_collect);

		final FrameLayout fl_pgc_content = (FrameLayout) inflate
				.findViewById(R.id.fl_pgc_content);
		fl_pgc_content.setVisibility(View.INVISIBLE);

		// The image is requested at screen width minus 92dp; the same value is the fallback width
		// below when the view has not been measured yet.
		String imagePath = QNImageUtil.getImageByWidth(
				pgcContent.picture,
				mScreenWidth - DisplayUtil.dip2px(PgcDetailActivity.this, 92));
		UILRequestManager.displayImage(imagePath, img_pgc_content,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Example: a view 900 px wide and a 600x400 bitmap give a ratio of 1.5 and
						// a height of 600.
						int width;
						if (img_pgc_content.getWidth() > 0) {
							width = img_pgc_content.getWidth();
						} else {
							width = mScreenWidth
									- DisplayUtil.dip2px(
											PgcDetailActivity.this, 92);
						}

						// 计算图片的放大比例
						float raido = 1.0F * width / loadedImage.getWidth();
						// 计算放大后图片的高度
						int height = (int) (loadedImage.getHeight() * raido);

						ViewGroup.LayoutParams params = img_pgc_content
								.getLayoutParams();
						params.width = ViewGroup.LayoutParams.MATCH_PARENT;
						params.height = height;
						img_pgc_content.setLayoutParams(params);

						img_pgc_content
								.setScaleType(ImageView.ScaleType.FIT_XY);

						img_pgc_content.setImageBitmap(loadedImage);

						fl_pgc_content.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

		// A credit of 0 hides the badge. Otherwise the badge shows, unless a user is logged in and
		// this material id is in CacheData.mTemBuyRecordList.
		if (pgcContent.credit == 0) {
			img_pgc_credit.setVisibility(View.GONE);
		} else {
			if (HlgApplication.mLoginInfo == null) {
				img_pgc_credit.setVisibility(View.VISIBLE);
			} else {
				img_pgc_credit.setVisibility(View.VISIBLE);

				List<Integer> mTemBuyRecordList = CacheData.mTemBuyRecordList;
				for (int i = 0; i < mTemBuyRecordList.size(); i++) {
					int temId = mTemBuyRecordList.get(i);
					if (temId == material_id) {
						img_pgc_credit.setVisibility(View.GONE);
					}
				}
			}
		}

		// A tap on the image opens the zoom screen (type 0 in OnContentClick).
		img_pgc_content.setOnClickListener(new OnContentClick(0, pgcContent,
				imagePath));

		// Blocks without a material id get no collect or reuse bar and no badge entry in
		// creditViewMap.
		if (material_id == 0) {
			ll_pgc_imgbottom.setVisibility(View.GONE);
		} else {
			creditViewMap.put(material_id, img_pgc_credit);
			ll_pgc_imgbottom.setVisibility(View.VISIBLE);

			boolean is_favorite = pgcContent.is_favorite;
			if (is_favorite) {
				img_pgc_collect.setImageResource(R.drawable.icon_pgc_collect);
				tv_pgc_collect.setText("已收藏");
			} else {
				img_pgc_collect
						.setImageResource(R.drawable.icon_pgc_uncollect);
				tv_pgc_collect.setText("收藏");
			}

			// The collect listener gets the icon and label so it can flip them in place after the
			// server answers.
			ll_pgc_collect.setOnClickListener(new OnContentClick(1,
					pgcContent, img_pgc_collect, tv_pgc_collect, imagePath));
			ll_pgc_reused.setOnClickListener(new OnContentClick(2, pgcContent,
					imagePath));
		}

		ll_content.addView(inflate);
	}

	/**
	 * Logs the reuse event, then asks TemBuyRecord for the template resources using the block's
	 * material id and credit. On success it hides the matching badge and opens AlbumActivity; on
	 * failure nothing happens.
	 */
	private void useTemplate(final PgcContent pgcContent) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Article_Template_Reuse", "article_" + article_id + "_"
				+ pgcContent.material_id);
		MobclickAgent.onEvent(this, "Article_Template_Info_Count", map);

		TemBuyRecord.requestTemDetailRes(PgcDetailActivity.this,
				pgcContent.material_id, pgcContent.credit,
				new TemBuyRecord.requestListen() {

					@Override
					public void requestSuccess(TemplateDetailsResource res) {
						// Looks up the badge by the material id in the response, not by the
						// argument.
						View view = creditViewMap.get(res.data.material_id);
						if (view != null) {
							view.setVisibility(View.GONE);
						}

						Intent i = new Intent(PgcDetailActivity.this,
								AlbumActivity.class);
						i.putExtra("material_id", res.data.material_id);
						startActivity(i);
					}

					@Override
					public void requestFailure() {

					}
				});
	}

	/**
	 * Text blocks get a 15 px top margin (setMargins takes pixels) and full width.
	 */
	private void addText(PgcContent pgcContent) {
		TextView text = new TextView(this);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 15, 0, 0);

		text.setText(pgcContent.text);

		// Dividing the pixel dimension by the scaled density gives the sp value that
		// setTextSize(float) expects. For example, 39 px at density 3.0 gives 13 sp.
		float txtSize = getResources().getDimension(R.dimen.x13)
				/ ScreenUtil.getScreenScaledDensity(this);
		text.setTextSize(txtSize);

		int dip2px = DisplayUtil.dip2px(this, 2);
		// Line spacing adds 2dp per line and also multiplies by 1.1.
		text.setLineSpacing(dip2px, 1.1f);

		text.setLayoutParams(layoutParams);

		ll_content.addView(text);
	}

	/**
	 * The left icon closes the screen, and the right icon shows the share dialog once an article
	 * response has been received.
	 */
	private void initTitle() {
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);

		findViewById(R.id.img_title_left).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		tv_title_name.setText("详情");

		ImageView img_title_right = (ImageView) findViewById(R.id.img_title_right);
		img_title_right.setVisibility(View.VISIBLE);

		img_title_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPgcDetail != null || isCanShare) {
					shareDialog.show();
				}
			}
		});
	}

	/**
	 * Every share option and the cancel button send their clicks to this activity's onClick, which
	 * tells them apart by view id.
	 */
	private void initDialog() {
		if (shareDialog == null) {
			View view = getLayoutInflater().inflate(R.layout.dialog_pgc_share,
					null);

			view.findViewById(R.id.ll_share_moments).setOnClickListener(this);
			view.findViewById(R.id.ll_share_wechat).setOnClickListener(this);
			view.findViewById(R.id.ll_share_sina).setOnClickListener(this);
			view.findViewById(R.id.ll_share_qq).setOnClickListener(this);
			view.findViewById(R.id.ll_share_zone).setOnClickListener(this);
			view.findViewById(R.id.ll_share_report).setOnClickListener(this);

			view.findViewById(R.id.btn_cancle).setOnClickListener(this);

			shareDialog = new BottomInDialog(this, view);
		}
	}

	/**
	 * Each button gets its own CommentDialogClick, but all of them read the shared longClickPos
	 * and deleteType fields.
	 */
	private void initCommentDialog() {
		if (commentDialog == null) {
			View view = getLayoutInflater().inflate(
					R.layout.dialog_pgc_comment, null);

			btn_delete_comment = (Button) view
					.findViewById(R.id.btn_delete_comment);
			btn_delete_comment.setOnClickListener(new CommentDialogClick());

			view.findViewById(R.id.btn_copy_comment).setOnClickListener(
					new CommentDialogClick());
			view.findViewById(R.id.btn_cancle).setOnClickListener(
					new CommentDialogClick());

			commentDialog = new BottomInDialog(this, view);
		}

	}

	/**
	 * Replying to a comment passes its author id and nick. Request code 0 makes onActivityResult
	 * reload comments and raise the count.
	 */
	@OnItemClick(R.id.lv_comments)
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (isLogin) {
			Intent intent = new Intent(PgcDetailActivity.this,
					CommentReplayActivity.class);
			intent.putExtra("article_id", article_id);

			CommentUser user = commentList.get(position).getUser();

			intent.putExtra("to_user", user.user_id);
			intent.putExtra("user_nick", user.nick);
			startActivityForResult(intent, 0);
		} else {
			goLogin();
		}
	}

	/**
	 * Compares the comment author's id with the logged-in user_id parsed to an int. Returning true
	 * consumes the long press so the item click does not also fire.
	 */
	@OnItemLongClick(R.id.lv_comments)
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		LoginInfo mLoginInfo = HlgApplication.mLoginInfo;
		if (mLoginInfo == null) {
			goLogin();
		} else {
			int user_id = commentList.get(position).getUser().user_id; // 当前评论人id
			if (user_id == Integer.valueOf(mLoginInfo.user_id)) {
				deleteType = 0;
				btn_delete_comment.setText("删除评论");
			} else {
				deleteType = 1;
				btn_delete_comment.setText("举报");
			}

			longClickPos = position;
			commentDialog.show();
		}

		return true;
	}

	/**
	 * Sends a DELETE for the comment. When the result is true, it removes the item at longClickPos
	 * and lowers the shown count: "12条评论" has length 5, the suffix has length 3, so "12" is parsed
	 * and 11 is written back.
	 */
	public void deleteComment(int comment_id) {
		JSONObject json = new JSONObject();
		try {
			json.put("article_id", article_id);
			json.put("comment_id", comment_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PhoneClient.deleteRequest("/article/comment", json,
				new PhoneClient.DataCallBack() {

					@Override
					public void onSuccess(String responseResult) {
						try {
							JSONObject jsonObject = new JSONObject(
									responseResult);
							boolean result = jsonObject.getBoolean("result");
							if (result) {
								commentList.remove(longClickPos);
								commentAdapter.notifyDataSetChanged();

								int len = "条评论".length();
								String str = tv_comment_num.getText().toString();
								int end = str.length() - len;
								int commentNum = Integer.valueOf(str.substring(
										0, end));
								commentNum--;

								tv_comment_num.setText(commentNum + "条评论");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	/**
	 * Starts a top-level comment, so to_user is 0 and the nick is empty.
	 */
	@OnClick(R.id.tv_comment_content)
	void onCommentClick(View v) {
		if (isLogin) {
			Intent intent = new Intent(PgcDetailActivity.this,
					CommentReplayActivity.class);
			intent.putExtra("article_id", article_id);
			intent.putExtra("to_user", 0);
			intent.putExtra("user_nick", "");
			startActivityForResult(intent, 0);
		} else {
			goLogin();
		}
	}

	/**
	 * Opens login with a slide-in-from-bottom animation and no exit animation for this screen.
	 */
	private void goLogin() {
		startActivity(new Intent(PgcDetailActivity.this, LoginActivity.class));
		overridePendingTransition(R.anim.activity_in_bottom,
				R.anim.activity_anim_null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 4097 goes to TemBuyRecord's login dialog whenever that dialog exists, and
		// nothing else runs for it.
		if (TemBuyRecord.mNewLoginDialog != null
				&& requestCode == 4097) {
			TemBuyRecord.mNewLoginDialog.setActivityResult(requestCode,
					resultCode, data);
			return;
		}

		// Results without data are ignored, so the comment count only changes when the reply
		// screen returns an Intent.
		if (data == null) {
			return;
		}

		// After a reply, the first page is reloaded with isComments set so the list is replaced,
		// and the count goes up by one, e.g. "12条评论" becomes "13条评论".
		if (requestCode == 0) {
			isComments = true;
			initCommentList(0);

			int len = "条评论".length();
			String str = tv_comment_num.getText().toString();
			int end = str.length() - len;
			int commentNum = Integer.valueOf(str.substring(0, end));
			commentNum++;

			tv_comment_num.setText(commentNum + "条评论");
		} else if (requestCode == 1) {
			// The zoom screen returned data for the block saved in curPgcContent, so that block's
			// template is reused.
			useTemplate(curPgcContent);
		}
	}

	/**
	 * Reads the comment at longClickPos. The cancel button matches no case, so it only dismisses
	 * the dialog.
	 */
	class CommentDialogClick implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			PgcCommentList pgcCommentList = commentList.get(longClickPos);

			switch (v.getId()) {
			case R.id.btn_delete_comment: // 删除评论或者填写举报
				if (deleteType == 0) {
					deleteComment(pgcCommentList.getComment_id());
				} else if (deleteType == 1) {
					Intent intent = new Intent(PgcDetailActivity.this,
							PgcReportActivity.class);
					// Reports on another user's comment pass the comment id with ref_type
					// article_comment.
					intent.putExtra("ref_id", pgcCommentList.getComment_id());
					intent.putExtra("ref_type", "article_comment");
					startActivity(intent);
				}
				break;
			case R.id.btn_copy_comment:
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(pgcCommentList.getContent());

				toast("复制成功", Toast.LENGTH_SHORT);
				break;
			}

			if (commentDialog.isShowing()) {
				commentDialog.dismiss();
			}
		}
	}

	/**
	 * Type 0 opens the zoom screen, 1 toggles the favorite, and 2 reuses the template. The
	 * three-argument constructor leaves the icon and label null, so type 1 needs the five-argument
	 * one.
	 */
	class OnContentClick implements View.OnClickListener {
		private int type;
		private PgcContent pgcContent;
		private ImageView img_pgc_collect;
		private TextView tv_pgc_collect;
		private String imagePath;

		public OnContentClick(int type, PgcContent pgcContent, String imagePath) {
			this.type = type;
			this.pgcContent = pgcContent;
			this.imagePath = imagePath;
		}

		public OnContentClick(int type, PgcContent pgcContent,
				ImageView img_pgc_collect, TextView tv_pgc_collect,
				String imagePath) {
			this.type = type;
			this.pgcContent = pgcContent;
			this.img_pgc_collect = img_pgc_collect;
			this.tv_pgc_collect = tv_pgc_collect;
			this.imagePath = imagePath;
		}

		@Override
		public void onClick(View v) {
			switch (type) {
			case 0:
				// Images without a material id are sent with isRepeat false.
				boolean isRepeat = true;

				if (pgcContent.material_id == 0) {
					isRepeat = false;
				}

				int[] location = new int[2];
				// The image's screen position and size are passed to the zoom screen along with
				// both image URIs.
				v.getLocationOnScreen(location);

				Intent intent = new Intent(PgcDetailActivity.this,
						ImageZoomActivity.class);
				intent.putExtra("imageUri", pgcContent.picture);
				intent.putExtra("imagePath", imagePath);

				intent.putExtra("locationX", location[0]);
				intent.putExtra("locationY", location[1]);
				intent.putExtra("width", v.getWidth());
				intent.putExtra("height", v.getHeight());

				intent.putExtra("mActivity", "PgcDetail");
				intent.putExtra("isRepeat", isRepeat);

				startActivityForResult(intent, 1);
				// Saved for onActivityResult, which runs after the zoom screen returns with
				// request code 1.
				curPgcContent = pgcContent;
				break;
			case 1:
				// Toggles by the block's current is_favorite flag; logged-out users are sent to
				// login instead.
				if (isLogin) {
					boolean is_favorite = pgcContent.is_favorite;
					if (is_favorite) {
						cancleCollect();
					} else {
						addCollect();
					}
				} else {
					goLogin();
				}
				break;
			case 2:
				useTemplate(pgcContent);
				break;
			}
		}

		/**
		 * POSTs the favorite. On a true result it sets CacheData.isRefreshWall to 2, logs the mark
		 * event, and flips the block's flag, icon and label; a failure leaves everything as it
		 * was.
		 */
		private void addCollect() {
			JSONObject json = new JSONObject();
			try {
				json.put("material_id", pgcContent.material_id);
				json.put("picture", pgcContent.picture);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			PhoneClient.postRequest("/user/favorite", json,
					new PhoneClient.DataCallBack() {

						@Override
						public void onSuccess(String responseResult) {
							try {
								JSONObject jsonObject = new JSONObject(
										responseResult);
								boolean result = jsonObject
										.getBoolean("result");
								if (result) {
									CacheData.isRefreshWall = 2;

									HashMap<String, String> map = new HashMap<String, String>();
									map.put(
											"Article_Template_Mark",
											"article_"
													+ article_id
													+ "_"
													+ pgcContent.material_id);
									MobclickAgent.onEvent(
											PgcDetailActivity.this,
											"Article_Template_Info_Count", map);

									pgcContent.setIs_favorite(true);
									img_pgc_collect
											.setImageResource(R.drawable.icon_pgc_collect);
									tv_pgc_collect.setText("已收藏");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
						}
					});
		}

		/**
		 * Sends a DELETE for the favorite, and on a true result logs the cancel event and sets the
		 * flag, icon and label back to not collected.
		 */
		private void cancleCollect() {
			JSONObject json = new JSONObject();
			try {
				json.put("material_id", pgcContent.material_id);
				json.put("picture", pgcContent.picture);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			PhoneClient.deleteRequest("/user/favorite", json,
					new PhoneClient.DataCallBack() {

						@Override
						public void onSuccess(String responseResult) {
							try {
								JSONObject jsonObject = new JSONObject(
										responseResult);
								boolean result = jsonObject
										.getBoolean("result");
								if (result) {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put(
											"Article_Template_Cancel_Mark",
											"article_"
													+ article_id
													+ "_"
													+ pgcContent.material_id);
									MobclickAgent.onEvent(
											PgcDetailActivity.this,
											"Article_Template_Info_Count", map);

									pgcContent.setIs_favorite(false);
									img_pgc_collect
											.setImageResource(R.drawable.icon_pgc_uncollect);
									tv_pgc_collect.setText("收藏");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
						}
					});
		}
	}

	/**
	 * Share parameters are built on every click, cancel included, before the switch. The excerpt
	 * is the first text block cut to 69 characters plus "》", so a 100-character block gives 70
	 * characters.
	 */
	@Override
	public void onClick(View v) {
		String content = "";
		ArrayList<PgcContent> contentList = mPgcDetail.getContent();
		for (int i = 0; i < contentList.size(); i++) {
			PgcContent pgcContent = contentList.get(i);

			if (pgcContent.type == 0) {
				content = pgcContent.text;
				if (content.length() > 69) {
					content = content.substring(0, 69);
				}

				content = content + "》";
				break;
			}
		}

		String title = mPgcDetail.getTitle();
		// The shared thumbnail is requested at width 100.
		String imgUrl = QNImageUtil.getImageByWidth(mPgcDetail.getThumb(), 100);
		String mUrl = mPgcDetail.getRedirect_url();
		int flag = ShareUtils.shareNetImg;
		mShareUtils.setShareParams(title, imgUrl, content, mUrl, flag);

		switch (v.getId()) {
		case R.id.btn_cancle:
			if (shareDialog.isShowing()) {
				shareDialog.dismiss();
			}
			break;
		// Each platform case logs two events, one keyed by article id and one by share type, and
		// then shares through ShareSDK.
		case R.id.ll_share_moments:
			MobclickAgent.onEvent(this, "Article_Share_Count", "article_id_"
					+ article_id);
			MobclickAgent.onEvent(this, "Article_Share_Type_Count",
					"Share_Type_WeChat_Timeline");

			mShareUtils.share(WechatMoments.NAME);
			break;
		case R.id.ll_share_wechat:
			MobclickAgent.onEvent(this, "Article_Share_Count", "article_id_"
					+ article_id);
			MobclickAgent.onEvent(this, "Article_Share_Type_Count",
					"Share_Type_WeChat_Session");

			mShareUtils.share(Wechat.NAME);
			break;
		case R.id.ll_share_sina:
			MobclickAgent.onEvent(this, "Article_Share_Count", "article_id_"
					+ article_id);
			MobclickAgent.onEvent(this, "Article_Share_Type_Count",
					"Share_Type_Weibo");

			mShareUtils.share(SinaWeibo.NAME);
			break;
		case R.id.ll_share_qq:
			MobclickAgent.onEvent(this, "Article_Share_Count", "article_id_"
					+ article_id);
			MobclickAgent.onEvent(this, "Article_Share_Type_Count",
					"Share_Type_QQ");

			mShareUtils.share(QQ.NAME);
			break;
		case R.id.ll_share_zone:
			MobclickAgent.onEvent(this, "Article_Share_Count", "article_id_"
					+ article_id);
			MobclickAgent.onEvent(this, "Article_Share_Type_Count",
					"Share_Type_QQ_Space");

			mShareUtils.share(QZone.NAME);
			break;
		case R.id.ll_share_report:
			// Without a login it opens LoginActivity and returns, leaving the share dialog open.
			if (HlgApplication.mLoginInfo == null) {
				startActivity(new Intent(this, LoginActivity.class));
				return;
			}

			Intent intent = new Intent(this, PgcReportActivity.class);
			// The article id string is parsed to an int for the report screen.
			intent.putExtra("ref_id", Integer.valueOf(article_id));
			intent.putExtra("ref_type", "article");
			startActivity(intent);

			if (shareDialog.isShowing()) {
				shareDialog.dismiss();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		long endTime = System.currentTimeMillis();
		// Elapsed whole seconds, sorted into 30-second buckets: 95 seconds falls under
		// Read_1.5_2.0_Minute, and 270 or more under Read_4.5_Minute. The seconds are also sent as
		// the event value.
		int time = (int) ((endTime - startTime) / 1000);

		HashMap<String, String> map = new HashMap<String, String>();

		String key;
		if (time < 30) {
			key = "Read_0.0_0.5_Minute";
		} else if (time < 60 && time >= 30) {
			key = "Read_0.5_1.0_Minute";
		} else if (time < 90 && time >= 60) {
			key = "Read_1.0_1.5_Minute";
		} else if (time < 120 && time >= 90) {
			key = "Read_1.5_2.0_Minute";
		} else if (time < 150 && time >= 120) {
			key = "Read_2.0_2.5_Minute";
		} else if (time < 180 && time >= 150) {
			key = "Read_2.5_3.0_Minute";
		} else if (time < 210 && time >= 180) {
			key = "Read_3.0_3.5_Minute";
		} else if (time < 240 && time >= 210) {
			key = "Read_3.5_4.0_Minute";
		} else if (time < 270 && time >= 240) {
			key = "Read_4.0_4.5_Minute";
		} else {
			key = "Read_4.5_Minute";
		}

		map.put(key, "articleId_" + article_id);
		MobclickAgent.onEventValue(this, "Article_Read_Time", map, time);
	}

}
