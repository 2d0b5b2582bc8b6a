/*
 * Stand-in for the Aliyun OSS Android client's OSSProgressCallback (com.alibaba.sdk.android.oss,
 * not served): told the bytes sent so far while a request body is uploaded.
 */
package com.alibaba.sdk.android.oss.callback;

public interface OSSProgressCallback<T> {
    void onProgress(T request, long currentSize, long totalSize);
}
