package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.renrarix.vpn.R;
import com.talreria.open.util.VpnFileLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Log upload: the given files and folders are zipped into one object of the log bucket, under a
 * key naming the report type, the day, the device and the user, and the outcome goes to one
 * callback. ossClient retries a failed request, ossClientNoRetry makes one attempt.
 */
public final class LogReportManager {
    private static final String TAG = "LogReportManager";

    /** The object store logs go to: res/values/hosts.xml's unless set first (tests set their own). */
    public static volatile String ossEndpoint;
    public static volatile String ossBucket = "app-logs";
    public static volatile String ossAccessKeyId;
    public static volatile String ossAccessKeySecret;

    private static LogReportManager instance;

    public final Context context;
    public final VpnFileLogger logger;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public OSS ossClient;
    public OSS ossClientNoRetry;
    private String clientEndpoint;

    public interface ReportCallback {
        void onSuccess(String ossKey, String eTag);

        void onFailure(String error);
    }

    private LogReportManager(Context context) {
        this.context = context.getApplicationContext();
        this.logger = VpnFileLogger.getActivityInstance(this.context);
        if (ossEndpoint == null) {
            ossEndpoint = this.context.getString(R.string.oss_endpoint);
            ossAccessKeyId = this.context.getString(R.string.oss_access_key_id);
            ossAccessKeySecret = this.context.getString(R.string.oss_access_key_secret);
        }
    }

    public static synchronized LogReportManager getInstance(Context context) {
        if (instance == null) {
            instance = new LogReportManager(context);
        }
        instance.initClients();
        return instance;
    }

    // The clients follow the object store setting: built when it is set or changes, gone when it is unset.
    private void initClients() {
        String endpoint = ossEndpoint;
        if (TextUtils.isEmpty(endpoint) || TextUtils.isEmpty(ossAccessKeyId)) {
            ossClient = null;
            ossClientNoRetry = null;
            clientEndpoint = null;
            return;
        }
        if (endpoint.equals(clientEndpoint)) {
            return;
        }
        OSSPlainTextAKSKCredentialProvider credentials = new OSSPlainTextAKSKCredentialProvider(ossAccessKeyId, ossAccessKeySecret);
        ossClient = new OSSClient(context, endpoint, credentials, configuration(2));
        ossClientNoRetry = new OSSClient(context, endpoint, credentials, configuration(0));
        clientEndpoint = endpoint;
    }

    private static ClientConfiguration configuration(int retries) {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15_000);
        conf.setSocketTimeout(60_000);
        conf.setMaxErrorRetry(retries);
        return conf;
    }

    public String buildOssKey(String type) {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        AppStorage storage = MainApplication.instance.manager;
        return "logs/" + type + "/" + day + "/" + storage.obtainDeviceId() + "_" + storage.getUid() + "_"
                + System.currentTimeMillis() + ".zip";
    }

    /** Writes out what the log channels hold in their buffers, so the files are complete. */
    public void prepareUpload() {
        VpnFileLogger.getVpnInstance(context).shutdown();
        VpnFileLogger.getProcessInstance(context).shutdown();
        VpnFileLogger.getShellInstance(context).shutdown();
        VpnFileLogger.getNetworkInstance(context).shutdown();
        VpnFileLogger.getActivityInstance(context).shutdown();
    }

    /**
     * Uploads paths (files, or folders taken whole) on the executor; files last changed before
     * sinceMillis are left out (0 takes all).
     */
    public void upload(List<String> paths, String type, long sinceMillis, ReportCallback callback) {
        if (paths == null || paths.isEmpty()) {
            String msg = "文件路径列表为空";
            logger.e(TAG, msg);
            callback.onFailure(msg);
        } else if (ossClient == null) {
            String msg = "OSS客户端未初始化，请检查配置信息";
            logger.e(TAG, msg);
            callback.onFailure(msg);
        } else {
            String ossKey = buildOssKey(type);
            logger.i(TAG, "开始上报日志，文件数量: " + paths.size() + ", OSS Key: " + ossKey);
            executor.execute(new LogUploadTask(this, paths, ossKey, sinceMillis, callback, 0));
        }
    }
}
