/*
 * Stand-in for the Aliyun OSS Android client's ClientConfiguration (com.alibaba.sdk.android.oss,
 * not served): the timeouts and the retry count the app sets.
 */
package com.alibaba.sdk.android.oss;

public class ClientConfiguration {
    int connectionTimeout = 60_000;
    int socketTimeout = 60_000;
    int maxErrorRetry = 2;

    public void setConnectionTimeout(int millis) {
        connectionTimeout = millis;
    }

    public void setSocketTimeout(int millis) {
        socketTimeout = millis;
    }

    public void setMaxErrorRetry(int retries) {
        maxErrorRetry = retries;
    }
}
