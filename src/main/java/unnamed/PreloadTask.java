/*
 * Carries one update's download parameters in final fields and, when run, calls AppUpdateManager's
 * silent preload, then branches on its boolean result. The shared preload state is reset under
 * AppUpdateManager.lock however the run ends.
 */
package unnamed;

import android.content.Context;

import com.talreria.open.upgrade.AppUpdateManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Silent preload thread: downloads the apk; a ready apk is offered for install on the activity the
 * last check ran on, a failed attempt counts toward attempts_&lt;vc&gt; (a cancel by the manual
 * download does not). The preload flags are cleared at the end.
 */
public final class PreloadTask implements Runnable {
    public final File dir;
    public final File target;
    public final int versionCode;
    public final String md5;
    public final String urls;
    public final AppUpdateManager.DownloadProgressCallback callback;
    public final String versionName;
    public final boolean force;
    public final String message;
    public final AppUpdateManager.UpdateInfo info;

    public PreloadTask(File dir, File target, int versionCode, String md5, String urls,
                       AppUpdateManager.DownloadProgressCallback callback, String versionName, boolean force,
                       String message, AppUpdateManager.UpdateInfo info) {
        this.dir = dir;
        this.target = target;
        this.versionCode = versionCode;
        this.md5 = md5;
        this.urls = urls;
        this.callback = callback;
        this.versionName = versionName;
        this.force = force;
        this.message = message;
        this.info = info;
    }

    @Override
    public final void run() {
        try {
            // A true result means the apk is ready at target, so target's absolute path is what
            // scheduleInstall receives.
            if (AppUpdateManager.silentPreload(dir, target, versionCode, md5, urls, callback)) {
                WeakReference<Context> ref = AppUpdateManager.activityRef;
                // The reference may be unset or its activity already collected. Either case gives
                // a null context, so installation is left for a later check instead of being
                // scheduled now.
                Context context = ref != null ? ref.get() : null;
                if (context != null) {
                    AppUpdateManager.scheduleInstall(context, target.getAbsolutePath(), force, true, versionCode, versionName, message);
                } else {
                    AppUpdateManager.logUpdate("静默预热完成 vc=" + versionCode + "，无界面，下次检查时弹安装");
                }
            } else if (!AppUpdateManager.preloadCancelled.get()) {
                // For example, a stored count of 1 becomes 2 and is saved under attempts_120 for
                // version code 120. info.maxAttempts is only printed here.
                int attempts = AppUpdateManager.getAttemptCount(versionCode) + 1;
                AppUpdateManager.store.putInt("attempts_" + versionCode, attempts);
                AppUpdateManager.logUpdate("静默预热失败 vc=" + versionCode + ", attempts=" + attempts + "/" + info.maxAttempts);
            }
        } finally {
            // The finally block runs after success, failure, cancel or a thrown exception, so the
            // preload is always marked idle again. Both fields change together under the same
            // lock.
            synchronized (AppUpdateManager.lock) {
                AppUpdateManager.preloadingVersionCode = 0;
                AppUpdateManager.silentPreloadActive.set(false);
            }
        }
    }
}
