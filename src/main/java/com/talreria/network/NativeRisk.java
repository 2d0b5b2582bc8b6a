/*
 * Loads the network-core library at class init without throwing and exposes two native checks;
 * callers should test loaded first, since calling them unloaded fails.
 */
package com.talreria.network;

/**
 * Sesame 原生风险检测桥，JNI 实现在 libnetwork-core.so 中。
 *
 * <p>库加载失败时不会抛出，{@link #loaded} 为 false。
 */
public final class NativeRisk {

    public static final boolean loaded;
    static {
        boolean ok;
        try {
            System.loadLibrary("network-core");
            ok = true;
        } catch (Throwable t) { ok = false; }
        loaded = ok;
    }

    public static native int nativeDetect();

    public static native int nativeCheckSig(byte[] expectedCertSha256);
}
