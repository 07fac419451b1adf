/*
 * Drives a cold start under Robolectric. The splash screen must store start data from the test
 * server, then hand over to the main screen. On the main screen, each tab switch must leave
 * exactly one fragment visible. The test polls with TestServer.waitFor for the stored data, and it
 * moves the main looper's clock forward by hand before it looks for the activity the splash
 * started.
 */
package com.evrinia.daydaytobusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.evrinia.daydaytobusiness.context.StickerChooseStyleActivity;
import com.evrinia.daydaytobusiness.fragment.ImageProceFragment;
import com.evrinia.daydaytobusiness.fragment.PGCFragment;
import com.evrinia.daydaytobusiness.fragment.UserFragment;
import com.evrinia.daydaytobusiness.login.activity.SplashActivity;
import com.evrinia.daydaytobusiness.modle.datamodle.DataJsonStorage;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		// Only the side effect of getting the shared server matters here, since the returned
		// instance is dropped.
		TestServer.get();
	}

	@Test
	public void splashStoresStartDataAndOpensMainWithItsTabs() throws Exception {
		final android.content.Context app = RuntimeEnvironment.getApplication();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// waitFor keeps calling this until it returns true. All three checks must pass at once, so
		// any one still missing keeps the test waiting.
		TestServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DBHelp.find(app, "id", "=", "main_tool", DataJsonStorage.class) != null
						&& PreferencesUtil.getString(app, "MoreTempData") != null
						&& !StickerChooseStyleActivity.mStickerList.isEmpty();
			}
		});
		assertTrue(PreferencesUtil.getString(app, "MoreTempData").contains("func"));
		// Runs timed work on the main looper for 1.5 s of virtual time; the hand-over to
		// MainActivity has to happen within that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());

		// MainActivity is built from the very intent the splash sent, so any extras it carried
		// reach the new activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertShown(main, ImageProceFragment.class);
		// Each tab change is followed by idle so queued fragment transactions run before the
		// check.
		main.onChangeTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertShown(main, PGCFragment.class);
		main.onChangeTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertShown(main, UserFragment.class);
		main.onChangeTab(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertShown(main, ImageProceFragment.class);
	}

	/**
	 * Fails if no fragment or more than one has a shown view. Detached fragments and those without
	 * a view are skipped, so tabs that are kept but hidden do not count.
	 */
	private static void assertShown(MainActivity main, Class<?> type) {
		Fragment shown = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (!f.isDetached() && f.getView() != null && f.getView().isShown()) {
				assertTrue("two tabs shown", shown == null);
				shown = f;
			}
		}
		assertNotNull(shown);
		assertEquals(type, shown.getClass());
	}
}
