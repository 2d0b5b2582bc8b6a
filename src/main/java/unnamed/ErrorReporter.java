package unnamed;

import com.xuexiang.xupdate.entity.UpdateError;

/** Reports an app-update failure by its code (2xxx check, 4xxx download) to the update log. */
public final class ErrorReporter {
    public static void report(int code) {
        UpdateLogger.error(new UpdateError(code).toString());
    }
}
