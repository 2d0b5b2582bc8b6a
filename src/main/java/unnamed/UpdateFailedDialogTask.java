/*
 * Runnable that shows a single download-failed dialog under the tag "app_update_failed", but only
 * while the activity is live and at least resumed. The dialog has a retry button, plus either a
 * browser-download footer link or, for optional updates, a cancel button. forceUpdate decides
 * whether a close button appears. Any exception while building or showing the dialog is logged,
 * not rethrown.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.talreria.open.upgrade.AppUpdateManager;
import com.talreria.open.util.KeepAliveGuide;

/**
 * 更新失败对话框任务
 * <p>
 * 显示下载更新失败的提示对话框
 */
public final class UpdateFailedDialogTask implements Runnable {

    public final FragmentActivity activity;
    public final boolean forceUpdate;
    public final Context context;
    public final AppUpdateManager.UpdateInfo updateInfo;

    public UpdateFailedDialogTask(FragmentActivity activity, boolean forceUpdate, Context context, AppUpdateManager.UpdateInfo updateInfo) {
        this.activity = activity;
        this.forceUpdate = forceUpdate;
        this.context = context;
        this.updateInfo = updateInfo;
    }

    @Override
    public final void run() {
        try {
            // When the activity is finishing, destroyed or not yet resumed, nothing is shown and
            // the task does not retry.
            if (!activity.isFinishing() && !activity.isDestroyed() && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                // The tag lookup keeps a second run from stacking a duplicate dialog.
                if (activity.getSupportFragmentManager().findFragmentByTag("app_update_failed") != null) return;
                boolean autoClose = !forceUpdate;
                CommonDialogFragment.ButtonConfig confirmButton = new CommonDialogFragment.ButtonConfig("重试", new RetryListener(1, context, updateInfo));
                CommonDialogFragment.ButtonConfig cancelButton = null;
                CommonDialogFragment.ButtonConfig footerLink1 = null;
                // The browser link takes priority: when buttonBLink is non-empty, no cancel button
                // is added even for optional updates. A forced update with no link gets only the
                // retry button.
                if (!updateInfo.buttonBLink.isEmpty()) {
                  footerLink1 = new CommonDialogFragment.ButtonConfig("下载失败？试试浏览器下载", false, new DownloadFallbackListener(context, updateInfo));
                } else if (!forceUpdate) {
                  cancelButton = new CommonDialogFragment.ButtonConfig("取消", new CancelListener());
                }
                CommonDialogFragment dialog = new CommonDialogFragment();
                dialog.title = "下载失败";
                dialog.message = "更新下载失败，请检查网络后重试";
                dialog.richMessage = null;
                dialog.messageGravity = Gravity.CENTER;
                dialog.messageTextSize = 0.0F;
                dialog.errorCode = null;
                dialog.confirmButton = confirmButton;
                dialog.cancelButton = cancelButton;
                dialog.neutralButton = null;
                dialog.footerLink1 = footerLink1;
                dialog.footerLink2 = null;
                dialog.showCloseButton = autoClose;
                dialog.logoResId = 0;
                dialog.downloadDoneText = null;
                dialog.titleColor = 0;
                // Back presses and outside taps cannot dismiss it, so closing is left to the
                // dialog's own buttons.
                dialog.setCancelable(false);
                KeepAliveGuide.dismissGuideDialog(activity);
                dialog.show(activity.getSupportFragmentManager(), "app_update_failed");
            }
        } catch (Exception e) {
            Log.e("AppUpdateManager", "显示下载失败对话框失败", e);
        }
    }
}
