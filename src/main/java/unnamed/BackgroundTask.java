package unnamed;

import com.talreria.open.ui.SplashActivity;

/**
 * Kind 0: the splash's speed test off the UI thread. Its verdict goes into the one-element arrays,
 * then done[0] is set and waiters on done are woken.
 */
public final class BackgroundTask implements Runnable {
    public final SplashActivity activity;
    public final boolean[] success;
    public final boolean[] publicNet;
    public final boolean[] publicHttps;
    public final boolean[] done;
    public final int kind;

    public BackgroundTask(SplashActivity activity, boolean[] success, boolean[] publicNet, boolean[] publicHttps,
            boolean[] done, int kind) {
        this.activity = activity;
        this.success = success;
        this.publicNet = publicNet;
        this.publicHttps = publicHttps;
        this.done = done;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            AppContainer.Result result = activity.checkSpeedTest();
            success[0] = result.success;
            publicNet[0] = result.publicNetworkOk;
            publicHttps[0] = result.publicHttpsOk;
        } catch (Throwable t) {
            activity.logger.e("SplashActivity", "测速异常", t);
        } finally {
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        }
    }
}
