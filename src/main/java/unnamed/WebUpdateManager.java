/*
 * Checks the server for a newer web bundle, downloads it, unzips it into web_staging and swaps it
 * in for the live web directory. fetchUpdate queries the version endpoint with up to three
 * attempts and returns parseVersionResponse's result, which is null when nothing is newer.
 * applyUpdate then tries each link in turn through downloadFile, extraction, isValidWebDir and
 * swapWebDir, and stops at the first success or the first failure after a download. Static fields
 * share one HTTP client and record the outcome of the last check. Failures are reported with
 * HttpUtils.reportError and then Listener.onFailed, while success is posted to the main handler.
 */
package unnamed;

import android.util.Log;

import com.talreria.open.http.RequestHandler;
import com.talreria.open.util.FileUtils;
import com.talreria.open.util.HttpUtils;
import com.talreria.open.util.UtilsMd5;
import com.talreria.open.util.VpnFileLogger;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebUpdateManager {
    private static final String TAG = "WebUpdateManager";
    /**
     * callTimeout caps the whole call, including the body read, so a bundle download that takes
     * longer than 30 s fails even while bytes are still arriving.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .callTimeout(30L, TimeUnit.SECONDS)
            .build();
    /**
     * fetchUpdate sets this to false whenever a response is parsed, and to true, with the joined
     * attempt errors in lastFailDetail, after every attempt has failed.
     */
    public static boolean lastCheckFailed = false;
    public static String lastFailDetail = "";
    public static final AtomicBoolean running = new AtomicBoolean(false);

    /** The one callback of a web update: told why it failed. */
    public interface Listener {
        void onFailed(String raw);
    }

    public static final class UpdateInfo {
        public final String links;
        public final String md5;
        public final int version;

        public UpdateInfo(String links, int version, String md5) {
            this.version = version;
            this.links = links;
            this.md5 = md5;
        }
    }

    /**
     * Replaces the live web directory with web_staging, keeping web_bak for rollback.
     */
    public static boolean swapWebDir() {
        boolean swapped = false;
        // Holding the class lock keeps two swaps from interleaving their renames.
        synchronized (WebUpdateManager.class) {
            File webDir = MainApplication.instance.manager.webDir;
            File stagingDir = new File(MainApplication.instance.manager.webDir.getParentFile(), "web_staging");
            File backupDir = new File(MainApplication.instance.manager.webDir.getParentFile(), "web_bak");
            // A stale backup is removed first, because renaming web to an existing web_bak could
            // fail.
            if (backupDir.exists()) {
                FileUtils.deleteDir(backupDir);
            }
            // If web is missing, the code goes straight to renaming staging; if web cannot be
            // moved aside, nothing is moved and false is returned, leaving staging for the caller
            // to delete.
            if (webDir.exists() && !webDir.renameTo(backupDir)) {
                Log.e(TAG, "swap: web->web_bak 失败");
            } else {
                // On success the backup is deleted at once, so the rollback copy exists only
                // during the swap.
                if (stagingDir.renameTo(webDir)) {
                    if (backupDir.exists()) {
                        FileUtils.deleteDir(backupDir);
                    }
                    Log.d(TAG, "swap: web 已原子换新");
                    swapped = true;
                } else {
                    Log.e(TAG, "swap: web_staging->web 失败，回滚");
                    if (backupDir.exists()) {
                        // The result of the rollback rename is ignored, so if it also fails, no
                        // web directory is left.
                        backupDir.renameTo(webDir);
                    }
                }
            }
        }
        return swapped;
    }

    /**
     * A valid web directory has a "version" file and an index.html, either in vpk-web,
     * in a direct subdirectory or at its top level.
     */
    public static boolean isValidWebDir(File file) {
        if (file == null || !file.isDirectory()) {
            return false;
        }
        if (!new File(file, "version").exists()) {
            return false;
        }
        // The search order is vpk-web/index.html, then the first listed child that is either a
        // directory containing index.html or a top-level index.html; only whether one exists is
        // returned.
        File indexFile = new File(file, "vpk-web/index.html");
        if (!indexFile.exists()) {
            File found = null;
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File child : listFiles) {
                    if (child.isDirectory()) {
                        File childIndex = new File(child, "index.html");
                        if (childIndex.exists()) {
                            found = childIndex;
                            break;
                        }
                    } else if ("index.html".equals(child.getName())) {
                        found = child;
                        break;
                    }
                }
            }
            indexFile = found;
        }
        if (indexFile != null) {
            return true;
        }
        return false;
    }

    public static UpdateInfo parseVersionResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A missing status counts as 0; the exception thrown here is wrapped by the catch
            // below, so the caller gets a RuntimeException rather than null.
            if (json.optInt("status", 0) != 1) {
                Log.w(TAG, "版本检查请求失败，status: " + json.optInt("status", 0));
                throw new Exception("服务器返回状态异常: " + response);
            }
            JSONObject result = json.optJSONObject("result");
            if (result == null) {
                Log.d(TAG, "服务器返回成功，但没有新版本信息");
                // A null return means "no update", which is distinct from the exception thrown for
                // a bad status.
                return null;
            }
            int currentVersion = MainApplication.instance.manager.readVersion();
            int versionCode = result.optInt("versionCode", 0);
            // An equal version also counts as current; for example, with a current version of 12,
            // a versionCode of 12 returns null and 13 returns an UpdateInfo.
            if (versionCode <= currentVersion) {
                Log.d(TAG, "当前Web版本已是最新，无需更新");
                return null;
            }
            JSONArray linkArray = result.optJSONArray("links");
            String links;
            if (linkArray == null) {
                links = "";
            } else {
                // Download links are joined with ';'
                StringBuilder sb = new StringBuilder();
                // Entries are converted to strings in order; for example, ["u1","u2"] gives
                // "u1;u2", and an empty array gives "".
                for (int i = 0; i < linkArray.length(); i++) {
                    Object link = linkArray.opt(i);
                    if (link != null) {
                        if (sb.length() > 0) {
                            sb.append(";");
                        }
                        sb.append(link);
                    }
                }
                links = sb.toString();
            }
            // An empty md5 makes downloadFile skip its checksum check.
            String md5 = result.optString("md5", "");
            result.optString("message", "");
            return new UpdateInfo(links, versionCode, md5);
        } catch (Exception e) {
            Log.e(TAG, "解析版本响应失败", e);
            throw new RuntimeException("解析响应失败", e);
        }
    }

    /**
     * Downloads url to destPath and checks the MD5 when one is given.
     * Returns the file path, or null with the reason in errorOut[0].
     */
    public static String downloadFile(String url, String destPath, String expectedMd5, String[] errorOut) {
        Log.d(TAG, "开始下载: " + url);
        Request request = new Request.Builder().url(url).build();
        OkHttpClient okHttpClient = httpClient;
        // URLs whose host is an IP address use a client rebuilt from the shared one through
        // CertificateSetup.
        if (CertificateSetup.isIpUrl(url)) {
            okHttpClient = CertificateSetup.configure(okHttpClient.newBuilder()).build();
        }
        // try-with-resources closes the response on every return and exception path.
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                errorOut[0] = "NETWORK: code=" + response.code() + " url=" + url;
                Log.w(TAG, "下载失败，响应码: " + response.code());
                return null;
            }
            if (response.body() == null) {
                errorOut[0] = "NETWORK: empty body url=" + url;
                Log.w(TAG, "下载失败，响应体为空");
                return null;
            }
            File file = new File(destPath);
            // The file is written before it is checked, so a mismatching file stays at destPath;
            // applyUpdate deletes it in its finally block.
            FileUtils.copyFile(response.body().byteStream(), file);
            Log.d(TAG, "下载完成，验证MD5");
            String md5 = UtilsMd5.md5(file);
            // The check is skipped when expectedMd5 is null or empty; a null computed hash counts
            // as a mismatch, and case is ignored.
            if (expectedMd5 != null && !expectedMd5.isEmpty() && (md5 == null || !md5.equalsIgnoreCase(expectedMd5))) {
                errorOut[0] = "MD5: mismatch url=" + url + " expect=" + expectedMd5 + " real=" + md5;
                Log.w(TAG, "MD5验证失败: 期望=" + expectedMd5 + ", 实际=" + md5);
                return null;
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Every null return fills errorOut[0], so errorOut must have at least one element.
            errorOut[0] = "NETWORK: exception url=" + url + " msg=" + e.getMessage();
            Log.w(TAG, "下载异常: " + e.getMessage());
            return null;
        }
    }

    public static void applyUpdate(UpdateInfo updateInfo, Listener callback) {
        // An empty links string splits into one blank entry, which is skipped, so the code goes
        // straight to the failure report.
        String[] links = updateInfo.links.split(";");
        StringBuilder reasons = new StringBuilder();
        long currentTimeMillis = System.currentTimeMillis();
        for (String link : links) {
            if (!link.trim().isEmpty()) {
                Log.d(TAG, "尝试下载: " + link);
                String md5 = updateInfo.md5;
                // The temporary zip is named after the current millisecond and placed in the cache
                // directory.
                File tmpFile = new File(MainApplication.instance.getCacheDir(), System.currentTimeMillis() + ".tmp");
                File stagingDir = new File(MainApplication.instance.manager.webDir.getParentFile(), "web_staging");
                String failure;
                try {
                    String[] errorOut = new String[1];
                    String downloadedPath = downloadFile(link, tmpFile.getAbsolutePath(), md5, errorOut);
                    if (downloadedPath == null) {
                        String reason = errorOut[0];
                        if (reason == null) {
                            reason = link + " failed(network/md5)";
                        }
                        failure = "DOWNLOAD: " + reason;
                    } else {
                        // Staging is cleared and recreated before each extraction so files from an
                        // earlier attempt do not mix in.
                        FileUtils.deleteDir(stagingDir);
                        FileUtils.mkdirs(stagingDir);
                        File zipFile = new File(downloadedPath);
                        failure = null;
                        try {
                            new ZipFile(zipFile).extractAll(stagingDir.getAbsolutePath());
                        } catch (ZipException e) {
                            FileUtils.deleteDir(stagingDir);
                            failure = "OVERRIDE: unzip fail url=" + link + " msg=" + Log.getStackTraceString(e);
                        } catch (Exception e) {
                            FileUtils.deleteDir(stagingDir);
                            failure = "OVERRIDE: extract fail url=" + link + " msg=" + Log.getStackTraceString(e);
                        }
                        if (failure == null) {
                            // After extraction the staged tree must pass validation and then the
                            // swap, and either failure deletes staging.
                            if (!isValidWebDir(stagingDir)) {
                                FileUtils.deleteDir(stagingDir);
                                failure = "OVERRIDE: staged web invalid(missing index/version) url=" + link;
                            } else if (!swapWebDir()) {
                                FileUtils.deleteDir(stagingDir);
                                failure = "OVERRIDE: swap fail url=" + link;
                            }
                        }
                    }
                } catch (Exception e) {
                    // This catches unexpected exceptions from the staging and file steps, and any
                    // such exception counts as a download failure, so the next link is tried.
                    FileUtils.deleteDir(stagingDir);
                    failure = "DOWNLOAD: exception url=" + link + " msg=" + Log.getStackTraceString(e);
                } finally {
                    // The temporary zip is deleted on every path, including success.
                    FileUtils.deleteDir(tmpFile);
                }
                if (failure == null) {
                    Log.d("VpkApp", "Web 更新成功");
                    VpnFileLogger.getActivityInstance(MainApplication.instance).i("VpkApp", "Web 更新成功");
                    // Success is posted to the main handler, whereas failure calls onFailed on the
                    // current thread.
                    MainApplication.instance.mainHandler.post(new SuccessLogTask(9, callback));
                    return;
                }
                // A failure after a successful download stops trying the remaining links
                if (failure.startsWith("OVERRIDE:")) {
                    // substring(9) strips the 9-character "OVERRIDE:" prefix before the detail is
                    // reported.
                    String detail = StatManager.truncateForStat(failure.substring(9));
                    HttpUtils.reportError("WEB_UPDATE_OVERRIDE_ERR", detail);
                    Log.d("StatManager", "web升级包覆盖失败: " + detail);
                    reasons.append("override:").append(failure).append(" | ");
                    break;
                }
                reasons.append(failure).append(" | ");
            }
        }
        // The loop also ends here after an override break, so an override failure is reported
        // under both WEB_UPDATE_OVERRIDE_ERR and WEB_UPDATE_DOWNLOAD_ERR.
        String detail = StatManager.truncateForStat("costMs=" + (System.currentTimeMillis() - currentTimeMillis) + ", reasons=" + reasons.toString());
        HttpUtils.reportError("WEB_UPDATE_DOWNLOAD_ERR", detail);
        Log.d("StatManager", "web升级包下载失败: " + detail);
        callback.onFailed("所有下载链接都失败");
    }

    public static UpdateInfo fetchUpdate() {
        String url = AppContainer.instance.getHost() + "/api/v1/web/version/check";
        StringBuilder builder = new StringBuilder();
        int maxRetries = 3;
        // Attempts are separated by 500 ms sleeps; if all three get no response, two sleeps (about
        // 1 s) pass before lastCheckFailed is set.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            Log.d(TAG, "版本检查尝试 " + attempt + "/" + maxRetries + ": " + url);
            try {
                RequestHandler.Config config = new RequestHandler.Config();
                config.totalTimeoutSec = 10;
                // A null result is counted as a failed attempt, and a RuntimeException from
                // parseVersionResponse, such as a bad status, is caught below and the request is
                // retried.
                String getResult = RequestHandler.getInstance().get(url, null, config);
                if (getResult != null) {
                    UpdateInfo versionInfo = parseVersionResponse(getResult);
                    // Both branches clear the failure state, because a parsed response with no
                    // newer version is still a successful check.
                    if (versionInfo != null) {
                        lastCheckFailed = false;
                        lastFailDetail = "";
                    } else {
                        lastCheckFailed = false;
                        lastFailDetail = "";
                    }
                    return versionInfo;
                }
                builder.append("attempt=").append(attempt);
                builder.append(", err=").append("no response");
                builder.append("; ");
            } catch (Exception e) {
                builder.append("attempt=").append(attempt);
                builder.append(", err=").append(Log.getStackTraceString(e));
                builder.append("; \n");
            }
            if (attempt < maxRetries) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and retrying stops, and the code then falls
                    // through to record the failure.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        lastCheckFailed = true;
        lastFailDetail = builder.toString();
        Log.e(TAG, "版本检查失败，已重试3次");
        return null;
    }
}
