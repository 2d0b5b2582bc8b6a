package unnamed;

/**
 * 更新回调，成功与失败均不做处理。
 */
public final class VpnStatCallback implements LogReportManager.ReportCallback {
    /**
     * MainApplication's startup crash-log upload (DispatchRunnable kind 2) uses this, so its result is discarded.
     */
    @Override
    public void onSuccess(String type, String data) {}

    @Override
    public void onFailure(String error) {}
}
