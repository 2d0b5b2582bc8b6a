/*
 * Wraps SimplePool's acquire and release in blocks synchronized on one lock object, so threads
 * take and return items one at a time.
 */
package unnamed;

/**
 * Lockable SimplePool variant with same acquire/release API.
 */
public final class SynchronizedPool<T> extends SimplePool<T> {
    public final Object lock = new Object();

    public SynchronizedPool() {
        super(12, 1);
    }

    @Override
    public final T acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }

    @Override
    public final boolean release(final T obj) {
        synchronized (lock) {
            return super.release(obj);
        }
    }
}
