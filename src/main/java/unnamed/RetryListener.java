package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.talreria.open.upgrade.AppUpdateManager;

/**
 * Starts the in-app download with its progress dialog: kind 0 from the new-version dialog's
 * download button, kind 1 from the download-failed dialog's retry button.
 */
public final class RetryListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Context context;
    public final AppUpdateManager.UpdateInfo info;

    public RetryListener(int kind, Context context, AppUpdateManager.UpdateInfo info) {
        this.kind = kind;
        this.context = context;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String from = kind == 0 ? "discover" : "retry";
        StatManager.reportClickUpdate(from);
        AppUpdateManager.logUpdate("[" + from + "] 用户点击下载 vc=" + info.versionCode);
        AppUpdateManager.startUpdateWithProgress(context, info);
    }
}
