/*
 * Handles a click on the install dialog's ignore button. It stores the click time for this
 * version, reports the click, writes an update log line and shows a short toast.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.talreria.open.upgrade.AppUpdateManager;

/** The install dialog's "忽略此版本": no prompt for this version for 7 days (decideUpdate reads it). */
public final class IgnoreVersionAction implements DialogInterface.OnClickListener {
    public final Context context;
    public final String apkPath;
    public final boolean preloaded;
    public final int versionCode;

    public IgnoreVersionAction(Context context, String apkPath, boolean preloaded, int versionCode) {
        this.context = context;
        this.apkPath = apkPath;
        this.preloaded = preloaded;
        this.versionCode = versionCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The key is per version code, so versionCode 42 gives "ignored_42". The value is the
        // click time in milliseconds, which lets a later check measure the elapsed window.
        AppUpdateManager.store.putLong("ignored_" + versionCode, System.currentTimeMillis());
        // preloaded picks which of the two source labels the click is reported under.
        StatManager.reportClickIgnoreVersion(preloaded ? "silent_ready" : "manual_install");
        AppUpdateManager.logUpdate("[ignore] 用户忽略已就绪版本 vc=" + versionCode + "（7天内）, path=" + apkPath);
        Toast.makeText(context, "已忽略该版本，7天内不再提示", Toast.LENGTH_SHORT).show();
    }
}
