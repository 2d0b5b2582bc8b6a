/*
 * Session flags guarded by the object's monitor. release clears the current key only when it
 * matches. reset closes the session, so isActive stays false until closed is set back to false.
 */
package unnamed;

import java.util.ArrayDeque;

/**
 * 会话状态：管理会话激活、当前键的释放与重置。
 */
public final class SessionState {
    public String currentKey;
    public boolean active;
    public boolean closed;
    public long deadline;
    public int retryCount;
    public final ArrayDeque queue = new ArrayDeque();

    public SessionState() {
    }

    public final synchronized void release(String key) {
        // A null or non-matching key is ignored, so a caller holding an older key cannot clear a
        // newer one.
        if (currentKey == null || !currentKey.equals(key)) return;
        currentKey = null;
    }

    public final synchronized boolean isActive() {
        return active && !closed;
    }

    public final synchronized void reset() {
        active = false;
        // closed takes priority over active in isActive, so after reset the session reads inactive
        // even if active is set again.
        closed = true;
        queue.clear();
        currentKey = null;
        deadline = 0;
        retryCount = 0;
    }
}
