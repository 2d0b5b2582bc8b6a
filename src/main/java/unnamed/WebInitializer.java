package unnamed;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebSettings;

/** Loads the WebView engine once, when the main thread is first idle, so the page opens sooner. */
public final class WebInitializer {
    private static final WebInitializer instance = new WebInitializer();
    private boolean started;

    public static WebInitializer getInstance() {
        return instance;
    }

    public synchronized void start(Context context) {
        if (started) {
            return;
        }
        started = true;
        Context appContext = context.getApplicationContext();
        Looper.getMainLooper().getQueue().addIdleHandler(() -> {
            try {
                WebSettings.getDefaultUserAgent(appContext);
            } catch (Throwable ignored) {
            }
            return false;
        });
    }
}
