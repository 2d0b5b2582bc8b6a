/*
 * Keeps one lazily created shared settings object whose public fields are set directly and read by
 * each new UpdateConfig.Builder.
 */
package unnamed;

import android.content.Context;

/** The app-update helper's global settings, which every update request starts from. */
public final class XUpdater {
    private static XUpdater instance;

    public Context context;
    public boolean useGetRequest;
    public boolean wifiOnly;
    public boolean autoUpdate;
    public PathUtils pathUtils;
    public UpdateHttpService httpService;

    public static synchronized XUpdater getInstance() {
        if (instance == null) {
            instance = new XUpdater();
        }
        return instance;
    }

    public static Context getContext() {
        // Null until something assigns the context field.
        return getInstance().context;
    }
}
