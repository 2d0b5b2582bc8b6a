/*
 * Wraps another report callback for the crash-log upload. On success it deletes the plain files in
 * the crash log folder, logs how many went, and passes key and ETag on. On failure it only logs
 * and passes the error on. The wrapped callback may be null.
 */
package unnamed;

import java.io.File;

/** After the crash logs went up, deletes them so the next start does not send them again. */
public final class CrashLogUploadCallback implements LogReportManager.ReportCallback {
    public final LogReportManager manager;
    public final File crashLogDir;
    public final LogReportManager.ReportCallback callback;

    public CrashLogUploadCallback(LogReportManager manager, File crashLogDir, LogReportManager.ReportCallback callback) {
        this.manager = manager;
        this.crashLogDir = crashLogDir;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(String ossKey, String eTag) {
        int deleted = 0;
        // listFiles gives null for a missing or unreadable folder, which leaves the count at 0;
        // subfolders stay, and files that fail to delete are not counted.
        File[] files = crashLogDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.delete()) {
                    deleted++;
                }
            }
        }
        manager.logger.i("LogReportManager", "crash日志上报成功: " + ossKey + ", 已删除 " + deleted + " 个文件");
        if (callback != null) {
            callback.onSuccess(ossKey, eTag);
        }
    }

    @Override
    public final void onFailure(String error) {
        manager.logger.w("LogReportManager", "crash日志上报失败: " + error);
        if (callback != null) {
            callback.onFailure(error);
        }
    }
}
