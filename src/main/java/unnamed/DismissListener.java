package unnamed;

import android.view.View;

import com.renrarix.vpn.ui.SplashActivity;

/** Kind 0: the splash's "allow" action asks for the storage permission again. */
public final class DismissListener implements View.OnClickListener {
    public final int kind;
    public final SplashActivity activity;

    public DismissListener(int kind, SplashActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            activity.requestStoragePermission();
        }
    }
}
