package unnamed;

import java.util.concurrent.ThreadFactory;

/** VpnManager's executor thread: the work after the service connects runs there. */
public final class VpnThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "VpnManager-connect");
        thread.setDaemon(true);
        return thread;
    }
}
