// Stand-in for xUtils 2's com.lidroid.xutils.db.sqlite.Selector, written for this app (xUtils 2 is not
// served by a registry): the entity class, WHERE expression (a WhereBuilder, values bound as
// arguments) and ORDER BY terms of a DbUtils query.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {
	private final Class<?> entityType;
	private final WhereBuilder whereBuilder = WhereBuilder.b();
	private final List<String> orderBy = new ArrayList<String>();

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		whereBuilder.and(columnName, op, value);
		return this;
	}

	public Selector and(String columnName, String op, Object value) {
		whereBuilder.and(columnName, op, value);
		return this;
	}

	public Selector and(WhereBuilder where) {
		whereBuilder.append("AND", where);
		return this;
	}

	public Selector orderBy(String columnName, boolean desc) {
		orderBy.add(columnName + (desc ? " DESC" : ""));
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** The clauses that follow "SELECT * FROM table": WHERE and ORDER BY, or "" if none. */
	public String getClauses() {
		StringBuilder result = new StringBuilder();
		if (whereBuilder.getWhereItemSize() > 0) {
			result.append(" WHERE ").append(whereBuilder.toString());
		}
		for (int i = 0; i < orderBy.size(); i++) {
			result.append(i == 0 ? " ORDER BY " : ", ").append(orderBy.get(i));
		}
		return result.toString();
	}

	public List<Object> getBindArgs() {
		return whereBuilder.getBindArgs();
	}
}
