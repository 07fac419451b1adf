// Stand-in for xUtils 2's com.lidroid.xutils.http.ResponseInfo (xUtils 2 is not served by a
// registry): a finished response; callers read the body from `result`.
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {
	public final int statusCode;
	public final T result;

	public ResponseInfo(int statusCode, T result) {
		this.statusCode = statusCode;
		this.result = result;
	}
}
