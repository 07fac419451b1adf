/*
 * Keeps one shared xUtils DbUtils handle on a SQLite file in the app's database cache directory,
 * and saves or finds bitmaps on disk under the MD5 of their URI. initDatabase copies the bundled
 * database out of assets before first use; each query then goes through createDB, which opens the
 * static handle on first use and keeps it until closeDB clears it. Database errors are printed and
 * swallowed, so callers get null or no effect instead of an exception. TemplateResource lists are
 * flattened with Map2Str before saving and rebuilt with Str2Map after loading, so the matching
 * saveAll and findAll methods must be used together.
 */
package com.evrinia.daydaytobusiness;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.modle.TemplateResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataTemDetailsResource;
import com.evrinia.daydaytobusiness.util.ImageLoaderUtils;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.MD5Util;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class DBHelp {

	/**
	 * One file name serves as both the asset name under "data/" and the live database file name in
	 * the cache directory.
	 */
	private static final String DATABASE_NAME = "hlg_data.db";

	/**
	 * Null until the first createDB call and set back to null by closeDB, so the next call reopens
	 * it.
	 */
	private static DbUtils db = null;

	// Copies the bundled database from assets when it is missing or on first open
	public static void initDatabase(Context aContext) {
		InputStream inputStream;
		File databaseFile = null;
		OutputStream os = null;
		try {
			databaseFile = new File(HlgApplication.getApp().appConfig.PATH_DATABASE_CACHE,DATABASE_NAME);
			// The copy is skipped only when the file exists and the "isFirstOpen" flag is false;
			// the flag defaults to true, so while it is unset the bundled copy overwrites any
			// existing file.
			if (databaseFile.exists() && !PreferencesUtil.getBoolean(aContext, "isFirstOpen", true)) {
				return;
			}
			inputStream = aContext.getAssets().open("data/" + DATABASE_NAME);
			// FileOutputStream cannot create missing parent directories, so they are made first.
			databaseFile.getParentFile().mkdirs();
			os = new FileOutputStream(databaseFile);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				// A zero-length read is not taken as the end of the stream; a single-byte read
				// decides, and only a negative result stops the copy.
				if (length == 0) {
					int data = inputStream.read(); // 只当遇到资源读取结尾的时候终止.
					if (data < 0) {
						break;
					}
					os.write(data);
				} else {
					os.write(buffer, 0, length);
				}
			}
			os.close();
			// Cleared after a successful close so that the catch block neither closes it again nor
			// deletes the finished file.
			os = null;
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A failure after the output was opened leaves a partial file; deleting it makes the
			// exists check fail on the next launch, so the copy runs again.
			if (os != null) {
				try {
					os.close();
				} catch (IOException ignored) {
				}
				databaseFile.delete();
			}
		}
	}

	private static DbUtils createDB(Context context) {

		File dbFile = new File(HlgApplication.getApp().appConfig.PATH_DATABASE_CACHE, DATABASE_NAME);
		// Creates an empty file at the expected path when none exists; an IOException here is only
		// printed and opening continues.
		if (!dbFile.exists()) {
			try {
				String dbFileParent = dbFile.getParent();
				File parentFile = new File(dbFileParent);
				parentFile.mkdirs();
				dbFile.createNewFile();
				System.out.println();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Only the first call creates the handle, at schema version 1 with no upgrade listener;
		// later calls return the same handle whatever Context they pass.
		if (db == null) {
			db = DbUtils.create(context, HlgApplication.getApp().appConfig.PATH_DATABASE_CACHE, DATABASE_NAME, 1, null);
			db.configAllowTransaction(true);
			db.configDebug(true);
		}
		return db;
	}

	public static void closeDB() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> findAll(Context context, Class<T> clazz) {
		DbUtils dbUtil = createDB(context);

		List<T> list = null;
		try {
			list = dbUtil.findAll(clazz);
			if (list != null) {
				for (T t : list) {
					if (t instanceof TemplateResource) {
						((TemplateResource) t).Str2Map();
					} else {
						break;
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Runs the given Selector as is, with no TemplateResource conversion; null on DbException.
	 */
	public static <T> List<T> findAll(Context context, Selector selector) {
		DbUtils dbUtil = createDB(context);
		List<T> list = null;
		try {
			list = dbUtil.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}
	

	/**
	 * Same handle as createDB, but skips its file-exists check once the handle is open.
	 */
	public static DbUtils getInstance(Context context) {
		return db == null ? createDB(context) : db;
	}

	/**
	 * needs to be combined with findAll(Context context, Class<T> clazz)
	 * findAll(Context context, Class<T> clazz)方法请配合该方法使用
	 * @param context
	 * @param list
	 */
	public static <T> void saveAll(Context context, List<T> list) {
		DbUtils dbUtil = createDB(context);
		// Each TemplateResource is turned into its stored string form before saving; a null list
		// throws NullPointerException here, outside the try.
		for (T t : list) {
			if (t instanceof TemplateResource) {
				((TemplateResource) t).Map2Str();
			} else {
				break;
			}
		}
		try {
			dbUtil.saveAll(list);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public static <T> void save(Context context, T object) {
		DbUtils dbUtil = createDB(context);
		try {
			dbUtil.save(object);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public static void saveOrUpdate(Context context, Object object) {
		DbUtils dbUtil = createDB(context);
		try {
			dbUtil.saveOrUpdate(object);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the CacheData map first; on a miss it loads the row whose material_id equals id,
	 * parses its data_gson JSON and caches the result under the parsed material_id. For example,
	 * id 12 not yet cached but present in the table is parsed and stored, so the next call for 12
	 * skips the database. Returns null when neither has it.
	 */
	public static TemplateDetailsResource findTemplateDetailsResource(Context context, int id) {
		TemplateDetailsResource template = null;
		if (CacheData.TemplateDetailsData.containsKey(id)) {
			template = CacheData.TemplateDetailsData.get(id);
		} else {
			DataTemDetailsResource temp = DBHelp.find(context, "material_id", "=", id, DataTemDetailsResource.class);
			if (temp != null) {
				Gson g = new Gson();
				template = g.fromJson(temp.data_gson, TemplateDetailsResource.class);
				CacheData.TemplateDetailsData.put(template.data.material_id, template);
			}
		}
		return template;
	}

	@SuppressWarnings("unchecked")
	public static <T> T find(Context context, String columnName, String op, Object value, Class<T> clazz) {
		DbUtils dbUtil = createDB(context);
		T t = null;
		try {
			// Returns the first row where columnName op value holds, e.g. "material_id", "=", 12,
			// or null when none match or the query fails.
			t = (T) dbUtil.findFirst(Selector.from(clazz).where(columnName, op, value));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return t;
	}

	public static <T> T findFirst(Context context, Class<T> clazz) {
		DbUtils dbUtil = createDB(context);
		T t = null;
		try {
			t = dbUtil.findFirst(clazz);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return t;
	}

	/**
	 * Writes on a new thread to PATH_IMAGE_DEFAULT plus the MD5 of the URI, with no extension,
	 * which is the path findBitmapByUri checks second; PNG is lossless, so the quality of 100 has
	 * no effect. Failures are only printed, and there is no callback.
	 */
	public static void saveBitmap(final Context context, final DataImageResource imageResource) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String md5 = MD5Util.getMD5(imageResource.uri);
					String path = HlgApplication.getApp().appConfig.PATH_IMAGE_DEFAULT + md5;
					ImageUtils.saveToFile(path, imageResource.image, Bitmap.CompressFormat.PNG, 100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static void saveBitmap(final Context context, final String uri, final Bitmap bitmap) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String md5 = MD5Util.getMD5(uri);
					String path = HlgApplication.getApp().appConfig.PATH_IMAGE_DEFAULT + md5;
					ImageUtils.saveToFile(path, bitmap, Bitmap.CompressFormat.PNG, 100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	public static void saveBitmap(final Context context, final String uri, final Bitmap bitmap,
			final DataImageResource.onDataImageSaveListener listener) {
		// new Handler() binds to the calling thread's Looper, so this method must be called from a
		// thread that has one, such as the main thread; results are posted back to it.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String md5 = MD5Util.getMD5(uri);
					String path = HlgApplication.getApp().appConfig.PATH_IMAGE_DEFAULT + md5;
					final File file = ImageUtils.saveToFile(path, bitmap, Bitmap.CompressFormat.PNG, 100);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								// Success is judged by whether the returned file exists; a missing
								// file reports failure just as an exception does.
								if (file.exists()) {
									listener.onSaveSuccess(file);
								} else {
									listener.onSaveFailure();
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onSaveFailure();
							}
						}
					});
				}
			}
		}).start();

	}

	public static void saveBitmap(final Context context, final DataImageResource imageResource,
			final DataImageResource.onDataImageSaveListener listener) {
		// Same as the URI overload but takes the URI and bitmap from imageResource; it also needs
		// a Looper on the calling thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String md5 = MD5Util.getMD5(imageResource.uri);
					String path = HlgApplication.getApp().appConfig.PATH_IMAGE_DEFAULT + md5;
					final File file = ImageUtils.saveToFile(path, imageResource.image, Bitmap.CompressFormat.PNG, 100);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								if (file.exists()) {
									listener.onSaveSuccess(file);
								} else {
									listener.onSaveFailure();
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onSaveFailure();
							}
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Wraps a found bitmap in a new DataImageResource with only image set; returns null when no
	 * bitmap is found or the lookup throws.
	 */
	public static DataImageResource findImageResource(Context context, String uri) {
		DataImageResource temp = null;
		try {
			Bitmap bit = findBitmapByUri(uri);
			if (bit != null) {
				temp = new DataImageResource();
				temp.image = bit;
			}
			return temp;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Tries three places in order and returns the first bitmap found: the bundled asset
	 * "image/<md5>", the file saveBitmap writes at PATH_IMAGE_DEFAULT plus the MD5, and finally
	 * the URI itself as a local path.
	 */
	public static Bitmap findBitmapByUri(String uri) {
		String md5 = MD5Util.getMD5(uri);
		Bitmap bit = null;
		bit = ImageLoaderUtils.displayAssetsImage("image/" + md5);
		if (bit == null) {
			bit = ImageLoaderUtils.displayLocalImage(HlgApplication.getApp().appConfig.PATH_IMAGE_DEFAULT + md5);
		}
		if (bit == null) {
			bit = ImageLoaderUtils.displayLocalImage(uri);
		}
		return bit;
	}

	public static void deleteAll(Context context, Class<?> clazz) {
		DbUtils dbUtil = createDB(context);
		try {
			dbUtil.deleteAll(clazz);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public static void delete(Context context, Object entity) {
		DbUtils dbUtil = createDB(context);
		try {
			dbUtil.delete(entity);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes only the rows of clazz that match whereBuilder; errors are printed and ignored.
	 */
	public static void delete(Context context, Class<?> clazz, WhereBuilder whereBuilder) {
		DbUtils dbUtil = createDB(context);
		try {
			dbUtil.delete(clazz, whereBuilder);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public static void dropTable(Context context, Class<?> clazz) {
		DbUtils dbUtil = createDB(context);
		try {
			dbUtil.dropTable(clazz);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
