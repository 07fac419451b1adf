package com.evrinia.daydaytobusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.context.ChoiceRecTemplateActivity;
import com.evrinia.daydaytobusiness.context.ImageProceActivity;
import com.evrinia.daydaytobusiness.context.PasterStoreActivity;
import com.evrinia.daydaytobusiness.modle.PasterResource;
import com.evrinia.daydaytobusiness.util.MD5Util;
import com.evrinia.daydaytobusiness.context.MoreMarketActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.login.activity.SplashActivity;
import com.evrinia.daydaytobusiness.modle.datamodle.DataTemDetailsResource;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketJobsTest {

	@Before
	public void setUp() {
		TestServer.get();
		HlgApplication.mLoginInfo = null;
		PhoneClient.token = "";
		CacheData.mMarkBuyRecordList.clear();
		CacheData.mTemBuyRecordList.clear();
		CacheData.TemplateDetailsData.clear();
	}

	@Test
	public void marketPicksFreeTemplateAndOpensAlbum() throws Exception {
		MainActivity main = main();
		ChoiceRecTemplateActivity choice = next(main, ChoiceRecTemplateActivity.class, R.id.tool_3_entry);
		final MoreMarketActivity market = next(choice, MoreMarketActivity.class, R.id.more_tem);
		final GridView grid = grid(market, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 4;
			}
		});
		layout(market);
		// the first tile (template 101, free): details downloaded and stored, then the album opens
		assertTrue(grid.getChildAt(0).findViewById(R.id.img_tem).performClick());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(market).peekNextStartedActivity() != null;
			}
		});
		Intent album = shadowOf(market).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(101, album.getIntExtra("material_id", 0));
		assertNotNull(DBHelp.find(market, "material_id", "=", 101, DataTemDetailsResource.class));
		assertEquals(2, CacheData.TemplateDetailsData.get(101).data.content.layout.size());
	}

	@Test
	public void pasterStoreReturnsPasterToEditor() throws Exception {
		ImageProceActivity proce = editor();
		PasterStoreActivity store = tile(proce, 3, PasterStoreActivity.class);
		final View decor = store.getWindow().getDecorView();
		final ListView list = find(decor, ListView.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				layout(decor);
				return list.getAdapter().getCount() >= 3;
			}
		});
		GridView cells = (GridView) rowOf(list, 0).findViewById(R.id.gridView1);
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		PasterResource res = (PasterResource) finished(store, proce).getSerializableExtra("paster_resource");
		assertEquals(21, res.mark_id);
		assertEquals(21, CacheData.localPasterResource.get(0).mark_id);
		assertTrue(new File(appConfigImage() + MD5Util.getMD5(res.getDetail())).isFile());
	}

	/** Main, the marking tool, and a picked photo: the editor. */
	private static ImageProceActivity editor() throws Exception {
		ImageProceActivity proce = next(main(), ImageProceActivity.class, R.id.tool_entry);
		ShadowActivity.IntentForResult pick = shadowOf(proce).getNextStartedActivityForResult();
		assertEquals(9162, pick.requestCode);
		File png = new File(proce.getCacheDir(), "photo.png");
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(png);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(proce).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		layout(proce);
		return proce;
	}

	/** Opens the tool title at the position and clicks its leading tile (the store entry). */
	private static <T extends Activity> T tile(ImageProceActivity proce, int title, Class<T> type) {
		AdapterView<?> titles = (AdapterView<?>) proce.findViewById(R.id.title_listview);
		titles.performItemClick(null, title, 0);
		layout(proce);
		AdapterView<?> tools = (AdapterView<?>) proce.findViewById(R.id.tool_list_view);
		tools.performItemClick(null, 0, 0);
		T store = start(proce, type);
		layout(store);
		layout(store);
		return store;
	}

	/** Waits for the store to finish with RESULT_OK and hands its result to the editor. */
	private static Intent finished(final Activity store, Activity caller) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return store.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
		Intent data = shadowOf(store).getResultIntent();
		ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(asked.intent, Activity.RESULT_OK, data);
		return data;
	}

	private static View rowOf(ListView list, int i) {
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static void force(View v) {
		v.forceLayout();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) force(((ViewGroup) v).getChildAt(i));
		}
	}

	private static String appConfigImage() {
		return HlgApplication.getApp().appConfig.PATH_IMAGE_DEFAULT;
	}

	private static void layout(Activity a) {
		layout(a.getWindow().getDecorView());
	}

	/** One layout pass of the whole window, as a frame would make. */
	private static void layout(View d) {
		force(d);
		d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		d.layout(0, 0, 1080, 1920);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---------------------------------------------------------------- helpers

	private static MainActivity main() throws Exception {
		final android.content.Context app = RuntimeEnvironment.getApplication();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PreferencesUtil.getString(app, "MoreTempData") != null;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Clicks the view and starts the activity that the click asked for. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from, Class<T> type, int viewId) {
		assertTrue(from.findViewById(viewId).performClick());
		return start(from, type);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T start(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(type.getName(), i.getComponent().getClassName());
		return (T) Robolectric.buildActivity(type, i).setup().visible().get();
	}

	private static GridView grid(MoreMarketActivity market, int tab) {
		return find(market.getWindow().getDecorView(), GridView.class);
	}

	/** The first view of the type in the tree (depth first). */
	@SuppressWarnings("unchecked")
	private static <V extends View> V find(View v, Class<V> type) {
		if (type.isInstance(v) && v.isShown()) return (V) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V f = find(((ViewGroup) v).getChildAt(i), type);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** As TestServer.waitFor, with the clock let run so that animations (pull-to-refresh scrolls) go on. */
	private static void waitFor(final Callable<Boolean> c) throws Exception {
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				return c.call();
			}
		});
	}
}
