/*
 * Each instance serves one button of the splash error dialogs, chosen by kind, and logs the user's
 * choice before acting on it.
 */
package unnamed;

import android.content.DialogInterface;

import com.talreria.open.ui.SplashActivity;

/**
 * The splash error dialogs' buttons by kind: 0 restarts the app, 1 copies the launch failure log
 * (the network error, ERR_NET_001), 2 closes the app.
 */
public final class ErrorActionListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;
    public final int kind;

    public ErrorActionListener(SplashActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                activity.logger.i("SplashActivity", "用户选择重启应用");
                MainApplication app = MainApplication.instance;
                // Relaunches only when canRelaunch allows it for this package; otherwise the click
                // just closes the dialog and nothing else happens.
                if (MainApplication.canRelaunch(app, app.getPackageName())) {
                    app.relaunch();
                }
                return;
            }
            case 1:
                activity.logger.i("SplashActivity", "用户点击复制日志");
                activity.copyFailureLog("ERR_NET_001");
                return;
            // Any kind other than 0 or 1 lands here, so it acts as the close choice.
            default:
                activity.logger.i("SplashActivity", "用户选择关闭应用");
                activity.finish();
                return;
        }
    }
}
