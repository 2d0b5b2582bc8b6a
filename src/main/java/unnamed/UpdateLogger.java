package unnamed;

import android.util.Log;

/** The app-update helper's log: written when enabled and level is at most Log.DEBUG. */
public final class UpdateLogger {
    public static boolean enabled;
    public static int level = 10;
    public static String tag = "";

    public static void debug(String message) {
        if (enabled && level <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void error(String message) {
        if (enabled && level <= Log.ERROR) {
            Log.e(tag, message);
        }
    }
}
