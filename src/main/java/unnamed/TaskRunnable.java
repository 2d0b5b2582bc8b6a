/*
 * Runs one of two background jobs chosen by type. Type 0 drains the VPN action queue in order and
 * then calls startVpnV2. Any other type flushes pending stats.
 */
package unnamed;

public final class TaskRunnable implements Runnable {
    public final int type;

    public TaskRunnable(int type) {
        this.type = type;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                // 依次取出排队的操作执行，失败时放回队列并停止
                while (true) {
                    Integer action;
                    // Both VpnManager.lock and the state object are held only while one action is
                    // polled, and each call is made after they are released.
                    synchronized (VpnManager.lock) {
                        SessionState sessionState = VpnManager.state;
                        synchronized (sessionState) {
                            action = (Integer) sessionState.queue.poll();
                        }
                    }
                    if (action == null) {
                        break;
                    } else if (action.intValue() == 2 && !VpnManager.startVpnV2()) {
                        VpnManager.requeueAction(2);
                        break;
                    } else if (!VpnManager.callService(action)) {
                        VpnManager.requeueAction(action);
                        break;
                    }
                }
                // Runs once more after the loop, whether the queue emptied or an action failed.
                VpnManager.startVpnV2();
                return;
            default:
                StatManager.flushPendingStats();
                return;
        }
    }
}
