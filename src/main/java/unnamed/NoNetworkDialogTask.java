package unnamed;

import com.renrarix.vpn.R;
import com.talreria.open.ui.SplashActivity;

/**
 * Splash steps by kind: 0 (permission granted) and 3 (retry from the no-network dialog) run the
 * launch flow, off the UI thread; 1 shows the no-network dialog (on the UI thread).
 */
public final class NoNetworkDialogTask implements Runnable {
    public final SplashActivity activity;
    public final int kind;

    public NoNetworkDialogTask(SplashActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 1) {
            activity.launchMainActivity();
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.title = activity.getString(R.string.launch_init_error);
        dialog.message = activity.getString(R.string.launch_init_error_desc);
        dialog.confirmButton = new CommonDialogFragment.ButtonConfig(activity.getString(R.string.retry),
                new DialogButtonListener(3, activity));
        dialog.cancelButton = new CommonDialogFragment.ButtonConfig(activity.getString(R.string.close_app),
                new DialogButtonListener(0, activity));
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), "no_network");
    }
}
