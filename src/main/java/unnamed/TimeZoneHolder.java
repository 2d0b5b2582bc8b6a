package unnamed;

import java.util.TimeZone;

/**
 * Empty snapshot holding neither a timestamp nor a time zone.
 */
public final class TimeZoneHolder {
    /**
     * Shared instance. Both fields are always null, so every holder is alike.
     */
    public static final TimeZoneHolder DEFAULT = new TimeZoneHolder();

    public final Long timestamp = null;

    public final TimeZone zone = null;
}
