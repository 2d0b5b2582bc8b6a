package unnamed;

import com.renrarix.vpn.ui.MainActivity;

/** Kind 0: tells the older main page whether the VPN is up (status 1) or not. */
public final class StatusTask implements Runnable {
    public final int status;
    public final int kind;
    public final MainActivity activity;

    public StatusTask(int status, int kind, MainActivity activity) {
        this.status = status;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (kind == 0) {
            activity.sendEvent(status == 1 ? "VPN_CONNECTED" : "VPN_DISCONNECTED");
        }
    }
}
