/*
 * Holds one update request, built from a Builder whose HTTP service and Wi-Fi flag start as copies
 * of XUpdater's global settings; update then hands the whole config to the checker on a background
 * task.
 */
package unnamed;

import android.content.Context;

import com.xuexiang.xupdate.entity.PromptEntity;

/** One app-update request: where to check, how to prompt, where to keep the package. */
public final class UpdateConfig {
    public final Context context;
    public final String url;
    public final DefaultUpdateChecker checker;
    public final PromptEntity promptEntity;
    public final UpdateHttpService httpService;
    public final String cacheDir;
    public final boolean wifiOnly;

    public UpdateConfig(Builder builder) {
        this.context = builder.context;
        this.url = builder.url;
        this.checker = builder.checker;
        this.promptEntity = builder.promptEntity;
        this.httpService = builder.httpService;
        this.cacheDir = builder.cacheDir;
        this.wifiOnly = builder.wifiOnly;
    }

    /** Checks off the main thread. */
    public void update() {
        // The checker must be set before this call: the task dereferences it on the background
        // thread, where a null would fail there and not in the caller.
        MainApplication.instance.submitTask(new Runnable() {
            @Override
            public void run() {
                checker.check(UpdateConfig.this);
            }
        });
    }

    /** Starts from the global settings in XUpdater. */
    public static final class Builder {
        public final Context context;
        public String url;
        public DefaultUpdateChecker checker;
        /**
         * Final and created here, so the config shares this same PromptEntity; set prompt options
         * on it rather than replacing it.
         */
        public final PromptEntity promptEntity = new PromptEntity();
        public UpdateHttpService httpService;
        public String cacheDir;
        public boolean wifiOnly;

        public Builder(Context context) {
            this.context = context;
            XUpdater updater = XUpdater.getInstance();
            this.httpService = updater.httpService;
            this.wifiOnly = updater.wifiOnly;
        }
    }
}
