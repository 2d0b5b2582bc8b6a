package unnamed;

import android.widget.TextView;

import com.renrarix.vpn.R;
import com.renrarix.vpn.ui.AdActivity;

/**
 * The older ad page's countdown, one tick a second on the close button: timeText with ${x} as
 * the seconds left, then endText, recording event 3 when it runs out.
 */
public final class CountdownTask implements Runnable {
    public final AdActivity activity;
    public final String timeText;
    public final String endText;

    public CountdownTask(AdActivity activity, String timeText, String endText) {
        this.activity = activity;
        this.timeText = timeText;
        this.endText = endText;
    }

    @Override
    public void run() {
        TextView close = activity.findViewById(R.id.ad_close);
        if (activity.remaining > 0) {
            close.setText(timeText.replace("${x}", String.valueOf(activity.remaining)));
            activity.remaining--;
            activity.handler.postDelayed(this, 1000L);
        } else {
            close.setText(endText);
            activity.recordEvent(3);
        }
    }
}
