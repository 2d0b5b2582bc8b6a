/*
 * Counts down a skip label once per second through the activity's handler, then finishes the
 * activity with event 5.
 */
package unnamed;

import android.widget.TextView;

import com.talreria.open.ui.SplashAdActivity;

public final class SkipCountdown implements Runnable {
    public final SplashAdActivity activity;
    public final TextView label;

    public SkipCountdown(SplashAdActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public final void run() {
        SplashAdActivity splashAdActivity = this.activity;
        int remaining = splashAdActivity.countdownSec;
        TextView textView = this.label;
        // Example: a countdownSec of 3 shows 跳过 3, 跳过 2 and 跳过 1 one second apart; the fourth run
        // sees 0, shows plain 跳过 and finishes.
        if (remaining > 0) {
            StringBuilder sb = new StringBuilder("跳过 ");
            sb.append(splashAdActivity.countdownSec);
            textView.setText(sb);
            splashAdActivity.countdownSec--;
            splashAdActivity.handler.postDelayed(this, 1000L);
            return;
        }
        textView.setText("跳过");
        splashAdActivity.finishWithEvent(5);
    }
}
