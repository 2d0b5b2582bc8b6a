/*
 * Runs one of two deferred jobs, chosen by type. Type 0 treats data as a reason string and decides
 * whether to re-ensure the VPN service, optionally as a self-heal. Any other type treats data as a
 * SplashActivity, shows a startup-error dialog that cannot be dismissed, and, when flag is set,
 * gathers log paths and queues an upload. The desired check reads VpnManager.state under
 * VpnManager.lock and then under the state's own monitor. The self-heal retry counters live on
 * that same shared state object. Both paths read MainApplication, VpnManager or AppContainer
 * singletons, so these must be initialised before run is called.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;

import com.renrarix.vpn.R;
import com.talreria.open.ui.SplashActivity;
import com.talreria.open.util.VpnFileLogger;

import java.io.File;
import java.util.ArrayList;

/**
 * 按 type 分派的任务：0 为 VPN 重连 / 自愈判定，其他为启动失败对话框及网络日志上报。
 */
public final class DeferredTask implements Runnable {

    /**
     * Payload whose type depends on type: a String reason for 0, a SplashActivity otherwise.
     */
    public final Object data;
    /**
     * For type 0 it turns on the self-heal decision; for other types it turns on log upload after
     * the dialog.
     */
    public final boolean flag;
    public final int type;

    public DeferredTask(Object data, boolean flag, int type) {
        this.type = type;
        this.data = data;
        this.flag = flag;
    }

    @Override
    public final void run() {
        int type = this.type;
        if (type == 0) {
            // The casts assume the caller paired type with the matching payload; a mismatch throws
            // ClassCastException.
            String reason = (String) this.data;
            boolean andDecideSelfHeal = this.flag;
            Object lock = VpnManager.lock;
            SessionState connectionState;
            // Locks are taken in the order VpnManager.lock, then the state object, and returning
            // inside the blocks releases both. When the session is inactive or closed, nothing
            // else runs, not even ensureService.
            synchronized (lock) {
                connectionState = VpnManager.state;
                synchronized (connectionState) {
                    boolean desired = connectionState.active && !connectionState.closed;
                    if (!desired) {
                        Log.d("VPNManager", reason + ": reconnect skipped, desired=false");
                        return;
                    }
                }
            }
            boolean selfHeal = false;
            if (andDecideSelfHeal) {
                try {
                    // The persisted user wish gates self-heal; if it is false, selfHeal stays
                    // false and ensureService still runs below.
                    boolean sharedDesired = MainApplication.instance.manager.configStore.getBoolean("vpn_user_desired", false);
                    VpnManager.log("self-heal: 判定 reason=" + reason + " sharedDesired=" + sharedDesired);
                    if (sharedDesired) {
                        long now = System.currentTimeMillis();
                        // A second death callback within 3000 ms of the last self-heal attempt is
                        // only logged. lastBindAttemptMs changes only on the reconnect branch, so
                        // a give-up does not restart this window.
                        if (now - VpnManager.lastBindAttemptMs < 3_000L) {
                            VpnManager.log("self-heal: 3s 内重复死亡回调,去重跳过 reason=" + reason);
                        } else {
                            boolean goGiveUp = false;
                            // 计数重置 + 递增 + 判定 → 一把锁内完成，避免读写分裂。
                            synchronized (connectionState) {
                                // deadline marks the start of the current 120 s window. Example:
                                // if the window started at 0 and now is 130000, then 130000 >
                                // 120000, so the window restarts with retryCount 0 and the else
                                // branch raises it to 1. Within one window, calls seeing 0, 1 and
                                // 2 each increment and reconnect, and the fourth sees 3 and gives
                                // up.
                                long elapsedSinceWindow = now - connectionState.deadline;
                                if (elapsedSinceWindow > 120_000L) {
                                    connectionState.deadline = now;
                                    connectionState.retryCount = 0;
                                }
                                if (connectionState.retryCount >= 3) {
                                    goGiveUp = true;
                                } else {
                                    connectionState.retryCount = connectionState.retryCount + 1;
                                }
                            }
                            // A give-up leaves selfHeal false, so ensureService is still called
                            // below, just without self-heal.
                            if (goGiveUp) {
                                VpnManager.log("self-heal: 连环判死超上限,停止自动重连 reason=" + reason);
                                StatManager.reportVpnSelfHeal("main_giveup",
                                        "reason=" + reason + " windowSec=120 max=3");
                            } else {
                                VpnManager.lastBindAttemptMs = now;
                                VpnManager.log("self-heal: 判死/外部杀 → 触发 :vpn 自愈重建隧道, reason=" + reason);
                                StatManager.reportVpnSelfHeal("main_reconnect",
                                        "reason=" + reason + " brand=" + Build.BRAND + " sdk=" + Build.VERSION.SDK_INT);
                                selfHeal = true;
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    String msg = "decideSelfHealAfterDeath failed, reason=" + reason;
                    Log.w("VPNManager", msg, throwable);
                }
            }
            // Reached for every desired session whether or not self-heal was chosen; the boolean
            // only selects the mode.
            VpnManager.ensureService(selfHeal);
            return;
        }

        SplashActivity splashActivity = (SplashActivity) this.data;
        String title = splashActivity.getString(R.string.launch_init_error);
        String message = splashActivity.getString(R.string.launch_init_error_desc);

        String restart = splashActivity.getString(R.string.restart_app);
        // Restart and copy-log share ErrorActionListener, told apart by the second argument 0 or
        // 1, while close uses DialogButtonListener.
        ErrorActionListener defaultAction = new ErrorActionListener(splashActivity, 0);
        CommonDialogFragment.ButtonConfig confirmButton =
                new CommonDialogFragment.ButtonConfig(restart, defaultAction, 0);

        String closeApp = splashActivity.getString(R.string.close_app);
        DialogButtonListener errorAction = new DialogButtonListener(0, splashActivity);
        CommonDialogFragment.ButtonConfig cancelButton =
                new CommonDialogFragment.ButtonConfig(closeApp, errorAction, 0);

        String copyLog = splashActivity.getString(R.string.copy_log);
        ErrorActionListener copyLogListener = new ErrorActionListener(splashActivity, 1);
        CommonDialogFragment.ButtonConfig copyButton =
                new CommonDialogFragment.ButtonConfig(copyLog, false, copyLogListener);

        // Every display field is assigned directly, including null or zero for the pieces this
        // dialog does not use.
        CommonDialogFragment dialogFragment = new CommonDialogFragment();
        dialogFragment.title = title;
        dialogFragment.message = message;
        dialogFragment.richMessage = null;
        dialogFragment.messageGravity = Gravity.CENTER;
        dialogFragment.messageTextSize = 0.0f;
        dialogFragment.errorCode = "ERR_NET_001";
        dialogFragment.confirmButton = confirmButton;
        dialogFragment.cancelButton = cancelButton;
        dialogFragment.neutralButton = copyButton;
        dialogFragment.footerLink1 = null;
        dialogFragment.footerLink2 = null;
        dialogFragment.showCloseButton = false;
        dialogFragment.logoResId = 0;
        dialogFragment.downloadDoneText = null;
        dialogFragment.titleColor = 0;
        // Not cancelable and with no close button, so the user has to pick restart, close app or
        // copy log.
        dialogFragment.setCancelable(false);
        dialogFragment.show(splashActivity.getSupportFragmentManager(), "network_error");

        // The upload starts only after the dialog is shown, and its outcome is delivered to
        // SplashLogCallback.
        boolean uploadLogs = this.flag;
        if (uploadLogs) {
            splashActivity.logger.i("SplashActivity", "开始上报网络日志");
            LogReportManager instance = LogReportManager.getInstance(splashActivity);
            SplashLogCallback uploadCallback = new SplashLogCallback(splashActivity);

            VpnFileLogger activityLogger = instance.logger;
            // Collects up to three paths: the speed-test log file when a writer exists, the
            // network log directory and the splash log directory. Only the splash directory is
            // checked for duplicates before it is added.
            ArrayList targetPaths = new ArrayList();
            try {
                // A failure while reaching the writer is logged and skipped, so the other sources
                // still contribute.
                LogFileWriter logFileWriter = AppContainer.instance.logWriter;
                File logFile = logFileWriter != null ? logFileWriter.logFile : null;
                if (logFile != null && logFile.exists()) {
                    targetPaths.add(logFile.getAbsolutePath());
                }
            } catch (Exception e) {
                activityLogger.w("LogReportManager", "获取SpeedTest日志目录失败", e);
            }

            Context context = instance.context;
            VpnFileLogger networkFileLogger = VpnFileLogger.getNetworkInstance(context);
            if (networkFileLogger.getLogDir().exists()) {
                targetPaths.add(networkFileLogger.getLogDir().getAbsolutePath());
            }

            File logDir = VpnFileLogger.getInstance(context, "splash_logs", "splash_").getLogDir();
            if (logDir.exists()) {
                String path = logDir.getAbsolutePath();
                if (!targetPaths.contains(path)) {
                    targetPaths.add(path);
                    activityLogger.d("LogReportManager", "添加SplashActivity日志目录: " + path);
                }
            }

            // Converts the process start from the elapsedRealtime clock to wall-clock time.
            // Example: elapsedRealtime 50000 and processStartTime 20000 give uptime 30000, so the
            // start is 30 s before currentTimeMillis.
            long processStartTime = MainApplication.processStartTime;
            long uptime = SystemClock.elapsedRealtime() - processStartTime;
            long processStartMillis = System.currentTimeMillis() - uptime;

            // An empty list or a missing no-retry OSS client fails at once through the callback
            // without queueing any work.
            if (targetPaths.isEmpty()) {
                String errorMsg = "文件路径列表为空";
                activityLogger.e("LogReportManager", errorMsg);
                uploadCallback.onFailure(errorMsg);
            } else if (instance.ossClientNoRetry == null) {
                String noRetryMsg = "无重试OSS客户端未初始化，请检查配置信息";
                activityLogger.e("LogReportManager", noRetryMsg);
                uploadCallback.onFailure(noRetryMsg);
            } else {
                String ossKey = instance.buildOssKey("type01");
                activityLogger.i("LogReportManager",
                        "开始上报日志(无重试)，文件数量: " + targetPaths.size() + ", OSS Key: " + ossKey);
                LogUploadTask logUploadTask = new LogUploadTask(
                        instance, targetPaths, ossKey, processStartMillis, uploadCallback, 1);
                // The upload runs on the manager's executor, so run returns before it completes.
                instance.executor.execute(logUploadTask);
            }
        }
    }
}
