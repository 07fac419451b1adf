// Stand-in for the Qiniu SDK upload (com.qiniu.android.storage.UploadOptions): the served SDK's
// default configuration sends uploads to fixed public addresses, so uploads go to the replacement
// server's form upload instead. The app passes null for it; it carries no options here.
package com.qiniu.android.storage;

public final class UploadOptions {
}
