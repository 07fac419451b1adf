/*
 * Downloads an APK from the given URL on a pooled background thread into a cache folder and shows
 * its progress in a custom notification. When the download completes, it launches the system
 * installer only if the file has this app's package name and the same signatures as the installed
 * app. The download thread reaches the rest only through handler messages, so the notification,
 * toast and install work runs on the thread that built the object. Each instance runs one
 * download: after completion or error the executor is shut down and set to null.
 */
package com.evrinia.daydaytobusiness.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateManager {
	private Activity mActivity;
	private ExecutorService mExecutorService;
	private static final int DOWNLOAD_BEGIN = 0;
	private static final int DOWNLOADING_PROCESS = 1;
	private static final int DOWNLOAD_COMPLETE = 2;
	private static final int DOWNLOAD_ERROR = 3;

	/**
	 * progress is written by the download thread and read by updateNotify; lastProgress is the
	 * value last sent to the notification.
	 */
	private int progress = 0;
	private NotificationManager mNotificationManager;
	private int lastProgress;
	private String mApkUrl;
	private Notification mNotification;
	private static final int NOTIFY_ID = 100000;
	/**
	 * Static and shared by all instances: Loading while a download runs, 0 after it completes or
	 * fails.
	 */
	public static int status;
	public static int Loading = 10;
	String apkPath = "";

	public UpdateManager(Activity activity, String apkUrl) {
		this.mActivity = activity;
		this.mApkUrl = apkUrl;
		mExecutorService = Executors.newCachedThreadPool();
		apkPath = Util.getSDCacheDir(mActivity, "hlg_download/imageCache/");
	}

	private void updateNotify() {
		// contentView is the custom layout attached in createNotify, so createNotify must run
		// first, as startUpdate ensures.
		RemoteViews views = mNotification.contentView;
		views.setTextViewText(R.id.umeng_common_progress_text, progress + "%");
		views.setProgressBar(R.id.umeng_common_progress_bar, 100, progress,
				false);
		mNotificationManager.notify(NOTIFY_ID, mNotification);
	}

	/**
	 * Created without a Looper, so it is bound to the thread that constructs this object.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_BEGIN:

				break;
			case DOWNLOADING_PROCESS:
				updateNotify();
				break;
			case DOWNLOAD_COMPLETE:
				shutDownExecutor();
				mNotificationManager.cancel(NOTIFY_ID);
				status = 0;
				installApk();
				break;
			case DOWNLOAD_ERROR:
				status = 0;
				shutDownExecutor();
				mExecutorService = null;
				mNotificationManager.cancel(NOTIFY_ID);
				Toast.makeText(mActivity, "更新应用下载失败", Toast.LENGTH_SHORT)
						.show();
				break;

			default:
				break;
			}
		};
	};

	private void installApk() {
		File apkfile = getOutputFile();
		if (!apkfile.exists()) {
			return;
		}
		// The file is deleted and reported as failed when the archive has no signatures, names
		// another package, or its signature array differs from the installed one.
		if (!isSignedLikeInstalledApp(apkfile)) {
			apkfile.delete();
			Toast.makeText(mActivity, "更新应用下载失败", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mActivity.startActivity(i);
	}

	private boolean isSignedLikeInstalledApp(File apkFile) {
		try {
			PackageManager pm = mActivity.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(
					mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element, so their count and
			// order must match.
			return mActivity.getPackageName().equals(archive.packageName)
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Both download and installApk use this path: the cache folder plus the app name and ".apk".
	 */
	private File getOutputFile() {
		return new File(apkPath, mActivity.getResources().getString(
				R.string.app_name) + ".apk");
	}

	public void startUpdate() {
		createNotify();
		status = Loading;
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				download(mApkUrl, getOutputFile());
			}
		});
	}

	private void download(String apkUrl, File outputFile) {
		InputStream stream = null;
		OutputStream out = null;
		try {
			URL url = new URL(apkUrl);

			// 连接服务器
			URLConnection cn = url.openConnection();
			cn.connect();
			stream = cn.getInputStream();
			// The content length is -1 when the server sends none; progress then stays 0 and the
			// notification does not move.
			int totalSize = cn.getContentLength();

			// 读取文件并写入File (its folder, the image cache, is gone after a cache clear)
			outputFile.getParentFile().mkdirs();
			out = new FileOutputStream(outputFile);

			int totalReadSize = 0;
			int length = 0;
			// Spins until the stream reports bytes ready, and sizes the read buffer by that first
			// count.
			while (length == 0) {
				length = stream.available();
			}
			byte[] buf = new byte[length];
			int numread;
			while ((numread = stream.read(buf)) > 0) {
				out.write(buf, 0, numread);
				totalReadSize += numread;

				float fprogress = totalSize > 0 ? (((float) totalReadSize) / totalSize) * 100 : 0;
				progress = (int) (fprogress);
				// 下载进度增加超过1才刷新通知
				if (progress - lastProgress > 1) {
					lastProgress = progress;
					handler.sendEmptyMessage(DOWNLOADING_PROCESS);
				}

			}
			handler.sendEmptyMessage(DOWNLOAD_COMPLETE);

			out.close();
			stream.close();
		} catch (Exception e) {
			// Any exception, from a malformed URL to a write failure, ends in DOWNLOAD_ERROR; the
			// finally block closes whichever streams were opened.
			handler.sendEmptyMessage(DOWNLOAD_ERROR);
			e.printStackTrace();
		} finally {
			IOUtil.closeStream(out);
			IOUtil.closeStream(stream);
		}
	}

	/**
	 * 释放线程池
	 */
	public void shutDownExecutor() {
		// shutdown lets an already running download finish while refusing new tasks.
		if (!mExecutorService.isShutdown()) {
			mExecutorService.shutdown();
		}
		mExecutorService = null;
	}

	private void createNotify() {
		mNotificationManager = (NotificationManager) mActivity
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.icon = android.R.drawable.stat_sys_download;
		mNotification.defaults = Notification.DEFAULT_LIGHTS;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.when = System.currentTimeMillis();
		mNotification.tickerText = "正在更新中....";
		// 通知栏自定义布局，显示下载进度
		RemoteViews views = new RemoteViews(mActivity.getPackageName(),
				R.layout.apk_download_notification);
		views.setImageViewResource(R.id.umeng_common_appIcon,
				android.R.drawable.stat_sys_download);
		String label = "正在下载应用";
		String baseLabel = mActivity.getResources().getString(
				R.string.app_name);
		views.setTextViewText(R.id.umeng_common_title, baseLabel);
		views.setTextViewText(R.id.umeng_common_progress_text, progress + "%");
		views.setProgressBar(R.id.umeng_common_progress_bar, 100, progress,
				false);
		// Any NullPointerException while building the default content is printed and skipped, so
		// the custom view below is still attached.
		try {
			PendingIntent pendingIntent = PendingIntent.getActivity(mActivity,
					0, null, Intent.FLAG_ACTIVITY_NEW_TASK);
			mNotification.setLatestEventInfo(mActivity, baseLabel, label,
					pendingIntent);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Assigned after setLatestEventInfo, so this layout is what the notification shows.
		mNotification.contentView = views;
		mNotificationManager.notify(NOTIFY_ID, mNotification);
	}
}
