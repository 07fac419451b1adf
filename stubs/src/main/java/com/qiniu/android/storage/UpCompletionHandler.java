// Stand-in for the Qiniu SDK upload (com.qiniu.android.storage.UpCompletionHandler): the served
// SDK's default configuration sends uploads to fixed public addresses, so uploads go to the
// replacement server's form upload instead. Called on the main thread when an upload ends.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
	void complete(String key, ResponseInfo info, JSONObject response);
}
