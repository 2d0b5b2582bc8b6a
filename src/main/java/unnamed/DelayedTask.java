package unnamed;

import com.talreria.open.upgrade.AppUpdateManager;
import com.talreria.open.upgrade.ProgressDialogFragment;
import com.talreria.open.util.HttpUtils;

/** Work posted to run later, by kind. */
public final class DelayedTask implements Runnable {
    public final int kind;

    public DelayedTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                // 2: the update download ended in the foreground: the progress dialog closes.
                ProgressDialogFragment dialog = AppUpdateManager.progressDialog;
                if (dialog != null && dialog.isAdded()) {
                    dialog.dismissAllowingStateLoss();
                }
                return;
            }
            case 1:
                // 1: send the splash ad's queued events.
                SplashAdManager.flush();
                return;
            case 0:
                // The process's first foreground report, posted 2 s after the first activity start.
                HttpUtils.track("app_foreground", "", "");
                return;
        }
    }
}
