package unnamed;

import com.talreria.open.util.HttpUtils;

/** Work posted to run later, by kind. */
public final class DelayedTask implements Runnable {
    public final int kind;

    public DelayedTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                // 0: the process's first foreground report, posted 2 s after the first activity start.
                HttpUtils.track("app_foreground", "", "");
                return;
        }
    }
}
