// Stand-in for xUtils 2's com.lidroid.xutils.exception.DbException, written for this app (xUtils 2 is
// not served by a registry): thrown by DbUtils when an SQL statement or an entity mapping fails.
package com.lidroid.xutils.exception;

public class DbException extends BaseException {
	private static final long serialVersionUID = 1L;

	public DbException(String detailMessage) {
		super(detailMessage);
	}

	public DbException(Throwable throwable) {
		super(throwable);
	}
}
