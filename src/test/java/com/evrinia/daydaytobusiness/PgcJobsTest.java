/*
 * Drives the app's article feed, article screen, comments, message lists and push handling under
 * Robolectric against a live HTTP server whose base address comes from the "hlg.server" system
 * property, then checks both what the screens show and what the server holds afterwards. Each test
 * seeds data through api() with fresh accounts from newUser(), logs the app in with enter() where
 * a write needs it, builds activities and acts through clicks, synthesized pulls and swipes. It
 * waits with waitFor() for network replies to reach the UI. Login state is static and tearDown
 * clears it, so a test is logged out unless it calls enter().
 */
package com.evrinia.daydaytobusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;

import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.context.ImageZoomActivity;
import com.evrinia.daydaytobusiness.fragment.PGCFragment;
import com.evrinia.daydaytobusiness.http.NetWorkBroadcast;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.login.activity.LoginActivity;
import com.evrinia.daydaytobusiness.login.activity.SplashActivity;
import com.evrinia.daydaytobusiness.modle.LoginInfo;
import com.evrinia.daydaytobusiness.pgc.activity.CommentReplayActivity;
import com.evrinia.daydaytobusiness.pgc.activity.MessageListActivity;
import com.evrinia.daydaytobusiness.pgc.activity.PgcDetailActivity;
import com.evrinia.daydaytobusiness.pgc.activity.PgcReportActivity;
import com.evrinia.daydaytobusiness.pgc.activity.UserReplyActivity;
import com.evrinia.daydaytobusiness.server.Server;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.igexin.sdk.PushManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PgcJobsTest {
	/**
	 * Gives each run fresh phone numbers and comment texts, so a registration or a lookup by
	 * comment content does not hit data left on the same server by earlier tests or runs.
	 */
	private static final Random RANDOM = new Random();
	/**
	 * Set by send() to the exact text in the edit box just before sending, which with an emoji
	 * picked is the typed text plus the emoji; tests read it right after send() returns. It is
	 * static because send() is static.
	 */
	private static String sent;
	/**
	 * Used for reading SMS codes during registration and, by reflection, for reading the report
	 * list and the push-token map.
	 */
	private Server server;

	@Before
	public void setUp() {
		// Taken anew for every test, so reports() and pushTokens() read the instance TestServer
		// hands out now.
		server = TestServer.get();
	}

	@After
	public void tearDown() {
		// Both are static, so without this reset a login from one test would leak into the next;
		// loggedOutWritesAskForLogin relies on starting with no login and no token.
		HlgApplication.mLoginInfo = null;
		PhoneClient.token = null;
	}

	// ------------------------------------------------------------------ the feed

	@Test
	public void feedShowsBannerAndNewestArticlesPagesToItsEndAndOpensAnArticle() throws Exception {
		// setup() runs the activity to resumed; tab 1 is the article feed, and idle() runs the
		// posted fragment work so shown() finds its view.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onChangeTab(1);
		idle();
		PGCFragment pgc = (PGCFragment) shown(main);
		final PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) pgc.getView().findViewById(R.id.mPullToRefreshListView);
		final ListView list = (ListView) ptr.getRefreshableView();
		final ViewPager banner = (ViewPager) pgc.getView().findViewById(R.id.adv_image);
		// The expected row count comes from the server's newest-article list fetched with a page
		// size of 100, so the screen must show every article on its first page for rows() to
		// match.
		final int articles = api("GET", "/article/v2/list", null, "type", "new", "page_size", "100").getAsJsonArray("data").size();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until both network loads have landed: the banner has pages and the list
				// holds exactly the server's articles, headers and footers excluded.
				return banner.getAdapter().getCount() > 0 && rows(list) == articles;
			}
		});
		idle();
		// the banner is drawn at its height, well above its row of dots
		assertTrue(banner.getHeight() > 5 * pgc.getView().findViewById(R.id.adv_circlePageIndicator).getHeight());
		// The feed stores its last banner and article replies in preferences under "avdList" and
		// "pgcList"; the offline part at the end of this test reads them back.
		JsonArray rec = new JsonParser().parse(PreferencesUtil.getString(main, "avdList")).getAsJsonArray();
		assertEquals(2, rec.size());
		assertTrue(PreferencesUtil.getString(main, "pgcList").contains("\"article_id\""));

		// pull up: nothing older is left, the list stays and the end is told
		pull(ptr, true);
		waitFor(notRefreshing(ptr));
		assertEquals(articles, rows(list));
		assertEquals(main.getString(R.string.load_end), toastText());
		// pull down: banner and first page again
		pull(ptr, false);
		waitFor(notRefreshing(ptr));
		idle();
		assertEquals(articles, rows(list));
		assertEquals(2, banner.getAdapter().getCount());

		// a banner page opens its article
		banner.setCurrentItem(0);
		idle();
		View page = banner.findViewWithTag(Integer.valueOf(0));
		page.performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PgcDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(rec.get(0).getAsJsonObject().get("article_id").getAsString(), open.getStringExtra("article_id"));

		// a row opens its article (the newest first)
		int first = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(first, null, list), first, 0);
		open = shadowOf(main).getNextStartedActivity();
		assertEquals("3", open.getStringExtra("article_id"));

		// offline, the feed comes from the stored replies
		int online = NetWorkBroadcast.CURRENT_NETWORK_TYPE;
		NetWorkBroadcast.CURRENT_NETWORK_TYPE = -1;
		try {
			MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
			off.onChangeTab(1);
			idle();
			View v = shown(off).getView();
			assertEquals(articles, rows((ListView) ((PullToRefreshBase<?>) v.findViewById(R.id.mPullToRefreshListView)).getRefreshableView()));
			assertEquals(2, ((ViewPager) v.findViewById(R.id.adv_image)).getAdapter().getCount());
		} finally {
			NetWorkBroadcast.CURRENT_NETWORK_TYPE = online;
		}
	}

	// ------------------------------------------------------------------ an article

	@Test
	public void articleShowsItsBlocksAndPagesCommentsToTheirEnd() throws Exception {
		// Eleven comments from a second account push the total past the screen's first page of 10,
		// so at least one more page must load.
		JsonObject other = newUser();
		for (int i = 0; i < 11; i++) {
			api("POST", "/article/comment", other, "article_id", "2", "content", "page " + i);
		}
		// The server's full count, fetched with a page size large enough to hold every comment, is
		// what the label and the fully paged list must match.
		final int total = api("GET", "/article/comment/list", null, "article_id", "2", "page_size", "1000").getAsJsonArray("data").size();
		final PgcDetailActivity detail = detail("2");
		final ListView comments = (ListView) detail.findViewById(R.id.lv_comments);
		assertEquals("长图模板怎么用", text(detail, R.id.tv_title));
		assertEquals("天天小编", text(detail, R.id.tv_top_author));
		LinearLayout content = (LinearLayout) detail.findViewById(R.id.ll_content);
		// Article 2 has two blocks: a text block first, then an image block identified by its
		// img_pgc_content view.
		assertEquals(2, content.getChildCount());
		assertEquals("长图模板由头部、可重复的中段和尾部组成。", ((TextView) content.getChildAt(0)).getText().toString());
		assertNotNull(content.getChildAt(1).findViewById(R.id.img_pgc_content));
		assertEquals(total + "条评论", text(detail, R.id.tv_comment_num));
		assertEquals(10, comments.getAdapter().getCount());

		final PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) detail.findViewById(R.id.pull_refresh_scrollview);
		assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());
		// Each pull up must add rows; if a pull added none the assertion fails instead of the loop
		// running forever.
		while (comments.getAdapter().getCount() < total) {
			final int before = comments.getAdapter().getCount();
			pull(ptr, true);
			waitFor(notRefreshing(ptr));
			assertTrue(comments.getAdapter().getCount() > before);
		}
		// Cleared so the toast checked next comes from this final pull and not from an earlier
		// one.
		ShadowToast.reset();
		pull(ptr, true);
		waitFor(notRefreshing(ptr));
		assertEquals(total, comments.getAdapter().getCount());
		assertEquals(detail.getString(R.string.load_end), toastText());
		// A pull down reloads the article and the first comment page; the content must still have
		// 2 blocks (not appended twice) and the list must be back to 10.
		pull(ptr, false);
		waitFor(notRefreshing(ptr));
		assertEquals(2, content.getChildCount());
		assertEquals(10, comments.getAdapter().getCount());
		pull(ptr, true);
		waitFor(notRefreshing(ptr));
		// Comments come newest first, so "page 10" must sit above "page 0" once the second page is
		// in.
		assertTrue(positionOf(comments, "page 0") > positionOf(comments, "page 10"));
		assertTrue(positionOf(comments, "page 10") >= 0);
	}

	@Test
	public void commentAndReplyAreWrittenWithTheEmojiPanel() throws Exception {
		// The comment count is parsed from a label such as "12条评论": dropping its last three
		// characters leaves "12".
		JsonObject me = enter(newUser());
		JsonObject other = newUser();
		api("POST", "/article/comment", other, "article_id", "3", "content", "other says hi");
		final PgcDetailActivity detail = detail("3");
		final ListView comments = (ListView) detail.findViewById(R.id.lv_comments);
		String label = text(detail, R.id.tv_comment_num);
		int count = Integer.parseInt(label.substring(0, label.length() - 3));

		// a comment
		detail.findViewById(R.id.tv_comment_content).performClick();
		Intent write = shadowOf(detail).getNextStartedActivityForResult().intent;
		// A plain comment opens the write window with to_user 0, while a reply below carries the
		// other account's user id.
		assertEquals(0, write.getIntExtra("to_user", -1));
		String said = "nice " + RANDOM.nextInt(100000);
		// With the emoji panel used, the sent text is the typed words plus an emoji, hence longer
		// and starting with them; the server must hold that exact text.
		CommentReplayActivity pop = send(write, said, true);
		final String shown = sent;
		assertTrue(shown.length() > said.length() && shown.startsWith(said));
		assertEquals(1, shadowOf(pop).getResultCode());
		assertNotNull(comment("3", shown, null));
		// The write window's result is handed back by hand, as Robolectric does not deliver it;
		// the detail screen then reloads, the new comment shows at the top and the count rises by
		// one.
		shadowOf(detail).receiveResult(write, shadowOf(pop).getResultCode(), shadowOf(pop).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return comments.getAdapter().getCount() > 0 && contentOf(comments, 0).equals(shown);
			}
		});
		assertEquals((count + 1) + "条评论", text(detail, R.id.tv_comment_num));

		// a reply to the other user's comment: the other user gets a message
		int pos = positionOf(comments, "other says hi");
		comments.performItemClick(row(comments, pos), pos, 0);
		Intent reply = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(other.get("user_id").getAsInt(), reply.getIntExtra("to_user", 0));
		CommentReplayActivity pop2 = send(reply, "thanks", false);
		assertTrue(pop2.isFinishing());
		JsonArray msgs = api("GET", "/user/msg/list", other, "type", "message").getAsJsonArray("data");
		assertEquals("thanks", msgs.get(0).getAsJsonObject().get("content").getAsString());
		assertEquals(me.get("nick").getAsString(), msgs.get(0).getAsJsonObject().getAsJsonObject("from_user").get("nick").getAsString());
		assertEquals("ttxs://post/detail/3", msgs.get(0).getAsJsonObject().get("redirect_url").getAsString());
	}

	@Test
	public void commentsAreLikedDeletedReportedAndCopied() throws Exception {
		JsonObject me = enter(newUser());
		JsonObject other = newUser();
		String mine = "mine " + RANDOM.nextInt(100000), theirs = "theirs " + RANDOM.nextInt(100000);
		api("POST", "/article/comment", other, "article_id", "3", "content", theirs);
		api("POST", "/article/comment", me, "article_id", "3", "content", mine);
		final PgcDetailActivity detail = detail("3");
		final ListView comments = (ListView) detail.findViewById(R.id.lv_comments);
		// The comment id is read from the server so the report intent and stored report can be
		// matched against it.
		final int theirId = comment("3", theirs, null).get("comment_id").getAsInt();

		// like, then unlike
		row(comments, positionOf(comments, theirs)).findViewById(R.id.ll_good).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "1".equals(((TextView) row(comments, positionOf(comments, theirs)).findViewById(R.id.tv_good_num)).getText().toString());
			}
		});
		assertEquals(1, comment("3", theirs, me).get("is_like").getAsInt());
		row(comments, positionOf(comments, theirs)).findViewById(R.id.ll_good).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return comment("3", theirs, null).get("like_count").getAsInt() == 0;
			}
		});

		// copy
		int pos = positionOf(comments, theirs);
		// The long press opens a sheet dialog whose copy button puts the comment text on the
		// clipboard.
		longClick(comments, pos);
		View sheet = shownDialog();
		sheet.findViewById(R.id.btn_copy_comment).performClick();
		ClipboardManager cm = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(theirs, cm.getPrimaryClip().getItemAt(0).getText().toString());

		// someone else's comment offers a report, never a delete; the server refuses a delete too
		longClick(comments, pos);
		sheet = shownDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("举报", ((TextView) sheet.findViewById(R.id.btn_delete_comment)).getText().toString());
		assertTrue(api("DELETE", "/article/comment", me, "article_id", "3", "comment_id", "" + theirId).get("code").getAsInt() != 0);
		sheet.findViewById(R.id.btn_delete_comment).performClick();
		assertFalse(dialog.isShowing());
		Intent report = shadowOf(detail).getNextStartedActivity();
		assertEquals(PgcReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(theirId, report.getIntExtra("ref_id", 0));
		assertEquals("article_comment", report.getStringExtra("ref_type"));
		PgcReportActivity rep = Robolectric.buildActivity(PgcReportActivity.class, report).setup().get();
		// Three invalid submits follow: no reason picked, reason 5 (其他) with no text, and text
		// over 400 characters. Each shows its own toast, and the server's report count must not
		// change.
		int reports = reports().size();
		View submit = rep.findViewById(R.id.tv_rightTitle_txt);
		submit.performClick();
		assertEquals("请选择举报原因", toastText());
		ListView reasons = (ListView) rep.findViewById(R.id.mNoScrollListView);
		reasons.performItemClick(reasons.getAdapter().getView(5, null, reasons), 5, 5);
		submit.performClick();
		assertEquals("请完善举报信息", toastText());
		StringBuilder tooLong = new StringBuilder();
		// Appends one character at a time until the length passes 400, so the text is 401
		// characters long, one over the limit.
		while (tooLong.length() <= 400) {
			tooLong.append("长");
		}
		((EditText) rep.findViewById(R.id.et_report_content)).setText(tooLong);
		submit.performClick();
		assertEquals("补充说明不能超过400字", toastText());
		assertEquals(reports, reports().size());
		((EditText) rep.findViewById(R.id.et_report_content)).setText("广告");
		// With short text the report is sent, the screen finishes and the stored report carries
		// the comment id, the chosen reason, the text and the reporter's user id.
		submit.performClick();
		waitFor(finishing(rep));
		JsonObject r = reports().get(reports().size() - 1);
		assertEquals("" + theirId, r.get("ref_id").getAsString());
		assertEquals("其他", r.get("reason").getAsString());
		assertEquals("广告", r.get("report_content").getAsString());
		assertEquals(me.get("user_id").getAsInt(), r.get("user_id").getAsInt());

		// one's own comment is deleted and the count goes down
		String label = text(detail, R.id.tv_comment_num);
		final int count = Integer.parseInt(label.substring(0, label.length() - 3));
		final int myPos = positionOf(comments, mine);
		longClick(comments, myPos);
		sheet = shownDialog();
		assertEquals("删除评论", ((TextView) sheet.findViewById(R.id.btn_delete_comment)).getText().toString());
		sheet.findViewById(R.id.btn_delete_comment).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(detail, R.id.tv_comment_num).equals((count - 1) + "条评论");
			}
		});
		assertEquals(-1, positionOf(comments, mine));
		assertNull(comment("3", mine, null));
	}

	@Test
	public void imageBlockIsFavouritedZoomedAndItsTemplateReused() throws Exception {
		final JsonObject me = enter(newUser());
		// In article 1 the block at index 1 is a free image (credit badge hidden) and the block at
		// index 3 is a paid one (badge shown).
		PgcDetailActivity detail = detail("1");
		LinearLayout content = (LinearLayout) detail.findViewById(R.id.ll_content);
		final View block = content.getChildAt(1);
		assertEquals(View.VISIBLE, block.findViewById(R.id.ll_pgc_imgbottom).getVisibility());
		assertEquals(View.GONE, block.findViewById(R.id.img_pgc_credit).getVisibility());
		assertEquals(View.VISIBLE, content.getChildAt(3).findViewById(R.id.img_pgc_credit).getVisibility());

		// A favourite toggles the label to 已收藏, stores material 101 on the server and sets
		// CacheData.isRefreshWall to 2; a second tap undoes it and empties the list.
		block.findViewById(R.id.ll_pgc_collect).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "已收藏".equals(((TextView) block.findViewById(R.id.tv_pgc_collect)).getText().toString());
			}
		});
		JsonArray favs = api("GET", "/user/favorite/list", me).getAsJsonArray("data");
		assertEquals(1, favs.size());
		assertEquals(101, favs.get(0).getAsJsonObject().getAsJsonObject("content").get("material_id").getAsInt());
		assertEquals(2, CacheData.isRefreshWall);
		block.findViewById(R.id.ll_pgc_collect).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "收藏".equals(((TextView) block.findViewById(R.id.tv_pgc_collect)).getText().toString());
			}
		});
		assertEquals(0, api("GET", "/user/favorite/list", me).getAsJsonArray("data").size());

		// Reusing a free template goes straight to AlbumActivity with its material_id.
		block.findViewById(R.id.ll_pgc_reused).performClick();
		assertEquals(101, albumOpened(detail).getIntExtra("material_id", 0));

		// the paid template is bought with the user's coins, then reused; its badge goes
		View paid = content.getChildAt(3);
		paid.findViewById(R.id.ll_pgc_reused).performClick();
		Dialog pay = ShadowDialog.getLatestDialog();
		pay.findViewById(R.id.ok).performClick();
		assertEquals(102, albumOpened(detail).getIntExtra("material_id", 0));
		assertEquals("102", api("GET", "/material/buy", me, "type", "list").getAsJsonObject("data").get("result").getAsString());
		assertEquals(0, HlgApplication.mLoginInfo.credit);
		assertEquals(View.GONE, paid.findViewById(R.id.img_pgc_credit).getVisibility());

		// A tap on the image opens the zoom screen for a result, with a flag that allows reuse and
		// the image's URI.
		block.findViewById(R.id.img_pgc_content).performClick();
		Intent zoom = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(ImageZoomActivity.class.getName(), zoom.getComponent().getClassName());
		assertEquals("PgcDetail", zoom.getStringExtra("mActivity"));
		assertTrue(zoom.getBooleanExtra("isRepeat", false));
		assertTrue(zoom.getStringExtra("imageUri").endsWith("/files/article1_pic1_600x800.png"));
		// the zoom screen's detail sheet: "repeat" answers 2 and the template is reused
		ImageZoomActivity z = Robolectric.buildActivity(ImageZoomActivity.class, zoom).setup().get();
		z.findViewById(R.id.img_zoom_dialog).performClick();
		shownDialog().findViewById(R.id.btn_repeat).performClick();
		assertTrue(z.isFinishing());
		assertEquals(2, shadowOf(z).getResultCode());
		shadowOf(detail).receiveResult(zoom, shadowOf(z).getResultCode(), shadowOf(z).getResultIntent());
		assertEquals(101, albumOpened(detail).getIntExtra("material_id", 0));
	}

	@Test
	public void articleIsSharedAndReported() throws Exception {
		enter(newUser());
		PgcDetailActivity detail = detail("1");
		detail.findViewById(R.id.img_title_right).performClick();
		View sheet = shownDialog();
		// Platform.SHARES grows by one entry per share; the entry records the platform name and
		// the shared values, which must include the article title and its ttxs link.
		int shares = Platform.SHARES.size();
		sheet.findViewById(R.id.ll_share_wechat).performClick();
		assertEquals(shares + 1, Platform.SHARES.size());
		Map<String, Object> share = Platform.SHARES.get(shares);
		assertEquals("Wechat", share.get("platform"));
		assertTrue(share.toString(), share.containsValue("三步做出一张促销海报"));
		assertTrue(share.toString(), share.containsValue("ttxs://post/detail/1"));

		// Reporting from the share sheet targets the article itself with ref_type "article";
		// reason 0 (垃圾营销) needs no extra text, so one submit sends it.
		sheet.findViewById(R.id.ll_share_report).performClick();
		Intent report = shadowOf(detail).getNextStartedActivity();
		assertEquals(1, report.getIntExtra("ref_id", 0));
		assertEquals("article", report.getStringExtra("ref_type"));
		PgcReportActivity rep = Robolectric.buildActivity(PgcReportActivity.class, report).setup().get();
		ListView reasons = (ListView) rep.findViewById(R.id.mNoScrollListView);
		reasons.performItemClick(reasons.getAdapter().getView(0, null, reasons), 0, 0);
		rep.findViewById(R.id.tv_rightTitle_txt).performClick();
		waitFor(finishing(rep));
		JsonObject r = reports().get(reports().size() - 1);
		assertEquals("article", r.get("ref_type").getAsString());
		assertEquals("垃圾营销", r.get("reason").getAsString());
	}

	@Test
	public void loggedOutWritesAskForLogin() throws Exception {
		// No enter() here: each write action (comment, long press, reply, favourite, report) must
		// start LoginActivity instead; assertLogin consumes that started intent each time.
		PgcDetailActivity detail = detail("1");
		detail.findViewById(R.id.tv_comment_content).performClick();
		assertLogin(detail);
		ListView comments = (ListView) detail.findViewById(R.id.lv_comments);
		longClick(comments, 0);
		assertLogin(detail);
		comments.performItemClick(row(comments, 0), 0, 0);
		assertLogin(detail);
		((LinearLayout) detail.findViewById(R.id.ll_content)).getChildAt(1).findViewById(R.id.ll_pgc_collect).performClick();
		assertLogin(detail);
		detail.findViewById(R.id.img_title_right).performClick();
		shownDialog().findViewById(R.id.ll_share_report).performClick();
		assertLogin(detail);
	}

	// ------------------------------------------------------------------ messages

	@Test
	public void noticesAndRepliesAreReadPagedDeletedAndOpenTheirArticle() throws Exception {
		final JsonObject me = enter(newUser());
		JsonObject other = newUser();
		// Each comment addressed to_user makes a reply message for the logged-in account: 11 of
		// them, which with the one notice the list later shows gives the 12 on the tab badge.
		for (int i = 0; i < 11; i++) {
			api("POST", "/article/comment", other, "article_id", "2", "to_user", me.get("user_id").getAsString(), "content", "re " + i);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onChangeTab(2);
		idle();
		final View tab = shown(main).getView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "12".equals(((TextView) tab.findViewById(R.id.tv_unread)).getText().toString());
			}
		});
		// The message icon opens the notice list, whose own badge counts the 11 unread replies.
		tab.findViewById(R.id.img_persion_message).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageListActivity.class.getName(), next.getComponent().getClassName());
		final MessageListActivity notices = Robolectric.buildActivity(MessageListActivity.class, next).setup().get();
		final ListView lv = (ListView) notices.findViewById(R.id.lv_message);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == 1 && notices.findViewById(R.id.tv_unread).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("11", text(notices, R.id.tv_unread));
		// Opening the notice list marks its notice read on the server.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return msgs(me, "notice").get(0).getAsJsonObject().get("is_read").getAsInt() == 1;
			}
		});
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) notices.findViewById(R.id.pull_refresh_scrollview);
		assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());
		// With only one notice, a pull up reaches the end and shows the 已加载到最底 toast.
		pull(ptr, true);
		waitFor(notRefreshing(ptr));
		assertEquals("已加载到最底", ShadowToast.getTextOfLatestToast());
		// A swipe reveals the delete button; the notice must disappear from the list and from the
		// server.
		swipeDelete(lv, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == 0;
			}
		});
		assertEquals(0, msgs(me, "notice").size());

		// Tapping the reply entry hides its unread badge and starts a screen the manifest can
		// resolve.
		notices.findViewById(R.id.rl_toReply).performClick();
		assertEquals(View.GONE, notices.findViewById(R.id.tv_unread).getVisibility());
		Intent toReplies = shadowOf(notices).getNextStartedActivity();
		assertNotNull(notices.getPackageManager().resolveActivity(toReplies, 0));
		UserReplyActivity replies = Robolectric.buildActivity(UserReplyActivity.class, toReplies).setup().get();
		final ListView rl = (ListView) replies.findViewById(R.id.lv_reply);
		// The reply list shows its first 10 newest first ("re 10" on top); one pull adds the 11th,
		// a second pull only toasts the end, and opening the list marks the replies read.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rl.getAdapter().getCount() == 10;
			}
		});
		assertEquals("re 10", ((TextView) row(rl, 0).findViewById(R.id.tv_msg_content)).getText().toString());
		PullToRefreshBase<?> rptr = (PullToRefreshBase<?>) replies.findViewById(R.id.pull_refresh_scrollview);
		pull(rptr, true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rl.getAdapter().getCount() == 11;
			}
		});
		waitFor(notRefreshing(rptr));
		pull(rptr, true);
		waitFor(notRefreshing(rptr));
		assertEquals(11, rl.getAdapter().getCount());
		assertEquals("已加载到最底", ShadowToast.getTextOfLatestToast());
		assertEquals(1, msgs(me, "message").get(0).getAsJsonObject().get("is_read").getAsInt());

		// Position 1 is the second newest reply, "re 9", so only that one must be gone from the
		// server.
		swipeDelete(rl, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rl.getAdapter().getCount() == 10;
			}
		});
		JsonArray left = msgs(me, "message");
		assertEquals(10, left.size());
		assertFalse(left.toString().contains("\"re 9\""));

		// A reply row opens the article it was written on.
		rl.performItemClick(row(rl, 0), 0, 0);
		Intent art = shadowOf(replies).getNextStartedActivity();
		assertEquals(PgcDetailActivity.class.getName(), art.getComponent().getClassName());
		assertEquals("2", art.getStringExtra("article_id"));
	}

	// ------------------------------------------------------------------ push

	@Test
	public void startRegistersGetuiClientId() throws Exception {
		// With the client id cleared, a fresh splash start must obtain a new one and register it
		// with the server before the wait ends.
		CacheData.cid = null;
		Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return CacheData.cid != null && pushTokens().containsKey(CacheData.cid);
			}
		});
		// logged in, the client id is kept for the user (called as the start calls it: a logged-in start
		// stops here in StickerSyncUtil's sync, as the bundled database asset is missing)
		final JsonObject me = enter(newUser());
		// Starting the push SDK again with a login present must bind the same client id to the
		// account's user id on the server.
		PushManager.getInstance().initialize(RuntimeEnvironment.getApplication());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return me.get("user_id").getAsInt() == pushTokens().get(CacheData.cid);
			}
		});
	}

	@Test
	public void pushedPayloadsNotifyAndOpenTheirScreens() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		final JsonObject me = enter(newUser());
		JsonObject other = newUser();
		api("POST", "/article/comment", other, "article_id", "1", "to_user", me.get("user_id").getAsString(), "content", "pushed");
		// The id of the reply message just made; the background push below must mark it read.
		int msgId = msgs(me, "message").get(0).getAsJsonObject().get("msg_id").getAsInt();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// in the foreground an article push is only received
		push("{\"type\":\"message\",\"msg_id\":" + msgId + ",\"redirect_url\":\"ttxs://post/detail/1\",\"title\":\"t\",\"body\":\"b\"}");
		// No notification has been posted yet, and in the foreground a message push posts none.
		assertNull(shadowOf(nm).getNotification(0));
		// a bad payload shows nothing
		setBackground(true);
		push("not json");
		assertNull(shadowOf(nm).getNotification(0));

		// in the background: a reply opens its article and marks the message read
		push("{\"type\":\"message\",\"msg_id\":" + msgId + ",\"redirect_url\":\"ttxs://post/detail/1\",\"title\":\"回复\",\"body\":\"pushed\"}");
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("回复", shadowOf(n).getContentTitle().toString());
		assertEquals("pushed", shadowOf(n).getContentText().toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PgcDetailActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("1", tap.getStringExtra("article_id"));
		Robolectric.buildActivity(PgcDetailActivity.class, tap).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return msgs(me, "message").get(0).getAsJsonObject().get("is_read").getAsInt() == 1;
			}
		});

		// a notice opens the notice list
		push("{\"type\":\"notice\",\"msg_id\":1,\"title\":\"公告\",\"body\":\"b\"}");
		tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(MessageListActivity.class.getName(), tap.getComponent().getClassName());

		// msg_push opens the screen on top, in the foreground as well
		setBackground(false);
		push("{\"type\":\"msg_push\",\"title\":\"活动\",\"body\":\"b\"}");
		tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(com.evrinia.daydaytobusiness.context.base.BaseActivity.getTopActivity().getClass().getName(),
				tap.getComponent().getClassName());
	}

	// ------------------------------------------------------------------ screen helpers

	private static void idle() {
		// Runs every task already queued on the main looper, such as posted fragment and adapter
		// work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> c) throws Exception {
		TestServer.waitFor(c);
	}

	private static Callable<Boolean> notRefreshing(final PullToRefreshBase<?> ptr) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return !ptr.isRefreshing();
			}
		};
	}

	private static Callable<Boolean> finishing(final android.app.Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	/** A finger drag at the end (up) or the start (down) of the content, as the user pulls (again if the content moved). */
	private static void pull(PullToRefreshBase<?> ptr, boolean up) {
		View v = ptr.getRefreshableView();
		// Up to 5 attempts, because a drag may not be taken while the list is still settling or
		// the content moved after loading; each attempt first lets 500 ms of queued work run.
		for (int tries = 0; tries < 5 && !ptr.isRefreshing(); tries++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (v instanceof ScrollView) {
				// A scroll view is moved to its child's full height (the end) or to 0; a list is
				// scrolled 20 times by 200 px, 4000 px in all, toward the chosen end.
				v.scrollTo(0, up ? ((ScrollView) v).getChildAt(0).getHeight() : 0);
			} else {
				for (int i = 0; i < 20; i++) {
					((ListView) v).scrollListBy(up ? 200 : -200);
				}
			}
			// the events go to the pull view as its parent's dispatch hands them on once it takes the drag
			float x = ptr.getWidth() / 2f, y = ptr.getHeight() * (up ? 0.8f : 0.2f), dy = up ? -20 : 20;
			long t = SystemClock.uptimeMillis();
			// Moves go to onInterceptTouchEvent until it returns true, as a parent would route
			// them, and then to onTouchEvent.
			boolean dragging = ptr.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 30; i++) {
				MotionEvent move = MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * dy, 0);
				if (dragging) {
					ptr.onTouchEvent(move);
				} else {
					dragging = ptr.onInterceptTouchEvent(move);
				}
			}
			// The release comes 20 ms after the last move, at the end point of the drag.
			ptr.onTouchEvent(MotionEvent.obtain(t, t + 320, MotionEvent.ACTION_UP, x, y + 30 * dy, 0));
		}
		// If none of the attempts started a refresh, the test fails here rather than waiting on a
		// pull that never began.
		assertTrue("pull not taken", ptr.isRefreshing());
	}

	private static Fragment shown(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// The first attached fragment whose view is on screen is taken as the current tab;
			// none found is an assertion failure.
			if (!f.isDetached() && f.getView() != null && f.getView().isShown()) {
				return f;
			}
		}
		throw new AssertionError("no tab shown");
	}

	private static int rows(ListView list) {
		// Adapter counts include header and footer views, so they are subtracted to count data
		// rows only.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int pos) {
		// Measuring at a fixed width of 480 and laying out creates the row views; getChildAt
		// counts from the first visible position, so the adapter position is converted to a child
		// index.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private static String contentOf(ListView list, int pos) {
		return ((TextView) row(list, pos).findViewById(R.id.tv_content)).getText().toString();
	}

	/**
	 * Linear scan by the text in tv_content; -1 when no row matches.
	 */
	private static int positionOf(ListView list, String content) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (contentOf(list, i).equals(content)) {
				return i;
			}
		}
		return -1;
	}

	private static void longClick(ListView list, int pos) {
		View v = row(list, pos);
		// Calls the long-click listener directly with the laid-out row and id 0, without touch
		// timing.
		list.getOnItemLongClickListener().onItemLongClick(list, v, pos, 0);
	}

	private static void swipeDelete(ListView list, int pos) {
		View r = row(list, pos);
		// The swipe starts 10 px from the list's right edge at the row's vertical middle and moves
		// left 30 px per step, 300 px in all over 10 steps.
		float y = r.getTop() + r.getHeight() / 2f, x = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 30, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 300, y, 0));
		idle();
		// After the swipe settles, the row is laid out again and searched for a TextView labelled
		// 删除.
		View delete = find((ViewGroup) row(list, pos), TextView.class, "删除");
		assertNotNull("no delete button", delete);
		delete.performClick();
	}

	/** The first view under g of the type (and with the text, if given). */
	private static <T extends View> T find(ViewGroup g, Class<T> type, String text) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			// Depth-first: a child is checked before its own children. When text is given, a
			// matching type is cast to TextView, so a text is only meaningful with TextView types.
			if (type.isInstance(c) && (text == null || text.equals(((TextView) c).getText().toString()))) {
				return type.cast(c);
			}
			T in = c instanceof ViewGroup ? find((ViewGroup) c, type, text) : null;
			if (in != null) {
				return in;
			}
		}
		return null;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toastText() {
		View v = ShadowToast.getLatestToast().getView();
		// A toast with its own view shows its text in android.R.id.message; otherwise the shadow's
		// recorded text is used.
		TextView t = v == null ? null : (TextView) v.findViewById(android.R.id.message);
		return t != null ? t.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	private static View shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog must be showing; its decor view is returned so buttons can be found by
		// id.
		assertTrue(d.isShowing());
		return d.getWindow().getDecorView();
	}

	private static void assertLogin(android.app.Activity a) {
		// Consumes the next started activity; none started, or a start of another screen, fails.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
	}

	private static Intent albumOpened(final android.app.Activity a) throws Exception {
		final Intent[] got = new Intent[1];
		// The album start may follow a network reply, so it is polled; each poll consumes one
		// started intent, and the first one found must be the album.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				got[0] = shadowOf(a).getNextStartedActivity();
				return got[0] != null;
			}
		});
		assertEquals(AlbumActivity.class.getName(), got[0].getComponent().getClassName());
		return got[0];
	}

	private static PgcDetailActivity detail(String articleId) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PgcDetailActivity.class).putExtra("article_id", articleId);
		final PgcDetailActivity d = Robolectric.buildActivity(PgcDetailActivity.class, i).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the count label has loaded, at least one content block exists, and
				// either comments are listed or the count starts with "0".
				return text(d, R.id.tv_comment_num).endsWith("条评论") && ((LinearLayout) d.findViewById(R.id.ll_content)).getChildCount() > 0
						&& (((ListView) d.findViewById(R.id.lv_comments)).getAdapter().getCount() > 0 || text(d, R.id.tv_comment_num).startsWith("0"));
			}
		});
		return d;
	}

	/** Opens the comment window, shows the emoji panel (for a comment, picks an emoji), types and sends. */
	private static CommentReplayActivity send(Intent write, String said, boolean emoji) throws Exception {
		final CommentReplayActivity pop = Robolectric.buildActivity(CommentReplayActivity.class, write).setup().get();
		EditText et = (EditText) pop.findViewById(R.id.et_detail_comment);
		// An empty send must only toast and keep the window open.
		pop.findViewById(R.id.btn_detail_send).performClick();
		assertEquals("请输入评论内容", toastText());
		assertFalse(pop.isFinishing());
		et.setText(said);
		// The cursor goes to the end so an emoji is inserted after the typed text.
		et.setSelection(said.length());
		if (emoji) {
			pop.findViewById(R.id.img_detail_emojicon).performClick();
			// 200 ms lets the emoji panel show before its first grid cell is picked.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			View panel = pop.findViewById(R.id.emojicons);
			assertEquals(View.VISIBLE, panel.getVisibility());
			GridView grid = find((ViewGroup) panel, GridView.class, null);
			grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		}
		sent = et.getText().toString();
		pop.findViewById(R.id.btn_detail_send).performClick();
		// A successful send closes the window; the result code is read by the caller.
		waitFor(finishing(pop));
		return pop;
	}

	private static void push(String payload) {
		// The payload is delivered as UTF-8 bytes, then queued main-looper work runs so any
		// notification is posted before checks.
		PushManager.deliverPayload(RuntimeEnvironment.getApplication(), payload.getBytes(StandardCharsets.UTF_8));
		idle();
	}

	private static void setBackground(boolean background) {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
		p.processName = app.getPackageName();
		p.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// Replaces the process list with one entry for this package, at cached importance for
		// background or foreground importance otherwise.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
	}

	// ------------------------------------------------------------------ server helpers

	/** Registers a new account through the SMS-code path; its login data. */
	private JsonObject newUser() throws Exception {
		// "137" plus 8 zero-padded digits gives 11 digits, e.g. 42 becomes 13700000042, and the
		// nick "u0042" from its last four digits.
		String mobile = "137" + String.format("%08d", RANDOM.nextInt(100000000));
		// Requesting the code first is needed so getSmsCode has a code to return for this number.
		api("POST", "/user/v2/verify", null, "mobile", mobile);
		return api("POST", "/user/register", null, "type", "0", "mobile", mobile, "password", "secret1",
				"verify", server.getSmsCode(mobile), "nick", "u" + mobile.substring(7)).getAsJsonObject("data");
	}

	/** Logs the app in with the account, as the start restores a stored login. */
	private static JsonObject enter(JsonObject login) {
		// Stores the login JSON where a start reads it, sets the static login and request token,
		// and clears cached template purchases so an earlier account's buys do not carry over.
		PreferencesUtil.putString(RuntimeEnvironment.getApplication(), "logininfo", login.toString());
		HlgApplication.mLoginInfo = new Gson().fromJson(login, LoginInfo.class);
		PhoneClient.token = HlgApplication.mLoginInfo.token;
		CacheData.mTemBuyRecordList.clear();
		return login;
	}

	private static JsonArray msgs(JsonObject user, String type) throws Exception {
		// A page size of 100 is taken as large enough to return the whole list in one request.
		return api("GET", "/user/msg/list", user, "type", type, "page_size", "100").getAsJsonArray("data");
	}

	/** The article's comment with this content as the user sees it, or null. */
	private static JsonObject comment(String articleId, String content, JsonObject user) throws Exception {
		// With a null user no token is sent, so fields such as is_like reflect an anonymous view.
		for (JsonElement e : api("GET", "/article/comment/list", user, "article_id", articleId, "page_size", "1000").getAsJsonArray("data")) {
			if (e.getAsJsonObject().get("content").getAsString().equals(content)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<JsonObject> reports() throws Exception {
		// Reads the server's private list by reflection and copies it while holding the server's
		// monitor, so the snapshot compared by the test does not change afterwards.
		Field f = Server.class.getDeclaredField("reports");
		f.setAccessible(true);
		synchronized (server) {
			return new ArrayList<JsonObject>((List<JsonObject>) f.get(server));
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Integer> pushTokens() throws Exception {
		// Unlike reports(), this returns the server's live map with no copy or lock; waitFor polls
		// read it directly.
		Field f = Server.class.getDeclaredField("pushTokens");
		f.setAccessible(true);
		return (Map<String, Integer>) f.get(server);
	}

	/** One request to the replacement server, as the protocol has it; the whole reply. */
	private static JsonObject api(String method, String path, JsonObject user, String... kv) throws Exception {
		// kv holds key, value pairs in order; e.g. "type","new","page_size","100" gives the query
		// "?type=new&page_size=100" for GET and a JSON body of string values otherwise. An odd
		// length throws at kv[i + 1].
		JsonObject p = new JsonObject();
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			p.addProperty(kv[i], kv[i + 1]);
			q.append(q.length() == 0 ? "?" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		boolean get = method.equals("GET");
		URL url = new URL(System.getProperty("hlg.server") + path + (get ? q : ""));
		// The request bypasses any configured proxy; the token header is sent only when a user is
		// given.
		HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		c.setRequestMethod(method);
		if (user != null) {
			c.setRequestProperty("token", user.get("token").getAsString());
		}
		if (!get) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = c.getOutputStream();
			out.write(p.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		byte[] body = readAll(c);
		return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static byte[] readAll(HttpURLConnection c) throws Exception {
		// getInputStream throws for an HTTP error status, so such a reply fails the test instead
		// of being parsed.
		java.io.InputStream in = c.getInputStream();
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads in 8 KB chunks until the stream ends, collecting the whole reply body.
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		in.close();
		return b.toByteArray();
	}
}
