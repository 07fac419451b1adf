package com.evrinia.daydaytobusiness;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrinia.daydaytobusiness.server.Server;

import java.util.concurrent.Callable;

/** Starts the replacement server once per JVM and points the app (and the JVM's HTTP proxy) at it. */
public final class TestServer {
	private static Server server;

	private TestServer() {
	}

	public static synchronized Server get() {
		if (server == null) {
			try {
				server = Server.start(0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// Set on every call: each Robolectric sandbox has its own server, the properties are JVM-wide.
		String port = String.valueOf(server.getPort());
		System.setProperty("hlg.server", "http://localhost:" + port);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", port);
		return server;
	}

	/** Runs the main looper until the condition holds (callbacks arrive from background threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}
}
