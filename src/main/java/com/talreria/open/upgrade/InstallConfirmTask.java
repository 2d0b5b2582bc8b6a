/*
 * Asks the user to install the downloaded APK at apkPath. If the activity is finishing or
 * destroyed, it installs directly. If the activity is not yet resumed, it hands off to a lifecycle
 * observer. Otherwise it builds one CommonDialogFragment and shows it under a fixed tag, guarded
 * by AppUpdateManager.installDialogShowing. Any exception falls back to a direct install.
 */
package com.talreria.open.upgrade;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.renrarix.vpn.R;
import com.talreria.open.util.KeepAliveGuide;

import unnamed.MainApplication;
import unnamed.CommonDialogFragment;
import unnamed.IgnoreVersionAction;
import unnamed.InstallClickAction;
import unnamed.InstallDialogDismissListener;
import unnamed.StatManager;

/**
 * 下载成功后弹出安装确认对话框的任务。
 */
public final class InstallConfirmTask implements Runnable {
    /**
     * The constructor stores each argument unchanged and only run() reads them; activity hosts the
     * dialog, while context goes to the ignore action.
     */
    public final FragmentActivity activity;
    public final String apkPath;
    public final Context context;
    public final boolean forceUpdate;
    public final boolean silentInstall;
    public final int versionCode;
    public final String versionName;
    public final String updateNotes;

    public InstallConfirmTask(int versionCode, Context context, FragmentActivity activity, String apkPath, String versionName, String updateNotes, boolean forceUpdate, boolean silentInstall) {
        this.activity = activity;
        this.apkPath = apkPath;
        this.context = context;
        this.forceUpdate = forceUpdate;
        this.silentInstall = silentInstall;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.updateNotes = updateNotes;
    }

    @Override
    public final void run() {
        try {
            // A finishing or destroyed activity cannot host a fragment, so no dialog is shown and
            // the application-wide instance is used to install the APK at once.
            if (activity.isFinishing() || activity.isDestroyed()) {
                Log.w("AppUpdateManager", "Activity not valid, fallback to direct install");
                AppUpdateManager.installApk(MainApplication.instance, apkPath);
                return;
            }
            if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                Log.w("AppUpdateManager", "Activity not resumed, delay install confirm dialog");
                // All eight inputs go to an InstallResumeObserver added to the activity's
                // lifecycle; nothing is shown now and the showing flag is left untouched.
                activity.getLifecycle().addObserver(new InstallResumeObserver(versionCode, context, activity, apkPath, versionName, updateNotes, forceUpdate, silentInstall));
            } else {
                // This flag marks the dialog as showing, so only one confirm dialog can be pending
                // at a time. It is set before show() and cleared when the dialog is dismissed
                // (InstallDialogDismissListener) or in the catch below.
                if (AppUpdateManager.installDialogShowing) {
                    Log.d("AppUpdateManager", "Install confirm dialog already showing, skip");
                    return;
                }
                AppUpdateManager.installDialogShowing = true;
                // A leftover dialog under the same tag is dismissed, allowing state loss, so two
                // confirm dialogs never stack.
                DialogFragment existing = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("app_update_install_confirm");
                if (existing != null) {
                    existing.dismissAllowingStateLoss();
                }
                // Example: versionName "2.3.1" gives the title "新版本 v2.3.1 已就绪"; a null or empty
                // name with versionCode 45 gives "新版本 版本号 45 已就绪".
                String versionLabel = (versionName == null || versionName.isEmpty()) ? "版本号 " + versionCode : "v" + versionName;
                String title = "新版本 " + versionLabel + " 已就绪";
                String message = updateNotes;
                int messageGravity;
                float messageTextSize;
                // 静默安装且有更新说明时展示说明，否则展示默认提示
                if (silentInstall && message != null && !message.trim().isEmpty()) {
                    messageGravity = Gravity.START;
                    messageTextSize = 15.0f;
                } else {
                    message = "点击下方按钮即可完成安装。";
                    messageGravity = Gravity.CENTER;
                    messageTextSize = 0.0f;
                }
                CommonDialogFragment.ButtonConfig buttonConfig = new CommonDialogFragment.ButtonConfig("去安装", new InstallClickAction(apkPath, versionCode, 0, silentInstall), 0);
                // Forced updates get no ignore link and no close button, which leaves the install
                // button as the only configured action; setCancelable(false) below also blocks
                // back presses and outside taps.
                CommonDialogFragment.ButtonConfig ignoreButton = forceUpdate ? null : new CommonDialogFragment.ButtonConfig("忽略此版本", true, new IgnoreVersionAction(context, apkPath, silentInstall, versionCode));
                CommonDialogFragment commonDialogFragment = new CommonDialogFragment();
                commonDialogFragment.title = title;
                commonDialogFragment.message = message;
                commonDialogFragment.richMessage = null;
                commonDialogFragment.messageGravity = messageGravity;
                commonDialogFragment.messageTextSize = messageTextSize;
                commonDialogFragment.errorCode = null;
                commonDialogFragment.confirmButton = buttonConfig;
                commonDialogFragment.cancelButton = null;
                commonDialogFragment.neutralButton = null;
                commonDialogFragment.footerLink1 = null;
                commonDialogFragment.footerLink2 = ignoreButton;
                commonDialogFragment.showCloseButton = !forceUpdate;
                commonDialogFragment.logoResId = R.mipmap.ic_launcher;
                commonDialogFragment.downloadDoneText = "下载完成";
                commonDialogFragment.titleColor = 0;
                commonDialogFragment.setCancelable(false);
                commonDialogFragment.dismissListener = new InstallDialogDismissListener();
                // Any keep-alive guide dialog on this activity is dismissed before the confirm
                // dialog appears.
                KeepAliveGuide.dismissGuideDialog(activity);
                StatManager.reportUpgradeDialogShow(silentInstall ? "silent_ready" : "manual_install");
                commonDialogFragment.show(activity.getSupportFragmentManager(), "app_update_install_confirm");
            }
        } catch (Exception e) {
            // On any failure the flag is cleared so later attempts are not skipped as already
            // showing, then the APK is installed directly without confirmation.
            Log.e("AppUpdateManager", "Show install confirm dialog failed, fallback to direct install", e);
            AppUpdateManager.installDialogShowing = false;
            AppUpdateManager.installApk(MainApplication.instance, apkPath);
        }
    }
}
