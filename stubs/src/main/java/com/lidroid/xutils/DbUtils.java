// Stand-in for xUtils 2's com.lidroid.xutils.DbUtils, written for this app (xUtils 2 is not served by a
// registry): stores entity objects in a real SQLite database (android.database.sqlite).
// - Table: @Table(name), else the class name with '.' replaced by '_'.
// - Primary key: the first @Id field, else the first field named id or _id, searched from the class up
//   its superclasses. An int/long (or Integer/Long) key is AUTOINCREMENT: it is left out of inserts and
//   the new row id is set back on the object.
// - Columns: the non-static, non-transient fields of simple types (primitives and their boxes, String,
//   Date, byte[]) of the class and its superclasses; fields of other types are not stored. Booleans are
//   stored as 1/0, dates as milliseconds.
// - find* return null when the table does not exist; save* create the table first. A NULL column
//   leaves the field as the entity's constructor set it.
// - Every value is a bind argument. With configAllowTransaction(true) each call runs in a transaction;
//   with configDebug(true) each statement is logged.
// - create() opens dir/name. When the file's version differs from the given one and is not 0, the
//   listener's onUpgrade runs, or without a listener every table is dropped; then the version is set.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {
	private static final String TAG = "DbUtils";

	private static final Map<String, DbUtils> daoMap = new HashMap<String, DbUtils>();
	private static final Map<Class<?>, TableInfo> tableMap = new HashMap<Class<?>, TableInfo>();

	private final SQLiteDatabase database;
	private final String key;
	private boolean allowTransaction = false;
	private boolean debug = false;

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private DbUtils(SQLiteDatabase database, String key) {
		this.database = database;
		this.key = key;
	}

	public static DbUtils create(Context context, String dbDir, String dbName, int dbVersion,
			DbUpgradeListener dbUpgradeListener) {
		File dbFile;
		if (TextUtils.isEmpty(dbDir)) {
			dbFile = context.getApplicationContext().getDatabasePath(dbName);
		} else {
			dbFile = new File(dbDir, dbName);
		}
		File dir = dbFile.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		// Instances are cached by the database file's absolute path, so the same file name in two
		// folders gives two instances; xUtils 2 keys its instance cache by the database name
		// alone.
		String key = dbFile.getAbsolutePath();
		DbUtils dao;
		synchronized (daoMap) {
			dao = daoMap.get(key);
			if (dao == null) {
				dao = new DbUtils(SQLiteDatabase.openOrCreateDatabase(dbFile, null), key);
				daoMap.put(key, dao);
			}
		}
		int oldVersion = dao.database.getVersion();
		if (oldVersion != dbVersion) {
			if (oldVersion != 0) {
				if (dbUpgradeListener != null) {
					dbUpgradeListener.onUpgrade(dao, oldVersion, dbVersion);
				} else {
					try {
						dao.dropDb();
					} catch (DbException e) {
						Log.e(TAG, "dropDb", e);
					}
				}
			}
			dao.database.setVersion(dbVersion);
		}
		return dao;
	}

	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	public DbUtils configDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public void close() {
		synchronized (daoMap) {
			if (daoMap.get(key) == this) {
				daoMap.remove(key);
				database.close();
			}
		}
	}

	// ---------------------------------------------------------------- save

	public void save(Object entity) throws DbException {
		beginTransaction();
		try {
			createTableIfNotExist(entity.getClass());
			insert(entity);
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	public void saveAll(List<?> entities) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		beginTransaction();
		try {
			for (Object entity : entities) {
				createTableIfNotExist(entity.getClass());
				insert(entity);
			}
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	public void saveOrUpdate(Object entity) throws DbException {
		beginTransaction();
		try {
			createTableIfNotExist(entity.getClass());
			TableInfo table = getTable(entity.getClass());
			if (table.autoIncrement) {
				if (table.getIdValue(entity) != null) {
					update(table, entity);
				} else {
					insert(entity);
				}
			} else {
				replace(table, entity);
			}
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	// ---------------------------------------------------------------- find

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		if (!tableIsExist(selector.getEntityType())) {
			return null;
		}
		return (List<T>) query(selector, "");
	}

	public <T> T findFirst(Class<T> entityType) throws DbException {
		return findFirst(Selector.from(entityType));
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		if (!tableIsExist(selector.getEntityType())) {
			return null;
		}
		List<Object> list = query(selector, " LIMIT 1");
		return list.isEmpty() ? null : (T) list.get(0);
	}

	// ---------------------------------------------------------------- delete

	public void delete(Object entity) throws DbException {
		if (!tableIsExist(entity.getClass())) {
			return;
		}
		TableInfo table = getTable(entity.getClass());
		Object idValue = table.getIdValue(entity);
		if (idValue == null) {
			throw new DbException("this entity[" + entity.getClass() + "]'s id value is null");
		}
		beginTransaction();
		try {
			execNonQuery("DELETE FROM " + quote(table.name) + " WHERE " + quote(table.idColumn) + " = ?",
					new Object[] { toDbValue(idValue) });
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		if (!tableIsExist(entityType)) {
			return;
		}
		TableInfo table = getTable(entityType);
		String sql = "DELETE FROM " + quote(table.name);
		Object[] args = new Object[0];
		if (whereBuilder != null && whereBuilder.toString().length() > 0) {
			sql += " WHERE " + whereBuilder.toString();
			args = whereBuilder.getBindArgs().toArray();
		}
		beginTransaction();
		try {
			execNonQuery(sql, args);
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		delete(entityType, null);
	}

	public void dropTable(Class<?> entityType) throws DbException {
		if (!tableIsExist(entityType)) {
			return;
		}
		execNonQuery("DROP TABLE " + quote(getTable(entityType).name), new Object[0]);
	}

	// ---------------------------------------------------------------- internals

	private void dropDb() throws DbException {
		List<String> names = new ArrayList<String>();
		Cursor cursor = rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
				+ " AND name <> 'sqlite_sequence' AND name <> 'android_metadata'", new Object[0]);
		try {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		for (String name : names) {
			execNonQuery("DROP TABLE " + quote(name), new Object[0]);
		}
	}

	private boolean tableIsExist(Class<?> entityType) throws DbException {
		Cursor cursor = rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
				new Object[] { getTable(entityType).name });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	private void createTableIfNotExist(Class<?> entityType) throws DbException {
		if (tableIsExist(entityType)) {
			return;
		}
		TableInfo table = getTable(entityType);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(quote(table.name)).append(" ( ").append(quote(table.idColumn));
		if (table.autoIncrement) {
			sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		} else {
			sql.append(' ').append(columnType(table.idField.getType())).append(" PRIMARY KEY");
		}
		for (Map.Entry<String, Field> column : table.columns.entrySet()) {
			sql.append(", ").append(quote(column.getKey())).append(' ')
					.append(columnType(column.getValue().getType()));
		}
		sql.append(" )");
		execNonQuery(sql.toString(), new Object[0]);
	}

	private void insert(Object entity) throws DbException {
		TableInfo table = getTable(entity.getClass());
		List<String> names = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		if (!table.autoIncrement) {
			names.add(table.idColumn);
			values.add(toDbValue(table.getIdValue(entity)));
		}
		addColumnValues(table, entity, names, values);
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(table.name));
		if (names.isEmpty()) {
			sql.append(" DEFAULT VALUES");
		} else {
			sql.append(" (");
			for (int i = 0; i < names.size(); i++) {
				sql.append(i == 0 ? "" : ", ").append(quote(names.get(i)));
			}
			sql.append(") VALUES (");
			for (int i = 0; i < names.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
			}
			sql.append(')');
		}
		long rowId;
		try {
			debugSql(sql.toString());
			SQLiteStatement statement = database.compileStatement(sql.toString());
			try {
				bindArgs(statement, values.toArray());
				rowId = statement.executeInsert();
			} finally {
				statement.close();
			}
		} catch (Throwable e) {
			throw new DbException(e);
		}
		if (rowId == -1) {
			throw new DbException("insert into " + table.name + " failed");
		}
		if (table.autoIncrement) {
			Class<?> idType = table.idField.getType();
			try {
				if (idType == int.class || idType == Integer.class) {
					table.idField.set(entity, (int) rowId);
				} else {
					table.idField.set(entity, rowId);
				}
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
		}
	}

	private void update(TableInfo table, Object entity) throws DbException {
		List<String> names = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		addColumnValues(table, entity, names, values);
		if (names.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(quote(table.name)).append(" SET ");
		for (int i = 0; i < names.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(quote(names.get(i))).append(" = ?");
		}
		sql.append(" WHERE ").append(quote(table.idColumn)).append(" = ?");
		values.add(toDbValue(table.getIdValue(entity)));
		execNonQuery(sql.toString(), values.toArray());
	}

	private void replace(TableInfo table, Object entity) throws DbException {
		List<String> names = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		names.add(table.idColumn);
		values.add(toDbValue(table.getIdValue(entity)));
		addColumnValues(table, entity, names, values);
		StringBuilder sql = new StringBuilder("REPLACE INTO ").append(quote(table.name)).append(" (");
		for (int i = 0; i < names.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(quote(names.get(i)));
		}
		sql.append(") VALUES (");
		for (int i = 0; i < names.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(')');
		execNonQuery(sql.toString(), values.toArray());
	}

	private static void addColumnValues(TableInfo table, Object entity, List<String> names, List<Object> values)
			throws DbException {
		for (Map.Entry<String, Field> column : table.columns.entrySet()) {
			try {
				names.add(column.getKey());
				values.add(toDbValue(column.getValue().get(entity)));
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
		}
	}

	private List<Object> query(Selector selector, String limit) throws DbException {
		Class<?> entityType = selector.getEntityType();
		TableInfo table = getTable(entityType);
		String sql = "SELECT * FROM " + quote(table.name) + selector.getClauses() + limit;
		List<Object> result = new ArrayList<Object>();
		Cursor cursor = rawQuery(sql, selector.getBindArgs().toArray());
		try {
			while (cursor.moveToNext()) {
				result.add(readEntity(table, entityType, cursor));
			}
		} catch (DbException e) {
			throw e;
		} catch (Throwable e) {
			throw new DbException(e);
		} finally {
			cursor.close();
		}
		return result;
	}

	private static Object readEntity(TableInfo table, Class<?> entityType, Cursor cursor) throws DbException {
		Object entity;
		try {
			Constructor<?> constructor = entityType.getDeclaredConstructor();
			constructor.setAccessible(true);
			entity = constructor.newInstance();
		} catch (Throwable e) {
			throw new DbException(e);
		}
		int count = cursor.getColumnCount();
		for (int i = 0; i < count; i++) {
			String name = cursor.getColumnName(i);
			Field field = name.equals(table.idColumn) ? table.idField : table.columns.get(name);
			if (field == null) {
				continue;
			}
			Object value = readColumn(cursor, i, field.getType());
			if (value != null) {
				try {
					field.set(entity, value);
				} catch (IllegalAccessException e) {
					throw new DbException(e);
				}
			}
		}
		return entity;
	}

	private static Object readColumn(Cursor cursor, int index, Class<?> type) {
		if (cursor.isNull(index)) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return cursor.getInt(index);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(index);
		} else if (type == short.class || type == Short.class) {
			return cursor.getShort(index);
		} else if (type == byte.class || type == Byte.class) {
			return (byte) cursor.getInt(index);
		} else if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(index) == 1;
		} else if (type == char.class || type == Character.class) {
			return (char) cursor.getInt(index);
		} else if (type == float.class || type == Float.class) {
			return cursor.getFloat(index);
		} else if (type == double.class || type == Double.class) {
			return cursor.getDouble(index);
		} else if (type == String.class) {
			return cursor.getString(index);
		} else if (type == byte[].class) {
			return cursor.getBlob(index);
		} else if (type == java.sql.Date.class) {
			return new java.sql.Date(cursor.getLong(index));
		} else if (type == Date.class) {
			return new Date(cursor.getLong(index));
		}
		return null;
	}

	private Cursor rawQuery(String sql, final Object[] args) throws DbException {
		debugSql(sql);
		try {
			return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
				@Override
				public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable,
						SQLiteQuery query) {
					bindArgs(query, args);
					return new SQLiteCursor(masterQuery, editTable, query);
				}
			}, sql, null, null);
		} catch (Throwable e) {
			throw new DbException(e);
		}
	}

	private void execNonQuery(String sql, Object[] args) throws DbException {
		debugSql(sql);
		try {
			database.execSQL(sql, args);
		} catch (Throwable e) {
			throw new DbException(e);
		}
	}

	private static void bindArgs(SQLiteProgram program, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			Object value = args[i];
			if (value == null) {
				program.bindNull(i + 1);
			} else if (value instanceof byte[]) {
				program.bindBlob(i + 1, (byte[]) value);
			} else if (value instanceof Double || value instanceof Float) {
				program.bindDouble(i + 1, ((Number) value).doubleValue());
			} else if (value instanceof Number) {
				program.bindLong(i + 1, ((Number) value).longValue());
			} else if (value instanceof Boolean) {
				program.bindLong(i + 1, ((Boolean) value) ? 1 : 0);
			} else {
				program.bindString(i + 1, value.toString());
			}
		}
	}

	private void debugSql(String sql) {
		if (debug) {
			Log.d(TAG, sql);
		}
	}

	private void beginTransaction() {
		if (allowTransaction) {
			database.beginTransaction();
		}
	}

	private void setTransactionSuccessful() {
		if (allowTransaction) {
			database.setTransactionSuccessful();
		}
	}

	private void endTransaction() {
		if (allowTransaction) {
			database.endTransaction();
		}
	}

	private static Object toDbValue(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Character) {
			return (int) (Character) value;
		}
		return value;
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	private static boolean isSupported(Class<?> type) {
		return (type.isPrimitive() && type != void.class) || type == Integer.class || type == Long.class
				|| type == Short.class || type == Byte.class || type == Boolean.class || type == Character.class
				|| type == Float.class || type == Double.class || type == String.class || type == byte[].class
				|| type == Date.class || type == java.sql.Date.class;
	}

	private static String columnType(Class<?> type) {
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		if (type == String.class) {
			return "TEXT";
		}
		if (type == byte[].class) {
			return "BLOB";
		}
		return "INTEGER";
	}

	private static TableInfo getTable(Class<?> entityType) {
		synchronized (tableMap) {
			TableInfo table = tableMap.get(entityType);
			if (table == null) {
				table = new TableInfo(entityType);
				tableMap.put(entityType, table);
			}
			return table;
		}
	}

	private static class TableInfo {
		final String name;
		final Field idField;
		final String idColumn;
		final boolean autoIncrement;
		final Map<String, Field> columns = new LinkedHashMap<String, Field>();

		TableInfo(Class<?> entityType) {
			Table table = entityType.getAnnotation(Table.class);
			name = table != null && !TextUtils.isEmpty(table.name()) ? table.name() : entityType.getName().replace('.', '_');
			idField = findIdField(entityType);
			if (idField == null) {
				throw new RuntimeException("field 'id' not found");
			}
			idField.setAccessible(true);
			idColumn = idField.getName();
			Class<?> idType = idField.getType();
			autoIncrement = idType == int.class || idType == Integer.class || idType == long.class
					|| idType == Long.class;
			for (Class<?> type = entityType; type != null && type != Object.class; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
							|| !isSupported(field.getType()) || field.getName().equals(idColumn)
							|| columns.containsKey(field.getName())) {
						continue;
					}
					field.setAccessible(true);
					columns.put(field.getName(), field);
				}
			}
		}

		private static Field findIdField(Class<?> entityType) {
			for (Class<?> type = entityType; type != null && type != Object.class; type = type.getSuperclass()) {
				Field[] fields = type.getDeclaredFields();
				for (Field field : fields) {
					if (field.getAnnotation(Id.class) != null) {
						return field;
					}
				}
				for (Field field : fields) {
					if ("id".equals(field.getName()) || "_id".equals(field.getName())) {
						return field;
					}
				}
			}
			return null;
		}

		/** The key's value, or null when it is unset: null, or 0 for an auto-increment key. */
		Object getIdValue(Object entity) throws DbException {
			Object value;
			try {
				value = idField.get(entity);
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
			if (autoIncrement && value != null && ((Number) value).longValue() == 0) {
				return null;
			}
			return value;
		}
	}
}
