package unnamed;

import java.lang.reflect.Field;

public final class VersionInfo extends BaseLoader
{
    /**
     * Holds Build.VERSION.SDK_INT read reflectively, or null where it is unavailable or not positive.
     */
    public static final class SdkVersion {
        public static final Integer sdkInt;

        static {
            Integer v = null;
            // Catching Throwable also covers linkage errors raised while loading the class.
            try {
                Class<?> versionClass = Class.forName("android.os.Build$VERSION");
                Field sdkIntField = versionClass.getField("SDK_INT");
                Object raw = sdkIntField.get(null);
                if (raw instanceof Integer) {
                    v = (Integer) raw;
                }
            } catch (Throwable ignored) {
                // android.os.Build not available on desktop/test JVM
            }
            // Zero or negative readings count as unknown, so callers see null both off Android and
            // for a nonsensical value.
            sdkInt = (v != null && v > 0) ? v : null;
        }
    }
}
