package unnamed;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/** The app's process exits the system kept (API 30+), newest first. */
public final class ProcessExitInfos {
    private ProcessExitInfos() {
    }

    @TargetApi(30)
    public static List<ApplicationExitInfo> query(ActivityManager am) {
        // null package: this app's own; pid 0 and max 0: every process, all that is kept
        return am.getHistoricalProcessExitReasons(null, 0, 0);
    }
}
