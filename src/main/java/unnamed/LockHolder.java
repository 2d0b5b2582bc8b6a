package unnamed;

/**
 * 全局锁持有者
 */
public final class LockHolder {
    /** 全局锁对象 */
    public static final Object lock = new Object();
}
