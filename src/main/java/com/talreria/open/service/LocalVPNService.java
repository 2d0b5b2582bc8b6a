/*
 * Runs the VPN as an Android VpnService: a native core serves a control API, a SOCKS proxy and DNS
 * on loopback ports, and a VpnThread routes all IPv4 traffic into them. onCreate picks those
 * ports, falling back to OS-assigned ones, writes them to the core's config files and the
 * multi-process sessionStore, and restores today's countdown quota. Clients drive sessions through
 * the AIDL binder: setupVpnByCore builds the tunnel, sets vpn_user_desired, starts a 15-second
 * prober and writes session markers, and teardownAndKill clears them and saves quota progress.
 * onStartCommand self-heals sticky restarts at most three times per 120 s, and the next onCreate
 * reports how the previous process exited.
 */
package com.talreria.open.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.renrarix.vpn.R;
import com.talreria.network.NativeCrashGuard;
import com.talreria.network.VpkCore;
import com.talreria.network.VpnConfig;
import com.talreria.network.VpnThread;
import com.talreria.network.protocol.ip.IpAddress;
import com.talreria.open.ui.MainActivity;
import com.talreria.open.util.CloseUtils;
import com.talreria.open.util.FileUtils;
import com.talreria.open.util.HttpUtils;
import com.talreria.open.util.KeepAliveGuide;
import com.talreria.open.util.ProcStat;
import com.talreria.open.util.VpnFileLogger;
import com.tencent.mmkv.MMKV;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import unnamed.AppStorage;
import unnamed.SelfHealTask;
import unnamed.DispatchTask;
import unnamed.MainApplication;
import unnamed.NetworkChangeReceiver;
import unnamed.NotificationBuilder;
import unnamed.NotificationChannels;
import unnamed.PostStartTask;
import unnamed.ProberTask;
import unnamed.ProcessExitInfos;
import unnamed.ProcessSnapshotTask;
import unnamed.StatManager;
import unnamed.ResultHandler;
import unnamed.TaskRunnable;
import unnamed.VpnEventHandler;
import unnamed.VpnManager;

/**
 * The service is also the quota listener: each VpnQuotaManager here is built with this service as
 * listener and calls back currentUserKey, todayString, currentTimeSeconds and onQuotaStateChanged
 * through it.
 */
public class LocalVPNService extends VpnService implements VpnQuotaManager.QuotaListener {
    /**
     * Loopback port of the core's control HTTP API; onCreate replaces the default with the port it
     * actually chose and also saves it to sessionStore as vpk_port_control, so readers in other
     * processes get the same number.
     */
    public static volatile int CONTROL_PORT = 8085;
    /**
     * SOCKS proxy port; it is written as both proxy_port and udp_relay_port in the smart_router
     * config and is used by VpnConfig and isProxyServing.
     */
    public static volatile int PROXY_PORT = 8086;
    /**
     * Port the VpnConfig DNS proxy points at; onCreate chooses it the same way as the proxy port.
     */
    public static volatile int DNS_PORT = 8053;
    // The public address probeDirectConnect dials (a setting: runs and tests point it at this machine)
    public static volatile String DIRECT_PROBE_HOST = "223.5.5.5";
    // 上次注入的系统 DNS 是否为空(避免重复上报)
    public static volatile Boolean lastDnsEmpty;

    // 跨进程会话标记(:vpn 进程写、主进程读)
    public static final MMKV sessionStore = MMKV.mmkvWithID("local_vpn", MMKV.MULTI_PROCESS_MODE);

    /**
     * Connectivity receiver; registerNetworkReceiver sets it, and teardownAndKill and onDestroy
     * unregister it. Null means none is registered.
     */
    public NetworkChangeReceiver networkChangeReceiver;
    /**
     * Non-null while a tunnel thread exists. It is volatile because binder calls, onStartCommand
     * and the teardown paths read it on different threads, and both setupVpnByCore and self-heal
     * treat non-null as already running.
     */
    public volatile VpnThread vpnThread;
    /**
     * Per-service file logger, assigned first in onCreate. Most methods assume it is set, and
     * onDestroy shuts it down last.
     */
    public VpnFileLogger logger;
    /**
     * Single-thread scheduler owned by startDataplaneProber; it is replaced on every start and
     * shut down by stopDataplaneProber.
     */
    public ScheduledExecutorService proberExecutor;
    public ScheduledFuture<?> proberFuture;
    /**
     * Created in onCreate or lazily by startVpnV2; releaseQuota sets it back to null after saving
     * progress.
     */
    public VpnQuotaManager quotaManager;
    /**
     * Pool that runs PostStartTask and SelfHealTask. onDestroy shuts it down and creates a new
     * one, so a later submit does not hit a terminated executor.
     */
    public ExecutorService executorService = Executors.newCachedThreadPool();

    // 数据面探针状态
    public int proberFailCount = 0;
    /**
     * This field and the fail count, probing flag and busy flag around it are reset together by
     * startDataplaneProber before the first ProberTask is scheduled.
     */
    public long lastProbeTime = 0L;
    public final AtomicBoolean probing = new AtomicBoolean(false);
    public boolean proberBusy = false;

    /**
     * Gate for onStartCommand's self-heal: compareAndSet(false, true) lets only one rebuild start.
     * It is cleared on give-up or when the self-heal branch throws.
     */
    public final AtomicBoolean selfHealInFlight = new AtomicBoolean(false);
    // teardown 进行中的入口闸门,防止重入建立 TUN
    public volatile boolean tearingDown = false;

    /**
     * Wall-clock time of the last startCore entry.
     */
    public long coreStartTime = 0L;
    // VpkCore.start() 的耗时(ms)
    public long coreLaunchCost = -1L;
    public long lastLaunchTime = -1L;
    public volatile boolean startPending = false;

    /**
     * Used both as the initial delay and as the delay between prober runs, in seconds.
     */
    private static final int PROBE_INTERVAL_SEC = 15;

    /**
     * AIDL binder that onBind hands to every client whose intent action is not the platform VPN
     * interface action.
     */
    public final ILocalVPNService.Stub binder = new ILocalVPNService.Stub() {
        {
            // Registers this stub under its interface descriptor, so a same-process
            // queryLocalInterface returns it directly instead of a proxy.
            attachInterface(this, "com.talreria.open.service.ILocalVPNService");
        }

        @Override
        public final void releaseQuota() {
            // The field is read once into a local, so nulling it below cannot affect the calls in
            // between.
            VpnQuotaManager manager = quotaManager;
            if (manager != null) {
                synchronized (manager) {
                    // Progress is saved before the timer stops, then the timer thread is quit. The
                    // field is cleared so the next startVpnV2 creates a fresh manager.
                    manager.saveProgress();
                }
                VpnQuotaManager current = manager;
                synchronized (current) {
                    current.stopTimer();
                    current.timerThread.quitSafely();
                    current.logger.d("VpnQuotaManager", "release: quota timer thread quit");
                }
                quotaManager = null;
            }
        }

        @Override
        public final void startVpn() {
            logger.d(
                    "LocalVPNService",
                    "startVpn by binder, "
                            + MainApplication.buildLogLine(LocalVPNService.this, "binder.startVpn")
                            + ", " + serviceStateDump());
            // 用户主动启动 → 清空自愈计数
            AppStorage am = MainApplication.instance.manager;
            // Resetting selfheal_count and its window start gives a user-started session the full
            // budget of three rebuilds checked in onStartCommand. A window start of 0 also makes
            // the next check open a new window, since now minus 0 exceeds 120000 ms.
            am.configStore.putInt("selfheal_count", 0);
            am.configStore.putLong("selfheal_window_start", 0L);
            // Runs on the binder thread. setupVpnByCore is synchronized on the service like
            // startCore, so a tunnel setup and a core start never overlap.
            setupVpnByCore();
        }

        @Override
        public final int isCoreReady() {
            try {
                // Returns 1 only when the native core reports ready and the proxy port answers a
                // SOCKS5 no-auth handshake, which isProxyServing caches for 1 s. Any throwable
                // counts as not ready.
                return (VpkCore.isReady() == 1 && isProxyServing()) ? 1 : 0;
            } catch (Throwable t) {
                logger.w("LocalVPNService", "isCoreReady binder threw", t);
                return 0;
            }
        }

        @Override
        public final void stopVpn() {
            logger.d(
                    "LocalVPNService",
                    "stopVpn by binder, "
                            + MainApplication.buildLogLine(LocalVPNService.this, "binder.stopVpn")
                            + ", " + serviceStateDump());
            // Same teardown as stopVpnV2, but the returned quota state is discarded.
            teardownAndKill("binder.stopVpn");
        }

        @Override
        public final void restartCore() {
            logger.d(
                    "LocalVPNService",
                    "restartCore by binder → startCore, "
                            + MainApplication.buildLogLine(LocalVPNService.this, "binder.restartCore")
                            + ", " + serviceStateDump());
            // Starts the core again without touching the tunnel thread; startCore shows the
            // preparing notification first.
            startCore();
        }

        @Override
        public final String startVpnV2(String json) {
            try {
                boolean enableCountDown = false;
                long totalSeconds = 0L;
                // Null or empty JSON keeps the defaults (countdown off, zero seconds), and missing
                // keys fall back to the same defaults. Example:
                // {"enableCountDown":true,"totalSeconds":3600} starts a 3600-second countdown.
                if (json != null && !json.isEmpty()) {
                    JSONObject obj = new JSONObject(json);
                    enableCountDown = obj.optBoolean("enableCountDown", false);
                    totalSeconds = obj.optLong("totalSeconds", 0L);
                }
                // The manager may be null after releaseQuota, so it is rebuilt here with this
                // service as both context and listener.
                if (quotaManager == null) {
                    quotaManager = new VpnQuotaManager(LocalVPNService.this, LocalVPNService.this);
                }
                VpnQuotaManager.QuotaState state = quotaManager.start(totalSeconds, enableCountDown);
                // A null quota state gives a null reply. So does any exception, including
                // malformed JSON.
                return state == null ? null : state.toClientJson().toString();
            } catch (Throwable e) {
                logger.e("LocalVPNService", "startVpnV2 error", e);
                return null;
            }
        }

        @Override
        public final String stopVpnV2() {
            try {
                // teardownAndKill returns a detached copy of the quota state, taken after any
                // running countdown was saved.
                VpnQuotaManager.QuotaState state = teardownAndKill("binder.stopVpnV2");
                return state == null ? null : state.toClientJson().toString();
            } catch (Throwable e) {
                logger.e("LocalVPNService", "stopVpnV2 error", e);
                // If teardown threw partway, the delayed teardown step is still posted, so the
                // stop continues on the main thread.
                scheduleTeardown("binder.stopVpnV2.error");
                return null;
            }
        }

        @Override
        public final String getCountDownStatus() {
            try {
                VpnQuotaManager manager = quotaManager;
                // With no manager yet, or after releaseQuota, the reply is null rather than an
                // error.
                if (manager == null) {
                    return null;
                }
                VpnQuotaManager.QuotaState state = manager.getStatus();
                return state == null ? null : state.toClientJson().toString();
            } catch (Throwable e) {
                logger.e("LocalVPNService", "getCountDownStatus error", e);
                return null;
            }
        }
    };

    // isProxyServing 的 1s 缓存
    public volatile long proxyCheckTime = 0L;
    /**
     * isProxyServing reuses proxyServingCached while proxyCheckTime is less than 1000 ms old. Both
     * fields are volatile because several threads call it.
     */
    public volatile boolean proxyServingCached = false;

    // 两次采样 /proc/self/task,统计线程状态与疑似卡住的线程
    public static String threadDiagnostics() {
        // Samples every thread under /proc/self/task twice, 200 ms apart, and returns a one-line
        // summary: thread total, counts per state letter, and up to six suspects formatted
        // comm:state:wchan:dDelta. An unlistable directory yields "thr=0" and any other failure
        // "thr=err".
        try {
            File taskDir = new File("/proc/self/task");
            String[] tids = taskDir.list();
            if (tids == null) {
                return "thr=0";
            }
            // The first pass keeps the value at index 1 of each parsed stat, keyed by thread id.
            // Threads whose stat does not parse are left out.
            HashMap<String, Long> firstTicks = new HashMap<>();
            for (String tid : tids) {
                long[] stat = ProcStat.parseThreadStat(readFirstLine("/proc/self/task/" + tid + "/stat"));
                if (stat != null) {
                    firstTicks.put(tid, stat[1]);
                }
            }
            try {
                // An interrupt cuts the pause short and restores the interrupt flag; the second
                // pass still runs.
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ArrayList<String> suspects = new ArrayList<>();
            String[] again = taskDir.list();
            if (again != null) {
                // A fresh listing is used when available, so threads created in the gap are
                // counted. If the second listing fails, the first list is reused.
                tids = again;
            }
            int running = 0;
            int sleeping = 0;
            int diskWait = 0;
            int stopped = 0;
            int other = 0;
            for (String tid : tids) {
                long[] stat = ProcStat.parseThreadStat(readFirstLine("/proc/self/task/" + tid + "/stat"));
                if (stat == null) {
                    continue;
                }
                // Index 0 of the parsed stat is read as the one-letter kernel state. T and t both
                // count as stopped, and any letter other than R, S, D, T or t counts as other.
                char state = (char) stat[0];
                switch (state) {
                    case 'R':
                        running++;
                        break;
                    case 'S':
                        sleeping++;
                        break;
                    case 'D':
                        diskWait++;
                        break;
                    case 'T':
                    case 't':
                        stopped++;
                        break;
                    default:
                        other++;
                        break;
                }
                Long before = firstTicks.get(tid);
                // Delta is -1 for a thread that was absent in the first pass, so it never matches
                // the zero-delta test below.
                long delta = before != null ? stat[1] - before : -1L;
                String wchan = readFirstLine("/proc/self/task/" + tid + "/wchan");
                // A wait channel naming socket or tun functions marks the thread as blocked on
                // networking.
                boolean socketWait = wchan != null && (wchan.contains("sk_wait") || wchan.contains("skb_recv")
                        || wchan.contains("inet_csk") || wchan.contains("sock") || wchan.contains("tun_"));
                // A thread is a suspect if it is in D, in R with a delta of exactly 0 between
                // samples, or in a socket wait; every other thread is skipped. Example: state S
                // with wchan sk_wait_data is kept, while state S with wchan futex_wait is skipped.
                if (state != 'D' && (state != 'R' || delta != 0L) && !socketWait) {
                    continue;
                }
                // Suspects beyond the sixth still count in the state totals but are not listed.
                if (suspects.size() < 6) {
                    String comm = readFirstLine("/proc/self/task/" + tid + "/comm");
                    if (comm == null) {
                        comm = "?";
                    }
                    if (wchan == null || wchan.isEmpty()) {
                        wchan = "-";
                    }
                    suspects.add(comm + ":" + state + ":" + wchan + ":d" + delta);
                }
            }
            // The total sums all five counters, so it includes threads in other states, which st{}
            // does not show separately.
            return "thr=" + (running + sleeping + diskWait + stopped + other) + " st{R:" + running + ",S:" + sleeping
                    + ",D:" + diskWait + ",T:" + stopped + "} susp=[" + TextUtils.join("|", suspects) + "]";
        } catch (Throwable t) {
            return "thr=err";
        }
    }

    // 在 127.0.0.1 上同时占住 TCP 与 UDP 端口
    public static PortLease tryLeasePort(int port) {
        // Binds TCP first, then UDP on the same number, so a returned lease proves the port was
        // free for both protocols at that moment. Asking for port 0 lets the OS pick the TCP port,
        // which the UDP bind then reuses. If either bind fails, whatever was opened is closed and
        // null is returned.
        ServerSocket serverSocket = null;
        DatagramSocket datagramSocket = null;
        try {
            serverSocket = new ServerSocket();
            // Address reuse is off, so a port still held by an earlier socket counts as taken.
            serverSocket.setReuseAddress(false);
            serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
            int localPort = serverSocket.getLocalPort();
            datagramSocket = new DatagramSocket(null);
            datagramSocket.setReuseAddress(false);
            // Binds UDP to localPort rather than port, so the port 0 case gets the OS-chosen
            // number.
            datagramSocket.bind(new InetSocketAddress("127.0.0.1", localPort));
            return new PortLease(localPort, serverSocket, datagramSocket);
        } catch (Throwable t) {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Throwable ignored) {
                }
            }
            if (datagramSocket != null) {
                try {
                    datagramSocket.close();
                } catch (Throwable ignored) {
                }
            }
            return null;
        }
    }

    public static String networkType(Context context) {
        try {
            // Classifies only the active network, checking transports in the order wifi, cellular,
            // ethernet, vpn. "none" means the active network has no capabilities; "unknown" means
            // a missing service or an exception.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return "unknown";
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) {
                return "none";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "cellular";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ethernet";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return "vpn";
            }
            return "other";
        } catch (Throwable t) {
            return "unknown";
        }
    }

    public static void cancelForegroundNotification(Context context) {
        if (context == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // 17186 is the id showForegroundNotification passes to startForeground, so this
            // removes the service's foreground notification.
            nm.cancel(17186);
        }
    }

    // 查询核心控制端口的 tun_status
    public static TunStatus probeTunStatus() {
        // Starts from this process's CONTROL_PORT but prefers the port onCreate saved to the
        // multi-process sessionStore, so a caller in a process where onCreate never ran still
        // reaches the core.
        int port = CONTROL_PORT;
        try {
            int savedPort = sessionStore.decodeInt("vpk_port_control", 0);
            if (savedPort > 0) {
                port = savedPort;
            }
        } catch (Throwable ignored) {
        }
        String url = "http://127.0.0.1:" + port + "/module/smart_router/control/tun_status?probe=1";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and each read are capped at 3 s.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                // reachable is false both for a non-200 reply and for a failed request. Only a
                // parsed 200 body gives reachable=true, with ok taken from the body's ok field.
                return new TunStatus("http_code=" + responseCode, false, false);
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
            JSONObject obj = new JSONObject(body.toString());
            boolean ok = obj.optBoolean("ok", false);
            // detail is a compact log string: absent numeric fields show -1, and an absent
            // stack_alive shows null.
            String detail = "ok=" + ok + " bridge=" + obj.optBoolean("bridge_alive", false) + " stack="
                    + obj.opt("stack_alive") + " ioerr=" + obj.optLong("consecutive_io_errors", -1L) + " seq="
                    + obj.optLong("poll_seq", -1L);
            return new TunStatus(detail, true, ok);
        } catch (Throwable t) {
            // Any exception, including a body that is not valid JSON, is reported as http_fail
            // plus the exception's class name.
            return new TunStatus("http_fail=" + t.getClass().getSimpleName(), false, false);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static boolean isKillProneBrand() {
        // Matches the lowercased brand and manufacturer, joined with a space, against a fixed list
        // of device brand names. Null fields count as empty.
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        String name = ((brand == null ? "" : brand) + " " + (manufacturer != null ? manufacturer : "")).toLowerCase();
        return name.contains("vivo") || name.contains("oppo") || name.contains("realme") || name.contains("oneplus")
                || name.contains("huawei") || name.contains("honor") || name.contains("xiaomi") || name.contains("redmi")
                || name.contains("samsung") || name.contains("meizu");
    }

    public static String portLabel(int port, int preferred) {
        // Example: portLabel(8086, 8086) gives the plain preferred label; portLabel(40123, 8086)
        // gives the label saying 8086 was taken and a fallback was used.
        return port != preferred ? "优先" + preferred + "被占→回退" : "优先";
    }

    // SOCKS5 无认证握手探测
    public static boolean checkSocks5Handshake(int port) {
        // Sends a SOCKS5 greeting offering only the no-authentication method. It returns true only
        // if the reply is version 5 with method 0. Connect and read each time out after 400 ms,
        // and any error returns false.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 400);
            socket.setSoTimeout(400);
            OutputStream out = socket.getOutputStream();
            out.write(new byte[]{5, 1, 0});
            out.flush();
            InputStream in = socket.getInputStream();
            int version = in.read();
            int method = in.read();
            return version == 5 && method == 0;
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void pushSystemDnsToCore(Context ctx) {
        try {
            // Nothing is pushed until the native library is loaded.
            if (!VpkCore.isLoaded()) return;
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            // Gathers DNS servers from every non-VPN network with internet capability; skipping
            // VPN networks keeps the tunnel's own DNS out. The linked set drops duplicates but
            // keeps first-seen order.
            LinkedHashSet<String> dns = new LinkedHashSet<>();
            Network[] nets = cm.getAllNetworks();
            if (nets != null) {
                for (Network net : nets) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                    if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                    LinkProperties lp = cm.getLinkProperties(net);
                    if (lp == null) continue;
                    for (InetAddress addr : lp.getDnsServers()) {
                        String ip = addr.getHostAddress();
                        if (ip == null || ip.isEmpty()) continue;
                        // 去掉 IPv6 作用域后缀(如 fe80::1%wlan0)
                        int scopeIndex = ip.indexOf('%');
                        // Example: fe80::1%wlan0 is cut at the % and stored as fe80::1.
                        if (scopeIndex >= 0) ip = ip.substring(0, scopeIndex);
                        dns.add(ip);
                    }
                }
            }
            // The set is pushed as one comma-joined list, even when it is empty.
            String joined = ResultHandler.joinWithComma(dns);
            VpkCore.setSystemDnsServers(joined);
            Log.i("LocalVPNService", "pushSystemDnsToCore: injected system DNS = [" + joined + "]");
            boolean empty = dns.isEmpty();
            // DNS_INJECT_EMPTY is sent only on a change into the empty state, when lastDnsEmpty is
            // null (first push in this process) or false. Example: pushes that are empty, empty,
            // non-empty, empty send two reports.
            if (empty && (lastDnsEmpty == null || !lastDnsEmpty)) {
                String detail = StatManager.truncateForStat("net=" + networkType(ctx) + " brand=" + Build.BRAND
                        + " model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
                HttpUtils.stat("DNS_INJECT_EMPTY", detail);
                Log.d("StatManager", "系统 DNS 注入为空: " + detail);
            }
            lastDnsEmpty = empty;
        } catch (Throwable t) {
            Log.w("LocalVPNService", "pushSystemDnsToCore failed", t);
        }
    }

    /**
     * Returns the trimmed first line of a file, or null when the file is missing, empty or
     * unreadable.
     */
    public static String readFirstLine(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line = reader.readLine();
            return line != null ? line.trim() : null;
        } catch (Throwable t) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Builds a one-line power summary: idle mode and battery-optimisation exemption, then the
     * standby bucket and background restriction on API 28+. Each half falls back to its own err
     * marker.
     */
    public final String powerDiagnostics() {
        StringBuilder builder = new StringBuilder();
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean idle = pm != null && pm.isDeviceIdleMode();
            boolean ignoringBatteryOpt = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
            builder.append("idle=");
            builder.append(idle);
            builder.append(" battOpt=");
            builder.append(ignoringBatteryOpt);
        } catch (Throwable t) {
            builder.append("idle=err");
        }
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                builder.append(" bucket=");
                builder.append(usm != null ? usm.getAppStandbyBucket() : -1);
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                builder.append(" bgR=");
                builder.append(am != null && am.isBackgroundRestricted());
            } else {
                builder.append(" bucket=-1 bgR=false");
            }
        } catch (Throwable t) {
            builder.append(" bucket=err");
        }
        return builder.toString();
    }

    public final synchronized void startCore() {
        // Synchronized on the service like setupVpnByCore, so a core start and a tunnel setup
        // never run at once.
        coreStartTime = System.currentTimeMillis();
        logger.i("LocalVPNService",
                "startCore: enter, " + MainApplication.buildLogLine(this, "startCore.enter") + ", " + serviceStateDump()
                        + ", VpkCore.isLoaded=" + VpkCore.isLoaded() + ", loadError=" + VpkCore.getLoadError());
        // The service enters the foreground before the native start is attempted.
        showForegroundNotification(getString(R.string.app_name), getString(R.string.vpn_preparing));
        logger.i("LocalVPNService", "startCore: 启动 VpkCore");
        if (!VpkCore.isLoaded()) {
            logger.e("LocalVPNService", "VpkCore native lib not loaded: " + VpkCore.getLoadError());
            HttpUtils.sendActionLog("vpk-core", "loadLibrary failed: " + VpkCore.getLoadError());
            // Without the native library it returns early, and PostStartTask is not submitted.
            return;
        }
        String baseDir = MainApplication.instance.manager.runningPath;
        File dataDir = new File(baseDir, "vpk/data");
        File resDir = new File(baseDir, "vpk/res");
        // Creates the data directory only; the res path is passed as given.
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        logger.i("LocalVPNService", "VpkCore.start data=" + dataDir + " res=" + resDir + " control=" + CONTROL_PORT
                + " proxy=" + PROXY_PORT);
        long startedAt = System.currentTimeMillis();
        try {
            // The ports must already have been chosen in onCreate. coreLaunchCost is set only when
            // start returns, so it keeps its previous value if start throws.
            int code = VpkCore.start(dataDir.getAbsolutePath(), resDir.getAbsolutePath(), CONTROL_PORT, PROXY_PORT, 0);
            coreLaunchCost = System.currentTimeMillis() - startedAt;
            if (code != 0) {
                logger.e("LocalVPNService", "VpkCore.start failed code=" + code);
                HttpUtils.sendActionLog("vpk-core", "start failed code=" + code);
            } else {
                logger.i("LocalVPNService", "VpkCore.start ok, launchCost=" + coreLaunchCost + "ms");
            }
        } catch (Throwable t) {
            logger.e("LocalVPNService", "VpkCore.start threw", t);
            HttpUtils.sendActionLog("vpk-core", "start threw: " + Log.getStackTraceString(t));
        }
        // PostStartTask is submitted whether start returned 0, returned a failure code or threw.
        executorService.submit(new PostStartTask(this, 0));
    }

    public final void startDataplaneProber() {
        // Any earlier scheduler is stopped first, so only one ProberTask series runs.
        stopDataplaneProber();
        proberFailCount = 0;
        proberBusy = false;
        probing.set(false);
        lastProbeTime = System.currentTimeMillis();
        // The first run comes after 15 s, then 15 s pass between the end of one run and the start
        // of the next. A slow probe delays later runs instead of overlapping them.
        proberFuture = (proberExecutor = Executors.newSingleThreadScheduledExecutor())
                .scheduleWithFixedDelay(new ProberTask(this, 0), 15L, PROBE_INTERVAL_SEC, TimeUnit.SECONDS);
        logger.i("LocalVPNService", "DataPlaneProber 已启动, 间隔=" + PROBE_INTERVAL_SEC + "s");
    }

    public final void stopDataplaneProber() {
        Future<?> future = proberFuture;
        if (future != null) {
            try {
                // Cancel with interrupt, then shutdownNow, so a probe in progress is interrupted.
                // Both references are cleared, so serviceStateDump then reports no prober.
                future.cancel(true);
            } catch (Throwable ignored) {
            }
            proberFuture = null;
        }
        ExecutorService executor = proberExecutor;
        if (executor != null) {
            try {
                executor.shutdownNow();
            } catch (Throwable ignored) {
            }
            proberExecutor = null;
        }
    }

    // 关闭会话:清用户期望、取消自愈闹钟、释放资源、保存配额并停止服务
    public final VpnQuotaManager.QuotaState teardownAndKill(String reason) {
        // Set first, so any setupVpnByCore that runs afterwards refuses to build a tunnel.
        tearingDown = true;
        logger.i("LocalVPNService", "teardownAndKill: reason=" + reason
                + ", " + MainApplication.buildLogLine(this, "teardownAndKill")
                + ", " + serviceStateDump());
        // Clearing vpn_user_desired makes onStartCommand's self-heal skip with reason not_desired.
        MainApplication.instance.manager.configStore.putBoolean("vpn_user_desired", false);
        // 取消已排好的自愈闹钟
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Rebuilds a PendingIntent with the same request code 24095 and target service as
                // the one killForDataplaneWedge schedules, so cancel removes that pending
                // self-heal alarm.
                PendingIntent pi = PendingIntent.getService(this, 24095,
                        new Intent(this, LocalVPNService.class)
                                .putExtra("vpn_self_heal", true).putExtra("vpn_self_heal_src", "alarm"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                am.cancel(pi);
            }
        } catch (Throwable ignored) {
        }
        // The dataplane_wedge_kill stat key survives only when this teardown is for a dataplane
        // wedge.
        if (!"dataplane-wedge".equals(reason)) {
            try { StatManager.store.removeValueForKey("dataplane_wedge_kill"); } catch (Throwable ignored) {}
        }
        // Marks the session as no longer running, so the next onCreate does not treat this stop as
        // an abnormal exit.
        try { sessionStore.encode("vpn_session_running", false); } catch (Throwable ignore) { }

        CloseUtils.close(new Closeable[]{null});
        stopDataplaneProber();
        if (networkChangeReceiver != null) {
            try {
                unregisterReceiver(networkChangeReceiver);
            } catch (Exception ignored) {
            }
            networkChangeReceiver = null;
        }
        cancelForegroundNotification(this);
        VpnThread thread = vpnThread;
        if (thread != null) {
            // Interrupts the tunnel thread and drops the reference without waiting for the thread
            // to finish.
            thread.interrupt();
            vpnThread = null;
        }
        VpnQuotaManager.QuotaState stopState = null;
        VpnQuotaManager manager = quotaManager;
        if (manager != null) {
            synchronized (manager) {
                manager.stopTimer();
                VpnQuotaManager.QuotaState current = manager.state;
                // Only a COUNTDOWN state is stamped with the current seconds, persisted under its
                // user id and announced. Otherwise the last state, if any, is copied unchanged.
                // The returned copy is detached from the manager.
                if (current != null && current.status == VpnQuotaManager.QuotaStatus.COUNTDOWN) {
                    current.lastUpdateTime = ((LocalVPNService) manager.listener).currentTimeSeconds();
                    VpnQuotaManager.QuotaState saved = manager.state;
                    manager.persist(saved, saved.userId);
                    manager.logger.i("VpnQuotaManager", "stopLocalOnly: saved (no network), used=" + manager.state.usedSeconds + ", remain=" + manager.state.remainingSeconds);
                    manager.notifyChanged();
                    stopState = VpnQuotaManager.copyOf(manager.state);
                } else {
                    manager.logger.i("VpnQuotaManager", "stopLocalOnly: no COUNTDOWN state, nothing to persist");
                    VpnQuotaManager.QuotaState last = manager.state;
                    if (last != null) {
                        stopState = VpnQuotaManager.copyOf(last);
                    }
                }
            }
        }
        MainApplication.instance.manager.setVpnRunning(false);
        // 通知主进程服务已停
        try { sendBroadcast(new Intent("com.renrarix.ACTION_VPN_STOPPED")); } catch (Throwable t) {
            // The broadcast tells the main process the service stopped; a send failure is only
            // logged and teardown continues.
            logger.w("LocalVPNService", "teardownAndKill: 发送 ACTION_VPN_STOPPED 失败", t);
        }
        // Leaves the foreground and calls stopSelf. The remaining step runs 120 ms later on the
        // main thread through scheduleTeardown, with the same reason.
        stopForeground(true);
        try {
            stopSelf();
        } catch (Throwable ignored) {
        }
        scheduleTeardown(reason);
        return stopState;
    }

    /**
     * Runs the snapshot on its own named thread after delayMs. It is skipped if the logger is not
     * yet set.
     */
    public final void dumpProcessSnapshot(long delayMs, String tag) {
        VpnFileLogger snapLogger = logger;
        if (snapLogger == null) return;
        new Thread(new ProcessSnapshotTask(this, delayMs, snapLogger, tag), "vpn-process-snapshot-" + tag).start();
    }

    public final void collectWedgeDiagnostics() {
        try {
            // Blocks at least 200 ms in threadDiagnostics and up to 600 ms more in
            // probeDirectConnect. Errors are logged and swallowed, so the caller's wedge handling
            // continues.
            String detail = "phase=diag " + threadDiagnostics() + " " + powerDiagnostics() + " net=" + probeDirectConnect()
                    + " brand=" + Build.BRAND + " model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT;
            StatManager.reportEvent("DATAPLANE_WEDGE", detail);
            logger.w("LocalVPNService", "判死诊断: " + detail);
        } catch (Throwable t) {
            logger.w("LocalVPNService", "collectWedgeDiagnostics 异常(忽略,不影响判死杀)", t);
        }
    }

    public final String todayString() {
        // Day stamp in yyyyMMdd form in the default time zone, compared with a saved quota's date
        // so only a same-day countdown is restored.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public final PendingIntent buildConfigureIntent() {
        // Opens MainActivity in a new task; used both as the notification tap target and as the
        // VPN configure intent.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final String currentUserKey() {
        // The AppStorage uid as a string, used as the key of the saved quota state.
        return String.valueOf(MainApplication.instance.manager.getUid());
    }

    // 数据面判死:保留用户期望,设兜底闹钟后杀进程,靠 START_STICKY 自愈
    public final void killForDataplaneWedge() {
        // Unlike teardownAndKill, this keeps vpn_user_desired true and does not call stopSelf, so
        // a sticky restart or the alarm can bring the tunnel back.
        logger.w("LocalVPNService", "dataplane-wedge: 杀进程但保留 desired + 不 stopSelf,靠 START_STICKY 自愈");
        try {
            // The 3 s backup alarm is set only while the user still wants the VPN. It fires
            // onStartCommand with vpn_self_heal and src "alarm", and is allowed to fire while
            // idle.
            if (MainApplication.instance.manager.configStore.getBoolean("vpn_user_desired", false)) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000L,
                            PendingIntent.getService(this, 24095,
                                    new Intent(this, LocalVPNService.class).putExtra("vpn_self_heal", true)
                                            .putExtra("vpn_self_heal_src", "alarm"),
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                    StatManager.reportEvent("VPN_SELF_HEAL",
                            "phase=alarm_scheduled delayMs=3000 brand=" + Build.BRAND + " sdk=" + Build.VERSION.SDK_INT);
                    logger.w("LocalVPNService", "自愈兜底闹钟已设: +3000ms");
                }
            }
        } catch (Throwable t) {
            logger.w("LocalVPNService", "scheduleSelfHealAlarm 异常(忽略,不影响判死杀)", t);
        }
        // The same delayed step teardownAndKill posts, tagged dataplane-wedge.
        scheduleTeardown("dataplane-wedge");
    }

    // 优先端口被占时回退到系统动态分配,全部失败返回 null
    public final PortLease leasePort(int preferredPort, String label) {
        // Tries the preferred port once, then up to five OS-assigned ports. If all fail it returns
        // null, and the caller uses the preferred number anyway.
        PortLease lease = tryLeasePort(preferredPort);
        if (lease != null) {
            return lease;
        }
        logger.w("LocalVPNService",
                "leasePort: " + label + " 优先端口 " + preferredPort + " 被占，回退 OS 动态分配");
        for (int attempt = 0; attempt < 5; attempt++) {
            PortLease dynamic = tryLeasePort(0);
            if (dynamic != null) {
                return dynamic;
            }
        }
        logger.e("LocalVPNService",
                "leasePort: " + label + " 动态分配端口失败(罕见)，回退预留端口 " + preferredPort);
        return null;
    }

    // 30 分钟窗口内第 3 次判死时置保活引导标记
    public final void noteWedgeForKeepAliveGuide() {
        // Counts wedges in a 30-minute window kept in configStore. The window start moves only
        // when a wedge arrives more than 1800000 ms after it.
        try {
            AppStorage am = MainApplication.instance.manager;
            long now = System.currentTimeMillis();
            MMKV store = am.configStore;
            long windowStart = store.getLong("wedge_window_start", 0L);
            int count = store.getInt("wedge_count", 0);
            // Example: the window started at T with count 2. A wedge at T+10 min keeps windowStart
            // T and makes the count 3. A wedge at T+31 min instead resets to count 1 with the
            // window starting now.
            if (now - windowStart > 1800000L) {
                count = 0;
            } else {
                now = windowStart;
            }
            int newCount = count + 1;
            // Only the third wedge in a window triggers, not later ones, and only on a listed
            // brand.
            boolean reached = newCount == 3;
            store.putLong("wedge_window_start", now);
            store.putInt("wedge_count", newCount);
            logger.w("LocalVPNService", "反复判死计数: " + newCount + "/3 (窗口 30min)");
            if (reached && isKillProneBrand()) {
                KeepAliveGuide.markKilledWhileConnected("dataplane-wedge-repeat");
                StatManager.reportWedgeRepeatTrigger("count=" + newCount + " windowMin=30 brand=" + Build.BRAND + " model="
                        + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
                logger.w("LocalVPNService", "反复判死达阈值 → 置保活引导标记(dataplane-wedge-repeat)");
            }
        } catch (Throwable t) {
            logger.w("LocalVPNService", "noteWedgeForKeepAliveGuide 异常", t);
        }
    }

    /**
     * On API 26+ the channel is created before building, with lights, vibration, sound and badge
     * disabled. The notification is ongoing and not auto-cancelled, and startForeground uses id
     * 17186, which cancelForegroundNotification reuses.
     */
    public final void showForegroundNotification(String title, String content) {
        logger.d("LocalVPNService", "创建前台通知: " + title + " - " + content);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = NotificationChannels.createForeground();
            NotificationChannels.disableLights(channel);
            NotificationChannels.disableVibration(channel);
            NotificationChannels.disableSound(channel);
            NotificationChannels.disableBadge(channel);
            nm.createNotificationChannel(channel);
        }
        NotificationBuilder builder = new NotificationBuilder(this, "channel_cat_foreground");
        builder.notification.icon = R.drawable.bg_icon;
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, false);
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.showWhen = false;
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
        builder.contentText = NotificationBuilder.limitCharSequenceLength(content);
        builder.contentIntent = buildConfigureIntent();
        startForeground(17186, builder.build());
        logger.d("LocalVPNService", "前台服务通知已显示，通知ID: 17186");
    }

    /**
     * Unix seconds; the quota manager reads them through its listener.
     */
    public final long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Logging only; it does nothing without a logger or a state.
     */
    public final void onQuotaStateChanged(VpnQuotaManager.QuotaState state) {
        VpnFileLogger log = logger;
        if (log != null && state != null) {
            log.d("LocalVPNService",
                    "Quota state changed: status=" + state.status + ", date=" + state.date + ", total=" + state.totalSeconds
                            + ", used=" + state.usedSeconds + ", remain=" + state.remainingSeconds);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The platform binds with SERVICE_INTERFACE and must get VpnService's own binder. Any
        // other intent, including null, gets the AIDL stub.
        if (intent != null && VpnService.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // 初始化文件日志系统
        logger = VpnFileLogger.getVpnInstance(this);
        // The logger is assigned before anything else, because every later step here logs through
        // it.
        logger.i("LocalVPNService", "LocalVPNService onCreate - 服务开始创建, " + MainApplication.buildLogLine(this, "LocalVPNService.onCreate"));
        VpnFileLogger.getProcessInstance(this).i("LocalVPNService", MainApplication.buildLogLine(this, "LocalVPNService.onCreate") + ", " + serviceStateDump());
        dumpProcessSnapshot(0L, "service-onCreate");

        // 安装 native 崩溃处理器,并上报上次遗留的崩溃标记
        try {
            // Installs the native crash handler with a marker file path and reads back any pending
            // crash info from an earlier run; non-null info is reported as DATAPLANE_NATIVE_CRASH.
            File crashMarker = new File(getFilesDir(), "native_crash.marker");
            NativeCrashGuard.installHandler(crashMarker.getAbsolutePath());
            String crashInfo = NativeCrashGuard.consumePending(crashMarker.getAbsolutePath());
            if (crashInfo != null) {
                logger.e("LocalVPNService", "检测到上次 native 崩溃: " + crashInfo);
                String detail = StatManager.truncateForStat(crashInfo);
                HttpUtils.reportError("DATAPLANE_NATIVE_CRASH", detail);
                Log.d("StatManager", "上次 native 崩溃: " + detail);
            }
        } catch (Throwable t) {
            logger.w("LocalVPNService", "NativeCrashGuard 初始化/消费异常", t);
        }

        // 上报上次进程退出
        MMKV store = sessionStore;
        // Reads the markers the previous process left: whether a session was running and when it
        // started. API 30+ uses exit records; older releases see only the running flag.
        try {
            boolean sessionWasRunning = store.decodeBool("vpn_session_running", false);
            long sessionStartTs = store.decodeLong("vpn_session_start_ts", 0L);
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 30) {
                reportLastProcessExit(sessionStartTs, sessionWasRunning);
            } else if (sessionWasRunning) {
                // Without exit records, a running flag still set means the last process ended
                // without teardown. ranMs is -1 when no start time was saved.
                String detail = StatManager.truncateForStat("reason=ABNORMAL_NO_EXITINFO sessionWasRunning=true ranMs="
                        + (sessionStartTs > 0L ? System.currentTimeMillis() - sessionStartTs : -1L) + " sdk=" + sdk
                        + " brand=" + Build.BRAND + " model=" + Build.MODEL);
                HttpUtils.stat("DATAPLANE_PROC_EXIT", detail);
                Log.d("StatManager", "上次进程退出: " + detail);
                long taskRemovedTs = store.decodeLong("vpn_task_removed_ts", 0L);
                String intentionalReason = store.decodeString("vpn_intentional_exit_reason", "");
                // The keep-alive guide flag is set unless the saved intentional reason mentions
                // wedge or the task was removed at or after the session start.
                boolean wedgeKill = intentionalReason != null && intentionalReason.contains("wedge");
                boolean userRemovedTask = taskRemovedTs > 0L && sessionStartTs > 0L && taskRemovedTs >= sessionStartTs;
                if (!wedgeKill && !userRemovedTask) {
                    KeepAliveGuide.markKilledWhileConnected("lowapi-abnormal");
                }
                try {
                    // The one-shot markers are cleared so they do not apply to a later exit.
                    store.encode("vpn_intentional_exit_ts", 0L);
                    store.encode("vpn_intentional_exit_reason", "");
                    if (taskRemovedTs > 0L) {
                        store.encode("vpn_task_removed_ts", 0L);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            VpnFileLogger log = logger;
            if (log != null) {
                log.w("LocalVPNService", "reportLastProcessExit 异常", t);
            }
        } finally {
            try {
                // Always reset to false, because this new process has no session yet;
                // setupVpnByCore sets it again.
                store.encode("vpn_session_running", false);
            } catch (Throwable ignored) {
            }
        }

        // 记录本次进程启动时间,并复位核心就绪时间
        try {
            // A fresh process start time and a zeroed core-ready time let the next exit report
            // compute uptime and phase.
            sessionStore.encode("vpn_proc_start_ts", System.currentTimeMillis());
            sessionStore.encode("vpn_core_ready_ts", 0L);
        } catch (Throwable ignored) {}

        new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(1), 8000L);

        VpnQuotaManager manager = new VpnQuotaManager(this, this);
        quotaManager = manager;
        // 恢复当天未结束的倒计时状态
        synchronized (manager) {
            // Restores a saved state only if its date is today and its status is COUNTDOWN. Any
            // other saved state is not loaded.
            String key = ((LocalVPNService) manager.listener).currentUserKey();
            VpnQuotaManager.QuotaState saved = VpnQuotaStore.readState(manager.store, key);
            if (saved != null
                    && ((LocalVPNService) manager.listener).todayString().equals(saved.date)
                    && saved.status == VpnQuotaManager.QuotaStatus.COUNTDOWN) {
                manager.state = VpnQuotaManager.copyOf(saved);
                manager.logger.i("VpnQuotaManager",
                        "onProcessStart: restored COUNTDOWN state: used=" + manager.state.usedSeconds + ", remain=" + manager.state.remainingSeconds);
            }
        }

        // 控制端口有活监听时才改用动态端口
        Socket controlProbe = new Socket();
        // The control port is tested by connecting, not binding: 8085 counts as busy only if
        // something accepts a connection within 200 ms. A port nobody accepts on is still used.
        PortLease controlLease = null;
        boolean controlBusy;
        try {
            controlProbe.connect(new InetSocketAddress("127.0.0.1", 8085), 200);
            controlBusy = true;
        } catch (Throwable t) {
            controlBusy = false;
        }
        try {
            controlProbe.close();
        } catch (Throwable ignored) {
        }
        if (controlBusy) {
            logger.w("LocalVPNService", "allocateCorePorts: 控制端口 8085 有活监听(真占用)，回退动态端口");
            // Up to five OS-assigned leases are tried; if all fail, the control port stays 8085.
            for (int attempt = 0; attempt < 5 && controlLease == null; attempt++) {
                controlLease = tryLeasePort(0);
            }
            if (controlLease == null) {
                logger.e("LocalVPNService", "leaseDynamicPort: 动态分配端口失败(罕见)，回退预留控制端口 8085");
            }
        }
        // Proxy and DNS use bind tests through leasePort and fall back to their preferred numbers
        // when it returns null.
        PortLease proxyLease = leasePort(8086, "代理");
        PortLease dnsLease = leasePort(8053, "DNS");
        CONTROL_PORT = controlLease != null ? controlLease.port : 8085;
        PROXY_PORT = proxyLease != null ? proxyLease.port : 8086;
        DNS_PORT = dnsLease != null ? dnsLease.port : 8053;
        // Leases are released at once so the core can bind these ports itself; nothing holds them
        // in between.
        if (controlLease != null) {
            controlLease.release();
        }
        if (proxyLease != null) {
            proxyLease.release();
        }
        if (dnsLease != null) {
            dnsLease.release();
        }
        try {
            // Saved to the multi-process store so readers such as probeTunStatus use the chosen
            // ports. A write failure is only logged.
            sessionStore.encode("vpk_port_control", CONTROL_PORT);
            sessionStore.encode("vpk_port_proxy", PROXY_PORT);
            sessionStore.encode("vpk_port_dns", DNS_PORT);
        } catch (Throwable t) {
            logger.w("LocalVPNService", "allocateCorePorts: 写 MMKV 失败(主进程将回退预留端口)", t);
        }
        logger.i("LocalVPNService", String.format(Locale.ENGLISH,
                "端口分配: 控制=%d(%s) 代理=%d(%s) DNS=%d(%s)",
                CONTROL_PORT, portLabel(CONTROL_PORT, 8085), PROXY_PORT, portLabel(PROXY_PORT, 8086),
                DNS_PORT, portLabel(DNS_PORT, 8053)));
        // A port that differs from its preferred number counts as a fallback. Any fallback sends
        // one PORT_FALLBACK stat listing all three ports, with each fallen-back one tagged
        // (fb,preferred).
        boolean controlFallback = CONTROL_PORT != 8085;
        boolean proxyFallback = PROXY_PORT != 8086;
        boolean dnsFallback = DNS_PORT != 8053;
        if (controlFallback || proxyFallback || dnsFallback) {
            String detail = StatManager.truncateForStat("control=" + CONTROL_PORT + (controlFallback ? "(fb,8085)" : "")
                    + " proxy=" + PROXY_PORT + (proxyFallback ? "(fb,8086)" : "")
                    + " dns=" + DNS_PORT + (dnsFallback ? "(fb,8053)" : "")
                    + " brand=" + Build.BRAND + " model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
            HttpUtils.stat("PORT_FALLBACK", detail);
            Log.d("StatManager", "端口回退: " + detail);
        }
        logger.i("LocalVPNService", String.format(Locale.ENGLISH,
                "VpkCore 端口配置: 控制=%d 代理=%d DNS=%d", CONTROL_PORT, PROXY_PORT, DNS_PORT));

        String baseDir = MainApplication.instance.manager.runningPath;
        // The config files live under runningPath/vpk/data, the same data directory startCore
        // passes to VpkCore.start.
        File launcherCfg = new File(baseDir, "vpk/data/launcher/config.json");
        File smartRouterCfg = new File(baseDir, "vpk/data/smart_router/config.json");
        // 写文件前确保父目录存在
        if (launcherCfg.getParentFile() != null) launcherCfg.getParentFile().mkdirs();
        if (smartRouterCfg.getParentFile() != null) smartRouterCfg.getParentFile().mkdirs();
        try {
            // launcher 只需要 control_port
            String launcherContent = String.format(Locale.ENGLISH,
                    "{\"control_port\":%d}\n", CONTROL_PORT);
            // Example with ports 8085, 8086 and 8053: launcher gets {"control_port":8085} and
            // smart_router gets {"proxy_port":8086,"udp_relay_port":8086,"dns_port":8053}. The
            // relay can share the proxy number because tryLeasePort checked UDP on it too.
            FileUtils.writeToFile(launcherContent.getBytes(), launcherCfg);

            // smart_router 的 proxy_port/udp_relay_port 共用同一个代理端口
            String cfgContent = String.format(Locale.ENGLISH,
                    "{\"proxy_port\":%d,\"udp_relay_port\":%d,\"dns_port\":%d}\n",
                    PROXY_PORT, PROXY_PORT, DNS_PORT);
            FileUtils.writeToFile(cfgContent.getBytes(), smartRouterCfg);

            logger.d("LocalVPNService", "VpkCore 配置文件写入成功");

        } catch (Throwable t) {
            logger.e("LocalVPNService", "VpkCore 配置文件写入失败 - 使用 Rust 端默认配置", t);
            // 删除残缺配置, 让 VpkCore 使用默认配置
            if (launcherCfg.exists()) FileUtils.deleteDir(launcherCfg);
            if (smartRouterCfg.exists()) FileUtils.deleteDir(smartRouterCfg);
        }

        // The service starts out not running; setupVpnByCore sets the flag to true.
        MainApplication.instance.manager.setVpnRunning(false);
        logger.i("LocalVPNService", "LocalVPNService onCreate完成 - 初始VPN状态设为false, " + serviceStateDump());
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        logger.i("LocalVPNService", "=== LocalVPNService 开始销毁 ===, " + MainApplication.buildLogLine(this, "LocalVPNService.onDestroy") + ", " + serviceStateDump());
        VpnFileLogger.getProcessInstance(this).i("LocalVPNService", MainApplication.buildLogLine(this, "LocalVPNService.onDestroy") + ", " + serviceStateDump());
        // 停止前台服务
        stopForeground(true);
        logger.d("LocalVPNService", "前台服务已停止");

        // 清理资源
        logger.i("LocalVPNService", "cleanup(onDestroy): 清理资源, " + serviceStateDump());
        CloseUtils.close(new Closeable[]{null});
        stopDataplaneProber();
        // shutdownNow interrupts running tasks, and a new pool is created so any later submit
        // still finds a live executor.
        executorService.shutdownNow();
        executorService = Executors.newCachedThreadPool();

        if (networkChangeReceiver != null) {
            try {
                unregisterReceiver(networkChangeReceiver);
            } catch (Exception e) {
            }
            networkChangeReceiver = null;
        }
        cancelForegroundNotification(this);

        VpnThread thread = vpnThread;
        if (thread != null) {
            thread.interrupt();
            vpnThread = null;
        }

        try {
            logger.i("LocalVPNService", "stopCore: enter, " + MainApplication.buildLogLine(this, "stopCore.enter") + ", " + serviceStateDump());
            // The native core is stopped only here; teardownAndKill leaves it running until the
            // service is destroyed.
            VpkCore.stop();
            logger.i("LocalVPNService", "VpkCore.stop ok, " + MainApplication.buildLogLine(this, "stopCore.ok"));
        } catch (Throwable t) {
            logger.w("LocalVPNService", "VpkCore.stop threw", t);
        }

        stopForeground(true);
        MainApplication.instance.manager.setVpnRunning(false);
        logger.i("LocalVPNService", "=== LocalVPNService 销毁完成 ===");
        // The logger is closed last, because every earlier step logs.
        if (logger != null) {
            logger.i("LocalVPNService", "关闭文件日志系统");
            logger.shutdown();
        }
    }

    @Override
    public final void onRevoke() {
        super.onRevoke();
        logger.w("LocalVPNService", "=== VPN权限被用户撤销 ===, " + MainApplication.buildLogLine(this, "LocalVPNService.onRevoke") + ", " + serviceStateDump());
        // Permission was revoked: a full teardown, which also clears vpn_user_desired.
        teardownAndKill("onRevoke");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        logger.i("LocalVPNService", "onStartCommand: flags=" + flags + ", startId=" + startId
                + ", intent=" + (intent != null ? intent.toString() : "null")
                + ", " + MainApplication.buildLogLine(this, "LocalVPNService.onStartCommand")
                + ", " + serviceStateDump());
        dumpProcessSnapshot(0L, "service-onStartCommand-" + startId);

        // 系统粘性重建、重试或自愈闹钟拉起时尝试自愈
        final boolean selfHeal = intent != null && intent.getBooleanExtra("vpn_self_heal", false);
        // Self-heal runs for a sticky restart (null intent), a retry flag, or an explicit
        // vpn_self_heal intent such as the alarm; any other command only logs. START_STICKY is
        // returned in every case.
        if (intent == null || (flags & START_FLAG_RETRY) != 0 || selfHeal) {
            final String srcExtra = intent != null ? intent.getStringExtra("vpn_self_heal_src") : null;
            // Source label: the intent's own src extra wins; otherwise "main" for a self-heal
            // intent without one, "sticky" for a null intent, and "retry" for the rest.
            final String src = srcExtra != null ? srcExtra
                    : selfHeal ? "main" : (intent == null ? "sticky" : "retry");
            StatManager.reportVpnSelfHeal("sticky_recreate", "brand=" + Build.BRAND
                    + " sdk=" + Build.VERSION.SDK_INT
                    + " desired=" + MainApplication.instance.manager.configStore.getBoolean("vpn_user_desired", false)
                    + " vpnThread=" + (vpnThread != null) + " nullIntent=" + (intent == null) + " src=" + src);
            try {
                // Checks run in this order: existing tunnel thread, user not wanting the VPN, VPN
                // permission missing (prepare returns an intent), another self-heal in flight.
                // Each skip is reported with its reason.
                if (vpnThread != null) {
                    logger.i("LocalVPNService", "自愈: VpnThread 已存在,跳过");
                    StatManager.reportVpnSelfHeal("skip", "reason=already_running");
                } else if (!MainApplication.instance.manager.configStore.getBoolean("vpn_user_desired", false)) {
                    logger.i("LocalVPNService", "自愈: 用户未期望开启 (vpn_user_desired=false),保持空闲");
                    StatManager.reportVpnSelfHeal("skip", "reason=not_desired");
                } else if (VpnService.prepare(this) != null) {
                    logger.w("LocalVPNService", "自愈: VPN 权限已撤销 (prepare!=null),清意图标志并保持空闲");
                    StatManager.reportVpnSelfHeal("skip", "reason=no_permission");
                    // Lost permission also clears the desire flag, so later sticky starts skip at
                    // the not_desired check.
                    MainApplication.instance.manager.configStore.putBoolean("vpn_user_desired", false);
                } else if (!selfHealInFlight.compareAndSet(false, true)) {
                    logger.i("LocalVPNService", "自愈: 已有自愈流程进行中,跳过");
                    StatManager.reportVpnSelfHeal("skip", "reason=in_flight");
                } else {
                    // 120s 窗口内最多重建 3 次,达上限则断开
                    AppStorage am = MainApplication.instance.manager;
                    // Allows three rebuilds per 120 s window, and a window older than 120000 ms
                    // restarts at count 0. Example: count 3 inside the window gives up and tears
                    // down; count 1 starts rebuild #2.
                    long now = System.currentTimeMillis();
                    long windowStart = am.configStore.getLong("selfheal_window_start", 0L);
                    int count = am.configStore.getInt("selfheal_count", 0);
                    if (now - windowStart > 120000L) {
                        am.configStore.putLong("selfheal_window_start", now);
                        am.configStore.putInt("selfheal_count", 0);
                        count = 0;
                    }
                    if (count >= 3) {
                        String giveupDetail = "count=" + count + " windowSec=120";
                        logger.e("LocalVPNService", "自愈: giveup " + giveupDetail + " → 诚实断开");
                        StatManager.reportVpnSelfHeal("giveup", giveupDetail);
                        // The in-flight flag is cleared before teardownAndKill, which in turn
                        // clears vpn_user_desired.
                        selfHealInFlight.set(false);
                        teardownAndKill("self-heal-giveup");
                    } else {
                        int newCount = count + 1;
                        am.configStore.putInt("selfheal_count", newCount);
                        logger.w("LocalVPNService", "自愈: START_STICKY rebuild #" + newCount);
                        StatManager.reportVpnSelfHeal("start", "seq=" + newCount);
                        try {
                            String preparingTitle = getString(R.string.app_name);
                            String preparingText = getString(R.string.vpn_preparing);
                            // The service enters the foreground before SelfHealTask is submitted.
                            // A failure here is logged and the rebuild continues.
                            showForegroundNotification(preparingTitle, preparingText);
                        } catch (Throwable nt) {
                            logger.w("LocalVPNService", "自愈: startForeground 失败(继续)", nt);
                        }
                        // This method does not clear the in-flight flag after a successful submit.
                        executorService.submit(new SelfHealTask(newCount, 1, this));
                    }
                }
            } catch (Throwable t) {
                logger.e("LocalVPNService", "自愈: maybeSelfHeal 异常", t);
                selfHealInFlight.set(false);
            }
        }
        return START_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent intent) {
        try {
            // The next process classifies an exit within 5 s of this timestamp as user-closed and
            // does not set the keep-alive guide flag for it.
            sessionStore.encode("vpn_task_removed_ts", System.currentTimeMillis());
            logger.i("LocalVPNService", "onTaskRemoved: 用户主动滑掉任务,落 task-removed 标记(下次启动据此免弹引导)");
        } catch (Throwable ignored) {
        }
        HttpUtils.track("app_task_removed", "", "");
        super.onTaskRemoved(intent);
    }

    // 用受保护的 socket 直连外网,检测物理网络是否可达
    public final String probeDirectConnect() {
        // Returns ok(Nms), fail(ExceptionClass) or skip(protect_failed). The connect goes to port
        // 443 on DIRECT_PROBE_HOST with a 600 ms timeout.
        Socket socket = null;
        try {
            socket = new Socket();
            // Binding first gives the socket a descriptor that protect can exempt from the VPN, so
            // the probe tests the underlying network rather than the tunnel.
            socket.bind(null);
            if (!protect(socket)) {
                return "skip(protect_failed)";
            }
            long startedAt = SystemClock.elapsedRealtime();
            socket.connect(new InetSocketAddress(DIRECT_PROBE_HOST, 443), 600);
            return "ok(" + (SystemClock.elapsedRealtime() - startedAt) + "ms)";
        } catch (Throwable t) {
            return "fail(" + t.getClass().getSimpleName() + ")";
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public final boolean isProxyServing() {
        long now = System.currentTimeMillis();
        // Example: a check at t=0 runs a fresh handshake, a call at t=400 ms returns the cached
        // value, and a call at t=1000 ms runs a new handshake.
        if (now - proxyCheckTime < 1000L) {
            return proxyServingCached;
        }
        boolean serving = checkSocks5Handshake(PROXY_PORT);
        proxyServingCached = serving;
        proxyCheckTime = now;
        // A failure is logged only when a fresh check ran, not on cached replies.
        if (!serving) {
            VpnFileLogger log = logger;
            if (log != null) {
                log.w("LocalVPNService",
                        "proxyServing: 代理端口 " + PROXY_PORT + " SOCKS5 握手失败(核心带残/端口被占?) → 判定未就绪");
            }
        }
        return serving;
    }

    public final void registerNetworkReceiver() {
        logger.d("LocalVPNService", "注册网络状态监听器");

        // 先注销旧的
        if (networkChangeReceiver != null) {
            // If unregistering throws, the old reference is simply overwritten by the new
            // receiver.
            try {
                unregisterReceiver(networkChangeReceiver);
                networkChangeReceiver = null;
                logger.d("LocalVPNService", "已注销旧的网络状态监听器");
            } catch (Exception e) {
                logger.w("LocalVPNService", "注销旧的网络状态监听器失败", e);
            }
        }

        networkChangeReceiver = new NetworkChangeReceiver();
        try {
            // Listens for CONNECTIVITY_ACTION. A registration failure is only logged, and the
            // field keeps the unregistered instance.
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, filter);
            logger.i("LocalVPNService", "网络状态监听器注册成功");
        } catch (Exception e) {
            logger.e("LocalVPNService", "网络状态监听器注册失败", e);
        }
    }

    // 上报上次记录之后 :vpn 进程的所有退出信息
    @TargetApi(30)
    public final void reportLastProcessExit(long sessionStartTs, boolean sessionWasRunning) {
        // Reports each :vpn exit newer than vpn_last_exit_ts, then moves that anchor to the newest
        // reported timestamp and clears the one-shot intentional-exit and task-removed markers.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        MMKV store = sessionStore;
        long lastExitTs = store.decodeLong("vpn_last_exit_ts", 0L);
        if (lastExitTs == 0L) {
            // 首次运行只记锚点
            store.encode("vpn_last_exit_ts", System.currentTimeMillis());
            // On the very first run it only stores now as the anchor and reports nothing, so exits
            // older than the anchor are never reported.
            return;
        }
        long intentionalExitTs = store.decodeLong("vpn_intentional_exit_ts", 0L);
        String intentionalReason = store.decodeString("vpn_intentional_exit_reason", "");
        long taskRemovedTs = store.decodeLong("vpn_task_removed_ts", 0L);
        long procStartTs = store.decodeLong("vpn_proc_start_ts", 0L);
        long coreReadyTs = store.decodeLong("vpn_core_ready_ts", 0L);
        List<ApplicationExitInfo> exitInfos = ProcessExitInfos.query(activityManager);
        ArrayList<ApplicationExitInfo> vpnExits = new ArrayList<>();
        for (ApplicationExitInfo info : exitInfos) {
            String processName = info.getProcessName();
            // Keeps process names ending in :vpn, and only exits after the anchor.
            if (processName != null && processName.endsWith(":vpn") && info.getTimestamp() > lastExitTs) {
                vpnExits.add(info);
            }
        }
        // Walks the list from the end. The anchor takes the largest timestamp seen, so the order
        // affects only the order of reports.
        for (int i = vpnExits.size() - 1; i >= 0; i--) {
            ApplicationExitInfo info = vpnExits.get(i);
            String description = info.getDescription();
            // 与主动自杀时间吻合的 SIGNALED 视为自杀
            boolean selfKill = intentionalExitTs > 0L && info.getReason() == 2
                    && Math.abs(info.getTimestamp() - intentionalExitTs) <= 5000L;
            // && binds tighter than ||: a description containing swipe always counts as
            // user-closed. Otherwise the exit must be within 5000 ms of the task-removed timestamp
            // and not be a self-kill.
            boolean userClosedTask = description != null && description.toLowerCase().contains("swipe")
                    || !selfKill && taskRemovedTs > 0L && Math.abs(info.getTimestamp() - taskRemovedTs) <= 5000L;
            String reasonLabel;
            if (selfKill) {
                reasonLabel = "SELF_KILL(" + info.getReason() + ")";
            } else {
                String reasonName;
                switch (info.getReason()) {
                    case 1:
                        reasonName = "EXIT_SELF";
                        break;
                    case 2:
                        reasonName = "SIGNALED";
                        break;
                    case 3:
                        reasonName = "LOW_MEMORY";
                        break;
                    case 4:
                        reasonName = "CRASH";
                        break;
                    case 5:
                        reasonName = "CRASH_NATIVE";
                        break;
                    case 6:
                        reasonName = "ANR";
                        break;
                    case 7:
                        reasonName = "INIT_FAIL";
                        break;
                    case 8:
                        reasonName = "PERMISSION_CHANGE";
                        break;
                    case 9:
                        reasonName = "EXCESSIVE_RESOURCE";
                        break;
                    case 10:
                        reasonName = "USER_REQUESTED";
                        break;
                    case 11:
                        reasonName = "USER_STOPPED";
                        break;
                    case 12:
                        reasonName = "DEPENDENCY_DIED";
                        break;
                    case 13:
                        reasonName = "OTHER";
                        break;
                    case 14:
                        reasonName = "FREEZER";
                        break;
                    case 15:
                        reasonName = "PACKAGE_STATE_CHANGE";
                        break;
                    case 16:
                        reasonName = "PACKAGE_UPDATED";
                        break;
                    default:
                        reasonName = "UNKNOWN";
                        break;
                }
                reasonLabel = reasonName + "(" + info.getReason() + ")";
            }
            // Time from session start to the exit when a session was running, else -1. Example:
            // session start 1000000 and exit at 1090000 give 90000.
            long connectedMs = sessionWasRunning && sessionStartTs > 0L && info.getTimestamp() >= sessionStartTs
                    ? info.getTimestamp() - sessionStartTs : -1L;
            String selfKillReason = selfKill && !intentionalReason.isEmpty() ? intentionalReason : null;
            // Uptime and phase are computed only for exits that were neither self-kill nor
            // user-closed. The phase is running if the exit came after the session start, bringup
            // if after the core-ready time, otherwise early.
            boolean uptimeKnown = procStartTs > 0L && info.getTimestamp() >= procStartTs && !selfKill && !userClosedTask;
            long uptimeMs = uptimeKnown ? info.getTimestamp() - procStartTs : -1L;
            String phase = null;
            if (uptimeKnown) {
                phase = sessionWasRunning && sessionStartTs > 0L && info.getTimestamp() >= sessionStartTs ? "running"
                        : coreReadyTs > 0L && info.getTimestamp() >= coreReadyTs ? "bringup" : "early";
            }
            String detail = StatManager.truncateForStat("reason=" + reasonLabel + " status=" + info.getStatus()
                    + " importance=" + info.getImportance() + " sessionWasRunning=" + sessionWasRunning
                    + (phase != null ? " phase=" + phase : "")
                    + (uptimeMs >= 0L ? " uptimeMs=" + uptimeMs : "")
                    + (connectedMs >= 0L ? " connectedMs=" + connectedMs : "")
                    + (selfKillReason != null ? " selfKillReason=" + selfKillReason : "")
                    + (userClosedTask ? " userClosedTask=true" : "")
                    + " ts=" + info.getTimestamp() + " desc=" + info.getDescription());
            HttpUtils.stat("DATAPLANE_PROC_EXIT", detail);
            Log.d("StatManager", "上次进程退出: " + detail);
            int reason = info.getReason();
            // The keep-alive guide flag is set only for exits during a running session with reason
            // 2, 3, 10, 12, 13 or 14 (SIGNALED, LOW_MEMORY, USER_REQUESTED, DEPENDENCY_DIED,
            // OTHER, FREEZER in the switch above), excluding self-kills and user-closed tasks.
            if (sessionWasRunning && !selfKill && !userClosedTask && reason != 16
                    && (reason == 2 || reason == 3 || reason == 10 || reason == 12 || reason == 13 || reason == 14)) {
                if (description != null && description.contains("due to ")) {
                    // Keeps only the trimmed text after the last "due to ": "killed due to low
                    // memory" becomes "low memory".
                    description = description.substring(description.lastIndexOf("due to ") + 7).trim();
                }
                KeepAliveGuide.markKilledWhileConnected(description);
            }
            if (info.getTimestamp() > lastExitTs) {
                lastExitTs = info.getTimestamp();
            }
        }
        store.encode("vpn_last_exit_ts", lastExitTs);
        if (intentionalExitTs > 0L) {
            store.encode("vpn_intentional_exit_ts", 0L);
            store.encode("vpn_intentional_exit_reason", "");
        }
        if (taskRemovedTs > 0L) {
            store.encode("vpn_task_removed_ts", 0L);
        }
    }

    public final void scheduleTeardown(String reason) {
        // Posts a DispatchTask carrying the reason to the main thread 120 ms later.
        new Handler(Looper.getMainLooper()).postDelayed(new DispatchTask(this, 1, reason), 120L);
    }

    /**
     * Log-only summary. prober is true while a scheduled future exists and is not done.
     */
    public final String serviceStateDump() {
        StringBuilder builder = new StringBuilder("serviceState{vpnThread=")
                .append(vpnThread == null ? "null"
                        : "id=" + vpnThread.getId() + ", alive=" + vpnThread.isAlive() + ", state=" + vpnThread.getState())
                .append(", vpnInterface=").append(false).append(", prober=");
        Future<?> future = proberFuture;
        return builder.append(future != null && !future.isDone()).append('}').toString();
    }

    public final synchronized void setupVpnByCore() {
        // Refuses once teardownAndKill has set tearingDown.
        if (tearingDown) {
            logger.w("LocalVPNService", "setupVpnByCore: 正在 teardown/杀进程,跳过建立 TUN");
            return;
        }
        VpnFileLogger log = logger;
        StringBuilder enterLine = new StringBuilder("setupVpnByCore: 准备建立 TUN, ")
                .append(MainApplication.buildLogLine(this, "setupVpnByCore.enter"))
                .append(", ").append(serviceStateDump()).append(", coreRunning=");
        boolean coreRunning = false;
        try {
            // Core readiness is only logged; setup goes ahead whether or not the core is ready.
            coreRunning = VpnManager.isCoreReady();
        } catch (Throwable ignored) {
        }
        log.i("LocalVPNService", enterLine.append(coreRunning).toString());
        // The running flag and vpn_user_desired are set before any tunnel exists, and they stay
        // set even when a thread already exists.
        MainApplication.instance.manager.setVpnRunning(true);
        // 标记用户期望 VPN 运行(自愈的前提条件)
        MainApplication.instance.manager.configStore.putBoolean("vpn_user_desired", true);

        String initialTitle = getString(R.string.app_name);
        String initialContent = getString(R.string.vpn_is_running);
        showForegroundNotification(initialTitle, initialContent);

        try {
            // An existing thread means a tunnel is already up: only the network receiver is
            // re-registered, with no new thread or prober restart.
            if (vpnThread != null) {
                logger.w("LocalVPNService", "VPN 线程已存在，跳过创建");
                cancelForegroundNotification(this);
                registerNetworkReceiver();
                return;
            }
            VpnConfig config = new VpnConfig.Builder()
                    .setMtu(1500)
                    .setIpAddress(new IpAddress("10.0.0.2", 24))
                    .addRoute(new IpAddress("0.0.0.0", 0))
                    .setEnableDnsProxy(true)
                    .setDnsProxyAddress(new InetSocketAddress("127.0.0.1", DNS_PORT))
                    .setSocksProxyAddress(new InetSocketAddress("127.0.0.1", PROXY_PORT))
                    .addDnsServer("1.1.1.1")
                    .setSession(getString(R.string.app_name))
                    .setConfigureIntent(buildConfigureIntent())
                    .addDisallowedApplication(getPackageName())
                    .addDisallowedApplication("me.getscreen.agent")
                    .addDisallowedApplication("com.renrarix.vpn")
                    .addDisallowedApplication("com.talreria.open")
                    .addDisallowedApplication("acc.pi.network")
                    .build();
            // The two handler arguments are separate VpnEventHandler instances bound to this
            // service.
            vpnThread = new VpnThread(this, config,
                    new VpnEventHandler(this),
                    new VpnEventHandler(this));
            logger.i(
                    "LocalVPNService",
                    "setupVpnByCore: VpnThread created, threadId=" + vpnThread.getId()
                            + ", state=" + vpnThread.getState()
                            + ", " + MainApplication.buildLogLine(this, "setupVpnByCore.threadCreated"));
            vpnThread.start();
            logger.i(
                    "LocalVPNService",
                    "setupVpnByCore: VpnThread.start called, threadId=" + vpnThread.getId()
                            + ", state=" + vpnThread.getState()
                            + ", " + serviceStateDump());
            // A second process snapshot is taken 2.5 s later, once the thread has had time to
            // start.
            dumpProcessSnapshot(2500L, "after-vpn-thread-start");
            cancelForegroundNotification(this);
            registerNetworkReceiver();
            // The network receiver, prober and DNS push follow the thread start; the prober first
            // runs 15 s later.
            startDataplaneProber();
            // 把系统 DNS 注入给 VpkCore 作为上游
            pushSystemDnsToCore(this);

            // 记录会话标记,供下次进程启动判断异常退出
            try {
                // Session markers are written only after the steps above succeed, so the next
                // onCreate treats a missing teardown as an abnormal exit.
                sessionStore.encode("vpn_session_running", true);
                sessionStore.encode("vpn_session_start_ts", System.currentTimeMillis());
            } catch (Throwable ignore) { }

            logger.i("LocalVPNService", "VPN 线程已启动 (数据面 vpk-tun 进程内, 全量入栈), " + serviceStateDump());
        } catch (Throwable t) {
            logger.e("LocalVPNService", "setupVpnByCore: 失败", t);
            // Any failure rolls back the running flag and interrupts a partly started thread;
            // vpn_user_desired stays true.
            MainApplication.instance.manager.setVpnRunning(false);
            VpnThread thread = vpnThread;
            if (thread != null) {
                thread.interrupt();
                vpnThread = null;
            }
        }
    }

    public static final class TunStatus {
        /**
         * reachable is true only for a parsed 200 reply, ok mirrors that reply's ok field, and
         * detail is a log string.
         */
        public final boolean reachable;
        public final boolean ok;
        public final String detail;

        public TunStatus(String detail, boolean reachable, boolean ok) {
            this.reachable = reachable;
            this.ok = ok;
            this.detail = detail;
        }
    }

    // 临时占住的本地 TCP/UDP 端口
    public static final class PortLease {
        /**
         * The number actually bound, which differs from the requested one when 0 was asked for.
         */
        public final int port;
        public final ServerSocket serverSocket;
        public final DatagramSocket datagramSocket;

        public PortLease(int port, ServerSocket serverSocket, DatagramSocket datagramSocket) {
            this.port = port;
            this.serverSocket = serverSocket;
            this.datagramSocket = datagramSocket;
        }

        /**
         * Closes the two sockets separately, so a failing close on one still closes the other.
         */
        public final void release() {
            try {
                ServerSocket server = serverSocket;
                if (server != null) {
                    server.close();
                }
            } catch (Throwable ignored) {
            }
            try {
                DatagramSocket datagram = datagramSocket;
                if (datagram != null) {
                    datagram.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
