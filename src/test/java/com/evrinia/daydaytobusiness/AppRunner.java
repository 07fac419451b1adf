/*
 * Starts the app's launcher activity under Robolectric and saves one screenshot for each of the
 * first three MainActivity tabs. The HTTP proxy system properties send java.net HTTP traffic to
 * the server named by the hlg.server property. The launcher activity is resolved from the package
 * manager and built. After a pause, the intent it started is used to build MainActivity. Each tab
 * is selected, given time to load, and its decor view is drawn into a bitmap and written as a PNG.
 * settle is the only place time passes: it alternates main-looper idling with real sleeps so
 * background requests can answer.
 */
package com.evrinia.daydaytobusiness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of README's run command (not part of the test suite): starts the launcher activity
 * against the running replacement server, goes on to MainActivity and writes target/tab-N.png per tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

	@Test
	public void run() throws Exception {
		// With no hlg.server property the host is localhost and the port 8090.
		URL server = new URL(System.getProperty("hlg.server", "http://localhost:8090"));
		// Pointing the proxy at the server sends requests for any host to it, so the app needs no
		// change to its own URLs.
		System.setProperty("http.proxyHost", server.getHost());
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The resolved class name is needed both on the intent and for Class.forName below.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// setup() runs the activity through create, start and resume before get() returns it.
		Activity splash = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		// Two seconds give the launcher activity time to answer its requests and start the next
		// screen.
		settle(2000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Tabs 0, 1 and 2 produce tab-0.png, tab-1.png and tab-2.png.
		for (int tab = 0; tab < 3; tab++) {
			main.onChangeTab(tab);
			settle(2000);
			View root = main.getWindow().getDecorView();
			// The decor view must already be laid out for its width and height to size the bitmap.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			// The path is relative to the working directory, so a target folder must exist there.
			FileOutputStream out = new FileOutputStream("target/tab-" + tab + ".png");
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}

	/** Lets the app's requests and image loads answer, running the main looper meanwhile. */
	private static void settle(long millis) throws InterruptedException {
		// The loop runs on wall-clock time. Each round advances the looper clock by 50 ms and then
		// sleeps 50 ms, so 2000 ms gives roughly 20 rounds.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}
}
