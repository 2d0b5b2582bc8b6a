/*
 * Runs once per app process, in every process, to build shared state. It sets the WebView data
 * suffix for secondary processes, then wires AppContainer's prefs, store, config and failover. It
 * also sets up MMKV, the main Handler, AppStorage and the crash handler. Only the main process
 * rebinds to an already running VPN service, starts WebInitializer, counts started activities to
 * track foreground and background moves, and queues the crash-log upload. The VPN process clears
 * the stored running flag. Each process check matches this pid against ActivityManager's running
 * processes.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.meituan.android.walle.WalleChannelReader;
import com.talreria.open.http.WebParams;
import com.talreria.open.service.ILocalVPNService;
import com.talreria.open.service.LocalVPNService;
import com.talreria.open.ui.AdActivity;
import com.talreria.open.ui.SplashAdActivity;
import com.talreria.open.util.HttpUtils;
import com.talreria.open.util.ShellUtils;
import com.talreria.open.util.VpnFileLogger;
import com.tencent.mmkv.MMKV;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainApplication extends Application {
    /**
     * Cached pool: threads are made on demand and reused while idle; submitTask is the entry point
     * into it.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    // 进程启动标识：启动时间（36 进制）+ 随机串
    public static final String processBootId =
            Long.toString(System.currentTimeMillis(), 36) + "-" +
            UUID.randomUUID().toString().substring(0, 8);

    // elapsedRealtime 时间
    public static final long processStartTime = SystemClock.elapsedRealtime();

    public final void submitTask(Runnable task) {
        // The returned Future is dropped, so anything the task throws stays captured in that
        // Future and is not rethrown anywhere.
        executor.submit(task);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because later steps read it: AppStorage is built from it and it is the
        // fallback context for the VPN rebind.
        instance = this;
        channel = WalleChannelReader.getChannel(this);

        // The main process is the one named exactly as the package; secondary processes carry a
        // ":name" suffix.
        boolean isMainProcess = isProcessNamed(this, getPackageName());

        // 非主进程设置独立的 WebView 数据目录后缀，避免冲突
        if (!isMainProcess) {
            final int appPid = android.os.Process.myPid();
            final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            final List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
            String appProcessName = null;
            if (processInfos != null) {
                for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                    if (info.pid == appPid) {
                        // Only the text after the last colon is used, e.g. "pkg:vpn" gives "vpn".
                        // A name with no colon leaves the suffix null, so no suffix is set.
                        final int colonIndex = info.processName.lastIndexOf(':');
                        if (colonIndex >= 0) {
                            appProcessName = info.processName.substring(colonIndex + 1);
                        }
                        break;
                    }
                }
            }
            try {
                // The suffix API exists only from API 28; exceptions are swallowed so a failure
                // here does not stop startup.
                if (appProcessName != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WebView.setDataDirectorySuffix(appProcessName);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        final AppContainer appContainer = AppContainer.instance;
        final HostConfig config = new HostConfig();
        appContainer.context = getApplicationContext();
        appContainer.prefs = getSharedPreferences("asdb98hg", MODE_PRIVATE);
        AppStore store;
        // Checked and created under the class lock, so a store made elsewhere is reused rather
        // than replaced.
        synchronized (AppStore.class) {
            if (AppStore.instance == null) {
                AppStore.instance = new AppStore(this);
            }
            store = AppStore.instance;
        }
        appContainer.store = store;
        appContainer.config = config;
        appContainer.pendingTask = null;

        // A logger already held in appContainer.monitor is attached first and then replaced below
        // by the new ResultHandler, which stays attached from then on.
        final HostFailover failover = new HostFailover(appContainer.prefs, appContainer.config, appContainer.hosts,
                appContainer.fallbackHosts, appContainer.listener, appContainer.store, appContainer.dispatcher,
                new FailoverCallback(15, appContainer));

        if (appContainer.monitor != null) {
            failover.logger = appContainer.monitor;
        }
        // The failover is published into the container before the ResultHandler exists, so it is
        // read back from there below.
        appContainer.hostFailover = failover;

        // 创建结果处理器并挂到故障转移实例上
        final ResultHandler resultHandler = new ResultHandler();
        appContainer.monitor = resultHandler;

        final HostFailover failoverForHandler = appContainer.hostFailover;
        if(failoverForHandler != null){
            failoverForHandler.logger = resultHandler;
        }

        // 初始化 MMKV
        MMKV.initialize(this);

        // 初始化主线程 Handler
        mainHandler = new Handler(Looper.getMainLooper());

        // 初始化 AppStorage
        manager = new AppStorage(instance);

        // The log line records which process ran onCreate, with pid and uptime, through
        // buildLogLine.
        VpnFileLogger.getProcessInstance(this).i("V-App", buildLogLine(this, "App.onCreate"));

        // 崩溃监听
        final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler that was default before is handed to CrashHandler along with this app.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, systemHandler));

        if (isProcessNamed(this, getPackageName())) {
            // 清理遗留的历史 key
            WebParams.purgeLegacyBaseKeys();

            // 服务恢复：如果 VPN 服务还在运行，只重新绑定（不会启动服务）
            ILocalVPNService currentService = VpnManager.service;
            Context applicationContext = getApplicationContext();
            // The raw value is stored before the null fallback, so VpnManager.appContext can be
            // null while the local context falls back to instance.
            VpnManager.appContext = applicationContext;
            if (applicationContext == null) {
                applicationContext = instance;
            }
            // Each break leaves this block and goes straight on to WebInitializer; nothing else in
            // the main-process branch is skipped.
            restoreAccess:
            {
                // With no running service there is nothing to rebind, and binding here with
                // BIND_AUTO_CREATE would create it.
                if (!VpnManager.isServiceRunning(applicationContext)) {
                    Log.d("VPNManager", "restoreServiceAccessIfRunning: service not running");
                    break restoreAccess;
                }
                final Object lock = VpnManager.lock;
                final SessionState bindState;
                // Lock order is VpnManager.lock and then the session state, matching the rollback
                // below, which takes only VpnManager.lock.
                synchronized (lock) {
                    // binding and state are set under lock, so a concurrent bind attempt
                    // sees the flag and skips instead of binding a second time.
                    if (VpnManager.service != null || VpnManager.binding) {
                        Log.d("VPNManager", "restoreServiceAccessIfRunning: skip, sService="
                                + (VpnManager.service != null) + ", sBinding=" + VpnManager.binding);
                        break restoreAccess;
                    }
                    bindState = VpnManager.state;
                    synchronized (bindState) {
                        bindState.active = true;
                        bindState.closed = false;
                    }
                    VpnManager.binding = true;
                }
                VpnManager.log("restoreServiceAccessIfRunning: binding existing service only");
                try {
                    // Any earlier connection is dropped first so the shared connection object is
                    // not bound twice.
                    VpnManager.unbindStaleConnection("restoreServiceAccessIfRunning");
                    boolean bound = applicationContext.bindService(
                            new Intent(applicationContext, LocalVPNService.class),
                            VpnManager.connection, Context.BIND_AUTO_CREATE);
                    // bound is set only when bindService returned true.
                    if (bound) {
                        VpnManager.bound = true;
                    }
                    VpnManager.log("restoreServiceAccessIfRunning: bindService result=" + bound
                            + ", connRegistered=" + VpnManager.bound);
                    // The flags set above are rolled back under the same lock, so a stale binding
                    // does not block later bind attempts.
                    if (!bound) {
                        // Brand, SDK level and model are added so bind failures can be grouped by
                        // device, then cut to the stat length limit.
                        String detail = StatManager.truncateForStat("src=restoreAccess serviceRunning=true brand="
                                + Build.BRAND + " sdk=" + Build.VERSION.SDK_INT + " model=" + Build.MODEL);
                        HttpUtils.stat("VPN_BIND_FAIL", detail);
                        Log.d("StatManager", "服务绑定失败: " + detail);
                        synchronized (lock) {
                            VpnManager.binding = false;
                            bindState.reset();
                        }
                    }
                } catch (Throwable e) {
                    // This path resets VpnManager.state and the binding flag but leaves the bound
                    // flag as it was.
                    Log.w("VPNManager", "restoreServiceAccessIfRunning: bind failed", e);
                    synchronized (VpnManager.lock) {
                        VpnManager.binding = false;
                        VpnManager.state.reset();
                    }
                }
            }

            // 初始化 WebInitializer
            try {
                // Failures are swallowed so WebInitializer cannot break application startup.
                WebInitializer.getInstance().start(this);
            } catch (Throwable ignored) {}
        }

        // 初始化 ShellUtils
        ShellUtils.init(this);

        // 记录 Activity 并统计前后台切换（前后台上报仅在主进程执行）
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(android.app.Activity a, Bundle b) {
                // Kept in every process; the copy-on-write list lets others iterate it while
                // activities are added or removed.
                activities.add(a);
            }
            @Override public void onActivityDestroyed(android.app.Activity a) {
                activities.remove(a);
            }
            @Override public void onActivityStarted(android.app.Activity a) {
                // Counting happens only in the main process; every callback queries
                // ActivityManager again through isProcessNamed.
                if (!isProcessNamed(MainApplication.this, getPackageName())) return;
                if (foregroundCount == 0) {
                    // The first move to foreground in this process posts DelayedTask(0) 2000 ms
                    // later and tracks nothing itself. Each later move from count 0 tracks
                    // app_foreground at once.
                    if (!foregroundChecked) {
                        foregroundChecked = true;
                        mainHandler.postDelayed(new DelayedTask(0), 2000L);
                    } else {
                        HttpUtils.track("app_foreground", "", "");
                    }
                    // The splash check runs on each 0 to 1 move, but not when the started activity
                    // is itself a splash or ad screen.
                    if (!(a instanceof SplashAdActivity) && !(a instanceof AdActivity)) {
                        SplashAdManager.showIfDue(a);
                    }
                }
                foregroundCount++;
            }
            @Override public void onActivityStopped(android.app.Activity a) {
                if (!isProcessNamed(MainApplication.this, getPackageName())) return;
                // Lifecycle callbacks run on the main thread, so the plain int needs no lock.
                // Clamping covers a stop with no matching start: 0 goes to -1, is reset to 0, and
                // app_background is still tracked.
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    HttpUtils.track("app_background", "", "");
                }
            }
            @Override public void onActivityPaused(android.app.Activity a) {}
            @Override public void onActivityResumed(android.app.Activity a) {}
            @Override public void onActivitySaveInstanceState(android.app.Activity a, Bundle outState) {}
        });

        // 主进程：在 LogReportManager 的线程池中执行同步任务（上报本版本的 crash 日志）
        if (isProcessNamed(this, getPackageName())) {
            // Kind 2 is the crash-log upload; it runs on LogReportManager's own executor, not on
            // this class's pool.
            final LogReportManager logReportManager = LogReportManager.getInstance(this);
            final IgnoredReportCallback callback = new IgnoredReportCallback();
            // IgnoredReportCallback ignores both success and failure, so this task's outcome is not
            // observed here.
            logReportManager.executor.execute(new DispatchRunnable(logReportManager, 2, callback));
        }

        // VPN 进程初始化
        if (isVpnProcess(this)) {
            // VPN 进程启动时把 vpnRunning 复位为 false
            VpnFileLogger.getProcessInstance(this).i("V-App", "App.onCreate: vpn process init, reset vpnRunning=false, " + buildLogLine(this, "vpn-process"));
            // manager was created earlier in onCreate, so it is non-null here.
            manager.setVpnRunning(false);
            AppContainer.instance.onVpnProcessInit();
        }
    }

    /**
     * 构建日志行，包含进程信息
     *
     * @param context 上下文
     * @param event   事件名称
     * @return 格式化的日志行
     */
    public static String buildLogLine(Context context, String event) {
        String processName = null;
        // getProcessName exists only from API 28; older devices, or an empty result, fall back to
        // the pid scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        }
        if (processName == null || processName.isEmpty()) {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            // If no running process matches this pid, the name stays "unknown", and isMain and
            // isVpn both come out false.
            processName = "unknown";
            if (procs != null) {
                for (ActivityManager.RunningAppProcessInfo p : procs) {
                    if (p.pid == pid) { processName = p.processName; break; }
                }
            }
        }
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        // processStartTime is set when this class is initialised, so uptime counts from then, e.g.
        // 1500 ms after class load.
        long uptime = SystemClock.elapsedRealtime() - processStartTime;
        boolean isMain = context.getPackageName().equals(processName);
        boolean isVpn = (context.getPackageName() + ":vpn").equals(processName);

        StringBuilder sb = new StringBuilder();
        sb.append("event=").append(event);
        sb.append(", processName=").append(processName);
        sb.append(", pid=").append(pid);
        sb.append(", uid=").append(uid);
        sb.append(", processBootId=").append(processBootId);
        sb.append(", processUptimeMs=").append(uptime);
        sb.append(", thread=").append(Thread.currentThread().getName());
        sb.append(", isMain=").append(isMain);
        sb.append(", isVpn=").append(isVpn);
        return sb.toString();
    }

    /**
     * 判断当前进程是否为指定名称
     *
     * @param context 上下文
     * @param name    进程名称
     * @return 是否为指定进程
     */
    public static boolean isProcessNamed(Context context, String name) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // A null list or no matching pid returns false; the name must match exactly, so "pkg" does
        // not match "pkg:vpn".
        List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == pid && info.processName.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the package has a launch activity to start again. */
    public static boolean canRelaunch(MainApplication app, String packageName) {
        return app.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * Stops the tunnel worker, kills the app's other processes and starts the launch activity
     * again (TaskDispatcher kind 10, which posts DispatchRunnable kind 1).
     */
    public final void relaunch() {
        new TaskDispatcher(10, this).run();
    }

    /**
     * 判断当前进程是否为 VPN 进程
     *
     * @param context 上下文
     * @return 是否为 VPN 进程
     */
    public static boolean isVpnProcess(Context context) {
        // With package "pkg" this checks for a process named "pkg:vpn".
        String vpnProcessName = context.getPackageName() + ":vpn";
        return isProcessNamed(context, vpnProcessName);
    }

    /**
     * Same tag string as the one passed literally to the VPN file logger in onCreate.
     */
    public static final String TAG = "V-App";

    /**
     * Null until onCreate starts in this process.
     */
    public static MainApplication instance;

    // 渠道号（Walle 写入 APK 签名块；没有时为 null）
    public static String channel;

    /**
     * Null until onCreate builds it; each process holds its own instance.
     */
    public AppStorage manager;
    // 全局共享主线程 Handler
    public Handler mainHandler;


    // 已创建的 Activity；前台 Activity 计数（0→1 前台，1→0 后台）
    public final CopyOnWriteArrayList<Activity> activities = new CopyOnWriteArrayList<>();
    /**
     * Number of started minus stopped activities in the main process; 0 means the app is in the
     * background.
     */
    public int foregroundCount = 0;
    // 是否已处理首次进入前台
    public boolean foregroundChecked = false;
}
