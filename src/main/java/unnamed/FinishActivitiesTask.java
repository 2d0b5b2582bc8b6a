package unnamed;

import android.app.Activity;

/** Relaunch step (TaskDispatcher 10, kind 7): the host app's open activities are finished. */
public final class FinishActivitiesTask implements Runnable {
    public final int kind;
    public final MainApplication host;

    public FinishActivitiesTask(int kind, MainApplication host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void run() {
        for (Activity activity : host.activities) {
            activity.finish();
        }
    }
}
