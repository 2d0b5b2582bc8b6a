/*
 * Builds and sets up the update download's two notification channels: one at default importance
 * for the finished or failed result, and one at low importance for progress.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The app update's notification channels (ids as AppUpdateManager's CHANNEL_ID_* constants). */
public final class ChannelHelper {

    public static NotificationChannel newCompleteChannel() {
        return new NotificationChannel("channel_app_download_complete", "App update", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setupCompleteChannel(NotificationChannel channel) {
        channel.setDescription("Update download finished or failed");
    }

    public static NotificationChannel newProgressChannel() {
        return new NotificationChannel("channel_app_download_progress", "App update progress", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setupProgressChannel(NotificationChannel channel) {
        channel.setDescription("Update download progress");
        // Without this, the launcher could show a badge for the progress notification.
        channel.setShowBadge(false);
    }
}
