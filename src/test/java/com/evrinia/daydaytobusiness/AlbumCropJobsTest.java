/*
 * Robolectric tests that drive the app's screens end to end: photos are written as PNG files and
 * listed in a fake media store, then the tests click through the main screen, album, batch editor,
 * zoom, crop and QR-code screens. Each screen is built from the intent its parent started, using
 * follow, and results are handed back by hand with receiveResult, so every test chains activities
 * in the order a user would visit them. The album is checked for grouping, ordering, selection
 * limits and labels. Bitmaps with drawn QR codes are decoded with ZXing to check what the crop
 * screens cut out.
 */
package com.evrinia.daydaytobusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.context.BatchEditActivity;
import com.evrinia.daydaytobusiness.context.ChoiceRecTemplateActivity;
import com.evrinia.daydaytobusiness.context.CropImageActivity;
import com.evrinia.daydaytobusiness.context.ImageZoomActivity;
import com.evrinia.daydaytobusiness.context.LogoCropActivity;
import com.evrinia.daydaytobusiness.context.StickerChooseStyleActivity;
import com.evrinia.daydaytobusiness.context.StickerEditActivity;
import com.evrinia.daydaytobusiness.context.TDCodeCreateActivity;
import com.evrinia.daydaytobusiness.context.TemplateEditActivity;
import com.evrinia.daydaytobusiness.modle.LocalMarkResource;
import com.evrinia.daydaytobusiness.modle.PhotoItem;
import com.evrinia.daydaytobusiness.pgc.activity.PgcDetailActivity;
import com.evrinia.daydaytobusiness.tdc.common.GlobalHistogramBinarizer;
import com.evrinia.daydaytobusiness.tdc.detector.FinderPatternFinder;
import com.evrinia.daydaytobusiness.tdc.detector.FinderPatternInfo;
import com.evrinia.daydaytobusiness.view.CreateNewStickerView;
import com.evrinia.daydaytobusiness.view.crop.CropImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics mode makes Bitmap pixels, compression and Canvas drawing real, which the pixel
 * and QR-code assertions below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumCropJobsTest {

	/** The device's media store: images with their file path and date, files opened by id. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * In-memory database created in onCreate; it lives only as long as this provider instance,
		 * so each test starts with an empty media store.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Only the four columns the tests write exist; a query projecting any other column
			// fails in SQLite.
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER, mime_type TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A URI ending in a number, such as one returned by insert, addresses a single row, so
			// any selection from the caller is replaced by an id match on that number.
			if (uri.getLastPathSegment().matches("\\d+")) {
				selection = "_id=?";
				args = new String[] { uri.getLastPathSegment() };
			}
			return db.query("images", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id from SQLite is appended to the table URI, so a later query or
			// openFile on the returned URI finds this row.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// The file path is looked up through query, so this works only for per-row URIs whose
			// last segment is an id.
			Cursor c = query(uri, new String[] { "_data" }, null, null, null);
			try {
				// No matching row reports the URI as a missing file rather than opening anything.
				if (!c.moveToFirst()) {
					throw new java.io.FileNotFoundException(uri.toString());
				}
				// The file is opened read-only, straight from the path stored in the _data column.
				return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
			} finally {
				c.close();
			}
		}

		@Override
		public String getType(Uri uri) {
			// Every row reports PNG, matching what photo writes.
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			// Deletes and updates are not supported: nothing changes and 0 rows are reported.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private final android.content.Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// TestServer.get() is called before each test, ahead of the provider registration.
		TestServer.get();
		// Registering under the MediaStore authority routes the app's media queries, inserts and
		// file opens to MediaProvider instead of the device's store.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** Writes the bitmap as a PNG in the folder and adds it to the media store. */
	private Uri photo(File dir, String name, Bitmap bm, long date) throws Exception {
		// The folder name becomes the album group, so photos in different folders land on
		// different album pages.
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
		// The date drives the album order; in the tests a larger date is shown earlier within a
		// folder.
		v.put(MediaStore.Images.Media.DATE_ADDED, date);
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	private static Bitmap plain(int color) {
		// 120 by 90 pixels filled with one color, small enough to keep PNG writes fast.
		Bitmap bm = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		return bm;
	}

	private static File camera() {
		// The camera folder is the group the album shows as its first page in the batch test.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
	}

	private static void idle() {
		// Runs every task already due on the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long ms) {
		// Advances the paused main looper clock by the given time, running delayed posts that fall
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the activity of the type that the given one started next. */
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Started intents are read in order and consumed; intents for other classes before the
		// match are dropped, so each follow should be called before anything else reads that
		// queue.
		Intent next = shadowOf(from).getNextStartedActivity();
		while (next != null && !type.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(from).getNextStartedActivity();
		}
		// Fails with the two class names when no started intent matched the wanted type.
		assertNotNull(type.getSimpleName() + " not started from " + from.getClass().getSimpleName(), next);
		// setup runs create, start, resume and visible, so the views exist before the test uses
		// them.
		T a = Robolectric.buildActivity(type, next).setup().get();
		idle();
		return a;
	}

	private static MainActivity main() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return m;
	}

	/** Taps photo i of the album page shown now. */
	private static void tapPhoto(AlbumActivity album, int i) {
		// The page shown is found by matching the pager's current item to the child index of each
		// fragment's view; the grid of that page is the one clicked.
		ViewPager pager = (ViewPager) album.findViewById(R.id.pager);
		GridView grid = null;
		for (android.support.v4.app.Fragment f : album.getSupportFragmentManager().getFragments()) {
			View v = f.getView();
			if (v != null && pager.getCurrentItem() == pager.indexOfChild(v)) {
				grid = (GridView) v.findViewById(R.id.album_grid);
			}
		}
		assertNotNull(grid);
		// The clicked child is taken relative to the first visible position, so index i must be on
		// screen; for example with first visible 0, photo 1 uses child 1.
		grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
		idle();
	}

	@Test
	public void batchAlbumGroupsThePhotosAndOpensTheBatchEditorWithTheSelection() throws Exception {
		// A second folder outside the camera folder creates a second album group.
		File other = new File(app.getExternalFilesDir(null), "Shop");
		// Dates 100, 300 and 200 put c before a in the camera group, as the later assertions
		// expect.
		photo(camera(), "a.png", plain(Color.RED), 100);
		photo(other, "b.png", plain(Color.GREEN), 300);
		photo(camera(), "c.png", plain(Color.BLUE), 200);

		MainActivity m = main();
		m.findViewById(R.id.tool_2_entry).performClick();
		AlbumActivity album = follow(m, AlbumActivity.class);

		ViewPager pager = (ViewPager) album.findViewById(R.id.pager);
		// Two pages: the camera group first, then the group named after the other folder.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("手机相册", pager.getAdapter().getPageTitle(0));
		assertEquals("Shop", pager.getAdapter().getPageTitle(1));
		// The make button starts disabled until at least one photo is selected.
		assertFalse(album.findViewById(R.id.make).isEnabled());

		// Positions 0 and 1 of the camera page are c (date 200) then a (date 100), which is the
		// order checked in the selection list.
		tapPhoto(album, 0);
		tapPhoto(album, 1);
		assertTrue(album.findViewById(R.id.make).isEnabled());
		album.findViewById(R.id.make).performClick();

		Intent next = shadowOf(album).getNextStartedActivity();
		assertEquals(BatchEditActivity.class.getName(), next.getComponent().getClassName());
		// The selection travels as a parcelable list under this key, in the order the photos were
		// tapped.
		List<PhotoItem> items = next.getParcelableArrayListExtra("select_phoneItems");
		assertEquals(2, items.size());
		assertEquals(new File(camera(), "c.png").getAbsolutePath(), items.get(0).getImageUri());
		assertEquals(new File(camera(), "a.png").getAbsolutePath(), items.get(1).getImageUri());
		// In batch mode the album stays open after starting the editor, unlike the template path
		// in the zoom test.
		assertFalse(album.isFinishing());
		BatchEditActivity batch = Robolectric.buildActivity(BatchEditActivity.class, next).setup().get();
		// 600 ms lets the editor's delayed work finish before its pager children are counted.
		idleFor(600);
		assertEquals(2, ((ViewPager) batch.findViewById(R.id.pager)).getChildCount());
	}

	/** Views under root with the id, or (id 0) of the class. */
	private static List<View> byId(View root, int id, List<View> out) {
		return find(root, id, null, out);
	}

	private static List<View> find(View root, int id, Class<?> type, List<View> out) {
		// With type null the id must match; with a type given the id is ignored and only the class
		// counts.
		if (type == null ? root.getId() == id : type.isInstance(root)) {
			out.add(root);
		}
		// Depth-first, parent before children, so get(0) is the outermost match in tree order.
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int k = 0; k < g.getChildCount(); k++) {
				find(g.getChildAt(k), id, type, out);
			}
		}
		return out;
	}

	private static void touch(View v, int action, float... xy) {
		// Coordinates come in x,y pairs; pointer k gets id k and the pair at 2k, 2k+1, and an odd
		// trailing value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int k = 0; k < n; k++) {
			props[k] = new MotionEvent.PointerProperties();
			props[k].id = k;
			props[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[k] = new MotionEvent.PointerCoords();
			coords[k].x = xy[2 * k];
			coords[k].y = xy[2 * k + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same; the remaining arguments are no meta or button
		// state, unit precision, device 0, no edge flags, source 0 and flags 0.
		MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		// The event is recycled after dispatch because obtain takes it from a shared pool.
		e.recycle();
		// 20 ms of clock between events lets gesture code that looks at timing see a gap.
		idleFor(20);
	}

	private static float[] matrix(ImageView v) {
		float[] m = new float[9];
		// Index 0 of the nine values is the x scale, 2 the x translation and 5 the y translation,
		// which the zoom test reads.
		v.getImageMatrix().getValues(m);
		return m;
	}

	@Test
	public void zoomFromAnArticlePinchesDragsSavesAndRepeatsTheTemplateThroughTheAlbum() throws Exception {
		photo(camera(), "a.png", plain(Color.RED), 100);
		photo(camera(), "b.png", plain(Color.GREEN), 200);
		MainActivity m = main();
		// Tab 1 is the article list; the first ListView found in the window is used.
		m.onChangeTab(1);
		idle();
		final ListView list = (ListView) find(m.getWindow().getDecorView(), 0,
				ListView.class, new ArrayList<View>()).get(0);
		// The condition is true once the list has at least one row that is neither header nor
		// footer.
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
			}
		});
		Intent open = null;
		// Positions are clicked from 2 upward, reading each started intent, until one carries
		// article_id "1".
		for (int p = 2; open == null; p++) {
			list.performItemClick(null, p, p);
			Intent next = shadowOf(m).getNextStartedActivity();
			open = "1".equals(next.getStringExtra("article_id")) ? next : null;
		}
		final PgcDetailActivity detail = Robolectric.buildActivity(
				PgcDetailActivity.class, open).setup().get();
		// The detail screen is ready once two content images exist and the first has a bitmap
		// drawable.
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<View> imgs = byId(detail.getWindow().getDecorView(), R.id.img_pgc_content, new ArrayList<View>());
				return imgs.size() == 2 && ((ImageView) imgs.get(0)).getDrawable() instanceof BitmapDrawable;
			}
		});
		byId(detail.getWindow().getDecorView(), R.id.img_pgc_content, new ArrayList<View>()).get(0).performClick();
		// The zoom screen is started for a result; peeking keeps the intent in the queue for
		// follow and keeps the request so the result can be routed back later.
		Intent zoomIntent = shadowOf(detail).peekNextStartedActivityForResult().intent;
		final ImageZoomActivity zoom = follow(detail,
				ImageZoomActivity.class);
		// Waiting until the gesture layout is visible, with 50 ms of clock per check, lets the
		// image load finish.
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				idleFor(50);
				return zoom.findViewById(R.id.gesture_image_layout).getVisibility() == View.VISIBLE;
			}
		});
		ImageView gesture = (ImageView) zoom.findViewById(R.id.gesture_image);
		// The x scale after the image is fitted, used as the baseline for the pinch.
		float fit = matrix(gesture)[0];
		touch(gesture, MotionEvent.ACTION_DOWN, 60, 200);
		// Shifting 1 into bit 8 sets the pointer index, so this is the second finger going down.
		touch(gesture, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 60, 200, 260, 200);
		// Fingers move apart by 10 each step, from 200 to 300 pixels after five steps, a ratio of
		// 1.5, so the check for more than 1.2 times leaves room for any clamping.
		for (int k = 1; k <= 5; k++) {
			touch(gesture, MotionEvent.ACTION_MOVE, 60 - 10 * k, 200, 260 + 10 * k, 200);
		}
		touch(gesture, MotionEvent.ACTION_POINTER_UP | (1 << 8), 10, 200, 310, 200);
		touch(gesture, MotionEvent.ACTION_UP, 10, 200);
		float[] pinched = matrix(gesture);
		assertTrue("pinch zooms in", pinched[0] > fit * 1.2f);
		// A one-finger drag from (150, 200) to (210, 260) in four 15-pixel steps must change the x
		// or y translation.
		touch(gesture, MotionEvent.ACTION_DOWN, 150, 200);
		for (int k = 1; k <= 4; k++) {
			touch(gesture, MotionEvent.ACTION_MOVE, 150 + 15 * k, 200 + 15 * k);
		}
		touch(gesture, MotionEvent.ACTION_UP, 210, 260);
		float[] dragged = matrix(gesture);
		assertTrue("drag moves", dragged[2] != pinched[2] || dragged[5] != pinched[5]);

		// Counting the cache folder before saving lets the test prove exactly one new file
		// appears.
		File dir = new File(HlgApplication.getApp().appConfig.PATH_IMAGE_CACHE);
		final int before = dir.exists() ? dir.list().length : 0;
		zoom.findViewById(R.id.img_zoom_dialog).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_save).performClick();
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The toast text returned after the save is the signal that the save completed.
				return "保存成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(before + 1, dir.list().length);
		// The newest file by modification time is taken as the one just saved.
		File saved = dir.listFiles()[0];
		for (File f : dir.listFiles()) {
			saved = f.lastModified() > saved.lastModified() ? f : saved;
		}
		Bitmap full = BitmapFactory.decodeFile(saved.getPath());
		// The saved picture is expected to be 600 by 800 pixels, not the size shown on the screen.
		assertEquals(600, full.getWidth());
		assertEquals(800, full.getHeight());

		zoom.findViewById(R.id.img_zoom_dialog).performClick();
		// The same dialog instance is reused for the second action.
		dialog.findViewById(R.id.btn_repeat).performClick();
		assertTrue(zoom.isFinishing());
		// Result code 2 is what the zoom screen returns for the repeat action.
		assertEquals(2, shadowOf(zoom).getResultCode());
		// Delivering the zoom result by hand lets the detail screen react and start the album.
		shadowOf(detail).receiveResult(zoomIntent, shadowOf(zoom).getResultCode(), shadowOf(zoom).getResultIntent());
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(detail).peekNextStartedActivity() != null;
			}
		});
		AlbumActivity album = follow(detail, AlbumActivity.class);
		assertEquals("支持1~2张图片", ((TextView) album.findViewById(R.id.count)).getText().toString());
		tapPhoto(album, 0);
		tapPhoto(album, 1);
		album.findViewById(R.id.make).performClick();
		Intent edit = shadowOf(album).getNextStartedActivity();
		assertEquals(TemplateEditActivity.class.getName(), edit.getComponent().getClassName());
		// The album passes on material id 101 for the template chosen from the article.
		assertEquals(101, edit.getIntExtra("material_id", 0));
		assertEquals(2, edit.getParcelableArrayListExtra("select_phoneItems").size());
		// On this path the album finishes after starting the editor.
		assertTrue(album.isFinishing());
	}

	/** A photo with a QR code of text a (larger) on the left and one of text b on the right. */
	private static Bitmap qrPhoto(String a, String b) throws Exception {
		// Light blue background of 600 by 400; code a covers x 40 to 240 and y 100 to 300, code b
		// x 380 to 540 and y 120 to 280.
		Bitmap bm = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(200, 220, 240));
		drawQr(bm, a, 40, 100, 200);
		drawQr(bm, b, 380, 120, 160);
		return bm;
	}

	private static void drawQr(Bitmap bm, String text, int x, int y, int size) throws Exception {
		// ZXing renders the text as a size by size matrix of modules scaled to fill it.
		BitMatrix m = new QRCodeWriter().encode(text,
				BarcodeFormat.QR_CODE, size, size);
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				// Each matrix cell becomes one pixel, black when set and white otherwise, at the
				// offset x, y.
				bm.setPixel(x + i, y + j, m.get(i, j) ? Color.BLACK : Color.WHITE);
			}
		}
	}

	/** The text of the QR code in the bitmap (with a white border added), or null. */
	private static String decode(Bitmap bm) {
		// Null or recycled input yields null, so waits can poll before a crop exists.
		if (bm == null || bm.isRecycled()) {
			return null;
		}
		// A 20-pixel white frame on every side gives the reader a quiet zone even when the crop
		// cuts tight; 100 by 100 becomes 140 by 140.
		Bitmap framed = Bitmap.createBitmap(bm.getWidth() + 40, bm.getHeight() + 40, Bitmap.Config.ARGB_8888);
		framed.eraseColor(Color.WHITE);
		new Canvas(framed).drawBitmap(bm, 20, 20, null);
		int w = framed.getWidth(), h = framed.getHeight();
		int[] px = new int[w * h];
		framed.getPixels(px, 0, w, 0, 0, w, h);
		// Any decoding failure is reported as null, so a failed read keeps a wait polling.
		try {
			return new QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
					new HybridBinarizer(new com.google.zxing.RGBLuminanceSource(w, h, px))))
					.getText();
		} catch (Exception e) {
			return null;
		}
	}

	/** From the start: album (batch) with one photo, then the batch editor's QR tile. */
	private QrCrop openQrCrop(Uri pick) throws Exception {
		// The gray photo is the only camera photo, so tapping position 0 selects it.
		photo(camera(), "bg.png", plain(Color.GRAY), 100);
		MainActivity m = main();
		m.findViewById(R.id.tool_2_entry).performClick();
		AlbumActivity album = follow(m, AlbumActivity.class);
		tapPhoto(album, 0);
		album.findViewById(R.id.make).performClick();
		BatchEditActivity batch = follow(album, BatchEditActivity.class);
		idleFor(600);
		AdapterView<?> titles = (AdapterView<?>) batch.findViewById(R.id.title_listview);
		// Title position 2 and tool position 0 are the entry in the batch editor that opens the QR
		// crop screen.
		titles.performItemClick(null, 2, 2);
		AdapterView<?> tools = (AdapterView<?>) batch.findViewById(R.id.tool_list_view);
		tools.performItemClick(null, 0, 0);
		// The crop request is kept so its result can be delivered back to the batch editor.
		Intent cropIntent = shadowOf(batch).peekNextStartedActivityForResult().intent;
		CropImageActivity crop = follow(batch,
				CropImageActivity.class);
		// The crop screen asks for a picture first; this call consumes that pick request so the
		// reply can be sent.
		Intent pickIntent = shadowOf(crop).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
		// The reply carries the media store URI, which the crop screen opens through
		// MediaProvider.
		shadowOf(crop).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(pick));
		return new QrCrop(batch, cropIntent, crop);
	}

	/**
	 * Holds what a QR test needs after openQrCrop: the batch editor, the request that started the
	 * crop and the crop screen.
	 */
	private static class QrCrop {
		final BatchEditActivity batch;
		final Intent intent;
		final CropImageActivity crop;

		QrCrop(BatchEditActivity batch, Intent intent, CropImageActivity crop) {
			this.batch = batch;
			this.intent = intent;
			this.crop = crop;
		}
	}

	@Test
	public void qrCodeFromAPhotoIsFoundSteppedCroppedCaptionedAndSavedForTheEditor() throws Exception {
		// The date 50 and folder "Shots" keep the QR photo out of the camera group used for the
		// batch selection.
		QrCrop h = openQrCrop(photo(new File(app.getExternalFilesDir(null), "Shots"), "qr.png",
				qrPhoto("SHOP-A", "SHOP-B"), 50));
		final CropImageView view = (CropImageView) h.crop
				.findViewById(R.id.crop_image_view);
		// The crop is polled every 100 ms of clock until it decodes as the larger code, SHOP-A.
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				idleFor(100);
				return "SHOP-A".equals(decode(view.cropImage()));
			}
		});
		// After another second the crop must still hold SHOP-A, showing the selection does not
		// move by itself.
		idleFor(1000);
		assertEquals("SHOP-A", decode(view.cropImage()));
		// the screen draws the picture with the nine-patch crop frame over it
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// The find button steps the selection to the next code, the smaller SHOP-B.
		h.crop.findViewById(R.id.tdc_decode_find).performClick();
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				idleFor(100);
				return "SHOP-B".equals(decode(view.cropImage()));
			}
		});
		h.crop.findViewById(R.id.next).performClick();
		Intent tdcIntent = shadowOf(h.crop).peekNextStartedActivityForResult().intent;
		TDCodeCreateActivity tdc = follow(h.crop,
				TDCodeCreateActivity.class);
		((EditText) tdc.findViewById(R.id.edit_text)).setText("扫码进店");
		idle();
		tdc.findViewById(R.id.complete).performClick();
		assertTrue(tdc.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tdc).getResultCode());
		// The result names the saved file, which must sit in the app's QR code folder and still
		// decode as SHOP-B after the caption is added.
		String path = shadowOf(tdc).getResultIntent().getStringExtra("file_path");
		File saved = new File(path);
		assertEquals(new File(HlgApplication.getApp().appConfig.PATH_IMAGE_TWO_DIEMNSION_CODE).getCanonicalPath(),
				saved.getParentFile().getCanonicalPath());
		assertEquals("SHOP-B", decode(BitmapFactory.decodeFile(path)));

		// Each result is handed up one level: caption screen to crop screen, then crop screen to
		// batch editor, with the same file path.
		shadowOf(h.crop).receiveResult(tdcIntent, Activity.RESULT_OK, shadowOf(tdc).getResultIntent());
		assertTrue(h.crop.isFinishing());
		assertEquals(path, shadowOf(h.crop).getResultIntent().getStringExtra("file_path"));
		shadowOf(h.batch).receiveResult(h.intent, Activity.RESULT_OK, shadowOf(h.crop).getResultIntent());
		idle();
		AdapterView<?> tools = (AdapterView<?>) h.batch.findViewById(R.id.tool_list_view);
		// The batch editor shows the saved QR picture as tool item 1.
		assertEquals(path, ((LocalMarkResource) tools.getAdapter().getItem(1)).path);
	}

	@Test
	public void logoCropFromTheWatermarkEditorHandsTheCroppedPictureBack() throws Exception {
		// A 300 by 300 logo, red on the left half and blue on the right half, so the crop can be
		// checked at both edges.
		Bitmap logo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		logo.eraseColor(Color.RED);
		new Canvas(logo).clipRect(150, 0, 300, 300);
		// Columns 150 to 299 are painted blue pixel by pixel.
		for (int x = 150; x < 300; x++) {
			for (int y = 0; y < 300; y++) {
				logo.setPixel(x, y, Color.BLUE);
			}
		}
		Uri pick = photo(new File(app.getExternalFilesDir(null), "Logos"), "logo.png", logo, 50);
		// The gray camera photo is the one selected for the batch; the logo is in its own folder
		// with an earlier date.
		photo(camera(), "bg.png", plain(Color.GRAY), 100);
		MainActivity m = main();
		m.findViewById(R.id.tool_2_entry).performClick();
		AlbumActivity album = follow(m, AlbumActivity.class);
		tapPhoto(album, 0);
		album.findViewById(R.id.make).performClick();
		BatchEditActivity batch = follow(album, BatchEditActivity.class);
		idleFor(600);
		((AdapterView<?>) batch.findViewById(R.id.title_listview)).performItemClick(null, 1, 1);
		((AdapterView<?>) batch.findViewById(R.id.tool_list_view)).performItemClick(null, 0, 0);
		final StickerChooseStyleActivity choose = follow(batch,
				StickerChooseStyleActivity.class);
		// The chooser's shared sticker list fills in asynchronously; the wait ends once it has any
		// entry.
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !StickerChooseStyleActivity.mStickerList.isEmpty();
			}
		});
		int p = 0;
		// The index of the sticker with mark id 61 is searched; the grid click below uses p + 1
		// because grid positions are one ahead of list indices.
		while (StickerChooseStyleActivity.mStickerList.get(p).mark_id != 61) {
			p++;
		}
		((AdapterView<?>) choose.findViewById(R.id.gd_stickerStyle)).performItemClick(null, p + 1, p + 1);
		StickerEditActivity edit = follow(choose,
				StickerEditActivity.class);
		// The logo button is searched by id across the whole window since it sits inside the
		// sticker view.
		Button chooseLogo = (Button) byId(edit.getWindow().getDecorView(), R.id.btn_choose_logo,
				new ArrayList<View>()).get(0);
		chooseLogo.performClick();
		// The crop request is kept to return the logo result to the sticker editor.
		Intent cropIntent = shadowOf(edit).peekNextStartedActivityForResult().intent;
		LogoCropActivity crop = follow(edit,
				LogoCropActivity.class);
		Intent pickIntent = shadowOf(crop).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
		shadowOf(crop).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(pick));
		idleFor(100);
		// The right title text acts as the confirm action of the logo crop screen.
		crop.findViewById(R.id.tv_rightTitle_txt).performClick();
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		// The cropped bitmap is passed through a shared static field rather than the result
		// intent.
		Bitmap cropped = CacheData.imageCache;
		// Red 5 pixels from the left and blue 5 pixels from the right show the crop kept both
		// halves of the logo.
		assertEquals(Color.RED, cropped.getPixel(5, cropped.getHeight() / 2));
		assertEquals(Color.BLUE, cropped.getPixel(cropped.getWidth() - 5, cropped.getHeight() / 2));

		shadowOf(edit).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		// After the result, the sticker view no longer reports its default logo and the button
		// label changes.
		assertFalse(((CreateNewStickerView) find(edit.getWindow().getDecorView(), 0,
				CreateNewStickerView.class, new ArrayList<View>()).get(0)).isLogoDefault());
		assertEquals("更改logo或头像图片", chooseLogo.getText().toString());
	}

	private static String label(AlbumActivity album) {
		// The album's count label, which shows the allowed range and, once photos are picked, the
		// number selected.
		return ((TextView) album.findViewById(R.id.count)).getText().toString();
	}

	@Test
	public void batchAlbumTogglesAndCapsAtNineAndTheStripDeletes() throws Exception {
		// Ten photos dated 100 to 109, one more than the cap, so the tenth tap is refused.
		for (int k = 0; k < 10; k++) {
			photo(camera(), "p" + k + ".png", plain(Color.rgb(20 * k, 0, 0)), 100 + k);
		}
		MainActivity m = main();
		m.findViewById(R.id.tool_2_entry).performClick();
		AlbumActivity album = follow(m, AlbumActivity.class);
		assertEquals("支持1~9张图片", label(album));
		// Tapping the same photo twice deselects it, leaving the label and the disabled button as
		// before.
		tapPhoto(album, 0);
		tapPhoto(album, 0);
		assertEquals("支持1~9张图片", label(album));
		assertFalse(album.findViewById(R.id.make).isEnabled());
		// Ten taps reach the cap of nine; the last one shows a toast and is not added.
		for (int k = 0; k < 10; k++) {
			tapPhoto(album, k);
		}
		assertEquals("支持最多9张图片", ShadowToast.getTextOfLatestToast());
		assertEquals("支持1~9张图片 (已选择9张)", label(album));
		assertTrue(album.findViewById(R.id.make).isEnabled());
		// 100 ms lets the selected strip lay out its items before its first child is used.
		idleFor(100);
		ViewGroup strip = (ViewGroup) album.findViewById(R.id.select_list_view);
		// The first strip item is the first photo selected, which the list check below shows is
		// p9.
		strip.getChildAt(0).findViewById(R.id.delete).performClick();
		assertEquals("支持1~9张图片 (已选择8张)", label(album));
		album.findViewById(R.id.make).performClick();
		List<PhotoItem> items = shadowOf(album).getNextStartedActivity().getParcelableArrayListExtra("select_phoneItems");
		assertEquals(8, items.size());
		// p9 was deleted from the strip, so it must be missing from the eight photos handed on.
		assertFalse(items.contains(new PhotoItem(new File(camera(), "p9.png").getAbsolutePath(), 0)));
	}

	@Test
	public void pickFromTheZoomOfARecommendedTemplateOpensItsAlbumAndTheEditorComesBackToIt() throws Exception {
		photo(camera(), "a.png", plain(Color.RED), 100);
		photo(camera(), "b.png", plain(Color.GREEN), 200);
		MainActivity m = main();
		// The third tool entry opens the recommended template list.
		m.findViewById(R.id.tool_3_entry).performClick();
		final ChoiceRecTemplateActivity rec = follow(m,
				ChoiceRecTemplateActivity.class);
		final RecyclerView cards = (RecyclerView) rec.findViewById(R.id.list);
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Ready once the adapter exists and holds exactly three cards.
				return cards.getAdapter() != null && cards.getAdapter().getItemCount() == 3;
			}
		});
		// Scrolling to the third card makes sure its enlarge view is laid out so it can be found.
		cards.scrollToPosition(2);
		idleFor(100);
		View enlarge = null;
		for (View v : byId(rec.getWindow().getDecorView(), R.id.enlarge, new ArrayList<View>())) {
			// The enlarge view is matched by a tag whose text contains tpl103; the last match
			// wins.
			if (String.valueOf(v.getTag()).contains("tpl103")) {
				enlarge = v;
			}
		}
		enlarge.performClick();
		Intent zoomIntent = shadowOf(rec).peekNextStartedActivityForResult().intent;
		final ImageZoomActivity zoom = follow(rec,
				ImageZoomActivity.class);
		// The zoom screen is polled until the use-now button shows.
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				idleFor(50);
				return zoom.findViewById(R.id.btn_use_now).getVisibility() == View.VISIBLE;
			}
		});
		zoom.findViewById(R.id.btn_use_now).performClick();
		assertTrue(zoom.isFinishing());
		// Result code 1 is what the zoom screen returns for use now.
		assertEquals(1, shadowOf(zoom).getResultCode());
		shadowOf(rec).receiveResult(zoomIntent, 1, shadowOf(zoom).getResultIntent());
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(rec).peekNextStartedActivity() != null;
			}
		});
		AlbumActivity album = follow(rec, AlbumActivity.class);
		// This template needs at least two photos, so one selection leaves make disabled.
		assertEquals("支持最少2张图片", label(album));
		tapPhoto(album, 0);
		assertFalse(album.findViewById(R.id.make).isEnabled());
		tapPhoto(album, 1);
		album.findViewById(R.id.make).performClick();
		TemplateEditActivity edit = follow(album,
				TemplateEditActivity.class);
		// Pressing back in the editor starts the album again.
		edit.onBackPressed();
		AlbumActivity again = follow(edit, AlbumActivity.class);
		// The new album still shows both photos selected and make enabled.
		assertEquals("支持最少2张图片 (已选择2张)", label(again));
		assertTrue(again.findViewById(R.id.make).isEnabled());
	}

	private static List<FinderPatternInfo> findCodes(Bitmap bm) throws Exception {
		// Uses the app's own luminance source, binarizer and finder-pattern finder, not ZXing's
		// reader.
		com.evrinia.daydaytobusiness.tdc.BinaryBitmap binary = new com.evrinia.daydaytobusiness.tdc.BinaryBitmap(
				new GlobalHistogramBinarizer(
						new com.evrinia.daydaytobusiness.tdc.RGBLuminanceSource(bm)));
		// A null argument is passed both for the finder's second constructor argument and for
		// find.
		return new FinderPatternFinder(binary.getBlackMatrix(), null).find(null);
	}

	/** A picture with dark shapes but no QR code. */
	private static Bitmap noCode() {
		// Filled squares, a bar and a circle give dark areas that are not finder patterns.
		Bitmap bm = plain(Color.WHITE);
		Canvas c = new Canvas(bm);
		Paint p = new Paint();
		c.drawRect(10, 10, 50, 50, p);
		c.drawRect(70, 20, 110, 30, p);
		c.drawCircle(90, 65, 15, p);
		return bm;
	}

	@Test
	public void finderGivesEveryCodeLargestFirstAndNoneIsReportedOnTheCropScreen() throws Exception {
		List<FinderPatternInfo> found = findCodes(qrPhoto("SHOP-A", "SHOP-B"));
		// Two codes are found, the larger first: its top-left lies inside code a (x below 240) and
		// the second's inside code b (x above 380).
		assertEquals(2, found.size());
		assertTrue(found.get(0).getTopLeft().getX() < 240 && found.get(1).getTopLeft().getX() > 380);
		assertTrue(found.get(0).getTopRight().getX() > found.get(0).getTopLeft().getX());
		found.clear();
		// A picture with no code must raise NotFoundException rather than return an empty list.
		try {
			findCodes(noCode());
			org.junit.Assert.fail("a photo without a code has no finder patterns");
		} catch (NotFoundException expected) {
		}

		QrCrop h = openQrCrop(photo(new File(app.getExternalFilesDir(null), "Shots"), "none.png",
				noCode(), 50));
		// With no code in the pick, the crop screen shows its not-found toast.
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				idleFor(100);
				return "没找到二维码".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Asking for the next code then shows a different toast.
		h.crop.findViewById(R.id.tdc_decode_find).performClick();
		idle();
		assertEquals("搜索不到二维码", ShadowToast.getTextOfLatestToast());
	}
}
