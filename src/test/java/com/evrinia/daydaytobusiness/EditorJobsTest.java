/*
 * Runs the photo editor end to end under Robolectric. Each test starts the app from its splash
 * screen, opens the editor with a generated photo, then works the title list, the tool list and
 * the canvas through synthetic touches. It checks the object list, rendered pixels, exported files
 * and the state held by the HTTP server. The helpers share static state: `editor` holds the latest
 * controller and `editors` collects every one opened, so `reset` can tear them down before and
 * after each test. Asynchronous work is awaited by `waitFor`, which moves the main looper's clock
 * between polls, and server state is read back through `api`.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.evrinia.daydaytobusiness.context.ImageProceActivity;
import com.evrinia.daydaytobusiness.context.ImageSaveShareActivity;
import com.evrinia.daydaytobusiness.login.activity.LoginService;
import com.evrinia.daydaytobusiness.login.activity.SplashActivity;
import com.evrinia.daydaytobusiness.modle.ArrowsResource;
import com.evrinia.daydaytobusiness.modle.CloundPasterResource;
import com.evrinia.daydaytobusiness.modle.CloundTagResource;
import com.evrinia.daydaytobusiness.modle.PasterResource;
import com.evrinia.daydaytobusiness.modle.TagResource;
import com.evrinia.daydaytobusiness.modle.TextResource;
import com.evrinia.daydaytobusiness.modle.TextResourceList;
import com.evrinia.daydaytobusiness.modle.datamodle.DataJsonStorage;
import com.evrinia.daydaytobusiness.modle.datamodle.UserStickerResource;
import com.evrinia.daydaytobusiness.modle.datamodle.UserTextResource;
import com.evrinia.daydaytobusiness.parts.Arrows;
import com.evrinia.daydaytobusiness.parts.Background;
import com.evrinia.daydaytobusiness.parts.PopuWindow;
import com.evrinia.daydaytobusiness.parts.ScrawlColor;
import com.evrinia.daydaytobusiness.parts.ScrawlHightColor;
import com.evrinia.daydaytobusiness.parts.ScrawlMosaic;
import com.evrinia.daydaytobusiness.parts.Sticker;
import com.evrinia.daydaytobusiness.parts.Tag;
import com.evrinia.daydaytobusiness.parts.Text;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.view.ImageProceView;
import com.evrinia.daydaytobusiness.view.TextEditDialog;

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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode gives real drawing into Bitmap and real getPixel reads, which every
 * assertNear and assertFar check depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {
	/**
	 * Fill colour of every generated photo. Pixels count as the photo when their summed channel
	 * difference from it is under 24, and as covered by an object when it is over 60.
	 */
	private static final int PHOTO = Color.rgb(40, 120, 200);
	/**
	 * Controller of the most recently opened editor, set by openEditor. Tests that open a second
	 * editor copy it into a local first, so they can later pause, stop and destroy the right one.
	 */
	private static ActivityController<ImageProceActivity> editor;
	/**
	 * Every editor controller opened through openEditor, kept so reset can destroy those still
	 * alive; it is cleared after each sweep.
	 */
	private static final List<ActivityController<ImageProceActivity>> editors = new java.util.ArrayList<ActivityController<ImageProceActivity>>();

	/** A new start of the app: the process-wide state that the sandbox keeps between tests is dropped. */
	@Before
	@After
	public void reset() throws Exception {
		// editors left open would stay subscribed to the process-wide EventBus
		for (ActivityController<ImageProceActivity> c : editors) {
			// Some tests destroy their editor themselves but leave it in the list, and this check
			// keeps those from being destroyed a second time.
			if (!c.get().isDestroyed()) {
				// Controllers must go through pause and stop before destroy, following the
				// activity lifecycle order.
				c.pause().stop().destroy();
			}
		}
		editors.clear();
		// Called for its effect on each reset; the returned value is not used here.
		TestServer.get();
		// Both the login info and the client token are cleared, so each test starts as a guest
		// until it calls login().
		HlgApplication.mLoginInfo = null;
		com.evrinia.daydaytobusiness.http.PhoneClient.token = "";
		// These static lists outlive a single test in the same process, so they are emptied to
		// keep tags, QR codes, text marks and buy records from leaking into the next test.
		// isMarkSync goes back to -1, and the sync-prompt test expects it to become 1.
		CacheData.scrawlData.clear();
		CacheData.localTDCResource.clear();
		CacheData.localTextResource.clear();
		CacheData.mMarkBuyRecordList.clear();
		CacheData.isMarkSync = -1;
		Sticker.stickerCache.clear();
		// Drops loaded bitmaps so image loading in the next test starts from the files and the
		// server again.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
		// The static database handle is nulled through reflection, so a handle opened under an
		// earlier test's application is not reused.
		java.lang.reflect.Field db = DBHelp.class.getDeclaredField("db");
		db.setAccessible(true);
		db.set(null, null);
		// Reset in the same reflective way, so the start-up sync runs again in the next test.
		java.lang.reflect.Field sync = LoginService.class.getDeclaredField("isSyncSuccess");
		sync.setAccessible(true);
		sync.set(null, false);
	}

	// The tools home shows the stored theme's icons and opens each entry
	@Test
	public void toolsHomeShowsThemedIconsAndOpensEachEntry() throws Exception {
		final MainActivity main = startApp();
		final View entry = main.findViewById(R.id.tool_entry);
		// The entry's icon is set later than creation; the clicks only start once it holds a
		// bitmap drawable, that is, once the stored theme's icons are applied.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((android.widget.ImageView) entry).getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
			}
		});
		// Parallel arrays: clicking the view at index i must start the activity named at the same
		// index, relative to the app package.
		String[] expect = { "context.ImageProceActivity", "context.AlbumActivity", "context.ChoiceRecTemplateActivity",
				"user.activity.FeedBackActivity" };
		int[] ids = { R.id.tool_entry, R.id.tool_2_entry, R.id.tool_3_entry, R.id.tool_more_action };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals("com.evrinia.daydaytobusiness." + expect[i], next.getComponent().getClassName());
			// Only the second entry, the album, is checked for an extra: make_type must be
			// Select_Batch.
			if (i == 1) {
				assertEquals("Select_Batch", next.getStringExtra("make_type"));
			}
		}
	}

	// The picked photo is shown; a cancelled pick leaves the editor
	@Test
	public void pickedPhotoIsShownAndACancelledPickLeaves() throws Exception {
		MainActivity main = startApp();
		ImageProceActivity ed = openEditor(main);
		Background bg = view(ed).getBackgroundObj();
		assertNotNull(bg);
		// The background's bitmap keeps the photo's 600 pixel width, even though it is shown
		// scaled to the screen.
		assertEquals(600, bg.rotateBitmap.getBitmap().getWidth());
		Bitmap shot = draw(ed);
		// The screenshot's horizontal centre, at the vertical centre of the photo's on-screen
		// rect, must show the photo colour.
		assertNear(PHOTO, shot.getPixel(shot.getWidth() / 2, (int) bg.mContentRect.centerY()));

		main.findViewById(R.id.tool_entry).performClick();
		// A second editor is built by hand rather than through openEditor, so its pick request can
		// be answered with RESULT_CANCELED; the editor must finish itself in response.
		ImageProceActivity other = Robolectric.buildActivity(ImageProceActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		shadowOf(other).receiveResult(shadowOf(other).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(other.isFinishing());
	}

	// The export has the photo's size; pixels under the objects differ from the photo,
	// pixels away from every object match it
	@Test
	public void saveWritesThePhotoWithItsObjectsAndOpensTheShareScreen() throws Exception {
		ImageProceActivity ed = openEditor(startApp());
		ImageProceView v = view(ed);
		Background bg = v.getBackgroundObj();
		// 12 px below the photo's top edge on screen, so the stroke sits near the top of the
		// export and away from the bottom corners checked later.
		float y = bg.mContentRect.top + 12;
		// Title 5 is the pen group, and item 2 is the pen whose stroke is checked as red below.
		// exit leaves pen mode before title 2, item 0 asks for a QR code through the crop screen.
		title(ed, 5);
		item(ed, 2);
		drag(v, 60, y, 200, y);
		ed.findViewById(R.id.exit).performClick();
		title(ed, 2);
		item(ed, 0);
		shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("file_path", png(Color.BLACK, "qr.png").getAbsolutePath()));
		// Drawing lays out the new QR sticker so getPoints is filled. Across these tests, indices
		// 8 and 9 are the point that moves the object when dragged, 4 and 5 the resize handle, and
		// 0 and 1 the delete handle.
		draw(ed);
		float[] qr = last(v).getPoints();
		// Background, pen stroke and QR sticker.
		assertEquals(3, v.getObjList().size());

		ed.findViewById(R.id.share).performClick();
		// The save runs in the background; waitForShare returns once the share screen's intent is
		// started, and its image_path names the written file.
		String path = waitForShare(ed).getStringExtra("image_path");
		assertTrue(path.startsWith(HlgApplication.getApp().appConfig.PATH_IMAGE_MAKE));
		Bitmap out = BitmapFactory.decodeFile(path);
		assertEquals(600, out.getWidth());
		assertEquals(400, out.getHeight());
		// Maps screen to export: screen (x, y) lands at (x * s, (y - top) * s), with s the
		// background scale and top its vertical screen offset. For example, with s = 1.5 the
		// stroke's middle at x = 130 (half way between 60 and 200) is read at export x 195.
		float s = bg.getScale();
		float top = bg.moveDitheight;
		assertNear(Color.RED, out.getPixel((int) (130 * s), (int) ((y - top) * s)));
		// Under the QR point the export must differ clearly from the photo. The two bottom
		// corners, and a point left of the sticker at the same height, must still be the photo
		// colour.
		assertFar(PHOTO, out.getPixel((int) (qr[8] * s), (int) ((qr[9] - top) * s)));
		assertNear(PHOTO, out.getPixel(5, 395));
		assertNear(PHOTO, out.getPixel(595, 395));
		assertNear(PHOTO, out.getPixel((int) (30 * s), (int) ((qr[9] - top) * s)));
	}

	// Tag: a tag from the store is placed, its text is typed over the placeholder and kept as a common word
	@Test
	public void tagFromStoreIsPlacedEditedAndItsWordKept() throws Exception {
		final ImageProceActivity ed = openEditor(startApp());
		ImageProceView v = view(ed);
		// Title 0 is the tag group; its item 0 starts the tag store.
		title(ed, 0);
		item(ed, 0);
		Intent store = shadowOf(ed).getNextStartedActivity();
		assertEquals("com.evrinia.daydaytobusiness.context.TagStoreActivity", store.getComponent().getClassName());
		// The store's answer is simulated with the server's detail of mark 1, parsed as a
		// TagResource.
		shadowOf(ed).receiveResult(store, Activity.RESULT_OK, new Intent().putExtra("tag_resource", tag(1)));
		// The word editor opens after the tag is placed, not at once, so the test polls for it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ed.findViewById(R.id.text_edit_layout).getVisibility() == View.VISIBLE;
			}
		});
		Tag tag = (Tag) last(v);
		android.widget.EditText edit = (android.widget.EditText) ed.findViewById(R.id.text_edit);
		// the word editor is laid out below the tag with its field and common words shown
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ed.findViewById(R.id.text_edit_layout).getHeight() > edit.getHeight());
		// Typing into the field updates the tag's text directly, before the editor is closed.
		edit.getText().append("新品");
		assertEquals("新品", tag.getText());
		// Closing the word editor hides it, keeps the typed word as the first common word, and
		// records mark 1 as the first entry of the local tag list.
		ed.findViewById(R.id.cancle).performClick();
		assertEquals(View.GONE, ed.findViewById(R.id.text_edit_layout).getVisibility());
		assertEquals("新品", PreferencesHelp.getCommonWords(ed).get(0));
		assertEquals(1, CacheData.localTagResource.get(0).mark_id);
		// the common word fills the text of the next tag; a tag left empty is removed
		item(ed, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ed.findViewById(R.id.text_edit_layout).getVisibility() == View.VISIBLE;
			}
		});
		Tag second = (Tag) last(v);
		// The first common word fills the new tag's text. The tag is then emptied, and closing the
		// editor must remove that tag while the first tag stays.
		click((AdapterView<?>) ed.findViewById(R.id.common_expressions), 0);
		assertEquals("新品", second.getText());
		second.setText("");
		ed.findViewById(R.id.cancle).performClick();
		assertFalse(v.getObjList().contains(second));
		assertTrue(v.getObjList().contains(tag));
	}


	// Tag popup: the tag popup highlights, flips, reopens the text editor and deletes
	@Test
	public void tagPopupHighlightsFlipsEditsAndDeletes() throws Exception {
		final ImageProceActivity ed = openEditor(startApp());
		ImageProceView v = view(ed);
		title(ed, 0);
		item(ed, 0);
		shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("tag_resource", tag(1)));
		// A fixed 200 ms of looper time lets the word editor open before it is closed again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ed.findViewById(R.id.cancle).performClick();
		final Tag tag = (Tag) last(v);
		// The tag's matrix is set only once it has been drawn. popup() taps inside its content
		// rect, which needs the drawn position.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				draw(ed);
				return tag.mMatrix != null;
			}
		});
		// Popup buttons by index: 0 sets highlighted to 1, 1 sets direction to 1, 2 reopens the
		// word editor, and 3 removes the tag.
		popup(v, tag, 0);
		assertEquals(1, tag.tagConfig.tagResource.highlighted);
		popup(v, tag, 1);
		assertEquals(1, tag.tagConfig.tagResource.direction);
		popup(v, tag, 2);
		assertEquals(View.VISIBLE, ed.findViewById(R.id.text_edit_layout).getVisibility());
		ed.findViewById(R.id.cancle).performClick();
		popup(v, tag, 3);
		assertFalse(v.getObjList().contains(tag));
	}

	// Watermark: a watermark made from a picked picture is written, stored and placed
	@Test
	public void watermarkMadeFromAPictureIsWrittenStoredAndPlaced() throws Exception {
		ImageProceActivity ed = openEditor(startApp());
		// No one is logged in, and the stored row must carry user_id 0.
		Sticker s = watermark(ed);
		UserStickerResource row = DBHelp.findFirst(ed, UserStickerResource.class);
		assertEquals(0, row.user_id);
		Bitmap png = BitmapFactory.decodeFile(row.path);
		// The saved image is a square whose side is the x185 dimension in pixels, whatever the 120
		// x 120 source size.
		int side = (int) ed.getResources().getDimension(R.dimen.x185);
		assertEquals(side, png.getWidth());
		assertEquals(side, png.getHeight());
		assertTrue(row.path.startsWith(HlgApplication.getApp().appConfig.PATH_IMAGE_STICKER));
		assertNotNull(s.getPoints());

		// a sticker edited in the style screens comes back as a file
		item(ed, 0);
		String edited = png(Color.GREEN, "edited.png").getAbsolutePath();
		shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("imagePath", edited).putExtra("mark_id", 61));
		AdapterView<?> list = (AdapterView<?>) ed.findViewById(R.id.tool_list_view);
		assertEquals(edited, ((UserStickerResource) list.getAdapter().getItem(1)).path);
		// an own sticker from the list is placed again and moves to the front
		item(ed, 2);
		List<BaseObj> objs = view(ed).getObjList();
		assertEquals(4, objs.size());
		assertEquals(row.path, ((UserStickerResource) list.getAdapter().getItem(1)).path);
	}

	// A placed object is moved, scaled, deleted, and each step (and the add) is undone
	@Test
	public void stickerMovesScalesDeletesAndEachStepIsUndone() throws Exception {
		ImageProceActivity ed = openEditor(startApp());
		ImageProceView v = view(ed);
		Sticker s = watermark(ed);
		float[] p = s.getPoints().clone();
		// Dragging the point at indices 8 and 9 by (30, 20) moves the sticker; its point 8 must
		// follow within 1 px, and an undo brings it back.
		drag(v, p[8], p[9], p[8] + 30, p[9] + 20);
		assertEquals(p[8] + 30, s.getPoints()[8], 1);
		undo(ed);
		assertEquals(p[8], s.getPoints()[8], 1);
		float w = s.getContentRect().width();
		// Dragging the handle at indices 4 and 5 by (40, 40) must widen the content rect by more
		// than 20 px; an undo restores the width.
		drag(v, p[4], p[5], p[4] + 40, p[5] + 40);
		assertTrue(s.getContentRect().width() > w + 20);
		undo(ed);
		assertEquals(w, s.getContentRect().width(), 1);
		// A tap on the point at indices 0 and 1 removes the sticker, and an undo puts it back.
		tap(v, p[0], p[1]);
		assertFalse(v.getObjList().contains(s));
		undo(ed);
		assertTrue(v.getObjList().contains(s));
		// After two more undos the sticker is gone, only the background is left, and the undo
		// button holds no tag.
		undo(ed);
		undo(ed);
		assertFalse(v.getObjList().contains(s));
		assertEquals(1, v.getObjList().size());
		assertNull(ed.findViewById(R.id.repeal).getTag());
	}

	// QR code: a QR code made through the crop screen is placed and listed
	@Test
	public void qrCodeFromTheCropScreenIsPlacedAndListed() throws Exception {
		ImageProceActivity ed = openEditor(startApp());
		title(ed, 2);
		item(ed, 0);
		Intent crop = shadowOf(ed).getNextStartedActivity();
		// The QR group's item 0 must start the crop screen, whose result gives the QR image's file
		// path.
		assertEquals("com.evrinia.daydaytobusiness.context.CropImageActivity", crop.getComponent().getClassName());
		String path = png(Color.BLACK, "qr.png").getAbsolutePath();
		shadowOf(ed).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("file_path", path));
		Sticker s = (Sticker) last(view(ed));
		draw(ed);
		// The QR code's path is recorded as the first local QR entry.
		assertEquals(path, CacheData.localTDCResource.get(0).path);
		// its handle stretches it without turning it
		float[] p = s.getPoints().clone();
		// Dragging the handle by (40, 10) must widen the top edge by over 20 px. The top corners
		// (indices 1 and 3) must stay level within 0.5 px, so the QR code is stretched, not
		// turned.
		drag(view(ed), p[4], p[5], p[4] + 40, p[5] + 10);
		float[] q = s.getPoints();
		assertTrue(q[2] - q[0] > p[2] - p[0] + 20);
		assertEquals(q[1], q[3], 0.5);
	}

	// Paster: a paster from the store is placed, listed and stored
	@Test
	public void pasterFromTheStoreIsPlacedListedAndStored() throws Exception {
		final ImageProceActivity ed = openEditor(startApp());
		title(ed, 3);
		item(ed, 0);
		Intent store = shadowOf(ed).getNextStartedActivity();
		assertEquals("com.evrinia.daydaytobusiness.context.PasterStoreActivity", store.getComponent().getClassName());
		// The store's answer is simulated with mark 21's detail content parsed as a
		// PasterResource, with mark_id set by hand.
		JSONObject data = api("GET", "/mark/detail?mark_id=21", null, null).getJSONObject("data");
		PasterResource paster = new com.google.gson.Gson().fromJson(data.getString("content"), PasterResource.class);
		paster.mark_id = 21;
		shadowOf(ed).receiveResult(store, Activity.RESULT_OK, new Intent().putExtra("paster_resource", paster));
		final Sticker s = (Sticker) last(view(ed));
		// The sticker's points are set only once it has been drawn, so each poll draws first.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				draw(ed);
				return s.getPoints() != null;
			}
		});
		// Placing the paster records mark 21 both in the local list and in the database.
		assertEquals(21, CacheData.localPasterResource.get(0).mark_id);
		assertEquals(21, DBHelp.findFirst(ed, PasterResource.class).mark_id);
		// Item 1 is the paster just recorded; placing it again gives background plus two stickers.
		item(ed, 1);
		assertEquals(3, view(ed).getObjList().size());
	}

	// Styled text: a styled text from the text store is placed and edited in its dialog
	@Test
	public void styledTextIsPlacedAndEditedInItsDialog() throws Exception {
		final ImageProceActivity ed = openEditor(startApp());
		title(ed, 4);
		item(ed, 0);
		Intent store = shadowOf(ed).getNextStartedActivity();
		assertEquals("com.evrinia.daydaytobusiness.context.TextStoreActivity", store.getComponent().getClassName());
		// The first word mark from the server's list is adjusted before use: an empty placeholder,
		// and a frame given as left, top, width, height, which is 100 in from the left with a 240
		// by 60 area.
		JSONObject body = api("GET", "/mark/list?type=word", null, null);
		TextResourceList list = new com.google.gson.Gson().fromJson(body.toString(), TextResourceList.class);
		// its text starts empty, in a frame 100 in from the left
		TextResource.TextelementResource element = list.data.get(0).content.horizontal.row.get(0).textelement.get(0);
		element.placeholder = "";
		element.frame = "100,0,240,60";
		CacheData.localTextResource.add(0, list.data.get(0));
		// text_resource is an index into localTextResource, which is why the adjusted entry is put
		// at position 0.
		shadowOf(ed).receiveResult(store, Activity.RESULT_OK, new Intent().putExtra("text_resource", 0));
		final Text text = (Text) last(view(ed));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				draw(ed);
				return text.getPoints() != null;
			}
		});
		float[] p = text.getPoints();
		// A tap on the text's body starts the edit dialog as an activity, built here from the
		// started intent.
		tap(view(ed), p[8], p[9]);
		Intent dialog = shadowOf(ed).getNextStartedActivity();
		TextEditDialog d = Robolectric.buildActivity(TextEditDialog.class, dialog).setup().get();
		android.widget.LinearLayout fields = (android.widget.LinearLayout) d.findViewById(R.id.text_edit_layout);
		// the field is shown across the width at the bottom, its white text on a dark ground
		android.widget.EditText field = (android.widget.EditText) fields.getChildAt(0);
		View window = d.getWindow().getDecorView();
		int[] at = new int[2];
		field.getLocationOnScreen(at);
		// The field must be visible, wider than half the window, and have its top below the
		// window's middle.
		assertTrue(field.isShown() && field.getWidth() > window.getWidth() / 2 && at[1] > window.getHeight() / 2);
		// The field's text colour must differ clearly from the colour drawn behind it.
		assertFar(field.getCurrentTextColor(), ((android.graphics.drawable.ColorDrawable) fields.getBackground()).getColor());
		((android.widget.EditText) fields.getChildAt(0)).setText("");
		// With the field empty, OK must keep the dialog open. Only non-empty text is accepted and
		// copied into the text's first child.
		d.findViewById(R.id.ok).performClick();
		assertFalse(d.isFinishing());
		((android.widget.EditText) fields.getChildAt(0)).setText("今日特价");
		d.findViewById(R.id.ok).performClick();
		assertTrue(d.isFinishing());
		assertEquals("今日特价", text.textChilds.get(0).getText());
		// four 40 px characters fit the 240 wide frame: one line, within its 60 height
		assertTrue(text.textChilds.get(0).getHeight() < 60);
		// Destroying the editor stores the text mark used, whose row must carry mark_id 41.
		editor.pause().stop().destroy();
		assertEquals(41, DBHelp.findFirst(ed, UserTextResource.class).mark_id);
	}


	// Pens: mosaic goes under everything, highlight and colour pens on top; a stroke lifted on the trash goes
	@Test
	public void scrawlPensDrawAndAStrokeDroppedOnTheTrashIsDeleted() throws Exception {
		ImageProceActivity ed = openEditor(startApp());
		ImageProceView v = view(ed);
		// The three pens draw 60 px apart around the photo's vertical centre, so each stroke can
		// be found on its own line.
		float y = v.getBackgroundObj().mContentRect.centerY();
		title(ed, 5);
		item(ed, 0);
		drag(v, 40, y - 60, 120, y - 60);
		item(ed, 1);
		drag(v, 40, y, 120, y);
		item(ed, 2);
		drag(v, 40, y + 60, 120, y + 60);
		List<BaseObj> objs = v.getObjList();
		// Background plus three strokes. The mosaic stroke is at index 1 and the highlight stroke
		// at 2, and the colour stroke is exactly a ScrawlColor, not a subclass.
		assertEquals(4, objs.size());
		assertTrue(objs.get(1) instanceof ScrawlMosaic);
		assertTrue(objs.get(2) instanceof ScrawlHightColor);
		BaseObj red = objs.get(3);
		assertEquals(ScrawlColor.class, red.getClass());
		Bitmap shot = draw(ed);
		// The colour stroke must cover the photo at its own height.
		assertFar(PHOTO, shot.getPixel(80, (int) (y + 60)));
		// 150 ms of looper time pass before the stroke is picked up again by a drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		float tw = ed.getResources().getDimension(R.dimen.arrows_delete_size_width);
		// The trash is looked for 0.8 of its width in from the screen's right edge and three
		// quarters of the way down. For example, a 480 px wide screen with a 60 px trash gives x =
		// 432.
		float trashX = HlgApplication.getApp().getScreenWidth() - tw * 0.8f, trashY = HlgApplication.getApp().getScreenHeight() * 0.75f;
		drag(v, 80, y + 60, trashX, trashY);
		// Dropping the stroke there removes it. The first undo brings it back, and the second puts
		// its first point back near its drawn height of y + 60.
		assertFalse(v.getObjList().contains(red));
		undo(ed);
		assertTrue(v.getObjList().contains(red));
		undo(ed);
		assertTrue(((ScrawlColor) red).points.get(0)[1] < y + 62);
		// a new stroke that ends where the trash sits stays: the trash shows only once drawing is over
		item(ed, 2);
		// A new stroke drawn to the same spot must stay, because the trash appears only after
		// drawing is over.
		drag(v, 40, y + 90, trashX, trashY);
		BaseObj fresh = last(v);
		assertTrue(fresh != red && fresh instanceof ScrawlColor && v.getObjList().contains(fresh));
	}

	// Arrows: an arrow from the server's list is placed by a touch and dragged to length
	@Test
	public void arrowFromTheServerListIsPlacedAndDrawn() throws Exception {
		final ImageProceActivity ed = openEditor(startApp());
		final ImageProceView v = view(ed);
		title(ed, 6);
		final AdapterView<?> list = (AdapterView<?>) ed.findViewById(R.id.tool_list_view);
		// Title 6 is the arrow group. Its list fills from the server later than the click, so the
		// test polls until the first entry is mark 81.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ArrowsResource) list.getAdapter().getItem(0)).mark_id == 81;
			}
		});
		item(ed, 0);
		final float y = v.getBackgroundObj().mContentRect.centerY();
		// The down touch is repeated on each poll until it adds an Arrows object.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				touch(v, MotionEvent.ACTION_DOWN, 60, y);
				return last(v) instanceof Arrows;
			}
		});
		touch(v, MotionEvent.ACTION_MOVE, 160, y);
		touch(v, MotionEvent.ACTION_MOVE, 260, y);
		touch(v, MotionEvent.ACTION_UP, 260, y);
		// The arrow is drawn from x 60 to 260 on one line.
		Bitmap shot = draw(ed);
		// one shape: the tail reaches the head
		assertFar(PHOTO, shot.getPixel(80, (int) y));
		assertFar(PHOTO, shot.getPixel(160, (int) y));
		assertFar(PHOTO, shot.getPixel(235, (int) y));
		assertNear(PHOTO, shot.getPixel(160, (int) y - 60));
	}


	// The finished picture is uploaded and registered, contributed, shared to each platform
	// with the task notice, and the screen leaves back or home
	@Test
	public void finishedPictureIsUploadedContributedAndShared() throws Exception {
		// A logged-in user is needed for the upload, the contribution and the credit checks.
		final String token = login();
		ImageProceActivity ed = openEditor(startApp());
		ed.findViewById(R.id.share).performClick();
		Intent next = waitForShare(ed);
		final String path = next.getStringExtra("image_path");
		final ImageSaveShareActivity done = Robolectric.buildActivity(ImageSaveShareActivity.class, next).setup().get();
		// The share screen uploads the saved picture in the background; the user's work list on
		// the server must reach one entry.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return api("GET", "/user/work/list", null, token).getJSONArray("data").length() == 1;
			}
		});
		String picture = api("GET", "/user/work/list", null, token).getJSONArray("data").getJSONObject(0).getJSONObject("content").getString("picture");
		// The uploaded picture, fetched back from its URL, must have the same byte length as the
		// saved file.
		assertEquals(new File(path).length(), download(picture).length);

		// earn_coin opens the contribution view, and submitting the typed text must change the
		// button's label once the server answers.
		done.findViewById(R.id.earn_coin).performClick();
		assertEquals(View.VISIBLE, done.findViewById(R.id.contribute_view).getVisibility());
		((TextView) done.findViewById(R.id.edit_view)).setText("新品上架");
		done.findViewById(R.id.submit).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "已投稿".equals(((TextView) done.findViewById(R.id.earn_coin)).getText().toString());
			}
		});

		// Credit before sharing; sharing must raise it on the server, which is awaited below.
		final int credit = api("GET", "/user/info", null, token).getJSONObject("data").getInt("credit");
		// Each share click adds one map to Platform.SHARES, so the record for the i-th click is at
		// the size taken before the loop plus i.
		int shares = Platform.SHARES.size();
		int[] ids = { R.id.ll_share_moments, R.id.ll_share_wechat, R.id.ll_share_sina, R.id.ll_share_qq };
		String[] names = { WechatMoments.NAME, Wechat.NAME, SinaWeibo.NAME, QQ.NAME };
		for (int i = 0; i < ids.length; i++) {
			done.findViewById(ids[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The record must name the i-th platform and carry the saved image's path.
			java.util.HashMap<String, Object> share = Platform.SHARES.get(shares + i);
			assertEquals(names[i], share.get("platform"));
			assertEquals(path, share.get("imagePath"));
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return api("GET", "/user/info", null, token).getJSONObject("data").getInt("credit") > credit;
			}
		});

		done.findViewById(R.id.back_home).performClick();
		Intent home = shadowOf(done).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Going home must start MainActivity with FLAG_ACTIVITY_CLEAR_TOP; back must finish the
		// share screen.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		done.findViewById(R.id.back).performClick();
		assertTrue(done.isFinishing());
	}


	// The cloud tag history synced at the start is listed; leaving asks first once
	// objects were added; on close the tag history goes to the server and the stored lists, the
	// typed word goes to the cloud words
	@Test
	public void leavingAsksFirstAndTheHistoriesAreSavedOnClose() throws Exception {
		final String token = login();
		// A tag history holding mark 1 is put on the server before the app starts, so the start-up
		// sync has something to fetch.
		api("POST", "/mark/history", new JSONObject().put("type", "tag").put("mark_ids", "1"), token);
		MainActivity main = startApp();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return LoginService.isSyncMarkHisSuccess();
			}
		});
		ImageProceActivity empty = openEditor(main);
		// An editor with only its background leaves at once on back, with no dialog.
		empty.findViewById(R.id.back).performClick();
		assertTrue(empty.isFinishing());

		final ImageProceActivity ed = openEditor(main);
		ActivityController<ImageProceActivity> controller = editor;
		title(ed, 0);
		// After the sync, the tag list's entry at index 1 is the cloud history's mark 1.
		assertEquals(1, ((TagResource) ((AdapterView<?>) ed.findViewById(R.id.tool_list_view)).getAdapter().getItem(1)).mark_id);
		item(ed, 0);
		shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("tag_resource", tag(3, CloundTagResource.class)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ed.findViewById(R.id.text_edit_layout).getVisibility() == View.VISIBLE;
			}
		});
		((android.widget.EditText) ed.findViewById(R.id.text_edit)).getText().append("包邮");
		ed.findViewById(R.id.cancle).performClick();
		// With a tag added, back opens a confirm dialog first; only its OK finishes the editor.
		ed.onBackPressed();
		assertFalse(ed.isFinishing());
		Dialog exit = ShadowDialog.getLatestDialog();
		exit.findViewById(R.id.ok).performClick();
		assertTrue(ed.isFinishing());
		// Destroying the editor sends the histories. The server must then hold two tag history
		// entries and one custom word.
		controller.pause().stop().destroy();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return api("GET", "/mark/history?type=tag", null, token).getJSONArray("data").length() == 2
						&& api("GET", "/mark/content/custom/list", null, token).getJSONObject("data").getJSONArray("result").length() == 1;
			}
		});
		// The tag just used, mark 3, must come first in the server history, the typed word must be
		// the custom word, and mark 3 must also be stored locally.
		assertEquals(3, api("GET", "/mark/history?type=tag", null, token).getJSONArray("data").getJSONObject(0).getInt("mark_id"));
		assertEquals("包邮", api("GET", "/mark/content/custom/list", null, token).getJSONObject("data").getJSONArray("result").getString(0));
		assertEquals(3, DBHelp.findFirst(ed, CloundTagResource.class).mark_id);
	}


	// A new user's histories: with no cloud history to fetch the sync is done, so the tag and paster
	// used are posted on leaving; a word typed on a fresh tag keeps the placeholder's text it contains
	@Test
	public void aNewUsersTagAndPasterArePostedAndItsTypedWordKeptWhole() throws Exception {
		final String token = login();
		MainActivity main = startApp();
		// A new account has no cloud history, yet the sync must still count as done before the
		// editor opens.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return LoginService.isSyncMarkHisSuccess();
			}
		});
		final ImageProceActivity ed = openEditor(main);
		ActivityController<ImageProceActivity> controller = editor;
		title(ed, 0);
		item(ed, 0);
		shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("tag_resource", tag(2, CloundTagResource.class)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ed.findViewById(R.id.text_edit_layout).getVisibility() == View.VISIBLE;
			}
		});
		((android.widget.EditText) ed.findViewById(R.id.text_edit)).getText().append("新品上市");
		// The typed word replaces the tag's text whole.
		assertEquals("新品上市", ((Tag) last(view(ed))).getText());
		ed.findViewById(R.id.cancle).performClick();
		title(ed, 3);
		item(ed, 0);
		JSONObject data = api("GET", "/mark/detail?mark_id=21", null, null).getJSONObject("data");
		PasterResource paster = new com.google.gson.Gson().fromJson(data.getString("content"), CloundPasterResource.class);
		paster.mark_id = 21;
		shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("paster_resource", paster));
		// Leaving through finish() rather than back skips the confirm dialog; destroying the
		// controller then sends the histories.
		ed.finish();
		controller.pause().stop().destroy();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return api("GET", "/mark/history?type=tag", null, token).getJSONArray("data").length() == 1
						&& api("GET", "/mark/history?type=sticker", null, token).getJSONArray("data").length() == 1;
			}
		});
		// Each history must hold just the mark used: tag 2 and sticker 21.
		assertEquals(2, api("GET", "/mark/history?type=tag", null, token).getJSONArray("data").getJSONObject(0).getInt("mark_id"));
		assertEquals(21, api("GET", "/mark/history?type=sticker", null, token).getJSONArray("data").getJSONObject(0).getInt("mark_id"));
	}

	// Sync prompt: watermarks made as a guest are offered for sync after a login; yes uploads them
	@Test
	public void guestWatermarksAreOfferedForSyncAfterALogin() throws Exception {
		MainActivity main = startApp();
		ImageProceActivity guest = openEditor(main);
		// The guest editor's controller is kept before the next openEditor overwrites editor.
		ActivityController<ImageProceActivity> controller = editor;
		watermark(guest);
		guest.onBackPressed();
		// Confirming the leave dialog lets the editor finish with its watermark already stored.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		controller.pause().stop().destroy();

		final String token = login();
		openEditor(startApp());
		// After the login, opening the editor must show the sync prompt at once, with the given
		// message.
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals("发现有制作过的素材,是否同步?", ((TextView) prompt.findViewById(R.id.textView1)).getText().toString());
		prompt.findViewById(R.id.btn_yes).performClick();
		// Choosing yes sets isMarkSync to 1.
		assertEquals(1, CacheData.isMarkSync);
		// The upload must leave one custom mark on the server and give the local row a positive
		// custom_id.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				UserStickerResource row = DBHelp.findFirst(RuntimeEnvironment.getApplication(), UserStickerResource.class);
				return api("GET", "/mark/custom/list", null, token).getJSONArray("data").length() == 1 && row.custom_id > 0;
			}
		});
	}


	// A paid mark from a tool list is bought with credit before it is used
	@Test
	public void aPaidArrowIsBoughtWithCreditBeforeItIsUsed() throws Exception {
		final String token = login();
		final ImageProceActivity ed = openEditor(startApp());
		final ImageProceView v = view(ed);
		title(ed, 6);
		final AdapterView<?> list = (AdapterView<?>) ed.findViewById(R.id.tool_list_view);
		// The arrow list fills from the server; the entry at index 2 must be mark 83 before it is
		// clicked.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ArrowsResource) list.getAdapter().getItem(2)).mark_id == 83;
			}
		});
		item(ed, 2);
		// Choosing a paid mark opens the pay dialog instead of placing the arrow.
		Dialog pay = ShadowDialog.getLatestDialog();
		assertEquals("com.evrinia.daydaytobusiness.view.PayDialog", pay.getClass().getName());
		pay.findViewById(R.id.ok).performClick();
		// A confirmed purchase adds 83 to the local buy records, which the test polls for.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return CacheData.mMarkBuyRecordList.contains(83);
			}
		});
		JSONObject user = api("GET", "/user/info", null, token).getJSONObject("data");
		// Credit after the purchase must be 17 both on the server and in the app's login info. The
		// server's buy list must be the single id 83.
		assertEquals(17, user.getInt("credit"));
		assertEquals(17, HlgApplication.mLoginInfo.credit);
		assertEquals("83", api("GET", "/mark/buy?type=list", null, token).getJSONObject("data").getString("result"));
	}


	// A photo turned by its EXIF orientation is shown and exported upright
	@Test
	public void aPhotoTurnedByItsExifIsExportedUpright() throws Exception {
		Bitmap b = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(PHOTO);
		android.graphics.Paint red = new android.graphics.Paint();
		red.setColor(Color.RED);
		// A 100 px red strip on the left of a 600 x 400 photo, so its place after turning shows
		// which way the photo was turned.
		c.drawRect(0, 0, 100, 400, red);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "turned.jpg");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		android.media.ExifInterface exif = new android.media.ExifInterface(f.getAbsolutePath());
		// Orientation 6 is the EXIF value for an image that must be turned 90 degrees clockwise to
		// show upright, so the left strip should end up along the top.
		exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();

		ImageProceActivity ed = openEditor(startApp(), Uri.fromFile(f));
		Background bg = view(ed).getBackgroundObj();
		// Upright, the photo is 400 x 600. Fitted to a screen w wide, it is 600 / 400 = 1.5 times
		// w tall.
		assertEquals(HlgApplication.getApp().getScreenWidth() * 1.5f, bg.mContentRect.height(), 2);
		Bitmap shot = draw(ed);
		assertNear(Color.RED, shot.getPixel(shot.getWidth() / 2, (int) bg.mContentRect.top + 60));
		ed.findViewById(R.id.share).performClick();
		Bitmap saved = BitmapFactory.decodeFile(waitForShare(ed).getStringExtra("image_path"));
		// The export must be saved upright, 400 wide and 600 tall. Its top rows are red and its
		// bottom rows are the photo colour.
		assertEquals(400, saved.getWidth());
		assertEquals(600, saved.getHeight());
		assertNear(Color.RED, saved.getPixel(200, 20));
		assertNear(PHOTO, saved.getPixel(200, 580));
	}

	// ------------------------------------------------------------------ helpers

	private static MainActivity startApp() throws Exception {
		final android.content.Context app = RuntimeEnvironment.getApplication();
		// The splash writes the main_tool row to the database from background work, so the test
		// polls for it.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DBHelp.find(app, "id", "=", "main_tool", DataJsonStorage.class) != null;
			}
		});
		// 1500 ms of looper time lets the splash's delayed start of the main screen run. The
		// started intent is then used to build MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
	}

	private static ImageProceActivity openEditor(MainActivity main) throws Exception {
		// Opens the editor on the generated 600 x 400 photo.
		return openEditor(main, Uri.fromFile(photo()));
	}

	private static ImageProceActivity openEditor(MainActivity main, Uri picked) throws Exception {
		main.findViewById(R.id.tool_entry).performClick();
		// Every editor is registered in editors so reset can destroy it, and it also becomes the
		// current editor.
		editor = Robolectric.buildActivity(ImageProceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		editors.add(editor);
		ImageProceActivity ed = editor.get();
		// The editor asks for a photo at once; the pick is answered with the given URI.
		Intent pick = shadowOf(ed).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// 300 ms of looper time lets the photo load, and the draw lays it out so the background's
		// rects are set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		draw(ed);
		return ed;
	}

	private static File photo() throws Exception {
		// A 600 x 400 solid PHOTO fill, saved losslessly as PNG so pixel checks meet the exact
		// colour.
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
		// Newest object; the list always holds at least the background when this is called in
		// these tests.
		return l.get(l.size() - 1);
	}

	/** A tag as the tag store hands it back: the mark's detail content parsed as TagResource. */
	private static TagResource tag(int markId) throws Exception {
		return tag(markId, TagResource.class);
	}

	private static TagResource tag(int markId, Class<? extends TagResource> type) throws Exception {
		JSONObject data = api("GET", "/mark/detail?mark_id=" + markId, null, null).getJSONObject("data");
		// Parsed into the given type, so a cloud subclass can stand in for a plain tag. mark_id is
		// set from the requested id afterwards.
		TagResource t = new com.google.gson.Gson().fromJson(data.getString("content"), type);
		t.mark_id = markId;
		return t;
	}

	/** Registers a new account (a Weibo sign-up) and stores it as the app's login, as the login screens do. */
	private static String login() throws Exception {
		// nanoTime makes third_uid different on every call, so each login registers a fresh
		// account.
		JSONObject body = new JSONObject().put("type", 1).put("third_uid", "ed" + System.nanoTime()).put("nick", "editor");
		JSONObject info = api("POST", "/user/register", body, null).getJSONObject("data");
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The registered user's data is stored under logininfo, so the app treats it as logged in.
		PreferencesUtil.putString(app, "logininfo", info.toString());
		// The app's seed database (assets/data/hlg_data.db, not in this tree) holds the sticker table
		// that the start's sticker sync reads; an empty one is made here.
		UserStickerResource none = new UserStickerResource("", 2);
		// Saving a row creates the table, and deleting it leaves the table empty.
		DBHelp.save(app, none);
		DBHelp.delete(app, none);
		return info.getString("token");
	}

	private static byte[] download(String url) throws Exception {
		InputStream in = new URL(url).openConnection(java.net.Proxy.NO_PROXY).getInputStream();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads until read returns -1 at end of stream, then returns every byte received.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** A request to the replacement server, as a test's own look at its state. */
	private static JSONObject api(String method, String path, JSONObject body, String token) throws Exception {
		// The base address comes from the hlg.server system property, and the connection bypasses
		// any proxy.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("hlg.server") + path).openConnection(java.net.Proxy.NO_PROXY);
		c.setRequestMethod(method);
		if (token != null) {
			// The server reads the user's token from a header named token.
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
		// The \A delimiter makes the whole response one token, so next() returns the full body. An
		// empty body would throw NoSuchElementException, and an error status makes getInputStream
		// throw.
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(text);
	}

	/** Makes a watermark from a picked picture through the watermark list's leading entry. */
	private static Sticker watermark(final ImageProceActivity ed) throws Exception {
		// Title 1 is the watermark group. Item 0 must start StickerChooseStyleActivity with a
		// bgUri extra.
		title(ed, 1);
		item(ed, 0);
		Intent choose = shadowOf(ed).getNextStartedActivity();
		assertEquals("com.evrinia.daydaytobusiness.context.StickerChooseStyleActivity", choose.getComponent().getClassName());
		assertNotNull(choose.getStringExtra("bgUri"));
		// Answered with result code 10 and a 120 x 120 yellow picture as data.
		shadowOf(ed).receiveResult(choose, 10, new Intent().setData(Uri.fromFile(png(Color.YELLOW, "logo.png"))));
		// The sticker is added later than the result; drawing it afterwards fills its points.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return last(view(ed)) instanceof Sticker;
			}
		});
		draw(ed);
		return (Sticker) last(view(ed));
	}

	/** Taps the tag (which shows its popup), then the popup's button. */
	private static void popup(ImageProceView v, Tag tag, int button) {
		// Copied because the tap redraws and can change the live rect. The tap lands 4 px inside
		// the tag's left edge, at its vertical centre.
		RectF r = new RectF(tag.mContentRect);
		tap(v, r.left + 4, r.centerY());
		// The popup is added to the object list as its last entry, and its button rects are read
		// from there.
		PopuWindow pop = (PopuWindow) last(v);
		RectF b = new RectF(pop.getItem(button).mContentRect);
		tap(v, b.centerX(), b.centerY());
	}

	private static void undo(Activity ed) {
		ed.findViewById(R.id.repeal).performClick();
		// Drawn after each undo so points and rects reflect the restored state before the next
		// check.
		draw(ed);
	}

	private static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		// A middle move between start and end gives the view two steps of motion before the lift.
		touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	private static File png(int color, String name) throws Exception {
		// A 120 x 120 solid-colour PNG in the cache directory; a file of the same name is
		// overwritten.
		Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(color);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	private static ImageProceView view(Activity ed) {
		return (ImageProceView) ed.findViewById(R.id.image_proce_view);
	}

	private static Bitmap draw(Activity ed) {
		ImageProceView v = view(ed);
		// createBitmap throws for a zero size, which the view has before layout, hence the 1 px
		// minimum. Drawing also sets the points and matrices that tests read afterwards.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static void click(AdapterView<?> list, int position) {
		// The position doubles as the row id, and no row view is passed. Idling runs the work the
		// click posts.
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void title(Activity ed, int position) {
		// The group list along the top: 0 tags, 1 watermarks, 2 QR codes, 3 pasters, 4 styled
		// text, 5 pens, 6 arrows.
		click((AdapterView<?>) ed.findViewById(R.id.title_listview), position);
	}

	private static void item(Activity ed, int position) {
		// The items of the group chosen last.
		click((AdapterView<?>) ed.findViewById(R.id.tool_list_view), position);
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same clock value, with no meta keys pressed.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		// Each event is followed by a draw and an idle, so its effects are rendered and posted
		// work runs before the next event.
		draw((Activity) v.getContext());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent waitForShare(final Activity ed) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Peeks rather than takes, so the intent is only consumed once one exists, then
				// checks that it is the share screen.
				return shadowOf(ed).peekNextStartedActivity() != null;
			}
		});
		Intent i = shadowOf(ed).getNextStartedActivity();
		assertEquals("com.evrinia.daydaytobusiness.context.ImageSaveShareActivity", i.getComponent().getClassName());
		return i;
	}

	/** Like TestServer.waitFor, but the main looper's clock also moves on, so that delayed posts run. */
	private static void waitFor(Callable<Boolean> c) throws Exception {
		// A wall-clock limit of 15 seconds. Each poll moves the looper 50 ms and sleeps 20 ms, so
		// background threads can run too.
		long end = System.currentTimeMillis() + 15000;
		while (!c.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	private static int diff(int a, int b) {
		// Sum of absolute red, green and blue differences; alpha is ignored. For example,
		// rgb(40,120,200) against rgb(50,110,200) gives 20, which counts as near.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b));
	}

	private static void assertNear(int want, int got) {
		// Near means a summed difference under 24; the failure message is the colour found, in
		// hex.
		assertTrue(Integer.toHexString(got), diff(want, got) < 24);
	}

	private static void assertFar(int want, int got) {
		// Far means a summed difference over 60. Values from 24 to 60 pass neither check.
		assertTrue(Integer.toHexString(got), diff(want, got) > 60);
	}
}
