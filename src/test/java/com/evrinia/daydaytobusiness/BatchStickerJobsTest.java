package com.evrinia.daydaytobusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.app.Activity;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.context.BatchEditActivity;
import com.evrinia.daydaytobusiness.context.BatchPreViewActivity;
import com.evrinia.daydaytobusiness.context.GuideActivity;
import com.evrinia.daydaytobusiness.context.StickerChooseStyleActivity;
import com.evrinia.daydaytobusiness.context.StickerEditActivity;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.view.ImageProceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchStickerJobsTest {
	private Context app;

	@Before
	public void setUp() {
		TestServer.get();
		app = RuntimeEnvironment.getApplication();
	}

	/** The gallery's MediaStore rows: the photos this test wrote. */
	public static class Media extends ContentProvider {
		final List<String> paths = new ArrayList<String>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED });
			for (int i = 0; i < paths.size(); i++) {
				c.addRow(new Object[] { paths.get(i), 1000L - i });
			}
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private Media photos(int n, int w, int h) throws Exception {
		Media media = new Media();
		File dir = new File(app.getCacheDir(), "DCIM");
		dir.mkdirs();
		for (int i = 0; i < n; i++) {
			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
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
		Bitmap bm = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** MainActivity tab 0 -> batch entry -> AlbumActivity (pick n photos) -> BatchEditActivity with its pages. */
	private ActivityController<BatchEditActivity> openBatch(int n) throws Exception {
		photos(n, 400, 300);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tool_2_entry).performClick();
		Intent toAlbum = shadowOf(main).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), toAlbum.getComponent().getClassName());
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, toAlbum).setup().get();
		idle(100);
		GridView grid = (GridView) album.findViewById(R.id.album_grid);
		for (int i = 0; i < n; i++) {
			grid.performItemClick(null, i, i);
		}
		album.findViewById(R.id.make).performClick();
		Intent toBatch = shadowOf(album).getNextStartedActivity();
		assertEquals(BatchEditActivity.class.getName(), toBatch.getComponent().getClassName());
		ActivityController<BatchEditActivity> c = Robolectric.buildActivity(BatchEditActivity.class, toBatch).setup();
		idle(600);
		return c;
	}

	private static ImageProceView page(BatchEditActivity be, int i) {
		return (ImageProceView) ((ViewGroup) be.findViewById(R.id.pager)).getChildAt(i).findViewById(R.id.image_proce_view);
	}

	private static void clickItem(BatchEditActivity be, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) be.findViewById(listId);
		list.performItemClick(null, position, position);
	}


	/** Watermark tile -> StickerChooseStyleActivity -> StickerEditActivity (template 61): fills it in and generates the PNG. */
	private Intent makeWatermark(BatchEditActivity be) throws Exception {
		clickItem(be, R.id.title_listview, 1); // 水印
		idle(400);
		clickItem(be, R.id.tool_list_view, 0);
		Intent toChoose = shadowOf(be).getNextStartedActivity();
		assertEquals(StickerChooseStyleActivity.class.getName(), toChoose.getComponent().getClassName());
		assertNotNull(toChoose.getStringExtra("bgUri"));
		final StickerChooseStyleActivity choose = Robolectric.buildActivity(StickerChooseStyleActivity.class, toChoose).setup().get();
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((AdapterView<?>) choose.findViewById(R.id.gd_stickerStyle)).getAdapter().getCount() > 1;
			}
		});
		((AdapterView<?>) choose.findViewById(R.id.gd_stickerStyle)).performItemClick(null, 1, 1);
		Intent toEdit = shadowOf(choose).getNextStartedActivity();
		assertEquals(StickerEditActivity.class.getName(), toEdit.getComponent().getClassName());
		final StickerEditActivity edit = Robolectric.buildActivity(StickerEditActivity.class, toEdit).setup().get();
		idle(100);
		ListView list = (ListView) edit.findViewById(R.id.mDragSortListView);
		((CheckBox) edit.findViewById(R.id.cb_logo)).setChecked(false);
		((EditText) edit.findViewById(R.id.ed_title)).setText("好店");
		int wechat = list.getHeaderViewsCount() + 1; // words come first
		View row = list.getAdapter().getView(wechat, null, list);
		row.findViewById(R.id.btn_check).performClick();
		EditText et = (EditText) row.findViewById(R.id.et_content);
		et.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		et.setText("wx123");
		idle(100);
		frame(edit.findViewById(R.id.mNewStickerView));
		edit.findViewById(R.id.tv_rightTitle_txt).performClick();
		idle(100);
		android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
		System.out.println("TOAST " + (t == null ? null : ((android.widget.TextView) t.getView().findViewById(android.R.id.message)).getText()));
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		Intent made = shadowOf(edit).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		shadowOf(choose).receiveResult(toEdit, Activity.RESULT_OK, made);
		assertTrue(choose.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		shadowOf(be).receiveResult(toChoose, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		return made;
	}

	@Test
	public void batchSaveWritesEveryPhotoAndOpensPreview() throws Exception {
		ActivityController<BatchEditActivity> c = openBatch(2);
		BatchEditActivity be = c.get();
		Intent guide = shadowOf(be).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		ViewGroup pager = (ViewGroup) be.findViewById(R.id.pager);
		assertEquals(2, pager.getChildCount());
		Intent made = makeWatermark(be);
		System.out.println("made " + made.getExtras());
		idle(100);
		for (int i = 0; i < 2; i++) {
			System.out.println("page " + i + " objs " + page(be, i).getObjList());
		}
		final BatchEditActivity fbe = be;
		be.findViewById(R.id.save).performClick();
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(fbe).peekNextStartedActivity() != null;
			}
		});
		Intent prev = shadowOf(be).getNextStartedActivity();
		System.out.println("PREV " + prev.getExtras() + " " + CacheData.batchMakeData);
		assertEquals(BatchPreViewActivity.class.getName(), prev.getComponent().getClassName());
		for (String p : CacheData.batchMakeData) {
			Bitmap bm = BitmapFactory.decodeFile(p);
			assertNotNull(p, bm);
			System.out.println(p + " " + bm.getWidth() + "x" + bm.getHeight());
		}
	}
}
