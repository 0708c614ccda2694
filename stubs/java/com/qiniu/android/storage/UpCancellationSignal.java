/*
 * Stand-in for the Qiniu Android SDK's com.qiniu.android.storage.UpCancellationSignal (the last
 * argument of UploadOptions; the app passes null). The stand-in UploadManager uploads to the stub
 * server instead of Qiniu's fixed hosts and does not use it.
 */
package com.qiniu.android.storage;

public interface UpCancellationSignal {
}
