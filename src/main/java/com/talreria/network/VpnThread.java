/*
 * Runs one VPN session on its own thread. It builds a TUN interface from a VpnConfig through
 * VpnService.Builder, retrying establish up to three times. It then detaches the file descriptor
 * and hands it, with the MTU, to VpkCore.startTun, and waits on an idle lock until interrupt().
 * interrupt() is the shutdown path: it sets mClosed, wakes the wait, and under the object lock
 * stops the native TUN and closes any descriptor still held, at most once. The static VpnService
 * and MTU are shared with static protect() and getMtu() callers.
 */
package com.talreria.network;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import com.talreria.network.protocol.ip.IpAddress;
import com.talreria.open.service.LocalVPNService;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Set;

import unnamed.MainApplication;
import unnamed.VpnBuilderApi29;
import unnamed.VpnEventHandler;

/**
 * vpk-tun 版本的 VpnThread。
 *
 * <p>本类只做三件事：
 *
 * <ol>
 *   <li>{@link VpnService.Builder} 建 TUN；</li>
 *   <li>把 TUN fd 交给 {@code VpkCore.startTun(int fd, int mtu)}，数据面在进程内由 Rust 侧处理；</li>
 *   <li>常驻等中断，直到 interrupt() 被调用。</li>
 * </ol>
 */
public class VpnThread extends Thread {

    public static final String TAG = "VpnThread";

    // ───────────────────────────────────────── 数据面 ────────────────────────────────────────
    private final VpnConfig mVpnConfig;
    /**
     * Shared by all instances. The most recently constructed thread sets it, and only that
     * thread's interrupt() clears it, after which every protect() call does nothing.
     */
    private static VpnService sVpnService = null;
    /**
     * Records which instance last set sVpnService, so that an older thread's interrupt() cannot
     * clear the service a newer thread installed.
     */
    private static VpnThread sVpnServiceOwner = null;
    /**
     * Static and overwritten by each constructor (for getMtu()). It is 2500 only until the first
     * VpnThread is built; the TUN itself takes this thread's mVpnConfig.mtu.
     */
    private static int sMtu = 2500;

    // ───────────────────────────────────────── 上报层 ────────────────────────────────────────
    private final EventLogger mEventLogger;
    private final Reporter mReporter;

    /**
     * Both interfaces are empty markers; report() and log() cast them to VpnEventHandler, so
     * callers must pass that type.
     */
    public interface EventLogger {}

    public interface Reporter {}

    // 上报的事件名
    public static final String EVT_TUN_UP = "TUN_UP";
    /**
     * Event names passed to the reporter: TUN_UP on success, TUN_START_FAIL when startTun throws
     * or returns non-zero, VPN_ESTABLISH_FAIL when every establish attempt fails.
     */
    public static final String EVT_TUN_START_FAIL = "TUN_START_FAIL";
    public static final String EVT_VPN_ESTABLISH_FAIL = "VPN_ESTABLISH_FAIL";

    // ───────────────────────────────────────── TUN 接管 ──────────────────────────────────────
    // mDescriptor 的移交与清理都在 this 锁内完成。
    private ParcelFileDescriptor mDescriptor;
    /**
     * Volatile because interrupt() sets it from another thread while the retry loop and idle wait
     * read it without a common lock.
     */
    private volatile boolean mClosed = false;
    /**
     * Guarded by this; ensures the stopTun and close sequence in interrupt() runs once even if
     * interrupt() is called repeatedly.
     */
    private boolean mCleanedUp = false;
    private final Object mIdleLock = new Object();
    /**
     * With 3 attempts and linear backoff, the thread sleeps 500 ms after the first failure and
     * 1000 ms after the second, and does not sleep after the last.
     */
    private static final int ESTABLISH_MAX_ATTEMPTS = 3;
    // 退避起点 500ms，按尝试次数线性递增。
    private static final long ESTABLISH_BACKOFF_MS = 500L;

    // ────────────────────────────────────────────── 构造 ─────────────────────────────────────
    public VpnThread(VpnService vpnService, VpnConfig config) {
        this(vpnService, config, null, null);
    }

    public VpnThread(VpnService vpnService,
                     VpnConfig config,
                     EventLogger eventLogger) {
        this(vpnService, config, eventLogger, null);
    }

    public VpnThread(VpnService vpnService,
                     VpnConfig config,
                     EventLogger eventLogger,
                     Reporter reporter) {
        // Each construction overwrites the shared statics, so protect() and getMtu() follow the
        // newest thread even before the old one is interrupted.
        sVpnService = vpnService;
        sVpnServiceOwner = this;
        mVpnConfig = config;
        // MTU 从配置取出存到 static，供 getMtu() 使用
        sMtu = config.mtu;
        mEventLogger = eventLogger;
        mReporter = reporter;
        setName("VpnThread");
    }

    // ────────────────────────────────────────── protect 工具 ────────────────────────────────
    // 让指定 socket 绕过 VPN 路由，避免路由回环。
    public static void protect(Socket socket) {
        VpnService service = sVpnService;
        // The static is read once into a local, so a concurrent clear in interrupt() cannot turn
        // the check-then-call into a null dereference.
        if (service != null) service.protect(socket);
    }

    public static void protect(DatagramSocket socket) {
        VpnService service = sVpnService;
        if (service != null) service.protect(socket);
    }

    public static void protect(int socket) {
        VpnService service = sVpnService;
        if (service != null) service.protect(socket);
    }

    /**
     * 对外报告的 MTU，在 TUN MTU 基础上预留 100 字节。
     */
    public static int getMtu() {
        // Example: a config MTU of 1500 reports 1400; before any thread is built it reports 2400.
        return sMtu - 100;
    }

    // ────────────────────────────────────────────── run ──────────────────────────────────────
    @Override
    public void run() {
        // This thread has no Runnable target, so Thread.run does nothing here.
        super.run();
        log("INFO", "VpnThread started, pid=" + Process.myPid() + ", threadId=" + this.getId() + ", " + buildConfigSummary(), null);
        try {
            establishVPN();
        } catch (Throwable throwable) {
            log("ERROR", "VpnThread establishVPN failed", throwable);
            // Rethrows unchecked throwables unchanged and wraps anything else, so the thread ends
            // with the original failure after it is logged.
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            } else if (throwable instanceof Error) {
                throw (Error) throwable;
            } else {
                throw new RuntimeException(throwable);
            }
        } finally {
            log("INFO", "VpnThread stopped, pid=" + Process.myPid() + ", threadId=" + this.getId(), null);
        }
    }

    /**
     * 供 run() 开头的 "VpnThread started" 日志使用：只列路由/DNS/MTU 三项。
     */
    private String buildConfigSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("routesV4=").append(mVpnConfig.routes != null ? mVpnConfig.routes.size() : 0);
        sb.append(", routesV6=").append(mVpnConfig.routesV6 != null ? mVpnConfig.routesV6.size() : 0);
        sb.append(", dnsServers=").append(mVpnConfig.dnsServers);
        sb.append(", mtu=").append(mVpnConfig.mtu);
        sb.append(", dataPlane=vpk-tun(in-process)");
        return sb.toString();
    }

    @Override
    public void interrupt() {
        // mClosed is set before waking anything, so the retry loop and the idle wait see the flag
        // as soon as super.interrupt() or notifyAll() wakes them.
        mClosed = true;
        super.interrupt();
        synchronized (mIdleLock) {
            mIdleLock.notifyAll();
        }
        // Cleanup runs under the same lock as the fd handoff in establishVPN, so stopTun cannot
        // run while startTun is still taking over the descriptor.
        synchronized (this) {
            if (!mCleanedUp) {
                mCleanedUp = true;
                // Used only for the log line; it stays -1 when no descriptor is held, for example
                // after the fd was detached to native code.
                int descriptorFd = -1;
                try {
                    ParcelFileDescriptor descriptor = mDescriptor;
                    if (descriptor != null) {
                        descriptorFd = descriptor.getFd();
                    }
                } catch (Throwable ignored) {}
                log("INFO", "VpnThread interrupt: closing resources, descriptorFd=" + descriptorFd + ", pid=" + Process.myPid() + ", threadId=" + this.getId(), null);
                // stopTun is called even if startTun never ran; a throw is logged and cleanup
                // continues.
                try { VpkCore.stopTun(); } catch (Throwable t) {
                    log("WARN", "VpnThread interrupt: VpkCore.stopTun threw", t);
                }
                try {
                    // After a successful handoff mDescriptor is already null, so only an fd not
                    // yet passed to native code is closed here.
                    if (mDescriptor != null) mDescriptor.close();
                } catch (IOException ignored) {}
                mDescriptor = null;
                // Only the owner clears the shared service; after that, protect() does nothing.
                if (sVpnServiceOwner == this) sVpnService = null;
                log("INFO", "VpnThread interrupt: resources closed", null);
            } else {
                log("INFO", "VpnThread interrupt: already cleaned up, skip, threadId=" + this.getId(), null);
            }
        }
    }

    // ───────────────────────────────────────── TUN + vpk-tun 接管 ───────────────────────────────
    /**
     * 按配置组装 VpnService.Builder：地址、路由、DNS、应用白/黑名单、MTU、会话名和配置 Intent。
     */
    private VpnService.Builder buildVpnBuilder() {
        // Reads the shared service; if an owner's interrupt() has cleared it, this throws
        // NullPointerException, which the retry loop records as a failed attempt.
        VpnService.Builder builder = sVpnService.new Builder();
        IpAddress ipAddress = mVpnConfig.ipAddress;
        if (ipAddress != null) {
            builder.addAddress(ipAddress.address, ipAddress.prefixLength);
        }
        IpAddress ipAddressV6 = mVpnConfig.ipAddressV6;
        if (ipAddressV6 != null) {
            builder.addAddress(ipAddressV6.address, ipAddressV6.prefixLength);
        }
        for (IpAddress route : mVpnConfig.routes) {
            builder.addRoute(route.address, route.prefixLength);
        }
        Set<IpAddress> routesV6 = mVpnConfig.routesV6;
        if (routesV6 != null) {
            for (IpAddress route : routesV6) {
                builder.addRoute(route.address, route.prefixLength);
            }
        }
        for (String dnsServer : mVpnConfig.dnsServers) {
            builder.addDnsServer(dnsServer);
        }
        // 包名不存在等异常直接忽略
        for (String packageName : mVpnConfig.allowedApplications) {
            try {
                builder.addAllowedApplication(packageName);
            } catch (Throwable ignored) {}
        }
        // Android's builder rejects mixing allowed and disallowed apps with
        // UnsupportedOperationException. These catches swallow that too, so if any allowed app was
        // added, every disallowed entry is dropped.
        for (String packageName : mVpnConfig.disallowedApplications) {
            try {
                builder.addDisallowedApplication(packageName);
            } catch (Throwable ignored) {}
        }
        builder.setMtu(mVpnConfig.mtu);
        // VpnBuilderApi29 is called only on API 29 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VpnBuilderApi29.configure(builder);
        }
        // On this brand two fixed DNS servers are added on top of the configured ones.
        if ("samsung".equals(Build.BRAND)) {
            Log.d(TAG, "add dns server");
            builder.addDnsServer("1.1.1.1");
            builder.addDnsServer("223.5.5.5");
        }
        return builder.setSession(mVpnConfig.session).setConfigureIntent(mVpnConfig.pendingIntent);
    }

    /**
     * 带线性退避的 VpnService.Builder.establish()，最多尝试 {@link #ESTABLISH_MAX_ATTEMPTS} 次。
     *
     * <p>全部失败时上报 {@link #EVT_VPN_ESTABLISH_FAIL} 并返回 null；线程已关闭时直接返回 null。
     */
    private ParcelFileDescriptor establishTunWithRetry() {
        ParcelFileDescriptor builtTun = null;
        Throwable lastThrowable = null;
        boolean lastReturnedNull = false;
        // mClosed is checked before each attempt, so a shutdown during backoff stops further
        // establish calls.
        for (int attempt = 1; attempt <= ESTABLISH_MAX_ATTEMPTS && !mClosed; attempt++) {
            try {
                log("INFO", "establishVPN: calling Builder.establish (attempt=" + attempt + "), session=" + mVpnConfig.session + ", mtu=" + mVpnConfig.mtu, null);
                // A fresh builder is built for each attempt.
                builtTun = buildVpnBuilder().establish();
                if (builtTun != null) {
                    if (attempt > 1) {
                        log("INFO", "establishVPN: establish succeeded on attempt " + attempt + " (after " + (attempt - 1) + " failures)", null);
                    }
                    return builtTun;
                }
                lastReturnedNull = true;
                log("WARN", "establishVPN: establish returned null (attempt=" + attempt + "), likely no/revoked VPN permission", null);
                // Clearing the throwable keeps the reported reason tied to the last attempt: a
                // throw followed by a null result reports the null case.
                lastThrowable = null;
            } catch (Throwable t) {
                lastThrowable = t;
                log("WARN", "establishVPN: establish threw (attempt=" + attempt + "): " + t, t);
            }
            // 最后一次失败不睡眠：直接落到失败分支上报。
            if (attempt < ESTABLISH_MAX_ATTEMPTS && !mClosed) {
                try {
                    Thread.sleep(ESTABLISH_BACKOFF_MS * attempt);
                } catch (InterruptedException ie) {
                    // 恢复中断标志并停止重试
                    Thread.currentThread().interrupt();
                    // interrupt() sets mClosed before interrupting the thread, so after this break
                    // the method returns through the mClosed check without reporting a failure.
                    break;
                }
            }
        }

        // A shutdown during retries is not reported as an establish failure.
        if (mClosed) return null;

        // 所有重试全失败
        StringBuilder sb = new StringBuilder();
        sb.append("attempts=").append(ESTABLISH_MAX_ATTEMPTS);
        sb.append(", brand=").append(Build.BRAND);
        sb.append(", model=").append(Build.MODEL);
        sb.append(", sdk=").append(Build.VERSION.SDK_INT);
        sb.append(", reason=");
        if (lastThrowable != null) {
            sb.append(lastThrowable.toString());
        } else if (lastReturnedNull) {
            sb.append("establish()=null(no/revoked permission?)");
        } else {
            sb.append("unknown");
        }
        log("ERROR", "establishVPN: TUN establish failed after " + ESTABLISH_MAX_ATTEMPTS + " attempts, giving up and honest-disconnecting. " + sb, lastThrowable);
        report(EVT_VPN_ESTABLISH_FAIL, sb.toString());
        return null;
    }

    private void establishVPN() {
        // 第1步：建 TUN fd
        // The fd is read before mDescriptor is set: from then on interrupt() may close it.
        ParcelFileDescriptor established = establishTunWithRetry();
        if (established == null) {
            return;
        }
        int establishedFd = established.getFd();
        mDescriptor = established;
        log("INFO", "establishVPN: descriptor established, fd=" + establishedFd, null);

        // 第2步：注册 VpnService 到 native
        try { VpkCore.setVpnService(sVpnService); } catch (Throwable t) {
            log("WARN", "establishVPN: setVpnService threw (continuing)", t);
        }

        int tunRet;
        synchronized (this) {
            // Re-checked under the lock. If interrupt() has already cleaned up, or has set mClosed
            // but not yet taken the lock, the descriptor is closed here and nulled, so interrupt()
            // finds nothing to close.
            if (mClosed || mCleanedUp) {
                try {
                    if (mDescriptor != null) mDescriptor.close();
                } catch (IOException ignored) {}
                mDescriptor = null;
                log("INFO", "establishVPN: teardown won the race before fd handoff, aborting", null);
                return;
            }
            // Transfer FD ownership to Rust while holding the cleanup lock.
            int tunFd = mDescriptor.detachFd();
            mDescriptor = null; // 防止后续引用/泄漏
            // 第3步：把 fd 移交给 Rust
            try {
                // startTun is called inside the lock, so interrupt()'s stopTun can only run after
                // it returns.
                tunRet = VpkCore.startTun(tunFd, mVpnConfig.mtu);
            } catch (Throwable t) {
                log("ERROR", "establishVPN: VpkCore.startTun threw", t);
                report(EVT_TUN_START_FAIL, "exception=" + t);
                // When startTun throws, nothing else owns the raw fd, so it is wrapped again with
                // adoptFd only to close it.
                try { ParcelFileDescriptor.adoptFd(tunFd).close(); } catch (IOException ignored) {}
                return;
            }
        }
        // A non-zero code ends the thread without the idle wait; the native side is still told to
        // stop when interrupt() runs.
        if (tunRet != 0) {
            log("ERROR", "establishVPN: VpkCore.startTun failed, code=" + tunRet + ", mtu=" + mVpnConfig.mtu, null);
            report(EVT_TUN_START_FAIL, "code=" + tunRet + ", mtu=" + mVpnConfig.mtu + ", brand=" + Build.BRAND + ", model=" + Build.MODEL + ", sdk=" + Build.VERSION.SDK_INT);
            return;
        }
        log("INFO", "establishVPN: vpk-tun took over TUN (fd handed to Rust, mtu=" + mVpnConfig.mtu + "), data plane is in-process", null);
        report(EVT_TUN_UP, "mtu=" + mVpnConfig.mtu + ", brand=" + Build.BRAND + ", sdk=" + Build.VERSION.SDK_INT);

        // 第4步：常驻等待 interrupt()
        synchronized (mIdleLock) {
            // The loop guards against spurious wakeups. notifyAll() in interrupt() releases it,
            // and an InterruptedException restores the flag and ends the thread.
            while (!mClosed) {
                try {
                    mIdleLock.wait();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    // ────────────────────────────────────────────── 上报 ────────────────────────────────────
    private void report(String eventName, String detail) {
        // A missing reporter makes this a no-op. Any exception from the cast or the handler,
        // including ClassCastException, is swallowed, so reporting never affects the session.
        if (mReporter == null) return;
        try {
            ((VpnEventHandler) mReporter).onDataPlaneEvent(eventName, detail);
        } catch (Throwable ignored) {}
    }

    // ────────────────────────────────────────────── 日志 ────────────────────────────────────
    private void log(String level, String message, Throwable throwable) {
        // Only ERROR and WARN pass the throwable to Log; any other level, such as INFO, logs at
        // debug level and drops it.
        if ("ERROR".equals(level)) {
            Log.e(TAG, message, throwable);
        } else if ("WARN".equals(level)) {
            Log.w(TAG, message, throwable);
        } else {
            Log.d(TAG, message);
        }
        // 同时转发给 LocalVPNService 的 logger，以 "VpnThreadEvent" 标识来源
        if (mEventLogger != null) {
            // Unlike report(), nothing here is caught, so a failed cast or logger call propagates
            // into whichever method was logging.
            LocalVPNService service = (LocalVPNService) ((VpnEventHandler) mEventLogger).host;
            String prefix = "VpnThreadEvent/" + level + ": " + message + ", " + MainApplication.buildLogLine(service, "VpnThreadEvent");
            if ("ERROR".equals(level)) {
                if (throwable != null) service.logger.e("LocalVPNService", prefix, throwable);
                else service.logger.e("LocalVPNService", prefix);
            } else if ("WARN".equals(level)) {
                if (throwable != null) service.logger.w("LocalVPNService", prefix, throwable);
                else service.logger.w("LocalVPNService", prefix);
            } else {
                service.logger.i("LocalVPNService", prefix);
            }
        }
    }
}
