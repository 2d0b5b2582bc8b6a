/*
 * Handles the install dialog's install button. It reports the click under the same two source
 * labels the ignore action uses, logs the version and path, and passes the apk path to
 * AppUpdateManager.installApk.
 */
package unnamed;

import android.content.DialogInterface;

import com.talreria.open.upgrade.AppUpdateManager;

/** The install dialog's "去安装": hands the apk to the system installer. */
public final class InstallClickAction implements DialogInterface.OnClickListener {
    public final String apkPath;
    public final int versionCode;
    public final int kind;
    public final boolean preloaded;

    public InstallClickAction(String apkPath, int versionCode, int kind, boolean preloaded) {
        this.apkPath = apkPath;
        this.versionCode = versionCode;
        this.kind = kind;
        this.preloaded = preloaded;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        StatManager.reportClickUpdate(preloaded ? "silent_ready" : "manual_install");
        AppUpdateManager.logUpdate("[install] 用户点击安装 vc=" + versionCode + ", path=" + apkPath);
        // The application instance is the context, so this listener holds no Context of its own.
        AppUpdateManager.installApk(MainApplication.instance, apkPath);
    }
}
