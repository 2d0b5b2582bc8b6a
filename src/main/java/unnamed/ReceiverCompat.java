/*
 * Static helpers that register broadcast receivers and make a notification channel silent.
 */
package unnamed;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public final class ReceiverCompat {

    /** Registers for broadcasts from this app only (not exported on API 33 and later). */
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static void configureSound(NotificationChannel channel) {
        // A null sound and null attributes make the channel play no sound.
        channel.setSound(null, null);
    }

    public static void configureVibration(NotificationChannel channel) {
        // Android fixes a channel's sound and vibration once the channel is created, so these must
        // be applied before then.
        channel.enableVibration(false);
    }
}
