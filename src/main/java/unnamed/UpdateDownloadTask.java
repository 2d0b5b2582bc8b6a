package unnamed;

import android.content.Context;

import com.talreria.open.upgrade.AppUpdateManager;
import com.talreria.open.upgrade.DownloadProgressHandler;

/** Download thread of a manual update: progress and outcome go to the dialog or the notification. */
public final class UpdateDownloadTask implements Runnable {
    public final Context context;
    public final AppUpdateManager.UpdateInfo info;
    public final boolean isForce;

    public UpdateDownloadTask(Context context, AppUpdateManager.UpdateInfo info, boolean isForce) {
        this.context = context;
        this.info = info;
        this.isForce = isForce;
    }

    @Override
    public final void run() {
        AppUpdateManager.downloadAndInstall(context, info, new DownloadProgressHandler(context, info), isForce,
                AppUpdateManager.backgroundMode);
    }
}
