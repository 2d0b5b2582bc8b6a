/*
 * Stand-in for the Aliyun OSS Android client's OSSCredentialProvider (com.alibaba.sdk.android.oss,
 * not served): the key pair requests are signed with.
 */
package com.alibaba.sdk.android.oss.common.auth;

public interface OSSCredentialProvider {
    String getAccessKeyId();

    String getAccessKeySecret();
}
