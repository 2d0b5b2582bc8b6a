/*
 * Each acquire call allocates a new 65,536-byte heap ByteBuffer; none are reused.
 */
package com.talreria.open.util;

import java.nio.ByteBuffer;

public class ByteBufferPool {
    private static final int BUFFER_SIZE = 65536;

    public static ByteBuffer acquire() {
        return ByteBuffer.allocate(BUFFER_SIZE);
    }
}
