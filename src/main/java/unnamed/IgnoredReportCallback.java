package unnamed;

/**
 * 日志上报回调，成功与失败均不做处理。
 */
public final class IgnoredReportCallback implements LogReportManager.ReportCallback {
    /**
     * MainApplication's startup crash-log upload (DispatchRunnable kind 2) uses this, so its result is discarded.
     */
    @Override
    public void onSuccess(String type, String data) {}

    @Override
    public void onFailure(String error) {}
}
