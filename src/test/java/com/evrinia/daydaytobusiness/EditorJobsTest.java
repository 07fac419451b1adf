package com.evrinia.daydaytobusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.context.ImageProceActivity;
import com.evrinia.daydaytobusiness.login.activity.SplashActivity;
import com.evrinia.daydaytobusiness.modle.datamodle.DataJsonStorage;
import com.evrinia.daydaytobusiness.modle.TagResource;
import com.evrinia.daydaytobusiness.parts.Background;
import com.evrinia.daydaytobusiness.parts.Tag;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.view.ImageProceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {
	private static final int PHOTO = Color.rgb(40, 120, 200);

	@Before
	public void setUp() {
		TestServer.get();
		HlgApplication.mLoginInfo = null;
		com.evrinia.daydaytobusiness.http.PhoneClient.token = "";
		CacheData.scrawlData.clear();
		CacheData.localTDCResource.clear();
		CacheData.isMarkSync = -1;
	}

	// J1
	@Test
	public void toolsHomeShowsThemedIconsAndOpensEachEntry() throws Exception {
		final MainActivity main = startApp();
		final View entry = main.findViewById(R.id.tool_entry);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((android.widget.ImageView) entry).getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
			}
		});
		String[] expect = { "context.ImageProceActivity", "context.AlbumActivity", "context.ChoiceRecTemplateActivity",
				"user.activity.FeedBackActivity" };
		int[] ids = { R.id.tool_entry, R.id.tool_2_entry, R.id.tool_3_entry, R.id.tool_more_action };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals("com.evrinia.daydaytobusiness." + expect[i], next.getComponent().getClassName());
			if (i == 1) {
				assertEquals("Select_Batch", next.getStringExtra("make_type"));
			}
		}
	}

	// J2
	@Test
	public void pickedPhotoIsShownAndACancelledPickLeaves() throws Exception {
		MainActivity main = startApp();
		ImageProceActivity ed = openEditor(main);
		Background bg = view(ed).getBackgroundObj();
		assertNotNull(bg);
		assertEquals(600, bg.rotateBitmap.getBitmap().getWidth());
		Bitmap shot = draw(ed);
		assertEquals(PHOTO, shot.getPixel(shot.getWidth() / 2, (int) bg.mContentRect.centerY()));

		main.findViewById(R.id.tool_entry).performClick();
		ImageProceActivity other = Robolectric.buildActivity(ImageProceActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		shadowOf(other).receiveResult(shadowOf(other).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(other.isFinishing());
	}

	// J5
	@Test
	public void saveWritesThePhotoWithItsObjectsAndOpensTheShareScreen() throws Exception {
		ImageProceActivity ed = openEditor(startApp());
		ImageProceView v = view(ed);
		// a red scrawl stroke across the middle of the photo
		title(ed, 5);
		item(ed, 2);
		Background bg = v.getBackgroundObj();
		float y = bg.mContentRect.centerY();
		touch(v, MotionEvent.ACTION_DOWN, 60, y);
		touch(v, MotionEvent.ACTION_MOVE, 120, y);
		touch(v, MotionEvent.ACTION_MOVE, 200, y);
		touch(v, MotionEvent.ACTION_UP, 200, y);
		assertEquals(2, v.getObjList().size());

		ed.findViewById(R.id.share).performClick();
		String path = waitForShare(ed).getStringExtra("image_path");
		Bitmap out = BitmapFactory.decodeFile(path);
		assertEquals(600, out.getWidth());
		assertEquals(400, out.getHeight());
		float s = bg.getScale();
		int py = (int) ((y - bg.moveDitheight) * s);
		assertFar(PHOTO, out.getPixel((int) (150 * s), py));
		assertNear(PHOTO, out.getPixel(10, 10));
		assertNear(PHOTO, out.getPixel(590, 390));
		assertNear(PHOTO, out.getPixel((int) (150 * s), 20));
	}


	// J3 (tag), J8, J7: a tag from the store is placed, its text is typed over the placeholder and kept as a common word
	@Test
	public void tagFromStoreIsPlacedEditedAndItsWordKept() throws Exception {
		final ImageProceActivity ed = openEditor(startApp());
		ImageProceView v = view(ed);
		title(ed, 0);
		item(ed, 0);
		Intent store = shadowOf(ed).getNextStartedActivity();
		assertEquals("com.evrinia.daydaytobusiness.context.TagStoreActivity", store.getComponent().getClassName());
		shadowOf(ed).receiveResult(store, Activity.RESULT_OK, new Intent().putExtra("tag_resource", tag(1)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ed.findViewById(R.id.text_edit_layout).getVisibility() == View.VISIBLE;
			}
		});
		Tag tag = (Tag) last(v);
		android.widget.EditText edit = (android.widget.EditText) ed.findViewById(R.id.text_edit);
		edit.getText().append("新品");
		assertEquals("新品", tag.getText());
		ed.findViewById(R.id.cancle).performClick();
		assertEquals(View.GONE, ed.findViewById(R.id.text_edit_layout).getVisibility());
		assertEquals("新品", PreferencesHelp.getCommonWords(ed).get(0));
		assertEquals(1, CacheData.localTagResource.get(0).mark_id);
	}

	// ------------------------------------------------------------------ helpers

	private static MainActivity startApp() throws Exception {
		final android.content.Context app = RuntimeEnvironment.getApplication();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DBHelp.find(app, "id", "=", "main_tool", DataJsonStorage.class) != null;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
	}

	private static ImageProceActivity openEditor(MainActivity main) throws Exception {
		main.findViewById(R.id.tool_entry).performClick();
		ImageProceActivity ed = Robolectric.buildActivity(ImageProceActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		Intent pick = shadowOf(ed).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		draw(ed);
		return ed;
	}

	private static File photo() throws Exception {
		Bitmap b = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(PHOTO);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	private static BaseObj last(ImageProceView v) {
		List<BaseObj> l = v.getObjList();
		return l.get(l.size() - 1);
	}

	/** A tag as the tag store hands it back: the mark's detail content parsed as TagResource. */
	private static TagResource tag(int markId) throws Exception {
		JSONObject data = api("GET", "/mark/detail?mark_id=" + markId, null, null).getJSONObject("data");
		TagResource t = new com.google.gson.Gson().fromJson(data.getString("content"), TagResource.class);
		t.mark_id = markId;
		return t;
	}

	/** A request to the replacement server, as a test's own look at its state. */
	private static JSONObject api(String method, String path, JSONObject body, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("hlg.server") + path).openConnection(java.net.Proxy.NO_PROXY);
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("token", token);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(text);
	}

	private static ImageProceView view(Activity ed) {
		return (ImageProceView) ed.findViewById(R.id.image_proce_view);
	}

	private static Bitmap draw(Activity ed) {
		ImageProceView v = view(ed);
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static void click(AdapterView<?> list, int position) {
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void title(Activity ed, int position) {
		click((AdapterView<?>) ed.findViewById(R.id.title_listview), position);
	}

	private static void item(Activity ed, int position) {
		click((AdapterView<?>) ed.findViewById(R.id.tool_list_view), position);
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		draw((Activity) v.getContext());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent waitForShare(final Activity ed) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(ed).peekNextStartedActivity() != null;
			}
		});
		Intent i = shadowOf(ed).getNextStartedActivity();
		assertEquals("com.evrinia.daydaytobusiness.context.ImageSaveShareActivity", i.getComponent().getClassName());
		return i;
	}

	/** Like TestServer.waitFor, but the main looper's clock also moves on, so that delayed posts run. */
	private static void waitFor(Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!c.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	private static int diff(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b));
	}

	private static void assertNear(int want, int got) {
		assertTrue(Integer.toHexString(got), diff(want, got) < 24);
	}

	private static void assertFar(int want, int got) {
		assertTrue(Integer.toHexString(got), diff(want, got) > 60);
	}
}
