/*
 * Upload progress callback for OSS that turns each byte update into a whole percentage and writes
 * it to the manager's debug logger under the LogReportManager tag.
 */
package unnamed;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

public final class OssUploadProgressListener implements OSSProgressCallback<PutObjectRequest> {
    public final LogReportManager manager;

    public OssUploadProgressListener(LogReportManager manager, LogReportManager.ReportCallback callback) {
        this.manager = manager;
    }

    public final void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
        // A total of zero or less logs 0% instead of dividing by zero; for example, 512 of 2048
        // bytes gives 25.
        int progress = totalSize > 0 ? (int) ((currentSize * 100) / totalSize) : 0;
        manager.logger.d("LogReportManager", String.format("上传进度: %d%% (%d/%d)",
                progress, currentSize, totalSize));
    }
}
