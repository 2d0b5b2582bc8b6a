/*
 * Holds a serializable Scheduler singleton and a static SchedulerImpl chosen once, when the class
 * is initialized, from the platform SDK level.
 */
package unnamed;

import java.io.Serializable;

/**
 * Scheduler
 */
public abstract class Scheduler {

    /** 可序列化的单例 */
    public static final SerializableScheduler serializableInstance = new SerializableScheduler();

    static {
        // 按 SDK 版本选择实现：低于 34 使用旧实现
        Integer num = PlatformSdk.version.sdkInt;
        // A null sdkInt gets the API 34 implementation too, so the legacy one is used only for a
        // known level below 34.
        impl = (num == null || num.intValue() >= 34) ? new SchedulerImplApi34() : new LegacySchedulerImpl();
    }

    public static final SchedulerImpl impl;

    /**
     * 可序列化的单例类型
     */
    public static final class SerializableScheduler extends Scheduler implements Serializable {
    }
}
