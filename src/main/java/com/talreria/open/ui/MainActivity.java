/*
 * Runs the app's whole UI as one WebView page loaded from a local index.html, with a JsBridge
 * exposed to the page as "nativeBridge" for calls from page to native. Native code talks back by
 * loading javascript: URLs that call page functions such as onAppEvent, always on the main
 * handler. A VPN start goes from JsBridge.startVpnV2 or startVpn into launchVpn for system
 * consent, and onActivityResult passes the outcome to VpnManager. Two main-handler watchdogs run
 * beside this: one shows a retry panel if the first page hasn't finished within 5 s, the other
 * reports when the core was ready but no start followed within 20 s. onStop detaches the WebView
 * and onResume puts it back in the same place.
 */
package com.talreria.open.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.renrarix.vpn.R;
import com.talreria.open.http.WebParams;
import com.talreria.open.service.ILocalVPNService;
import com.talreria.open.service.LocalVPNService;
import com.talreria.open.upgrade.AppUpdateManager;
import com.talreria.open.util.GsonUtils;
import com.talreria.open.util.HttpUtils;
import com.talreria.open.util.ImageSaver;
import com.talreria.open.util.KeepAliveGuide;
import com.talreria.open.util.SystemBarUtils;
import com.talreria.open.util.VpnFileLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import unnamed.MainApplication;
import unnamed.AppContainer;
import unnamed.BrowserUtils;
import unnamed.CertificateSetup;
import unnamed.CommonDialogFragment;
import unnamed.LogDirFilter;
import unnamed.LogReportManager;
import unnamed.MainActivityTask;
import unnamed.SessionState;
import unnamed.ReceiverCompat;
import unnamed.SecurityFailureHandler;
import unnamed.SplashAdManager;
import unnamed.StatManager;
import unnamed.VpnManager;
import unnamed.WebUpdateManager;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends AppCompatActivity {

    /**
     * Receipt of this broadcast sends ACTIVE to the page. The receiver is registered in onCreate
     * and unregistered in onDestroy.
     */
    public static final String ACTION_VPN_STOPPED = "com.renrarix.ACTION_VPN_STOPPED";
    /**
     * Event names passed to the page's onAppEvent through sendEvent. ACTIVE is sent on VPN stop
     * and on the delayed resume task, BACK on the back key, BACKGROUND on pause, and LAUNCH_ERROR
     * when VPN consent fails or is refused.
     */
    public static final String WEB_ACTION_ACTIVE = "ACTIVE";
    public static final String WEB_ACTION_BACK = "BACK";
    public static final String WEB_ACTION_BACKGROUND = "BACKGROUND";
    public static final String WEB_ACTION_LAUNCH_ERROR = "LAUNCH_ERROR";

    private static final String TAG = "VpkApp";

    /**
     * These codes tell the VPN consent result apart from the image chooser result in
     * onActivityResult, which handles AdActivity.AD_REQUEST_CODE as a third case.
     */
    private static final int VPN_REQUEST_CODE = 15;
    private static final int FILE_CHOOSER_REQUEST_CODE = 16;

    /**
     * Background pool for update checks and the preStartPy polling loop. onDestroy stops it with
     * shutdownNow. After that, safeExecute swallows the RejectedExecutionException, and preStartPy
     * resets its in-flight flag when submission throws.
     */
    private final ExecutorService mExecutors = Executors.newCachedThreadPool();

    private final ConditionVariable lock = new ConditionVariable();

    /**
     * The page's pending file-chooser callback, at most one at a time. Before it is replaced or
     * dropped it is handed null, so the page isn't left waiting. It is cleared after each
     * delivery.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    public WebView mWebView;

    private View loadingPanel;
    /**
     * Runnables posted on the shared main handler: two from onResume (after 500 ms and 2.5 s) and
     * one from armWebLoadWatchdog. Each is removed before it is reposted, and all are removed in
     * onDestroy.
     */
    private final Runnable mResumeWebUpdateTask = new MainActivityTask(this, 0);
    private final Runnable mKeepAliveGuideTask = new MainActivityTask(this, 1);

    /**
     * Position of the WebView in its parent, saved in onStop when it is detached. -1 means nothing
     * was saved, and onResume then appends at the end.
     */
    private int mWebViewIndex = -1;
    /**
     * True while a consent activity is outstanding. launchVpn's getAndSet rejects a second
     * request, and onActivityResult clears the flag first thing for every request code.
     */
    private final AtomicBoolean isLockStart = new AtomicBoolean(false);

    /**
     * mResumed holds between onResume and onPause. When launchVpn runs while it is false,
     * mVpnConsentPending is set and onResume runs launchVpn again.
     */
    private volatile boolean mResumed = false;
    private volatile boolean mVpnConsentPending = false;
    /**
     * Lets only one runPreStartLoop run at a time. It is reset in that loop's finally block, or
     * right away if the task can't be submitted.
     */
    private final AtomicBoolean mPreStartInFlight = new AtomicBoolean(false);

    /**
     * Becomes true on the first onPageFinished and never goes back. Once set, armWebLoadWatchdog
     * does nothing and onWebLoadTimeout returns early.
     */
    private boolean firstPageFinished = false;
    private final Runnable mWebLoadWatchdog = new MainActivityTask(this, 2);

    /**
     * Shown by onWebLoadTimeout and hidden again on every onPageFinished. Its button restarts the
     * whole process through restartMainProcessForWedge.
     */
    private View webRetryPanel;

    public VpnFileLogger fileLogger;
    /**
     * Parent and layout params captured when onStop removes the WebView. onResume uses them to
     * re-add it with the same params.
     */
    private ViewGroup mWebViewParent;
    private ViewGroup.LayoutParams mWebViewLp;

    /**
     * mUpstreamArmTs is the elapsedRealtime of the last arming. mUpstreamRetrySeq counts armings
     * since the last clear. The armed flag lets each arming report at most once.
     */
    private static final long UPSTREAM_TIMEOUT_MS = 20_000L;
    /**
     * Shared client for non-IP resource fetches, with OkHttp defaults plus a 15 s call timeout. It
     * is built lazily with double-checked locking on the class, and volatile makes the built
     * instance visible to other threads.
     */
    private static volatile OkHttpClient sStrictResClient;
    private volatile long mUpstreamArmTs = 0L;
    private final AtomicBoolean mUpstreamWatchdogArmed = new AtomicBoolean(false);
    private final AtomicInteger mUpstreamRetrySeq = new AtomicInteger(0);
    /**
     * Kept as one Runnable instance so removeCallbacks can find and cancel the posted copy.
     */
    private final Runnable mUpstreamWatchdog = this::checkUpstreamWatchdogTimeout;

    /**
     * Client for IP-form resolved URLs. It is built like the strict client, but its builder first
     * goes through CertificateSetup.configure.
     */
    private static volatile OkHttpClient sIpResClient;
    /**
     * Set as SecurityFailureHandler.listener in onCreate. onDestroy clears that static only if it
     * still points here, so a newer activity's listener is not wiped.
     */
    private SecurityFailureHandler.SecurityListener mSecUi;
    private BroadcastReceiver mSecEchoReceiver;
    /**
     * Set in onCreate. A weak reference lets deliverAdEvent reach the live activity without
     * keeping a destroyed one in memory.
     */
    private static WeakReference<MainActivity> sInstance;

    private final BroadcastReceiver mVpnStoppedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A null intent is ignored; any other action besides ACTION_VPN_STOPPED is ignored
            // too.
            if (intent == null) {
                return;
            }
            if (ACTION_VPN_STOPPED.equals(intent.getAction())) {
                sendEvent(WEB_ACTION_ACTIVE);
            }
        }
    };

    /**
     * From API 26 the navigation bar gets colorNavBar; on older versions it reuses colorPrimary.
     */
    private void applySystemBarColors() {
        int status = ContextCompat.getColor(this, R.color.colorStatusBar);
        int nav = Build.VERSION.SDK_INT >= 26
                ? ContextCompat.getColor(this, R.color.colorNavBar)
                : ContextCompat.getColor(this, R.color.colorPrimary);
        SystemBarUtils.apply(this, status, nav);
    }

    /**
     * Called from notifyPyStarted once the core reports ready. The remove-then-post keeps a single
     * pending check, timed from the latest arming. Each arming bumps the sequence, so a timeout
     * after two starts with no clear reports retrySeq=2.
     */
    private void armUpstreamWatchdog() {
        mUpstreamArmTs = SystemClock.elapsedRealtime();
        mUpstreamRetrySeq.incrementAndGet();
        mUpstreamWatchdogArmed.set(true);
        MainApplication.instance.mainHandler.removeCallbacks(mUpstreamWatchdog);
        MainApplication.instance.mainHandler.postDelayed(mUpstreamWatchdog, UPSTREAM_TIMEOUT_MS);
    }

    /**
     * Removing first means a repeated call restarts the 5 s window instead of stacking checks.
     * After the first page has finished it does nothing.
     */
    private void armWebLoadWatchdog() {
        if (firstPageFinished) return;
        MainApplication.instance.mainHandler.removeCallbacks(mWebLoadWatchdog);
        MainApplication.instance.mainHandler.postDelayed(mWebLoadWatchdog, WEB_LOAD_WEDGE_TIMEOUT_MS);
    }

    /**
     * startVpnV2, stopVpnV2, logout and onDestroy pass true to reset the count. onStop passes
     * false, so a later report still shows how many armings came before.
     */
    private void cancelUpstreamWatchdog(boolean clearRetrySeq) {
        mUpstreamWatchdogArmed.set(false);
        MainApplication.instance.mainHandler.removeCallbacks(mUpstreamWatchdog);
        if (clearRetrySeq) {
            mUpstreamRetrySeq.set(0);
        }
    }

    /**
     * Finds "charset=" without regard to case but cuts the value from the original string, keeping
     * its case. Example: "text/html; Charset=UTF-8; x=1" gives idx 11, the substring from 19 is
     * "UTF-8; x=1", and the result is "UTF-8". Null input, no charset, or an empty value returns
     * null.
     */
    private static String charsetFromContentType(String contentType) {
        if (contentType == null) return null;
        String lower = contentType.toLowerCase();
        int idx = lower.indexOf("charset=");
        if (idx < 0) return null;
        String cs = contentType.substring(idx + 8).trim();
        int semi = cs.indexOf(';');
        if (semi >= 0) {
            cs = cs.substring(0, semi).trim();
        }
        return cs.isEmpty() ? null : cs;
    }

    /**
     * Returns "unknown" if the service is missing or any call throws, and "none" with no active
     * network or capabilities. Otherwise transports are tested in the order wifi, cell, eth, so a
     * network that has both wifi and another transport reports "wifi". Used only in the upstream
     * timeout report.
     */
    private String currentNetType() { String type = "unknown";
        try {
            android.net.ConnectivityManager connectivityManager =
                    (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return type;
            android.net.Network network = connectivityManager.getActiveNetwork();
            if (network == null) return "none";
            android.net.NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) return "none";
            if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
                type = "wifi";
            } else if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = "cell";
            } else if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) {
                type = "eth";
            } else {
                type = "other";
            }
        } catch (Throwable ignored) {
        }
        return type;}

    /**
     * Static entry for ad results from outside the activity. It returns false when no live
     * activity or WebView is left, so the caller can tell the event went nowhere.
     */
    public static boolean deliverAdEvent(String action, String ts, String tag) {
        WeakReference<MainActivity> ref = sInstance;
        MainActivity a = ref != null ? ref.get() : null;
        if (a != null && a.mWebView != null) {
            a.onAppInnerUrlEvent(action, ts, tag);
            return true;
        }
        return false;}

    /**
     * The launch check runs on the pool with mode "check" and last flag false. The user-triggered
     * one below uses "manual" and true.
     */
    private void handleAppUpdate() {
        safeExecute(this::checkAppUpdateOnLaunch);
    }

    private void handleAppUpdateByUser() {
        safeExecute(this::checkAppUpdateByUser);
    }

    /**
     * The state is checked again on the worker because the activity may finish between submission
     * and run. activityRef is a weak reference, so the update manager can't keep a dead activity
     * alive.
     */
    private void checkAppUpdateOnLaunch() {
        if (!isFinishing() && !isDestroyed()) {
            AppUpdateManager.activityRef = new WeakReference<>(this);
            AppUpdateManager.checkUpdate(this, true, "check", false);
        }
    }

    private void checkAppUpdateByUser() {
        if (!isFinishing() && !isDestroyed()) {
            AppUpdateManager.activityRef = new WeakReference<>(this);
            AppUpdateManager.checkUpdate(this, true, "manual", true);
        }
    }

    /**
     * Reads extras from the launching or the new intent. Both may be set: progress is shown first,
     * then a user-triggered update check is queued.
     */
    private void handleUpgradeProgressIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra("show_upgrade_progress", false)) {
            AppUpdateManager.showUpgradeProgress(this);
        }
        if (intent.getBooleanExtra("retry_upgrade", false)) {
            handleAppUpdateByUser();
        }
    }

    private void handleWebUpdate() {
        safeExecute(this::runWebUpdate);
    }

    /**
     * Runs on the WebView's background thread for every subresource. Only GET requests to an API
     * host whose resolved URL differs, or is an IP URL, are fetched here through OkHttp. Every
     * other case, and any exception, returns null so the WebView loads the request itself.
     */
    private WebResourceResponse interceptApiHostResource(WebResourceRequest request) {
        try {
            if (request == null || request.getUrl() == null) {
                return null;
            }
            String method = request.getMethod();
            // A null method counts as GET.
            if (method != null && !"GET".equalsIgnoreCase(method)) {
                return null;
            }
            String url = request.getUrl().toString();
            AppContainer c = AppContainer.instance;
            try {
                HttpUrl parsed = HttpUrl.parse(url);
                if (parsed == null || !c.isApiHost(parsed)) return null;
            } catch (Throwable e) {
                return null;
            }
            String resolved = c.resolveUrl(url);
            boolean ipFallback = CertificateSetup.isIpUrl(resolved);
            // With no new target and no IP fallback there is nothing to gain, so the WebView loads
            // it natively.
            if (resolved.equals(url) && !ipFallback) {
                return null;
            }
            Request.Builder rb = new Request.Builder().url(resolved).get();
            Map<String, String> requestHeaders = request.getRequestHeaders();
            if (requestHeaders != null) {
                for (Map.Entry<String, String> e : requestHeaders.entrySet()) {
                    if (e.getKey() == null || e.getValue() == null) continue;
                    // Host is dropped so OkHttp sets it from the resolved URL rather than sending
                    // the page's original host name.
                    if ("Host".equalsIgnoreCase(e.getKey())) continue;
                    // addHeader throws on names or values OkHttp rejects; such a header is dropped
                    // alone rather than failing the whole fetch.
                    try {
                        rb.addHeader(e.getKey(), e.getValue());
                    } catch (Throwable ignored) {
                    }
                }
            }
            // IP-form URLs take the client set up by CertificateSetup, and all others take the
            // default one.
            OkHttpClient client = ipFallback ? ipResourceClient() : strictResourceClient();
            // A blocking call is acceptable here because shouldInterceptRequest is not on the UI
            // thread. The 15 s call timeout limits how long a resource waits.
            Response resp = client.newCall(rb.build()).execute();
            ResponseBody body = resp.body();
            // With no body nothing can be streamed, so the response is closed at once and the
            // WebView falls back to its own load.
            if (body == null) {
                resp.close();
                return null;
            }
            String contentType = resp.header("Content-Type");
            String mime = mimeFromContentType(contentType, resolved);
            String charset = charsetFromContentType(contentType);
            int code = resp.code();
            String reason = resp.message();
            // A fallback phrase is needed because WebResourceResponse rejects an empty reason
            // phrase. Example: code 204 with an empty message becomes "OK", and 503 becomes "ERR".
            if (reason == null || reason.isEmpty()) {
                reason = code >= 200 && code < 300 ? "OK" : "ERR";
            }
            // Only Cache-Control is passed back to the WebView; all other upstream headers are
            // dropped.
            Map<String, String> respHeaders = new HashMap<>();
            String cc = resp.header("Cache-Control");
            if (cc != null) {
                respHeaders.put("Cache-Control", cc);
            }
            // ResponseBodyStream closes the OkHttp response when the WebView closes the stream,
            // which frees the connection.
            WebResourceResponse out = new WebResourceResponse(
                    mime, charset, new ResponseBodyStream(body.byteStream(), resp));
            // Codes outside 100–599 are never set. The platform also throws for 3xx codes, and the
            // catch then leaves the default status in place.
            if (code >= 100 && code <= 599) {
                try {
                    out.setStatusCodeAndReasonPhrase(code, reason);
                } catch (Throwable ignored) {
                }
            }
            out.setResponseHeaders(respHeaders);
            VpnFileLogger outLogger = this.fileLogger ;
            if (outLogger != null) {
                outLogger.d(
                        TAG,
                        "api host 资源代取: " + url + " → " + resolved + " (" + code + ", " + mime + ")");
            }
            return out;
        } catch (Throwable e) {
            VpnFileLogger traceLogger = this.fileLogger ;
            if (traceLogger != null) {
                traceLogger.w(TAG, "shouldInterceptRequest 代取失败, 交回原生: " + e);
            }
            return null;
        }
    }

    /**
     * Double-checked locking on the class, shared with strictResourceClient; the volatile field
     * makes the built client visible to other threads.
     */
    private static OkHttpClient ipResourceClient() {
        if (sIpResClient == null) {
            synchronized (MainActivity.class) {
                if (sIpResClient == null) {
                    OkHttpClient.Builder b = new OkHttpClient.Builder()
                            .callTimeout(15, TimeUnit.SECONDS);
                    CertificateSetup.configure(b);
                    sIpResClient = b.build();
                }
            }
        }
        return sIpResClient;
    }

    /**
     * Uses the stored control port if positive, otherwise LocalVPNService.CONTROL_PORT, and tries
     * a 300 ms TCP connect to loopback. A connect means ready; any failure or timeout means not
     * ready. Try-with-resources closes the socket in every case. It blocks, so it runs only from
     * the worker loop.
     */
    private boolean isControlPortReady() {
        int port = LocalVPNService.CONTROL_PORT;
        try {
            int stored = LocalVPNService.sessionStore.decodeInt("vpk_port_control", 0);
            if (stored > 0) port = stored;
        } catch (Throwable ignored) {
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Runs on the pool. WebUpdateManager.running is a shared flag, so only one check or apply runs
     * at a time and a second caller returns at once. A null fetch result means either a failed
     * check, which is reported with the elapsed time, or no newer version. The finally block
     * always frees the flag.
     */
    private void runWebUpdate() {
        WebUpdateManager.Listener listener = new WebUpdateManager.Listener() {
            @Override
            public void onFailed(String raw) {
                String msg = "Web 更新失败: " + raw;
                Log.e(TAG, msg);
                fileLogger.e(TAG, msg);
            }
        };

        AtomicBoolean guard = WebUpdateManager.running;

        if (!guard.compareAndSet(false, true)) {
            Log.d("WebUpdateManager", "已有 web 升级检查/应用在进行中，跳过本次");
            Log.d(TAG, "无需更新 Web");
            fileLogger.d(TAG, "无需更新 Web");
            return;
        }

        // Start time for the costMs figure in the failure reports.
        long startedAt = System.currentTimeMillis();

        try {
            WebUpdateManager.UpdateInfo info = WebUpdateManager.fetchUpdate();
            if (info == null) {
                if (WebUpdateManager.lastCheckFailed) {
                    long diff = System.currentTimeMillis() - startedAt;
                    StatManager.reportWebUpdateApiError("costMs=" + diff + ", detail=" + WebUpdateManager.lastFailDetail);
                } else {
                    Log.d(TAG, "无需更新 Web");
                    fileLogger.d(TAG, "无需更新 Web");
                }
            } else {
                // A found update clears the previous failure state before it is applied.
                WebUpdateManager.lastCheckFailed = false;
                WebUpdateManager.lastFailDetail = "";
                int cur = MainApplication.instance.manager.readVersion();
                Log.d("WebUpdateManager", "发现新版本: " + cur + " -> " + info.version);
                WebUpdateManager.applyUpdate(info, listener);
            }
        } catch (Exception e) {
            // Any exception is reported with its cost and also passed to the listener, which logs
            // it.
            long diff = System.currentTimeMillis() - startedAt;
            StatManager.reportWebUpdateApiError("costMs=" + diff + ", exception=" + e.getMessage());
            listener.onFailed(e.getMessage());
        } finally {
            guard.set(false);
        }

    }

    /**
     * Sends ACTIVE to the page and then queues a web update check.
     */
    private void onResumeWebUpdate() {
        sendEvent(WEB_ACTION_ACTIVE);
        handleWebUpdate();
    }

    private void showKeepAliveGuide() {
        KeepAliveGuide.maybeShowOnResume(this);
    }

    /**
     * Checks again because onPageFinished or teardown may have happened after the runnable was
     * posted. It only shows the retry panel; it doesn't reload.
     */
    private void onWebLoadTimeout() {
        if (firstPageFinished || isFinishing() || isDestroyed()) {
            return;
        }
        VpnFileLogger log = this.fileLogger;
        if (log != null) {
            log.w(TAG, "web 首屏加载超时(5000ms)未见 onPageFinished，露出修复入口");
        }
        if (webRetryPanel != null) {
            webRetryPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * getAndSet(false) means a cancelled or already-reported arming returns without reporting, so
     * each arming reports at most once. Example: armed at elapsed 1,000,000 and run at 1,020,010
     * gives waitedMs=20010. With no recorded arm time the nominal 20,000 is used.
     */
    private void checkUpstreamWatchdogTimeout() {
        if (!mUpstreamWatchdogArmed.getAndSet(false)) {
            return;
        }
        long waitedMs = mUpstreamArmTs > 0L
                ? SystemClock.elapsedRealtime() - mUpstreamArmTs
                : UPSTREAM_TIMEOUT_MS;
        String rawErrMsg = "waitedMs=" + waitedMs
                + " retrySeq=" + mUpstreamRetrySeq.get()
                + " net=" + currentNetType()
                + " brand=" + Build.MANUFACTURER
                + " model=" + Build.MODEL
                + " sdk=" + Build.VERSION.SDK_INT
                + " reason=no_start_after_ready";
        VpnFileLogger logger = this.fileLogger;
        if (logger != null) {
            logger.w(TAG, "上游登录超时(核心就绪但未建 TUN,web jwt_login 卡死): " + rawErrMsg);
        }
        // The message is shortened before it goes to the stats endpoint; the full text went to the
        // file log above.
        String finalErrMsg = StatManager.truncateForStat(rawErrMsg);
        HttpUtils.stat("VPN_UPSTREAM_TIMEOUT", finalErrMsg);
        Log.d("StatManager", "上游登录超时(核心就绪但未建 TUN): " + finalErrMsg);
    }

    /**
     * Static forwarders that let other classes trigger these private instance methods.
     */
    public static void dispatchEventOnUi(MainActivity activity, String event) {
        activity.dispatchEventOnUi(event);
    }

    public static void loadInnerUrlEventScript(MainActivity activity, String action, String ts, String tag) {
        activity.loadInnerUrlEventScript(action, ts, tag);
    }

    public static void onRestartButtonClick(MainActivity activity, View view) {
        activity.onRestartButtonClick(view);
    }

    public static void showFailOpenRejectedDialogOnUi(MainActivity activity, String reason) {
        activity.showFailOpenRejectedDialogOnUi(reason);
    }

    public static void onResumeTask(MainActivity activity) {
        activity.onResumeWebUpdate();
    }

    public static void onDeferredTask(MainActivity activity) {
        activity.showKeepAliveGuide();
    }

    public static void onFallbackTask(MainActivity activity) {
        activity.onWebLoadTimeout();
    }

    /**
     * The event name goes inside a quoted JS string without escaping. The try/catch in the script
     * keeps a missing onAppEvent from raising an error in the page.
     */
    private void dispatchEventOnUi(String event) {
        WebView myWebView = this.mWebView;
        if (myWebView != null) {
            myWebView.loadUrl("javascript:try{onAppEvent(\"" + event + "\")}catch(error){}");
        }
    }


    /**
     * Backslashes are escaped before quotes so the added escapes are not doubled. Example: a"b\
     * becomes a\"b\\. Action and ts are not escaped. The script is posted to the main handler
     * because WebView calls need the UI thread.
     */
    private void onAppInnerUrlEvent(String action, String ts, String tag) {
        String safeTag = (tag == null ? "" : tag).replace("\\", "\\\\").replace("\"", "\\\"");
        MainApplication.instance.mainHandler.post(() -> loadInnerUrlEventScript(action, ts, safeTag));
    }


    /**
     * Builds a call to the page's onAppInnerUrlEvent. The file log leaves out the tag, while the
     * logcat line includes it.
     */
    private void loadInnerUrlEventScript(String action, String ts, String tag) {
        if (mWebView != null) {
            String script = "javascript:try{onAppInnerUrlEvent(\"" + action + "\", \"" + ts + "\", \"" + tag + "\")}catch(error){}";
            mWebView.loadUrl(script);
            Log.d(TAG, "onAppInnerUrlEvent: action=" + action + ", ts=" + ts + ", tag=" + tag);
            fileLogger.d(TAG, "onAppInnerUrlEvent: action=" + action + ", ts=" + ts);
        }
    }

    private void onRestartButtonClick(View view) {
        restartMainProcessForWedge();
    }

    private void checkAppUpdateOnResume() {
        if (!isFinishing() && !isDestroyed()) {
            AppUpdateManager.activityRef = new WeakReference<>(this);
            AppUpdateManager.checkUpdate(this, false, "resume", false);
        }
    }

    /**
     * Calls the page function app_page_baohuo and ignores any failure.
     */
    private void openBaohuoTutorialOnUi() {
        try {
            if (mWebView != null) {
                mWebView.loadUrl("javascript:try{app_page_baohuo()}catch(error){}");
            }
        } catch (Throwable ignored) {
        }
    }

    private void onFailOpenCloseClick(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Skipped when the activity is finishing or destroyed, since a fragment can't be shown then.
     * The dialog can't be cancelled, so the user must choose restart (process trampoline) or close
     * (finish). The raw reason is shown as the error code.
     */
    private void showFailOpenRejectedDialogOnUi(String reason) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        VpnFileLogger rejectLogger = this.fileLogger;
        if (rejectLogger != null) {
            rejectLogger.w(TAG, "放行态被服务端强制验签拒绝 err=" + reason + ",弹重启引导");
        }
        String title = getString(R.string.security_check_failed_title);
        String msg = getString(R.string.security_runtime_restart_desc);
        CommonDialogFragment.ButtonConfig btnRestart = new CommonDialogFragment.ButtonConfig(
                this.getString(R.string.restart_app),
                (dialog, which) -> onFailOpenRestartClick(reason, dialog, which));
        CommonDialogFragment.ButtonConfig btnClose = new CommonDialogFragment.ButtonConfig(
                this.getString(R.string.close_app), this::onFailOpenCloseClick);
        CommonDialogFragment fragment = new CommonDialogFragment();
        fragment.title = title;
        fragment.message = msg;
        fragment.richMessage = null;
        fragment.messageGravity = Gravity.CENTER;
        fragment.messageTextSize = 0.0F;
        fragment.errorCode = reason;
        fragment.confirmButton = btnRestart;
        fragment.cancelButton = btnClose;
        fragment.neutralButton = null;
        fragment.dismissListener = null;
        fragment.footerLink2 = null;
        fragment.showCloseButton = false;
        fragment.logoResId = 0;
        fragment.downloadDoneText = null;
        fragment.titleColor = 0;
        fragment.setCancelable(false);
        fragment.show(this.getSupportFragmentManager(), "sec_fail_open_rejected");
    }

    /**
     * Logs the refusal reason, then restarts the whole process, like the retry button.
     */
    private void onFailOpenRestartClick(String reason, DialogInterface dialog, int buttonIndex) {
        VpnFileLogger restartLogger = this.fileLogger;
        if (restartLogger != null) {
            restartLogger.i(TAG, "用户点重启(放行被拒 err=" + reason + ")");
        }
        restartMainProcessForWedge();
    }

    /**
     * Restart choice from the recoverable runtime dialog; the code is logged before the process
     * restart.
     */
    private void onRuntimeRestartClick(int termCode, DialogInterface dialog, int buttonIndex) {
        VpnFileLogger restartLogger = this.fileLogger;
        if (restartLogger != null) {
            restartLogger.i(TAG, "用户点重启(运行期验签失败 code=" + termCode + ")");
        }
        restartMainProcessForWedge();
    }

    /**
     * Close choice from the recoverable dialog; it only finishes this activity.
     */
    private void onRuntimeCloseClick(int termCode, DialogInterface dialog, int buttonIndex) {
        VpnFileLogger restartLogger = this.fileLogger;
        if (restartLogger != null) {
            restartLogger.i(TAG, "用户选择关闭(运行期验签失败 code=" + termCode + ")");
        }
        finish();
    }

    /**
     * Same layout as the fail-open dialog, but the error code is built from the number: 7 shows as
     * "ERR_SEC_7".
     */
    private void showRuntimeRestartDialogOnUi(int termCode) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        VpnFileLogger restartLogger = this.fileLogger;
        if (restartLogger != null) {
            restartLogger.w(TAG, "运行期验签失败·可恢复 code=" + termCode + ",弹重启引导");
        }
        String title = getString(R.string.security_check_failed_title);
        String msg = getString(R.string.security_runtime_restart_desc);
        CommonDialogFragment.ButtonConfig btnRestart = new CommonDialogFragment.ButtonConfig(
                this.getString(R.string.restart_app),
                (dialog, which) -> onRuntimeRestartClick(termCode, dialog, which));
        CommonDialogFragment.ButtonConfig btnClose = new CommonDialogFragment.ButtonConfig(
                this.getString(R.string.close_app),
                (dialog, which) -> onRuntimeCloseClick(termCode, dialog, which));
        CommonDialogFragment fragment = new CommonDialogFragment();
        fragment.title = title;
        fragment.message = msg;
        fragment.richMessage = null;
        fragment.messageGravity = Gravity.CENTER;
        fragment.messageTextSize = 0.0F;
        fragment.errorCode = "ERR_SEC_" + termCode;
        fragment.confirmButton = btnRestart;
        fragment.cancelButton = btnClose;
        fragment.neutralButton = null;
        fragment.dismissListener = null;
        fragment.footerLink2 = null;
        fragment.showCloseButton = false;
        fragment.logoResId = 0;
        fragment.downloadDoneText = null;
        fragment.titleColor = 0;
        fragment.setCancelable(false);
        fragment.show(this.getSupportFragmentManager(), "sec_runtime_restart");
    }

    /**
     * The only way out of the terminal dialog: log the code and finish.
     */
    private void terminalDialogClose(int termCode, DialogInterface dialog, int buttonIndex) {
        VpnFileLogger closeLogger = this.fileLogger;
        if (closeLogger != null) {
            closeLogger.i(TAG, "用户选择关闭(终态 code=" + termCode + ")");
        }
        finish();
    }

    /**
     * Unlike the recoverable dialog it has no confirm button and can't be cancelled, so closing is
     * the only choice.
     */
    private void showTerminalDialogOnUi(int termCode) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        VpnFileLogger closeLogger = this.fileLogger;
        if (closeLogger != null) {
            closeLogger.w(TAG, "运行期验签失败·终态 code=" + termCode + ",弹中性提示");
        }
        String title = getString(R.string.security_check_failed_title);
        String msg = getString(R.string.security_terminal_desc);
        CommonDialogFragment.ButtonConfig btnClose = new CommonDialogFragment.ButtonConfig(
                this.getString(R.string.close_app),
                (dialog, which) -> terminalDialogClose(termCode, dialog, which));
        CommonDialogFragment fragment = new CommonDialogFragment();
        fragment.title = title;
        fragment.message = msg;
        fragment.richMessage = null;
        fragment.messageGravity = Gravity.CENTER;
        fragment.messageTextSize = 0.0F;
        fragment.errorCode = "ERR_SEC_" + termCode;
        fragment.confirmButton = null;
        fragment.cancelButton = btnClose;
        fragment.neutralButton = null;
        fragment.dismissListener = null;
        fragment.footerLink2 = null;
        fragment.showCloseButton = false;
        fragment.logoResId = 0;
        fragment.downloadDoneText = null;
        fragment.titleColor = 0;
        fragment.setCancelable(false);
        fragment.show(this.getSupportFragmentManager(), "sec_terminal");
    }

    /**
     * Runs on the UI thread. A null from VpnService.prepare means consent is already granted, so
     * the OK result is handed straight to onActivityResult. Otherwise the system consent screen
     * opens, but only while resumed and only if no request is outstanding. Throwing paths report a
     * stat, send LAUNCH_ERROR, toast and release the lock.
     */
    private void launchVpn() {
        Intent intent;
        try {
            intent = VpnService.prepare(this);
        } catch (Throwable e) {
            fileLogger.e(TAG, "launchVpn: prepare 失败", e);
            HttpUtils.track("vpn_consent_result", "", "prepare_throw:" + e.getClass().getSimpleName());
            HttpUtils.stat("VPN_CONSENT_FAIL",
                    "reason=prepare_throw:" + e.getClass().getSimpleName()
                            + " brand=" + Build.MANUFACTURER
                            + " sdk=" + Build.VERSION.SDK_INT);
            sendEvent(WEB_ACTION_LAUNCH_ERROR);
            Toast.makeText(this, getString(R.string.vpn_not_support), Toast.LENGTH_SHORT).show();
            isLockStart.set(false);
            return;
        }
        // This path never takes isLockStart; onActivityResult clears it anyway.
        if (intent == null) {
            fileLogger.i(TAG, "launchVpn: 已授权，直接回调");
            onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null);
            return;
        }

        // 防止重复发起授权;onActivityResult 首行即复位
        if (isLockStart.getAndSet(true)) {
            fileLogger.w(TAG, "launchVpn: 已在处理授权，忽略重复点击");
            return;
        }
        // The lock is released so the retry from onResume can take it. Only the pending flag
        // records the deferred request.
        if (!mResumed) {
            fileLogger.w(TAG, "launchVpn: Activity 未在前台,挂起授权到 onResume");
            mVpnConsentPending = true;
            isLockStart.set(false);
            return;
        }
        try {
            fileLogger.i(TAG, "launchVpn: 请求系统VPN授权");
            startActivityForResult(intent, VPN_REQUEST_CODE);
        } catch (Throwable e) {
            HttpUtils.track("vpn_consent_result", "", "launch_throw:" + e.getClass().getSimpleName());
            HttpUtils.stat("VPN_CONSENT_FAIL",
                    "reason=launch_throw:" + e.getClass().getSimpleName()
                            + " brand=" + Build.MANUFACTURER
                            + " sdk=" + Build.VERSION.SDK_INT);
            sendEvent(WEB_ACTION_LAUNCH_ERROR);
            Toast.makeText(this, getString(R.string.vpn_not_support), Toast.LENGTH_SHORT).show();
            fileLogger.e(TAG, "launchVpn: 无法发起授权", e);
            isLockStart.set(false);
        }
    }

    /**
     * Keeps the part before ';', so "text/html; charset=utf-8" gives "text/html". Without a usable
     * header it guesses from the URL's extension, lowercased, and falls back to
     * application/octet-stream when neither works.
     */
    private static String mimeFromContentType(String contentType, String url) {
        if (contentType != null) {
            int semi = contentType.indexOf(';');
            String mime = semi >= 0 ? contentType.substring(0, semi) : contentType;
            mime = mime.trim();
            if (!mime.isEmpty()) return mime;
        }
        try {
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            if (ext != null && !ext.isEmpty()) {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
                if (mime != null && !mime.isEmpty()) return mime;
            }
        } catch (Throwable ignored) {
        }
        return "application/octet-stream";
    }

    /**
     * Can be called from any thread; the script is loaded on the UI thread.
     */
    public void openBaohuoTutorial() {
        runOnUiThread(this::openBaohuoTutorialOnUi);
    }

    /**
     * Called from the pre-start loop on a worker after the core failed to start. It gathers each
     * logger directory that exists, then three runningPath data directories without checking them,
     * then prepareUpload, then downloads if present. The upload is tagged "type02".
     */
    private void reportVpnLogs() {
        Log.i(TAG, "开始上报VPN日志");
        fileLogger.i(TAG, "开始上报VPN日志");

        LogReportManager reportManager = LogReportManager.getInstance(this);
        LogReportManager.ReportCallback callback = new LogReportManager.ReportCallback() {
            @Override
            public void onSuccess(String ossKey, String eTag) {
                Log.i(TAG, "VPN日志上报成功: " + ossKey + " ETag: " + eTag);
                fileLogger.i(TAG, "VPN日志上报成功: " + ossKey + ", ETag: " + eTag);
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "VPN日志上报失败: " + error);
                fileLogger.e(TAG, "VPN日志上报失败: " + error);
            }
        };
        ArrayList<String> dirs = new ArrayList<>();
        Context context = reportManager.context;
        VpnFileLogger vpnLogger = VpnFileLogger.getVpnInstance(context);
        if (vpnLogger.getLogDir().exists()) {
            dirs.add(vpnLogger.getLogDir().getAbsolutePath());
        }
        VpnFileLogger processLogger = VpnFileLogger.getProcessInstance(context);
        if (processLogger.getLogDir().exists()) {
            dirs.add(processLogger.getLogDir().getAbsolutePath());
        }
        VpnFileLogger shellLogger = VpnFileLogger.getShellInstance(context);
        if (shellLogger.getLogDir().exists()) {
            dirs.add(shellLogger.getLogDir().getAbsolutePath());
        }
        VpnFileLogger activityLogger = VpnFileLogger.getActivityInstance(context);
        if (activityLogger.getLogDir().exists()) {
            dirs.add(activityLogger.getLogDir().getAbsolutePath());
        }
        dirs.add(new File(MainApplication.instance.manager.runningPath, "vpk/data/launcher").getAbsolutePath());
        dirs.add(new File(MainApplication.instance.manager.runningPath, "vpk/data/smart_router").getAbsolutePath());
        dirs.add(new File(MainApplication.instance.manager.runningPath, "vpk/data/x_tunnel").getAbsolutePath());
        reportManager.prepareUpload();
        File downloads = new File(MainApplication.instance.manager.runningPath, "vpk/data/downloads");
        if (downloads.exists()) {
            dirs.add(downloads.getAbsolutePath());
        }
        // This is the wall-clock time the process started, with processStartTime on the
        // elapsedRealtime clock. Example: now 10,000,000, elapsed 900,000, start 300,000 gives
        // 9,400,000.
        reportManager.upload(dirs, "type02",
                System.currentTimeMillis() - (SystemClock.elapsedRealtime() - MainApplication.processStartTime), callback);
    }

    /**
     * Starts ProcessRestartActivity in a new, cleared task and passes this process's pid. Failure
     * to start it is only logged, and the activity stays as it was.
     */
    private void restartMainProcessForWedge() {
        VpnFileLogger log = this.fileLogger;
        if (log != null) {
            log.i(TAG, "web 卡死修复：用户点击「重新加载」，交由 :restart 蹦床整进程重启");
        }

        try {
            Intent relaunch = new Intent(this, ProcessRestartActivity.class);
            relaunch.putExtra("main_pid", android.os.Process.myPid());
            relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(relaunch);
        } catch (Throwable e) {
            if (this.fileLogger != null) {
                this.fileLogger.e(TAG, "web 卡死修复：启动蹦床失败", e);
            }
        }
    }

    /**
     * Work is dropped once the activity is finishing. Submissions after shutdownNow throw
     * RejectedExecutionException, which is swallowed here.
     */
    private void safeExecute(Runnable r) {
        if (!isFinishing() && !isDestroyed()) {
            try {
                mExecutors.execute(r);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Posting makes this callable from any thread, including JsBridge and broadcast callbacks.
     */
    private void sendEvent(String event) {
        MainApplication.instance.mainHandler.post(() -> dispatchEventOnUi(event));
    }

    /**
     * Entry points used through mSecUi by SecurityFailureHandler from any thread; each hops to the
     * UI thread before building a dialog.
     */
    public final void showSecurityFailOpenRejectedDialog(String reason) {
        runOnUiThread(() -> showFailOpenRejectedDialogOnUi(reason));
    }

    public final void showSecurityRuntimeRestartDialog(int termCode) {
        runOnUiThread(() -> showRuntimeRestartDialogOnUi(termCode));
    }

    public final void showSecurityTerminalDialog(int termCode) {
        runOnUiThread(() -> showTerminalDialogOnUi(termCode));
    }

    /**
     * Kept for the bridge; runs launchVpn on the UI thread because it starts an activity.
     */
    private void startVpn() {
        fileLogger.i(TAG, "startVpn: 用户触发");
        runOnUiThread(this::launchVpn);
    }

    private static OkHttpClient strictResourceClient() {
        if (sStrictResClient == null) {
            synchronized (MainActivity.class) {
                if (sStrictResClient == null) {
                    sStrictResClient = new OkHttpClient.Builder()
                            .callTimeout(15, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return sStrictResClient;
    }

    /**
     * Any earlier callback is given null first, because the page expects exactly one answer. The
     * system picker is limited to images. If it can't open, the callback gets null, is dropped, a
     * toast appears, and false is returned.
     */
    private boolean openFileChooser(ValueCallback<Uri[]> filePathCallback) {
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), FILE_CHOOSER_REQUEST_CODE);
            return true;
        } catch (Throwable e) {
            fileLogger.e(TAG, "openFileChooser: 打不开选择器", e);
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
            Toast.makeText(this, "没有找到可用的相册应用", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * A cancel, missing data or missing URI gives null, so the page sees no selection. The
     * callback is always cleared afterwards.
     */
    private void onFileChooserResult(int resultCode, Intent data) {
        if (mFilePathCallback == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                results = new Uri[]{uri};
            }
        }
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }

    /**
     * isLockStart is cleared for every request code, including the direct call from launchVpn.
     * Consent granted goes on through VpnManager.dispatchAction(2). Refusal reports a stat, sends
     * LAUNCH_ERROR, clears allow_policy and stops the VPN.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isLockStart.set(false);
        switch (requestCode) {
            case FILE_CHOOSER_REQUEST_CODE:
                onFileChooserResult(resultCode, data);
                return;

            case VPN_REQUEST_CODE:
                fileLogger.i(TAG, "onActivityResult: VPN 请求返回, resultCode=" + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    fileLogger.i(TAG, "onActivityResult: VPN 授权通过, 准备启动");
                    HttpUtils.track("vpn_consent_result", "", "granted");
                    VpnManager.dispatchAction(2);
                } else {
                    fileLogger.w(TAG, "onActivityResult: VPN 授权被拒绝");
                    HttpUtils.track("vpn_consent_result", "", "denied");
                    HttpUtils.stat("VPN_CONSENT_FAIL",
                            "reason=denied"
                                    + " brand=" + Build.MANUFACTURER
                                    + " sdk=" + Build.VERSION.SDK_INT);
                    sendEvent(WEB_ACTION_LAUNCH_ERROR);

                    MainApplication.instance.manager.configStore.putBoolean("allow_policy", false);

                    VpnManager.stopVpnV2();
                }
                break;
            // "type" holds comma-separated action;ts pairs. Example: "open;11,close;22" fires two
            // onAppInnerUrlEvent calls that share the same tag.
            case AdActivity.AD_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    String action = data.getStringExtra("type");
                    if (TextUtils.isEmpty(action)) {
                        return;
                    }
                    String tag = data.getStringExtra("tag");
                    String[] strings = action.split(",");
                    for (String s : strings) {
                        String[] split = s.split(";");
                        onAppInnerUrlEvent(split[0], split[1], tag);
                    }
                    return;
                }
                break;
        }

    }

    /**
     * fileLogger is set first because startVpk and many handlers use it without a null check.
     * startVpk then sets up and loads the WebView before update checks are queued, and the
     * update-progress extras of the launch intent are handled last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        applySystemBarColors();

        fileLogger = VpnFileLogger.getActivityInstance(this);
        fileLogger.i(TAG, "onCreate: MainActivity 初始化");

        // The receiver is registered before the page loads so a VPN stop is not missed. From API
        // 26 it goes through ReceiverCompat.
        sInstance = new WeakReference<>(this);
        IntentFilter vpnStopped = new IntentFilter(ACTION_VPN_STOPPED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReceiverCompat.register(this, mVpnStoppedReceiver, vpnStopped);
        } else {
            registerReceiver(mVpnStoppedReceiver, vpnStopped);
        }
        loadingPanel = findViewById(R.id.loadingPanel);
        if (loadingPanel != null) loadingPanel.setVisibility(View.VISIBLE);
        webRetryPanel = findViewById(R.id.webRetryPanel);
        // The retry button restarts the process rather than reloading the page.
        View retryBtn = findViewById(R.id.webRetryButton);
        if (retryBtn != null) {
            retryBtn.setOnClickListener(this::onRestartButtonClick);
        }
        mSecUi = new SecurityFailureHandler.SecurityListener() {
            @Override
            public void showSecurityFailOpenRejectedDialog(String errCode) {
                MainActivity.this.showSecurityFailOpenRejectedDialog(errCode);
            }

            @Override
            public void showSecurityRuntimeRestartDialog(int code) {
                MainActivity.this.showSecurityRuntimeRestartDialog(code);
            }

            @Override
            public void showSecurityTerminalDialog(int code) {
                MainActivity.this.showSecurityTerminalDialog(code);
            }
        };
        SecurityFailureHandler.listener = mSecUi;
        startVpk();
        handleAppUpdate();
        handleUpgradeProgressIntent(getIntent());
    }

    /**
     * Unregistering is wrapped because unregisterReceiver throws when the receiver isn't
     * registered. The main-handler tasks are removed so none touch the dead activity. The WebView
     * is blanked, destroyed and nulled. shutdownNow interrupts a running pre-start loop, which
     * then returns and resets its flag.
     */
    @Override
    public void onDestroy() {
        if (SecurityFailureHandler.listener == mSecUi) {
            SecurityFailureHandler.listener = null;
        }
        try {
            unregisterReceiver(mVpnStoppedReceiver);
        } catch (Throwable ignored) {
        }
        if (mSecEchoReceiver != null) {
            try {
                unregisterReceiver(mSecEchoReceiver);
            } catch (Throwable ignored) {
            }
            mSecEchoReceiver = null;
        }
        super.onDestroy();
        MainApplication.instance.mainHandler.removeCallbacks(mResumeWebUpdateTask);
        MainApplication.instance.mainHandler.removeCallbacks(mKeepAliveGuideTask);
        MainApplication.instance.mainHandler.removeCallbacks(mWebLoadWatchdog);
        cancelUpstreamWatchdog(true);
        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.destroy();
            mWebView = null;
        }
        mExecutors.shutdownNow();
        if (fileLogger != null) {
            fileLogger.i(TAG, "onDestroy: MainActivity 销毁");
        }
    }

    /**
     * The back key is always consumed and passed to the page as BACK, so leaving the screen is up
     * to the page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendEvent(WEB_ACTION_BACK);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * setIntent makes later getIntent calls return this intent; its update extras are then acted
     * on.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleUpgradeProgressIntent(intent);
    }

    /**
     * Clearing mResumed first makes any later launchVpn defer consent until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        sendEvent(WEB_ACTION_BACKGROUND);
    }

    /**
     * A deferred consent request is replayed first. The delayed tasks are reposted (removed first
     * so resumes don't stack them). The load watchdog is re-armed only while the first page is
     * still missing and the retry panel isn't already showing. A WebView detached in onStop is put
     * back at its old index, clamped: a saved index 3 in a parent with 2 children appends at 2.
     */
    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        if (mVpnConsentPending) {
            mVpnConsentPending = false;
            fileLogger.i(TAG, "onResume: 补发挂起的 VPN 授权");
            launchVpn();
        }
        MainApplication.instance.mainHandler.removeCallbacks(mResumeWebUpdateTask);
        MainApplication.instance.mainHandler.postDelayed(mResumeWebUpdateTask, 500L);
        KeepAliveGuide.maybeReportSettingsReturn();
        MainApplication.instance.mainHandler.removeCallbacks(mKeepAliveGuideTask);
        MainApplication.instance.mainHandler.postDelayed(mKeepAliveGuideTask, 2_500L);
        if (!firstPageFinished) {
            View panel = webRetryPanel;
            if (panel == null || panel.getVisibility() != View.VISIBLE) {
                armWebLoadWatchdog();
            }
        }
        safeExecute(this::checkAppUpdateOnResume);
        if (mWebView != null) {
            mWebView.onResume();
            if (mWebView.getParent() == null && mWebViewParent != null) {
                int insertIndex = (mWebViewIndex >= 0 && mWebViewIndex <= mWebViewParent.getChildCount())
                        ? mWebViewIndex
                        : mWebViewParent.getChildCount();
                if (mWebViewLp != null) {
                    mWebViewParent.addView(mWebView, insertIndex, mWebViewLp);
                } else {
                    mWebViewParent.addView(mWebView, insertIndex);
                }
            }
        }
    }

    /**
     * Both watchdogs stop while the screen is hidden; the upstream count is kept. The WebView is
     * paused and removed from its parent, and the parent, index and layout params are saved for
     * onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        MainApplication.instance.mainHandler.removeCallbacks(mWebLoadWatchdog);
        cancelUpstreamWatchdog(false);

        if (mWebView != null) {
            mWebView.onPause();
            ViewParent parent = mWebView.getParent();
            if (parent instanceof ViewGroup) {
                mWebViewParent = (ViewGroup) parent;
                mWebViewIndex = mWebViewParent.indexOfChild(mWebView);
                mWebViewLp = mWebView.getLayoutParams();
                mWebViewParent.removeView(mWebView);
            }
        }
    }

    /**
     * Binds the layout's WebView, adds the bridge and settings, and installs clients that handle
     * file choosing, error reports, first-page completion, links out of the app and API-host
     * fetches. Then it loads the local index.html. With no index.html it reports WEB_SHOW_ERR and
     * returns without loading or arming the watchdog, so the loading panel stays visible.
     */
    public void startVpk() {
        // 初始化 WebView
        fileLogger.d(TAG, "startVpk: 初始化 WebView");
        mWebView = findViewById(R.id.console_view);
        mWebView.addJavascriptInterface(new JsBridge(), "nativeBridge");
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 开启 JavaScript
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true); // 允许通过JS访问文件内容
        webSettings.setAllowUniversalAccessFromFileURLs(true); // 允许跨域访问
        webSettings.setUseWideViewPort(true);           // 适配移动端
        webSettings.setLoadWithOverviewMode(true);      // 缩放至屏幕大小
        webSettings.setSupportZoom(true);               // 支持缩放
        webSettings.setBuiltInZoomControls(true);       // 设置内置放大缩小功能
        webSettings.setDisplayZoomControls(false);      // 隐藏内置的放大缩小图标
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        // 网页选择图片时打开系统选择器
        mWebView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
                return MainActivity.this.openFileChooser(filePathCallback);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only ERROR_FILE_NOT_FOUND is logged and reported; all other load errors pass
                // silently.
                if (error != null && error.getDescription() != null) {
                    if (error.getErrorCode() == WebViewClient.ERROR_FILE_NOT_FOUND) {

                        String rawErrMsg = "WebView 加载失败: " + error.getErrorCode() + ", " + error.getDescription();
                        Log.e(TAG, "WebView 加载失败: " + rawErrMsg);
                        fileLogger.e(TAG, rawErrMsg);
                        String finalErrMsg = StatManager.truncateForStat(rawErrMsg);
                        HttpUtils.reportError("WEB_SHOW_ERR", finalErrMsg);
                        Log.d("StatManager", "web页面展示失败: " + finalErrMsg);
                    }
                }
            }

            // 监听页面加载完成
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                fileLogger.i(TAG, "WebView onPageFinished: " + url);
                // Every finished page cancels the load watchdog and hides the retry panel. The
                // loading panel is hidden only the first time.
                MainApplication.instance.mainHandler.removeCallbacks(mWebLoadWatchdog);
                if (webRetryPanel != null) webRetryPanel.setVisibility(View.GONE);
                if (!firstPageFinished) {
                    firstPageFinished = true;
                    if (loadingPanel != null) loadingPanel.setVisibility(View.GONE);
                }
            }

            // 拦截URL请求
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // URLs outside the app go to the external browser, and returning true stops the
                // WebView from navigating. A null target returns true without opening anything.
                Uri target = request.getUrl();
                if (!isInAppUrl(target)) {
                    if (target != null) {
                        fileLogger.d(TAG, "shouldOverrideUrlLoading: 交由浏览器打开 " + target);
                        BrowserUtils.open(MainApplication.instance, target.toString());
                    }
                    return true;
                }
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return interceptApiHostResource(request);
            }
        });

        File file = MainApplication.instance.manager.findIndexHtml();
        if (file == null) {
            fileLogger.e(TAG, "startVpk: Web index.html 未找到, webPath=" + MainApplication.instance.manager.webDir);
            String rawErrMsg = "web index.html not found";
            String finalErrMsg = StatManager.truncateForStat(rawErrMsg);
            HttpUtils.reportError("WEB_SHOW_ERR", finalErrMsg);
            Log.d("StatManager", "web页面展示失败: " + finalErrMsg);
            return;
        }
        // The file path becomes a loadable URL through HttpUtils.generateUrl. The watchdog is
        // armed after loadUrl so the 5 s window starts from this load.
        String url = HttpUtils.generateUrl(file.getAbsolutePath());
        fileLogger.d(TAG, "loadUrl: " + url);

        mWebView.loadUrl(url);
        armWebLoadWatchdog();
    }

    private static final long WEB_LOAD_WEDGE_TIMEOUT_MS = 5_000L;

    /**
     * file: URLs and API hosts count as in-app. A URL that OkHttp can't parse, or that makes
     * isApiHost throw, counts as external.
     */
    private static boolean isInAppUrl(Uri uri) {
        if (uri == null) return false;
        if ("file".equalsIgnoreCase(uri.getScheme())) return true;
        try {
            HttpUrl parsed = HttpUrl.parse(uri.toString());
            return parsed != null && AppContainer.instance.isApiHost(parsed);
        } catch (Throwable e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public class JsBridge {

        private void showImageSavedDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("保存成功");
            builder.setMessage("已成功保存到相册，请自行分享到微信或其他社交软件");
            builder.setPositiveButton("确定", null);
            builder.create().show();
        }

        private void openOemAutoStartOnUi() {
            KeepAliveGuide.openOemAutoStart(MainActivity.this);
        }

        /**
         * Runs on the main thread through a post. It tells the page the core started, then starts
         * the 20 s upstream watchdog.
         */
        private void notifyPyStarted() {
            // 通知 web 进度，并在 UPSTREAM_TIMEOUT_MS 后检查“核心已就绪但未建 TUN”（web jwt_login 卡死）
            if (mWebView != null) {
                mWebView.loadUrl("javascript:try{py_started()}catch(error){}");
            }
            armUpstreamWatchdog();
        }

        /**
         * Runs on the main thread; tells the page the core failed to start within the polling
         * window.
         */
        private void notifyPyStartError() {
            if (mWebView != null) {
                mWebView.loadUrl("javascript:try{py_start_err()}catch(error){}");
            }
        }

        /**
         * Runs on the pool. The first round asks for a core restart and sleeps 500 ms. Each later
         * round checks service, core and control port every 500 ms, so 59 checks span about 29.5
         * s. Success posts notifyPyStarted. An interrupt, such as shutdownNow, returns quietly. A
         * timeout posts notifyPyStartError and uploads logs. The finally block always frees
         * mPreStartInFlight.
         */
        private void runPreStartLoop() {
            try {
                VpnManager.reapResidual();
                boolean startRequested = false;
                try {
                    for (int i = 0; i < 60; i++) {
                        if (!startRequested) {
                            VpnManager.restartCore();
                            fileLogger.i(TAG, "preStartPy: 已提交 VpkCore 重启请求(第" + (i + 1) + "轮)");
                            startRequested = true;
                            Thread.sleep(500L);
                            continue;
                        }
                        if (VpnManager.isServiceRunning(MainApplication.instance) && VpnManager.isCoreReady() && isControlPortReady()) {
                            fileLogger.i(TAG, "preStartPy: VpkCore 启动成功");
                            MainApplication.instance.mainHandler.post(this::notifyPyStarted);
                            return;
                        }
                        Thread.sleep(500L);
                    }
                } catch (Throwable t) {
                    fileLogger.w(TAG, "preStartPy: 轮询被中断", t);
                    return;
                }
                if (!startRequested) {
                    fileLogger.w(TAG, "preStartPy: 未能在时限内提交 VpkCore 重启(共尝试0次)"
                            + ", serviceRunning=" + VpnManager.isServiceRunning(MainApplication.instance));
                }
                fileLogger.w(TAG, "preStartPy: VpkCore 启动失败, 即将上报日志");
                MainApplication.instance.mainHandler.post(this::notifyPyStartError);
                reportVpnLogs();
            } finally {
                // 启动流程结束(成功/超时/异常)统一复位,放行后续调用
                mPreStartInFlight.set(false);
            }
        }

        /**
         * Returns 1 if the package manager finds the package and 0 if it throws
         * NameNotFoundException.
         */
        @JavascriptInterface
        public int appIsInstalled(String packageName) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    return 1;
                }
                return 0;
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }

        /**
         * Both checks are queued on the pool, so the call returns at once.
         */
        @JavascriptInterface
        public void checkVersion() {
            fileLogger.d(TAG, "checkVersion");
            handleWebUpdate();
            handleAppUpdateByUser();
        }

        @JavascriptInterface
        public boolean delData(String key) {
            MainApplication.instance.manager.webStore.removeValueForKey(key);
            return true;
        }

        /**
         * The service reference is read under VpnManager.lock, but the call runs outside it. If
         * the call throws, an immediate rebind is scheduled. With no service or a failed call, the
         * last stored status is returned.
         */
        @JavascriptInterface
        public String getCountDownStatus() {

            ILocalVPNService svc;
            synchronized (VpnManager.lock) {
                svc = VpnManager.service;
            }
            String result = null;
            boolean queried = false;
            if (svc != null) {
                try {
                    result = svc.getCountDownStatus();
                    queried = true;
                } catch (Throwable t) {
                    Log.w("VPNManager", "getCountDownStatus failed", t);
                    VpnManager.scheduleRebind(0L, "getCountDownStatus", false);
                }
            }
            if (!queried) {
                // 服务不可用时读取上次缓存的状态
                result = VpnManager.readCountDownStatusFromStore();
            }
            fileLogger.d(TAG, "JsBridge.getCountDownStatus: " + result);
            return result;
        }

        @JavascriptInterface
        public String getData(String key) {
            // A missing key returns an empty string, not null.
            return MainApplication.instance.manager.webStore.getString(key, "");
        }

        @JavascriptInterface
        public String getHost() {
            return AppContainer.instance.getHost();
        }

        @JavascriptInterface
        public String getHosts() {
            AppContainer hosts = AppContainer.instance;
            // 出错时返回空数组
            String json = "[]";
            try {
                // A serialization failure returns "[]", so the page always gets a JSON array.
                json = hosts.gson.toJson(hosts.getHosts());
            } catch (Throwable ignored) {
            }
            return json;
        }

        @JavascriptInterface
        public String getParams() {
            return GsonUtils.getInstance().toJson(WebParams.get());
        }

        /**
         * Uses the same port rule as isControlPortReady: the stored value if positive, otherwise
         * CONTROL_PORT.
         */
        @JavascriptInterface
        public int getPyPort() {
            // 优先使用已保存的控制端口,否则用默认端口
            int port = LocalVPNService.CONTROL_PORT;
            try {
                int savedPort = LocalVPNService.sessionStore.decodeInt("vpk_port_control", 0);
                if (savedPort > 0) port = savedPort;
            } catch (Throwable ignored) {
            }
            fileLogger.d(TAG, "getPyPort: " + port);
            return port;
        }

        /**
         * Only a PNG data-URL prefix is stripped before Base64 decoding, and the file is named
         * "renrarix_" plus the current millis with a .jpg suffix. Bad Base64 throws into the
         * catch, which shows the toast with the [0] suffix. The result dialog and toasts are
         * posted to the main thread.
         */
        @JavascriptInterface
        public void imageSave(String base64Data) {
            try {
                String res = base64Data.replace("data:image/png;base64,", "");
                byte[] bytes = Base64.decode(res, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                String fileName = "renrarix_" + System.currentTimeMillis() + ".jpg";

                boolean success = ImageSaver.saveImageToGallery(MainActivity.this, bitmap, fileName);
                if (success) {
                    fileLogger.i(TAG, "imageSave: 保存成功");
                    MainApplication.instance.mainHandler.post(this::showImageSavedDialog);
                } else {
                    fileLogger.w(TAG, "imageSave: 保存失败");
                    MainApplication.instance.mainHandler.post(() -> Toast.makeText(MainActivity.this, "保存失败", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                e.printStackTrace();
                fileLogger.e(TAG, "imageSave: 异常", e);
                MainApplication.instance.mainHandler.post(() -> Toast.makeText(MainActivity.this, "保存失败[0]", Toast.LENGTH_SHORT).show());
            }
        }


        /**
         * Returns 1 only when the service runs, the core is ready and the stored vpn_running flag
         * is true; otherwise 0.
         */
        @JavascriptInterface
        public int isRunning() {
            int result = VpnManager.isServiceRunning(MainApplication.instance)
                    && VpnManager.isCoreReady()
                    && MainApplication.instance.manager.configStore.getBoolean("vpn_running", false)
                    ? 1 : 0;
            fileLogger.d(TAG, "JsBridge.isRunning: " + result);
            return result;
        }

        /**
         * Stops the upstream watchdog and clears pending start state before releasing the quota. A
         * failed call schedules an immediate rebind. With no service there is nothing more to do.
         */
        @JavascriptInterface
        public void logout() {
            cancelUpstreamWatchdog(true);
            VpnManager.resetPendingState();

            ILocalVPNService svc;
            synchronized (VpnManager.lock) {
                svc = VpnManager.service;
            }
            if (svc != null) {
                try {
                    svc.releaseQuota();
                    return;
                } catch (Throwable t) {
                    Log.w("VPNManager", "cleanUserStatus failed", t);
                    VpnManager.scheduleRebind(0L, "cleanUserStatus", false);
                }
            }
            Log.d("VPNManager", "cleanUserStatus: service null, no-op");
        }

        @JavascriptInterface
        public void openKeepAliveSetting() {
            fileLogger.i(TAG, "JsBridge.openKeepAliveSetting");
            // Posted because the settings screen is opened with the activity as context, which
            // needs the UI thread.
            MainApplication.instance.mainHandler.post(this::openOemAutoStartOnUi);
        }

        @JavascriptInterface
        public void openUrlByDefaultBrowser(String url) {
            fileLogger.d(TAG, "openUrlByDefaultBrowser: " + url);
            BrowserUtils.open(MainApplication.instance, url);
        }

        /**
         * Same as openUrlByInnerV2 with an empty tag.
         */
        @JavascriptInterface
        public void openUrlByInner(String url, int time, String openText, String closeText, String keywords) {
            openUrlByInnerV2(url, time, openText, closeText, keywords, "");
        }

        /**
         * Opens AdActivity for a result. Its "type" and "tag" extras come back through the
         * AD_REQUEST_CODE branch of onActivityResult.
         */
        @JavascriptInterface
        public void openUrlByInnerV2(String url, int time, String openText, String closeText, String keywords, String tag) {
            Log.d(TAG, "openUrlByInner: " + url + ", time: " + time + ", timeText: " + openText + ", endText: " + closeText + ", keywords: " + keywords + ", tag: " + tag);
            fileLogger.d(TAG, "openUrlByInner: url=" + url + ", time=" + time + ", tag=" + tag);
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, AdActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("time", time);
            intent.putExtra("timeText", openText);
            intent.putExtra("endText", closeText);
            intent.putExtra("keywords", keywords);
            intent.putExtra("tag", tag);
            MainActivity.this.startActivityForResult(intent, AdActivity.AD_REQUEST_CODE);
        }

        @JavascriptInterface
        public void preStartPy() {
            // compareAndSet lets only the first of several quick calls start a loop; the rest are
            // logged and ignored.
            if (!mPreStartInFlight.compareAndSet(false, true)) {
                fileLogger.i(TAG, "preStartPy: 已有启动流程在进行中，忽略本次重复调用");
                return;
            }
            fileLogger.i(TAG, "preStartPy: 准备启动 VpkCore, serviceRunning="
                    + VpnManager.isServiceRunning(MainApplication.instance));
            try {
                mExecutors.execute(this::runPreStartLoop);
            } catch (Throwable e) {
                // 线程池关闭等异常兜底复位
                mPreStartInFlight.set(false);
                fileLogger.w(TAG, "preStartPy: 提交启动任务失败", e);
            }
        }

        @JavascriptInterface
        public void quit() {
            // Sends the task to the background instead of finishing, so the activity and WebView
            // stay alive.
            moveTaskToBack(true);
        }

        @JavascriptInterface
        public void request(String url, String params, String method, String config, String reqId, String cb) {
            Log.d(TAG, "request: " + url + ", params: " + params + ", method: " + method + ", config: " + config);
            fileLogger.d(TAG, "JsBridge.request: url=" + url + ", method=" + method + ", requestId=" + reqId);
            // Runs off this thread through the application's task submitter. The page gets the
            // answer through its named callback along with reqId.
            MainApplication.instance.submitTask(new RequestTask(MainActivity.this, url, params, method, config, reqId, cb));
        }

        @JavascriptInterface
        public void restartApp() {
            fileLogger.i(TAG, "restartApp");
            MainApplication app = MainApplication.instance;
            // Does nothing unless canRelaunch allows it. Relaunch runs directly on the main
            // thread, and from any other thread it is posted there.
            if (MainApplication.canRelaunch(app, app.getPackageName())) {
                Runnable relaunch = app::relaunch;
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    relaunch.run();
                } else {
                    app.mainHandler.post(relaunch);
                }
            }
        }

        @JavascriptInterface
        public boolean setData(String key, String val) {
            // Every write also opens the condition variable before the value is stored.
            lock.open();
            MainApplication.instance.manager.webStore.putString(key, val);
            return true;
        }

        @JavascriptInterface
        public boolean setParams(String key, String val) {
            WebParams.put(key, val);
            return true;
        }

        @JavascriptInterface
        public void setUid(int uid) {
            fileLogger.i(TAG, "JsBridge.setUid: " + uid);
            MainApplication.instance.manager.configStore.putInt("uid", uid);
        }

        /**
         * A chooser whose IntentSender broadcasts to ShareChosenReceiver. From API 31 a
         * PendingIntent must state its mutability, and mutable lets the system add the chosen
         * target to the broadcast.
         */
        @JavascriptInterface
        public void shareAndroid(String content) {
            Context context = MainActivity.this;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.putExtra("android.intent.extra.TEXT", content);
            shareIntent.setType("text/plain");
            int sdkInt = Build.VERSION.SDK_INT;
            Intent intent = new Intent(context.getApplicationContext(), ShareChosenReceiver.class);
            int flags = sdkInt >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent chosenPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                    intent, flags);
            Intent chooserIntent = Intent.createChooser(shareIntent, "分享",
                    chosenPendingIntent.getIntentSender());
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        }

        @JavascriptInterface
        public void splashCache(String data) {
            // Logs only the length of the data, with 0 for null.
            fileLogger.d(TAG, "JsBridge.splashCache: " + (data == null ? 0 : data.length()) + " 字节");
            SplashAdManager.prefetch(data);
        }

        @JavascriptInterface
        public void startVpn() {
            MainActivity.this.startVpn();
        }

        @JavascriptInterface
        public String startVpnV2(String stateJson) {
            // The old upstream watchdog is cancelled so a new start begins a fresh count. The
            // session is marked active and not closed under VpnManager.lock. stateJson is stored
            // as currentKey only when no service is bound. The service call itself runs outside
            // the lock.
            cancelUpstreamWatchdog(true);
            fileLogger.i(TAG, "JsBridge.startVpnV2: " + stateJson);
            String result = null;
            ILocalVPNService svc;
            // 取服务与登记待启动请求在同一锁内完成
            synchronized (VpnManager.lock) {
                svc = VpnManager.service;
                if (svc == null) {
                    SessionState pending = VpnManager.state;
                    synchronized (pending) {
                        pending.active = true;
                        pending.closed = false;
                        pending.currentKey = stateJson;
                    }
                } else {
                    SessionState pending = VpnManager.state;
                    synchronized (pending) {
                        pending.active = true;
                        pending.closed = false;
                    }
                }
            }
            boolean delivered = false;
            if (svc != null) {
                try {
                    result = svc.startVpnV2(stateJson);
                    delivered = true;
                } catch (Throwable t) {
                    Log.w("VPNManager", "startVpnV2 failed", t);
                    VpnManager.scheduleRebind(300L, "startVpnV2", false);
                    synchronized (VpnManager.lock) {
                        if (VpnManager.state.isActive()) {
                            SessionState pending = VpnManager.state;
                            synchronized (pending) {
                                pending.active = true;
                                pending.closed = false;
                                pending.currentKey = stateJson;
                            }
                        }
                    }
                }
            }
            // With no service or a failed call, the service is made to start. The result stays
            // null in that case.
            if (!delivered) {
                // 服务未绑定或调用失败时确保服务启动
                VpnManager.ensureService(false);
            }
            fileLogger.i(TAG, "JsBridge.startVpnV2: " + result);

            // Always continues into the consent flow, whether or not the service call succeeded.
            MainActivity.this.startVpn();
            return result;
        }

        @JavascriptInterface
        public void stopVpn() {
            // Pending start state is cleared before the service is looked up, even when no service
            // is bound.
            fileLogger.i(TAG, "JsBridge.stopVpn");
            VpnManager.resetPendingState();
            ILocalVPNService svc;
            synchronized (VpnManager.lock) {
                svc = VpnManager.service;
            }
            if (svc == null) {
                Log.d("VPNManager", "stopVPN: service null, no-op");
                return;
            }
            try {
                svc.stopVpn();
            } catch (Throwable t) {
                Log.w("VPNManager", "stopVPN failed", t);
                VpnManager.scheduleRebind(0L, "stopVPN", false);
            } finally {
                // The service reference is dropped after every stop attempt, whether or not the
                // call succeeded.
                VpnManager.detachServiceReference("stopVPN");
            }
        }

        @JavascriptInterface
        public String stopVpnV2() {
            // Stopping also clears the upstream watchdog and its count; the result string from
            // VpnManager is returned to the page as is.
            cancelUpstreamWatchdog(true);
            fileLogger.i(TAG, "JsBridge.stopVpnV2");
            String result = VpnManager.stopVpnV2();
            fileLogger.i(TAG, "JsBridge.stopVpnV2: " + result);
            return result;
        }

        /**
         * Uploads every files-dir entry accepted by LogDirFilter, plus the activity and crash log
         * directories if they exist and aren't already listed. The three runningPath data
         * directories are added without checking, and downloads is added after prepareUpload if it
         * exists. Unlike reportVpnLogs it is tagged "all_logs" with a time of 0.
         */
        @JavascriptInterface
        public void uploadLog() {
            fileLogger.i(TAG, "uploadLog: 开始上报所有日志");

            LogReportManager reportManager = LogReportManager.getInstance(MainApplication.instance);
            LogReportManager.ReportCallback callback = new LogReportManager.ReportCallback() {
                @Override
                public void onSuccess(String ossKey, String eTag) {
                    fileLogger.i(TAG, "uploadLog: 上报成功, ossKey=" + ossKey + ", eTag=" + eTag);
                }

                @Override
                public void onFailure(String error) {
                    fileLogger.e(TAG, "uploadLog: 上报失败, error=" + error);
                }
            };
            ArrayList<String> dirs = new ArrayList<>();
            Context context = reportManager.context;
            File[] files = context.getFilesDir().listFiles(new LogDirFilter());
            VpnFileLogger reportLogger = reportManager.logger;
            if (files != null) {
                for (File file : files) {
                    dirs.add(file.getAbsolutePath());
                    reportLogger.d("LogReportManager", "添加日志目录: " + file.getAbsolutePath());
                }
            }
            File activityLogDir = VpnFileLogger.getInstance(context, "activity_logs", "main_activity_").getLogDir();
            if (activityLogDir.exists()) {
                String absolutePath = activityLogDir.getAbsolutePath();
                if (!dirs.contains(absolutePath)) {
                    dirs.add(absolutePath);
                    reportLogger.d("LogReportManager", "添加MainActivity日志目录: " + absolutePath);
                }
            }
            File crashLogDir = VpnFileLogger.getCrashInstance(context).getLogDir();
            if (crashLogDir.exists()) {
                String absolutePath = crashLogDir.getAbsolutePath();
                if (!dirs.contains(absolutePath)) {
                    dirs.add(absolutePath);
                    reportLogger.d("LogReportManager", "添加Crash日志目录: " + absolutePath);
                }
            }
            dirs.add(new File(MainApplication.instance.manager.runningPath, "vpk/data/launcher").getAbsolutePath());
            dirs.add(new File(MainApplication.instance.manager.runningPath, "vpk/data/smart_router").getAbsolutePath());
            dirs.add(new File(MainApplication.instance.manager.runningPath, "vpk/data/x_tunnel").getAbsolutePath());
            reportManager.prepareUpload();
            File downloads = new File(MainApplication.instance.manager.runningPath, "vpk/data/downloads");
            if (downloads.exists()) {
                dirs.add(downloads.getAbsolutePath());
            }
            reportManager.upload(dirs, "all_logs", 0L, callback);
        }

        @JavascriptInterface
        public void loadFinished() {
        }

        @JavascriptInterface
        public void login() {
        }
    }
}
