package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.talreria.open.upgrade.AppUpdateManager;
import com.talreria.open.util.KeepAliveGuide;

/**
 * Kinds 0 (new-version dialog) and 1 (download-failed dialog): download in the browser from the
 * update's browser link. Kind 2: the keep-alive guide's "go to settings" (target the activity,
 * argument its boolean[1] "a button was used" flag).
 */
public final class DownloadFallbackListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DownloadFallbackListener(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    public DownloadFallbackListener(Context context, AppUpdateManager.UpdateInfo info) {
        this(1, context, info);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (kind == 2) {
            KeepAliveGuide.onGoSettingsClick((boolean[]) argument, (AppCompatActivity) target, dialog, which);
            return;
        }
        AppUpdateManager.UpdateInfo info = (AppUpdateManager.UpdateInfo) argument;
        String from = kind == 0 ? "discover" : "failed";
        StatManager.reportClickBrowserDownload(from);
        AppUpdateManager.logUpdate("[" + from + "] 用户选择浏览器下载 vc=" + info.versionCode + ": " + info.buttonBLink);
        AppUpdateManager.openBrowser((Context) target, info.buttonBLink);
    }
}
