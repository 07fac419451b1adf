// Stand-in for the Qiniu SDK upload (com.qiniu.android.http.ResponseInfo): the served SDK's default
// configuration sends uploads to fixed public addresses, so uploads go to the replacement server's
// form upload instead. This is the outcome of one upload as UpCompletionHandler receives it.
package com.qiniu.android.http;

public final class ResponseInfo {
	public static final int ZeroSizeFile = -6;
	public static final int InvalidFile = -3;
	public static final int NetworkError = -1;

	/** The HTTP status, or one of the negative codes above when no reply arrived. */
	public final int statusCode;
	/** Why the upload failed; null on success. */
	public final String error;

	public ResponseInfo(int statusCode, String error) {
		this.statusCode = statusCode;
		this.error = error;
	}

	public boolean isOK() {
		return statusCode == 200 && error == null;
	}

	@Override
	public String toString() {
		return "{ResponseInfo: status:" + statusCode + ", error:" + error + "}";
	}
}
