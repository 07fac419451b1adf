/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.Platform (not served by any registry), written
 * for this app. Signing in answers for one local account, with the profile fields that the
 * platform's user API returns; a share is recorded in SHARES and reported complete. Results go to
 * the listener later, on the main thread, so a listener set just after the call still gets them.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class Platform {

	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	public static final int SHARE_TEXT = 1;
	public static final int SHARE_IMAGE = 2;
	public static final int SHARE_WEBPAGE = 4;

	/** Every share made, in order: the ShareParams values plus "platform" = the platform NAME. */
	public static final List<HashMap<String, Object>> SHARES = Collections
			.synchronizedList(new ArrayList<HashMap<String, Object>>());

	private PlatformActionListener listener;
	private boolean authValid;

	public abstract String getName();

	/**
	 * The local account's profile as this platform's user API keys it. A test may change a value
	 * with the system property "sharesdk.<NAME>.<key>".
	 */
	protected HashMap<String, Object> localUser() {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", account("id", "10001"));
		res.put("nickname", account("nickname", "local_user"));
		return res;
	}

	protected String account(String key, String def) {
		return System.getProperty("sharesdk." + getName() + "." + key, def);
	}

	/** Where the local account's avatar is served: the app's server, under /sharesdk/<NAME>/. */
	protected String avatarUrl() {
		return account("avatar", System.getProperty("hlg.server", "http://localhost:8090") + "/sharesdk/"
				+ getName() + "/avatar.jpg");
	}

	/** The local account signs in the same way with or without the platform's client app. */
	public void SSOSetting(boolean disable) {
	}

	/** The platform's client app counts as installed. */
	public boolean isClientValid() {
		return true;
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	/** Signs the local account in and reports its profile with ACTION_USER_INFOR. */
	public void showUser(String account) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				authValid = true;
				PlatformActionListener l = listener;
				if (l != null) {
					l.onComplete(Platform.this, ACTION_USER_INFOR, localUser());
				}
			}
		});
	}

	public boolean isAuthValid() {
		return authValid;
	}

	public void removeAccount(boolean removeCookie) {
		authValid = false;
	}

	/** Records the share in SHARES and reports it complete with ACTION_SHARE. */
	public void share(ShareParams params) {
		HashMap<String, Object> record = params.toMap();
		record.put("platform", getName());
		SHARES.add(record);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				PlatformActionListener l = listener;
				if (l != null) {
					l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		});
	}

	/** What to share; each platform's ShareParams extends this one. */
	public static class ShareParams {
		private final HashMap<String, Object> values = new HashMap<String, Object>();

		public void setTitle(String title) {
			values.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			values.put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			values.put("text", text);
		}

		public void setImagePath(String imagePath) {
			values.put("imagePath", imagePath);
		}

		public void setImageUrl(String imageUrl) {
			values.put("imageUrl", imageUrl);
		}

		public void setUrl(String url) {
			values.put("url", url);
		}

		public void setSite(String site) {
			values.put("site", site);
		}

		public void setSiteUrl(String siteUrl) {
			values.put("siteUrl", siteUrl);
		}

		public void setShareType(int shareType) {
			values.put("shareType", shareType);
		}

		public HashMap<String, Object> toMap() {
			return new HashMap<String, Object>(values);
		}
	}
}
