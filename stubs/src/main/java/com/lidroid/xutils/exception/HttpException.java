// Stand-in for xUtils 2's com.lidroid.xutils.exception.HttpException (xUtils 2 is not served by a
// registry): the failure handed to RequestCallBack.onFailure. exceptionCode is the HTTP status, or 0
// when the request failed before a status arrived.
package com.lidroid.xutils.exception;

public class HttpException extends BaseException {
	private static final long serialVersionUID = 1L;

	private int exceptionCode;

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Throwable throwable) {
		super(throwable);
	}

	public HttpException(int exceptionCode, String detailMessage) {
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
