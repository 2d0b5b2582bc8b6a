/*
 * Runs on LogReportManager's single-thread executor. It builds a zip in the cache directory from
 * every regular file found under the given paths, PUTs it to the log bucket and reports the
 * outcome to the callback. If no file was added, nothing is sent and the run fails. The temporary
 * zip is deleted on every path out of run.
 */
package unnamed;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the paths (a folder with everything under it, by its own name) into one file and PUTs it
 * under ossKey; mode 1 uses the client without retries.
 */
public final class LogUploadTask implements Runnable {
    /**
     * Uses the same tag as LogReportManager, so both classes' lines read as one channel in the
     * log.
     */
    private static final String TAG = "LogReportManager";

    public final LogReportManager manager;
    public final List<String> paths;
    public final String ossKey;
    /**
     * Files modified before this epoch time are skipped. A value of 0 or less turns the filter off
     * (see add).
     */
    public final long sinceMillis;
    public final LogReportManager.ReportCallback callback;
    /**
     * A mode of 1 picks ossClientNoRetry. Any other value, including the 0 that
     * LogReportManager.upload passes, uses the retrying client.
     */
    public final int mode;

    public LogUploadTask(LogReportManager manager, List<String> paths, String ossKey, long sinceMillis,
                         LogReportManager.ReportCallback callback, int mode) {
        this.manager = manager;
        this.paths = paths;
        this.ossKey = ossKey;
        this.sinceMillis = sinceMillis;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // The millisecond timestamp gives each run its own file name.
        File zip = new File(manager.context.getCacheDir(), "log_upload_" + System.currentTimeMillis() + ".zip");
        try {
            int count = 0;
            // The stream is closed before the upload, so the zip's directory is written and
            // zip.length() reports the final size.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                for (String path : paths) {
                    File file = new File(path);
                    // Each top-level path is named by its last segment, so a folder vpn_logs
                    // holding a.log is stored as vpn_logs/a.log. A path that does not exist adds
                    // nothing. Two paths with the same last name give a duplicate entry, which
                    // ZipOutputStream rejects with an exception that ends in onFailure.
                    count += add(out, file, file.getName());
                }
            }
            // No file passed the filter. The finally block still removes the empty zip.
            if (count == 0) {
                fail("没有可上传的日志文件");
                return;
            }
            manager.logger.i(TAG, "日志打包完成: " + count + " 个文件, " + zip.length() + " 字节");
            PutObjectRequest request = new PutObjectRequest(LogReportManager.ossBucket, ossKey, zip.getAbsolutePath());
            request.setProgressCallback(new OssUploadProgressListener(manager, callback));
            OSS client = mode == 1 ? manager.ossClientNoRetry : manager.ossClient;
            // putObject blocks the executor thread until the store answers or the client's retries
            // run out.
            PutObjectResult result = client.putObject(request);
            manager.logger.i(TAG, "日志上报成功: " + ossKey + ", ETag: " + result.getETag());
            callback.onSuccess(ossKey, result.getETag());
        } catch (ServiceException e) {
            // Service errors carry the HTTP status and the store's raw message. Any other failure,
            // whether while zipping or on the network, falls to the general catch.
            fail("OSS服务端错误: " + e.getStatusCode() + " " + e.getRawMessage());
        } catch (Exception e) {
            fail("上传失败: " + e);
        } finally {
            zip.delete();
        }
    }

    private void fail(String msg) {
        manager.logger.e(TAG, msg);
        callback.onFailure(msg);
    }

    /**
     * Recurses into directories, extending the entry name with each child's name, and returns how
     * many files it wrote. A directory whose listing returns null counts 0, and empty directories
     * produce no entry.
     */
    private int add(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            int count = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    count += add(out, child, name + "/" + child.getName());
                }
            }
            return count;
        }
        // With sinceMillis 1000, a file modified at 900 is skipped. With sinceMillis 0, every
        // regular file is taken.
        if (!file.isFile() || (sinceMillis > 0 && file.lastModified() < sinceMillis)) {
            return 0;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        out.closeEntry();
        return 1;
    }
}
