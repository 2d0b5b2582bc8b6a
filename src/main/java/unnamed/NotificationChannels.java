package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannels {

    /** The VPN service's foreground notification channel. */
    public static NotificationChannel createForeground() {
        NotificationChannel channel = new NotificationChannel("channel_cat_foreground", "Channel VPN status",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("VPN");
        return channel;
    }

    public static void disableLights(NotificationChannel channel) {
        channel.enableLights(false);
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void disableSound(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /** The caller passes no manager or group to act on: the trigger channel stands in no group. */
    public static void ensureChannelGroup() {
    }

    /** The channel of the notification posted and cancelled at once to raise the permission prompt. */
    public static NotificationChannel createTriggerChannel() {
        return new NotificationChannel("permission_trigger", "Permission", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void configure(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
    }
}
