/*
 * Drives the app's account features end to end under Robolectric, opening MainActivity on its "me"
 * tab and working its views as a user would. Each test clicks and types into real screens, starts
 * each next screen by hand with next and passes results back with returnResult. It checks both the
 * screens and the server reached at the hlg.server system property, which api calls directly.
 * Accounts are made with random mobiles and nanoTime ids so tests never share a user. Asynchronous
 * effects are awaited with until, and the sharesdk properties set through prop are cleared in
 * tearDown.
 */
package com.evrinia.daydaytobusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.event.LoginEvent;
import com.evrinia.daydaytobusiness.fragment.UserFragment;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.login.activity.LoginActivity;
import com.evrinia.daydaytobusiness.modle.CloundTagResource;
import com.evrinia.daydaytobusiness.server.Server;
import com.evrinia.daydaytobusiness.user.activity.InviteFriendActivity;
import com.evrinia.daydaytobusiness.user.activity.InvitedCodeActivity;
import com.evrinia.daydaytobusiness.util.DataCleanManager;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import de.greenrobot.event.EventBus;

/** The account jobs, each driven from MainActivity's "me" tab as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Unseeded, so freeMobile gives different numbers on each run.
	 */
	private static final Random RANDOM = new Random();
	private ActivityController<MainActivity> main;
	/**
	 * Every system property set through prop, so tearDown can clear it and no platform account
	 * carries over into the next test.
	 */
	private final List<String> props = new ArrayList<String>();

	@Before
	public void setUp() {
		TestServer.get();
		// These statics outlive a single test in the same JVM; clearing them starts each test
		// logged out.
		HlgApplication.mLoginInfo = null;
		PhoneClient.token = null;
		CacheData.isRefreshWall = 0;
	}

	@After
	public void tearDown() {
		for (String p : props) {
			System.clearProperty(p);
		}
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void phoneLoginFromTheMeTabStoresTheLoginAndShowsTheUser() throws Exception {
		// Relies on the server already holding 13800000000 with password 123456 as user 10001.
		loginByPhone("13800000000", "123456");
		assertEquals(10001, HlgApplication.mLoginInfo.user_id);
		assertTrue(PreferencesUtil.getString(app(), "logininfo").contains("\"token\""));
		final JSONObject info = api("GET", "/user/info", PhoneClient.token, null);
		assertEquals(10001, info.getInt("user_id"));
		final View me = meTab();
		// The me tab fills in after the login returns, so the test waits until the credit matches
		// the server and the logged-out panel is gone.
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return text(me, R.id.tv_persion_credit).equals(info.getString("credit")) && me.findViewById(R.id.rl_unlogin).getVisibility() == View.GONE;
			}
		});
		assertEquals("天商号:10001", text(me, R.id.tv_persion_num));
	}

	@Test
	public void phoneLoginRefusesEmptyShortAndWrongEntries() throws Exception {
		Activity phone = openPhoneLogin();
		// The first three entries (empty phone, ten-digit phone, five-digit password) are checked
		// without until, so their toasts must be shown by the time the looper idles.
		type(phone, R.id.et_login_phone, "");
		click(phone, R.id.btn_login_phone);
		assertEquals("手机号码或密码不能为空!", lastToast());
		type(phone, R.id.et_login_phone, "1380000000");
		type(phone, R.id.et_login_password, "123456");
		click(phone, R.id.btn_login_phone);
		assertEquals("手机号码不正确!", lastToast());
		type(phone, R.id.et_login_phone, "13800000000");
		type(phone, R.id.et_login_password, "12345");
		click(phone, R.id.btn_login_phone);
		assertEquals("密码不正确!", lastToast());
		// A seven-digit password gets past those checks and goes to the server, so the reply is
		// awaited.
		type(phone, R.id.et_login_password, "1234567");
		click(phone, R.id.btn_login_phone);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return "手机号或密码错误".equals(lastToast());
			}
		});
		// A refused login stores nothing and leaves the phone screen open.
		assertNull(HlgApplication.mLoginInfo);
		assertFalse(phone.isFinishing());
	}

	@Test
	public void wechatLoginRegistersTheNewUserAndLogsIn() throws Exception {
		String openid = account("Wechat", "openid");
		// The nickname uses the last four characters of the fresh id: an id of t123456789 gives
		// wx_shop_6789.
		prop("sharesdk.Wechat.nickname", "wx_shop_" + openid.substring(openid.length() - 4));
		final LoginActivity login = openLogin();
		click(login, R.id.ll_weixin);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(2, HlgApplication.mLoginInfo.login_type);
		JSONObject bind = api("GET", "/user/bind", PhoneClient.token, null);
		assertTrue(bind.getBoolean("weixin"));
		// A user made through this platform reports its mobile as "0" until a phone is bound.
		assertEquals("0", bind.getString("mobile"));
		// the same WeChat account logs in to the same user next time
		JSONObject again = api("POST", "/user/login", null, "{\"type\":2,\"third_uid\":\"" + openid + "\"}");
		assertEquals(HlgApplication.mLoginInfo.user_id, again.getInt("user_id"));
	}

	@Test
	public void weiboNewUserFromTheInviteScreensLoginSheetPicksANickAndRedeems() throws Exception {
		JSONObject friend = newUser("friend_1");
		account("SinaWeibo", "id");
		prop("sharesdk.SinaWeibo.name", "微博 user!");
		openMain();
		Activity settings = openSettings();
		assertEquals("填写邀请码", ((TextView) settings.findViewById(R.id.btn_exchange)).getText().toString());
		click(settings, R.id.btn_exchange);
		final Activity code = next(settings);
		assertTrue(code instanceof InvitedCodeActivity);
		type(code, R.id.et_id, String.valueOf(friend.getInt("user_id")));
		// A nick that does not match friend_1, so the first exchange after login is refused and
		// the second, with the right nick, succeeds.
		type(code, R.id.et_nickname, "friend_x");
		click(code, R.id.btn_exchange);
		// The exchange is tried while logged out, so a login sheet appears instead of a request.
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, sheet.findViewById(R.id.ll_change).getVisibility());
		sheet.findViewById(R.id.ll_login_weibo).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(code).peekNextStartedActivity() != null;
			}
		});
		Activity nick = next(code);
		// A three-character nick is refused before anything is sent.
		type(nick, R.id.et_regist_nickname, "abc");
		click(nick, R.id.btn_complete);
		assertEquals("输入昵称长度不正确!", lastToast());
		type(nick, R.id.et_regist_nickname, "微博用户_ok");
		click(nick, R.id.btn_complete);
		until(finishing(nick));
		assertEquals(1, HlgApplication.mLoginInfo.login_type);
		assertTrue(api("GET", "/user/bind", PhoneClient.token, null).getBoolean("weibo"));
		// The nickname screen's result goes back to the code screen, which closes the sheet and
		// retries the exchange with the fields as typed.
		returnResult(code, nick);
		assertFalse(sheet.isShowing());
		until(toastIs("天商号或昵称不正确"));
		type(code, R.id.et_nickname, "friend_1");
		click(code, R.id.btn_exchange);
		until(toastIs("兑换成功"));
		// Inviter and new user both end at the same credit after the exchange.
		assertEquals(30, api("GET", "/user/info", PhoneClient.token, null).getInt("credit"));
		assertEquals(30, api("GET", "/user/info", friend.getString("token"), null).getInt("credit"));
	}

	@Test
	public void registerInTwoStepsUploadsTheAvatarAndLandsOnMain() throws Exception {
		LoginActivity login = openLogin();
		click(login, R.id.btn_regist);
		Activity one = next(login);
		type(one, R.id.et_regist_nickname, "ab");
		click(one, R.id.btn_next);
		assertEquals("输入昵称长度不正确!", lastToast());
		click(one, R.id.img_avatar);
		Intent pick = shadowOf(one).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result is a content URI, which leads the screen to start a crop; the crop
		// result carries a 200 by 200 bitmap in the "data" extra.
		shadowOf(one).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(one).getNextStartedActivity();
		Bitmap avatar = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		avatar.eraseColor(0xff3366cc);
		shadowOf(one).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", avatar));
		type(one, R.id.et_regist_nickname, "新店主_01");
		click(one, R.id.btn_next);
		final Activity two = next(one);
		String mobile = freeMobile();
		type(two, R.id.et_regist_phone, mobile);
		click(two, R.id.btn_verify);
		String code = code(two, mobile);
		type(two, R.id.et_verify, code);
		type(two, R.id.et_regist_password, "secret1");
		click(two, R.id.btn_regist);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return two.isFinishing();
			}
		});
		assertEquals(MainActivity.class.getName(), shadowOf(two).getNextStartedActivity().getComponent().getClassName());
		main.pause().resume(); // MainActivity is singleTask: the one below comes back
		assertEquals("新店主_01", text(meTab(), R.id.tv_persion_name));
		JSONObject info = api("GET", "/user/info", PhoneClient.token, null);
		// The uploaded avatar comes back as a _100x100.jpg URL whose download holds more than 100
		// bytes.
		assertTrue(info.getString("avatar").endsWith("_100x100.jpg"));
		assertTrue(download(info.getString("avatar")).length > 100);
		assertEquals(HlgApplication.mLoginInfo.user_id, api("POST", "/user/login", null,
				"{\"type\":0,\"mobile\":\"" + mobile + "\",\"password\":\"secret1\"}").getInt("user_id"));
	}

	@Test
	public void registerFromTheFeedbackLoginSheetRefusesATakenPhoneAndAWrongCode() throws Exception {
		openMain();
		Activity settings = openSettings();
		click(settings, R.id.rl_feed_back);
		final Activity feedback = next(settings);
		String content = "from a new user " + System.nanoTime();
		type(feedback, R.id.et_feed_back, content);
		click(feedback, R.id.tv_rightTitle_txt);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_login_regist).performClick();
		final Activity one = next(feedback);
		type(one, R.id.et_regist_nickname, "shop_two");
		click(one, R.id.btn_next);
		final Activity two = next(one);
		EditText phone = (EditText) two.findViewById(R.id.et_regist_phone);
		type(two, R.id.et_regist_phone, "13800000000");
		// Losing focus triggers the check for an already-registered phone; the popup that shows it
		// is read through reflection.
		phone.getOnFocusChangeListener().onFocusChange(phone, false);
		final android.widget.PopupWindow taken = (android.widget.PopupWindow) field(two, "pop");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return taken.isShowing();
			}
		});
		String mobile = freeMobile();
		type(two, R.id.et_regist_phone, mobile);
		click(two, R.id.btn_verify);
		String code = code(two, mobile);
		// Picks whichever of two six-digit codes differs from the real one, so the entry is always
		// wrong.
		type(two, R.id.et_verify, "000000".equals(code) ? "111111" : "000000");
		type(two, R.id.et_regist_password, "secret1");
		click(two, R.id.btn_regist);
		assertEquals("请检查手机号或验证码", lastToast());
		type(two, R.id.et_verify, code);
		click(two, R.id.btn_regist);
		until(finishing(two));
		// Results are handed back one screen at a time: step two finishes step one, and step one's
		// result lets the feedback screen send its text as the new user.
		returnResult(one, two);
		assertTrue(one.isFinishing());
		returnResult(feedback, one);
		until(finishing(feedback));
		assertTrue(TestServer.get().feedbackText().contains("{\"user_id\":" + HlgApplication.mLoginInfo.user_id + ",\"content\":\"" + content + "\""));
		String again = "{\"type\":0,\"nick\":\"shop_3\",\"mobile\":\"13800000000\",\"verify\":\"1\",\"password\":\"secret1\"}";
		// Uses call instead of api because this reply has a non-zero code, which api would fail
		// on.
		assertEquals("该手机号已注册", new JSONObject(new String(call("POST", "/user/register", null, again), "UTF-8")).getString("msg"));
	}

	@Test
	public void forgotPasswordSetsANewOneByCode() throws Exception {
		JSONObject user = newUser("forgot_me");
		String mobile = user.getString("mobile");
		Activity phone = openPhoneLogin();
		click(phone, R.id.tv_forget_password);
		Activity forget = next(phone);
		type(forget, R.id.et_regist_phone, "1380000");
		click(forget, R.id.btn_next_step);
		assertEquals("手机号码不正确", lastToast());
		type(forget, R.id.et_regist_phone, mobile);
		click(forget, R.id.btn_next_step);
		final Activity reset = next(forget);
		String code = code(reset, mobile);
		// Same trick as in the register test: the wrong code always differs from the real one.
		type(reset, R.id.et_verify, code.equals("123123") ? "321321" : "123123");
		type(reset, R.id.et_new_password, "newpass1");
		click(reset, R.id.btn_submit);
		assertEquals("请检查手机号或验证码", lastToast());
		type(reset, R.id.et_verify, code);
		click(reset, R.id.btn_submit);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return reset.isFinishing();
			}
		});
		assertEquals(LoginActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
		assertEquals(user.getInt("user_id"), api("POST", "/user/login", null,
				"{\"type\":0,\"mobile\":\"" + mobile + "\",\"password\":\"newpass1\"}").getInt("user_id"));
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		JSONObject user = newUser("change_pw");
		loginByPhone(user.getString("mobile"), "pass1234");
		Activity settings = openSettings();
		click(settings, R.id.rl_update_password);
		final Activity change = next(settings);
		type(change, R.id.et_old_password, "pass1234");
		type(change, R.id.et_new_password, "pass5678");
		// A new password and confirmation that differ are refused locally, so the screen stays
		// open with no wait.
		type(change, R.id.et_again_password, "pass5679");
		click(change, R.id.tv_rightTitle_txt);
		assertFalse(change.isFinishing());
		// Matching new passwords with a wrong old one reach the server, and its error toast is
		// awaited.
		type(change, R.id.et_old_password, "wrong12");
		type(change, R.id.et_again_password, "pass5678");
		click(change, R.id.tv_rightTitle_txt);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return "原密码错误".equals(lastToast());
			}
		});
		type(change, R.id.et_old_password, "pass1234");
		click(change, R.id.tv_rightTitle_txt);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return change.isFinishing();
			}
		});
		assertEquals(user.getInt("user_id"), api("POST", "/user/login", null,
				"{\"type\":0,\"mobile\":\"" + user.getString("mobile") + "\",\"password\":\"pass5678\"}").getInt("user_id"));
	}

	@Test
	public void meTabShowsWorksAndFavouritesWithPagingAndDeletesInZoom() throws Exception {
		JSONObject user = newUser("wall_user");
		String token = user.getString("token");
		// Twelve works are posted, and the test expects 10 on the first page across both columns
		// and 12 after a pull from the end.
		for (int i = 0; i < 12; i++) {
			api("POST", "/work", token, "{\"material_id\":0,\"picture\":\"avatar_10001_100x100.png\"}");
		}
		api("POST", "/user/favorite", token, "{\"material_id\":1,\"picture\":\"avatar_10002_100x100.png\"}");
		loginByPhone(user.getString("mobile"), "pass1234");
		final View me = meTab();
		final ViewGroup left = (ViewGroup) me.findViewById(R.id.ll_makephoto_water_left);
		final ViewGroup right = (ViewGroup) me.findViewById(R.id.ll_makephoto_water_right);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return left.getChildCount() + right.getChildCount() == 10 && text(me, R.id.tv_makePhoto_num).equals("12");
			}
		});
		assertEquals("1", text(me, R.id.tv_collect_num));
		pullUp(me);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return left.getChildCount() + right.getChildCount() == 12;
			}
		});
		// Opens the first work in the zoom screen and deletes it through the dialog; the counts on
		// screen and on the server both drop to 11.
		left.getChildAt(0).performClick();
		Activity zoom = next(main.get());
		click(zoom, R.id.img_zoom_dialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_user_cancle).performClick();
		until(finishing(zoom));
		returnResult(main.get(), zoom);
		assertEquals("11", text(me, R.id.tv_makePhoto_num));
		assertEquals(11, left.getChildCount() + right.getChildCount());
		assertEquals(11, api("GET", "/user/info", token, null).getInt("work_count"));

		me.findViewById(R.id.rl_collect).performClick();
		final ViewGroup favs = (ViewGroup) me.findViewById(R.id.ll_favour_water_left);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return favs.getChildCount() == 1;
			}
		});
		favs.getChildAt(0).performClick();
		zoom = next(main.get());
		click(zoom, R.id.img_zoom_dialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_user_cancle).performClick();
		until(finishing(zoom));
		returnResult(main.get(), zoom);
		assertEquals("0", text(me, R.id.tv_collect_num));
		// Removing the only favourite shows the empty view.
		assertEquals(View.VISIBLE, me.findViewById(R.id.ll_persion_empty).getVisibility());
		assertEquals(0, api("GET", "/user/info", token, null).getInt("favorite_count"));
	}

	@Test
	public void unreadBadgeShowsTheServersUnreadMessages() throws Exception {
		JSONObject user = newUser("unread_1");
		loginByPhone(user.getString("mobile"), "pass1234");
		final View me = meTab();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return me.findViewById(R.id.tv_unread).getVisibility() == View.VISIBLE;
			}
		});
		int unread = 0;
		org.json.JSONArray counts = api("GET", "/user/msg/count/unread", user.getString("token"), null).getJSONArray("list");
		for (int i = 0; i < counts.length(); i++) {
			// The badge is expected to show the sum of the counts over every message type.
			unread += counts.getJSONObject(i).getInt("count");
		}
		assertTrue(unread > 0);
		assertEquals(String.valueOf(unread), text(me, R.id.tv_unread));

		// once everything is read, the next visit hides the badge
		for (String type : new String[] { "notice", "message" }) {
			org.json.JSONArray msgs = api("GET", "/user/msg/list?type=" + type, user.getString("token"), null).getJSONArray("list");
			for (int i = 0; i < msgs.length(); i++) {
				api("POST", "/user/msg/read", user.getString("token"), "{\"msg_id\":" + msgs.getJSONObject(i).get("msg_id") + "}");
			}
		}
		main.pause().resume();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return me.findViewById(R.id.tv_unread).getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void bindingWechatAndChangingTheBoundPhone() throws Exception {
		JSONObject user = newUser("bind_user");
		String token = user.getString("token");
		account("Wechat", "openid");
		loginByPhone(user.getString("mobile"), "pass1234");
		Activity settings = openSettings();
		click(settings, R.id.rl_account_bind);
		final Activity bind = next(settings);
		until(textIs(bind, R.id.tv_phone_number, user.getString("mobile")));
		// This user has a phone, so the first click binds the platform account and the second
		// unbinds it.
		click(bind, R.id.rl_bind_weixin);
		until(textIs(bind, R.id.tv_bind_wx, "已绑定"));
		assertTrue(api("GET", "/user/bind", token, null).getBoolean("weixin"));
		click(bind, R.id.rl_bind_weixin);
		until(textIs(bind, R.id.tv_bind_wx, "未绑定"));
		assertFalse(api("GET", "/user/bind", token, null).getBoolean("weixin"));

		click(bind, R.id.rl_bind_phone);
		Activity change = next(bind);
		// Changing the phone first proves the old one with its code and the password, then
		// verifies the new one with its own code.
		click(change, R.id.btn_verify);
		type(change, R.id.et_verify, code(change, user.getString("mobile")));
		type(change, R.id.et_regist_password, "pass1234");
		click(change, R.id.btn_regist);
		Activity change2 = next(change);
		String mobile = freeMobile();
		type(change2, R.id.et_regist_phone, mobile);
		click(change2, R.id.btn_verify);
		type(change2, R.id.et_verify, code(change2, mobile));
		click(change2, R.id.btn_regist);
		until(toastIs("更换成功"));
		assertEquals(mobile, api("GET", "/user/bind", token, null).getString("mobile"));
	}

	@Test
	public void wechatOnlyUserKeepsItsLastWayInAndBindsAPhone() throws Exception {
		account("Wechat", "openid");
		prop("sharesdk.Wechat.nickname", "wx_only_user");
		LoginActivity login = openLogin();
		click(login, R.id.ll_weixin);
		waitLogin();
		main.pause().resume();
		String token = PhoneClient.token;
		Activity settings = openSettings();
		idle();
		// A user with no phone has no password, so the change-password row is hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.rl_update_password).getVisibility());
		click(settings, R.id.rl_account_bind);
		Activity bind = next(settings);
		until(textIs(bind, R.id.tv_bind_wx, "已绑定"));
		// Unbinding the only way to log in is refused: the click leaves it bound, and a direct
		// DELETE gets a non-zero code.
		click(bind, R.id.rl_bind_weixin);
		idle();
		assertTrue(api("GET", "/user/bind", token, null).getBoolean("weixin"));
		JSONObject refused = new JSONObject(new String(call("DELETE", "/user/bind", token, "{\"type\":2}"), "UTF-8"));
		assertTrue(refused.getInt("code") != 0);

		click(bind, R.id.rl_bind_phone);
		final Activity phone = next(bind);
		String mobile = freeMobile();
		type(phone, R.id.et_regist_phone, mobile);
		click(phone, R.id.btn_verify);
		type(phone, R.id.et_verify, code(phone, mobile));
		type(phone, R.id.et_regist_password, "phone123");
		click(phone, R.id.btn_regist);
		until(finishing(phone));
		assertEquals(mobile, api("GET", "/user/bind", token, null).getString("mobile"));
		// The bind screen is built again so it loads the new phone; with a phone bound, unbinding
		// the platform is then allowed.
		bind = Robolectric.buildActivity(bind.getClass(), bind.getIntent()).setup().get();
		until(textIs(bind, R.id.tv_phone_number, mobile));
		click(bind, R.id.rl_bind_weixin);
		until(textIs(bind, R.id.tv_bind_wx, "未绑定"));
		assertFalse(api("GET", "/user/bind", token, null).getBoolean("weixin"));
	}

	@Test
	public void feedbackAnonymousAndAfterLoggingInThroughTheDialog() throws Exception {
		openMain();
		Activity settings = openSettings();
		assertEquals(View.GONE, settings.findViewById(R.id.btn_logout).getVisibility());
		click(settings, R.id.rl_feed_back);
		final Activity feedback = next(settings);
		click(feedback, R.id.tv_rightTitle_txt);
		assertEquals("反馈内容不能为空", lastToast());
		String anon = "anonymous " + System.nanoTime();
		type(feedback, R.id.et_feed_back, anon);
		click(feedback, R.id.tv_rightTitle_txt);
		Dialog sheet = ShadowDialog.getLatestDialog();
		// Choosing the anonymous button on the login sheet sends the feedback with user_id 0.
		assertEquals("匿名反馈", ((TextView) sheet.findViewById(R.id.btn_cancle)).getText().toString());
		sheet.findViewById(R.id.btn_cancle).performClick();
		until(finishing(feedback));
		assertTrue(TestServer.get().feedbackText().contains("{\"user_id\":0,\"content\":\"" + anon + "\""));

		click(settings, R.id.rl_feed_back);
		final Activity again = next(settings);
		String named = "named " + System.nanoTime();
		type(again, R.id.et_feed_back, named);
		type(again, R.id.et_feed_contact, "qq 12345");
		click(again, R.id.tv_rightTitle_txt);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_login_phone).performClick();
		Activity phone = next(again);
		type(phone, R.id.et_login_phone, "13800000000");
		type(phone, R.id.et_login_password, "123456");
		click(phone, R.id.btn_login_phone);
		waitLogin();
		returnResult(again, phone);
		until(finishing(again));
		// The contact follows the content in the stored feedback, and the user is the one who
		// logged in through the sheet.
		assertTrue(TestServer.get().feedbackText().contains("{\"user_id\":10001,\"content\":\"" + named + "\",\"contact\":\"qq 12345\""));
	}

	@Test
	public void inviteFriendsSharesTheInvitation() throws Exception {
		openMain();
		Activity settings = openSettings();
		assertEquals("邀请好友", ((TextView) settings.findViewById(R.id.btn_Invited_friend)).getText().toString());
		click(settings, R.id.btn_Invited_friend);
		Activity invite = next(settings);
		assertTrue(invite instanceof InviteFriendActivity);
		int shares = Platform.SHARES.size();
		click(invite, R.id.btn_invite_wx);
		// Sharing to the platform adds one entry to Platform.SHARES, whose image path must point
		// to a non-empty file.
		assertEquals(shares + 1, Platform.SHARES.size());
		java.util.HashMap<String, Object> shared = Platform.SHARES.get(shares);
		assertEquals("Wechat", shared.get("platform"));
		assertTrue(new File(String.valueOf(shared.get("imagePath"))).length() > 0);
	}

	@Test
	public void exchangeCodeFromTheCreditGuideShowsTheRewards() throws Exception {
		JSONObject user = newUser("exchanger");
		loginByPhone(user.getString("mobile"), "pass1234");
		meTab().findViewById(R.id.ll_credit).performClick();
		Activity guide = next(main.get());
		// A fresh account shows a credit of 20 on the guide; the valid code brings it to 70 and
		// offers two rewards.
		assertEquals("20", text(guide.getWindow().getDecorView(), R.id.tv_persion_credit));
		click(guide, R.id.btn_exchange);
		Activity exchange = next(guide);
		type(exchange, R.id.et_exchange_code, "NOPE");
		click(exchange, R.id.btn_exchange);
		until(toastIs("兑换码无效"));
		type(exchange, R.id.et_exchange_code, "HLG2016");
		click(exchange, R.id.btn_exchange);
		until(finishing(exchange));
		Activity result = next(exchange);
		assertEquals("恭喜你获得以下奖励", text(result.getWindow().getDecorView(), R.id.tv_title));
		assertEquals(2, ((android.widget.GridView) result.findViewById(R.id.mNoScrollGridView)).getAdapter().getCount());
		assertEquals(70, api("GET", "/user/info", user.getString("token"), null).getInt("credit"));
	}

	@Test
	public void clearCacheRateAndLogOut() throws Exception {
		JSONObject user = newUser("settings1");
		final String token = user.getString("token");
		loginByPhone(user.getString("mobile"), "pass1234");
		File cached = new File(HlgApplication.getApp().appConfig.PATH_IMAGE_CACHE, "cached.png");
		cached.getParentFile().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(cached);
		// 30000 bytes keep the cache label from starting with 0.
		out.write(new byte[30000]);
		out.close();
		final Activity settings = openSettings();
		assertFalse(text(settings.getWindow().getDecorView(), R.id.tv_cache).startsWith("0"));
		File cache = new File(HlgApplication.getApp().appConfig.PATH_IMAGE_CACHE); // the label shows its whole size
		// The label must show the whole cache folder's size, not only the file written here.
		assertEquals(DataCleanManager.getFormatSize(DataCleanManager.getFolderSize(cache)), text(settings.getWindow().getDecorView(), R.id.tv_cache));
		click(settings, R.id.rl_clear_cache);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertFalse(cached.exists());

		click(settings, R.id.rl_give_score);
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals("market://details?id=" + settings.getPackageName(), market.getDataString());
		// Rating is rewarded on the server, taking the credit from 20 to 30.
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return api("GET", "/user/info", token, null).getInt("credit") == 30;
			}
		});

		click(settings, R.id.btn_logout);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(settings.isFinishing());
		assertNull(HlgApplication.mLoginInfo);
		// Logging out empties the stored login preference as well as the static.
		assertEquals("", PreferencesUtil.getString(app(), "logininfo"));
		main.pause().resume();
		assertEquals(View.VISIBLE, meTab().findViewById(R.id.rl_unlogin).getVisibility());
	}

	@Test
	public void aboutChecksTheVersionAndInstallsOnlyAnUpdateSignedLikeTheApp() throws Exception {
		openMain();
		Activity settings = openSettings();
		click(settings, R.id.rl_about_us);
		final Activity about = next(settings);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return about.findViewById(R.id.btn_update).isEnabled();
			}
		});
		assertEquals("v9.9.0", text(about.getWindow().getDecorView(), R.id.tv_new_version));
		File apk = new File(com.evrinia.daydaytobusiness.util.Util.getSDCacheDir(about, "hlg_download/imageCache/"),
				about.getString(R.string.app_name) + ".apk");
		click(about, R.id.btn_update);
		// Before any signatures are set up, the download is reported as failed, the file is not
		// kept and no install is started.
		until(toastIs("更新应用下载失败"));
		assertFalse(apk.exists());
		assertNull(shadowOf(about).getNextStartedActivity());

		// now the server's file carries the installed app's signature (no real APK can be signed here)
		PackageManager pm = about.getPackageManager();
		// One Signature object is given both to the installed package and to the archive info at
		// the download path, so the two signatures match.
		Signature sig = new Signature("3082019a");
		shadowOf(pm).getInternalMutablePackageInfo(about.getPackageName()).signatures = new Signature[] { sig };
		PackageInfo archive = new PackageInfo();
		archive.packageName = about.getPackageName();
		archive.signatures = new Signature[] { sig };
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		click(about, R.id.btn_update);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(about).peekNextStartedActivity() != null;
			}
		});
		Intent install = shadowOf(about).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		byte[] served = download(System.getProperty("hlg.server") + "/files/hlg_update.apk");
		// The installed file must equal, byte for byte, what the server serves.
		assertTrue(java.util.Arrays.equals(served, java.nio.file.Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void loginSyncsTheCloudMarkHistoryAndPostsTheLoginEvent() throws Exception {
		JSONObject user = newUser("sync_user");
		// Two history entries are posted; after login, the database must hold two tag resources
		// with all their images and one paster resource.
		api("POST", "/mark/history", user.getString("token"), "{\"type\":\"tag\",\"mark_ids\":\"1,2\"}");
		api("POST", "/mark/history", user.getString("token"), "{\"type\":\"sticker\",\"mark_ids\":\"21\"}");
		final Events subscriber = new Events();
		EventBus.getDefault().register(subscriber);
		try {
			loginByPhone(user.getString("mobile"), "pass1234");
			// an earlier test's login may still end its own sync meanwhile: this one is done when its
			// history is stored with all its images
			until(new Callable<Boolean>() {
				public Boolean call() {
					List<CloundTagResource> tags = DBHelp.findAll(app(), CloundTagResource.class);
					// Done only after the syncSuccess event has arrived, two tags are stored and
					// every one of their five image URLs has a stored image.
					if (!subscriber.got.contains("syncSuccess") || tags == null || tags.size() != 2) {
						return false;
					}
					for (CloundTagResource t : tags) {
						for (String url : new String[] { t.effect, t.image_left, t.image_left_highlighted, t.image_right, t.image_right_highlighted }) {
							if (DBHelp.findImageResource(app(), url) == null) {
								return false;
							}
						}
					}
					return com.evrinia.daydaytobusiness.login.activity.LoginService.isSyncMarkHisSuccess();
				}
			});
		} finally {
			// Unregistering in finally keeps a failed wait from leaving the subscriber on the
			// default bus for later tests.
			EventBus.getDefault().unregister(subscriber);
		}
		assertEquals(1, DBHelp.findAll(app(), com.evrinia.daydaytobusiness.modle.CloundPasterResource.class).size());
	}

	// ------------------------------------------------------------------ helpers

	public static class Events {
		final List<String> got = new ArrayList<String>();

		/**
		 * The bus finds this handler by its onEvent name and its LoginEvent parameter.
		 */
		public void onEvent(LoginEvent e) {
			got.add(e.getMsg());
		}
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private void prop(String key, String value) {
		System.setProperty(key, value);
		props.add(key);
	}

	/** Gives the platform's local account a fresh id under key, so that no earlier test knows it. */
	private String account(String platform, String key) {
		// nanoTime makes the id unique within the run, so the server knows no user for it.
		String id = "t" + System.nanoTime();
		prop("sharesdk." + platform + "." + key, id);
		return id;
	}

	private static Callable<Boolean> finishing(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	private static Callable<Boolean> toastIs(final String s) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return s.equals(lastToast());
			}
		};
	}

	private static Callable<Boolean> textIs(final Activity a, final int id, final String s) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return s.equals(text(a.getWindow().getDecorView(), id));
			}
		};
	}

	/** A pull from the end of the me tab's scroll view, as the gesture leaves it. */
	private void pullUp(View me) throws Exception {
		PullToRefreshScrollView v = (PullToRefreshScrollView) me.findViewById(R.id.pull_refresh_scrollview);
		// The pull mode is set through reflection, then the fragment's pull-up handler is called
		// directly in place of a real gesture.
		java.lang.reflect.Field f = com.handmark.pulltorefresh.library.PullToRefreshBase.class.getDeclaredField("mCurrentMode");
		f.setAccessible(true);
		f.set(v, com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
		meFragment().onPullUpToRefresh(v);
	}

	private static void until(Callable<Boolean> c) throws Exception {
		TestServer.waitFor(c);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// The failure message names the missing view's resource entry.
		assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
		v.performClick();
		// Idling runs the work the click posted before the test checks anything.
		idle();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Text of the last toast, whether plain or with ToastUtils' own view. */
	private static String lastToast() {
		idle();
		Toast t = ShadowToast.getLatestToast();
		// Null when no toast has been shown yet.
		if (t == null) {
			return null;
		}
		String s = ShadowToast.getTextOfLatestToast();
		if (s != null && !s.isEmpty()) {
			return s;
		}
		// A toast with its own view has no plain text, so its android.R.id.message TextView is
		// read instead.
		View v = t.getView() == null ? null : t.getView().findViewById(android.R.id.message);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	/** Starts the activity that from started last, as the system would. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from) throws Exception {
		idle();
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, i);
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		// setup takes the activity through create, start and resume, as the system would after
		// startActivity.
		return (T) Robolectric.buildActivity(c, i).setup().get();
	}

	/** Hands child's result to parent as the system does when child finishes. */
	private static void returnResult(Activity parent, Activity child) {
		// The parent receives the child's start intent together with its result code and data,
		// matching how it was started for a result.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private UserFragment meFragment() {
		for (android.support.v4.app.Fragment f : main.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof UserFragment) {
				return (UserFragment) f;
			}
		}
		// Fails the test when the main screen has no UserFragment.
		throw new AssertionError("no me tab");
	}

	private View meTab() {
		return meFragment().getView();
	}

	/** The app's main screen on the "me" tab. */
	private View openMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().onChangeTab(2);
		idle();
		return meTab();
	}

	private LoginActivity openLogin() throws Exception {
		View me = openMain();
		// Login entry is only possible while logged out, when the logged-out panel shows.
		assertEquals(View.VISIBLE, me.findViewById(R.id.rl_unlogin).getVisibility());
		me.findViewById(R.id.btn_persion_join).performClick();
		return next(main.get());
	}

	private Activity openPhoneLogin() throws Exception {
		LoginActivity login = openLogin();
		click(login, R.id.ll_phone);
		return next(login);
	}

	private void loginByPhone(String mobile, String password) throws Exception {
		LoginActivity login = openLogin();
		click(login, R.id.ll_phone);
		Activity phone = next(login);
		type(phone, R.id.et_login_phone, mobile);
		type(phone, R.id.et_login_password, password);
		click(phone, R.id.btn_login_phone);
		waitLogin();
		// The phone screen finishes on login, its result then finishes the login screen, and
		// pausing and resuming main refreshes the me tab.
		assertTrue(phone.isFinishing());
		returnResult(login, phone);
		assertTrue(login.isFinishing());
		main.pause().resume();
		idle();
	}

	private static void waitLogin() throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return HlgApplication.mLoginInfo != null;
			}
		});
	}

	private Activity openSettings() throws Exception {
		meTab().findViewById(R.id.img_person_setting).performClick();
		Activity settings = next(main.get());
		// Window focus is given by hand before idling, and only then is the settings screen used.
		settings.onWindowFocusChanged(true);
		idle();
		return settings;
	}

	private static String freeMobile() {
		// "15" followed by nine zero-padded random digits, so 42 gives 15000000042, always eleven
		// digits.
		return "15" + String.format("%09d", RANDOM.nextInt(1000000000));
	}

	/** The code the server "sent" to the mobile, once the screen holds the server's HMAC of it. */
	private static String code(final Activity screen, String mobile) throws Exception {
		// Waiting for mHmac makes sure the verify request has reached the server before its code
		// is asked for.
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return field(screen, "mHmac") != null;
			}
		});
		return Server.smsCode(mobile);
	}

	/** A phone account made through the server's own paths (password pass1234); its login data plus "mobile". */
	private static JSONObject newUser(String nick) throws Exception {
		String mobile = freeMobile();
		// The verify request must come first so Server.smsCode has a code for this mobile.
		api("POST", "/user/v2/verify", null, "{\"mobile\":\"" + mobile + "\"}");
		JSONObject u = api("POST", "/user/register", null, "{\"type\":0,\"nick\":\"" + nick + "\",\"mobile\":\"" + mobile
				+ "\",\"verify\":\"" + Server.smsCode(mobile) + "\",\"password\":\"pass1234\"}");
		return u.put("mobile", mobile);
	}

	/** One call to the server; the reply's data (an object), failing on a non-zero code. */
	private static JSONObject api(String method, String path, String token, String body) throws Exception {
		JSONObject r = new JSONObject(new String(call(method, path, token, body), "UTF-8"));
		// On a non-zero code the server's msg becomes the failure message.
		assertEquals(r.optString("msg"), 0, r.getInt("code"));
		Object d = r.opt("data");
		// Data that is not an object, such as an array, is put under "list" so callers always get
		// a JSONObject.
		return d instanceof JSONObject ? (JSONObject) d : new JSONObject().put("list", d);
	}

	private static byte[] call(String method, String path, String token, String body) throws Exception {
		// Absolute URLs such as avatar links are used as given; paths are appended to the
		// hlg.server address.
		URL url = new URL(path.startsWith("http") ? path : System.getProperty("hlg.server") + path);
		// NO_PROXY makes the request go straight to the server.
		HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("token", token);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		// HttpURLConnection throws here on an error status, so a failed request fails the test.
		InputStream in = c.getInputStream();
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads until the stream reports its end.
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		in.close();
		return b.toByteArray();
	}

	private static byte[] download(String url) throws Exception {
		return call("GET", url, null, null);
	}
}
