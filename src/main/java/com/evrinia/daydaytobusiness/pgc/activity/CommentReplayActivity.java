/*
 * Bottom-docked screen where the user writes an article comment, or a reply to another user, using
 * text or emoji. The article id, target user and nickname arrive in the launching Intent, and a
 * target of 0 means a plain comment. The keyboard opens shortly after the window attaches, and the
 * emoji button switches between keyboard and emoji panel. Sending posts JSON to the comment
 * endpoint; on a confirmed result the screen closes with result code 1.
 */
package com.evrinia.daydaytobusiness.pgc.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment.OnEmojiconClickedListener;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.EmojiconsFragment.OnEmojiconBackspaceClickedListener;
import com.rockerhieu.emojicon.emoji.Emojicon;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CommentReplayActivity extends FragmentActivity implements
		OnEmojiconClickedListener, OnEmojiconBackspaceClickedListener {
	@ViewInject(R.id.emojicons)
	FrameLayout emojicons;
	@ViewInject(R.id.et_detail_comment)
	EmojiconEditText et_detail_comment;
	@ViewInject(R.id.img_detail_emojicon)
	ImageView img_detail_emojicon;

	/**
	 * Set while a send is in flight so repeated taps don't post the comment twice; any response or
	 * failure clears it.
	 */
	private boolean isReplying;
	private InputMethodManager inputManager;
	private int to_user;
	private String article_id;
	/**
	 * True while the emoji panel, not the keyboard, is the active input.
	 */
	boolean isEmojicon = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pop_pgc_comment);
		ViewUtils.inject(this);
		Window window = this.getWindow();
		Intent intent = this.getIntent();
		article_id = intent.getStringExtra("article_id");
		// Defaults to 0 when the extra is missing, which the code treats as a new comment rather
		// than a reply.
		to_user = intent.getIntExtra("to_user", 0);
		String user_nick = intent.getStringExtra("user_nick");
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the window is full width, only as tall as
		// its content, and pinned to the bottom edge.
		window.setLayout(-1, -2);
		window.setGravity(Gravity.BOTTOM);
		setEmojiconFragment(false);
		inputManager = (InputMethodManager) et_detail_comment.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (to_user == 0) {
			et_detail_comment.setHint("写评论...");
		} else {
			et_detail_comment.setHint("回复" + user_nick);
		}
		// Returning true while the emoji panel shows consumes the touch, so tapping the text field
		// then neither moves focus nor raises the keyboard over the panel.
		et_detail_comment.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return emojicons.getVisibility() == View.VISIBLE;
			}
		});
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The keyboard is requested only after the window is attached, and then with a 300 ms
		// delay.
		delayforOpenKeyBoard();
	}

	/**
	 * 默認打開
	 */
	private void delayforOpenKeyBoard() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				openInputMode();
			}
		}, 300);
	}

	private void setEmojiconFragment(boolean useSystemDefault) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.emojicons,
						EmojiconsFragment.newInstance(useSystemDefault))
				.commit();
	}

	private void openInputMode() {
		et_detail_comment.setFocusable(true);
		et_detail_comment.setFocusableInTouchMode(true);
		et_detail_comment.requestFocus();
		// toggleSoftInput flips the keyboard rather than forcing it open, so calling this while
		// the keyboard is already shown would hide it.
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void hideInputMode() {
		inputManager.hideSoftInputFromWindow(et_detail_comment.getWindowToken(),
				0);
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(et_detail_comment, emojicon);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(et_detail_comment);
	}

	@OnClick({ R.id.img_detail_emojicon, R.id.btn_detail_send })
	void onBtnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_detail_send:
			// Taps while a request is pending are ignored.
			if (!isReplying) {
				isReplying = true;
				String commentStr = et_detail_comment.getText().toString();
				// An empty comment resets the guard so the user can send again after typing.
				if (StringUtil.isEmpty(commentStr)) {
					isReplying = false;
					ToastUtils.showToast("请输入评论内容");
					return;
				}
				JSONObject json = new JSONObject();
				try {
					json.put("article_id", article_id);
					// to_user is sent only for replies; a plain comment leaves it out.
					if (to_user != 0) {
						json.put("to_user", to_user);
					}
					json.put("content", commentStr);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Both callbacks clear isReplying, so sending is possible again after any outcome.
				PhoneClient.requestAllData(HttpMethod.POST, "/article/comment",
						json, new RequestCallBack<String>() {

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								isReplying = false;
								try {
									JSONObject obj = new JSONObject(
											responseInfo.result);
									// Success needs code 0 and data.result true; then the keyboard
									// is hidden, result code 1 goes back to the caller and the
									// screen closes. A nonzero code shows the server's msg. A
									// missing code or a false result leaves the screen open.
									if (obj.has("code")) {
										int resultCode = obj.getInt("code");
										if (resultCode == 0) {
											// data is turned into text and parsed again as an
											// object; if it isn't one, the exception is caught and
											// only printed.
											JSONObject jdata = new JSONObject(
													obj.getString("data")
															.toString());
											boolean result = jdata
													.getBoolean("result");
											if (result) {
												hideInputMode();
												Intent itent = new Intent();
												setResult(1, itent);
												finish();
											}
										} else {
											ToastUtils.showToast(obj
													.getString("msg"));
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								isReplying = false;
							}
						});

			}
			break;

		case R.id.img_detail_emojicon:
			// Each tap switches between emoji panel and keyboard.
			isEmojicon = !isEmojicon;
			if (isEmojicon) {
				img_detail_emojicon
						.setImageResource(R.drawable.icon_pgc_keyboard);
				// The keyboard is hidden first, and the panel is shown 100 ms later.
				hideInputMode();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						emojicons.setVisibility(View.VISIBLE);
					}
				}, 100);
			} else {
				img_detail_emojicon.setImageResource(R.drawable.icon_pgc_smile);
				// Going back, the keyboard is reopened and the panel is hidden at once.
				openInputMode();
				emojicons.setVisibility(View.GONE);
			}

			break;
		default:
			break;
		}
	}
}
