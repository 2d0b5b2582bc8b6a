/*
 * Text set through the two setters is length-capped, while fields assigned directly are not. Flags
 * build up bitwise and are turned into builder calls only inside build, so build must come after
 * every setFlag.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

/**
 * Collects a notification's parts in fields, as the callers set them, and builds it through
 * NotificationCompat. notification.icon is the small icon, notification.flags the flags given to
 * setFlag (FLAG_AUTO_CANCEL 16, FLAG_ONGOING_EVENT 2, FLAG_ONLY_ALERT_ONCE 8).
 */
public final class NotificationBuilder {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    /**
     * Only its icon and flags fields are read, and only in build.
     */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public Bitmap largeIcon;
    public boolean showWhen = true;
    /**
     * A max of 0 with progressIndeterminate false means no progress bar is added.
     */
    public int progressMax;
    public int progress;
    public boolean progressIndeterminate;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Null stays null; longer text is cut to 5120 characters. */
    public static CharSequence limitCharSequenceLength(CharSequence text) {
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    public void setContentTitle(CharSequence title) {
        contentTitle = limitCharSequenceLength(title);
    }

    public void setContentText(CharSequence text) {
        contentText = limitCharSequenceLength(text);
    }

    public void setLargeIcon(Bitmap icon) {
        largeIcon = icon;
    }

    /**
     * Starting from flags 0, setFlag(16, true) gives 16 and setFlag(2, true) then gives 18. A
     * following setFlag(16, false) clears that bit, leaving 2.
     */
    public void setFlag(int flag, boolean on) {
        if (on) {
            notification.flags |= flag;
        } else {
            notification.flags &= ~flag;
        }
    }

    public Notification build() {
        // Read once, so the three flag tests below use the same snapshot.
        int flags = notification.flags;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setLargeIcon(largeIcon)
                .setShowWhen(showWhen)
                .setAutoCancel((flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setOngoing((flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        // Skipped when neither a maximum nor indeterminate mode is set, so a plain notification
        // carries no bar. With max 100 and progress 40, the bar shows 40 percent.
        if (progressMax != 0 || progressIndeterminate) {
            builder.setProgress(progressMax, progress, progressIndeterminate);
        }
        return builder.build();
    }
}
