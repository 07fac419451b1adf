// Stand-in for xUtils 2's com.lidroid.xutils.exception.BaseException (xUtils 2 is not served by a
// registry): the common base of the library's checked exceptions.
package com.lidroid.xutils.exception;

public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public BaseException() {
		super();
	}

	public BaseException(String detailMessage) {
		super(detailMessage);
	}

	public BaseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BaseException(Throwable throwable) {
		super(throwable);
	}
}
