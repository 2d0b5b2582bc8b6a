/*
 * Sends HTTP requests through OkHttp and returns a String to the caller: either the response body,
 * optionally DES-decrypted from hex, or a JSON error object with status -1. The four verb methods
 * all go through request(). That method rewrites the host and takes a lease through AppContainer,
 * and refuses to send while HandshakeGate blocks the URL. It then turns the JSON params into a
 * body or a query string and loops over attempts, building a new OkHttpClient whenever the host
 * changes. Each response goes through SecurityClock and the X-Sec-Code check before the 2xx and
 * retry decision, and one lazily created instance holds the default Config used when callers pass
 * null.
 */
package com.talreria.open.http;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.talreria.open.util.GsonUtils;
import com.talreria.open.util.VpnFileLogger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import unnamed.MainApplication;
import unnamed.AppContainer;
import unnamed.CertificateSetup;
import unnamed.HandshakeGate;
import unnamed.ResponseInterceptor;
import unnamed.SecurityClock;
import unnamed.SecurityFailureHandler;

/**
 * HTTP请求封装类
 * 使用OkHttp实现HTTP请求，支持JSON POST请求、DES解密等功能
 * 单例模式实现
 */
// HTTP网络请求辅助类
public class RequestHandler {

    /**
     * Serves both as the Logcat tag and as the tag of the network file log written by netLog.
     */
    private static final String TAG = "RequestHandler";

    // 单例实例
    private static volatile RequestHandler instance;

    // JSON媒体类型
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    // DNS 解析工作线程池（复用线程，避免每次请求新建）
    private static final ExecutorService DNS_EXECUTOR = Executors.newFixedThreadPool(16);

    /**
     * HTTP请求配置类
     */
    public static class Config {
        // 连接超时时间（秒）
        @SerializedName("connect_timeout_sec") public int connectTimeoutSec = 5;
        // 写入超时时间（秒）
        @SerializedName("write_timeout_sec") public int writeTimeoutSec = 10;
        // 读取超时时间（秒）
        @SerializedName("read_timeout_sec") public int readTimeoutSec = 10;
        // 调用超时（秒），限制整个请求周期的总时长
        @SerializedName("total_timeout_sec") public int totalTimeoutSec = 15;
        // 是否自动解密响应
        @SerializedName("auto_decrypt") public boolean autoDecrypt = true;
        // DES解密密钥（实际使用时需要替换）
        @SerializedName("decrypt_key") public String decryptKey = "DES_KEY_PLACEHOLDER";
        // 自定义请求头
        @SerializedName("headers") public Map<String, String> headers = new HashMap<>();
        // 网络异常时的重试次数
        @SerializedName("retry_times") public int retryTimes = 0;
        // 重试间隔 毫秒
        @SerializedName("retry_interval") public int retryInterval = 0;

        /**
         * With these defaults the Content-Type is JSON, so buildBody sends POST and PUT bodies as
         * application/json unless a caller replaces this entry with a form-urlencoded type. Gson
         * maps the fields through their snake_case names, so a Config can be read from JSON.
         * request() clamps negative retry values to 0, and OkHttp treats a timeout of 0 seconds as
         * no timeout.
         */
        public Config() {
            // 设置默认请求头
            headers.put("Content-Type", "application/json");
            headers.put("User-Agent", "Mozilla/5.0 (Android) OkHttp RequestHandler");
        }
    }

    // 当前使用的配置
    private Config defaultConfig;

    /**
     * 私有构造函数，防止外部实例化
     */
    private RequestHandler() {
        // Every call that passes a null config shares this one Config, so changing its headers map
        // changes all such requests.
        defaultConfig = new Config();
    }

    /** 网络日志写入文件 */
    private static void netLog(String msg) {
        // Any failure while writing the file log is swallowed, so logging can never abort a
        // request.
        try { VpnFileLogger.getNetworkInstance(MainApplication.instance).i(TAG, "[REQ] " + msg); } catch (Throwable ignored) {}
    }

    private boolean sleepForRetry(int intervalMs) {
        // A zero or negative interval skips the sleep and reports success, so retries then run
        // back to back.
        if (intervalMs <= 0) return true;
        // On interrupt the flag is restored and false is returned; request() then stops retrying
        // and returns an error instead of sleeping through the interrupt.
        try { Thread.sleep(intervalMs); return true; }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    /** 单独的拦截器日志类 */
    public static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // Logs the URL, method, headers, body and query before proceeding down the chain, then
            // logs status, elapsed time, headers and body; the private constructor means only code
            // inside RequestHandler can create it.
            Request originalRequest = chain.request();

            // 记录请求开始时间
            long startTime = System.currentTimeMillis();
            Log.d(TAG, "┌────── Request ──────");
            Log.d(TAG, "│ URL: " + originalRequest.url());
            Log.d(TAG, "│ Method: " + originalRequest.method());

            // 记录请求头
            if (!originalRequest.headers().names().isEmpty()) {
                Log.d(TAG, "│ Headers:");
                for (String name : originalRequest.headers().names()) {
                    Log.d(TAG, "│   " + name + ": " + originalRequest.headers().get(name));
                }
            }

            // 记录请求体
            if (originalRequest.body() != null) {
                Log.d(TAG, "│ Request Body:");
                try {
                    okio.Buffer buffer = new okio.Buffer();
                    // Writes the body into an in-memory buffer so it can be read as UTF-8 text; if
                    // this fails only a note is logged and the request still proceeds.
                    originalRequest.body().writeTo(buffer);
                    String requestBody = buffer.readUtf8();
                    if (!requestBody.isEmpty()) {
                        Log.d(TAG, "│   " + requestBody);
                    } else {
                        Log.d(TAG, "│   (empty body)");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "│   (failed to read body: " + e.getMessage() + ")");
                }
            }

            // 记录查询参数
            HttpUrl url = originalRequest.url();
            // Prints decoded names and values one pair per line, so a repeated name appears once
            // per value, in order.
            if (url.querySize() > 0) {
                Log.d(TAG, "│ Query Parameters:");
                for (int i = 0; i < url.querySize(); i++) {
                    Log.d(TAG, "│   " + url.queryParameterName(i) + "=" + url.queryParameterValue(i));
                }
            }
            Log.d(TAG, "\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");

            // 执行请求
            Response response = chain.proceed(originalRequest);

            // 记录响应结束时间
            long endTime = System.currentTimeMillis();
            Log.d(TAG, "┌────── Response ──────");
            Log.d(TAG, "│ URL: " + response.request().url());
            Log.d(TAG, "│ Code: " + response.code());
            Log.d(TAG, "│ Message: " + response.message());
            // Covers the time from before chain.proceed until it returns, so it does not include
            // reading the body below.
            Log.d(TAG, "│ Time: " + (endTime - startTime) + "ms");

            // 记录响应头
            if (!response.headers().names().isEmpty()) {
                Log.d(TAG, "│ Response Headers:");
                for (String name : response.headers().names()) {
                    Log.d(TAG, "│   " + name + ": " + response.headers().get(name));
                }
            }

            // 记录响应体
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                try {
                    // string() consumes the one-shot body stream, so a new body built from the
                    // same text replaces it before the response goes back up the chain; without
                    // that the caller would get a body that is already consumed.
                    String responseBodyStr = responseBody.string();
                    Log.d(TAG, "│ Response Body:");
                    // Only the log line is cut at 1000 characters; the rebuilt body keeps the full
                    // text, e.g. a 2500-character body logs 1000 characters plus the marker but
                    // still returns all 2500.
                    if (responseBodyStr.length() > 1000) {
                        Log.d(TAG, "│   " + responseBodyStr.substring(0, 1000) + "... (truncated)");
                    } else {
                        Log.d(TAG, "│   " + responseBodyStr);
                    }

                    // 响应体只能读一次，需要重新构建
                    ResponseBody newResponseBody = ResponseBody.create(
                            responseBodyStr,
                            responseBody.contentType()
                    );
                    response = response.newBuilder().body(newResponseBody).build();
                } catch (Exception e) {
                    // When reading fails the original response is returned unchanged.
                    Log.d(TAG, "│   (failed to read response body: " + e.getMessage() + ")");
                }
            }
            Log.d(TAG, "\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");

            return response;
        }

        private LoggingInterceptor() {}
    }

    /**
     * 获取单例实例
     */
    public static RequestHandler getInstance() {
        // Double-checked locking: the unsynchronized check avoids taking the lock once the
        // instance exists, and the second check inside the lock stops two threads that both saw
        // null from each creating one; the volatile field makes the published instance visible
        // fully constructed.
        if (instance == null) {
            synchronized (RequestHandler.class) {
                if (instance == null) {
                    instance = new RequestHandler();
                }
            }
        }
        return instance;
    }

    /**
     * 使用默认POST方式发起请求
     *
     * @param url    请求地址
     * @param params 请求参数（JSON字符串）
     * @return 请求结果或错误信息
     */
    public String post(String url, String params, Config config) {
        // A null config falls back to the shared default inside request().
        return request(url, params, "POST", config);
    }

    /**
     * 使用PUT方式发起请求
     *
     * @param url    请求地址
     * @param params 请求参数（JSON字符串）
     * @return 请求结果或错误信息
     */
    public String put(String url, String params, Config config) {
        return request(url, params, "PUT", config);
    }

    /**
     * 使用GET请求发送数据
     *
     * @param url    请求地址
     * @param params 请求参数（JSON字符串）
     * @return 请求结果或错误信息
     */
    public String get(String url, String params, Config config) {
        // GET carries no body, so request() turns params into a query string.
        return request(url, params, "GET", config);
    }

    /**
     * 使用DELETE方式发起请求
     *
     * @param url    请求地址
     * @param params 请求参数（JSON字符串）
     * @return 请求结果或错误信息
     */
    public String delete(String url, String params, Config config) {
        // DELETE also sends no body; as for GET, params become query parameters.
        return request(url, params, "DELETE", config);
    }

    /**
     * 统一的请求处理方法
     *
     * @param url           请求地址
     * @param params        请求参数
     * @param requestMethod 请求方法（HTTP method）
     * @return 请求结果或错误信息
     */
    public String request(String url, final String params, String requestMethod, Config config) {
        // Taken once, so the duration in every result counts from before the first attempt,
        // including earlier attempts and retry sleeps.
        long startTime = System.currentTimeMillis();

        if (config == null) {
            config = this.defaultConfig;
        }
        // A null method is treated as GET, which also means params go to the query string.
        if (requestMethod == null) {
            requestMethod = "GET";
        }

        // host 改写
        AppContainer container = AppContainer.instance;
        // Host resolution runs before the lease and the handshake check, so both work on the
        // rewritten URL rather than the caller's.
        String rewrittenUrl = container.resolveUrl(url);
        if (!rewrittenUrl.equals(url)) {
            netLog("api host 改写(web缓存已过期): " + url + " → " + rewrittenUrl);
        }
        final String finalUrl = rewrittenUrl;

        // The lease key belongs to the URL it was acquired for. It is released when a response
        // arrives, or with the exception after a final I/O failure without a response, and it is
        // re-acquired in the loop when the host changes.
        String leaseKey = container.acquireLease(finalUrl);
        // From here url names the rewritten address, and the caller's original string is no longer
        // used.
        url = finalUrl;

        // 安全握手未完成时拒绝发送
        if (HandshakeGate.isBlocked(url)) {
            // Returns without any network call: type SECURITY_HANDSHAKE_REQUIRED, code NO_KID, and
            // no http_status.
            netLog(url + " 拒发:安全握手未完成(等待 gate 超时/失败)");
            return buildErrorResult("SECURITY_HANDSHAKE_REQUIRED", "NO_KID",
                    "安全校验未完成", url, requestMethod, params, config,
                    null, System.currentTimeMillis() - startTime, null);
        }

        // Parsed to validate the URL and to take its path for log labels; a string OkHttp cannot
        // parse, such as one without an http or https scheme, ends here with INVALID_URL.
        HttpUrl parsedUrl = HttpUrl.parse(url);
        if (parsedUrl == null) {
            return buildErrorResult("REQUEST_SETUP_ERROR", "INVALID_URL",
                    "无效的URL", url, requestMethod, params, config,
                    null, System.currentTimeMillis() - startTime, null);
        }

        // Read once before the loop; buildRequest adds every entry as a query parameter on each
        // attempt, after any params appended below.
        Map<String, String> accumulatedQueryParams = WebParams.get();
        // buildBody returns null for every method except POST and PUT, and that null is the signal
        // checked next.
        RequestBody requestBody = buildBody(requestMethod, params, config);
        if (requestBody == null) {
            // GET/DELETE 无请求体：参数转成查询串拼到 URL 上
            String query = convertToFormData(params);
            if (!query.isEmpty()) url = url + (url.contains("?") ? "&" : "?") + query;
        }
        // A new client is built for every request, and again whenever the host changes between
        // attempts.
        OkHttpClient requestClient = buildClient(config, url);

        // Taken from the URL parsed before any query was appended, so log labels show only the
        // path.
        String pathLabel = parsedUrl.encodedPath();

        // 重试参数规整（负数回退为 0）
        int maxRetry = Math.max(0, config.retryTimes);
        int retryInterval = Math.max(0, config.retryInterval);
        // Example: retryTimes 2 gives 3 attempts, while retryTimes -1 is clamped to 0 and gives a
        // single attempt.
        int totalAttempts = maxRetry + 1;  // 总尝试次数（含首次）
        // X-Sec-Code=1006 重试标志：每次请求最多额外重试一次，防止无限循环
        boolean anchorRetryDone = false;
        // anchorRetryDone limits the timestamp resync retry to one per request, and
        // pendingResyncRetry carries the X-Ts-Resync header into the next attempt only.
        boolean pendingResyncRetry = false;  // 下次循环要带 X-Ts-Resync 重签重发

        // totalAttempts can grow by one inside the loop when a 1006 resync is granted, so the
        // bound is re-read on each pass.
        for (int attempt = 1; attempt <= totalAttempts; attempt++) {
            // 每次重试前重新解析 host；host 变化时重建 client 并重新获取 lease
            if (attempt > 1) {
                AppContainer retryContainer = AppContainer.instance;
                // Re-resolution works on the current url, which already carries any query string
                // appended for GET or DELETE.
                String attemptUrl = retryContainer.resolveUrl(url);
                if (!attemptUrl.equals(url)) {
                    netLog(pathLabel + " 第" + attempt + "次重试前 host 已切换，改写: " + url + " → " + attemptUrl);
                    url = attemptUrl;
                    requestClient = buildClient(config, url);
                    // host 变更后重新获取 lease
                    leaseKey = retryContainer.acquireLease(url);
                }
            }

            // Rebuilt on each attempt so that a changed host and the resync header take effect;
            // the same RequestBody object is reused.
            Request request = buildRequest(url, accumulatedQueryParams, requestMethod, requestBody, config);

            // 上次收到 X-Sec-Code=1006 时，本次带 X-Ts-Resync: 1 重发
            if (pendingResyncRetry) {
                request = request.newBuilder().header("X-Ts-Resync", "1").build();
                // Cleared so that a later retry, for example after a 503, goes out without the
                // header.
                pendingResyncRetry = false;
            }

            long attemptStartTime = System.currentTimeMillis();
            Response response = null;
            try {
                // Exceptions from execute, or from reading the body below, go to the Throwable
                // handler; response stays null only when execute itself threw.
                response = requestClient.newCall(request).execute();
                int httpCode = response.code();

                // 收到响应即释放 lease
                if (leaseKey != null) {
                    // Released for any HTTP status, including ones that will be retried.
                    AppContainer.instance.releaseLease(leaseKey, null);
                }

                // The whole body is read before the status checks so it can still be returned or
                // decrypted after the response is closed.
                String body = response.body() != null ? response.body().string() : "";

                long endTime = System.currentTimeMillis();
                // Measured from the request start rather than from this attempt.
                long costMs = (endTime - startTime);
                // 根据 X-Server-Time 响应头校时
                SecurityClock.syncServerTime(response.header("X-Server-Time"));

                // X-Sec-Code 1006~1011 表示安全校验失败；1006 且带 X-Server-Time 时重试一次
                int secCode = 0;
                // A missing or non-numeric header leaves secCode at 0, which skips the security
                // branch.
                String secCodeStr = response.header("X-Sec-Code");
                if (secCodeStr != null) {
                    try { secCode = Integer.parseInt(secCodeStr.trim()); } catch (Throwable ignored) {}
                }
                // This check runs before the status code check, so a code from 1006 to 1011 takes
                // precedence even over a 2xx response.
                if (secCode >= 1006 && secCode <= 1011) {
                    // Only the first 1006 that also carries X-Server-Time is retried;
                    // totalAttempts grows by one and the loop continues at once without sleeping.
                    // Example: retryTimes 0 gives one attempt, a 1006 with the header makes it
                    // two, and a second 1006 then takes the failure path.
                    if (secCode == 1006 && !anchorRetryDone && response.header("X-Server-Time") != null) {
                        anchorRetryDone = true;
                        totalAttempts++;             // 额外多跑一轮：单次重试
                        pendingResyncRetry = true;   // 下一次请求带 X-Ts-Resync:1
                        netLog(pathLabel + " X-Sec-Code=1006(ts 过期),已重锚,重签重试一次(全方法,带 X-Ts-Resync)");
                        response.close();
                        continue;   // 进入下一次尝试
                    }
                    // 交安全处置器处理
                    netLog(pathLabel + " enforce 验签失败 X-Sec-Code=" + secCode + ",交安全处置器统一弹窗");
                    // Called for every code in the range that is not retried, before the error
                    // result is built.
                    SecurityFailureHandler.onVerifyFailure(secCode);
                    // The code is SEC_ followed by the number, e.g. SEC_1008, and the HTTP status
                    // is included.
                    String errorResult = buildErrorResult("SECURITY_VERIFY_FAILED", "SEC_" + secCode,
                            "安全校验失败", url, requestMethod, params, config,
                            httpCode, costMs, null);
                    response.close();
                    return errorResult;
                }

                // Only 2xx counts as success; any 1xx or 3xx status that reaches here is not
                // retryable and returns HTTP_ERROR.
                if (httpCode >= 200 && httpCode < 300) {
                    // 2xx 成功，直接终止重试
                    netLog(pathLabel + " 第" + attempt + "/" + totalAttempts
                            + "次 OK 单次=" + (System.currentTimeMillis() - attemptStartTime) + "ms 总=" + costMs + "ms");
                    String result = body;
                    // 如果启用了自动解密，则处理响应
                    if (config.autoDecrypt) {
                        // With autoDecrypt on, a 2xx body must be hex-encoded DES ciphertext;
                        // otherwise a DECRYPT_ERROR JSON is returned in place of the body.
                        result = processResponseData(body, config, url, requestMethod, params);
                    }
                    response.close();
                    return result;
                } else {
                    // 非 2xx：5xx/408/429 可重试
                    boolean retryable = (httpCode >= 500 && httpCode < 600)
                            || httpCode == 408
                            || httpCode == 429;
                    netLog(pathLabel + " 第" + attempt + "/" + totalAttempts
                            + "次 HTTP " + httpCode + " 单次=" + (System.currentTimeMillis() - attemptStartTime) + "ms"
                            + (retryable && attempt < totalAttempts ? " 将重试(隔" + retryInterval + "ms)" : ""));
                    // Example: with retryTimes 2, a 503 on attempts 1 and 2 and then a 200 means
                    // two sleeps and the 200 body is returned; a 404 returns at once.
                    if (retryable && attempt < totalAttempts) {
                        // Counts retries as totalAttempts - 1, so 1/2 means the first of three
                        // attempts failed.
                        Log.w(TAG, "HTTP " + httpCode + " 可重试，第 " + attempt + "/" + (totalAttempts - 1) + " 次失败，准备重试");
                        // If the wait is interrupted, the current HTTP error is returned instead
                        // of retrying.
                        if (!sleepForRetry(retryInterval)) {
                            // 被中断，返回错误
                            String errorCode = mapHttpStatusToCode(httpCode);
                            String errorMsg = httpStatusMessage(httpCode);
                            Map<String, Object> errExtra = new HashMap<>();
                            // Merged at the top level of the error JSON by buildErrorResult.
                            errExtra.put("attempts", attempt);
                            String errorResult = buildErrorResult("HTTP_ERROR", errorCode,
                                    errorMsg, url, requestMethod, params, config,
                                    httpCode, costMs, errExtra);
                            response.close();
                            return errorResult;
                        }
                        response.close();
                        continue; // 进入下一次尝试
                    } else {
                        // 不可重试的HTTP错误，或最后一次尝试
                        String errorCode = mapHttpStatusToCode(httpCode);
                        String errorMsg = httpStatusMessage(httpCode);
                        Map<String, Object> errExtra = new HashMap<>();
                        errExtra.put("attempts", attempt);
                        String errorResult = buildErrorResult("HTTP_ERROR", errorCode,
                                errorMsg, url, requestMethod, params, config,
                                httpCode, costMs, errExtra);
                        response.close();
                        return errorResult;
                    }
                }
            } catch (Throwable e) {
                long endTime = System.currentTimeMillis();
                long costMs = (endTime - startTime);

                String errorCode;
                String errorType;
                // SocketTimeoutException is a subclass of InterruptedIOException, and OkHttp
                // reports an expired call timeout as InterruptedIOException, so both become
                // NETWORK_TIMEOUT.
                if (e instanceof SocketTimeoutException || e instanceof java.io.InterruptedIOException) {
                    errorType = "NO_RESPONSE"; // 无响应
                    errorCode = "NETWORK_TIMEOUT";
                } else if (e instanceof ConnectException) {
                    errorType = "NO_RESPONSE"; // 无响应
                    errorCode = "NETWORK_ERROR";
                    // Example: a message containing "Connection refused" maps to
                    // CONNECTION_REFUSED; other connect failures stay NETWORK_ERROR.
                    if (e.getMessage() != null && e.getMessage().toLowerCase().contains("refused")) {
                        errorCode = "CONNECTION_REFUSED";
                    }
                } else if (e instanceof java.net.UnknownHostException || e instanceof java.net.SocketException) {
                    // ConnectException is itself a SocketException, so it has to be tested first
                    // to keep its own codes.
                    errorType = "NO_RESPONSE"; // 无响应
                    errorCode = "NETWORK_ERROR";
                } else if (e instanceof IllegalArgumentException) {
                    errorType = "REQUEST_SETUP_ERROR";
                    errorCode = "INVALID_CONFIG";
                } else {
                    // Every other throwable, including I/O failures such as TLS errors and
                    // failures while reading the body, counts as a setup error and is not retried.
                    errorType = "REQUEST_SETUP_ERROR";
                    errorCode = "UNKNOWN_ERROR";
                }

                // Only NO_RESPONSE errors are retried.
                boolean noResponse = "NO_RESPONSE".equals(errorType);
                netLog(pathLabel + " 第" + attempt + "/" + totalAttempts + "次 异常 " + errorCode
                        + "(" + e.getClass().getSimpleName() + ":" + e.getMessage() + ")"
                        + " 单次=" + (System.currentTimeMillis() - attemptStartTime) + "ms"
                        + (noResponse && attempt < totalAttempts ? " 将重试(隔" + retryInterval + "ms)" : ""));
                // 不再重试且连接/传输失败（含 TLS 等 IO 异常）时，带异常释放 lease
                if (!noResponse || attempt >= totalAttempts) {
                    // Releases the lease with the exception only when no further attempt follows,
                    // no response was received and the failure is an IOException; when a retry
                    // follows, the lease is kept for the next attempt.
                    if (leaseKey != null && response == null && e instanceof IOException) {
                        AppContainer.instance.releaseLease(leaseKey, e);
                    }
                }

                if (noResponse && attempt < totalAttempts) {
                    Log.w(TAG, errorCode + " 可重试，第 " + attempt + "/" + (totalAttempts - 1) + " 次失败：" + e.getMessage());
                    // An interrupted sleep ends the loop with the current error, and attempts
                    // records how many attempts ran.
                    if (!sleepForRetry(retryInterval)) {
                        // 被中断，返回错误
                        Map<String, Object> errExtra = new HashMap<>();
                        errExtra.put("details", e.getClass().getName());
                        errExtra.put("attempts", attempt);
                        String errorResult = buildErrorResult(errorType, errorCode,
                                e.getMessage() != null ? e.getMessage() : "请求失败", url, requestMethod, params, config,
                                response != null ? response.code() : null, costMs, errExtra);
                        if (response != null) response.close();
                        return errorResult;
                    }
                    if (response != null) response.close();
                    continue; // 进入下一次尝试
                }

                // Reached on the final attempt or on a failure that is not retried; details holds
                // the exception class name.
                Map<String, Object> errExtra = new HashMap<>();
                errExtra.put("details", e.getClass().getName());
                errExtra.put("attempts", attempt);
                String errorResult = buildErrorResult(errorType, errorCode,
                        e.getMessage() != null ? e.getMessage() : "请求失败", url, requestMethod, params, config,
                        response != null ? response.code() : null, costMs, errExtra);
                if (response != null) response.close();
                return errorResult;
            }
        }

        // 理论上不会到达这里，但以防万一
        return buildErrorResult("REQUEST_SETUP_ERROR", "UNKNOWN_ERROR",
                "重试循环异常退出", url, requestMethod, params, config,
                null, System.currentTimeMillis() - startTime, null);
    }

    /**
     * 构建统一错误返回
     *
     * @param errorType     错误类型
     * @param errorCode     错误码
     * @param errorMessage  错误消息
     * @param url           请求URL
     * @param requestMethod 请求方法
     * @param params        请求参数
     * @param config        请求配置
     * @param httpStatus    HTTP状态码
     * @param durationMs    请求耗时（毫秒）
     * @param additionalInfo 附加信息
     * @return 统一错误结果的JSON字符串
     */
    private String buildErrorResult(String errorType, String errorCode, String errorMessage,
            String url, String requestMethod, String params, Config config,
            Integer httpStatus, Long durationMs, Map<String, Object> additionalInfo) {
        // Example shape: {"status":-1,"error":"Not
        // Found","code":"HTTP_CLIENT_ERROR","type":"HTTP_ERROR","http_status":404,"duration":120,"timestamp":...,"request":{"url","method","params","config"},"attempts":1}.
        try {
            Map<String, Object> errorResult = new HashMap<>(); // 错误结果
            errorResult.put("status", -1); // 失败状态
            errorResult.put("error", errorMessage); // 错误信息
            // A null code is reported as UNKNOWN_ERROR.
            errorResult.put("code", errorCode != null ? errorCode : "UNKNOWN_ERROR"); // 错误码
            errorResult.put("timestamp", System.currentTimeMillis());
            if (durationMs != null) {
                errorResult.put("duration", durationMs);
            }
            errorResult.put("type", errorType);

            // HTTP状态码（如果有响应）
            if (httpStatus != null) {
                errorResult.put("http_status", httpStatus);
            }

            // 请求信息
            Map<String, Object> requestInfo = new HashMap<>();
            requestInfo.put("url", url);
            // Upper-cased, and a null method is shown as GET, matching the fallback in request().
            requestInfo.put("method", (requestMethod != null ? requestMethod.toUpperCase() : "GET"));
            // Stored as parsed JSON when possible, so the params nest in the error JSON instead of
            // appearing as an escaped string.
            requestInfo.put("params", normalizeParams(params));

            // 配置信息（部分敏感信息需要脱敏）
            Map<String, Object> configInfo = new HashMap<>();
            if (config != null) {
                configInfo.put("connect_timeout_sec", config.connectTimeoutSec);
                configInfo.put("write_timeout_sec", config.writeTimeoutSec);
                configInfo.put("read_timeout_sec", config.readTimeoutSec);
                configInfo.put("total_timeout_sec", config.totalTimeoutSec);
                configInfo.put("auto_decrypt", config.autoDecrypt);
                configInfo.put("headers", config.headers);
                // The decrypt key itself is never copied into the result, while the headers are
                // copied as they are.
                configInfo.put("decrypt_key", "***"); // 脱敏
                configInfo.put("retry_times", config.retryTimes);
                configInfo.put("retry_interval", config.retryInterval);
            }
            requestInfo.put("config", configInfo);

            errorResult.put("request", requestInfo);

            // 合并附加信息
            if (additionalInfo != null) {
                // Merged last, so extra keys such as attempts, details or original_data sit at the
                // top level and would replace a base key of the same name.
                errorResult.putAll(additionalInfo);
            }

            return GsonUtils.getInstance().toJson(errorResult);
        } catch (Exception jsonError) {
            // Used when serialization throws; it carries only status, the exception message, code
            // SERIALIZE_ERROR and a timestamp.
            Map<String, Object> fallbackResult = new HashMap<>(); // 备用
            fallbackResult.put("status", -1);
            fallbackResult.put("error", jsonError.getMessage());
            fallbackResult.put("code", "SERIALIZE_ERROR");
            fallbackResult.put("timestamp", System.currentTimeMillis());
            return GsonUtils.getInstance().toJson(fallbackResult);
        }
    }

    /**
     * Normalize params for error reporting by converting JSON strings to native JSON objects.
     *
     * @param params raw params
     * @return Object (Map/List/String/null)
     */
    private Object normalizeParams(String params) {
        // Null stays null; text starting with { becomes a Map, text starting with [ becomes a
        // generic Gson value, and anything else, or invalid JSON, stays as the original untrimmed
        // string.
        if (params == null) {
            return null;
        }
        String trimmed = params.trim();
        Object parsed = params;
        try {
            if (trimmed.startsWith("{")) {
                Type type = new TypeToken<Map<String, Object>>() {}.getType();
                parsed = GsonUtils.getInstance().fromJson(trimmed, type);
            } else if (trimmed.startsWith("[")) {
                Type type = new TypeToken<Object>() {}.getType();
                parsed = GsonUtils.getInstance().fromJson(trimmed, type);
            }
        } catch (Exception e) {
            // Keep original string if it isn't valid JSON.
        }
        return parsed;
    }

    /**
     * 构建请求，复用逻辑
     *
     * @param url           请求地址
     * @param queryParams   追加的查询参数
     * @param requestMethod 请求方法
     * @param requestBody   请求体
     * @param config        请求配置
     * @return 构建的Request对象
     */
    private Request buildRequest(String url, Map<String, String> queryParams, String requestMethod, RequestBody requestBody, Config config) {
        // 构建带查询参数的URL
        HttpUrl parsedUrl = HttpUrl.parse(url);
        // If the string does not parse, parse returns null and this line throws
        // NullPointerException, which request() reports as REQUEST_SETUP_ERROR with UNKNOWN_ERROR.
        HttpUrl.Builder urlBuilder = parsedUrl.newBuilder();
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            // addQueryParameter encodes and appends each pair and keeps any existing parameter
            // with the same name, so a key already in the URL ends up with two values.
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        HttpUrl urlParsed = urlBuilder.build();

        // 构建请求
        Request.Builder builder = new Request.Builder().url(urlParsed);

        // 添加自定义请求头
        for (Map.Entry<String, String> entry : config.headers.entrySet()) {
            // Every config header is added to every attempt.
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        // 根据请求方法设置请求体
        String method = requestMethod.toUpperCase();
        // Upper-casing lets the method match regardless of case; an unknown verb falls through to
        // GET.
        switch (method) {
            case "POST":
                // OkHttp requires a body for POST and PUT, so an empty body with no media type is
                // used when none was built.
                builder.post(requestBody != null ? requestBody : RequestBody.create("", null));
                break;
            case "PUT":
                builder.put(requestBody != null ? requestBody : RequestBody.create("", null));
                break;
            case "DELETE":
                // delete() with no argument sends DELETE without a body.
                builder.delete();
                break;
            case "GET":
            default:
                builder.get();
                break;
        }
        return builder.build();
    }

    /**
     * 构建请求体，支持JSON和表单格式转换
     *
     * @param requestMethod 请求方法
     * @param params        请求参数
     * @param config        请求配置
     * @return 构建的RequestBody对象
     */
    private RequestBody buildBody(String requestMethod, String params, Config config) {
        // 根据Content-Type和请求方法构建请求体
        boolean hasBody = requestMethod.equalsIgnoreCase("POST") || requestMethod.equalsIgnoreCase("PUT");
        // Only POST and PUT get a body, with the method name compared ignoring case.
        RequestBody requestBody = null;

        if (hasBody) {
            // The lookup matches only these two exact spellings, so a header stored as
            // CONTENT-TYPE would be missed and JSON would be used.
            String contentType = config.headers.get("Content-Type");
            if (contentType == null) {
                contentType = config.headers.get("content-type");
            }

            // 检查是否为application/x-www-form-urlencoded格式
            if (contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
                // 尝试将JSON转换为form格式
                String formData = convertToFormData(params);
                // Params that are not a JSON object pass through convertToFormData as the raw
                // string.
                requestBody = createFormEncodedBody(formData);
            } else {
                // 默认使用JSON格式 (application/json)
                requestBody = RequestBody.create(params != null ? params : "", JSON);
            }
        }

        return requestBody;
    }

    /**
     * 将JSON字符串转换为表单格式
     *
     * @param jsonString JSON字符串，例如: {"username":"demo@mail.example","password":"demo-pass"}
     * @return 表单格式字符串（键和值经 URL 编码），例如: "username=demo%40mail.example&password=demo-pass"
     */
    @SuppressWarnings("unchecked")
    private String convertToFormData(String jsonString) {
        // Null, empty or whitespace-only input gives an empty string, which request() treats as no
        // query.
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return "";
        }

        // 简单判断是否为JSON格式
        if (!jsonString.trim().startsWith("{")) {
            // 如果不是JSON格式，直接返回原始字符串
            return jsonString;
        }

        try {
            Type type = new TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> jsonMap = GsonUtils.getInstance().fromJson(jsonString, type);

            StringBuilder formData = new StringBuilder();
            for (Map.Entry<String, Object> entry : jsonMap.entrySet()) {
                // An & goes before every pair except the first.
                if (formData.length() > 0) {
                    formData.append("&");
                }

                // 添加参数名
                formData.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                formData.append("=");

                // 添加参数值，处理不同的数据类型
                Object value = entry.getValue();
                if (value instanceof Number) {
                    Number num = (Number) value;
                    // 避免Integer被当成Double
                    if (value instanceof Integer || value instanceof Long) {
                        // Integer and Long values are written as whole numbers.
                        formData.append(num.longValue());
                    } else if (value instanceof Double) { // Double类型处理
                        double doubleValue = num.doubleValue();
                        // A Double with no fractional part is written without .0, e.g. 3.0 gives 3
                        // while 2.5 stays 2.5.
                        if (doubleValue == Math.floor(doubleValue) && !Double.isInfinite(doubleValue)) {
                            formData.append((long) doubleValue);
                        } else {
                            formData.append(doubleValue);
                        }
                    } else {
                        // Other Number types use toString; numbers are written without URL
                        // encoding.
                        formData.append(value.toString());
                    }
                } else {
                    // Non-numeric values are URL-encoded from toString, so a nested object or list
                    // is sent as its Java string form, and null gives an empty value such as k=.
                    formData.append(value != null ? URLEncoder.encode(value.toString(), "UTF-8") : "");
                }
            }
            return formData.toString();

        } catch (Exception e) {
            // 转换失败返回原始字符串
            Log.w(TAG, "JSON转表单格式失败，使用原始字符串: " + e.getMessage());
            // A parse failure falls back to the raw input, the same as input that is not a JSON
            // object.
            return jsonString;
        }
    }

    /**
     * 创建表单编码的请求体
     *
     * @param formData 表单数据字符串
     * @return 表单编码的RequestBody对象
     */
    private RequestBody createFormEncodedBody(String formData) {
        // A null form string becomes an empty body instead of failing.
        String formDataValid = formData != null ? formData : "";

        MediaType formMediaType = MediaType.get("application/x-www-form-urlencoded");
        return RequestBody.create(formDataValid, formMediaType);
    }

    /**
     * 构建带统一策略的OkHttp客户端
     *
     * @param config 请求配置
     * @param url    请求地址
     * @return 构建好的OkHttpClient
     */
    private OkHttpClient buildClient(Config config, String url) { // 构建网络客户端

        // DNS 解析的超时上限（毫秒），至少 1 秒
        int connectTimeoutMillis = Math.max(1000, config.connectTimeoutSec * 1000);

        // Every client gets the shared 16-thread DNS_EXECUTOR and uses the connect timeout in
        // milliseconds as its DNS limit; e.g. 5 s gives 5000 ms, while 0 s is raised to 1000 ms.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder() // 基础配置
                .connectTimeout(config.connectTimeoutSec, TimeUnit.SECONDS) // 设置连接超时
                .writeTimeout(config.writeTimeoutSec, TimeUnit.SECONDS) // 设置写入超时
                .readTimeout(config.readTimeoutSec, TimeUnit.SECONDS) // 设置读取超时
                .callTimeout(config.totalTimeoutSec, TimeUnit.SECONDS) // 设置调用超时
                // 注入带超时限制的 DNS 解析
                .dns(new AppContainer.ThreadPoolDns(DNS_EXECUTOR, connectTimeoutMillis))
                .addNetworkInterceptor(new ResponseInterceptor(0)); // 注入网络拦截器

        // 需要时为该 URL 安装证书配置
        if (CertificateSetup.isIpUrl(url)) {
            // Certificate setup runs only when CertificateSetup.isIpUrl returns true for this URL.
            CertificateSetup.configure(clientBuilder);
        }

        return clientBuilder.build();
    }

    /**
     * 使用DES密钥解密数据
     *
     * @param encryptedData 十六进制编码的加密数据
     * @param key          DES密钥
     * @return 解密后的字符串
     * @throws InvalidKeyException 密钥无效
     * @throws NoSuchAlgorithmException 不支持的加密算法
     * @throws InvalidKeySpecException 密钥规格无效
     * @throws BadPaddingException 填充错误
     * @throws IllegalBlockSizeException 块大小错误
     * @throws NoSuchPaddingException 不支持的填充方式
     */
    public static String decryptDES(String encryptedData, String key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // 将十六进制字符串转换为字节数组
        byte[] encryptedBytes = hexStringToBytes(encryptedData);

        // 生成密钥
        DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
        // DESKeySpec uses the first 8 bytes of the UTF-8 key and throws InvalidKeyException when
        // there are fewer than 8; any further bytes are ignored.
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(keySpec);

        // 解密
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // ECB with PKCS5 padding requires ciphertext whose length is a multiple of 8 bytes, e.g.
        // 32 hex characters give 16 bytes; other lengths make doFinal throw
        // IllegalBlockSizeException, and a wrong key usually yields BadPaddingException.
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

        // The plaintext bytes are read as UTF-8, and invalid sequences become replacement
        // characters.
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    /**
     * 将十六进制字符串转换为字节数组
     *
     * @param hexString 十六进制字符串
     * @return 对应的字节数组
     */
    private static byte[] hexStringToBytes(String hexString) {
        // Two hex characters make one byte, high nibble first, e.g. "1f" gives (1 << 4) + 15 = 31.
        // An odd length makes charAt(i + 1) throw StringIndexOutOfBoundsException;
        // processResponseData catches that as a decrypt error.
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * 处理响应数据
     *
     * @param response 原始响应数据
     * @param config   配置对象
     * @param url      请求URL
     * @return 处理后的响应数据或错误信息
     */
    private String processResponseData(String response, Config config, String url,
            String requestMethod, String params) {
        // Returns the body untouched when autoDecrypt is off, so the flag is honoured here as well
        // as in request().
        if (!config.autoDecrypt) {
            return response;
        }

        try {
            // 尝试解密数据
            String decrypted = decryptDES(response, config.decryptKey);
            // A null or whitespace-only plaintext counts as a failure and takes the same error
            // path as an exception.
            if (decrypted != null && !decrypted.trim().isEmpty()) {
                return decrypted;
            }
            throw new Exception("解密结果为空");
        } catch (Exception e) {
            // 解密失败返回错误信息
            String errorType = "DECRYPT_ERROR";
            String errorCode = "DECRYPT_ERROR";
            String errorMessage = "数据解密失败";
            Map<String, Object> additionalInfo = new HashMap<>();
            // The error keeps the raw ciphertext and the exception message at the top level, with
            // no http_status or duration, so the caller gets status -1 even though the response
            // was 2xx.
            additionalInfo.put("original_data", response);
            additionalInfo.put("details", e.getMessage());

            return buildErrorResult(errorType, errorCode, errorMessage, url,
                    requestMethod, params, config, null, null, additionalInfo);
        }
    }

    /**
     * 将 HTTP 状态码转换为错误码
     *
     * @param httpCode HTTP 状态码
     * @return 对应的错误码
     */
    private String mapHttpStatusToCode(int httpCode) {
        // Example: 404 gives HTTP_CLIENT_ERROR, 503 gives HTTP_SERVER_ERROR, and any status
        // outside 400 to 599, such as 304, gives HTTP_ERROR.
        if (httpCode >= 400 && httpCode < 500) {
            return "HTTP_CLIENT_ERROR";
        } else if (httpCode >= 500 && httpCode < 600) {
            return "HTTP_SERVER_ERROR";
        } else {
            return "HTTP_ERROR";
        }
    }

    /**
     * 将 HTTP 状态码转换为错误消息
     *
     * @param httpCode HTTP 状态码
     * @return 对应的错误消息
     */
    private String httpStatusMessage(int httpCode) {
        // Supplies the error message for HTTP failures; a code without its own case, such as 429,
        // gets the generic text.
        switch (httpCode) {
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 408: return "Request Timeout";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default:   return "HTTP状态错误";
        }
    }

}
