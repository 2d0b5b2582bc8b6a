/*
 * Stand-in for the Aliyun OSS Android client's ClientException (com.alibaba.sdk.android.oss, not
 * served): the request did not reach the service or its answer could not be read.
 */
package com.alibaba.sdk.android.oss;

public class ClientException extends Exception {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
