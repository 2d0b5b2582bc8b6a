package unnamed;

import android.net.VpnService;

/** The VpnService.Builder settings VpnThread applies from API 29 on. */
public final class VpnBuilderApi29 {

    private VpnBuilderApi29() {
    }

    /** The tunnel is not metered of itself: the system judges metering by the networks under it. */
    public static void configure(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
