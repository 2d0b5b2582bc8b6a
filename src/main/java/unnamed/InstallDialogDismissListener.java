package unnamed;

import android.content.DialogInterface;

import com.talreria.open.upgrade.AppUpdateManager;

/** The install dialog closed: a later install prompt may show again. */
public final class InstallDialogDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialog) {
        AppUpdateManager.installDialogShowing = false;
    }
}
