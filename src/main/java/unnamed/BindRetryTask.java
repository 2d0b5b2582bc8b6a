/*
 * Posted after a bindService call that returned false; running it makes the next attempt through
 * VpnManager.bindWithRetry, with the attempt number one higher and the same context and flag.
 */
package unnamed;

import android.content.Context;

/** The next bindService attempt after one that returned false (VpnManager.RETRY_DELAYS_MS). */
public final class BindRetryTask implements Runnable {
    public final int attempt;
    public final Context context;
    public final boolean selfHeal;

    public BindRetryTask(int attempt, Context context, boolean selfHeal) {
        this.attempt = attempt;
        this.context = context;
        this.selfHeal = selfHeal;
    }

    @Override
    public void run() {
        VpnManager.bindWithRetry(attempt + 1, context, selfHeal);
    }
}
