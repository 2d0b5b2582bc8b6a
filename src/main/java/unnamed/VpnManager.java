/*
 * Static coordinator that keeps the app process bound to LocalVPNService and turns stop, start and
 * restart-core requests into binder calls. Requests go through dispatchAction: with no service
 * reference they join a deduplicated queue in state, and ensureService starts a bind that
 * bindWithRetry retries. The connection callback stores the binder and hands follow-up work to a
 * single-thread executor. Any binder failure or service loss goes through scheduleRebind, which
 * clears the reference and posts a new bind only while the session is active and not closed. The
 * fields service, binding and bound are guarded by lock, and code here takes state's own monitor
 * only while already holding lock.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.SystemClock;
import android.util.Log;

import com.talreria.network.VpkCore;
import com.talreria.open.service.ILocalVPNService;
import com.talreria.open.service.LocalVPNService;
import com.talreria.open.service.VpnQuotaManager;
import com.talreria.open.service.VpnQuotaStore;
import com.talreria.open.util.HttpUtils;
import com.talreria.open.util.VpnFileLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VPN 服务管理：会话队列、Service 绑定/重绑/死亡恢复
 */
public final class VpnManager {

    private static final String TAG = "VPNManager";

    /** 重绑退避序列 */
    public static final long[] RETRY_DELAYS_MS = {300L, 700L, 1500L};

    /** 全局锁: service/binding/bound/state */
    public static final Object lock = new Object();

    /**
     * Current binder interface to the service, or null while unbound, binding or after any loss.
     * Callers copy it under lock and make binder calls on the copy outside the lock.
     */
    public static ILocalVPNService service;

    /**
     * True from the moment ensureService claims a bind until the connection arrives, the retries
     * give up, binding throws or the reference is dropped. While it is true, ensureService does
     * nothing.
     */
    public static volatile boolean binding;

    public static volatile long lastBindAttemptMs;

    /** 服务连接成功后的初始化在此线程执行 */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new VpnThreadFactory());

    /** bindService 连接回调, 只存 binder, 初始化在线程池做 */
    public static final ServiceConnection connection = new ServiceConnection() {
        // Resolves the binder to an interface: the local object when the service lives in this
        // process, otherwise a Proxy around the remote binder. The reference is published and
        // binding cleared in one lock hold, so racing callers see either no service or a usable
        // one.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ILocalVPNService connected;
            if (binder == null) {
                connected = null;
            } else {
                IInterface local = binder.queryLocalInterface("com.talreria.open.service.ILocalVPNService");
                if (local != null && local instanceof ILocalVPNService) {
                    connected = (ILocalVPNService) local;
                } else {
                    ILocalVPNService.Stub.Proxy proxy = new ILocalVPNService.Stub.Proxy();
                    connected = proxy;
                    proxy.remote = binder;
                }
            }
            boolean run;
            synchronized (lock) {
                service = connected;
                binding = false;
                SessionState sessionState = state;
                synchronized (sessionState) {
                    // An active session that connects again is reopened by clearing closed, so a
                    // later scheduleRebind will still rebind.
                    if (sessionState.active) {
                        sessionState.closed = false;
                    }
                }
                run = sessionState.isActive();
            }
            log("onServiceConnected: svc=" + (service != null)
                    + ", desired=" + run);
            //注册 binderDied 监听：服务进程死亡后重绑
            try {
                // A new death recipient is linked on each connection, and any failure here is only
                // logged.
                binder.linkToDeath(new VpnBinderDeathRecipient(), 0);
            } catch (Throwable t) {
                Log.w(TAG, "linkToDeath failed", t);
            }

            // run is read in the same lock hold as the publish, so a session that stopped being
            // active while the bind was in flight only detaches here and starts no work.
            if (!run) {
                Log.d(TAG, "onServiceConnected: service no longer desired, detach only (no kill)");
                //不再需要服务: 仅解绑并释放引用
                detachServiceReference("onServiceConnected.notDesired");
                return;
            }

            //提交到线程池处理连接后的初始化
            executor.execute(new TaskRunnable(0));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log("onServiceDisconnected: " + name);
            // A disconnect waits 1000 ms and rebinds with drainOnConnect true. A binding death
            // uses 0 ms with the same flag.
            scheduleRebind(1000L, "onServiceDisconnected", true);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            //绑定死亡则立刻重绑
            log("onBindingDied: " + name);
            scheduleRebind(0L, "onBindingDied", true);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            log("onNullBinding: " + name);
            // A null binding rebinds after 300 ms with drainOnConnect false, unlike the disconnect
            // and death paths.
            scheduleRebind(300L, "onNullBinding", false);
        }
    };

    /** bindService 已返回 true, 需在解绑时释放 */
    public static volatile boolean bound;

    /** 会话状态与待执行的动作队列 */
    public static final SessionState state = new SessionState();

    /**
     * Optional context. Every use here falls back to MainApplication.instance when it is null.
     */
    public static Context appContext;

    /** 确保服务已绑定; 已绑定或正在绑定时跳过 */
    public static void ensureService(boolean sessionRequired) {
        Context applicationContext = appContext != null ? appContext : MainApplication.instance;
        boolean needBind;
        synchronized (lock) {
            // The check and the claim happen in one lock hold, so among concurrent callers only
            // the first sets binding and binds, and the rest return. sessionRequired only becomes
            // the self-heal extra on the start intent.
            if (service != null || binding) {
                log("ensureService: 跳过, sService=" + (service != null)
                        + ", sBinding=" + binding);
                needBind = false;
            } else {
                needBind = true;
                binding = true;
            }
        }
        if (needBind) {
            log("ensureService: 开始绑定服务 selfHeal=" + sessionRequired);
            bindWithRetry(1, applicationContext, sessionRequired);
        }
    }

    /** 启动并绑定服务, 失败时按退避序列重试 */
    public static void bindWithRetry(int attempt, Context ctx, boolean selfHeal) {
        try {
            Intent start = new Intent(ctx, LocalVPNService.class);
            if (selfHeal) {
                start.putExtra("vpn_self_heal", true);
            }
            try {
                // The service is started before it is bound so it also runs as a started service.
                // A start failure is logged, and binding still goes ahead.
                ctx.startService(start);
            } catch (Throwable e) {
                Log.w(TAG, "ensureService: startService 失败 (可能后台限制)", e);
            }
            //先解除残余的旧连接
            unbindStaleConnection("ensureService");
            Intent intent = new Intent(ctx, LocalVPNService.class);
            // BIND_AUTO_CREATE creates the service if needed. A true result means the connection
            // is registered and must later be unbound, which bound tracks.
            boolean result = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            int maxRetry = RETRY_DELAYS_MS.length;
            log("ensureService: bindService result=" + result + " attempt=" + attempt + "/" + maxRetry);
            if (result) {
                bound = true;
            } else {
                //绑定失败也要解除这条连接
                try {
                    ctx.unbindService(connection);
                } catch (Throwable ignore) {
                }

                boolean serviceRunning = isServiceRunning(ctx);
                if (attempt < maxRetry) {
                    // The number of delays is also the attempt limit. A failure at attempt 1 is
                    // retried after 300 ms and one at attempt 2 after 700 ms. A failure at attempt
                    // 3 is reported and not retried.
                    long delay = RETRY_DELAYS_MS[Math.min(attempt - 1, RETRY_DELAYS_MS.length - 1)];
                    log("ensureService: bindService=false, " + delay
                            + "ms 后重试 (serviceRunning=" + serviceRunning + ")");
                    // binding stays true across the delay, so ensureService calls made in between
                    // do not start a second bind.
                    MainApplication.instance.mainHandler.postDelayed(
                            new BindRetryTask(attempt, ctx, selfHeal),
                            delay);
                } else {
                    Log.w(TAG, "ensureService: bindService 重试 " + maxRetry + " 次仍失败");
                    //绑定失败统计上报
                    StringBuilder bindFailReport = new StringBuilder();
                    bindFailReport.append("src=ensureService")
                            .append(" selfHeal=").append(selfHeal)
                            .append(" serviceRunning=").append(serviceRunning)
                            .append(" attempts=").append(maxRetry)
                            .append(" brand=").append(Build.BRAND)
                            .append(" sdk=").append(Build.VERSION.SDK_INT)
                            .append(" model=").append(Build.MODEL);
                    // The report carries the self-heal flag, whether the service is running, the
                    // attempt count, device brand, SDK level and model, and it is truncated before
                    // sending.
                    String bindFailInfo = StatManager.truncateForStat(bindFailReport.toString());
                    HttpUtils.stat("VPN_BIND_FAIL", bindFailInfo);
                    Log.d("StatManager", "服务绑定失败: " + bindFailInfo);
                    synchronized (lock) {
                        // Clearing binding only after the last attempt lets a later ensureService
                        // start again from attempt 1.
                        binding = false;
                    }
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "ensureService: 绑定异常", e);
            synchronized (lock) {
                // An unexpected error also ends this bind claim, so ensureService is not blocked
                // afterwards.
                binding = false;
            }
        }
    }

    /**
     * 执行动作: 1=stop, 2=start, 3=restartCore
     * 服务未就绪则入队并触发绑定
     */
    public static void dispatchAction(int action) {
        ILocalVPNService snap;
        synchronized (lock) {
            snap = service;
            SessionState sessionState = state;
            // Both branches mark the session active and open, but only the no-service branch
            // queues. An action already queued is not added twice, so two starts before connection
            // leave a single 2 in the queue.
            if (snap == null) {
                //服务端未就绪则进入本地队列
                synchronized (sessionState) {
                    sessionState.active = true;
                    sessionState.closed = false;
                    if (!sessionState.queue.contains(action)) {
                        sessionState.queue.offer(action);
                    }
                }
            } else {
                synchronized (sessionState) {
                    sessionState.active = true;
                    sessionState.closed = false;
                }
            }
        }
        // The binder calls below run outside lock on the copied reference.
        if (snap != null) {
            if (action == 2 && !startVpnV2()) {
                requeueAction(action);
                // A failed startVpnV2 has already cleared service and binding through
                // scheduleRebind, so this call starts a new bind, and the start waits at the head
                // of the queue.
                ensureService(false);
                return;
            }
            if (!callService(action)) {
                //binder 调用失败: 重新入队并重绑
                requeueAction(action);
                ensureService(false);
            }
            return;
        }
        ensureService(false);
    }

    /** 经 binder 调用服务, 失败时重绑并返回 false */
    public static boolean callService(int action) {
        try {
            ILocalVPNService snap;
            synchronized (lock) {
                snap = service;
            }
            // A null copy takes the same failure path as a failed binder call.
            if (snap == null) {
                throw new IllegalStateException("service null");
            }

            log("callService: action=" + action + " (1=stop 2=startVpn 3=restartCore)");
            switch (action) {
                case 1: {
                    snap.stopVpn();
                    break;
                }
                case 2: {
                    snap.startVpn();
                    break;
                }
                case 3: {
                    snap.restartCore();
                    break;
                }
                // An unknown action is logged but still counts as success, so it is never
                // requeued.
                default: {
                    Log.w(TAG, "unknown action: " + action);
                    break;
                }
            }
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "call service failed, action=" + action, e);
            // Failure clears the reference through scheduleRebind and returns false, so callers
            // requeue the action.
            scheduleRebind(300L, ResultHandler.concatIntAndString("callService(", action, ")"), false);
            return false;
        }
    }

    /** 把失败的动作放回队首; stop 不回队, 会话已不活跃则丢弃 */
    public static void requeueAction(int action) {

        // Stop is never put back.
        if (action == 1) {
            return;
        }
        synchronized (lock) {
            SessionState currentState = state;
            // A session that is no longer active drops the action, so a failed action does not
            // outlive its session.
            if (!currentState.isActive()) {
                return;
            }
            synchronized (currentState) {
                if (!currentState.queue.contains(action)) {
                    // offerFirst places the action ahead of any queued meanwhile, so it runs next.
                    // If it is already queued, it is left where it is.
                    currentState.queue.offerFirst(action);
                }
            }
        }
    }

    /** 解除残余的旧绑定 */
    public static void unbindStaleConnection(String reason) {
        if (!bound) {
            return;
        }
        // bound is cleared before the unbind, so a failing unbind is not attempted again by the
        // next call.
        bound = false;
        Context context = (appContext != null) ? appContext : MainApplication.instance;
        if (context == null) {
            return;
        }
        try {
            context.unbindService(connection);
            log("unbindStaleConnection: 解除旧连接, reason=" + reason);
        } catch (Throwable e) {
            Log.w(TAG, "unbindStaleConnection failed, reason=" + reason, e);
        }
    }

    /** LocalVPNService 是否在运行 */
    public static boolean isServiceRunning(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < list.size(); i++) {
            ActivityManager.RunningServiceInfo info = list.get(i);
            // Services are matched by class name in the running-services list.
            if (info.service.getClassName().equals(LocalVPNService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 停止 VPN、解绑、释放引用、上报用量
     * @return 服务端返回的状态; 服务不可用时读本地存储的当日状态
     */
    public static String stopVpnV2() {
        // The session state is reset first, whether or not a service is bound.
        resetPendingState();
        ILocalVPNService snap;
        synchronized (lock) {
            snap = service;
        }
        if (snap != null) {
            String status;
            try {
                // On success the returned status is passed on after unbinding. On failure the
                // finally block still requests the rebind, detaches and calls the upload with
                // null, which returns at once, and the stored daily status is returned instead.
                status = snap.stopVpnV2();
            } catch (Throwable e) {
                try {
                    Log.w(TAG, "stopVpnV2 failed", e);
                    scheduleRebind(0L, "stopVpnV2", false);
                } finally {
                    detachServiceReference("stopVpnV2");
                    uploadFinalQuota(null);
                }
                return readCountDownStatusFromStore();
            }
            detachServiceReference("stopVpnV2");
            uploadFinalQuota(status);
            return status;
        }
        // With no service, the local store is the only source of status.
        return readCountDownStatusFromStore();
    }


    /**
     * 解绑并释放 Service 引用
     */
    public static void detachServiceReference(String reason) {
        boolean shouldUnbind;
        // All three fields are cleared in one lock hold, and the unbind runs outside it only if a
        // bind was registered. Repeated calls therefore unbind at most once per successful bind.
        synchronized (lock) {
            service = null;
            binding = false;
            shouldUnbind = bound;
            bound = false;
        }
        if (shouldUnbind) {
            Context context = (appContext != null) ? appContext : MainApplication.instance;
            if (context != null) {
                try {
                    context.unbindService(connection);
                    Log.d(TAG, "detachServiceReference: unbind ok, reason=" + reason);
                } catch (Throwable t) {
                    Log.w(TAG, "detachServiceReference: unbind failed, reason=" + reason, t);
                }
            }
        } else {
            Log.d(TAG, "detachServiceReference: no bind to release, reason=" + reason);
        }
    }

    /**
     * 把当前会话 key 交给服务端启动; 无 key 时直接返回 true
     * 调用失败时重绑并返回 false
     */
    public static boolean startVpnV2() {
        String clientId;
        synchronized (lock) {
            SessionState sessionState = state;
            synchronized (sessionState) {
                clientId = sessionState.currentKey;
            }
        }
        // With no key there is nothing to hand over, and the caller goes on to the plain start.
        if (clientId == null) {
            return true;
        }
        try {
            ILocalVPNService snap;
            synchronized (lock) {
                snap = service;
            }
            if (snap == null) {
                throw new IllegalStateException("service null");
            }
            snap.startVpnV2(clientId);
        } catch (Throwable e) {
            Log.w(TAG, "call startVpnV2 failed", e);
            scheduleRebind(300L, "callStartVpnV2", false);
            return false;
        }
        synchronized (lock) {
            // The key is released only after a successful call. On failure release is skipped, so
            // a retry finds the key unreleased.
            state.release(clientId);
        }
        return true;
    }

    /** 查找 :vpn 进程的 pid, 未找到返回 -1 */
    public static int findVpnProcessPid(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                if (processes != null) {
                    // The target is the process named after the package with the suffix :vpn. A
                    // missing manager or process list, or any error, gives -1.
                    String vpnProcess = context.getPackageName() + ":vpn";
                    for (ActivityManager.RunningAppProcessInfo info : processes) {
                        if (vpnProcess.equals(info.processName)) {
                            return info.pid;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "findVpnProcessPid failed", e);
        }
        return -1;
    }

    /**
     * 服务丢失: 置空引用, 会话仍需要服务时延迟重绑
     */
    public static void scheduleRebind(long delayMs, final String reason, final boolean drainOnConnect) {
        boolean shouldRebind;
        synchronized (lock) {
            // The reference and binding flag are cleared even when no rebind follows, so a later
            // ensureService can bind again.
            service = null;
            binding = false;
            SessionState currentState = state;
            synchronized (currentState) {
                // The rebind is posted only while the session is active and not closed. For
                // example, active true with closed false posts it, and closed true only logs.
                shouldRebind = currentState.active && !currentState.closed;
            }
        }
        if (!shouldRebind) {
            log(reason + ": service lost while not desired, skip rebind (sService 置空)");
            return;
        }
        log(reason + ": service lost, rebind in " + delayMs + "ms (sService 置空)");
        // The deferred rebind runs on the main handler after delayMs, carrying the reason and the
        // drainOnConnect flag.
        MainApplication.instance.mainHandler.postDelayed(
                new DeferredTask(reason, drainOnConnect, 0),
                delayMs);
    }

    /** 核心是否就绪: 先查本进程 VpkCore, 再经 binder 查服务端 */
    public static boolean isCoreReady() {
        // When the core library is loaded in this process, its own readiness is checked first.
        // Only a value of 1 counts, and an error falls through to the binder check.
        if (VpkCore.isLoaded()) {
            try {
                final int ready = VpkCore.isReady();
                if (ready == 1) {
                    return true;
                }
            } catch (Throwable ignore) {
            }
        }

        ILocalVPNService refService;
        synchronized (lock) {
            refService = service;
        }

        if (refService == null) {
            return false;
        }


        try {
            // A binder failure is sent as an action log, triggers a rebind and reports the core as
            // not ready.
            return refService.isCoreReady() == 1;
        } catch (Throwable e) {
            Log.w(TAG, "isCoreReady binder failed", e);
            HttpUtils.sendActionLog("vpk-core", "isCoreReady binder threw: " + e);
            scheduleRebind(300L, "isCoreReady", false);
            return false;
        }
    }


    /**
     * 重置会话状态
     */
    public static void resetPendingState() {
        synchronized (lock) {
            // The reset runs under lock, like every other state access here.
            state.reset();

        }
    }

    public static void log(String message) {
        Log.d(TAG, message);

        // File-logging failures are swallowed, so logging cannot break the caller.
        try {
            Context c = (appContext != null) ? appContext : MainApplication.instance;
            if (c != null) {
                VpnFileLogger.getProcessInstance(c).info(TAG, message);
            }
        } catch (Throwable ignore) {
        }
    }

    /** 读本地存储中当日的用量状态, 没有则返回 null */
    public static String readCountDownStatusFromStore() {
        try {
            String status = null;
            Context ctx = appContext == null ? MainApplication.instance : appContext;
            String userId = String.valueOf(MainApplication.instance.manager.getUid());
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            VpnQuotaManager.QuotaState stored = VpnQuotaStore.readState(ctx, userId);
            // Only a stored state whose date equals today's year-month-day digits, formatted with
            // Locale.US, is returned. Older or missing states and conversion errors give null.
            if (stored != null && today.equals(stored.date)) {
                try {
                    status = stored.toClientJson().toString();
                } catch (JSONException e) {
                    Log.w("VpnQuotaStore", "toClientJsonForDate failed", e);
                }
            }
            return status;
        } catch (Throwable e) {
            Log.w(TAG, "readCountDownStatusFromStore failed", e);
            return null;
        }
    }

    /** 服务端返回 COUNTDOWN 状态时, 由主进程补传最终用量 */
    public static void uploadFinalQuota(String statusJson) {
        if (statusJson == null || statusJson.isEmpty()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(statusJson);
            // Only a COUNTDOWN status is uploaded. Null, empty or other statuses return without
            // work.
            if (!"COUNTDOWN".equals(json.optString("status", ""))) {
                return;
            }
            VpnQuotaManager.QuotaState state = new VpnQuotaManager.QuotaState();
            state.status = VpnQuotaManager.QuotaStatus.COUNTDOWN;
            // Missing fields default to an empty date and zero seconds.
            state.date = json.optString("date", "");
            state.totalSeconds = json.optLong("totalSeconds", 0L);
            state.usedSeconds = json.optLong("usedSeconds", 0L);
            state.remainingSeconds = json.optLong("remainingSeconds", 0L);
            state.token = HttpUtils.getSk();
            state.userId = String.valueOf(MainApplication.instance.manager.getUid());
            try {
                SuccessLogTask onSuccess = new SuccessLogTask(8, state);
                // The upload is submitted as a task on the application. A submission failure is
                // only logged, and the used-seconds log line follows either way.
                MainApplication.instance.submitTask(new QuotaSyncTask(state, "COUNTDOWN", onSuccess, null, 0));
            } catch (Throwable e) {
                Log.w("VpnQuotaManager", "uploadUsageAsync failed", e);
            }
            log("uploadFinalQuotaFromMain: 主进程补传用量 used=" + state.usedSeconds);
        } catch (Throwable e) {
            Log.w(TAG, "uploadFinalQuotaFromMain failed", e);
        }
    }

    /** 重启核心: 服务可用时直接调用, 否则经 dispatchAction 重新绑定 */
    public static void restartCore() {
        ILocalVPNService snap;
        boolean bindingNow;
        synchronized (lock) {
            snap = service;
            bindingNow = binding;
        }
        if (snap != null) {
            try {
                // Marking the session active and open before the direct call means that a
                // failure's scheduleRebind will rebind.
                synchronized (lock) {
                    SessionState sessionState = state;
                    synchronized (sessionState) {
                        sessionState.active = true;
                        sessionState.closed = false;
                    }
                }
                log("restartCore: sService 有效，直接 binder 调用");
                snap.restartCore();
                return;
            } catch (Throwable e) {
                Log.w(TAG, "restartCore: 调用Service失败, svc=" + snap, e);
                // scheduleRebind has now cleared the reference and binding, so the
                // dispatchAction(3) below queues the restart and starts a new bind.
                scheduleRebind(0L, "restartCore", false);
            }
        } else {
            log("restartCore: sService=null, sBinding=" + bindingNow + ", serviceIsRunning="
                    + isServiceRunning(MainApplication.instance) + " → 走 ensureService 重新绑定");
        }
        // Reached when there is no service or the direct call failed. A successful call returns
        // above.
        dispatchAction(3);
    }

    /** 清理残余 :vpn 进程: 先请求退出, 2s 超时后强杀, 再等 1s 确认 */
    public static void reapResidual() {
        Context ctx = (appContext != null) ? appContext : MainApplication.instance;
        if (ctx == null) return;
        // Does nothing without a context or when no :vpn process is found.
        int pid = findVpnProcessPid(ctx);
        if (pid < 0) return; // 无残余进程
        log("reapResidual: 检测到残余 :vpn pid=" + pid + ",先清场(劝退→2s 超时强杀→死透再起)");

        // The reference is copied before detaching, so the stop request can still go through the
        // old interface.
        ILocalVPNService snap;
        synchronized (lock) {
            snap = service;
        }

        // 1. 解绑并释放引用
        detachServiceReference("reapResidual");

        // 2. 请求残余进程正常退出, 2s 内每 100ms 探测一次
        if (snap != null) {
            try { snap.stopVpn(); log("reapResidual: 已请求残余正常退出"); } catch (Throwable ignore) {}
        }
        // Polls every 100 ms for up to 2 s and blocks the calling thread meanwhile. An interrupt
        // restores the interrupt flag and returns.
        long deadline = SystemClock.elapsedRealtime() + 2000L;
        while (SystemClock.elapsedRealtime() < deadline) {
            if (findVpnProcessPid(ctx) < 0) { log("reapResidual: 残余进程已正常退出"); return; }
            try { Thread.sleep(100); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }

        // 3. 超时则强杀
        int left = findVpnProcessPid(ctx);
        // A pid of 0 is skipped as well, and killProcess ends the process by pid.
        if (left > 0) {
            try {
                android.os.Process.killProcess(left);
                log("reapResidual: 2s 超时,强杀 :vpn pid=" + left);
            } catch (Throwable e) {
                Log.w(TAG, "reapResidual: kill failed", e);
            }
        }
        // 4. 强杀后再等 1s 确认退出
        long exitDeadline = SystemClock.elapsedRealtime() + 1000L;
        // A further second of polling confirms the kill. If the process is still found, the method
        // only logs and returns, so callers go on regardless.
        while (SystemClock.elapsedRealtime() < exitDeadline) {
            if (findVpnProcessPid(ctx) < 0) { log("reapResidual: 强杀后已退出"); return; }
            try {
                Thread.sleep(100); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        log("reapResidual: 仍检测到残余(罕见),继续走新流程");
    }
}
