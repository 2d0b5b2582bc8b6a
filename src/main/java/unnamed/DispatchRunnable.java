/*
 * Packs one of several unrelated jobs into a Runnable, where kind picks how run() casts and uses
 * target and argument. Kind 0 runs a queued task for a serial executor, 1 relaunches an app
 * package, 2 filters the crash logs by app version and uploads them, 3 logs a quota sync, 4 and 5
 * forward to the main activity and the update manager, and any other kind collects shell
 * diagnostics. A target or argument whose type does not match the kind's casts makes run() throw
 * ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.talreria.open.ui.MainActivity;
import com.talreria.open.service.VpnQuotaManager;
import com.talreria.open.upgrade.AppUpdateManager;
import com.talreria.open.util.ShellUtils;
import com.talreria.open.util.VpnFileLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DispatchRunnable implements Runnable {
    /**
     * Values 0 to 5 have their own cases, and every other value falls into the default branch,
     * which expects a Process and a DiagnosticResult.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * The parameter order (target, kind, argument) differs from the field order, so callers must
     * pass the kind second.
     */
    public DispatchRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                TaskRunner.SerialExecutor executor = (TaskRunner.SerialExecutor) this.target;
                Runnable runnable = (Runnable) this.argument;
                // The finally block calls scheduleNext whether the task returns or throws, and an
                // exception from the task still propagates after it.
                try {
                    runnable.run();
                    return;
                } finally {
                    executor.scheduleNext();
                }
            }
            case 1: {
                Context context = (MainApplication) this.target;
                String packageName = (String) this.argument;
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, and in that case nothing is started.
                Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntentForPackage != null) {
                    // NEW_TASK is required when an activity is started from a non-Activity
                    // Context, and CLEAR_TASK clears any existing task of that app first.
                    launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(launchIntentForPackage);
                    return;
                }
                return;
            }
            case 2: {
                LogReportManager logReportManager = (LogReportManager) this.target;
                LogReportManager.ReportCallback reportCallback = (LogReportManager.ReportCallback) this.argument;
                File crashLogDir = VpnFileLogger.getCrashInstance(logReportManager.context).getLogDir();
                // listFiles gives null for an unreadable directory, so a missing, unreadable or
                // empty directory all lead to the "no crash logs" branch.
                File[] listFiles = crashLogDir.exists() ? crashLogDir.listFiles() : null;
                VpnFileLogger logger = logReportManager.logger;
                if (listFiles != null && listFiles.length != 0) {
                    int currentCount = 0;
                    int removedCount = 0;
                    for (File file : listFiles) {
                        // Sub-directories and null entries are skipped, and they are neither
                        // counted nor deleted.
                        if (file != null && file.isFile()) {
                            String version = null;
                            // An empty file is never read, so its version stays null and it is
                            // deleted below.
                            if (file.isFile() && file.length() != 0) {
                                try {
                                    // The app version is read from an "appVersion:" line among the first 12 lines
                                    String found = null;
                                    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                                        int lineCount = 0;
                                        while (true) {
                                            String readLine = bufferedReader.readLine();
                                            if (readLine == null) {
                                                break;
                                            }
                                            // The limit is checked after each read, so only the
                                            // first 12 lines are examined, and an "appVersion:"
                                            // line in 13th place is not found.
                                            if (lineCount >= 12) {
                                                break;
                                            }
                                            String trim = readLine.trim();
                                            if (trim.startsWith("appVersion:")) {
                                                // 11 is the length of "appVersion:"; for example,
                                                // "appVersion: 5.4.32 (build 7)" gives "5.4.32", and
                                                // a blank value leaves found as null.
                                                String value = trim.substring(11).trim();
                                                int indexOf = value.indexOf(" (");
                                                if (indexOf >= 0) {
                                                    value = value.substring(0, indexOf).trim();
                                                }
                                                if (!value.isEmpty()) {
                                                    found = value;
                                                }
                                                break;
                                            }
                                            lineCount++;
                                        }
                                    }
                                    version = found;
                                } catch (Exception e) {
                                    logger.w("LogReportManager", "读取crash日志版本失败: " + file.getName() + ", " + e);
                                }
                            }
                            // Only an exact match is kept; any other version, including null, is
                            // deleted, and the result of the delete is only logged.
                            if ("5.4.32".equals(version)) {
                                currentCount++;
                            } else {
                                removedCount++;
                                boolean delete = file.delete();
                                logger.i("LogReportManager", "清理旧版本/无效crash日志: " + file.getName() + ", version=" + version + " -> deleted=" + delete);
                            }
                        }
                    }
                    logger.i("LogReportManager", "crash日志版本过滤: 本版本(5.4.32)=" + currentCount + ", 已清理残留=" + removedCount);
                    // The callback is optional; when none is given, the result is just logged.
                    if (currentCount == 0) {
                        logger.i("LogReportManager", "无本版本crash日志需要上报");
                        if (reportCallback != null) {
                            reportCallback.onSuccess("", "no_current_crash_logs");
                            return;
                        }
                        return;
                    }
                    ArrayList paths = new ArrayList();
                    // The whole directory is uploaded, and at this point it holds the kept files
                    // plus any whose delete failed.
                    paths.add(crashLogDir.getAbsolutePath());
                    logReportManager.upload(paths, "crash", 0L, new CrashLogUploadCallback(logReportManager, crashLogDir, reportCallback));
                    return;
                }
                logger.i("LogReportManager", "无crash日志需要上报");
                if (reportCallback != null) {
                    reportCallback.onSuccess("", "no_crash_logs");
                    return;
                }
                return;
            }
            case 3: {
                VpnQuotaManager quotaManager = (VpnQuotaManager) this.target;
                VpnQuotaManager.QuotaState quotaState = (VpnQuotaManager.QuotaState) this.argument;
                // This kind only writes a debug log line with the synced usage figures.
                quotaManager.logger.d("VpnQuotaManager", "syncToServer: success, used=" + quotaState.usedSeconds + ", remain=" + quotaState.remainingSeconds);
                return;
            }
            case 4:
                MainActivity.dispatchEventOnUi((MainActivity) this.target, (String) this.argument);
                return;
            case 5:
                AppUpdateManager.reattachProgressDialog((androidx.fragment.app.FragmentActivity) this.target, (AtomicBoolean) this.argument);
                return;
            default:
                ShellUtils.collectDiagnostics((Process) this.target, (ShellUtils.DiagnosticResult) this.argument);
                return;
        }
    }
}
