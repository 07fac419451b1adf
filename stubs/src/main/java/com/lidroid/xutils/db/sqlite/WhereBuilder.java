// Stand-in for xUtils 2's com.lidroid.xutils.db.sqlite.WhereBuilder, written for this app (xUtils 2 is
// not served by a registry): builds an SQL WHERE expression. Values are kept as bind arguments, never
// written into the SQL. "==" is taken as "=" and "!=" as "<>"; a null value turns "=" into IS NULL
// and "<>" into IS NOT NULL. Booleans are bound as 1/0 and dates as milliseconds, as DbUtils stores
// them.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> bindArgs = new ArrayList<Object>();
	private int itemCount;

	private WhereBuilder() {
	}

	static WhereBuilder b() {
		return new WhereBuilder();
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		WhereBuilder result = new WhereBuilder();
		result.appendCondition(null, columnName, op, value);
		return result;
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		appendCondition(itemCount == 0 ? null : "AND", columnName, op, value);
		return this;
	}

	public WhereBuilder or(String columnName, String op, Object value) {
		appendCondition(itemCount == 0 ? null : "OR", columnName, op, value);
		return this;
	}

	/** Appends "conj (inner)", taking over the inner builder's bind arguments. */
	WhereBuilder append(String conj, WhereBuilder inner) {
		if (itemCount > 0) {
			sql.append(' ').append(conj).append(' ');
		}
		sql.append('(').append(inner.sql).append(')');
		bindArgs.addAll(inner.bindArgs);
		itemCount++;
		return this;
	}

	int getWhereItemSize() {
		return itemCount;
	}

	public List<Object> getBindArgs() {
		return bindArgs;
	}

	@Override
	public String toString() {
		return sql.toString();
	}

	private void appendCondition(String conj, String columnName, String op, Object value) {
		if (conj != null) {
			sql.append(' ').append(conj).append(' ');
		}
		sql.append(columnName);
		if ("!=".equals(op)) {
			op = "<>";
		} else if ("==".equals(op)) {
			op = "=";
		}
		if (value == null) {
			if ("=".equals(op)) {
				sql.append(" IS NULL");
			} else if ("<>".equals(op)) {
				sql.append(" IS NOT NULL");
			} else {
				sql.append(' ').append(op).append(" NULL");
			}
		} else {
			sql.append(' ').append(op).append(" ?");
			bindArgs.add(toBindValue(value));
		}
		itemCount++;
	}

	private static Object toBindValue(Object value) {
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
}
