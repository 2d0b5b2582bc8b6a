package unnamed;

/**
 * The failover manager's background jobs. Kinds 10 (every host dead in a handshake's failover) and
 * 14 (no candidate answered a reselect) run the manager's callback; kind 15, that callback on the
 * AppContainer, starts a new speed test unless one is running.
 */
public final class FailoverCallback implements Runnable {
    public final int kind;
    public final Object target;

    public FailoverCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind != 15) {
            ((HostFailover) target).callback.run();
            return;
        }
        AppContainer c = (AppContainer) target;
        synchronized (c) {
            if (c.session != null && c.session.running.get()) {
                return;
            }
            c.session = new AppContainer.Session(c.context, c.prefs, c.store, c.config, c.options, c.client,
                    c.listener, c.handler);
            c.session.start();
        }
    }
}
