/*
 * Sends the app's telemetry and ad reports to the current host over two OkHttp clients, and
 * screens responses for server security codes. Each send reads the host from AppContainer and
 * stops with a warning if it is empty. Otherwise it builds a form or JSON POST, picks a client
 * through clientFor, reports the outcome back with recordResult and logs it through statLog. stat,
 * track and reportError only queue tasks on MainApplication, while the do-methods, splashReport
 * and statBlocking make the call on the calling thread.
 */
package com.talreria.open.util;

import android.text.TextUtils;
import android.util.Log;

import com.meituan.android.walle.WalleChannelReader;
import com.talreria.open.http.WebParams;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import unnamed.CertificateSetup;
import unnamed.AppContainer;
import unnamed.HandshakeGate;
import unnamed.MainApplication;
import unnamed.ResponseInterceptor;
import unnamed.SecurityClock;
import unnamed.SecurityFailureHandler;
import unnamed.StatReportTask;
import unnamed.ResultHandler;
import unnamed.TrackEvent;

public class HttpUtils {
    public static final String TAG = "HttpUtils";
    /**
     * ResponseInterceptor(1) runs once per call as an application interceptor;
     * ResponseInterceptor(0) runs for each network request, so redirects and follow-ups pass
     * through it again.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ResponseInterceptor(1))
            .addNetworkInterceptor(new ResponseInterceptor(0)).build();
    /**
     * Derived with newBuilder, so it keeps the first client's interceptors, connection pool and
     * dispatcher, with CertificateSetup's changes applied on top.
     */
    private static final OkHttpClient insecureClient = CertificateSetup.configure(client.newBuilder()).build();

    public static void doTrack(String event, String page, String tag) {
        sendTrack(event, page, tag);
    }

    private static OkHttpClient clientFor(String url) {
        // URLs that CertificateSetup.isIpUrl accepts use the reconfigured client and all others
        // use the default one; every send below picks its client here.
        return CertificateSetup.isIpUrl(url) ? insecureClient : client;
    }

    public static Response intercept(Interceptor.Chain chain) {
        return interceptResponse(chain);
    }

    public static String generateUrl(String path) {
        StringBuilder sb = new StringBuilder(path);
        if (!path.contains("?")) {
            sb.append("?");
        } else if (!path.endsWith("?") && !path.endsWith("&")) {
            sb.append("&");
        }
        for (Map.Entry<String, String> entry : getBaseParams().entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // The map always holds sk, so there is always a trailing & to cut.
        sb.deleteCharAt(sb.length() - 1);
        if (!path.startsWith("http")) {
            return "file:///" + sb;
        }
        return sb.toString();
    }

    public static Map<String, String> getBaseParams() {
        Map<String, String> baseParams = WebParams.getBaseParams();
        // Copying first means adding sk leaves the WebParams map untouched.
        HashMap params = new HashMap(baseParams);
        params.put("sk", getSk());
        return params;
    }

    public static String getChannel() {
        String channel = WalleChannelReader.getChannel(MainApplication.instance);
        // Falls back to channel 1000 when Walle finds no channel.
        return TextUtils.isEmpty(channel) ? "1000" : channel;
    }

    public static String getSk() {
        // The stored entry is either a JSON object such as {"value":"abc"}, giving abc, or a bare
        // string, which the failed parse returns as it is; a missing entry or a missing value key
        // yields the empty string.
        String stored = MainApplication.instance.manager.webStore.getString("ck_sk", "");
        try {
            return new JSONObject(stored).optString("value");
        } catch (Throwable unused) {
            return stored;
        }
    }

    public static long getUid() {
        try {
            // A missing, non-JSON or valueless entry yields 0.
            return new JSONObject(MainApplication.instance.manager.webStore.getString("ck_uid", "")).optLong("value", 0L);
        } catch (Throwable unused) {
            return 0L;
        }
    }

    public static boolean isHostReady() {
        try {
            String host = AppContainer.instance.getHost();
            return host != null && !host.isEmpty();
        } catch (Throwable unused) {
            return false;
        }
    }

    private static void sendReportError(String event, String detail) {
        AppContainer container = AppContainer.instance;
        String host = container.getHost();
        if (TextUtils.isEmpty(host)) {
            statLog(true, ResultHandler.concatThree("reportError[", event, "] 未发送: host 为空"), null);
            return;
        }
        String url = ResultHandler.concatStrings(host, "/api/v1/log/rx");
        // The detail is added through ResultHandler.concatTwo only when it is non-empty.
        FormBody.Builder form = new FormBody.Builder().add("type", "error").add("value", "event=" + event + (TextUtils.isEmpty(detail) ? "" : ResultHandler.concatTwo(" ", detail)));
        Map<String, String> baseParams = getBaseParams();
        for (String key : baseParams.keySet()) {
            form.add(key, baseParams.get(key));
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        try {
            Response response = clientFor(url).newCall(request).execute();
            try {
                // Any HTTP response, even a non-2xx one, is recorded as a success for the host;
                // only exceptions reach the outer catch and are recorded as failures.
                container.recordResult(host, null);
                statLog(!response.isSuccessful(), "reportError[" + event + "] code=" + response.code() + ", url=" + url, null);
            } catch (Throwable th) {
                // Closes the response before rethrowing, so an error while logging still releases
                // the connection; an error from close is attached as suppressed.
                if (response != null) {
                    try {
                        response.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            response.close();
        } catch (Throwable e) {
            container.recordResult(host, e);
            statLog(true, "reportError[" + event + "] 发送异常 url=" + url + ", err=" + e, e);
        }
    }

    private static void sendStat(String type, String label) {
        long startedAt = System.currentTimeMillis();
        String host = AppContainer.instance.getHost();
        if (host == null || host.isEmpty()) {
            statLog(true, "stat[" + type + "] 未发送: host 为空(getHost() 未就绪)", null);
            return;
        }
        String url = host.concat("/api/v1/log/re");
        statLog(false, "stat[" + type + "] 开始 -> " + url + ", label=" + label, null);
        // The numeric eid from ReportEvents.eidOf(type) is sent next to the type name, the label
        // and every base param.
        FormBody.Builder form = new FormBody.Builder().add("eid", String.valueOf(ReportEvents.eidOf(type))).add("type", type).add("label", label);
        Map<String, String> baseParams = getBaseParams();
        for (String key : baseParams.keySet()) {
            form.add(key, baseParams.get(key));
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        try {
            Response response = clientFor(url).newCall(request).execute();
            try {
                long costMs = System.currentTimeMillis() - startedAt;
                // The body can be read only once, and it is used only for the log line; a missing
                // body logs as empty.
                String body = response.body() != null ? response.body().string() : "";
                AppContainer.instance.recordResult(host, null);
                if (response.isSuccessful()) {
                    statLog(false, "stat[" + type + "] 成功 code=" + response.code() + ", costMs=" + costMs + ", resp=" + body, null);
                } else {
                    statLog(true, "stat[" + type + "] 服务端非2xx code=" + response.code() + ", costMs=" + costMs + ", url=" + url + ", resp=" + body, null);
                }
            } catch (Throwable th) {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            response.close();
        } catch (Throwable e) {
            AppContainer.instance.recordResult(host, e);
            // costMs here counts from before the host lookup up to the failure.
            statLog(true, "stat[" + type + "] 发送异常 costMs=" + (System.currentTimeMillis() - startedAt) + ", url=" + url + ", err=" + e, e);
        }
    }

    private static Response interceptResponse(Interceptor.Chain chain) {
        try {
            Request request = chain.request();
            // A request that HandshakeGate blocks never reaches the network, and the IOException
            // fails the call for its caller.
            if (HandshakeGate.isBlocked(request.url().toString())) {
                throw new IOException("SECURITY_HANDSHAKE_REQUIRED: blocked pre-handshake request");
            }
            Response response = chain.proceed(request);
            // The clock is synced from every response before its security code is read; a missing
            // header is passed as null.
            SecurityClock.syncServerTime(response.header("X-Server-Time"));
            String secCodeHeader = response.header("X-Sec-Code");
            int secCode = 0;
            // A missing or unparsable X-Sec-Code leaves the code at 0, which triggers nothing
            // below.
            if (secCodeHeader != null) {
                try {
                    secCode = Integer.parseInt(secCodeHeader.trim());
                } catch (Throwable unused) {
                    // an unparsable code counts as 0
                }
            }
            // A 1006 that carries a server time gets exactly one retry. The first response is
            // closed and the request is resent with X-Ts-Resync: 1 on the just-synced clock. The
            // retry's code replaces the first one, so a retry returning 0 clears it, while a
            // second 1006 still reaches the handler.
            if (secCode == 1006 && response.header("X-Server-Time") != null) {
                response.close();
                response = chain.proceed(request.newBuilder().header("X-Ts-Resync", "1").build());
                SecurityClock.syncServerTime(response.header("X-Server-Time"));
                String resyncSecCodeHeader = response.header("X-Sec-Code");
                secCode = 0;
                if (resyncSecCodeHeader != null) {
                    try {
                        secCode = Integer.parseInt(resyncSecCodeHeader.trim());
                    } catch (Throwable unused) {
                        // an unparsable code counts as 0
                    }
                }
            }
            // Codes 1006 to 1011 inclusive go to SecurityFailureHandler, while others such as 1005
            // or 1012 are ignored; the response is returned either way.
            if (secCode >= 1006 && secCode <= 1011) {
                SecurityFailureHandler.onVerifyFailure(secCode);
            }
            return response;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static void sendTrack(String event, String page, String tag) {
        AppContainer container = AppContainer.instance;
        String host = container.getHost();
        if (TextUtils.isEmpty(host)) {
            statLog(true, ResultHandler.concatThree("track[", event, "] 未发送: host 为空"), null);
            return;
        }
        String trackUrl = ResultHandler.concatStrings(host, "/api/v1/log/track");
        try {
            // sk travels URL-encoded in the query string, while the log lines print trackUrl,
            // which lacks it.
            String url = trackUrl + "?sk=" + URLEncoder.encode(getSk(), "UTF-8");
            JSONObject json = new JSONObject();
            json.put("pkg", MainApplication.instance.getPackageName());
            json.put("e", event);
            // A null page or tag is sent as an empty string; pl, av and avn are fixed, while wv
            // and ts are read at send time.
            json.put("p", page == null ? "" : page);
            json.put("t", tag == null ? "" : tag);
            json.put("pl", 2);
            json.put("av", 50432);
            json.put("avn", "5.4.32");
            json.put("wv", MainApplication.instance.manager.readVersion());
            json.put("ts", System.currentTimeMillis());
            Request request = new Request.Builder().url(url).post(RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8"))).build();
            Response response = clientFor(url).newCall(request).execute();
            try {
                container.recordResult(host, null);
                statLog(!response.isSuccessful(), "track[" + event + "] code=" + response.code() + ", url=" + trackUrl, null);
            } catch (Throwable th) {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            response.close();
        } catch (Throwable e) {
            AppContainer.instance.recordResult(host, e);
            statLog(true, "track[" + event + "] 发送异常 url=" + trackUrl + ", err=" + e, e);
        }
    }

    public static void doReportError(String event, String detail) {
        sendReportError(event, detail);
    }

    public static void doStat(String type, String label) {
        sendStat(type, label);
    }

    public static void reportError(String event, String detail) {
        // Only queues a StatReportTask of kind 1; stat queues the same task type with kind 0.
        MainApplication.instance.submitTask(new StatReportTask(1, event, detail));
    }

    public static void sendActionLog(String event, String detail) {
        reportError(event, detail);
    }

    public static boolean splashReport(String token, int eventId) {
        // An empty token means there is nothing to report and returns true without a request,
        // while an empty host returns false.
        if (TextUtils.isEmpty(token)) {
            return true;
        }
        AppContainer container = AppContainer.instance;
        String host = container.getHost();
        if (TextUtils.isEmpty(host)) {
            statLog(true, "splashReport 未发送: host 为空", null);
            return false;
        }
        String url = ResultHandler.concatStrings(host, "/api/v1/ad/splash/report");
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("eventId", eventId);
            Request request = new Request.Builder().url(url).post(RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8"))).build();
            Response response = clientFor(url).newCall(request).execute();
            boolean successful;
            try {
                container.recordResult(host, null);
                // The result is taken before close; any exception in this path returns false
                // instead.
                successful = response.isSuccessful();
                statLog(!successful, "splashReport code=" + response.code() + ", eventId=" + eventId + ", url=" + url, null);
            } catch (Throwable th) {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            response.close();
            return successful;
        } catch (Throwable e) {
            AppContainer.instance.recordResult(host, e);
            statLog(true, "splashReport 发送异常 url=" + url + ", err=" + e, e);
            return false;
        }
    }

    public static void stat(String type, String label) {
        MainApplication.instance.submitTask(new StatReportTask(0, type, label));
    }

    public static boolean statBlocking(String type, String label, long timeoutMs) {
        long startedAt = System.currentTimeMillis();
        try {
            String host = AppContainer.instance.getHost();
            if (host == null || host.isEmpty()) {
                statLog(true, "statBlocking[" + type + "] 未发送: host 为空", null);
                return false;
            }
            String url = host.concat("/api/v1/log/re");
            FormBody.Builder form = new FormBody.Builder().add("eid", String.valueOf(ReportEvents.eidOf(type))).add("type", type).add("label", label);
            Map<String, String> baseParams = getBaseParams();
            for (String key : baseParams.keySet()) {
                form.add(key, baseParams.get(key));
            }
            Request request = new Request.Builder().url(url).post(form.build()).build();
            // callTimeout caps the whole call, from connect to reading the body, at timeoutMs, so
            // a timeout becomes an exception and ends in false; the client built here shares the
            // base client's connection pool.
            OkHttpClient timedClient = clientFor(url).newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
            try {
                Response response = timedClient.newCall(request).execute();
                boolean isSuccessful;
                try {
                    long costMs = System.currentTimeMillis() - startedAt;
                    isSuccessful = response.isSuccessful();
                    AppContainer.instance.recordResult(host, null);
                    statLog(!isSuccessful, "statBlocking[" + type + "] " + (isSuccessful ? "成功" : "非2xx") + " code=" + response.code() + ", costMs=" + costMs, null);
                } catch (Throwable th) {
                    if (response != null) {
                        try {
                            response.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                    }
                    throw th;
                }
                response.close();
                return isSuccessful;
            } catch (Throwable e) {
                // Failures of the call are recorded against the host and rethrown to the outer
                // catch, which logs them and returns false; errors raised earlier, while building
                // the request, skip recordResult.
                AppContainer.instance.recordResult(host, e);
                throw e;
            }
        } catch (Throwable t) {
            statLog(true, "statBlocking[" + type + "] 异常 costMs=" + (System.currentTimeMillis() - startedAt) + ", err=" + t, t);
            return false;
        }
    }

    private static void statLog(boolean warn, String message, Throwable error) {
        if (warn) {
            Log.w(TAG, message, error);
        } else {
            Log.d(TAG, message);
        }
        try {
            // Each message is also copied to the network file log without the throwable, and any
            // error there is swallowed so logging cannot fail a send.
            VpnFileLogger networkLogger = VpnFileLogger.getNetworkInstance(MainApplication.instance);
            if (warn) {
                networkLogger.w(TAG, message);
            } else {
                networkLogger.d(TAG, message);
            }
        } catch (Throwable unused) {
        }
    }

    public static void track(String event, String page, String tag) {
        // Queued as a TrackEvent; doTrack is the direct path that sends on the calling thread.
        MainApplication.instance.submitTask(new TrackEvent(event, page, tag, 1));
    }

    // rethrows checked exceptions from the interceptor without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast never fails
        // and the original throwable propagates as it is; the return type only lets callers write
        // throw sneakyThrow(th).
        throw (T) thrown;
    }
}
