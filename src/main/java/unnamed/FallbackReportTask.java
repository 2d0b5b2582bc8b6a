/*
 * Builds one statistics line from the version code, the attempts used against the maximum, the
 * window in days and which limit ran out. It sends the line as APP_PRELOAD_FALLBACK_MANUAL and
 * also writes it to the debug log.
 */
package unnamed;

import android.util.Log;

import com.talreria.open.upgrade.AppUpdateManager;
import com.talreria.open.util.HttpUtils;

/** Reports that silent preload gave up on a version and the manual download dialog takes over. */
public final class FallbackReportTask implements Runnable {
    public final AppUpdateManager.UpdateInfo info;
    public final int attempts;
    public final boolean timeExpired;
    public final boolean attemptsExhausted;

    public FallbackReportTask(AppUpdateManager.UpdateInfo info, int attempts, boolean timeExpired, boolean attemptsExhausted) {
        this.info = info;
        this.attempts = attempts;
        this.timeExpired = timeExpired;
        this.attemptsExhausted = attemptsExhausted;
    }

    @Override
    public final void run() {
        // The line is shortened by truncateForStat before sending; e.g. vc=42, attempts=3/3,
        // windowDays=7, timeExpired=false, attemptsExhausted=true.
        String detail = StatManager.truncateForStat("vc=" + info.versionCode + ", attempts=" + attempts + "/" + info.maxAttempts
                + ", windowDays=" + info.windowDays + ", timeExpired=" + timeExpired + ", attemptsExhausted=" + attemptsExhausted);
        HttpUtils.stat("APP_PRELOAD_FALLBACK_MANUAL", detail);
        Log.d("StatManager", "静默预下载兜底转手动: " + detail);
    }
}
