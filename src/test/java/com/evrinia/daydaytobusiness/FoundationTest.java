/*
 * Runs PhoneClient against a test server and DBHelp against the Robolectric application's
 * database. The HTTP tests pass callbacks that write into a one-slot array, then poll that slot
 * through TestServer.waitFor until a result lands. Each request therefore needs the slot cleared
 * before it is sent, which recorder does. The database test saves, queries, deletes and upserts
 * rows, and checks counts and values after each step.
 */
package com.evrinia.daydaytobusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.datamodle.DataJsonStorage;
import com.evrinia.daydaytobusiness.modle.datamodle.UserStickerResource;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parts every job rests on: PhoneClient's envelope rules and the database through DBHelp. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	/**
	 * Shared by the callbacks and the waiting predicate; null means no outcome yet, and the "ok:"
	 * or "fail:" prefix tells which callback fired.
	 */
	private final String[] outcome = new String[1];

	@Before
	public void setUp() {
		TestServer.get();
	}

	/**
	 * Resets the slot before handing out a fresh callback; without this, awaitOutcome would return
	 * at once on the previous request's result.
	 */
	private PhoneClient.DataCallBack recorder() {
		outcome[0] = null;
		return new PhoneClient.DataCallBack() {
			public void onSuccess(String data) {
				outcome[0] = "ok:" + data;
			}

			public void onFailure(HttpException error, String msg) {
				outcome[0] = "fail:" + msg;
			}
		};
	}

	/**
	 * Blocks until either callback has written the slot.
	 */
	private void awaitOutcome() throws Exception {
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return outcome[0] != null;
			}
		});
	}

	/**
	 * Only the password differs between the accepted and the rejected login.
	 */
	private static JSONObject login(String password) throws Exception {
		return new JSONObject().put("type", 0).put("mobile", "13800000000").put("password", password);
	}

	@Test
	public void dataCallBackGetsDataOnlyWhenCodeIsZero() throws Exception {
		PhoneClient.postRequest("/user/login", login("123456"), recorder());
		awaitOutcome();
		assertTrue(outcome[0], outcome[0].startsWith("ok:"));
		// substring(3) strips the "ok:" prefix, leaving the data JSON, which must carry a token.
		assertNotNull(new JSONObject(outcome[0].substring(3)).getString("token"));

		PhoneClient.postRequest("/user/login", login("wrong-password"), recorder());
		awaitOutcome();
		// The same endpoint with a wrong password must reach onFailure instead of onSuccess.
		assertTrue(outcome[0], outcome[0].startsWith("fail:"));
	}

	@Test
	public void requestAllDataHandsBackTheWholeBodyAndServerDownFails() throws Exception {
		final String[] body = new String[1];
		PhoneClient.requestAllData(HttpRequest.HttpMethod.POST, "/user/login", login("wrong-password"),
				new RequestCallBack<String>() {
					public void onSuccess(ResponseInfo<String> info) {
						body[0] = info.result;
					}

					public void onFailure(HttpException error, String msg) {
						body[0] = "failure";
					}
				});
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return body[0] != null;
			}
		});
		// Even for a rejected login, requestAllData reaches onSuccess with the raw body, whose
		// code field is nonzero.
		assertTrue(new JSONObject(body[0]).getInt("code") != 0);

		String server = System.getProperty("hlg.server");
		// Points requests at port 1 on localhost, where the request is expected to fail and reach
		// onFailure.
		System.setProperty("hlg.server", "http://localhost:1");
		try {
			PhoneClient.getRequest("/tool/theme", new JSONObject(), recorder());
			awaitOutcome();
			assertTrue(outcome[0].startsWith("fail:"));
		} finally {
			// Restores the previous server address so that later tests reach the test server
			// again.
			System.setProperty("hlg.server", server);
		}
	}

	@Test
	public void dbHelpStoresFindsUpdatesAndDeletesEntities() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		UserStickerResource sticker = new UserStickerResource("/sdcard/a.png", 2);
		sticker.user_id = 7;
		DBHelp.save(app, sticker);
		UserStickerResource other = new UserStickerResource("/sdcard/b.png", 2);
		other.user_id = 7;
		other.picture = "http://x/b.png";
		DBHelp.save(app, other);

		List<UserStickerResource> unsynced = DBHelp.findAll(app, Selector.from(UserStickerResource.class)
				.where("user_id", "=", 7).and("picture", "==", null));
		// Only the first sticker has no picture, so exactly one row matches, the one with path
		// a.png.
		assertEquals(1, unsynced.size());
		assertEquals("/sdcard/a.png", unsynced.get(0).path);

		DBHelp.delete(app, UserStickerResource.class, WhereBuilder.b("picture", "<>", null));
		// Deleting the row with a picture leaves only the first sticker.
		assertEquals(1, DBHelp.findAll(app, UserStickerResource.class).size());

		DataJsonStorage row = new DataJsonStorage();
		row.id = "main_tool";
		row.data_gson = "old";
		DBHelp.saveOrUpdate(app, row);
		row.data_gson = "new";
		// The second call with the same id updates the row rather than adding another, so find
		// returns "new".
		DBHelp.saveOrUpdate(app, row);
		assertEquals("new", DBHelp.find(app, "id", "=", "main_tool", DataJsonStorage.class).data_gson);
		assertNull(DBHelp.find(app, "id", "=", "absent", DataJsonStorage.class));
	}
}
