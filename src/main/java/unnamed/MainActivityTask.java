/*
 * Runnable that calls one static MainActivity handler on the stored activity, picked by kind: 0
 * runs onResumeTask, 1 runs onDeferredTask, and any other value runs onFallbackTask.
 */
package unnamed;

import com.talreria.open.ui.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.onResumeTask(this.activity);
                return;
            case 1:
                MainActivity.onDeferredTask(this.activity);
                return;
            default:
                MainActivity.onFallbackTask(this.activity);
                return;
        }
    }
}
