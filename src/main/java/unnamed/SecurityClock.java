/*
 * Reads time in three tiers: an anchor set in this process by syncOffset, then an offset loaded
 * once from multi-process MMKV, then raw device time. All state is static and volatile, lazily set
 * up with double-checked locking on the class. After a successful sync, every later now() in the
 * process reads from the anchor.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

import com.tencent.mmkv.MMKV;

/**
 * 可靠时间：优先服务器授时（锚点 + elapsedRealtime），回退 设备时间 + 服务器偏移。
 * 偏移持久化到 MMKV（sec_clock），跨进程/重启仍可用。
 */
public final class SecurityClock {
    private static final String STORE = "sec_clock";
    private static final String KEY_OFFSET = "ts_offset_ms";

    public static volatile ClockAnchor anchor;
    public static volatile long offsetMs;
    public static volatile boolean offsetLoaded = false;
    public static volatile MMKV store;

    public static final class ClockAnchor {
        /** 服务器授时时的墙钟（ms） */
        public final long wallMs;
        /** 授时时刻的 elapsedRealtime（ms） */
        public final long elapsedMs;

        public ClockAnchor(long wallMs, long elapsedMs) {
            this.wallMs = wallMs;
            this.elapsedMs = elapsedMs;
        }
    }

    public static final class ClockReading {
        /** 可靠当前时间（ms） */
        public final long timeMs;
        /** 来源：anchor / offset / wall */
        public final String source;
        /** 系统时间（ms） */
        public final long wallMs;
        /** 服务器偏移（ms） */
        public final long offsetMs;

        public ClockReading(long timeMs, String source, long wallMs, long offsetMs) {
            this.timeMs = timeMs;
            this.source = source;
            this.wallMs = wallMs;
            this.offsetMs = offsetMs;
        }
    }

    /**
     * Double-checked locking; the volatile field makes the MMKV instance visible to other threads
     * once it is set.
     */
    public static MMKV getStore() {
        if (store == null) {
            synchronized (SecurityClock.class) {
                if (store == null) {
                    store = MMKV.mmkvWithID(STORE, MMKV.MULTI_PROCESS_MODE);
                }
            }
        }
        return store;
    }

    /** 计算“可靠现在”。 */
    public static ClockReading now() {
        long wall = System.currentTimeMillis();

        ClockAnchor a = anchor;
        if (a != null) {
            // elapsedRealtime is unaffected by changes to the device clock. Example: an anchor of
            // 1000000 ms set at elapsed 5000 reads 1003000 at elapsed 8000; the reported offset is
            // 0 here.
            long trustedNow = a.wallMs + (SystemClock.elapsedRealtime() - a.elapsedMs);
            return new ClockReading(trustedNow, "anchor", wall, 0);
        }

        long off;
        // If the load throws, offsetMs keeps its current value and offsetLoaded is still set, so
        // the load is never retried in this process.
        if (!offsetLoaded) {
            synchronized (SecurityClock.class) {
                if (!offsetLoaded) {
                    try {
                        off = getStore().getLong(KEY_OFFSET, 0);
                        offsetMs = off;
                    } catch (Throwable e) {
                        Log.w("SecurityClock", "load persisted offset failed: " + e.getMessage());
                    }
                    offsetLoaded = true;
                }
            }
        }
        off = offsetMs;

        long t = wall + off;
        // The source is "wall" whenever the offset is exactly 0, whether it was stored that way or
        // never stored.
        return new ClockReading(t, off != 0 ? "offset" : "wall", wall, off);
    }

    /**
     * 用服务器时间（ms）同步。建立锚点并持久化偏移（offset = serverMs - 授时时刻的系统时间）。
     */
    public static void syncOffset(long serverMs) {
        // Non-positive server times are ignored and all state is left unchanged.
        if (serverMs <= 0) return;
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        anchor = new ClockAnchor(serverMs, elapsed);
        // Example: serverMs 1000500 with wall time 1000000 gives an offset of 500, which is
        // persisted so later processes without an anchor add 500 ms.
        offsetMs = serverMs - wall;
        // Stops a later now() from replacing the fresh offset with the stored one.
        offsetLoaded = true;
        try {
            getStore().putLong(KEY_OFFSET, offsetMs);
        } catch (Throwable e) {
            Log.w("SecurityClock", "persist offset failed: " + e.getMessage());
        }
    }

    /** 把服务器时间字符串（ms）同步进来，自动忽略 null/非数字。 */
    public static void syncServerTime(String ts) {
        // Surrounding whitespace is trimmed; parse failures and non-positive values are silently
        // dropped.
        if (ts == null) return;
        try {
            syncOffset(Long.parseLong(ts.trim()));
        } catch (Throwable ignore) {
        }
    }
}
