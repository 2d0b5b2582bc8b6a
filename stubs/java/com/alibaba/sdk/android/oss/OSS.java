/*
 * Stand-in for the Aliyun OSS Android client (com.alibaba.sdk.android.oss, not served by Maven
 * Central): the client interface, with the one call the app makes (a synchronous object PUT).
 */
package com.alibaba.sdk.android.oss;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

public interface OSS {
    PutObjectResult putObject(PutObjectRequest request) throws ClientException, ServiceException;
}
