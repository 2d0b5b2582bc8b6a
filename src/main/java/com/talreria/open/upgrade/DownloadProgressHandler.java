/*
 * Receives progress from a manual download and sends it either to the progress dialog or to the
 * download notification, depending on AppUpdateManager.backgroundMode. Line and percent are always
 * recorded in AppUpdateManager's static fields, so a reattached dialog can resume. Both end
 * callbacks clear downloadInProgress. In background mode a failure posts a retry notification; in
 * foreground mode the dialog is hidden and, for a FragmentActivity, a failure dialog task is
 * posted to the main thread.
 */
package com.talreria.open.upgrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.renrarix.vpn.R;
import com.talreria.open.ui.MainActivity;

import unnamed.SelfHealTask;
import unnamed.LineUpdateTask;
import unnamed.MainApplication;
import unnamed.NotificationBuilder;
import unnamed.UpdateFailedDialogTask;

public final class DownloadProgressHandler implements AppUpdateManager.DownloadProgressCallback {
    public final Context context;
    public final AppUpdateManager.UpdateInfo info;

    public DownloadProgressHandler(Context ctx, AppUpdateManager.UpdateInfo info) {
        this.context = ctx;
        this.info = info;
    }

    @Override
    public final void onLineStarted(int lineIndex, int total) {
        // Stored before the background check, so the snapshot stays current even while no UI is
        // updated.
        AppUpdateManager.downloadLine = lineIndex;
        AppUpdateManager.downloadLineCount = total;
        // In background mode nothing is posted, because the notification shows only the percent.
        if (AppUpdateManager.backgroundMode != null && AppUpdateManager.backgroundMode.get()) {
            return;
        }
        MainApplication.instance.mainHandler.post(new LineUpdateTask(lineIndex, total));
    }

    @Override
    public final void onPercent(int percent) {
        AppUpdateManager.downloadPercent = percent;
        if (AppUpdateManager.backgroundMode != null && AppUpdateManager.backgroundMode.get()) {
            // The notification is updated directly from the download thread; the dialog update is
            // posted to the main handler.
            AppUpdateManager.showDownloadNotification(MainApplication.instance, percent);
        } else {
            MainApplication.instance.mainHandler.post(new SelfHealTask(percent, 2, AppUpdateManager.progressDialog));
        }
    }

    public final void onDownloadFailed() {
        // Cleared first, so showUpgradeProgress stops reattaching and startUpdateWithProgress can
        // start a new download.
        AppUpdateManager.downloadInProgress = false;
        if (AppUpdateManager.backgroundMode != null && AppUpdateManager.backgroundMode.get()) {
            // 后台模式：弹下载失败通知，点击重试
            MainApplication app = MainApplication.instance;
            AppUpdateManager.createNotificationChannel(app);

            NotificationBuilder builder = new NotificationBuilder(app, AppUpdateManager.CHANNEL_ID_DOWNLOAD_COMPLETE);
            builder.notification.icon = R.drawable.bg_icon;
            builder.contentTitle = NotificationBuilder.limitCharSequenceLength("下载失败");
            builder.contentText = NotificationBuilder.limitCharSequenceLength("下载失败，点击重试");
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            builder.setFlag(Notification.FLAG_ONGOING_EVENT, false);

            Intent retryIntent = new Intent(app, MainActivity.class);
            retryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Posted under the shared download id, so it replaces the progress notification. Its
            // own request code keeps the retry extra from being merged with other PendingIntents.
            retryIntent.putExtra("retry_upgrade", true);
            builder.contentIntent = PendingIntent.getActivity(app, 17190, retryIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(AppUpdateManager.NOTIFICATION_ID_DOWNLOAD, builder.build());
            }
        } else {
            AppUpdateManager.hideProgressDialog();
            // With a non-FragmentActivity context, the dialog is hidden but no failure dialog
            // follows.
            if (context instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) context;
                boolean isForce = info.updateType == AppUpdateManager.UPDATE_TYPE_FORCE;
                // 回到主线程再弹失败对话框
                MainApplication.instance.mainHandler.post(new UpdateFailedDialogTask(activity, isForce, context, info));
            }
        }
    }

    public final void onDownloadFinished() {
        AppUpdateManager.downloadInProgress = false;
        // A null backgroundMode counts as foreground, so the dialog is hidden.
        if (AppUpdateManager.backgroundMode == null || !AppUpdateManager.backgroundMode.get()) {
            AppUpdateManager.hideProgressDialog();
        }
    }
}
