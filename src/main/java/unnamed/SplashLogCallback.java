/*
 * Logs the outcome of the network log upload through SplashActivity's logger, as an error on
 * failure and as info with the ETag on success.
 */
package unnamed;

import com.talreria.open.ui.SplashActivity;

public final class SplashLogCallback implements LogReportManager.ReportCallback {
    public final SplashActivity activity;

    public SplashLogCallback(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(String message) {
        this.activity.logger.e("SplashActivity", "网络日志上报失败: " + message);
    }

    @Override
    public final void onSuccess(String message, String etag) {
        this.activity.logger.i("SplashActivity", "网络日志上报成功: " + message + " ETag: " + etag);
    }
}
