/*
 * Wraps an OkHttp body stream so that closing it also closes the owning Response. The finally
 * block releases the response even when closing the body throws.
 */
package com.talreria.open.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

public final class ResponseBodyStream extends FilterInputStream {
    public final Response response;

    public ResponseBodyStream(InputStream in, Response resp) {
        super(in);
        this.response = resp;
    }

    @Override
    public final void close() throws IOException {
        try {
            super.close();
        } finally {
            response.close();
        }
    }
}
