/*
 * Runs the splash's core wait on another thread and signals a waiter through the shared
 * one-element arrays.
 */
package unnamed;

import com.talreria.open.ui.SplashActivity;

/** Waits for the core's ports (SplashActivity.waitForVpkCore) and hands the answer back in ready[0]. */
public final class VpkCoreWaitTask implements Runnable {
    public final SplashActivity activity;
    public final boolean[] ready;
    public final boolean[] done;

    public VpkCoreWaitTask(SplashActivity activity, boolean[] ready, boolean[] done) {
        this.activity = activity;
        this.ready = ready;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            ready[0] = activity.waitForVpkCore();
        } finally {
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        }
    }
}
