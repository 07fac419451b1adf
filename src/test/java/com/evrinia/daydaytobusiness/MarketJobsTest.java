/*
 * Robolectric tests that drive the app's template market and the editor's paster, tag, text and
 * watermark stores against a live server whose base URL is read from the system property
 * hlg.server. Each test starts at the splash screen, walks through the main screen into a market
 * or the photo editor, clicks tiles, logs in through the phone login dialog and pays where asked.
 * It then checks what the store handed back, and what was cached, written to preferences or stored
 * on the server. Activities are built one at a time from the intent the previous one started, and
 * results are passed back by hand with receiveResult. The static login and cache state in
 * HlgApplication, PhoneClient and CacheData is shared across tests, so it is reset before each
 * one. Network replies are seen only when the main looper is idled, which waitFor and layout do.
 */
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
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.context.ChoiceRecTemplateActivity;
import com.evrinia.daydaytobusiness.context.ImageProceActivity;
import com.evrinia.daydaytobusiness.context.ImageZoomActivity;
import com.evrinia.daydaytobusiness.context.TemplateEditActivity;
import com.evrinia.daydaytobusiness.modle.PhotoItem;
import com.evrinia.daydaytobusiness.context.PasterStoreActivity;
import com.evrinia.daydaytobusiness.context.StickerChooseStyleActivity;
import com.evrinia.daydaytobusiness.context.StickerEditActivity;
import com.evrinia.daydaytobusiness.context.TagStoreActivity;
import com.evrinia.daydaytobusiness.context.TextStoreActivity;
import com.evrinia.daydaytobusiness.login.activity.PhoneLoginActivity;
import com.evrinia.daydaytobusiness.modle.TagResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataJsonStorage;
import com.evrinia.daydaytobusiness.view.NoScrollGridView;
import com.evrinia.daydaytobusiness.view.PayDialog;
import com.evrinia.daydaytobusiness.widget.banner.AutoScrollViewPager;
import com.evrinia.daydaytobusiness.widget.banner.CirclePageIndicator;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evrinia.daydaytobusiness.modle.PasterResource;
import com.evrinia.daydaytobusiness.server.Server;
import com.evrinia.daydaytobusiness.util.MD5Util;
import com.evrinia.daydaytobusiness.context.MoreMarketActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.login.activity.SplashActivity;
import com.evrinia.daydaytobusiness.modle.datamodle.DataTemDetailsResource;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode runs real pixel code, so photo() can fill and compress a bitmap into an
 * actual PNG file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketJobsTest {

	/**
	 * Runs before every test so that each one starts logged out, with empty bought lists and no
	 * cached template details. A login or purchase left over from one test would otherwise skip
	 * the login and pay dialogs in the next.
	 */
	@Before
	public void setUp() {
		TestServer.get();
		HlgApplication.mLoginInfo = null;
		PhoneClient.token = "";
		CacheData.mMarkBuyRecordList.clear();
		CacheData.mTemBuyRecordList.clear();
		CacheData.TemplateDetailsData.clear();
	}

	/** Lets this test's dialog animations and delayed work end within it. */
	@After
	public void tearDown() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Style cell 1 in colour 2 leaves one template and turns the filter label red. Style 2 in
	 * colour 4 leaves none and shows the empty view, whose clear button brings back all four tiles
	 * and a gray label. A pull-up at the end finds no second page.
	 */
	@Test
	public void marketFiltersByStyleAndColourClearsAndPages() throws Exception {
		final MoreMarketActivity market = market();
		final GridView grid = grid(market);
		// performClick returns true only when a click listener is set; the click shows the filter
		// dialog that filter() then reads as the latest dialog.
		assertTrue(market.findViewById(R.id.ll_filter).performClick());
		filter(1, 2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 1;
			}
		});
		assertEquals(market.getResources().getColor(R.color.red), ((TextView) market.findViewById(R.id.tv_tem_filter)).getCurrentTextColor());
		// nothing has style 2 in green: the empty view, whose button clears the filter
		assertTrue(market.findViewById(R.id.ll_filter).performClick());
		filter(2, 4);
		// The empty view is not inside the grid, so this climbs from the grid through its parents
		// until one holds ll_tem_empty in its subtree.
		View root = grid;
		while (root.findViewById(R.id.ll_tem_empty) == null) root = (View) root.getParent();
		final View empty = root.findViewById(R.id.ll_tem_empty);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return empty.getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(empty.findViewById(R.id.btn_tem_clear).performClick());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// isShown is checked as well, so the clear must also hide the empty view and show
				// the grid again.
				return grid.getAdapter().getCount() == 4 && grid.isShown();
			}
		});
		assertEquals(market.getResources().getColor(R.color.gray), ((TextView) market.findViewById(R.id.tv_tem_filter)).getCurrentTextColor());
		// pull-up asks for page 2: there is none
		grid.setSelection(3);
		layout(market);
		pull(find(market.getWindow().getDecorView(), PullToRefreshGridView.class), false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "已加载到底部".equals(toast());
			}
		});
		// Still four tiles: nothing was appended for the missing page.
		assertEquals(4, grid.getAdapter().getCount());
	}

	/** A free template picked opens the album; then the template editor asks the market for one and gets the pick back. */
	@Test
	public void marketReturnsPickedTemplateToTheEditor() throws Exception {
		MoreMarketActivity first = market();
		// The market's pager holds four pages.
		assertEquals(4, ((ViewPager) first.findViewById(R.id.mViewPager)).getAdapter().getCount());
		// the first tile (template 101, free): details downloaded and stored, then the album opens
		assertTrue(tileOf(grid(first), 0).findViewById(R.id.img_tem).performClick());
		Intent album = album(first);
		assertEquals(101, album.getIntExtra("material_id", 0));
		// The details must be both stored in the local database under material_id 101 and held in
		// memory, with two layout entries.
		assertNotNull(DBHelp.find(first, "material_id", "=", 101, DataTemDetailsResource.class));
		assertEquals(2, CacheData.TemplateDetailsData.get(101).data.content.layout.size());
		// the album hands the template and the chosen photo to the editor
		ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
		photos.add(new PhotoItem(Uri.fromFile(photo(first)).toString(), 0));
		// The album intent is reused, retargeted to the editor, so it keeps material_id and gains
		// the photo list as the album would add it.
		album.setClass(first, TemplateEditActivity.class).putParcelableArrayListExtra("select_phoneItems", photos);
		TemplateEditActivity edit = Robolectric.buildActivity(TemplateEditActivity.class, album).setup().visible().get();
		settled();
		assertTrue(edit.findViewById(R.id.market_more_tem).performClick());
		ShadowActivity.IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
		// The editor asks the market for templates with an image count of 1, matching the one
		// photo.
		assertEquals(1, asked.intent.getIntExtra(MoreMarketActivity.IMAGE_COUNT, 0));
		// turned while open: the market is built again with its pages
		final MoreMarketActivity market = Robolectric.buildActivity(MoreMarketActivity.class, asked.intent).setup().visible().recreate().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid(market) != null && grid(market).getAdapter().getCount() > 0;
			}
		});
		assertTrue(market.findViewById(R.id.ll_filter).performClick());
		filter(1, 2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid(market).getAdapter().getCount() == 1;
			}
		});
		assertTrue(tileOf(grid(market), 0).findViewById(R.id.img_tem).performClick());
		// Started for a result, the market does not open the album: picking a tile finishes it
		// with RESULT_OK and the template id.
		assertTrue(market.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(market).getResultCode());
		assertEquals(101, shadowOf(market).getResultIntent().getIntExtra("material_id", 0));
		// Separately built activities are not linked, so the result is delivered to the editor's
		// onActivityResult by hand.
		shadowOf(edit).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(market).getResultIntent());
		settled();
		assertFalse(edit.isFinishing());
	}

	@Test
	public void marketZoomUseNowBuysPaidTemplateAfterLogin() throws Exception {
		final MoreMarketActivity market = market();
		GridView grid = grid(market);
		// template 104: long, 30 credit; enlarged, then "use now"
		assertTrue(tileOf(grid, 3).findViewById(R.id.img_tem_enlarge).performClick());
		ShadowActivity.IntentForResult zoom = shadowOf(market).getNextStartedActivityForResult();
		// The zoom screen is built from the intent the market started; its use-now result is then
		// handed back to the market as the system would.
		ImageZoomActivity z = Robolectric.buildActivity(ImageZoomActivity.class, zoom.intent).setup().get();
		assertTrue(z.findViewById(R.id.btn_use_now).performClick());
		shadowOf(market).receiveResult(zoom.intent, shadowOf(z).getResultCode(), shadowOf(z).getResultIntent());
		// The market shows the login dialog here because setUp cleared the login info; the credit
		// returned is the balance before paying.
		int credit = login(market, newUser(true));
		Dialog pay = payDialog();
		assertTrue(pay.findViewById(R.id.ok).performClick());
		Intent album = album(market);
		assertEquals(104, album.getIntExtra("material_id", 0));
		assertEquals(credit - 30, HlgApplication.mLoginInfo.credit);
		// result is a text list of bought ids; a substring check is enough for 104.
		assertTrue(api("GET", "/material/buy?type=list", PhoneClient.token, null).getString("result").contains("104"));
		assertNotNull(CacheData.TemplateDetailsData.get(104));
	}

	@Test
	public void paidTemplateIsRefusedWhenCreditIsShort() throws Exception {
		// A user without the bound code has under 30 credit, so the pay dialog's confirm button is
		// disabled and cancel is the only way out.
		final MoreMarketActivity market = market();
		assertTrue(tileOf(grid(market), 3).findViewById(R.id.img_tem).performClick());
		int credit = login(market, newUser(false));
		assertTrue(credit < 30);
		Dialog pay = payDialog();
		assertFalse(pay.findViewById(R.id.ok).isEnabled());
		assertTrue(pay.findViewById(R.id.cancel).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes each intent it returns, so this loop checks every queued
		// start and finds none for the album.
		for (Intent i; (i = shadowOf(market).getNextStartedActivity()) != null;)
			assertFalse(AlbumActivity.class.getName().equals(i.getComponent().getClassName()));
		// The server records no purchase and the balance is unchanged.
		assertEquals("", api("GET", "/material/buy?type=list", PhoneClient.token, null).getString("result"));
		assertEquals(credit, api("GET", "/user/info", PhoneClient.token, null).getInt("credit"));
	}

	/** A user logged in before: the start reads the bought lists from the server; offline they are read back. */
	@Test
	public void boughtListsAtStartAreSavedReadBackAndGoStraightOn() throws Exception {
		String mobile = newUser(true);
		JSONObject info = api("POST", "/user/login", null, "{\"type\":0,\"mobile\":\"" + mobile + "\",\"password\":\"pass1234\"}");
		// The purchases are made straight on the server, so only the app's start-up can bring them
		// into the local lists.
		api("POST", "/material/buy", info.getString("token"), "{\"material_id\":104}");
		api("POST", "/mark/buy", info.getString("token"), "{\"mark_id\":4}");
		// The user info reply carries no token, so the login token is added to make the saved
		// login info usable at start-up.
		info = api("GET", "/user/info", info.getString("token"), null).put("token", info.getString("token"));
		android.content.Context app = RuntimeEnvironment.getApplication();
		PreferencesUtil.putString(app, "logininfo", info.toString());
		// main() runs the splash screen, which reads the saved login and asks the server for both
		// bought lists.
		main();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return CacheData.mTemBuyRecordList.contains(104) && CacheData.mMarkBuyRecordList.contains(4);
			}
		});
		// The lists are also saved to preferences as text, one id each here.
		assertEquals("104", PreferencesUtil.getString(app, "mTemBuyRecordList"));
		assertEquals("4", PreferencesUtil.getString(app, "mMarkBuyRecordList"));
		// the next start, offline: the lists come back from what was saved
		CacheData.mTemBuyRecordList.clear();
		CacheData.mMarkBuyRecordList.clear();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline for the next splash start.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Asserted right after setup, with no wait: offline, the lists are filled from preferences
		// during the splash start itself.
		assertEquals(Arrays.asList(104), CacheData.mTemBuyRecordList);
		assertEquals(Arrays.asList(4), CacheData.mMarkBuyRecordList);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// bought template 104 enlarged and used: no payment, its details are fetched, the album opens
		int credit = HlgApplication.mLoginInfo.credit;
		MoreMarketActivity market = market();
		assertTrue(tileOf(grid(market), 3).findViewById(R.id.img_tem_enlarge).performClick());
		ShadowActivity.IntentForResult zoom = shadowOf(market).getNextStartedActivityForResult();
		// Instead of building the zoom screen, its use-now result is fed in directly, with the
		// position of tile 3.
		shadowOf(market).receiveResult(zoom.intent, 1, new Intent().putExtra("position", 3));
		Intent album = album(market);
		assertEquals(104, album.getIntExtra("material_id", 0));
		// Building the album from the intent checks that it starts with the template id it was
		// given.
		Robolectric.buildActivity(AlbumActivity.class, album).setup();
		// The server balance is unchanged, so the bought template was not charged again.
		assertEquals(credit, api("GET", "/user/info", PhoneClient.token, null).getInt("credit"));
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
				// The adapter count includes header and footer rows, so three or more means at
				// least one group has arrived.
				return list.getAdapter().getCount() >= 3;
			}
		});
		// Each list row holds a grid of paster cells; rowOf maps a group index to the row view on
		// screen.
		GridView cells = (GridView) rowOf(list, 0).findViewById(R.id.gridView1);
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		// finished() waits for the store to close with RESULT_OK and passes its result on to the
		// editor.
		PasterResource res = (PasterResource) finished(store, proce).getSerializableExtra("paster_resource");
		assertEquals(21, res.mark_id);
		assertEquals(21, CacheData.localPasterResource.get(0).mark_id);
		// The downloaded image is stored under the image folder, named by the MD5 of its URL.
		assertTrue(new File(appConfigImage() + MD5Util.getMD5(res.getDetail())).isFile());
	}

	@Test
	public void paidPasterIsBoughtAfterLoginThenReturned() throws Exception {
		ImageProceActivity proce = editor();
		PasterStoreActivity store = tile(proce, 3, PasterStoreActivity.class);
		final View decor = store.getWindow().getDecorView();
		final ListView list = find(decor, ListView.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				layout(decor);
				return groups(list) == 2;
			}
		});
		GridView cells = (GridView) rowOf(list, 0).findViewById(R.id.gridView1);
		// The third cell of the first group is paster 23, which costs 6.
		cells.performItemClick(cells.getChildAt(2), 2, 0);
		int credit = login(store, newUser(true));
		assertTrue(payDialog().findViewById(R.id.ok).performClick());
		PasterResource res = (PasterResource) finished(store, proce).getSerializableExtra("paster_resource");
		assertEquals(23, res.mark_id);
		assertEquals(credit - 6, HlgApplication.mLoginInfo.credit);
		assertTrue(CacheData.mMarkBuyRecordList.contains(23));
		// Splitting on commas matches whole ids, so 23 is not found inside a longer id.
		assertTrue(Arrays.asList(api("GET", "/mark/buy?type=list", PhoneClient.token, null).getString("result").split(",")).contains("23"));
	}

	@Test
	public void tagStoreShowsBannerPagesGroupsAndReturnsTag() throws Exception {
		ImageProceActivity proce = editor();
		TagStoreActivity store = tile(proce, 0, TagStoreActivity.class);
		final View decor = store.getWindow().getDecorView();
		final ListView list = find(decor, ListView.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				layout(decor);
				// The first page brings four groups.
				return groups(list) == 4;
			}
		});
		// the banner: the recommended tags 1, 4 and 5
		assertEquals(3, find(decor, AutoScrollViewPager.class).getAdapter().getCount());
		// The banner must be laid out with a real height, well above its page indicator's.
		assertTrue(find(decor, AutoScrollViewPager.class).getHeight() > 5 * find(decor, CirclePageIndicator.class).getHeight());
		// pull-up brings page 2 (groups are paged 4 at a time)
		list.setSelection(list.getCount() - 1);
		layout(decor);
		pull(find(decor, PullToRefreshListView.class), false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				layout(decor);
				return groups(list) == 5;
			}
		});
		// pull-down reloads from page 1 and the banner
		list.setSelection(0);
		layout(decor);
		pull(find(decor, PullToRefreshListView.class), true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				layout(decor);
				return groups(list) == 4 && find(decor, AutoScrollViewPager.class).getAdapter().getCount() == 3;
			}
		});
		// Reselecting the top and laying out puts group 0's row on screen for rowOf.
		list.setSelection(0);
		layout(decor);
		GridView cells = (GridView) rowOf(list, 0).findViewById(R.id.gridView1);
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		TagResource tag = (TagResource) finished(store, proce).getSerializableExtra("tag_resource");
		assertEquals(1, tag.mark_id);
		assertEquals(1, CacheData.localTagResource.get(0).mark_id);
		for (String uri : new String[] { tag.effect, tag.image_left, tag.image_right_highlighted })
			assertTrue(new File(appConfigImage() + MD5Util.getMD5(uri)).isFile());
	}

	@Test
	public void tagPackageIsBoughtAfterLogin() throws Exception {
		ImageProceActivity proce = editor();
		final TagStoreActivity store = tile(proce, 0, TagStoreActivity.class);
		final View decor = store.getWindow().getDecorView();
		final ListView list = find(decor, ListView.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				layout(decor);
				return groups(list) == 4;
			}
		});
		// the second group is the package: its row, then the sale dialog's button
		assertTrue(rowOf(list, 1).findViewById(R.id.btnGet).performClick());
		Dialog sale = ShadowDialog.getLatestDialog();
		assertTrue(sale.findViewById(R.id.btnGet).performClick());
		// No pay dialog follows: once logged in, the package is bought and a success toast is
		// shown.
		int credit = login(store, newUser(true));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "获取成功".equals(toast());
			}
		});
		assertEquals(credit - 20, HlgApplication.mLoginInfo.credit);
		// One purchase of 20 adds all of the package's tags, 5, 6 and 7, and saves them to
		// preferences.
		assertTrue(CacheData.mMarkBuyRecordList.containsAll(Arrays.asList(5, 6, 7)));
		assertTrue(PreferencesUtil.getString(store, "mMarkBuyRecordList").contains("6"));
	}

	@Test
	public void textStoreReturnsTextStyle() throws Exception {
		ImageProceActivity proce = editor();
		TextStoreActivity store = tile(proce, 4, TextStoreActivity.class);
		final View decor = store.getWindow().getDecorView();
		final GridView grid = find(decor, GridView.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				layout(decor);
				return grid.getAdapter().getCount() == 3;
			}
		});
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		finished(store, proce);
		assertEquals(41, CacheData.localTextResource.get(0).mark_id);
		// The store's list is also kept in the local database under the id text_store.
		assertNotNull(DBHelp.find(store, "id", "=", "text_store", DataJsonStorage.class));
	}

	@Test
	public void watermarkStyleOpensEditorOrOwnPicture() throws Exception {
		ImageProceActivity proce = editor();
		StickerChooseStyleActivity choose = tile(proce, 1, StickerChooseStyleActivity.class);
		// The marking screen receives the background image's URI and hands the same value to the
		// style editor.
		String bgUri = choose.getIntent().getStringExtra("bgUri");
		assertNotNull(bgUri);
		NoScrollGridView grid = find(choose.getWindow().getDecorView(), NoScrollGridView.class);
		assertEquals(4, grid.getAdapter().getCount());
		// Cell 1 is a style; it opens the sticker editor for a result and keeps the chosen style,
		// 61, in a static field.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		ShadowActivity.IntentForResult edit = shadowOf(choose).getNextStartedActivityForResult();
		assertEquals(StickerEditActivity.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(bgUri, edit.intent.getStringExtra("bgUri"));
		assertEquals(61, StickerChooseStyleActivity.mStickerResourceV2.mark_id);
		// the editor's result goes straight back to the marking screen
		shadowOf(choose).receiveResult(edit.intent, Activity.RESULT_OK,
				new Intent().putExtra("imagePath", Uri.parse(bgUri).getPath()).putExtra("mark_id", 61));
		assertTrue(choose.isFinishing());
		assertEquals(61, shadowOf(choose).getResultIntent().getIntExtra("mark_id", 0));
		// a process whose list is empty reads the styles back from the stored copy, words ahead of the contacts
		int contacts = StickerChooseStyleActivity.mStickerResourceV2.content.contacts.size();
		// Static fields outlive the activity, so clearing the list stands for a new process that
		// has to read the styles back.
		StickerChooseStyleActivity.mStickerList.clear();
		choose = tile(proce, 1, StickerChooseStyleActivity.class);
		final NoScrollGridView cells = find(choose.getWindow().getDecorView(), NoScrollGridView.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cells.getAdapter().getCount() == 4;
			}
		});
		// The reloaded first style keeps as many contacts as the one first downloaded.
		assertEquals(contacts, StickerChooseStyleActivity.mStickerList.get(0).content.contacts.size());
		// cell 0: one's own picture, handed back with result code 10
		grid = cells;
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult pick = shadowOf(choose).getNextStartedActivityForResult();
		// Cell 0 asks a picker for one's own picture, with the same request code the editor uses
		// to pick a photo.
		assertEquals(9162, pick.requestCode);
		shadowOf(choose).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(bgUri)));
		// The chooser answers a picked picture with result code 10, not RESULT_OK.
		assertEquals(10, shadowOf(choose).getResultCode());
	}

	/** A new account made on the server (register by SMS code), given 50 credit by a code when rich; its mobile. */
	private static String newUser(boolean rich) throws Exception {
		// A random mobile is tried until the server reports it free. nextInt(89999999) gives 0 to
		// 89999998, so the suffix runs from 10000000 to 99999998 and always has eight digits, e.g.
		// 13610000000 at the lowest.
		String mobile;
		do {
			mobile = "136" + (10000000 + new Random().nextInt(89999999));
		} while (api("GET", "/user/register?mobile=" + mobile, null, null).getBoolean("result"));
		// The verify request has the server make an SMS code, which Server.smsCode reads back for
		// the registration.
		api("POST", "/user/v2/verify", null, "{\"mobile\":\"" + mobile + "\"}");
		JSONObject u = api("POST", "/user/register", null, "{\"type\":0,\"nick\":\"shop\",\"mobile\":\"" + mobile
				+ "\",\"verify\":\"" + Server.smsCode(mobile) + "\",\"password\":\"pass1234\"}");
		// The exchange code is bound with the new account's token; login() later logs in with the
		// same fixed password.
		if (rich) api("POST", "/exchange/code/bind", u.getString("token"), "{\"code\":\"HLG2016\"}");
		return mobile;
	}

	/** One call to the server, outside the app (test set-up); the reply's data object. */
	private static JSONObject api(String method, String path, String token, String body) throws Exception {
		// Proxy.NO_PROXY makes the connection go straight to the server and skip any system proxy
		// settings.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("hlg.server") + path).openConnection(Proxy.NO_PROXY);
		c.setRequestMethod(method);
		// Calls made before login pass a null token and send no token header.
		if (token != null) c.setRequestProperty("token", token);
		if (body != null) {
			// setDoOutput makes the connection send the request body; calls without a body send
			// none.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// The delimiter \A matches only at the very start of input, so next() returns the whole
		// reply as a single token.
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		JSONObject r = new JSONObject(in.next());
		in.close();
		// Any code other than 0 fails the test, with the server's msg as the message; a reply
		// without a data object throws.
		assertEquals(r.optString("msg"), 0, r.getInt("code"));
		return r.getJSONObject("data");
	}

	/** Logs in through the login dialog that the host shows (phone login); returns the credit. */
	private static int login(Activity host, String mobile) throws Exception {
		// The host must already be showing the login dialog; its phone option starts the phone
		// login screen for a result.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertTrue(d.findViewById(R.id.ll_login_phone).performClick());
		ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(4097, asked.requestCode);
		final PhoneLoginActivity login = Robolectric.buildActivity(PhoneLoginActivity.class, asked.intent).setup().get();
		((EditText) login.findViewById(R.id.et_login_phone)).setText(mobile);
		((EditText) login.findViewById(R.id.et_login_password)).setText("pass1234");
		assertTrue(login.findViewById(R.id.btn_login_phone).performClick());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// The credit is read before the result reaches the host, because the host may buy straight
		// away once it has the login, as the tag package does.
		int credit = HlgApplication.mLoginInfo.credit;
		shadowOf(host).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return credit;
	}

	/** Drags the pull-to-refresh view down (from the start) or up (from the end) and lets go. */
	private static void pull(View ptr, boolean down) {
		// One down event at the centre, twenty moves 40 pixels apart and 10 ms apart, then an up
		// event 800 pixels away. On a 1000-pixel-high view a pull-down goes from 500 to 1300.
		long t = android.os.SystemClock.uptimeMillis();
		float x = ptr.getWidth() / 2f, y = ptr.getHeight() / 2f;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + (down ? 40 : -40) * i, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + (down ? 800 : -800), 0));
	}

	/** Main, the marking tool, and a picked photo: the editor. */
	private static ImageProceActivity editor() throws Exception {
		// The marking tool on the main screen opens the editor, which at once asks a picker for a
		// photo.
		ImageProceActivity proce = next(main(), ImageProceActivity.class, R.id.tool_entry);
		ShadowActivity.IntentForResult pick = shadowOf(proce).getNextStartedActivityForResult();
		assertEquals(9162, pick.requestCode);
		// The file URI of the generated PNG is handed back as the picked photo.
		shadowOf(proce).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(proce))));
		layout(proce);
		return proce;
	}

	/** A photo on the device (a blue PNG). */
	private static File photo(Activity a) throws Exception {
		// Each call writes over the same photo.png in the activity's cache folder.
		File png = new File(a.getCacheDir(), "photo.png");
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless; the quality value of 100 has no effect on it.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return png;
	}

	/** Opens the tool title at the position and clicks its leading tile (the store entry). */
	private static <T extends Activity> T tile(ImageProceActivity proce, int title, Class<T> type) {
		AdapterView<?> titles = (AdapterView<?>) proce.findViewById(R.id.title_listview);
		// Clicking a title with a null view selects that tool group; the layout pass rebuilds the
		// tool list before its first item is clicked.
		titles.performItemClick(null, title, 0);
		layout(proce);
		AdapterView<?> tools = (AdapterView<?>) proce.findViewById(R.id.tool_list_view);
		tools.performItemClick(null, 0, 0);
		// start() fails unless the click started an activity of the expected type.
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
		// The caller's started-for-result intent is taken from its queue so the result is
		// delivered against it.
		ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(asked.intent, Activity.RESULT_OK, data);
		return data;
	}

	/**
	 * With headers or footers added, the adapter count includes them. Four groups with one header
	 * and one footer give 6 - 1 - 1 = 4.
	 */
	private static int groups(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * The adapter position of group i is i plus the header count; subtracting the first visible
	 * position gives the child index. With one header and the list at its top, group 1 is child 2.
	 */
	private static View rowOf(ListView list, int i) {
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/**
	 * forceLayout marks each view in the tree, so the next pass measures and lays out all of them,
	 * not only those already flagged.
	 */
	private static void force(View v) {
		v.forceLayout();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) force(((ViewGroup) v).getChildAt(i));
		}
	}

	/**
	 * The folder prefix where downloaded images are stored, each under the MD5 of its URL.
	 */
	private static String appConfigImage() {
		return HlgApplication.getApp().appConfig.PATH_IMAGE_DEFAULT;
	}

	private static void layout(Activity a) {
		layout(a.getWindow().getDecorView());
	}

	/** One layout pass of the whole window, as a frame would make. */
	private static void layout(View d) {
		// requestLayout on the root schedules the traversal, and idling the looper for 20 ms runs
		// it along with any work due in that time.
		force(d);
		d.requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	// ---------------------------------------------------------------- helpers

	private static MainActivity main() throws Exception {
		final android.content.Context app = RuntimeEnvironment.getApplication();
		// setup() creates, starts and resumes the splash screen, which then loads its data in the
		// background.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The splash screen is taken as done loading once it has saved the template data
				// under MoreTempData.
				return PreferencesUtil.getString(app, "MoreTempData") != null;
			}
		});
		// 1.5 seconds of looper time let the splash screen's delayed start of the main screen run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Clicks the view and starts the activity that the click asked for. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from, Class<T> type, int viewId) {
		// performClick is true only when a listener is set, so a view without one fails here.
		assertTrue(from.findViewById(viewId).performClick());
		return start(from, type);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T start(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(type.getName(), i.getComponent().getClassName());
		// visible() attaches the window so views get real sizes; the cast holds because the target
		// class was checked above.
		return (T) Robolectric.buildActivity(type, i).setup().visible().get();
	}

	/** Main, the template tool, "more templates": the market with its first tab loaded. */
	private static MoreMarketActivity market() throws Exception {
		// The template tool opens the template chooser, and its more button opens the market.
		ChoiceRecTemplateActivity choice = next(main(), ChoiceRecTemplateActivity.class, R.id.tool_3_entry);
		final MoreMarketActivity market = next(choice, MoreMarketActivity.class, R.id.more_tem);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Tests address tiles 0 to 3, so the market counts as ready only once its first
				// page shows all four.
				GridView grid = grid(market);
				return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 4;
			}
		});
		layout(market);
		return market;
	}

	private static GridView grid(MoreMarketActivity market) {
		// find() skips views that are not shown, so this is the grid of the pager page on screen,
		// or null before it appears.
		return find(market.getWindow().getDecorView(), GridView.class);
	}

	private static View tileOf(GridView grid, int i) {
		// Selecting the tile scrolls it into the grid's window; the layout pass creates its view.
		// With the first visible position at 2, tile 3 is child 1.
		grid.setSelection(i);
		layout(grid.getRootView());
		return grid.getChildAt(i - grid.getFirstVisiblePosition());
	}

	/** The filter dialog: picks the style and colour cells and confirms. */
	private static void filter(int style, int colour) {
		Dialog d = ShadowDialog.getLatestDialog();
		((AdapterView<?>) d.findViewById(R.id.gd_tem_style)).performItemClick(null, style, 0);
		((AdapterView<?>) d.findViewById(R.id.hlv_tem_color)).performItemClick(null, colour, 0);
		assertTrue(d.findViewById(R.id.btn_yes).performClick());
		// Confirming must close the dialog.
		assertFalse(d.isShowing());
	}

	/** The text of the latest toast (a plain one, or the app's own toast view). */
	private static String toast() {
		// Null until a toast has been shown; callers put the literal first, so a null result
		// compares false.
		if (ShadowToast.getLatestToast() == null) return null;
		View v = ShadowToast.getLatestToast().getView();
		while (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) v = ((ViewGroup) v).getChildAt(0);
		return v instanceof TextView ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** Waits for the loading dialog (the template editor's drawing thread) to close. */
	private static void settled() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// No dialog at all also counts as settled.
				return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	/** Waits for the pay dialog to show. */
	private static Dialog payDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// instanceof is false for null, so no dialog yet simply keeps waiting.
				return ShadowDialog.getLatestDialog() instanceof PayDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Waits for the market to open the album; its intent. */
	private static Intent album(final Activity market) throws Exception {
		// A one-element array lets the callback store the intent it finds.
		final Intent[] album = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll drains every started intent, keeping the last one aimed at the album
				// and dropping the rest.
				for (Intent i; (i = shadowOf(market).getNextStartedActivity()) != null;)
					if (AlbumActivity.class.getName().equals(i.getComponent().getClassName())) album[0] = i;
				return album[0] != null;
			}
		});
		return album[0];
	}

	/** The first view of the type in the tree (depth first). */
	@SuppressWarnings("unchecked")
	private static <V extends View> V find(View v, Class<V> type) {
		// Only shown views match; a hidden group's children are not shown either, so hidden
		// subtrees yield nothing, and null means no match.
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
				// Replies and delayed tasks posted to the main looper run only when it is idled,
				// so each poll advances its clock 20 ms before testing the condition.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				return c.call();
			}
		});
	}
}
