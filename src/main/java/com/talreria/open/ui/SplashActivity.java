/*
 * Runs the startup screen: onCreate sets up the views, an endless spinner animation, the
 * permission button and a setup task, and onResume either requests the storage permission or shows
 * the prompt and posts a delayed task. launchMainActivity may run only once at a time. It starts a
 * background speed-test task and blocks until that task signals through a shared boolean array. It
 * then branches on the network verdict to error dialogs, or runs a security handshake on a daemon
 * thread capped at 50 s. Failure counters live on the instance across attempts, and handshake
 * failures can be uploaded as log bundles, with NET failures limited to once per day.
 */
package com.talreria.open.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renrarix.vpn.R;
import com.permissionx.guolindev.PermissionX;
import com.talreria.open.service.LocalVPNService;
import com.talreria.open.util.CloseUtils;
import com.talreria.open.util.SystemBarUtils;
import com.talreria.open.util.VpnFileLogger;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;

import unnamed.AnimationUpdateListener;
import unnamed.AppContainer;
import unnamed.AttestationState;
import unnamed.BackgroundTask;
import unnamed.DeferredTask;
import unnamed.DeviceIdentity;
import unnamed.HandshakeGateTask;
import unnamed.IndexedClickListener;
import unnamed.LogReportManager;
import unnamed.MainApplication;
import unnamed.NoNetworkDialogTask;
import unnamed.ResourceColors;
import unnamed.StatManager;
import unnamed.ResultHandler;
import unnamed.VpkCoreWaitTask;
import unnamed.VpnEventHandler;
import unnamed.VpnManager;
import unnamed.WebSetupTask;

/**
 * 应用启动页面
 *
 * 负责权限申请、环境检查和启动流程协调
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Created in onCreate over the "splash_logs" directory, the same directory
     * reportHandshakeFailure later gathers for upload; onDestroy shuts it down.
     */
    public VpnFileLogger logger;

    public View permissionLayout;

    public View permissionButton;

    public ImageView logoView;

    public TextView titleView;

    public boolean initialized = false;

    /**
     * Set under the instance lock at the start of launchMainActivity so a second caller returns at
     * once; within this class it is cleared again only when the completion wait is interrupted.
     */
    public volatile boolean isLaunching = false;

    /**
     * Set by enterMainActivity; onResume reads it together with isLaunching to skip the permission
     * flow once startup has moved on.
     */
    public volatile boolean isFinished = false;

    private static final String TAG = "SplashActivity";

    /**
     * Counts speed-test failures that happen while public HTTPS still works and are at least 10 s
     * apart; reaching 2 makes the failure reportable as type01, and enterMainActivity resets it to
     * 0.
     */
    public final AtomicInteger failureCount = new AtomicInteger(0);

    /**
     * Wall-clock milliseconds of the last such failure; 0 means no previous failure and disables
     * the 10 s same-fault window.
     */
    public volatile long lastFailureTime = 0;

    /**
     * Replaced with "ERR_SEC_" plus the handshake fail kind on failure; copyFailureLog appends
     * errorDetail only for types starting with "ERR_SEC".
     */
    public volatile String errorCode = "ERR_SEC";

    public volatile String errorDetail = null;

    /**
     * Returns an empty string when DeviceIdentity holds no failure trace, otherwise the trace
     * passed to ResultHandler.concatThree between the " trace=[" and "]" pieces.
     */
    public static String getHandshakeTrace() {
        String t = DeviceIdentity.getInstance().failTrace;
        return t == null ? "" : ResultHandler.concatThree(" trace=[", t, "]");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.logger = VpnFileLogger.getInstance(this, "splash_logs", "splash_");
        logger.i(TAG, "Splash日志系统初始化完成");

        logger.i(TAG, "=== SplashActivity 启动 ===");
        logger.d(TAG, "开始初始化UI组件");

        // The layout must be set before the findViewById calls below, or they would all return
        // null.
        setContentView(R.layout.activity_splash);
        int splashColor = ResourceColors.Resolver.getColor(this, R.color.colorSplashBg);
        // The same resolved splash colour is passed for both colour arguments.
        SystemBarUtils.apply(this, splashColor, splashColor);

        this.permissionLayout = findViewById(R.id.rl_request_permission);
        this.permissionButton = findViewById(R.id.tv_request_permission_btn);
        this.logoView = findViewById(R.id.iv_image);
        this.titleView = findViewById(R.id.tv_title);

        TextView versionTextView = findViewById(R.id.tv_version);
        String version = String.format("version %s", "5.4.32");
        versionTextView.setText(version);
        logger.d(TAG, "UI组件初始化完成");

        logger.d(TAG, "设置启动动画");
        // Counts 1 to 360 every 1.5 s and restarts forever (-1 is ValueAnimator.INFINITE); every
        // frame goes to AnimationUpdateListener with index 1 and this activity.
        ValueAnimator anim = ValueAnimator.ofInt(1, 360);
        anim.setDuration(1500L);
        anim.setRepeatMode(ValueAnimator.RESTART);
        anim.setRepeatCount(-1);
        anim.addUpdateListener(new AnimationUpdateListener(1, this));
        anim.start();
        logger.d(TAG, "启动动画设置完成");

        logger.d(TAG, "初始化权限申请View");
        this.permissionButton.setOnClickListener(new IndexedClickListener(1, this));

        logger.i(TAG, "开始Web环境准备");
        // Setup work is handed to MainApplication.submitTask rather than run inline in onCreate.
        MainApplication.instance.submitTask(new WebSetupTask(this, 1));

        logger.i(TAG, "SplashActivity onCreate 完成");
    }

    @Override
    public final void onResume() {
        super.onResume();

        logger.d(TAG, "onResume - isLaunching=" + this.isLaunching + ", isFinished=" + this.isFinished);

        // 避免在启动流程进行中重复启动
        if (isLaunching || isFinished) {
            logger.d(TAG, "onResume - 启动流程进行中或已完成，跳过权限检查");
            return;
        }

        // 检查权限状态
        if (hasStoragePermission()) {
            logger.d(TAG, "已有权限，直接申请");
            requestStoragePermission();
        } else {
            logger.d(TAG, "无权限，显示申请界面");
            this.titleView.setText(R.string.request_permission_msg_title);
            MainApplication.instance.mainHandler.postDelayed(new WebSetupTask(this, 0), 1000L);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        logger.i(TAG, "=== SplashActivity 销毁 ===");
        if (logger != null) {
            logger.shutdown();
        }
    }

    /**
     * 等待测速结果，并判定公网与公网 HTTPS 是否可用
     */
    public final AppContainer.Result checkSpeedTest() {
        // Blocks the calling thread for up to 20 s on readySignal and then up to 8 s on the
        // public-network latch, so it belongs on a worker thread.
        AppContainer speedTest = AppContainer.instance;
        AppContainer.Result result;
        AppContainer.Session session = null;
        // Locks the singleton so the null checks, creating the session and publishing it as
        // speedTest.session happen together; every call starts a fresh session.
        synchronized (speedTest) {
            if (speedTest.context != null && speedTest.prefs != null
                    && speedTest.store != null && speedTest.client != null) {
                session = new AppContainer.Session(speedTest.context, speedTest.prefs, speedTest.store,
                        speedTest.config, speedTest.options, speedTest.client, speedTest.listener,
                        speedTest.handler);
                speedTest.session = session;
                session.start();
            }
        }
        if (session == null) {
            // 测速未初始化
            result = new AppContainer.Result("", false, true, true);
        } else {
            // The wait ends after 20 s even if the session is not ready; host and success are read
            // in whatever state they are in.
            session.readySignal.block(20000L);
            String host = session.getHost();
            boolean success = session.success.get();
            // 等待公网探测结果，超时或被中断时按有公网处理
            boolean publicNetworkOk = true;
            if (!success) {
                try {
                    if (!session.publicNetworkLatch.await(8000L, TimeUnit.MILLISECONDS)) {
                        session.logWarn("[NET] awaitPublicNetworkOk TIMEOUT, fallback publicNetworkOk=true");
                    } else if (!session.publicNetworkOk.get()) {
                        publicNetworkOk = false;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // True on success, while the probe latch has not yet reached zero, or when the probe
            // saw HTTPS work. Example: success false, latch done, plain network ok, HTTPS false
            // gives Result(host, false, true, false) and the TLS-interception verdict.
            boolean publicHttpsOk = success || session.publicNetworkLatch.getCount() > 0L
                    || session.publicHttpsOk.get();
            if (success) {
                session.logInfo("[VERDICT] success=true, host=" + host);
            } else {
                String verdict = !publicNetworkOk
                        ? "无公网→用户本机网络问题(仅提示检查网络，不上报)"
                        : !publicHttpsOk
                        ? "有明文公网但公网 HTTPS 也全挂→客户端 TLS 被拦截(疑似代理/他家VPN/证书问题)，非我方问题(不上报 type01)"
                        : "有公网(含 HTTPS)→我方线路全挂(待排查，可能上报 type01)";
                session.logWarn("[VERDICT] success=false, publicNetworkOk=" + publicNetworkOk
                        + ", publicHttpsOk=" + publicHttpsOk + ", host=" + host
                        + ", API失败明细[" + session.failureSummary() + "] → " + verdict);
            }
            // 取消尚未完成的请求
            CopyOnWriteArrayList<Call> calls = session.pendingCalls;
            // The list iterator walks a snapshot, and errors from cancel are swallowed so every
            // call in the snapshot gets a cancel attempt before the list is cleared.
            for (Call call : calls) {
                try {
                    call.cancel();
                } catch (Throwable ignore) { }
            }
            calls.clear();
            result = new AppContainer.Result(host, success, publicNetworkOk, publicHttpsOk);
        }
        logger.d(TAG, "SpeedTest状态检查 - Host: " + result.host + ", Success: " + result.success
                + ", PublicNet: " + result.publicNetworkOk);
        if (!result.success) {
            logger.e(TAG, "SpeedTest初始化失败");
        } else {
            logger.i(TAG, "SpeedTest状态正常");
        }
        return result;
    }

    /**
     * 复制启动失败日志到剪贴板
     */
    public final void copyFailureLog(String errorType) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        String text = "-----------------\n启动失败日志\n-----------------\n0、平台: Android\n1、版本号: 5.4.32\n2、错误类型: "
                + errorType + "\n3、设备号: " + MainApplication.instance.manager.obtainDeviceId()
                + "\n4、弹窗时间: " + time + "\n";
        if (errorType != null && errorType.startsWith("ERR_SEC") && errorDetail != null) {
            text = text + "5、失败明细: " + errorDetail + "\n";
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("启动失败日志", text));
            Toast.makeText(this, getString(R.string.log_copied), Toast.LENGTH_SHORT).show();
            logger.i(TAG, "日志已复制到剪贴板");
        }
    }

    /**
     * 检查是否拥有外部存储权限
     */
    public final boolean hasStoragePermission() {
        // Asks PackageManager about this package's own WRITE_EXTERNAL_STORAGE grant instead of
        // checking the runtime permission through the activity.
        boolean hasPermission = getPackageManager().checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                getPackageName()
        ) == PackageManager.PERMISSION_GRANTED;

        logger.d(TAG, "存储权限检查结果: " + hasPermission);
        return hasPermission;
    }

    /**
     * 申请外部存储权限
     */
    public final void requestStoragePermission() {
        logger.i(TAG, "开始申请存储权限");
        // Both the explain-reason step and the final result get their own VpnEventHandler bound to
        // this activity.
        PermissionX.init(this)
            .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .onExplainRequestReason(new VpnEventHandler(this))
            .request(new VpnEventHandler(this));
    }

    /**
     * 启动主界面
     * 
     * 执行顺序:
     * 1. SpeedTest检查 (获取测速地址，检测公网状态)
     * 2. 如果SpeedTest失败且无公网 → 提示用户检查网络 (不上报 type01)
     * 3. 如果SpeedTest失败且公网 HTTPS 也不通 → 显示网络错误对话框 (不上报 type01)
     * 4. 如果SpeedTest失败但有公网 → 连续失败2次才上报 type01 并显示网络错误对话框
     * 5. 如果SpeedTest成功 → 安全握手, 成功则进入主界面
     * 6. 安全握手失败 → 客户端原因且近期未被拒绝时放行, 否则显示安全校验失败对话框
     */
    public final void launchMainActivity() {
        // The check and set must run under one lock; the volatile flag alone would let two threads
        // both see false and both launch.
        synchronized (this) {
            if (this.isLaunching) {
                logger.d(TAG, "launchMainActivity 已在执行中，跳过重复调用");
                return;
            }
            this.isLaunching = true;
        }

        logger.i(TAG, "=== 开始启动主界面流程 ===");

        // One-element arrays act as mutable results shared with BackgroundTask; publicNet and
        // publicHttps default to true, so values left unwritten lead to the "our lines failed"
        // branch.
        boolean[] success = new boolean[1];
        boolean[] publicNet = new boolean[1];
        publicNet[0] = true;
        boolean[] publicHttps = new boolean[1];
        publicHttps[0] = true; // 默认可信
        boolean[] vpkReady = new boolean[1];
        boolean[] parallelDone = new boolean[1];
        boolean[] vpkDone = new boolean[1];

        // 在别的线程中执行测速
        Thread backgroundThread = new Thread(
            new BackgroundTask(this, success, publicNet, publicHttps, parallelDone, 0)
        );
        Thread vpkThread = new Thread(
            new VpkCoreWaitTask(this, vpkReady, vpkDone)
        );
        backgroundThread.start();

        try {
            // parallelDone is both the flag and the monitor: the writer must set element 0 and
            // notify under this same lock, or this thread waits forever; the loop also absorbs
            // spurious wakeups.
            synchronized (parallelDone) {
                while (!parallelDone[0]) {
                    parallelDone.wait();
                }
            }
        } catch (InterruptedException e) {
            logger.e(TAG, "等待并行任务完成时被中断", e);
            // Clearing isLaunching here lets a later call retry after the interrupted wait.
            isLaunching = false;
            Thread.currentThread().interrupt();
            return;
        }

        logger.i(TAG, "并行任务完成 - SpeedTest: " + success[0] + ", VpkCore: " + vpkReady[0]);

        // 测速失败时:
        // - 无公网: 不上报 type01,直接提示检查网络(本机网络问题)
        // - 有公网但公网 HTTPS 也全挂: 判为客户端网络问题,不上报 type01
        // - 有公网且 HTTPS 通: 我方线路问题,连续失败两次才上报 type01
        if (!success[0]) {
            if (!publicNet[0]) {
                logger.w(TAG, "测速失败且无公网，提示用户检查网络（不上报 type01）");
                logger.w(TAG, "显示网络不可用对话框（无公网，不上报）");
                runOnUiThread(new NoNetworkDialogTask(this, 1));
                return;
            }
            if (!publicHttps[0]) {
                logger.w(TAG, "测速失败但公网 HTTPS 也全挂(疑似 TLS 拦截/代理/他家VPN)，"
                        + "判为客户端网络问题，不上报 type01");
                showNetworkErrorDialog(false);
                return;
            }
            // Example: failure at 0 s counts 1, no report; at 5 s it is inside the window, so no
            // count; at 20 s the count becomes 2 and is reported. lastFailureTime updates every
            // time, so failures under 10 s apart never count.
            long now = System.currentTimeMillis();
            boolean shouldReport;
            // 距上次失败不足 10s 视为同一次故障,不累加失败次数
            if (lastFailureTime > 0 && (now - lastFailureTime) < 10000) {
                shouldReport = false;
                logger.w(TAG, "[type01判定] publicNetworkOk=true(我方线路全挂), 距上次失败仅 "
                        + (now - lastFailureTime) + "ms(<10000ms), 判同一次故障不进位, 上报type01=false");
            } else {
                int failCount = failureCount.incrementAndGet();
                shouldReport = failCount >= 2;
                logger.w(TAG, "[type01判定] publicNetworkOk=true(我方线路全挂), 连续失败="
                        + failCount + ", 上报type01=" + shouldReport);
            }
            lastFailureTime = now;
            showNetworkErrorDialog(shouldReport);
            return;
        }

        // gate 在独立守护线程上跑,结果用带硬超时的 FutureTask 接,超时或异常都按失败处理
        int secMode = DeviceIdentity.getInstance().isFailOpen() ? 1 : 2;
        FutureTask<Boolean> securityCheckTask = new FutureTask<>(
            new HandshakeGateTask(this, secMode));
        Thread gateThread = new Thread(securityCheckTask, "sec-handshake-gate");
        // A daemon thread does not keep the process alive if the gate hangs; the timed get below
        // does not cancel it, so the gate thread keeps running after a timeout.
        gateThread.setDaemon(true);
        gateThread.start();
        boolean securityOk;
        try {
            securityOk = securityCheckTask.get(50000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            logger.e(TAG, "安全握手超过 50000ms 无定论,判客户端卡死");
            DeviceIdentity identity = DeviceIdentity.getInstance();
            // 带上卡住线程的堆栈
            StringBuilder detail = new StringBuilder("handshake no result within 50000ms");
            try {
                // Keeps at most the top 6 frames, e.g. three frames give "handshake no result
                // within 50000ms at f0 <- f1 <- f2"; any error reading the stack leaves just the
                // base text.
                StackTraceElement[] stack = gateThread.getStackTrace();
                for (int i = 0; i < Math.min(6, stack.length); i++) {
                    detail.append(i == 0 ? " at " : " <- ").append(stack[i]);
                }
            } catch (Throwable ignore) { }
            identity.recordFailure("HANG", detail.toString());
            securityOk = false;
        } catch (Throwable t) {
            logger.w(TAG, "安全握手 gate 异常: " + t);
            DeviceIdentity identity = DeviceIdentity.getInstance();
            identity.recordFailure("EXCP", AttestationState.describe(t));
            securityOk = false;
        }
        // 客户端原因失败时放行进入 App,除非 24h 内放行已被服务端拒绝
        boolean allowPostFail = false;
        if (!securityOk) {
            DeviceIdentity identity = DeviceIdentity.getInstance();
            if (DeviceIdentity.isFatalFailure(identity.failKind)) {
                boolean cooledDown = true;
                try {
                    long ts = identity.store.getLong("gate_fail_open_rejected_at", 0L);
                    long dt = System.currentTimeMillis() - ts;
                    if (ts > 0 && dt >= 0 && dt <= 24L * 3600_000L) cooledDown = false;
                } catch (Throwable ignored) { }
                if (cooledDown) allowPostFail = true;
            }
        }
        if (allowPostFail) {
            DeviceIdentity.getInstance().markFailOpen(DeviceIdentity.getInstance().failKind);
        }
        // Reached on every handshake outcome, after the fail-open mark when it applies.
        DeviceIdentity.getInstance().ready.countDown();

        // 成功清零; 失败累加失败次数并记下失败时刻
        DeviceIdentity hs = DeviceIdentity.getInstance();
        if (securityOk) {
            // Success clears the retry count and deadline; failure adds one retry and stamps the
            // monotonic elapsedRealtime clock.
            hs.retries = 0;
            hs.deadline = 0L;
        } else {
            hs.retries += 1;
            hs.deadline = SystemClock.elapsedRealtime();
        }

        if (!securityOk) {
            String code = DeviceIdentity.getInstance().failKind;
            // e.g. fail kind "NET" gives "ERR_SEC_NET", and a null kind gives "ERR_SEC_UNK".
            errorCode = "ERR_SEC_" + (code != null ? code : "UNK");
            errorDetail = DeviceIdentity.getInstance().failDetail;
            logger.e(TAG, "安全握手未成功，错误码=" + errorCode + " 明细=" + errorDetail);
            // 判定是否上报 type04:
            // - CHAL / ENRL / SRV / 客户端原因失败: 上报
            // - 网络类失败(NET): 同一天只上报 1 次
            // - 其它: 不上报
            if ("CHAL".equals(code) || "ENRL".equals(code) || "SRV".equals(code)
                    || DeviceIdentity.isFatalFailure(code)) {
                reportHandshakeFailure(errorCode, errorDetail, false);
            } else if ("NET".equals(code)) {
                boolean alreadyToday;
                try {
                    // Day key uses the ROOT-locale yyyyMMdd form; the quota is written only after
                    // a successful upload, so a failed upload leaves today unspent, and MMKV
                    // errors count as not yet reported.
                    String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
                    MMKV quotaStore = MMKV.mmkvWithID("sec_report_quota", MMKV.MULTI_PROCESS_MODE);
                    String lastDay = quotaStore.decodeString("net_oss_day", "");
                    alreadyToday = today.equals(lastDay);
                } catch (Throwable t) {
                    alreadyToday = false; // mmkv 异常时照常上报
                }
                if (alreadyToday) {
                    logger.i(TAG, "NET 失败日志今日已上传过,本次不再上传");
                } else {
                    reportHandshakeFailure(errorCode, errorDetail, true);
                }
            } else {
                logger.i(TAG, "握手失败为 " + code + ",不上报 OSS");
            }
            // Fail-open path: flushes pending stats and leaves for the main screen despite the
            // failed handshake.
            if (allowPostFail) {
                logger.w(TAG, "握手失败为客户端原因(" + code + "),放行进入 App(不签名)");
                DeviceIdentity.getInstance().markFailOpen(code);
                DeviceIdentity.getInstance().ready.countDown();
                StatManager.flushPendingStats();
                enterMainActivity();
                return;
            }
            if (DeviceIdentity.isFatalFailure(code)) {
                logger.w(TAG, "客户端原因失败(" + code + "),但近期放行已被服务端强制验签拒绝,回到严格模式");
            }
            logger.w(TAG, "显示安全校验失败对话框");
            // Strict path: WebSetupTask index 2 runs on the UI thread, and isLaunching stays set.
            runOnUiThread(new WebSetupTask(this, 2));
            return;
        }

        logger.i(TAG, "所有检查完成，启动主界面");
        StatManager.flushPendingStats();
        enterMainActivity();
    }

    /**
     * type04: 上报安全握手失败日志
     * 上传内容:
     *   1. 本次失败的 handshake 标记文件(含 errorCode/版本/设备ID/时间/握手 trace)
     *   2. Splash、Network、Process 日志目录
     */
    public final void reportHandshakeFailure(final String errorCode, final String errorDetail, final boolean quotaByDevice) {
        logger.i(TAG, "开始上报安全握手失败日志(type04): " + errorCode + " / " + errorDetail);
        LogReportManager reportManager = LogReportManager.getInstance(this);

        // quotaByDevice is true only for NET failures; only then does a successful upload record
        // today's date.
        final DeviceIdentity hs = DeviceIdentity.getInstance();
        Boolean pubNet = hs.publicNetSeen;
        String speedtestHost = "";
        try {
            speedtestHost = AppContainer.instance.speedtestHost();
        } catch (Throwable ignore) { }
        // publicNet renders as "na", "1" or "0" for null, true or false; this text always ends
        // with a newline.
        String traceLine = "handshakeTrace=" + hs.failTrace
                + "\npublicNet=" + (pubNet == null ? "na" : pubNet ? "1" : "0")
                + "\nspeedtestHost=" + speedtestHost + "\n";
        LogReportManager.ReportCallback callback = new LogReportManager.ReportCallback() {
            @Override
            public void onSuccess(String key, String md5) {
                logger.i(TAG, "安全握手失败日志上报成功: " + key);
                // NET 类上报成功后记下当日配额
                if (quotaByDevice) {
                    try {
                        String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
                        MMKV quotaStore = MMKV.mmkvWithID(
                                "sec_report_quota", MMKV.MULTI_PROCESS_MODE);
                        quotaStore.encode("net_oss_day", today);
                    } catch (Throwable ignore) { }
                }
            }

            @Override
            public void onFailure(String error) {
                logger.e(TAG, "安全握手失败日志上报失败: " + error);
            }
        };

        Context context = reportManager.context;
        ArrayList<String> dirs = new ArrayList<>();

        // 1. 本次失败的标记文件
        try {
            // Marker files live under the cache dir's sec_handshake folder, named to the second,
            // so two failures in the same second write the same file and the second overwrites it.
            File root = new File(context.getCacheDir(), "sec_handshake");
            if (!root.exists()) root.mkdirs();
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File f = new File(root, "handshake_fail_" + ts + ".txt");
            String apiHost = "";
            try {
                apiHost = AppContainer.instance.getHost();
            } catch (Throwable ignore) { }

            StringBuilder sb = new StringBuilder()
                .append("errorCode=").append(errorCode).append("\n")
                .append("detail=").append(errorDetail).append("\n")
                .append("version=5.4.32 (50432)\n")
                .append("flavor=cat\n")
                .append("apiHost=").append(apiHost).append("\n")
                .append("device=").append(Build.BRAND).append("/").append(Build.MODEL)
                .append(" sdk=").append(Build.VERSION.SDK_INT)
                .append(" (").append(Build.VERSION.RELEASE).append(")")
                .append(" abi=").append(Arrays.toString(Build.SUPPORTED_ABIS)).append("\n")
                .append("uid=").append(MainApplication.instance.manager.getUid()).append("\n")
                .append("deviceId=").append(MainApplication.instance.manager.obtainDeviceId()).append("\n")
                .append("time=").append(ts).append("\n");
            sb.append(traceLine.isEmpty() || traceLine.endsWith("\n") ? traceLine : traceLine + "\n");
            try (FileOutputStream fos = new FileOutputStream(f)) {
                // String.getBytes uses the platform default charset.
                fos.write(sb.toString().getBytes());
            }
            dirs.add(f.getAbsolutePath());
        } catch (Exception e) {
            reportManager.logger.w("LogReportManager", "写安全握手标记文件失败", e);
        }

        // 2. Splash / Network / Process 日志目录
        VpnFileLogger splashLogger = VpnFileLogger.getInstance(context, "splash_logs", "splash_");
        File splashLogDir = splashLogger.getLogDir();
        // Each directory is added only if it exists, so the list may hold from zero to four paths.
        if (splashLogDir.exists()) dirs.add(splashLogDir.getAbsolutePath());

        VpnFileLogger networkLogger = VpnFileLogger.getNetworkInstance(context);
        File networkLogDir = networkLogger.getLogDir();
        if (networkLogDir.exists()) dirs.add(networkLogDir.getAbsolutePath());

        VpnFileLogger processLogger = VpnFileLogger.getProcessInstance(context);
        File processLogDir = processLogger.getLogDir();
        if (processLogDir.exists()) dirs.add(processLogDir.getAbsolutePath());

        // 时间戳取应用启动时刻
        reportManager.upload(
            dirs,
            "type04",
            System.currentTimeMillis() - (SystemClock.elapsedRealtime() - MainApplication.processStartTime),
            callback
        );
    }

    public final void showNetworkErrorDialog(boolean shouldReportType01) {
        logger.w(TAG, "显示网络错误对话框, shouldReport=" + shouldReportType01);
        // The dialog work is posted to the UI thread because launchMainActivity may be running on
        // a worker thread.
        runOnUiThread(new DeferredTask(this, shouldReportType01, 1));
    }

    /**
     * 启动MainActivity
     */
    public final void enterMainActivity() {
        logger.i(TAG, "启动MainActivity");
        // Resets the type01 counters and sets isFinished before starting MainActivity, so a later
        // onResume on this instance skips the flow.
        failureCount.set(0);
        lastFailureTime = 0;
        isFinished = true;

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        logger.i(TAG, "=== 主界面启动完成 ===");
        finish();
    }

    /**
     * 测试VpkCore是否就绪
     *
     * @throws IOException 如果连接失败
     */
    public final void testVpkConnection() throws IOException {
        // 优先使用 MMKV 中记录的端口,未写入则回退默认值
        int controlPort = LocalVPNService.CONTROL_PORT;
        try {
            // A stored port is used only when it is positive; a missing key (0) or a read error
            // keeps the LocalVPNService default.
            int p = LocalVPNService.sessionStore.decodeInt("vpk_port_control", 0);
            if (p > 0) controlPort = p;
        } catch (Throwable ignore) { }
        int proxyPort = LocalVPNService.PROXY_PORT;
        try {
            int p = LocalVPNService.sessionStore.decodeInt("vpk_port_proxy", 0);
            if (p > 0) proxyPort = p;
        } catch (Throwable ignore) { }

        logger.d(TAG, String.format("测试连接 - 控制端口: %d, 代理端口: %d", controlPort, proxyPort));

        // 测试控制端口
        InetSocketAddress controlAddr = new InetSocketAddress("127.0.0.1", controlPort);
        SocketChannel controlChannel = SocketChannel.open();
        try {
            // Blocking connect with a 5 s timeout; the finally block closes the channel whether or
            // not it connected, and an IOException here means the proxy port is never tried.
            controlChannel.socket().connect(controlAddr, 5000);
        } finally {
            CloseUtils.close(controlChannel);
        }
        logger.d(TAG, "VpkCore 控制端口连接成功");

        // 测试代理端口
        InetSocketAddress proxyAddr = new InetSocketAddress("127.0.0.1", proxyPort);
        SocketChannel proxyChannel = SocketChannel.open();
        try {
            proxyChannel.socket().connect(proxyAddr, 5000);
        } finally {
            CloseUtils.close(proxyChannel);
        }
        logger.d(TAG, "VpkCore 代理端口连接成功");
    }

    /**
     * 等待VpkCore就绪
     *
     * @return true如果VpkCore就绪，false如果达到最大重试次数
     */
    public final boolean waitForVpkCore() {
        logger.i(TAG, "开始等待VpkCore就绪");
        // Up to 10 attempts, each with two 5 s connect timeouts and a 1 s pause after a failure;
        // after each failure it starts LocalVPNService if VpnManager reports the service is not
        // running.
        int retry = 0;
        while (retry < 10) {
            retry++;
            logger.d(TAG, String.format("第%d次尝试连接VpkCore", retry));

            try {
                testVpkConnection();
                logger.i(TAG, "VpkCore连接成功");
                return true;
            } catch (Throwable e) {
                logger.w(TAG, String.format("第%d次连接失败: %s", retry, e.getMessage()));

                // 检查VPN服务是否运行
                if (!VpnManager.isServiceRunning(this)) {
                    logger.w(TAG, "VPN服务未运行，尝试启动");
                    try {
                        Intent intent = new Intent(SplashActivity.this, LocalVPNService.class);
                        startService(intent);
                        logger.i(TAG, "VPN服务启动命令已发送");
                    } catch (Throwable ex) {
                        logger.e(TAG, "VPN服务启动失败", ex);
                    }
                }

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                    logger.w(TAG, "等待重试被中断", e1);
                    // Restoring the interrupt flag makes every later Thread.sleep in this loop
                    // throw at once, so the remaining attempts run with no pause.
                    Thread.currentThread().interrupt();
                }
            }
        }

        logger.e(TAG, "VpkCore连接失败，已达到最大重试次数");
        return false;
    }
}
