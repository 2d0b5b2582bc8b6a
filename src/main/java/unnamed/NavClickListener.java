package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.renrarix.vpn.ui.AdActivity;

/**
 * Kind 0, the older ad page's close button: records 4 (closed before the countdown ended) or 5,
 * and returns the recorded events as "type" = "code;millis,...".
 */
public final class NavClickListener implements View.OnClickListener {
    public final int kind;
    public final AdActivity activity;

    public NavClickListener(int kind, AdActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (kind != 0 || activity.closed) {
            return;
        }
        activity.closed = true;
        activity.recordEvent(activity.remaining > 0 ? 4 : 5);
        Intent result = new Intent();
        result.putExtra("type", TextUtils.join(",", activity.clickLog));
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
