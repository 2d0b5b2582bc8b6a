/*
 * Checks a version endpoint, caches any newer version in the MMKV store and decides whether to
 * show the update dialog, prompt installation of an already verified package, or start a silent
 * background preload on an unmetered network. A manual download shows a progress dialog and runs
 * on its own thread. Each download tries the ';'-separated links in order through downloadApk and
 * downloadFile, which stream to disk and check the MD5. Static volatile fields hold the running
 * download's state, so callbacks can switch between the dialog and a notification and a dialog can
 * be rebuilt after the app returns to the foreground. Three preload fields let a manual download
 * claim the shared target file from a preload of the same version.
 */
package com.talreria.open.upgrade;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.renrarix.vpn.R;
import com.talreria.open.http.RequestHandler;
import com.talreria.open.ui.MainActivity;
import com.talreria.open.util.HttpUtils;
import com.talreria.open.util.KeepAliveGuide;
import com.talreria.open.util.UtilsMd5;
import com.talreria.open.util.VpnFileLogger;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppContainer;
import unnamed.CertificateSetup;
import unnamed.ChannelHelper;
import unnamed.CommonDialogFragment;
import unnamed.DelayedTask;
import unnamed.DialogButtonListener;
import unnamed.DialogClickListener;
import unnamed.DownloadFallbackListener;
import unnamed.FallbackReportTask;
import unnamed.MainApplication;
import unnamed.NotificationBuilder;
import unnamed.PreloadTask;
import unnamed.DispatchRunnable;
import unnamed.ReceiverCompat;
import unnamed.ResumeObserver;
import unnamed.RetryListener;
import unnamed.StatManager;
import unnamed.ResultHandler;
import unnamed.ToastTask;
import unnamed.UpdateDownloadTask;

public final class AppUpdateManager {

    private static final String TAG = "AppUpdateManager";
    private static final String PROGRESS_DIALOG_TAG = "app_update_progress";
    private static final String UPDATE_DIALOG_TAG = "app_update_dialog";
    /**
     * Channel for the complete and failed notifications. Both are posted under
     * NOTIFICATION_ID_DOWNLOAD, so each one replaces the progress notification.
     */
    static final String CHANNEL_ID_DOWNLOAD_COMPLETE = "channel_app_download_complete";
    static final String CHANNEL_ID_DOWNLOAD_PROGRESS = "channel_app_download_progress";
    /**
     * One id is shared by the progress, complete and failed notifications, so a new post replaces
     * the old one and a single cancel clears whichever is showing.
     */
    static final int NOTIFICATION_ID_DOWNLOAD = 17188;
    /**
     * updateType value for a forced update. It skips the 7-day ignore check and never reaches the
     * silent preload branch in decideUpdate. In showUpdateDialog it removes the close button and
     * the ignore link, and it removes the cancel button when there is no browser link.
     */
    static final int UPDATE_TYPE_FORCE = 2;
    private static final int DEFAULT_MAX_ATTEMPTS = 3;
    private static final int DEFAULT_WINDOW_DAYS = 7;
    private static final String DEFAULT_BUTTON_A_TITLE = "直接下载";
    private static final String DEFAULT_BUTTON_B_TITLE = "浏览器下载";

    public static volatile boolean installDialogShowing;

    /**
     * Shared client with a 10 s connect timeout and a 60 s read timeout between bytes, so a large
     * download is not cut off as long as data keeps arriving. Downloads from IP-literal URLs use a
     * client derived from this one through newBuilder(), which leaves this instance unchanged.
     */
    public static final OkHttpClient httpClient;

    /**
     * Persistent keys used in this class: pending_json (the cached UpdateInfo), attempts_<vc>,
     * first_seen_<vc>, ignored_<vc> and fallback_reported_<vc>.
     */
    public static final MMKV store = MMKV.mmkvWithID("app_upgrade");

    public static volatile WeakReference<Context> activityRef;

    // ========== 下载进度状态 ==========
    public static volatile boolean downloadInProgress;
    /**
     * Replaced with a new instance by every startUpdateWithProgress call, and null before the
     * first one, so every reader checks for null. When true, progress goes to the notification
     * instead of the dialog.
     */
    public static volatile AtomicBoolean backgroundMode;
    /**
     * Last reported percent, line index and line count, kept so reattachProgressDialog can seed a
     * new dialog with the state of a download already in progress.
     */
    public static volatile int downloadPercent = 0;
    public static volatile int downloadLine = 0;
    public static volatile int downloadLineCount = 0;
    /**
     * Copied into the force_update argument of each progress dialog, including one rebuilt by
     * reattachProgressDialog.
     */
    public static volatile boolean forceUpdate = false;
    public static volatile ProgressDialogFragment progressDialog;
    // ========================================

    // ==================== 后台静默预下载状态（纯内存）====================
    // 静默预热与手动下载共用同一目标文件，二者不能并发。
    public static final AtomicBoolean silentPreloadActive = new AtomicBoolean(false);
    // 当前正在静默预热的 versionCode；0 表示无预热。
    public static volatile int preloadingVersionCode = 0;
    // 取消标志：手动下载点击时若正好在静默预热，则置位，静默预热线程检查后中止。
    public static final AtomicBoolean preloadCancelled = new AtomicBoolean(false);

    static {
        // The read timeout applies to each socket read, not to the whole transfer.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    /**
     * Monitor used in startUpdateWithProgress around reading silentPreloadActive and
     * preloadingVersionCode and setting preloadCancelled.
     */
    public static final Object lock = new Object();


    /**
     * Rebuilds the progress dialog for a download that is already running and gives UI control
     * back from the notification. Nothing happens if the activity is finishing or destroyed. If
     * the activity is not yet RESUMED, the method waits for onResume and goes back through
     * showUpgradeProgress, which checks downloadInProgress again. Any exception is logged and
     * ignored, so a fragment-transaction failure never reaches the caller.
     */
    public static void reattachProgressDialog(final FragmentActivity activity, final AtomicBoolean backgroundFlag) {
        try {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // 未到 RESUMED 时等回到前台再重新挂载
            if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                // The observer removes itself on the first resume, so it re-enters at most once
                // per registration.
                activity.getLifecycle().addObserver(new ResumeObserver() {
                    @Override
                    public final void onResume() {
                        activity.getLifecycle().removeObserver(this);
                        AppUpdateManager.showUpgradeProgress(activity);
                    }
                });
                return;
            }

            if (!downloadInProgress) {
                return;
            }

            // Any dialog still attached under the same tag is dismissed first, so the new fragment
            // does not stack on top of a stale one.
            DialogFragment removedOld = (DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(PROGRESS_DIALOG_TAG);
            if (removedOld != null) {
                removedOld.dismissAllowingStateLoss();
            }

            final boolean isForce = forceUpdate;
            ProgressDialogFragment df = new ProgressDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean("force_update", isForce);
            df.setArguments(args);
            df.callback = new ResultHandler();
            AppUpdateManager.progressDialog = df;

            // The new fragment is seeded with the last recorded percent and line before it is
            // shown, so it does not start from 0%.
            df.updateProgress(downloadPercent);
            df.updateLineStatus(downloadLine, downloadLineCount);
            // Clearing the flag makes DownloadProgressHandler post dialog updates again instead of
            // refreshing the notification.
            backgroundFlag.set(false);

            // The progress notification is removed because the dialog now shows the progress.
            NotificationManager nm = (NotificationManager) MainApplication.instance
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(NOTIFICATION_ID_DOWNLOAD);
            }

            df.show(activity.getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
        } catch (Exception e) {
            Log.w(TAG, "reattach progress dialog failed", e);
        }
    }


    /**
     * Result of checkVersion. If info is null and failed is false, the server answered with no
     * newer version. If failed is true, every attempt failed and errorLog holds each attempt's
     * stack trace.
     */
    public static final class CheckResult {
        public final UpdateInfo info;
        public final boolean failed;
        public final String errorLog;

        public CheckResult(UpdateInfo info, boolean failed, String errorLog) {
            this.info = info;
            this.failed = failed;
            this.errorLog = errorLog;
        }
    }

    /**
     * Immutable description of one available version. It comes either from the server reply
     * (parseVersionResponse) or from the cached JSON (fromJson).
     */
    public static final class UpdateInfo {
        public final int updateType;
        public final int versionCode;
        public final String versionName;
        /**
         * Links separated by ';', as produced by joinLinks and split again by splitLinks.
         */
        public final String downloadUrls;
        // 静默预下载链接（服务端 preloadSilentLinks 拍平）。空串时静默预下载走 downloadUrls。
        public final String silentUrls;
        public final String md5;
        public final String message;
        public final String buttonATitle;
        public final String buttonBTitle;
        public final String buttonBLink;
        // 非强制版本自动更新的兜底参数；服务端未下发时默认 3 次 / 7 天，负数回退默认。
        public final int maxAttempts;
        public final int windowDays;

        public UpdateInfo(int updateType, int versionCode, String versionName,
                   String downloadUrls, String silentUrls, String md5, String message,
                   String buttonATitle, String buttonBTitle, String buttonBLink,
                   int maxAttempts, int windowDays) {
            this.updateType = updateType;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.downloadUrls = downloadUrls;
            this.silentUrls = silentUrls;
            this.md5 = md5;
            this.message = message;
            this.buttonATitle = buttonATitle;
            this.buttonBTitle = buttonBTitle;
            this.buttonBLink = buttonBLink;
            this.maxAttempts = maxAttempts;
            this.windowDays = windowDays;
        }

        // 缓存版本信息，兜底用
        public static UpdateInfo fromJson(String json) {
            try {
                JSONObject j = new JSONObject(json);
                return new UpdateInfo(
                        j.optInt("updateType", 1),
                        j.optInt("versionCode", 0),
                        j.optString("versionName", ""),
                        j.optString("downloadUrls", ""),
                        j.optString("silentUrls", ""),
                        j.optString("md5", ""),
                        j.optString("message", ""),
                        j.optString("buttonATitle", DEFAULT_BUTTON_A_TITLE),
                        j.optString("buttonBTitle", DEFAULT_BUTTON_B_TITLE),
                        j.optString("buttonBLink", ""),
                        j.optInt("maxAttempts", DEFAULT_MAX_ATTEMPTS),
                        j.optInt("windowDays", DEFAULT_WINDOW_DAYS)
                );
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Writes the same keys that fromJson reads, so the cached copy restores every field.
         */
        public final String toJson() {
            JSONObject j = new JSONObject();
            try {
                j.put("updateType", updateType);
                j.put("versionCode", versionCode);
                j.put("versionName", versionName);
                j.put("downloadUrls", downloadUrls);
                j.put("silentUrls", silentUrls);
                j.put("md5", md5);
                j.put("message", message);
                j.put("buttonATitle", buttonATitle);
                j.put("buttonBTitle", buttonBTitle);
                j.put("buttonBLink", buttonBLink);
                j.put("maxAttempts", maxAttempts);
                j.put("windowDays", windowDays);
            } catch (Exception ignored) {
            }
            return j.toString();
        }
    }

    /**
     * Up to three GET attempts. A non-null reply is parsed and returned immediately with
     * failed=false, even when it means "no update". A null reply, or an exception (including the
     * RuntimeException that parseVersionResponse throws for status != 1), moves on to the next
     * attempt. Only exceptions are added to errLog. For example: attempts 1 and 2 throw, attempt 3
     * returns null; the result is failed with two entries in errLog.
     */
    public static CheckResult checkVersion() {
        // 最多尝试 3 次，间隔 500ms
        String url = AppContainer.instance.getHost() + "/api/v1/app/version/check";
        StringBuilder errLog = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            Log.d(TAG, "版本检查尝试 " + i + "/3: " + url);
            try {
                RequestHandler.Config config = new RequestHandler.Config();
                config.totalTimeoutSec = 10;
                String response = RequestHandler.getInstance().get(url, null, config);

                Log.d(TAG, "版本检查响应: " + response);
                // A null reply counts as a failed attempt but adds nothing to errLog.
                if (response != null) {
                    return new CheckResult(parseVersionResponse(response), false, "");
                }
            } catch (Exception e) {
                errLog.append("attempt=").append(i).append(", err=")
                        .append(Log.getStackTraceString(e)).append("; ");
            }
            // There is no sleep after the third attempt, so the worst-case added delay is 2 × 500
            // ms.
            if (i < 3) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    // 重设中断标志并退出重试循环
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        Log.e(TAG, "版本检查失败，已重试3次");
        return new CheckResult(null, true, errLog.toString());
    }

    /**
     * Deletes leftover packages in baseDir but keeps the one built from update_, currentVc and
     * .apk. Only names starting with update_ or consisting of digits followed by .apk are removed.
     * For example, with currentVc 50500, update_50480.apk and 123.apk are deleted, while foo.apk
     * and update_50500.apk.part stay, the last one because it does not end in .apk. A null
     * directory or an unreadable listing does nothing.
     */
    public static void cleanOldApks(File baseDir, int currentVc) {
        if (baseDir == null) return;
        File[] files = baseDir.listFiles();
        if (files == null) return;
        String keepName = ResultHandler.concatIntAndString("update_", currentVc, ".apk");
        for (File f : files) {
            if (f == null || !f.isFile()) continue;
            String name = f.getName();
            if (!name.endsWith(".apk")) continue;
            if (name.equals(keepName)) continue; // 保留当前需要安装的版本
            // 只清理以 update_ 开头或数字命名的 apk（保守起见不动其它文件）
            if (name.startsWith("update_") || name.matches("\\d+\\.apk")) {
                if (f.delete()) {
                    Log.d(TAG, "清理旧安装包: ".concat(name));
                }
            }
        }
    }

    /**
     * Only on API 26+. Calling this before each notification is allowed, because creating a
     * channel whose id already exists does not recreate it.
     */
    public static void createNotificationChannel(MainApplication app) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)
                    app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }

            NotificationChannel channel = ChannelHelper.newCompleteChannel();
            ChannelHelper.setupCompleteChannel(channel);
            nm.createNotificationChannel(channel);
        }
    }

    // ==================== 后台静默预下载 ====================

    /**
     * 后台静默预下载核心：逐条线路下载到 .part 临时文件，成功后 rename 为正式安装包。
     * 运行在后台线程，会下载整个安装包，不能在主线程调用。
     *
     * @return true = 预下载成功；false = 被取消、rename 失败或全部线路失败
     */
    public static boolean silentPreload(File downloadDir, File apkFile, int versionCode, String md5,
                                         String urls, DownloadProgressCallback cb) {
        // Start time, used for the costMs in the success stat and the failure log.
        final long tStartSilent = System.currentTimeMillis();

        // Old packages are cleaned only when no manual download is running.
        if (!downloadInProgress) {
            cleanOldApks(downloadDir, versionCode);
        }

        // Data goes to a .part file and is renamed only after downloadApk succeeds, including its
        // MD5 check when md5 is non-empty. Until then, isApkValid and the other checks on the
        // final name never see a partial file.
        File tmpFile = new File(downloadDir, ResultHandler.concatIntAndString("update_", versionCode, ".apk.part"));
        // A .part file left by an earlier interrupted run is removed before the first line starts.
        if (tmpFile.exists()) {
            if (!tmpFile.delete()) {
                Log.w(TAG, "删除旧预热临时文件失败: " + tmpFile.getName());
            }
        }

        ArrayList<String> links = splitLinks(urls);
        StringBuilder errAll = new StringBuilder();
        int i = 0;
        // The cancel flag is checked before each line here, and downloadFile also checks it
        // between chunks because preloadCancelled is passed in as its cancel flag.
        while (i < links.size()) {
            // 换线路前检查取消标志：手动下载需要独占文件，主动让出并清理临时文件。
            if (preloadCancelled.get()) {
                Log.d(TAG, "静默预热在换线路前被取消，中止 vc=" + versionCode);
                if (tmpFile.exists()) tmpFile.delete();
                return false;
            }
            String url = links.get(i);
            // i is incremented before use, so logs and onLineStarted see 1-based numbers such as
            // 1/3, 2/3.
            i++;
            Log.d(TAG, "静默预热下载(线路 " + i + "/" + links.size() + "): " + url);
            if (cb != null) {
                cb.onLineStarted(i, links.size());
            }
            // err 为本次下载的错误详情输出
            String[] err = new String[1];
            // On failure, downloadApk has already deleted tmpFile, so the next line starts from an
            // empty file.
            if (downloadApk(url, tmpFile, md5, cb, err, preloadCancelled) != null) {
                // An existing target is deleted first because File.renameTo is not guaranteed to
                // replace an existing file on every platform.
                if (apkFile.exists() && !apkFile.delete()) {
                    // 无法删除旧文件则放弃 rename
                    Log.w(TAG, "删除旧目标文件失败，放弃 rename: " + apkFile.getName());
                    tmpFile.delete();
                    return false;
                }
                if (tmpFile.renameTo(apkFile)) {
                    long costMs = System.currentTimeMillis() - tStartSilent;
                    Log.d(TAG, "静默预热下载成功 costMs=" + costMs + ", path=" + apkFile.getAbsolutePath());
                    // priorFails is the attempts_<vc> count read at the moment of success.
                    String okDetail = "vc=" + versionCode + ", costMs=" + costMs + ", priorFails=" + getAttemptCount(versionCode);
                    okDetail = StatManager.truncateForStat(okDetail);
                    HttpUtils.stat("APP_PRELOAD_OK", okDetail);
                    Log.d("StatManager", "静默预下载成功: " + okDetail);
                    return true;
                }
                // rename 失败：删掉 tmpFile 避免残留
                Log.w(TAG, "预热文件 rename 失败，删除临时文件: " + tmpFile.getName());
                tmpFile.delete();
                return false;
            }
            // err[0] is filled by downloadFile or downloadApk. A null value still yields an entry
            // naming the URL.
            String piece = err[0];
            if (piece == null) {
                piece = ResultHandler.concatTwo("UNKNOWN url=", url);
            }
            errAll.append(piece).append(" | ");
        }

        // Every line failed. The combined detail is only logged here; each tmpFile was already
        // removed by downloadApk.
        Log.w(TAG, "静默预热全部链接失败 costMs=" + (System.currentTimeMillis() - tStartSilent)
                + ", detail=" + errAll);
        return false;
    }

    /**
     * 拉取版本信息并做更新决策；版本检查失败时回退到缓存的待升级版本。
     */
    public static void checkUpdate(Context context, boolean showDialog, String fromSetting, boolean autoDownload) {
        // Fetches version info and hands it to decideUpdate. A found version is first cached under
        // pending_json, so a later failed check can fall back to it. A check that succeeds with no
        // newer version clears that cache. When the check fails, the cached version is used if it
        // is still above the threshold; otherwise nothing happens. Toasts are shown only when
        // autoDownload is true.
        final long tStartCheck = System.currentTimeMillis();
        try {
            CheckResult result = checkVersion();
            MMKV prefs = store;

            // A null info covers two cases: every request failed (failed=true), or the server
            // reported nothing newer.
            if (result.info == null) {
                if (result.failed) {
                    final long costMs = System.currentTimeMillis() - tStartCheck;
                    String apiLog = result.errorLog + ", costMs=" + costMs;
                    StatManager.reportAppUpdateApiError(apiLog);

                    // 版本检查失败：读取缓存的待升级版本兜底
                    UpdateInfo pending = null;
                    try {
                        String json = prefs.getString("pending_json", "");
                        if (json != null && !json.isEmpty()) {
                            UpdateInfo candidate = UpdateInfo.fromJson(json);
                            // The cached entry must pass the same versionCode threshold that
                            // parseVersionResponse applies.
                            if (candidate != null && candidate.versionCode > 50432) {
                                pending = candidate;
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "读取缓存待升级版本失败", e);
                    }

                    if (pending != null) {
                        logUpdate("[" + fromSetting + "] 版本检查失败，回退缓存版本: " + pending.versionCode);
                        // The "-fallback" suffix marks decisions based on the cached version in
                        // the logs.
                        decideUpdate(context, pending, showDialog, fromSetting.concat("-fallback"), autoDownload);
                    } else {
                        logUpdate("[" + fromSetting + "] 版本检查失败且无缓存，跳过");
                        if (autoDownload) {
                            showToast("检查更新失败，请稍后重试");
                        }
                    }
                } else {
                    logUpdate("[" + fromSetting + "] 版本检查成功：无新版本，清缓存");
                    try {
                        // Removing the cache here stops a later failed check from offering a
                        // version the server no longer reports.
                        prefs.remove("pending_json");
                    } catch (Exception e) {
                        Log.w(TAG, "清除缓存待升级版本失败", e);
                    }
                    if (autoDownload) {
                        showToast("已是最新版本");
                    }
                }
                return;
            }
            try {
                // Caching happens before decideUpdate, so the entry survives even if the decision
                // throws.
                prefs.putString("pending_json", result.info.toJson());
            } catch (Exception e) {
                Log.w(TAG, "缓存待升级版本失败", e);
            }

            logUpdate("[" + fromSetting + "] 发现新版本: 50432 -> " + result.info.versionCode);
            decideUpdate(context, result.info, showDialog, fromSetting, autoDownload);
        } catch (Exception e) {
            final long costMs = System.currentTimeMillis() - tStartCheck;
            String apiLog = "exception=" + e.getMessage() + ", costMs=" + costMs;
            StatManager.reportAppUpdateApiError(apiLog);
            Log.e(TAG, "检查更新失败", e);
            logUpdate("[" + fromSetting + "] 版本检查异常: " + e.getMessage());
            if (autoDownload) {
                showToast("检查更新失败，请稍后重试");
            }
        }
    }

    /**
     * Wraps downloadFile and deletes the target whenever the result is null, so a partial,
     * cancelled or MD5-mismatched file never remains. Returns the absolute path or null. The
     * reason for a failure is left in errOut[0], so errOut must have at least one slot.
     */
    public static String downloadApk(String url, File file, String expectedMd5, DownloadProgressCallback callback,
                                     String[] errOut, AtomicBoolean cancel) {
        try {
            String path = downloadFile(url, file.getAbsolutePath(), expectedMd5, callback, errOut, cancel);
            if (path == null) {
                if (file.exists() && !file.delete()) {
                    Log.w(TAG, "删除失败的下载文件失败: " + file.getAbsolutePath());
                }
                return null;
            }
            Log.d(TAG, "App 下载成功!");
            return path;
        } catch (Exception e) {
            // Catches exceptions thrown outside downloadFile's own try block, such as
            // Request.Builder().url rejecting a malformed URL.
            errOut[0] = "DOWNLOAD: exception url=" + url + " msg=" + Log.getStackTraceString(e);
            Log.e(TAG, "下载失败", e);
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "删除失败的下载文件失败: " + file.getAbsolutePath());
            }
            return null;
        }
    }

    /**
     * 手动下载：已有完整安装包则直接复用，否则逐条线路下载，成功后调度安装。
     */
    public static void downloadAndInstall(Context context, UpdateInfo info, DownloadProgressHandler downloadCallback,
                                          boolean isForce, AtomicBoolean backgroundMode) {
        // Blocking download on the caller's thread; the network call executes synchronously, so
        // this must not run on the main thread. If a package for this versionCode already matches
        // info.md5, it is reused with no network access. Otherwise each link is tried in order
        // into the same apkFile. Exactly one of onDownloadFinished or onDownloadFailed is called
        // on every path.
        final long tStart = System.currentTimeMillis();
        File cacheDir = MainApplication.instance.getExternalCacheDir();
        // Without external cache storage there is nowhere to write. The failure callback also
        // clears downloadInProgress.
        if (cacheDir == null) {
            Log.e(TAG, "externalCacheDir 不可用，无法下载更新");
            downloadCallback.onDownloadFailed();
            return;
        }
        cleanOldApks(cacheDir, info.versionCode);
        File apkFile = new File(cacheDir, ResultHandler.appendIntAndString(new StringBuilder("update_"), info.versionCode, ".apk"));
        // An existing package is reused only when a checksum is provided and matches. With an
        // empty md5, the file is always deleted and downloaded again.
        if (apkFile.exists()) {
            String expectedMd5 = info.md5;
            if (expectedMd5 != null && !expectedMd5.isEmpty()) {
                String actual = UtilsMd5.md5(apkFile);
                if (actual != null && actual.equalsIgnoreCase(expectedMd5)) {
                    Log.d(TAG, "已存在完整安装包，复用并跳过下载: " + apkFile.getAbsolutePath());
                    // Reports 100% so the dialog or notification shows completion even though no
                    // bytes were downloaded.
                    downloadCallback.onPercent(100);
                    scheduleInstall(context, apkFile.getAbsolutePath(), isForce, false,
                            info.versionCode, info.versionName, info.message);
                    downloadCallback.onDownloadFinished();
                    return;
                }
            }
            if (apkFile.delete()) {
                Log.d(TAG, "已存在的安装包无法复用(md5不符/缺失)，已删除待重下");
            }
        }

        List<String> linkList = splitLinks(info.downloadUrls);
        int n = linkList.size();
        StringBuilder errAll = new StringBuilder();
        for (int i = 0; i < n; i++) {
            String link = linkList.get(i);
            downloadCallback.onLineStarted(i + 1, n);
            Log.d(TAG, "尝试下载(线路 " + (i + 1) + "/" + n + "): " + link);
            String[] err = new String[1];
            // No cancel flag is passed, so a manual download is never stopped between chunks.
            String apkPath = downloadApk(link, apkFile, info.md5, downloadCallback, err, null);
            if (apkPath != null) {
                // The flag is read after the download finishes, so it reflects whether the user
                // left the screen while it was running.
                boolean isBackground = backgroundMode.get();
                Log.d(TAG, "下载成功，准备安装: backgroundMode=" + isBackground + ", path=" + apkPath);

                // In background mode the progress notification becomes a "download complete"
                // notification that opens MainActivity. The install is still scheduled below in
                // both modes.
                if (isBackground) {
                    // 用户不在界面：替换进度通知为下载完成通知
                    NotificationManager initialNm = (NotificationManager)
                            MainApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (initialNm != null) {
                        initialNm.cancel(NOTIFICATION_ID_DOWNLOAD);
                    }

                    MainApplication app = MainApplication.instance;
                    createNotificationChannel(app);

                    NotificationBuilder builder = new NotificationBuilder(app, CHANNEL_ID_DOWNLOAD_COMPLETE);
                    builder.notification.icon = R.drawable.bg_icon;
                    builder.setLargeIcon(BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_launcher));
                    builder.contentTitle = NotificationBuilder.limitCharSequenceLength("下载完成");
                    builder.contentText = NotificationBuilder.limitCharSequenceLength("点击安装新版本");
                    builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                    builder.setFlag(Notification.FLAG_ONGOING_EVENT, false);

                    // 点击打开主界面
                    Intent installIntent = new Intent(app, MainActivity.class);
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // FLAG_IMMUTABLE is needed because API 31+ requires every PendingIntent to
                    // declare its mutability.
                    builder.contentIntent = PendingIntent.getActivity(app, 0, installIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    NotificationManager nm = (NotificationManager)
                            app.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) {
                        nm.notify(NOTIFICATION_ID_DOWNLOAD, builder.build());
                    }
                }

                scheduleInstall(context, apkPath, isForce, false, info.versionCode, info.versionName, info.message);
                downloadCallback.onDownloadFinished();
                return;
            }
            String piece = (err[0] != null) ? err[0] : ("UNKNOWN FAIL url=" + link);
            errAll.append(piece).append(" | ");
        }
        // 全部线路失败：上报并回调失败
        final long costMs = System.currentTimeMillis() - tStart;
        String downLog = StatManager.truncateForStat("costMs=" + costMs + ", detail=" + errAll);
        HttpUtils.reportError("APP_UPDATE_DOWNLOAD_ERR", downLog);
        Log.d("StatManager", "app包下载失败: " + downLog);
        downloadCallback.onDownloadFailed();
    }

    /**
     * Streams the response body into outputPath in 64 KiB chunks, overwriting any existing file,
     * then checks the MD5 when one is given. Percent is computed as downloaded×100/contentLength
     * and reported only when it changes. For example, 650,000 of 10,000,000 bytes gives 6. Returns
     * the absolute path, or null with errOut[0] prefixed NETWORK, CANCELLED or MD5.
     */
    public static String downloadFile(String url, String outputPath, String expectedMd5,
                        DownloadProgressCallback progressCallback, String[] errOut, AtomicBoolean cancel) {
        Log.d(TAG, "开始下载: " + url);

        Request request = new Request.Builder().url(url).build();

        // For IP-literal URLs, a per-call client is built from httpClient.newBuilder() and passed
        // through CertificateSetup.configure, so the shared client keeps its own settings.
        boolean ipUrl = CertificateSetup.isIpUrl(url);
        OkHttpClient clientToUse = httpClient;
        if (ipUrl) {
            clientToUse = CertificateSetup.configure(httpClient.newBuilder()).build();
        }

        // try-with-resources closes the response on every return path, including the early returns
        // inside the loop.
        try (Response response = clientToUse.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                errOut[0] = "NETWORK: code=" + response.code() + " url=" + url;
                Log.w(TAG, "下载失败，响应码: " + response.code());
                return null;
            }

            ResponseBody body = response.body();
            if (body == null) {
                errOut[0] = "NETWORK: empty body url=" + url;
                Log.w(TAG, "下载失败，响应体为空");
                return null;
            }

            long contentLength = body.contentLength();
            Log.d(TAG, "文件大小: " + contentLength + " bytes");

            File outputFile = new File(outputPath);
            try (InputStream is = body.byteStream()) {
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    byte[] buffer = new byte[65536];
                    long downloaded = 0;
                    int len;
                    // Starting lastPercent at 0 means 0% is never reported; the first callback
                    // comes at 1%.
                    int lastPercent = 0;

                    // The flag is checked after a read and before the write, so the chunk read at
                    // cancellation is never written. The partial file that remains is deleted by
                    // downloadApk.
                    while ((len = is.read(buffer)) != -1) {
                        // 下载中取消：立即中断
                        if (cancel != null && cancel.get()) {
                            errOut[0] = "CANCELLED url=" + url;
                            Log.d(TAG, "下载被取消，中断: " + url);
                            return null;
                        }
                        fos.write(buffer, 0, len);
                        downloaded += len;
                        // A contentLength of -1 (unknown) gives no progress callbacks, but the
                        // download continues to the end.
                        if (contentLength > 0) {
                            int percent = (int) ((downloaded * 100) / contentLength);
                            if (percent != lastPercent && progressCallback != null) {
                                progressCallback.onPercent(percent);
                                lastPercent = percent;
                            }
                        }
                    }
                }
            }

            Log.d(TAG, "下载完成，验证MD5");
            // A null or empty md5 skips verification, and any completed body is accepted.
            if (expectedMd5 != null && !expectedMd5.isEmpty()) {
                String actualMd5 = UtilsMd5.md5(outputFile);
                if (actualMd5 == null || !actualMd5.equalsIgnoreCase(expectedMd5)) {
                    errOut[0] = "MD5: mismatch url=" + url + " expect=" + expectedMd5 + " real=" + actualMd5;
                    Log.w(TAG, "MD5验证失败: 期望=" + expectedMd5 + ", 实际=" + actualMd5);
                    return null;
                }
            }

            return outputFile.getAbsolutePath();

        } catch (Exception e) {
            errOut[0] = "NETWORK: exception url=" + url + " msg=" + Log.getStackTraceString(e);
            Log.w(TAG, "下载异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * 显示下载进度弹窗并在后台线程开始手动下载；若同版本正在静默预热则先取消预热。
     */
    public static void startUpdateWithProgress(final Context context, final UpdateInfo info) {
        // Must run on the main thread because it shows a fragment. If a preload of the same
        // version is running and the target file does not yet pass the MD5 check, the preload is
        // told to cancel. The shared state is then reset, the dialog is shown and the download
        // thread is started. A second call while a download is running only reattaches the dialog.
        if (!(context instanceof FragmentActivity)) {
            Log.e(TAG, "Context must be FragmentActivity to show progress dialog");
            return;
        }
        // 已有下载在进行（如转入后台后再次点下载）：显示它的进度，不再开第二个
        if (downloadInProgress) {
            showUpgradeProgress(context);
            return;
        }

        FragmentActivity activity = (FragmentActivity) context;

        final boolean isForce = info.updateType == UPDATE_TYPE_FORCE;

        File checkDir = MainApplication.instance.getExternalCacheDir();
        // If the final package already verifies, a running preload is left alone. Without external
        // cache storage, preCheckFile is null and the check is false.
        File preCheckFile = (checkDir != null) ? new File(checkDir, ResultHandler.appendIntAndString(new StringBuilder("update_"), info.versionCode, ".apk")) : null;
        boolean preAlreadyReady = preCheckFile != null && isApkValid(preCheckFile, info.md5);

        synchronized (lock) {
            if (!preAlreadyReady) {
                // Only a preload of the same versionCode is cancelled; a preload of another
                // version keeps running.
                if (silentPreloadActive.get() && preloadingVersionCode == info.versionCode) {
                    preloadCancelled.set(true);
                    logUpdate("立即更新：取消在途静默下载，改用手动链接(快线)重下 vc=" + info.versionCode);
                }
            }
        }

        // State is reset before the dialog and thread start. A new backgroundMode instance means a
        // flag captured by an earlier download's runnables cannot affect this one.
        downloadInProgress = true;
        backgroundMode = new AtomicBoolean(false);
        forceUpdate = isForce;
        AppUpdateManager.downloadPercent = 0;
        AppUpdateManager.downloadLine = 0;
        AppUpdateManager.downloadLineCount = 0;

        final ProgressDialogFragment df = new ProgressDialogFragment();
        final Bundle args = new Bundle();
        args.putBoolean("force_update", isForce);
        df.setArguments(args);
        df.callback = new ResultHandler();
        AppUpdateManager.progressDialog = df;
        df.show(activity.getSupportFragmentManager(), PROGRESS_DIALOG_TAG);

        // The download runs on a plain new thread, so the network work stays off the main thread.
        new Thread(new UpdateDownloadTask(context, info, isForce)).start();
    }

    // 升级流程日志同时写入 VPN 文件日志
    public static void logUpdate(String text) {
        Log.d(TAG, text);
        // Throwable is caught so that a failure in the file logger, even an Error, never
        // interrupts the upgrade flow.
        try {
            VpnFileLogger.getNetworkInstance(MainApplication.instance).d("AppUpdateManager", text);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads attempts_<vc>, or 0 when the key is absent. decideUpdate compares this value with
     * info.maxAttempts.
     */
    public static int getAttemptCount(int versionCode) {
        String key = "attempts_" + versionCode;
        return store.getInt(key, 0);
    }

    /**
     * Starts the system installer through a content URI. The authority packageName +
     * ".fileprovider" must match the FileProvider declared for the app, and
     * FLAG_GRANT_READ_URI_PERMISSION lets the installer read the file. A missing file, or an
     * exception from FileProvider or startActivity, is logged and the method returns.
     */
    public static void installApk(final MainApplication app, final String apkPath) {
        Log.d(TAG, "installApk called, path=" + apkPath + ", fileExists=" + new File(apkPath).exists());
        try {
            File apkFile = new File(apkPath);
            if (!apkFile.exists()) {
                Log.e(TAG, "APK文件不存在: " + apkPath);
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Context context = app.getApplicationContext();
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);

            Log.d(TAG, "FileProvider URI: " + apkUri);

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);

            Log.d(TAG, "启动APK安装成功");

        } catch (Exception e) {
            Log.e(TAG, "启动APK安装失败", e);
        }
    }

    /**
     * A missing or empty checksum makes the file invalid, so a package is treated as ready only
     * when it can be verified.
     */
    public static boolean isApkValid(File file, String expectedMd5) {
        if (!file.exists()) {
            return false;
        }
        if (expectedMd5 == null || expectedMd5.isEmpty()) return false;
        String actual = UtilsMd5.md5(file);
        return actual != null && actual.equalsIgnoreCase(expectedMd5);
    }

    public static void openBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With no app able to handle the URL, startActivity throws ActivityNotFoundException,
            // which is logged below.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "打开浏览器失败", e);
        }
    }

    // 把链接数组用 ";" 拼成一个字符串
    public static String joinLinks(JSONArray array) {
        // Null returns "". For example, ["a","b"] becomes "a;b". Items that are not strings are
        // appended through their toString().
        if (array == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (item != null) {
                if (builder.length() > 0) {
                    builder.append(";");
                }
                builder.append(item);
            }
        }
        return builder.toString();
    }

    /**
     * A status other than 1 throws, and the catch below wraps it as a RuntimeException, so
     * checkVersion counts it as a failed attempt. A missing result object or a versionCode ≤ 50432
     * returns null, meaning "no update". Preload limits fall back to their defaults only when
     * negative.
     */
    public static UpdateInfo parseVersionResponse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            int status = root.optInt("status", 0);

            if (status != 1) {
                Log.w(TAG, "版本检查请求失败，status: " + status);
                // This throw happens inside the try block, so it reaches the catch below and
                // leaves the method as a RuntimeException.
                throw new Exception("服务器返回状态异常: ".concat(json));
            }

            JSONObject result = root.optJSONObject("result");
            if (result == null) {
                Log.d(TAG, "服务器返回成功，但没有新版本信息");
                return null;
            }

            int versionCode = result.optInt("versionCode", 0);
            if (versionCode <= 50432) {
                Log.d(TAG, "当前版本已是最新，无需更新");
                return null;
            }

            int type = result.optInt("type", 1);
            JSONObject buttonA = result.optJSONObject("buttonA");
            JSONObject buttonB = result.optJSONObject("buttonB");

            String buttonATitle = buttonA != null ? buttonA.optString("title", DEFAULT_BUTTON_A_TITLE) : DEFAULT_BUTTON_A_TITLE;
            String buttonBTitle = buttonB != null ? buttonB.optString("title", DEFAULT_BUTTON_B_TITLE) : DEFAULT_BUTTON_B_TITLE;
            String buttonBLink = buttonB != null ? buttonB.optString("link", "") : "";

            String links;
            // If buttonA exists, its links are used even when that array is missing, which gives
            // an empty string rather than result.links.
            if (buttonA != null) {
                links = joinLinks(buttonA.optJSONArray("links"));
            } else {
                links = joinLinks(result.optJSONArray("links"));
            }

            // 静默预下载链接；老服务端无此字段时为空串
            String preloadSilentLinks = joinLinks(result.optJSONArray("preloadSilentLinks"));

            int maxAttempts = result.optInt("preloadMaxAttempts", DEFAULT_MAX_ATTEMPTS);
            int windowDays = result.optInt("preloadWindowDays", DEFAULT_WINDOW_DAYS);
            // Only negative values are replaced; -1 becomes 3. A value of 0 is kept, and it makes
            // decideUpdate close the preload window at once: attempts < 0 is never true, and an
            // elapsed time of at least 0 is never below 0 ms.
            if (maxAttempts < 0) maxAttempts = DEFAULT_MAX_ATTEMPTS;
            if (windowDays < 0) windowDays = DEFAULT_WINDOW_DAYS;

            return new UpdateInfo(type, versionCode, result.optString("versionName", ""),
                    links, preloadSilentLinks, result.optString("md5", ""), result.optString("message", ""),
                    buttonATitle, buttonBTitle, buttonBLink, maxAttempts, windowDays);

        } catch (Exception e) {
            Log.e(TAG, "解析版本响应失败", e);
            throw new RuntimeException("解析响应失败", e);
        }
    }

    /**
     * If context is not a FragmentActivity, the installer starts immediately. Otherwise an
     * InstallConfirmTask carrying all the arguments is posted to the main handler, so this can be
     * called from a download thread.
     */
    public static void scheduleInstall(Context context, String apkPath, boolean isForce, boolean preloaded,
                                       int versionCode, String versionName, String message) {
        if (!(context instanceof FragmentActivity)) {
            Log.w(TAG, "Context is not FragmentActivity, fallback to direct install");
            installApk(MainApplication.instance, apkPath);
            return;
        }
        FragmentActivity activity = (FragmentActivity) context;
        MainApplication.instance.mainHandler.post(new InstallConfirmTask(versionCode, context, activity, apkPath,
                versionName, message, isForce, preloaded));
    }

    // 回到前台后若仍在下载，重新挂载进度弹窗
    public static void showUpgradeProgress(Context context) {
        if (!downloadInProgress) {
            return;
        }
        if (!(context instanceof FragmentActivity)) {
            return;
        }
        // The current flag is read once, so the posted runnable gets the flag of the download
        // running now even if a later download replaces backgroundMode.
        AtomicBoolean backgroundFlag = backgroundMode;
        if (backgroundFlag == null) {
            return;
        }
        FragmentActivity activity = (FragmentActivity) context;
        MainApplication.instance.mainHandler.post(new DispatchRunnable(activity, 5, backgroundFlag));
    }

    /**
     * The checks run in a fixed order. First the 7-day ignore (non-forced, non-user-initiated
     * only). Then autoDownload, which always shows the dialog. Then a package that already
     * verifies, which is offered for install. Then a forced update, which shows the dialog only if
     * showDialog is true. Last, non-forced versions choose between a silent preload and the
     * fallback dialog. Example: maxAttempts 3, windowDays 7, attempts 2, first seen 3 days ago on
     * Wi-Fi starts a preload; with attempts 3, the dialog is shown if showDialog is true.
     */
    public static void decideUpdate(Context context, UpdateInfo info, boolean showDialog, String fromSetting, boolean autoDownload) {
        File cacheDir = MainApplication.instance.getExternalCacheDir();
        File apkFile = (cacheDir != null) ? new File(cacheDir, ResultHandler.appendIntAndString(new StringBuilder("update_"), info.versionCode, ".apk")) : null;

        if (info.updateType != UPDATE_TYPE_FORCE && !autoDownload) {
            String ignoredKey = ResultHandler.concatInt("ignored_", info.versionCode);
            long ignoredTime = store.getLong(ignoredKey, 0);
            // 604,800,000 ms = 7 × 24 × 3600 × 1000, a fixed 7 days independent of
            // info.windowDays. An ignored time of 0 means the version was never ignored.
            if (ignoredTime > 0 && (System.currentTimeMillis() - ignoredTime) < 604800000L) {
                logUpdate("决策[" + fromSetting + "] 用户已忽略该版本(7天内)，跳过 vc=" + info.versionCode);
                return;
            }
        }

        // A user-initiated check shows the dialog even when a verified package is already on disk.
        if (autoDownload) {
            logUpdate("决策[" + fromSetting + "] 用户主动检查→弹发现新版本框 vc=" + info.versionCode);
            showUpdateDialog(context, info);
            return;
        }

        // preloaded=true tells scheduleInstall that the package was already on disk rather than
        // downloaded just now.
        if (apkFile != null && isApkValid(apkFile, info.md5)) {
            logUpdate("决策[" + fromSetting + "] 已就绪→弹安装 vc=" + info.versionCode);
            scheduleInstall(context, apkFile.getAbsolutePath(),
                    (info.updateType == UPDATE_TYPE_FORCE), true,
                    info.versionCode, info.versionName,
                    info.message);
            return;
        }

        // Forced updates never reach the preload branch; with showDialog false they do nothing
        // now.
        if (info.updateType == UPDATE_TYPE_FORCE) {
            logUpdate("决策[" + fromSetting + "] 强制更新 vc=" + info.versionCode + ", allowManual=" + showDialog);
            if (showDialog) {
                showUpdateDialog(context, info);
            }
            return;
        }

        // 非强制版本：按尝试次数与首次发现后的时间窗口决定静默预下载还是兜底弹窗
        String firstSeenKey = ResultHandler.concatInt("first_seen_", info.versionCode);
        long firstSeen = store.getLong(firstSeenKey, 0);
        // The first non-forced decision for a version records the time, and the window is measured
        // from that moment.
        if (firstSeen <= 0) {
            firstSeen = System.currentTimeMillis();
            store.putLong(firstSeenKey, firstSeen);
        }
        int attempts = getAttemptCount(info.versionCode);
        boolean underAttemptLimit = attempts < info.maxAttempts;
        // The long cast keeps the product from overflowing int. For example, 25 days is
        // 2,160,000,000 ms, which is above Integer.MAX_VALUE. For 7 days the limit is 604,800,000
        // ms.
        boolean underWindow = (System.currentTimeMillis() - firstSeen) < ((long) info.windowDays * 24 * 60 * 60 * 1000L);

        if (underAttemptLimit && underWindow) {
            // 只在可上网且不计量的网络（WiFi）下静默预下载
            boolean gateOk = false;
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                Network net = (cm != null) ? cm.getActiveNetwork() : null;
                NetworkCapabilities caps = (net != null) ? cm.getNetworkCapabilities(net) : null;
                if (caps != null) {
                    boolean isInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    boolean isUnmetered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
                    gateOk = isInternet && isUnmetered;
                }
            } catch (Exception e) {
                // On any failure gateOk stays false, so no preload starts.
                Log.w(TAG, "判断网络类型失败，保守视为计量网络", e);
            }
            if (gateOk) {
                // 已有手动下载或静默预热进行中 → 跳过
                if (!downloadInProgress && !silentPreloadActive.get()) {
                    if (cacheDir == null || apkFile == null) {
                        logUpdate("静默预热跳过[" + fromSetting + "]：externalCacheDir 不可用");
                        return;
                    }
                    // 抢占静默预热并发锁
                    if (!silentPreloadActive.compareAndSet(false, true)) {
                        logUpdate("静默预热跳过[" + fromSetting + "]：已有预热在进行 vc=" + info.versionCode);
                        return;
                    }
                    // 抢锁成功：清取消标志，之后可被手动下载置位取消。
                    preloadCancelled.set(false);
                    final int tVc = info.versionCode;
                    final String tVn = info.versionName;
                    final String tMd5 = info.md5;
                    final String tMessage = info.message;
                    // 静默链接为空时退回正式下载链接
                    final String tSilent = (info.silentUrls != null && !info.silentUrls.isEmpty())
                            ? info.silentUrls : info.downloadUrls;
                    final boolean force = (info.updateType == UPDATE_TYPE_FORCE);
                    // The stored count plus one, used only for the start log and stat in this
                    // method.
                    final int attemptsMe = getAttemptCount(tVc) + 1;
                    // Published so startUpdateWithProgress can tell whether the running preload is
                    // for the version it is about to download.
                    preloadingVersionCode = tVc;
                    logUpdate("静默预热启动[" + fromSetting + "] vc=" + tVc + ", attempt=" + attemptsMe);
                    String startDetail = "vc=" + tVc + ", src=" + fromSetting + ", attempt=" + attemptsMe;
                    startDetail = StatManager.truncateForStat(startDetail);
                    HttpUtils.stat("APP_PRELOAD_START", startDetail);
                    Log.d("StatManager", "静默下载启动: " + startDetail);
                    final AppUpdateProgressListener preloadCb = new AppUpdateProgressListener();
                    // The preload runs on a thread named app-preload.
                    new Thread(new PreloadTask(cacheDir, apkFile, tVc,
                                    tMd5, tSilent, preloadCb, tVn, force, tMessage, info), "app-preload")
                            .start();
                    return;
                }
                logUpdate("静默预热跳过[" + fromSetting + "]：已有下载/预热进行中 vc=" + info.versionCode);
                return;
            }
            logUpdate("决策[" + fromSetting + "] 窗口期内但当前非 WiFi，跳过 vc=" + info.versionCode
                    + " (attempts=" + attempts + "/" + info.maxAttempts + ")");
            return;
        }

        // 窗口已关（次数用尽或时间到期）：按 showDialog 决定是否弹手动下载窗
        boolean timeExpired = !underWindow;
        boolean attemptsExhausted = !underAttemptLimit;
        logUpdate("决策[" + fromSetting + "] 窗口已关→" + (showDialog ? "弹手动窗" : "onResume不弹")
                + " vc=" + info.versionCode + " (attempts=" + attempts + "/" + info.maxAttempts
                + ", timeExpired=" + timeExpired + ", attemptsExhausted=" + attemptsExhausted + ")");
        if (showDialog) {
            // The flag is stored before the report runs, so a report that throws is not retried
            // for this version.
            final String reportKey = "fallback_reported_" + info.versionCode;
            FallbackReportTask reportTask = new FallbackReportTask(info, attempts, timeExpired, attemptsExhausted);
            // 每个版本只上报一次兜底埋点
            try {
                if (!store.getBoolean(reportKey, false)) {
                    store.putBoolean(reportKey, true);
                    reportTask.run();
                }
            } catch (Exception e) {
                Log.w(TAG, "reportOnce 失败: " + reportKey, e);
            }
            // The dialog is shown whether or not the report ran or failed.
            showUpdateDialog(context, info);
        }
    }

    public static void hideProgressDialog() {
        // Posts to the main handler, so it can be called from the download thread.
        MainApplication.instance.mainHandler.post(new DelayedTask(2));
    }

    /**
     * 通知栏显示下载进度
     */
    public static void showDownloadNotification(MainApplication app, int percent) {
        // Called for each percent change while in background mode. On API 26+ the progress channel
        // is built and registered again on every call. FLAG_ONLY_ALERT_ONCE keeps repeated updates
        // under the same id from making sound or vibrating again. The ongoing, non-auto-cancel
        // notification stays until it is replaced or cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel channel = ChannelHelper.newProgressChannel();
                ChannelHelper.setupProgressChannel(channel);
                ReceiverCompat.configureSound(channel);
                ReceiverCompat.configureVibration(channel);
                nm.createNotificationChannel(channel);
            }
        }

        NotificationBuilder builder = new NotificationBuilder(app, CHANNEL_ID_DOWNLOAD_PROGRESS);
        builder.notification.icon = R.drawable.bg_icon;
        builder.setLargeIcon(BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_launcher));
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("正在下载更新");
        builder.contentText = NotificationBuilder.limitCharSequenceLength("下载进度: " + percent + "%");
        builder.progressMax = 100;
        builder.progress = percent;
        builder.progressIndeterminate = false;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, false);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);

        // 点击重新进入 app 显示升级进度
        Intent resumeIntent = new Intent(app, MainActivity.class);
        resumeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra and request code 17189 keep this PendingIntent apart from the failure-retry
        // one (17190), because PendingIntents differing only in extras would otherwise match and
        // FLAG_UPDATE_CURRENT would overwrite their extras.
        resumeIntent.putExtra("show_upgrade_progress", true);
        builder.contentIntent = PendingIntent.getActivity(app, 17189, resumeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID_DOWNLOAD, builder.build());
        }
    }

    /**
     * Moves itself to the main thread, needs a FragmentActivity, and shows at most one dialog
     * under its tag. A non-empty buttonBLink adds the browser-download link and leaves out the
     * cancel button. Without it, non-forced updates get a cancel button, and forced updates get
     * only the confirm button. The ignore link appears only for non-forced updates.
     */
    public static void showUpdateDialog(Context context, UpdateInfo info) {
        // The check runs on MainActivity's executor; the dialog is shown on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The lambda calls this method again on the main thread, where the rest of the method
            // then runs.
            MainApplication.instance.mainHandler.post(() -> showUpdateDialog(context, info));
            return;
        }
        if (!(context instanceof FragmentActivity)) {
            Log.e(TAG, "Context must be FragmentActivity to show CommonDialog");
            return;
        }

        FragmentActivity activity = (FragmentActivity) context;

        // A dialog already on screen (for example, after a check triggered twice) is not stacked.
        if (activity.getSupportFragmentManager().findFragmentByTag(UPDATE_DIALOG_TAG) != null) {
            Log.d(TAG, "升级弹窗已在显示，跳过重复弹出");
            return;
        }

        boolean isForce = info.updateType == UPDATE_TYPE_FORCE;
        String title = "发现新版本 v" + info.versionName;
        boolean showClose = !isForce;

        CommonDialogFragment.ButtonConfig confirmBtn = new CommonDialogFragment.ButtonConfig(
                info.buttonATitle,
                new RetryListener(0, context, info));

        CommonDialogFragment.ButtonConfig footerLink1;
        CommonDialogFragment.ButtonConfig cancelBtn;
        // buttonBLink is never null for values from parseVersionResponse or fromJson, because both
        // use optString with a "" default.
        if (!info.buttonBLink.isEmpty()) {
            footerLink1 = new CommonDialogFragment.ButtonConfig("下载失败？试试浏览器下载",
                    false, new DownloadFallbackListener(0, context, info));
            cancelBtn = null;
        } else if (!isForce) {
            cancelBtn = new CommonDialogFragment.ButtonConfig("取消", new DialogClickListener(0));
            footerLink1 = null;
        } else {
            footerLink1 = null;
            cancelBtn = null;
        }

        CommonDialogFragment.ButtonConfig footerLink2 = null;
        if (!isForce) {
            footerLink2 = new CommonDialogFragment.ButtonConfig("忽略此版本",
                    true, new DialogButtonListener(4, info));
        }

        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.title = title;
        dialog.message = info.message;
        dialog.richMessage = null;
        dialog.messageGravity = Gravity.START;
        dialog.messageTextSize = 15.0F;
        dialog.errorCode = null;
        dialog.confirmButton = confirmBtn;
        dialog.cancelButton = cancelBtn;
        dialog.neutralButton = null;
        dialog.footerLink1 = footerLink1;
        dialog.footerLink2 = footerLink2;
        dialog.showCloseButton = showClose;
        dialog.logoResId = 0;
        dialog.dismissListener = null;
        dialog.titleColor = 0;
        // Not cancelable, so back and outside taps do not dismiss it; only its buttons do.
        dialog.setCancelable(false);

        // 弹窗显示前收起保活引导弹窗
        KeepAliveGuide.dismissGuideDialog(activity);
        StatManager.reportUpgradeDialogShow(isForce ? "forced" : "manual");
        dialog.show(activity.getSupportFragmentManager(), UPDATE_DIALOG_TAG);
    }

    public static void showToast(final String text) {
        // Posts to the main handler so worker threads can call it.
        MainApplication.instance.mainHandler.post(new ToastTask(text));
    }

    // 按 ";" 拆分链接串，去掉空白项
    public static ArrayList<String> splitLinks(String links) {
        ArrayList<String> list = new ArrayList<>();
        if (links == null) {
            return list;
        }
        for (String part : links.split(";")) {
            if (part != null && !part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list;
    }

    /**
     * 下载进度回调。
     */
    public interface DownloadProgressCallback {
        /**
         * downloadFile calls this only when the integer percent changes and the content length is
         * known, with values from 1 to 100.
         */
        void onPercent(int percent);

        /**
         * lineIndex is 1-based and total is the number of links after splitting.
         */
        void onLineStarted(int lineIndex, int total);
    }
}
