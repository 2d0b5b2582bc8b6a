/*
 * Handles dialog button clicks, chosen by an integer type, for the splash screen and for update
 * prompts. Types 0 to 3 cast the target to SplashActivity: close the app, retry with a cooldown,
 * copy the failure log, or retry at once when there is no network. Every other type treats the
 * target as UpdateInfo and records that version as ignored. Both retry paths clear isLaunching and
 * then start a NoNetworkDialogTask on a new thread.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.widget.Toast;

import com.renrarix.vpn.R;
import com.talreria.open.ui.SplashActivity;
import com.talreria.open.upgrade.AppUpdateManager;

/**
 * 对话框按钮点击监听器，用于处理多种对话框按钮事件
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {

    public final int type;
    public final Object target;

    public DialogButtonListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * 对话框按钮回调，根据按钮类型执行不同操作
     *
     * @param dialogInterface 对话框接口
     * @param which           按钮索引
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Object target = this.target;
        switch (this.type) {
            case 0:
                SplashActivity splashActivity = (SplashActivity) target;
                splashActivity.logger.i("SplashActivity", "用户选择关闭应用");
                splashActivity.finish();
                return;
            case 1:
                SplashActivity splashActivity2 = (SplashActivity) target;
                // 重试冷却：从 3 秒起按失败次数翻倍，最长 60 秒
                DeviceIdentity throttle = DeviceIdentity.getInstance();
                long remaining;
                // The cooldown counts from throttle.deadline on the elapsedRealtime clock.
                // Example: retries=3 gives 3000<<2 = 12000 ms, and 5000 ms after deadline this
                // leaves 7000. The shift is capped at 5, and from retries 6 on the 60000 ms cap
                // applies.
                if (throttle.retries > 0 && throttle.deadline != 0L) {
                    remaining = Math.max(0L,
                            Math.min(3000L << Math.min(throttle.retries - 1, 5), 60000L)
                            - (SystemClock.elapsedRealtime() - throttle.deadline));
                } else {
                    remaining = 0L;
                }
                if (remaining > 0L) {
                    // Adding 999 before dividing rounds up, so 7000 ms shows as 7 seconds and 7001
                    // ms as 8.
                    Toast.makeText(splashActivity2, splashActivity2.getString(R.string.retry_cooldown, (999L + remaining) / 1000L), Toast.LENGTH_SHORT)
                            .show();
                    splashActivity2.logger.i("SplashActivity", "重试冷却中,剩余 " + remaining + "ms,忽略本次点击(防频控)");
                } else {
                    // The dialog is closed only when the retry goes ahead, so during the cooldown
                    // it stays open for another try.
                    if (dialogInterface != null) {
                        dialogInterface.dismiss();
                    }
                    splashActivity2.logger.i("SplashActivity", "用户选择重试(安全校验)");
                    splashActivity2.isLaunching = false;
                    new Thread(new NoNetworkDialogTask(splashActivity2, 3)).start();
                }
                return;
            case 2:
                SplashActivity splashActivity3 = (SplashActivity) target;
                splashActivity3.logger.i("SplashActivity", "用户点击复制日志(安全校验)");
                splashActivity3.copyFailureLog(splashActivity3.errorCode);
                return;
            case 3:
                SplashActivity splashActivity4 = (SplashActivity) target;
                splashActivity4.logger.i("SplashActivity", "用户选择重试（无网场景）");
                splashActivity4.isLaunching = false;
                // Unlike type 1, this retry has no cooldown check and does not dismiss the dialog.
                new Thread(new NoNetworkDialogTask(splashActivity4, 3)).start();
                return;
            default:
                AppUpdateManager.UpdateInfo updateInfo = (AppUpdateManager.UpdateInfo) target;
                // The key joins "ignored_" with the version code, and its value is the current
                // wall-clock time in milliseconds.
                String key = ResultHandler.concat("ignored_", updateInfo.versionCode);
                long currentTime = System.currentTimeMillis();
                AppUpdateManager.store.putLong(key, currentTime);
                StatManager.reportClickIgnoreVersion("discover");
                AppUpdateManager.logUpdate("[ignore] 用户忽略版本 vc=" + updateInfo.versionCode + "（7天内）");
                AppUpdateManager.showToast("已忽略该版本，7天内不再提示");
                return;
        }
    }
}
