package com.talreria.network;

import android.net.VpnService;
import android.util.Log;

/**
 * vpk 接管层的 JNI 外观，native 实现在 libvpk_rust_client.so 中。
 */
public final class VpkCore {

    private static final String TAG = "VpkCore";

    public static final int TUN_HEALTH_NOT_RUNNING = -1;
    public static final int TUN_HEALTH_DEAD = -2;
    public static final int TUN_HEALTH_OK = 0;

    private static volatile boolean sLoaded = false;
    private static volatile String sLoadError = null;

    static {
        // A load failure is recorded rather than thrown. Any native method called while sLoaded is
        // false throws UnsatisfiedLinkError, so callers check isLoaded() first.
        try {
            System.loadLibrary("vpk_rust_client");
            sLoaded = true;
        } catch (Throwable t) {
            sLoadError = t.toString();
            Log.e(TAG, "loadLibrary vpk_rust_client failed", t);
        }
    }

    private VpkCore() {}

    /**
     * Volatile, so other threads see the result of the static initializer.
     */
    public static boolean isLoaded() { return sLoaded; }
    public static String getLoadError() { return sLoadError; }

    public static native int start(String dataDir, String resDir, int controlPort,
                                   int proxyPort, int socksControlPort);

    /**
     * @return 0 成功且已接管 TUN；非 0 为失败码
     */
    public static native int startTun(int tunFd, int mtu);

    /**
     * VpnThread.interrupt() calls this even when startTun never ran or failed.
     */
    public static native void stopTun();

    public static native boolean isTunModeEnabled();

    @Deprecated
    public static native int tunHealth();

    public static native int isReady();

    public static native void stop();

    public static native void onNetworkChange();

    /**
     * 将 UI 层 Server 的 IP 注入 Rust 侧。
     */
    public static native void setUiServerIps(int[] networkOrder);

    /**
     * 将系统 DNS 服务器注入 Rust 侧。
     */
    public static native void setSystemDnsServers(String csv);

    /**
     * 把 VpnService 实例传给 Rust 侧。
     */
    public static native void setVpnService(VpnService vpnService);

    /**
     * 从 Rust 侧取聚合后的代理 CIDR 列表。
     */
    public static native long[] getProxyCidrsAggregated();

    /**
     * 从 Rust 侧取 CN CIDR 列表。
     */
    public static native long[] getCnCidrs();

    public static native String getTunInterface();
}
