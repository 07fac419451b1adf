/*
 * Exercises the template jobs through real activities under Robolectric with native graphics: the
 * recommended list, the album, the editor and the share screen, against a test server reached over
 * HTTP. Activities are chained by hand. started and forResult pop the intent an activity launched,
 * the next activity is built from that intent, and results are fed back with receiveResult. Photos
 * are solid-colour PNGs written by photo and added in order to the TestMedia provider. Editor
 * checks read pixels of a drawn view, with s = view width / 1242 mapping template pixels to screen
 * pixels.
 */
package com.evrinia.daydaytobusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.context.ChoiceRecTemplateActivity;
import com.evrinia.daydaytobusiness.context.ImageSaveShareActivity;
import com.evrinia.daydaytobusiness.context.ImageZoomActivity;
import com.evrinia.daydaytobusiness.context.MoreMarketActivity;
import com.evrinia.daydaytobusiness.context.TemplateEditActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.login.activity.PhoneLoginActivity;
import com.evrinia.daydaytobusiness.modle.PhotoItem;
import com.evrinia.daydaytobusiness.modle.datamodle.DataTemResourceList;
import com.evrinia.daydaytobusiness.view.TemplateEditView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** Template jobs: recommended templates, the template editor, long templates and the save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class TemplateJobsTest {
	/**
	 * Colours of the test photos; GREY is what the tests read where no photo covers a slot.
	 */
	static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, GREY = 0xffdddddd;

	Context app;
	/**
	 * Static so the static photo helper can append to its paths. Because it is replaced in each
	 * setUp, indices into paths count only this test's photos, in the order photo was called.
	 */
	static TestMedia media;

	@Before
	public void setUp() throws Exception {
		TestServer.get();
		app = RuntimeEnvironment.getApplication();
		media = new TestMedia();
		// Content queries for the "media" authority go to TestMedia, so the album sees the photos
		// this test wrote.
		ShadowContentResolver.registerProviderInternal("media", media);
		// app statics outlive a test in this JVM
		CacheData.TemplateDetailsData.clear();
		CacheData.mTemBuyRecordList.clear();
		HlgApplication.mLoginInfo = null;
		PhoneClient.token = "";
		// The field is private and static, so it is cleared through reflection.
		java.lang.reflect.Field db = DBHelp.class.getDeclaredField("db");
		db.setAccessible(true);
		db.set(null, null);
	}

	// ------------------------------------------------------------------ recommended templates

	@Test
	public void recommendedShowsTheStoredListAtOnceThenTheServersNewerListAndOpensTheMarket() throws Exception {
		// A stored list older than the server's, with timestamp 5 and a single entry, 103, so the
		// screen can be seen showing it before any refresh.
		DataTemResourceList old = new DataTemResourceList();
		old.timestamp = 5;
		old.data_gson = "{\"code\":0,\"timestamp\":5,\"data\":[{\"material_id\":103,\"mark_id\":103,\"type\":0,\"credit\":0,"
				+ "\"preview\":{\"0\":\"http://7xk7jb.com1.z0.glb.clouddn.com/old_preview.png\"}}]}";
		DBHelp.save(app, old);

		ActivityController<ChoiceRecTemplateActivity> c = Robolectric.buildActivity(ChoiceRecTemplateActivity.class,
				started(main(), ChoiceRecTemplateActivity.class)).create();
		// Read right after create, before start and resume, so the count of 1 reflects the stored
		// copy.
		RecyclerView list = (RecyclerView) c.get().findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getItemCount());
		c.start().resume().visible();
		// A timestamp above 5 shows the server's answer was written back over the stored row.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DBHelp.findFirst(app, DataTemResourceList.class).timestamp > 5;
			}
		});
		// The expected count is fetched straight from the server with the same request.
		assertEquals(call("GET", "/material/recommend", null, null).getJSONArray("data").length(), list.getAdapter().getItemCount());
		// Each card carries its TemplateResource as the view tag; the first entry of the server
		// list is 101.
		assertEquals(101, ((com.evrinia.daydaytobusiness.modle.TemplateResource) card(list, 0).itemView.getTag()).material_id);
		// the paid one shows its coin badge
		assertEquals(View.VISIBLE, card(list, 1).itemView.findViewById(R.id.icon_credit).getVisibility());
		assertEquals(View.GONE, card(list, 0).itemView.findViewById(R.id.icon_credit).getVisibility());

		c.get().findViewById(R.id.more_tem).performClick();
		assertEquals(MoreMarketActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void enlargedLongPreviewsUseNowTakesThatTemplateToTheAlbum() throws Exception {
		ChoiceRecTemplateActivity rec = recommended();
		RecyclerView list = (RecyclerView) rec.findViewById(R.id.list);
		// Card 2 is template 103, which has the enlarge button; card 0 must not show it.
		final RecyclerView.ViewHolder h = card(list, 2);
		assertEquals(View.GONE, card(list, 0).itemView.findViewById(R.id.enlarge).getVisibility());
		// Enlarge is clicked only once the preview image has been set.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((android.widget.ImageView) h.itemView.findViewById(R.id.preview)).getDrawable() != null;
			}
		});
		h.itemView.findViewById(R.id.enlarge).performClick();
		// The request code and the zoom screen's result code are checked as exact values; the
		// result intent is handed back unchanged.
		ShadowActivity.IntentForResult zoom = forResult(rec);
		assertEquals(0, zoom.requestCode);
		ImageZoomActivity z = Robolectric.buildActivity(ImageZoomActivity.class, zoom.intent).setup().get();
		z.findViewById(R.id.btn_use_now).performClick();
		assertTrue(z.isFinishing());
		assertEquals(1, shadowOf(z).getResultCode());
		shadowOf(rec).receiveResult(zoom.intent, 1, shadowOf(z).getResultIntent());
		Intent album = started(rec, AlbumActivity.class);
		assertEquals(103, album.getIntExtra("material_id", 0));
		// The details of 103 were cached in memory on the way, with type 0.
		assertEquals(0, CacheData.TemplateDetailsData.get(103).data.type);
	}

	@Test
	public void paidTemplateAsksForLoginThenPaysAndGoesToTheAlbumAndIsBoughtAfterwards() throws Exception {
		// a fresh account: new users get 20 coins, the price of template 102
		String mobile = "137" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
		call("POST", "/user/v2/verify", "{\"mobile\":\"" + mobile + "\"}", null);
		// The SMS code is read back from the test server.
		call("POST", "/user/register", "{\"type\":0,\"nick\":\"t9\",\"mobile\":\"" + mobile + "\",\"password\":\"abcdef\",\"verify\":\""
				+ TestServer.get().getSmsCode(mobile) + "\"}", null);

		// the login syncs the account's watermarks from the sticker table of the bundled database (missing
		// here): a device where another account left one
		com.evrinia.daydaytobusiness.modle.datamodle.UserStickerResource other = new com.evrinia.daydaytobusiness.modle.datamodle.UserStickerResource();
		other.user_id = 1;
		DBHelp.save(app, other);
		ChoiceRecTemplateActivity rec = recommended();
		RecyclerView list = (RecyclerView) rec.findViewById(R.id.list);
		card(list, 1).itemView.performClick();
		// Choosing the paid card while logged out opens a login dialog instead of the album.
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		login.findViewById(R.id.ll_login_phone).performClick();
		ShadowActivity.IntentForResult toLogin = forResult(rec);
		// The login screen must be opened for a result with this exact request code.
		assertEquals(4097, toLogin.requestCode);
		final PhoneLoginActivity pl = Robolectric.buildActivity(PhoneLoginActivity.class, toLogin.intent).setup().get();
		((EditText) pl.findViewById(R.id.et_login_phone)).setText(mobile);
		((EditText) pl.findViewById(R.id.et_login_password)).setText("abcdef");
		pl.findViewById(R.id.btn_login_phone).performClick();
		// Login goes over the network; the login activity finishing marks its end.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pl.isFinishing();
			}
		});
		// Handing the login result back must lead to the pay dialog without another click.
		shadowOf(rec).receiveResult(toLogin.intent, shadowOf(pl).getResultCode(), shadowOf(pl).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pay_coin) != null;
			}
		});
		Dialog pay = ShadowDialog.getLatestDialog();
		// An enabled ok means the new account's coins cover the price.
		assertTrue(pay.findViewById(R.id.ok).isEnabled());
		pay.findViewById(R.id.ok).performClick();
		Intent album = started(rec, AlbumActivity.class);
		assertEquals(102, album.getIntExtra("material_id", 0));
		// Credit must drop to 0 both in the in-memory login info and on the server.
		assertEquals(0, HlgApplication.mLoginInfo.credit);
		JSONObject info = call("GET", "/user/info", null, PhoneClient.token);
		assertEquals(0, info.getJSONObject("data").getInt("credit"));
		// The server's buy list for this account holds just 102.
		assertEquals("102", call("GET", "/material/buy?type=list", null, PhoneClient.token).getJSONObject("data").getString("result"));

		// bought: chosen again it goes straight on, no second charge
		card(list, 1).itemView.performClick();
		// The second choice of 102 goes straight to the album, and the credit stays 0.
		assertEquals(102, started(rec, AlbumActivity.class).getIntExtra("material_id", 0));
		assertEquals(0, call("GET", "/user/info", null, PhoneClient.token).getJSONObject("data").getInt("credit"));
	}

	@Test
	public void aTemplateUsedBeforeOpensFromItsStoredCopyWhenTheServerCannotBeReachedOrThereIsNoNetwork() throws Exception {
		ChoiceRecTemplateActivity rec = recommended();
		RecyclerView list = (RecyclerView) rec.findViewById(R.id.list);
		card(list, 0).itemView.performClick();
		started(rec, AlbumActivity.class);
		// the next start of the app: nothing in memory, the server gone
		CacheData.TemplateDetailsData.clear();
		// Kept so the finally block can restore the real address for later tests.
		String server = System.getProperty("hlg.server");
		// Binds a free port and closes it at once, so the address points at a port nothing listens
		// on and connections fail.
		java.net.ServerSocket gone = new java.net.ServerSocket(0);
		System.setProperty("hlg.server", "http://localhost:" + gone.getLocalPort());
		gone.close();
		try {
			card(list, 0).itemView.performClick();
			assertEquals(101, started(rec, AlbumActivity.class).getIntExtra("material_id", 0));
			// With the server unreachable, 101 still opens, and its details are rebuilt in memory
			// from the copy the first click left.
			assertEquals(1, CacheData.TemplateDetailsData.get(101).data.type);

			CacheData.TemplateDetailsData.clear();
			// Second case, no network at all: the connectivity broadcast is sent, and idle lets
			// receivers run before the click.
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(null);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
			card(list, 0).itemView.performClick();
			assertEquals(101, started(rec, AlbumActivity.class).getIntExtra("material_id", 0));
			// never loaded: nothing to open
			card(list, 2).itemView.performClick();
			idle();
			assertNull(shadowOf(rec).getNextStartedActivity());
		} finally {
			System.setProperty("hlg.server", server);
		}
	}

	// ------------------------------------------------------------------ the editor

	@Test
	public void photosFillTheirSlotsAndMoveZoomAndRotateInsideThem() throws Exception {
		photo("red", RED);
		TemplateEditActivity ed = editor(0, 0);
		TemplateEditView v = (TemplateEditView) ed.findViewById(R.id.template_edit_view);
		// If the view were 720 px wide, s = 720 / 1242 ≈ 0.58, so template y 1600 maps to screen y
		// 927.
		float s = v.getWidth() / 1242f;
		// template 101, one photo: its slot is 0,0,1242,1656
		Bitmap shot = shot(v);
		assertEquals(RED, shot.getPixel(5, 5));
		assertEquals(RED, shot.getPixel(v.getWidth() / 2, (int) (1600 * s)));

		// the photo fits the slot's height: dragged down, grey shows above it
		drag(v, 100, 100, 100, 160);
		shot = shot(v);
		assertEquals(GREY, shot.getPixel(100, 30));
		assertEquals(RED, shot.getPixel(100, 80));

		// two fingers turning a quarter and closing: the photo turns and shrinks around the slot centre
		float cx = v.getWidth() / 2f, cy = 1656 * s / 2;
		// The fingers start 160 px apart horizontally and end 80 px apart vertically: a quarter
		// turn at half the size about the centre, which uncovers the corner and the top edge.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 80, cy, 0));
		// Pointer index 1 is packed into the action's index bits, so the second finger is the one
		// reported going down and then up.
		v.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 80, cy, cx + 80, cy));
		v.dispatchTouchEvent(two(t, MotionEvent.ACTION_MOVE, cx, cy - 40, cx, cy + 40));
		v.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - 40, cx, cy + 40));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx, cy - 40, 0));
		shot = shot(v);
		assertEquals(RED, shot.getPixel((int) cx, (int) cy));
		assertEquals(GREY, shot.getPixel(5, 5));
		assertEquals(GREY, shot.getPixel((int) cx, 5));
	}

	@Test
	public void aTappedPhotoIsReplacedFromThePickerAndTheAlbumGetsTheNewOneBack() throws Exception {
		photo("red", RED);
		String green = photo("green", GREEN);
		final TemplateEditActivity ed = editor(0, 0);
		TemplateEditView v = (TemplateEditView) ed.findViewById(R.id.template_edit_view);
		float s = v.getWidth() / 1242f;
		tap(v, 100, 100);
		// focus popup under the slot: "change picture" is its first button
		float slotBottom = 1656 * s, popX = (v.getWidth() - 232) / 2f;
		float popY = v.getHeight() - slotBottom < 76 ? -76 : slotBottom;
		tap(v, popX + 58, popY + 38);
		pick(ed, green);
		// Polls the drawn view until its corner reads GREEN.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shot((View) ed.findViewById(R.id.template_edit_view)).getPixel(5, 5) == GREEN;
			}
		});

		// Back returns to the album with the editor's current photo list, so the replacement, not
		// the red photo, is handed back.
		ed.findViewById(R.id.back).performClick();
		Intent album = started(ed, AlbumActivity.class);
		assertEquals(101, album.getIntExtra("material_id", 0));
		ArrayList<PhotoItem> items = album.getParcelableArrayListExtra("select_phoneItems");
		assertEquals(1, items.size());
		assertEquals(green, items.get(0).getImageUri());
		assertTrue(ed.isFinishing());
	}

	@Test
	public void aTappedTextOpensItsDialogAndTheNewTextIsKept() throws Exception {
		photo("red", RED);
		TemplateEditActivity ed = editor(0, 0);
		TemplateEditView v = (TemplateEditView) ed.findViewById(R.id.template_edit_view);
		float s = v.getWidth() / 1242f;
		// first text of template 101: 60,1700,1122,200 "新品上市"
		tap(v, v.getWidth() / 2f, 1800 * s);
		Dialog d = ShadowDialog.getLatestDialog();
		// With null text, find returns the first EditText in depth-first order.
		EditText text = find(d.getWindow().getDecorView(), EditText.class, null);
		assertEquals("新品上市", text.getText().toString());
		text.setText("春季特卖");
		// The confirm button is matched by its label.
		find(d.getWindow().getDecorView(), Button.class, "确定").performClick();
		assertFalse(d.isShowing());
		// Tapping the same text again reopens the dialog, which must now hold the edited text.
		tap(v, v.getWidth() / 2f, 1800 * s);
		assertEquals("春季特卖", find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null).getText().toString());
	}

	@Test
	public void switchingTemplateThroughTheMarketRebuildsTheEditorWithTheSamePhotos() throws Exception {
		photo("red", RED);
		photo("green", GREEN);
		// Card 2, template 103, with the red and green photos.
		final TemplateEditActivity ed = editor(2, 0, 1);
		ed.findViewById(R.id.market_more_tem).performClick();
		ShadowActivity.IntentForResult toMarket = forResult(ed);
		// Exact request code and photo count that the editor sends to the market.
		assertEquals(9164, toMarket.requestCode);
		assertEquals(2, toMarket.intent.getIntExtra(MoreMarketActivity.IMAGE_COUNT, 0));
		final MoreMarketActivity market = Robolectric.buildActivity(MoreMarketActivity.class, toMarket.intent).setup().get();
		// A one-element array lets the anonymous Callable hand the grid back, since it can only
		// capture effectively final locals.
		final GridView[] grid = new GridView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				grid[0] = find(market.getWindow().getDecorView(), GridView.class, null);
				return grid[0] != null && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() > 0;
			}
		});
		// the first tile, template 101: its details load and the market answers with its id
		View tile = grid[0].getAdapter().getView(0, null, grid[0]).findViewById(R.id.img_tem);
		tile.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return market.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(market).getResultCode());
		assertEquals(101, shadowOf(market).getResultIntent().getIntExtra("material_id", 0));
		// The market's result switches the editor to 101, a normal template, so the long view must
		// be hidden.
		shadowOf(ed).receiveResult(toMarket.intent, Activity.RESULT_OK, shadowOf(market).getResultIntent());
		final View v = ed.findViewById(R.id.template_edit_view);
		assertEquals(View.VISIBLE, v.getVisibility());
		assertEquals(View.GONE, ed.findViewById(R.id.long_template_edit_view).getVisibility());
		// Same 250 ms advance as in editor, for the rebuilt page.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
		// 101's two-photo layout: slots 40,40,1162,860 and 40,940,1162,820
		final float s = v.getWidth() / 1242f;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Bitmap b = shot(v);
				// The slot centres: 40 + 1162/2 = 621 across, 40 + 860/2 = 470 and 940 + 820/2 =
				// 1350 down.
				return b.getPixel((int) (621 * s), (int) (470 * s)) == RED && b.getPixel((int) (621 * s), (int) (1350 * s)) == GREEN;
			}
		});
	}

	// ------------------------------------------------------------------ long templates and the save

	@Test
	public void saveWritesThePictureWithThePhotoInItsSlotAndOpensTheShareScreen() throws Exception {
		photo("red", RED);
		final TemplateEditActivity ed = editor(0, 0);
		ed.findViewById(R.id.save).performClick();
		Intent share = started(ed, ImageSaveShareActivity.class);
		assertEquals(101, share.getIntExtra("material_id", 0));
		File f = new File(share.getStringExtra("image_path"));
		// The message shows the actual directory if the check fails; both sides get a trailing
		// slash so they compare alike.
		assertTrue(f.getParentFile().getAbsolutePath() + "/",
				(f.getParentFile().getAbsolutePath() + "/").equals(new File(HlgApplication.getApp().appConfig.PATH_IMAGE_MAKE).getAbsolutePath() + "/"));
		// More than 1000 bytes rules out an empty file.
		assertTrue(f.length() > 1000);
		Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
		// Saved at template size: 1656 for the slot plus the 552 band gives 2208, not screen size.
		assertEquals(1242, b.getWidth());
		assertEquals(2208, b.getHeight());
		// (621, 800) is inside the slot and (10, 1640) near its bottom-left corner; both must be
		// under the red photo.
		assertNear(RED, b.getPixel(621, 800));
		assertNear(RED, b.getPixel(10, 1640));
		// the fixed band under the slot, 0,1656,1242,552, is #F4F4F4
		assertNear(0xfff4f4f4, b.getPixel(10, 2200));
	}

	@Test
	public void longTemplateScrollsGrowsAndShrinksAndSavesOnlyWhenEverySlotHasAPhoto() throws Exception {
		photo("red", RED);
		photo("green", GREEN);
		String blue = photo("blue", BLUE);
		final TemplateEditActivity ed = editor(2, 0, 1);
		final TemplateEditView v = (TemplateEditView) ed.findViewById(R.id.long_template_edit_view);
		assertEquals(View.VISIBLE, v.getVisibility());
		float s = v.getWidth() / 1242f;
		// 1400, 1000 (repeatable), the "+" button (150) right under the repeats, then the last 400
		float page = 2950;
		assertEquals(RED, shot(v).getPixel(5, 5));
		scrollToEnd(v);
		// Template y 1800 falls in the repeat layer's slot, which holds the green photo.
		assertEquals(GREEN, shot(v).getPixel(v.getWidth() / 2, y(v, s, page, 1800)));
		// 2475 is the middle of the 150 px band starting at 2400, the "+" button.
		tap(v, v.getWidth() / 2f, y(v, s, page, 2475));
		page += 1000 + 150; // a second repeat layer, and the "-" button above "+"
		scrollToEnd(v);
		// "+" now sits after two repeats and the "-" band: 1400 + 2000 + 150 = 3550, plus 75 gives
		// its middle.
		tap(v, v.getWidth() / 2f, y(v, s, page, 3625));
		page += 1000;
		scrollToEnd(v);
		// With three repeats, "-" spans 4400..4550, so 4475 taps it and removes a repeat, leaving
		// 4100.
		tap(v, v.getWidth() / 2f, y(v, s, page, 4475));
		page -= 1000;
		scrollToEnd(v);
		// the second repeat layer's slot, 2440..3240, waits for a photo
		final int slotY = y(v, s, page, 2600);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shot(v).getPixel(v.getWidth() / 4, slotY) == GREY;
			}
		});
		// Colour expected at template y 4090, inside the last 400 of the page.
		assertEquals(0xff43a047, shot(v).getPixel(v.getWidth() / 4, y(v, s, page, 4090)));

		// A save with an empty slot must start nothing.
		ed.findViewById(R.id.save).performClick();
		idle();
		assertNull(shadowOf(ed).peekNextStartedActivity());
		// the save opened the empty slot's focus: its "change picture" button
		float top = y(v, s, page, 2440), bottom = y(v, s, page, 3240), popX = (v.getWidth() - 232) / 2f;
		// The popup goes above the slot when fewer than 76 px are left below it.
		float popY = v.getHeight() - bottom < 76 ? top - 76 : bottom;
		tap(v, popX + 58, popY + 38);
		pick(ed, blue);
		ed.findViewById(R.id.save).performClick();
		Intent share = started(ed, ImageSaveShareActivity.class);
		assertEquals(103, share.getIntExtra("material_id", 0));
		Bitmap b = BitmapFactory.decodeFile(share.getStringExtra("image_path"));
		assertEquals(1242, b.getWidth());
		// 3800 = 4100 minus the two 150 px button bands, so the buttons are left out of the saved
		// picture.
		assertEquals(3800, b.getHeight());
		// 500 is in the first 1400, 1800 in the first repeat's slot (1440..2240), 2800 in the
		// second's (2440..3240) and 3790 in the final band.
		assertNear(RED, b.getPixel(621, 500));
		assertNear(GREEN, b.getPixel(621, 1800));
		assertNear(BLUE, b.getPixel(621, 2800));
		assertNear(0xff43a047, b.getPixel(10, 3790));
	}

	@Test
	public void extraPhotosOfALongTemplateGoIntoCopiesOfItsRepeatLayout() throws Exception {
		photo("red", RED);
		photo("green", GREEN);
		photo("blue", BLUE);
		// Three photos for a template whose base layout takes two, so the third one needs a second
		// copy of the repeat, giving the same 3800 height.
		TemplateEditActivity ed = editor(2, 0, 1, 2);
		ed.findViewById(R.id.save).performClick();
		Bitmap b = BitmapFactory.decodeFile(started(ed, ImageSaveShareActivity.class).getStringExtra("image_path"));
		assertEquals(3800, b.getHeight());
		assertNear(GREEN, b.getPixel(621, 1800));
		assertNear(BLUE, b.getPixel(621, 2800));
		// both copies have the repeat layout's background picture
		assertNear(b.getPixel(20, 1420), b.getPixel(20, 2420));
	}

	@Test
	public void aPhotoDroppedOnAnEmptySlotMovesThereAndTheSaveAsksForTheSlotItLeft() throws Exception {
		photo("red", RED);
		photo("green", GREEN);
		String blue = photo("blue", BLUE);
		final TemplateEditActivity ed = editor(2, 0, 1);
		final TemplateEditView v = (TemplateEditView) ed.findViewById(R.id.long_template_edit_view);
		float s = v.getWidth() / 1242f, page = 2950;
		scrollToEnd(v);
		tap(v, v.getWidth() / 2f, y(v, s, page, 2475));
		// One "+" tap made the page 2950 + 1000 + 150 = 4100.
		page = 4100;
		scrollToEnd(v);
		// 2100 lies in the first repeat's slot (1440..2240), and 2700 in the new empty one
		// (2440..3240).
		final int left = y(v, s, page, 2100), right = y(v, s, page, 2700);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shot(v).getPixel(v.getWidth() / 4, right) == GREY;
			}
		});
		// the green photo (slot 1440..2240) dropped on the new empty slot (2440..3240)
		drag(v, v.getWidth() / 2f, y(v, s, page, 2200), v.getWidth() / 2f, y(v, s, page, 2840));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Bitmap b = shot(v);
				return b.getPixel(v.getWidth() / 4, left) == GREY && b.getPixel(v.getWidth() / 4, right) == GREEN;
			}
		});
		ed.findViewById(R.id.save).performClick();
		idle();
		assertNull(shadowOf(ed).peekNextStartedActivity());
		// the focus is on the slot the photo left: its popup sits under it
		float popY = y(v, s, page, 2240), popX = (v.getWidth() - 232) / 2f;
		tap(v, popX + 58, popY + 38);
		pick(ed, blue);
		ed.findViewById(R.id.save).performClick();
		Bitmap b = BitmapFactory.decodeFile(started(ed, ImageSaveShareActivity.class).getStringExtra("image_path"));
		// Blue fills the slot that was left, and green stays where it was dropped.
		assertNear(BLUE, b.getPixel(621, 1800));
		assertNear(GREEN, b.getPixel(621, 2800));
	}

	// ------------------------------------------------------------------ helpers

	/** MainActivity, tab 0, "recommended templates", with the server's list shown. */
	ChoiceRecTemplateActivity recommended() throws Exception {
		// Opened from MainActivity through tool_3_entry inside started.
		final ChoiceRecTemplateActivity rec = Robolectric.buildActivity(ChoiceRecTemplateActivity.class,
				started(main(), ChoiceRecTemplateActivity.class)).setup().get();
		// Ready once a list is stored and the adapter is set.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DBHelp.findFirst(app, DataTemResourceList.class) != null
						&& ((RecyclerView) rec.findViewById(R.id.list)).getAdapter() != null;
			}
		});
		return rec;
	}

	/** Recommended card {@code card} (0: 101, 1: 102, 2: 103), the album, the photos by index, then the editor loaded. */
	TemplateEditActivity editor(int card, int... photos) throws Exception {
		ChoiceRecTemplateActivity rec = recommended();
		card((RecyclerView) rec.findViewById(R.id.list), card).itemView.performClick();
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, started(rec, AlbumActivity.class)).setup().get();
		// Lets the album finish loading its grid before cells are clicked.
		idle();
		GridView grid = (GridView) album.findViewById(R.id.album_grid);
		for (int p : photos) {
			// Cells are clicked by position in the given order; the same indices are used into
			// media.paths below.
			grid.performItemClick(null, p, 0);
		}
		album.findViewById(R.id.make).performClick();
		final TemplateEditActivity ed = Robolectric.buildActivity(TemplateEditActivity.class, started(album, TemplateEditActivity.class))
				.setup().get();
		// the editor builds its page 200 ms after its first layout
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
		// photos must not be empty. A first photo other than red is taken as GREEN.
		final int first = media.paths.get(photos[0]).endsWith("red.png") ? RED : GREEN;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Normal templates draw in template_edit_view and long ones in
				// long_template_edit_view; whichever is visible is checked until its corner shows
				// the first photo.
				View v = ed.findViewById(R.id.template_edit_view);
				if (v.getVisibility() != View.VISIBLE) {
					v = ed.findViewById(R.id.long_template_edit_view);
				}
				return shot(v).getPixel(5, 5) == first;
			}
		});
		return ed;
	}

	MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static Intent started(final Activity from, Class<?> type) throws Exception {
		if (from instanceof MainActivity) {
			// From MainActivity, the entry to the recommended screen is clicked first.
			from.findViewById(R.id.tool_3_entry).performClick();
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		// Pops the start, so the next call sees only later ones; fails if the activity started was
		// of another class.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The activity this one started for a result (taken off both of the shadow's queues). */
	static ShadowActivity.IntentForResult forResult(Activity from) {
		// A start for a result shows up in both queues. Dropping the plain entry keeps a later
		// started() from returning it again.
		shadowOf(from).getNextStartedActivity();
		return shadowOf(from).getNextStartedActivityForResult();
	}

	static RecyclerView.ViewHolder card(RecyclerView list, int position) {
		// Scrolling followed by a forced measure and layout makes the holder for that position
		// exist now. findViewHolderForAdapterPosition returns null for positions that are not laid
		// out.
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(position);
	}

	static String photo(String name, int color) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".png");
		// A lossless PNG keeps the exact colour when decoded; adding the path to media lets the
		// album list it.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		OutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		media.paths.add(f.getAbsolutePath());
		return f.getAbsolutePath();
	}

	/** The system picker answers the editor's pick with this photo. */
	static void pick(Activity ed, String path) {
		ShadowActivity.IntentForResult p = forResult(ed);
		assertEquals(Intent.ACTION_PICK, p.intent.getAction());
		assertEquals(9162, p.requestCode);
		shadowOf(ed).receiveResult(p.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
	}

	static void dbg(View v, int n) throws Exception {
		shot(v).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/wt9-" + n + ".png"));
	}

	static Bitmap shot(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** Screen y of template y while scrolled to the end of a page {@code page} template pixels high. */
	static int y(View v, float s, float page, float templateY) {
		// E.g. height 1000, s 0.5, page 2950 and template y 2475 give 1000 - 475 × 0.5 = 762.
		return (int) (v.getHeight() - (page - templateY) * s);
	}

	/** Drags the page up along its left edge, where no element is, until its end shows. */
	static void scrollToEnd(View v) {
		// Five drags of almost the view's height each, along x 4 so no element is grabbed. Callers
		// then compute positions as if the page end is showing.
		drag(v, 4, v.getHeight() - 10, 4, 10);
		drag(v, 4, v.getHeight() - 10, 4, 10);
		drag(v, 4, v.getHeight() - 10, 4, 10);
		drag(v, 4, v.getHeight() - 10, 4, 10);
		drag(v, 4, v.getHeight() - 10, 4, 10);
	}

	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten moves 100 ms apart and the up at 1100 ms spread the gesture over 1.1 s of event
		// time.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up 50 ms apart at one point; idle then runs anything the touch posted to the
		// looper.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static MotionEvent two(long t, int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		p[1].id = 1;
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		c[0].x = x0;
		c[0].y = y0;
		c[1].x = x1;
		c[1].y = y1;
		// Both pointers share down time t, and the event time is t + 10. Ids 0 and 1 keep them
		// apart across events. Meta, button, device, edge, source and flags are 0, and the
		// precisions are 1.
		return MotionEvent.obtain(t, t + 10, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type, String text) {
		// When text is given, the match casts to TextView, so text search only suits TextView
		// types. The search is depth-first and returns the first hit.
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return (T) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void assertNear(int expected, int actual) {
		// Compares the blue, green and red bytes (shifts 0, 8 and 16) within 11 each, and alpha is
		// ignored. E.g. 0xfff4f4f4 against 0xfff0f5f4 passes with differences 0, 1 and 4.
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
					Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) < 12);
		}
	}

	static JSONObject call(String method, String path, String body, String token) throws Exception {
		// Talks to the server directly, outside the app, at the address in the hlg.server
		// property.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("hlg.server") + path).openConnection();
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("token", token);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		InputStream in = c.getInputStream();
		// The \A delimiter makes the whole body one token.
		JSONObject o = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		// Every call must answer code 0; the message shows the whole reply.
		assertEquals(o.toString(), 0, o.getInt("code"));
		return o;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls through the same helper StartTest uses.
		TestServer.waitFor(condition);
	}
}
