/*
 * Closes any number of Closeables in one call, so that one failing close never prevents the others
 * from closing.
 */
package com.talreria.open.util;

import java.io.Closeable;

public class CloseUtils {

    /** Closes each one that is not null, ignoring errors. */
    public static void close(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
