/*
 * Robolectric tests of the batch sticker flow. Each test creates generated photos and picks them
 * through MainActivity and AlbumActivity into BatchEditActivity. It then drives watermarks, tags,
 * saving, preview, sharing and cloud sync with clicks, synthetic touches and drawn frames.
 * openBatch feeds makeWatermark, which walks the style chooser and the sticker editor. Because
 * started activities are only recorded as intents, it hands each result back by hand. Server
 * requests go through the app's own PhoneClient via call, and the local sticker table is read
 * through rows. setUp resets the app's statics before each test.
 */
package com.evrinia.daydaytobusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.context.BatchEditActivity;
import com.evrinia.daydaytobusiness.context.BatchPreViewActivity;
import com.evrinia.daydaytobusiness.context.CropImageActivity;
import com.evrinia.daydaytobusiness.context.GuideActivity;
import com.evrinia.daydaytobusiness.context.PasterStoreActivity;
import com.evrinia.daydaytobusiness.context.TagStoreActivity;
import com.evrinia.daydaytobusiness.context.StickerChooseStyleActivity;
import com.evrinia.daydaytobusiness.context.StickerEditActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.login.activity.LoginService;
import com.evrinia.daydaytobusiness.login.activity.SplashActivity;
import com.evrinia.daydaytobusiness.modle.PhotoItem;
import com.evrinia.daydaytobusiness.modle.StickerContent;
import com.evrinia.daydaytobusiness.modle.datamodle.UserStickerResource;
import com.evrinia.daydaytobusiness.parts.Sticker;
import com.evrinia.daydaytobusiness.parts.Tag;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.view.HListView;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;
import com.evrinia.daydaytobusiness.view.ImageProceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchStickerJobsTest {
	private Context app;

	@Before
	public void setUp() {
		TestServer.get();
		// Every test resolves files, preferences and the database against this application
		// context.
		app = RuntimeEnvironment.getApplication();
		// app classes keep their statics between tests in one sandbox
		HlgApplication.mLoginInfo = null;
		PhoneClient.token = null;
		CacheData.batchMakeData.clear();
		CacheData.isMarkSync = 0;
		StickerChooseStyleActivity.mStickerList.clear();
		PreferencesUtil.putBoolean(app, "isFirstOpen", false);
		ReflectionHelpers.setStaticField(DBHelp.class, "db", null); // this test's own database
	}

	/**
	 * Writes n solid-colour JPEGs of w by h into the cache's DCIM folder. It then registers a
	 * TestMedia under the media authority, so the album lists exactly these paths in the order
	 * written.
	 */
	private TestMedia photos(int n, int w, int h) throws Exception {
		TestMedia media = new TestMedia();
		File dir = new File(app.getCacheDir(), "DCIM");
		dir.mkdirs();
		for (int i = 0; i < n; i++) {
			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// Each photo gets its own shade, for example 0xff203040 for the first and 0xff405060
			// for the second, so saved outputs can be told apart.
			bm.eraseColor(0xff203040 + i * 0x202020);
			File f = new File(dir, "p" + i + ".jpg");
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			media.paths.add(f.getAbsolutePath());
		}
		ShadowContentResolver.registerProviderInternal("media", media);
		return media;
	}

	/** Draws a view as a screen frame would (the sticker views record their state while drawing). */
	private static Bitmap frame(View v) {
		// Math.max(1, …) guards views not yet laid out, because Bitmap.createBitmap rejects a zero
		// width or height.
		Bitmap bm = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm;
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** MainActivity tab 0 -> batch entry -> AlbumActivity (pick n photos) -> BatchEditActivity with its pages. */
	private ActivityController<BatchEditActivity> openBatch(int n) throws Exception {
		// 400 by 300 is wider than tall, the shape most tests use.
		return openBatch(n, 400, 300);
	}

	private ActivityController<BatchEditActivity> openBatch(int n, int width, int height) throws Exception {
		// Photos must exist before AlbumActivity is built, because it queries the media provider
		// while it is set up.
		photos(n, width, height);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tool_2_entry).performClick();
		Intent toAlbum = shadowOf(main).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), toAlbum.getComponent().getClassName());
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, toAlbum).setup().get();
		// Gives the album its 100 ms to load the grid before items are clicked.
		idle(100);
		GridView grid = (GridView) album.findViewById(R.id.album_grid);
		for (int i = 0; i < n; i++) {
			// A null view with position and id both i selects grid item i, so the first n photos
			// are picked in order.
			grid.performItemClick(null, i, i);
		}
		album.findViewById(R.id.make).performClick();
		Intent toBatch = shadowOf(album).getNextStartedActivity();
		assertEquals(BatchEditActivity.class.getName(), toBatch.getComponent().getClassName());
		ActivityController<BatchEditActivity> c = Robolectric.buildActivity(BatchEditActivity.class, toBatch).setup();
		// The pages and tool strips of the editor are filled after setup, so 600 ms pass before
		// the controller is returned.
		idle(600);
		return c;
	}

	private static ImageProceView page(BatchEditActivity be, int i) {
		// Child i of the pager is taken as page i. This holds only for pages the pager has already
		// created.
		return (ImageProceView) ((ViewGroup) be.findViewById(R.id.pager)).getChildAt(i).findViewById(R.id.image_proce_view);
	}

	private static void clickItem(BatchEditActivity be, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) be.findViewById(listId);
		// performItemClick with a null view still calls the list's item click listener, with
		// position and id set to the same value.
		list.performItemClick(null, position, position);
	}


	/** Watermark tile -> StickerChooseStyleActivity -> StickerEditActivity (template 61): fills it in and generates the PNG. */
	private Intent makeWatermark(BatchEditActivity be, boolean reorder) throws Exception {
		clickItem(be, R.id.title_listview, 1); // 水印
		idle(400);
		// Tile 0 of the watermark strip is the entry tile, which opens the style chooser.
		clickItem(be, R.id.tool_list_view, 0);
		Intent toChoose = shadowOf(be).getNextStartedActivity();
		assertEquals(StickerChooseStyleActivity.class.getName(), toChoose.getComponent().getClassName());
		// The chooser is handed the photo's uri as bgUri, which the editor later cuts into its
		// background.
		assertNotNull(toChoose.getStringExtra("bgUri"));
		final StickerChooseStyleActivity choose = Robolectric.buildActivity(StickerChooseStyleActivity.class, toChoose).setup().get();
		// The chooser fills its grid from the server, so this waits for at least two styles before
		// item 1 is chosen.
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((AdapterView<?>) choose.findViewById(R.id.gd_stickerStyle)).getAdapter().getCount() > 1;
			}
		});
		((AdapterView<?>) choose.findViewById(R.id.gd_stickerStyle)).performItemClick(null, 1, 1);
		Intent toEdit = shadowOf(choose).getNextStartedActivity();
		assertEquals(StickerEditActivity.class.getName(), toEdit.getComponent().getClassName());
		final StickerEditActivity edit = Robolectric.buildActivity(StickerEditActivity.class, toEdit).setup().get();
		TestServer.waitFor(new Callable<Boolean>() { // the photo, cut to the watermark's shape, is its background
			public Boolean call() {
				return ((ImageView) edit.findViewById(R.id.img_bg)).getDrawable() != null;
			}
		});
		// Lets the editor's contact list lay out its rows before they are read or touched.
		idle(100);
		ListView list = (ListView) edit.findViewById(R.id.mDragSortListView);
		((CheckBox) edit.findViewById(R.id.cb_logo)).setChecked(false);
		if (reorder) { // drag wechat by its handle above the word row
			// ListView children cover only visible rows. The child index is the header count plus
			// position 1 (the wechat row), less the first visible position.
			View row = list.getChildAt(list.getHeaderViewsCount() + 1 - list.getFirstVisiblePosition());
			View handle = row.findViewById(R.id.img_drag);
			// The grip is pressed at its horizontal centre, halfway down the row. For a row with
			// top 100 and height 50, y is 125 and the target is 52, so each of the five moves
			// steps up 14.6 px.
			float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
			float y = row.getTop() + row.getHeight() / 2f;
			float to = row.getTop() - row.getHeight() + 2;
			touch(list, MotionEvent.ACTION_DOWN, x, y);
			for (int i = 1; i <= 5; i++) {
				touch(list, MotionEvent.ACTION_MOVE, x, y + (to - y) * i / 5);
			}
			touch(list, MotionEvent.ACTION_UP, x, to);
			idle(100);
		}
		// words come first: [word, wechat, mobile], or [wechat, word, mobile] after the drag
		int wechat = list.getHeaderViewsCount() + (reorder ? 0 : 1);
		EditText title = (EditText) edit.findViewById(R.id.ed_title);
		if (title.length() == 0) { // a later visit finds the shared template already filled in
			fill(list, wechat, "wx123");
			// With the shop name still empty, the first tap must be refused, and the toast asks
			// for that name.
			assertFalse(generate(edit));
			assertEquals("请输入店铺名称", lastToast());
			title.setText("好店");
		}
		// The second tap, with the title set or already kept in the shared template, must be
		// accepted.
		assertTrue(generate(edit));
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		// The editor's result carries mark_id and imagePath. It is passed to the chooser, which
		// must finish with RESULT_OK. The chooser's own result then goes to the batch editor
		// against the toChoose request.
		Intent made = shadowOf(edit).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		shadowOf(choose).receiveResult(toEdit, Activity.RESULT_OK, made);
		assertTrue(choose.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		shadowOf(be).receiveResult(toChoose, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		return made;
	}


	/** Ticks a contact row of the watermark editor and types its value. */
	private static void fill(ListView list, int position, String text) {
		// A fresh row is built for the position instead of taking a visible child, so the row does
		// not need to be on screen.
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(R.id.btn_check).performClick();
		EditText et = (EditText) row.findViewById(R.id.et_content);
		// A touch-up is sent on the field before typing, so its touch handling runs as it would
		// for a real tap.
		touch(et, MotionEvent.ACTION_UP, 1, 1);
		et.setText(text);
	}

	/** Taps "生成水印" after a screen frame; true when the editor accepted. */
	private static boolean generate(StickerEditActivity edit) {
		// The sticker preview is drawn first because those views record their state while drawing.
		frame(edit.findViewById(R.id.mNewStickerView));
		edit.findViewById(R.id.tv_rightTitle_txt).performClick();
		idle(50);
		// Acceptance shows either as the editor finishing or as its makeLoadingDialog field being
		// set. The field is read by name through reflection.
		return edit.isFinishing() || ReflectionHelpers.getField(edit, "makeLoadingDialog") != null;
	}

	private static String lastToast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		// A toast whose view has an android.R.id.message text gives that text. Otherwise the
		// shadow's recorded toast text is used.
		TextView tv = t == null ? null : (TextView) t.getView().findViewById(android.R.id.message);
		return tv != null ? tv.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	private static void touch(View v, int action, float x, float y) {
		// downTime is 0 and metaState is 0. The coordinates are in the receiving view's own frame.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		// The event is returned to the MotionEvent pool once it has been dispatched.
		e.recycle();
	}

	/** Long-presses a tile of the tool strip and drags it up past its height, then lets go. */
	private static void dragTileUp(BatchEditActivity be, int position) {
		HListView list = (HListView) be.findViewById(R.id.tool_list_view);
		// As with list rows, the child index is the adapter position less the first visible
		// position.
		View tile = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// Holding 800 ms passes the platform's default long-press timeout of 500 ms, so the tile
		// is picked up before it moves.
		idle(800);
		// The finger ends two tile heights above the tile's centre, for example 160 px for an 80
		// px tile.
		touch(list, MotionEvent.ACTION_MOVE, x, y - tile.getHeight() * 2);
		touch(list, MotionEvent.ACTION_UP, x, y - tile.getHeight() * 2);
		idle(50);
	}

	private static Sticker sticker(ImageProceView v) {
		// Returns the first Sticker among the page's objects, or null when the page has none.
		for (BaseObj o : v.getObjList()) {
			if (o instanceof Sticker) {
				return (Sticker) o;
			}
		}
		return null;
	}

	private List<UserStickerResource> rows() {
		// The rows are sorted by id, newest first, so get(0) is the last one saved. A null result
		// from findAll becomes an empty list.
		List<UserStickerResource> all = DBHelp.findAll(app, Selector.from(UserStickerResource.class).orderBy("id", false));
		return all == null ? new ArrayList<UserStickerResource>() : all;
	}

	/** Logs in the seed account through the server and hands the reply to the app's own post-login code. */
	private String login(android.app.Activity host) throws Exception {
		// Type 0 logs in by mobile number and password. The reply body carries the token and user
		// data.
		JSONObject p = new JSONObject();
		p.put("type", 0);
		p.put("mobile", "13800000000");
		p.put("password", "123456");
		String body = call("POST", "/user/login", p);
		if (host != null) {
			// Saving through LoginService stores the login the way the app itself does. With a
			// null host, only the body is returned.
			new LoginService(host).saveLoc(body);
		}
		return body;
	}

	/** Starts a sync test with no watermarks on the server for the seed account. */
	private void clearServerCustoms() throws Exception {
		// The token is set only for these deletions and then cleared, so the test still starts
		// logged out.
		PhoneClient.token = new JSONObject(login(null)).getString("token");
		for (int id : serverCustoms()) {
			JSONObject p = new JSONObject();
			p.put("custom_id", id);
			call("DELETE", "/mark/custom", p);
		}
		PhoneClient.token = null;
	}

	/** One request through the app's PhoneClient; returns the data payload. */
	private static String call(String method, String path, JSONObject p) throws Exception {
		// A one-element array lets the anonymous callback hand its result back to this method.
		final String[] out = new String[1];
		PhoneClient.DataCallBack cb = new PhoneClient.DataCallBack() {
			public void onSuccess(String r) {
				out[0] = r;
			}

			public void onFailure(HttpException e, String msg) {
				// A failure is stored with a leading "!", so the wait below also ends on errors.
				// The assertion then fails with the server's message.
				out[0] = "!" + msg;
			}
		};
		// Any method other than GET or POST is sent as a delete request.
		if (method.equals("GET")) {
			PhoneClient.getRequest(path, p, cb);
		} else if (method.equals("POST")) {
			PhoneClient.postRequest(path, p, cb);
		} else {
			PhoneClient.deleteRequest(path, p, cb);
		}
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return out[0] != null;
			}
		});
		assertFalse(out[0], out[0].startsWith("!"));
		return out[0];
	}

	private static List<Integer> serverCustoms() throws Exception {
		JSONObject p = new JSONObject();
		p.put("mark_type", "watermark");
		// The ids are kept in the server's list order, which the tile-order check in the login
		// test relies on.
		JSONArray a = new JSONArray(call("GET", "/mark/custom/list", p));
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < a.length(); i++) {
			ids.add(a.getJSONObject(i).getInt("custom_id"));
		}
		return ids;
	}

	private static Bitmap decode(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// An immutable bitmap is enough, because the results are only read with getPixel and their
		// sizes.
		o.inMutable = false;
		return BitmapFactory.decodeFile(path, o);
	}

	@Test
	public void batchEditorAddsToAllOrOnePhotoMirrorsMovesAndDeletesAndDropsTiles() throws Exception {
		ActivityController<BatchEditActivity> c = openBatch(2);
		BatchEditActivity be = c.get();
		// The first visit in batch mode opens the guide with isShowSingleGuide false.
		Intent guide = shadowOf(be).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertFalse(guide.getBooleanExtra("isShowSingleGuide", false));
		ImageProceView p0 = page(be, 0), p1 = page(be, 1);
		makeWatermark(be, false);
		idle(100);
		// Adding the watermark shows the strip layout that holds its tile.
		assertEquals(View.VISIBLE, be.findViewById(R.id.hlist_layout).getVisibility());
		Sticker s0 = sticker(p0), s1 = sticker(p1);
		assertNotNull(s1);
		// In batch mode one pick adds a sticker with the same code to every photo.
		assertEquals(s0.getCode(), s1.getCode());
		List<UserStickerResource> made = rows();
		assertEquals(1, made.size());
		// user_id 0 marks a watermark made while logged out. Its PNG file must exist.
		assertEquals(0, made.get(0).user_id);
		assertTrue(new File(made.get(0).path).isFile());

		// move on the shown photo: the twin on the other photo follows
		frame(p0);
		float cx = s0.mContentRect.centerX(), cy = s0.mContentRect.centerY();
		// The drag moves 10, 40 and then 20, 80 in total. Frames between the moves let the view
		// record each step.
		touch(p0, MotionEvent.ACTION_DOWN, cx, cy);
		touch(p0, MotionEvent.ACTION_MOVE, cx + 10, cy + 40);
		frame(p0);
		touch(p0, MotionEvent.ACTION_MOVE, cx + 20, cy + 80);
		frame(p0);
		touch(p0, MotionEvent.ACTION_UP, cx + 20, cy + 80);
		idle(50);
		float[] v0 = new float[9], v1 = new float[9];
		s0.getMatrix().getValues(v0);
		s1.getMatrix().getValues(v1);
		// Matrix index 5 is the y translation. It must have moved down, and the twin on the other
		// photo must match within half a pixel.
		assertTrue(v0[5] > 0);
		assertEquals(v0[5], v1[5], 0.5f);
		// delete button (top left corner) on the shown photo removes the twin too
		frame(p0);
		// The first pair in mPoints is the top-left corner, where the delete button sits.
		float[] pts = (float[]) ReflectionHelpers.getField(s0, "mPoints");
		touch(p0, MotionEvent.ACTION_DOWN, pts[0], pts[1]);
		touch(p0, MotionEvent.ACTION_UP, pts[0], pts[1]);
		idle(50);
		// After the delete, each page is left with a single object.
		assertEquals(1, p0.getObjList().size());
		assertEquals(1, p1.getObjList().size());

		// single mode: first use shows its guide; a tile then goes to the shown photo only
		be.findViewById(R.id.btn_single).performClick();
		// The first switch to single mode opens the guide again, this time with isShowSingleGuide
		// true.
		Intent single = shadowOf(be).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), single.getComponent().getClassName());
		assertTrue(single.getBooleanExtra("isShowSingleGuide", false));
		// Tile 1 is the watermark made above. In single mode it is added to the shown photo only,
		// so the other page stays at one object.
		clickItem(be, R.id.tool_list_view, 1);
		assertNotNull(sticker(p0));
		assertEquals(1, p1.getObjList().size());
		be.findViewById(R.id.btn_batch).performClick();
		// Back in batch mode, the same tile adds to every page, so the second page reaches two
		// objects.
		clickItem(be, R.id.tool_list_view, 1);
		assertEquals(2, p1.getObjList().size());

		// a tile dragged up is deleted with its file; the entry tile stays
		dragTileUp(be, 0);
		// Position 0 is the entry tile, so the first drag removes nothing. Position 1 is the
		// watermark, whose row and PNG are deleted.
		dragTileUp(be, 1);
		assertEquals(1, ((HListView) be.findViewById(R.id.tool_list_view)).getAdapter().getCount());
		assertEquals(0, rows().size());
		assertFalse(new File(made.get(0).path).exists());
		be.findViewById(R.id.exit).performClick();
		idle(400);
		// Pressing exit, then 400 ms of idling, hides the strip layout.
		assertEquals(View.GONE, be.findViewById(R.id.hlist_layout).getVisibility());
		// the other strips' entry tiles open their stores
		Class<?>[] stores = { TagStoreActivity.class, null, CropImageActivity.class, PasterStoreActivity.class };
		// t runs 0, 2, 3. Index 1 is the watermark strip, already covered above, which is why its
		// array slot is null.
		for (int t = 0; t < 4; t += t == 0 ? 2 : 1) {
			clickItem(be, R.id.title_listview, t);
			clickItem(be, R.id.tool_list_view, 0);
			assertEquals(stores[t].getName(), shadowOf(be).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void batchSaveWritesEveryPhotoThenPreviewViewsSharesAndGoesHome() throws Exception {
		ActivityController<BatchEditActivity> c = openBatch(2);
		final BatchEditActivity be = c.get();
		// Discards the guide intent so the next check sees only what save starts.
		shadowOf(be).getNextStartedActivity();
		be.findViewById(R.id.save).performClick(); // nothing added yet
		assertEquals("至少添加一个素材", ShadowToast.getTextOfLatestToast());
		// A refused save starts no activity.
		assertNull(shadowOf(be).getNextStartedActivity());
		makeWatermark(be, false);
		be.findViewById(R.id.save).performClick();
		// The export runs off the main thread, so this waits until the preview activity has been
		// started.
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(be).peekNextStartedActivity() != null;
			}
		});
		Intent prev = shadowOf(be).getNextStartedActivity();
		assertEquals(BatchPreViewActivity.class.getName(), prev.getComponent().getClassName());
		assertTrue(prev.getBooleanExtra("isSaveSuccess", false));
		// One output file is recorded for each photo, and the two paths differ.
		assertEquals(2, CacheData.batchMakeData.size());
		assertFalse(CacheData.batchMakeData.get(0).equals(CacheData.batchMakeData.get(1)));
		for (int i = 0; i < 2; i++) { // each file is its photo with the watermark drawn in
			// Output i is compared with picked photo i, so the export order must follow the
			// picking order.
			Bitmap out = decode(CacheData.batchMakeData.get(i)), in = decode(selected(be).get(i));
			assertEquals(in.getWidth(), out.getWidth());
			assertEquals(in.getHeight(), out.getHeight());
			int changed = 0;
			// Every fourth pixel in each direction is sampled. A 400 by 300 photo gives 100 × 75 =
			// 7500 samples, and more than 50 must differ in red by over 40.
			for (int x = 0; x < out.getWidth(); x += 4) {
				for (int y = 0; y < out.getHeight(); y += 4) {
					if (Math.abs(Color.red(out.getPixel(x, y)) - Color.red(in.getPixel(x, y))) > 40) {
						changed++;
					}
				}
			}
			assertTrue("watermark in " + i + ": " + changed, changed > 50);
		}
		// a move on one photo in single mode makes the next save export again
		String first = CacheData.batchMakeData.get(0);
		be.findViewById(R.id.btn_single).performClick();
		// Discards the single-mode guide intent.
		shadowOf(be).getNextStartedActivity();
		ImageProceView p0 = page(be, 0);
		Sticker s0 = sticker(p0);
		frame(p0);
		float cx = s0.mContentRect.centerX(), cy = s0.mContentRect.centerY();
		touch(p0, MotionEvent.ACTION_DOWN, cx, cy);
		touch(p0, MotionEvent.ACTION_MOVE, cx + 10, cy + 40);
		frame(p0);
		touch(p0, MotionEvent.ACTION_UP, cx + 10, cy + 40);
		// After the move, saving again must write a new file for that photo rather than reuse the
		// first path.
		be.findViewById(R.id.save).performClick();
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(be).peekNextStartedActivity() != null;
			}
		});
		shadowOf(be).getNextStartedActivity();
		assertEquals(2, CacheData.batchMakeData.size());
		assertFalse(first.equals(CacheData.batchMakeData.get(0)));

		// The preview is built from the first save's intent, but it shows the files recorded by
		// the latest save.
		BatchPreViewActivity pv = Robolectric.buildActivity(BatchPreViewActivity.class, prev).setup().get();
		idle(100);
		assertEquals("已保存在相册", ((TextView) pv.findViewById(R.id.tv_state)).getText().toString());
		ViewPager pager = (ViewPager) pv.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		// Tapping a photo in the preview pager adds the full-view fragment under the tag
		// ViewPagerFragment.
		pager.getChildAt(0).findViewById(R.id.photoView).performClick();
		idle(100);
		Fragment full = pv.getSupportFragmentManager().findFragmentByTag("ViewPagerFragment");
		assertNotNull(full);
		full.getView().findViewById(R.id.btn_share).performClick();
		idle(400);
		assertTrue(full.getView().findViewById(R.id.ll_share).isShown());
		// The test reads Platform.SHARES as a log that grows by one parameter map for each share.
		int shares = Platform.SHARES.size();
		full.getView().findViewById(R.id.ll_share_wechat).performClick();
		idle(100);
		assertEquals(shares + 1, Platform.SHARES.size());
		HashMap<String, Object> shared = Platform.SHARES.get(shares);
		assertEquals(Wechat.NAME, shared.get("platform"));
		// The WeChat share must carry the first exported file's path among its parameters.
		assertTrue(shared.values().contains(CacheData.batchMakeData.get(0)));
		((ViewPager) full.getView().findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.image_detail).performClick();
		idle(100);
		// Tapping the full-size image removes the fragment again.
		assertNull(pv.getSupportFragmentManager().findFragmentByTag("ViewPagerFragment"));

		pv.findViewById(R.id.btn_home).performClick();
		// The home button ends the preview with RESULT_OK. That result is then handed to the
		// editor by hand.
		assertEquals(Activity.RESULT_OK, shadowOf(pv).getResultCode());
		shadowOf(be).receiveResult(prev, Activity.RESULT_OK, null);
		// 450 ms lets the editor's delayed start of MainActivity run before it is checked.
		idle(450);
		assertEquals(MainActivity.class.getName(), shadowOf(be).getNextStartedActivity().getComponent().getClassName());
		assertTrue(be.isFinishing());
	}

	@Test
	public void tagFromCloudHistoryGoesOnAllPhotosAndItsTextIsEditedOnAll() throws Exception {
		// A tag history entry for mark 1 is stored on the server with a token. The token is
		// cleared again, so the editor opens logged out.
		PhoneClient.token = new JSONObject(login(null)).getString("token");
		JSONObject h = new JSONObject();
		h.put("type", "tag");
		h.put("mark_ids", "1");
		call("POST", "/mark/history", h);
		PhoneClient.token = null;
		ActivityController<BatchEditActivity> c = openBatch(2);
		final BatchEditActivity be = c.get();
		login(be); // the cloud history arrives and the open editor refreshes its strips
		clickItem(be, R.id.title_listview, 0);
		// The tag strip shows more than its entry tile only once the cloud history has been
		// loaded.
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((HListView) be.findViewById(R.id.tool_list_view)).getAdapter().getCount() > 1;
			}
		});
		// Tile 1 is the tag from the history. Picking it opens the text panel.
		clickItem(be, R.id.tool_list_view, 1);
		idle(200);
		assertEquals(View.VISIBLE, be.findViewById(R.id.text_edit_layout).getVisibility());
		EditText text = (EditText) be.findViewById(R.id.text_edit);
		text.setText("新品上市");
		// Typing updates the last Tag on every page. A page without a Tag fails here with a null
		// tag.
		for (int i = 0; i < 2; i++) {
			Tag tag = null;
			for (BaseObj o : page(be, i).getObjList()) {
				tag = o instanceof Tag ? (Tag) o : tag;
			}
			assertEquals("新品上市", tag.getText());
		}
		// The done action closes the text panel.
		text.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(View.GONE, be.findViewById(R.id.text_edit_layout).getVisibility());
		String words = "";
		// The text upload runs in the background, so the custom word list is polled up to 50
		// times, 20 ms apart.
		for (int i = 0; i < 50 && !words.contains("新品上市"); i++) { // the POST runs in the background
			idle(20);
			words = call("GET", "/mark/content/custom/list", new JSONObject());
		}
		assertTrue(words, words.contains("新品上市"));
		// leaving with work on the photo asks first
		be.findViewById(R.id.back).performClick();
		// With stickers on the photo, back opens a confirm dialog instead of finishing.
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing() && !be.isFinishing());
		// Confirming the dialog closes the editor.
		ask.findViewById(R.id.ok).performClick();
		assertTrue(be.isFinishing());
	}

	@Test
	public void watermarkEditorCutsTheBackgroundFromASmallWidePhoto() throws Exception {
		BatchEditActivity be = openBatch(1, 200, 100).get(); // narrower than the screen, wider than 1.725:1
		shadowOf(be).getNextStartedActivity();
		// Completing the whole watermark flow is the check here. makeWatermark's own waits and
		// assertions fail on any broken step.
		makeWatermark(be, false);
	}

	@Test
	public void saveThatCannotWriteReportsTheFailure() throws Exception {
		ActivityController<BatchEditActivity> c = openBatch(1);
		final BatchEditActivity be = c.get();
		shadowOf(be).getNextStartedActivity();
		makeWatermark(be, false);
		File out = new File(HlgApplication.getApp().appConfig.PATH_IMAGE_MAKE);
		// delete() removes an existing file or empty folder, so the new file can take the output
		// folder's place.
		out.delete();
		assertTrue(out.createNewFile()); // the output folder's place is taken by a file
		be.findViewById(R.id.save).performClick();
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(be).peekNextStartedActivity() != null;
			}
		});
		Intent prev = shadowOf(be).getNextStartedActivity();
		// The default of true makes a missing extra fail as well as a true one.
		assertFalse(prev.getBooleanExtra("isSaveSuccess", true));
		// No file paths are recorded when the write fails.
		assertEquals(0, CacheData.batchMakeData.size());
		BatchPreViewActivity pv = Robolectric.buildActivity(BatchPreViewActivity.class, prev).setup().get();
		assertEquals("图片保存失败", ((TextView) pv.findViewById(R.id.tv_state)).getText().toString());
	}

	private static List<String> selected(BatchEditActivity be) {
		List<String> out = new ArrayList<String>();
		// The picked photos travel to the editor as the select_phoneItems list, in the order they
		// were picked.
		for (PhotoItem item : be.getIntent().<PhotoItem>getParcelableArrayListExtra("select_phoneItems")) {
			out.add(item.getImageUri());
		}
		return out;
	}

	@Test
	public void watermarkEditorChecksFieldsFollowsContactOrderAndReturnsPng() throws Exception {
		ActivityController<BatchEditActivity> c = openBatch(1);
		BatchEditActivity be = c.get();
		shadowOf(be).getNextStartedActivity();
		// The drag in makeWatermark moves the wechat row above the word row before the watermark
		// is generated.
		Intent made = makeWatermark(be, true);
		assertEquals(61, made.getIntExtra("mark_id", 0));
		// The chooser's static template keeps the edited contacts. Wechat comes first, checked
		// with the typed value, and the word row follows.
		ArrayList<StickerContent.Contacts> order = StickerChooseStyleActivity.mStickerResourceV2.content.contacts;
		assertEquals("wechat", order.get(0).type);
		assertEquals("wx123", order.get(0).placeholdertext);
		assertTrue(order.get(0).isCheck);
		assertEquals("word", order.get(1).type);
		String png = made.getStringExtra("imagePath");
		// The generated PNG lives under an imageSticker folder.
		assertTrue(png.endsWith(".png") && png.contains("imageSticker"));
		Bitmap bm = decode(png);
		assertTrue(bm.getWidth() > 0 && bm.getHeight() > 0);
		// The newest local row points at the returned PNG, and the batch page has the sticker.
		assertEquals(png, rows().get(0).path);
		assertNotNull(sticker(page(be, 0)));
	}

	@Test
	public void stickerMadeLoggedOutGoesToTheUserAtLoginUploadsSortsAndDeletes() throws Exception {
		// The server starts with no watermarks for the seed account, so the id lists below contain
		// only this test's uploads.
		clearServerCustoms();
		ActivityController<BatchEditActivity> c = openBatch(1);
		BatchEditActivity be = c.get();
		shadowOf(be).getNextStartedActivity();
		makeWatermark(be, false);
		// Made while logged out, the row has neither a user nor a server id.
		final UserStickerResource offline = rows().get(0);
		assertEquals(0, offline.user_id);
		assertEquals(0, offline.custom_id);

		login(be);
		// Stopping and restarting the editor runs its resume path with the new login in place,
		// which raises the claim dialog.
		c.pause().stop();
		c.restart().start().resume();
		idle(100);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// Accepting assigns the offline row to the user and uploads it. The wait ends once the row
		// has a custom_id.
		ask.findViewById(R.id.btn_yes).performClick();
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows().size() == 1 && rows().get(0).custom_id > 0;
			}
		});
		// The seed account's user id is now on the row, and the server lists its custom_id.
		assertEquals(10001, rows().get(0).user_id);
		int first = rows().get(0).custom_id;
		assertTrue(serverCustoms().contains(first));

		makeWatermark(be, false); // logged in: uploaded at once
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows().size() == 2 && rows().get(0).custom_id > 0 && rows().get(1).custom_id > 0;
			}
		});
		// The second id is whichever row does not carry the first one.
		int second = rows().get(1).custom_id == first ? rows().get(0).custom_id : rows().get(1).custom_id;
		for (UserStickerResource r : rows()) { // the server keeps the template each was made from
			assertEquals(61, r.mark_id);
		}
		// tile order [entry, second, first] is sent on close
		c.pause().stop().destroy();
		// Closing sends the tile order. This idle lets that request start before the server list
		// is read.
		idle(100);
		List<Integer> server = serverCustoms();
		// The newer watermark must come before the older one in the server's list.
		assertTrue(server.indexOf(second) >= 0 && server.indexOf(second) < server.indexOf(first));

		ActivityController<BatchEditActivity> c2 = openBatch(1);
		BatchEditActivity be2 = c2.get();
		clickItem(be2, R.id.title_listview, 1);
		idle(400);
		// A fresh editor shows the entry tile plus both watermarks.
		assertEquals(3, ((HListView) be2.findViewById(R.id.tool_list_view)).getAdapter().getCount());
		// Tile 1 is the newer watermark. Dragging it away deletes it locally and on the server,
		// leaving only the first.
		dragTileUp(be2, 1);
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows().size() == 1;
			}
		});
		assertFalse(serverCustoms().contains(second));
		assertEquals(first, rows().get(0).custom_id);
	}

	@Test
	public void startPullsServerWatermarksAndRetriesOnesNotUploaded() throws Exception {
		clearServerCustoms();
		String info = login(null);
		PhoneClient.token = new JSONObject(info).getString("token");
		// a watermark made on another device
		JSONObject p = new JSONObject();
		// Template 61 is stored on the server with a picture name and no local file, as if it had
		// been made on another device.
		p.put("mark_id", 61);
		p.put("mark_type", "watermark");
		p.put("picture", "wm61_effect_200x200.png");
		final int remote = new JSONObject(call("POST", "/mark/custom", p)).getInt("custom_id");
		// one made here whose upload failed earlier: a file, no picture, custom_id 0
		File dir = new File(app.getCacheDir(), "hlg_download/imageSticker");
		dir.mkdirs();
		File png = new File(dir, "offline.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		UserStickerResource row = new UserStickerResource(png.getAbsolutePath(), 2);
		// The row belongs to the seed user but has no custom_id, so it counts as not yet uploaded.
		row.setUser_id(10001);
		DBHelp.save(app, row);
		// The login reply is stored in preferences and the token is cleared. The splash can then
		// only find the login through that stored info.
		PreferencesUtil.putString(app, "logininfo", info);
		PhoneClient.token = null;

		Robolectric.buildActivity(SplashActivity.class).setup();
		// Start-up must both pull the remote watermark and upload the local one, leaving two rows
		// with server ids.
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<UserStickerResource> r = rows();
				return r.size() == 2 && r.get(0).custom_id > 0 && r.get(1).custom_id > 0;
			}
		});
		List<Integer> server = serverCustoms();
		UserStickerResource fromServer = null, retried = null;
		// Each local row's custom_id must be on the server. The one matching remote came down from
		// the server, and the other is the retried upload.
		for (UserStickerResource r : rows()) {
			assertTrue(server.contains(r.custom_id));
			if (r.custom_id == remote) {
				fromServer = r;
			} else {
				retried = r;
			}
		}
		// The pulled row keeps its server picture. The retried row keeps its original file path,
		// and that file stays on disk.
		assertNotNull(fromServer.picture);
		assertEquals(png.getAbsolutePath(), retried.path);
		assertTrue(png.isFile());
	}
}
