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
    private static final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ResponseInterceptor(1))
            .addNetworkInterceptor(new ResponseInterceptor(0)).build();
    private static final OkHttpClient insecureClient = CertificateSetup.configure(client.newBuilder()).build();

    public static void doTrack(String str, String str2, String str3) {
        sendTrack(str, str2, str3);
    }

    private static OkHttpClient clientFor(String str) {
        return CertificateSetup.isIpUrl(str) ? insecureClient : client;
    }

    public static Response intercept(Interceptor.Chain chain) {
        return interceptResponse(chain);
    }

    public static String generateUrl(String str) {
        StringBuilder sb = new StringBuilder(str);
        if (!str.contains("?")) {
            sb.append("?");
        } else if (!str.endsWith("?") && !str.endsWith("&")) {
            sb.append("&");
        }
        for (Map.Entry<String, String> entry : getBaseParams().entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        sb.deleteCharAt(sb.length() - 1);
        if (!str.startsWith("http")) {
            return "file:///" + sb;
        }
        return sb.toString();
    }

    public static Map<String, String> getBaseParams() {
        Map<String, String> baseParams = WebParams.getBaseParams();
        HashMap hashMap = new HashMap(baseParams);
        hashMap.put("sk", getSk());
        return hashMap;
    }

    public static String getChannel() {
        String channel = WalleChannelReader.getChannel(MainApplication.instance);
        return TextUtils.isEmpty(channel) ? "1000" : channel;
    }

    public static String getSk() {
        String string = MainApplication.instance.manager.webStore.getString("ck_sk", "");
        try {
            return new JSONObject(string).optString("value");
        } catch (Throwable unused) {
            return string;
        }
    }

    public static long getUid() {
        try {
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

    private static void sendReportError(String str, String str2) {
        AppContainer speedTest = AppContainer.instance;
        String host = speedTest.getHost();
        if (TextUtils.isEmpty(host)) {
            statLog(true, ResultHandler.concatThree("reportError[", str, "] 未发送: host 为空"), null);
            return;
        }
        String concatStrings = ResultHandler.concatStrings(host, "/api/v1/log/rx");
        FormBody.Builder add = new FormBody.Builder().add("type", "error").add("value", "event=" + str + (TextUtils.isEmpty(str2) ? "" : ResultHandler.concatTwo(" ", str2)));
        Map<String, String> baseParams = getBaseParams();
        for (String str4 : baseParams.keySet()) {
            add.add(str4, baseParams.get(str4));
        }
        Request build = new Request.Builder().url(concatStrings).post(add.build()).build();
        try {
            Response execute = clientFor(concatStrings).newCall(build).execute();
            try {
                speedTest.recordResult(host, null);
                statLog(!execute.isSuccessful(), "reportError[" + str + "] code=" + execute.code() + ", url=" + concatStrings, null);
            } catch (Throwable th) {
                if (execute != null) {
                    try {
                        execute.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            execute.close();
        } catch (Throwable th3) {
            speedTest.recordResult(host, th3);
            statLog(true, "reportError[" + str + "] 发送异常 url=" + concatStrings + ", err=" + th3, th3);
        }
    }

    private static void sendStat(String str, String str2) {
        long currentTimeMillis = System.currentTimeMillis();
        String host = AppContainer.instance.getHost();
        if (host == null || host.isEmpty()) {
            statLog(true, "stat[" + str + "] 未发送: host 为空(getHost() 未就绪)", null);
            return;
        }
        String concat = host.concat("/api/v1/log/re");
        statLog(false, "stat[" + str + "] 开始 -> " + concat + ", label=" + str2, null);
        FormBody.Builder add = new FormBody.Builder().add("eid", String.valueOf(ReportEvents.eidOf(str))).add("type", str).add("label", str2);
        Map<String, String> baseParams = getBaseParams();
        for (String str3 : baseParams.keySet()) {
            add.add(str3, baseParams.get(str3));
        }
        Request build = new Request.Builder().url(concat).post(add.build()).build();
        try {
            Response execute = clientFor(concat).newCall(build).execute();
            try {
                long currentTimeMillis2 = System.currentTimeMillis() - currentTimeMillis;
                String string = execute.body() != null ? execute.body().string() : "";
                AppContainer.instance.recordResult(host, null);
                if (execute.isSuccessful()) {
                    statLog(false, "stat[" + str + "] 成功 code=" + execute.code() + ", costMs=" + currentTimeMillis2 + ", resp=" + string, null);
                } else {
                    statLog(true, "stat[" + str + "] 服务端非2xx code=" + execute.code() + ", costMs=" + currentTimeMillis2 + ", url=" + concat + ", resp=" + string, null);
                }
            } catch (Throwable th) {
                if (execute != null) {
                    try {
                        execute.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            execute.close();
        } catch (Throwable th3) {
            AppContainer.instance.recordResult(host, th3);
            statLog(true, "stat[" + str + "] 发送异常 costMs=" + (System.currentTimeMillis() - currentTimeMillis) + ", url=" + concat + ", err=" + th3, th3);
        }
    }

    private static Response interceptResponse(Interceptor.Chain chain) {
        try {
            Request request = chain.request();
            if (HandshakeGate.isBlocked(request.url().toString())) {
                throw new IOException("SECURITY_HANDSHAKE_REQUIRED: blocked pre-handshake request");
            }
            Response proceed = chain.proceed(request);
            SecurityClock.syncServerTime(proceed.header("X-Server-Time"));
            String header = proceed.header("X-Sec-Code");
            int parseInt = 0;
            if (header != null) {
                try {
                    parseInt = Integer.parseInt(header.trim());
                } catch (Throwable unused) {
                    // an unparsable code counts as 0
                }
            }
            if (parseInt == 1006 && proceed.header("X-Server-Time") != null) {
                proceed.close();
                proceed = chain.proceed(request.newBuilder().header("X-Ts-Resync", "1").build());
                SecurityClock.syncServerTime(proceed.header("X-Server-Time"));
                String header2 = proceed.header("X-Sec-Code");
                parseInt = 0;
                if (header2 != null) {
                    try {
                        parseInt = Integer.parseInt(header2.trim());
                    } catch (Throwable unused) {
                        // an unparsable code counts as 0
                    }
                }
            }
            if (parseInt >= 1006 && parseInt <= 1011) {
                SecurityFailureHandler.onVerifyFailure(parseInt);
            }
            return proceed;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static void sendTrack(String str, String str2, String str3) {
        AppContainer speedTest = AppContainer.instance;
        String host = speedTest.getHost();
        if (TextUtils.isEmpty(host)) {
            statLog(true, ResultHandler.concatThree("track[", str, "] 未发送: host 为空"), null);
            return;
        }
        String concatStrings = ResultHandler.concatStrings(host, "/api/v1/log/track");
        try {
            String url = concatStrings + "?sk=" + URLEncoder.encode(getSk(), "UTF-8");
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("pkg", MainApplication.instance.getPackageName());
            jSONObject.put("e", str);
            jSONObject.put("p", str2 == null ? "" : str2);
            jSONObject.put("t", str3 == null ? "" : str3);
            jSONObject.put("pl", 2);
            jSONObject.put("av", 50432);
            jSONObject.put("avn", "5.4.32");
            jSONObject.put("wv", MainApplication.instance.manager.readVersion());
            jSONObject.put("ts", System.currentTimeMillis());
            Request build = new Request.Builder().url(url).post(RequestBody.create(jSONObject.toString(), MediaType.parse("application/json; charset=utf-8"))).build();
            Response execute = clientFor(url).newCall(build).execute();
            try {
                speedTest.recordResult(host, null);
                statLog(!execute.isSuccessful(), "track[" + str + "] code=" + execute.code() + ", url=" + concatStrings, null);
            } catch (Throwable th) {
                if (execute != null) {
                    try {
                        execute.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            execute.close();
        } catch (Throwable th3) {
            AppContainer.instance.recordResult(host, th3);
            statLog(true, "track[" + str + "] 发送异常 url=" + concatStrings + ", err=" + th3, th3);
        }
    }

    public static void doReportError(String str, String str2) {
        sendReportError(str, str2);
    }

    public static void doStat(String str, String str2) {
        sendStat(str, str2);
    }

    public static void reportError(String str, String str2) {
        MainApplication.instance.submitTask(new StatReportTask(1, str, str2));
    }

    public static void sendActionLog(String str, String str2) {
        reportError(str, str2);
    }

    public static boolean splashReport(String str, int i) {
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        AppContainer speedTest = AppContainer.instance;
        String host = speedTest.getHost();
        if (TextUtils.isEmpty(host)) {
            statLog(true, "splashReport 未发送: host 为空", null);
            return false;
        }
        String concatStrings = ResultHandler.concatStrings(host, "/api/v1/ad/splash/report");
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("token", str);
            jSONObject.put("eventId", i);
            Request build = new Request.Builder().url(concatStrings).post(RequestBody.create(jSONObject.toString(), MediaType.parse("application/json; charset=utf-8"))).build();
            Response execute = clientFor(concatStrings).newCall(build).execute();
            boolean z;
            try {
                speedTest.recordResult(host, null);
                z = execute.isSuccessful();
                statLog(!z, "splashReport code=" + execute.code() + ", eventId=" + i + ", url=" + concatStrings, null);
            } catch (Throwable th) {
                if (execute != null) {
                    try {
                        execute.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            execute.close();
            return z;
        } catch (Throwable th3) {
            AppContainer.instance.recordResult(host, th3);
            statLog(true, "splashReport 发送异常 url=" + concatStrings + ", err=" + th3, th3);
            return false;
        }
    }

    public static void stat(String str, String str2) {
        MainApplication.instance.submitTask(new StatReportTask(0, str, str2));
    }

    public static boolean statBlocking(String str, String str2, long j) {
        long currentTimeMillis = System.currentTimeMillis();
        try {
            String host = AppContainer.instance.getHost();
            if (host == null || host.isEmpty()) {
                statLog(true, "statBlocking[" + str + "] 未发送: host 为空", null);
                return false;
            }
            String concat = host.concat("/api/v1/log/re");
            FormBody.Builder add = new FormBody.Builder().add("eid", String.valueOf(ReportEvents.eidOf(str))).add("type", str).add("label", str2);
            Map<String, String> baseParams = getBaseParams();
            for (String str3 : baseParams.keySet()) {
                add.add(str3, baseParams.get(str3));
            }
            Request build = new Request.Builder().url(concat).post(add.build()).build();
            OkHttpClient build2 = clientFor(concat).newBuilder().callTimeout(j, TimeUnit.MILLISECONDS).build();
            try {
                Response execute = build2.newCall(build).execute();
                boolean isSuccessful;
                try {
                    long currentTimeMillis2 = System.currentTimeMillis() - currentTimeMillis;
                    isSuccessful = execute.isSuccessful();
                    AppContainer.instance.recordResult(host, null);
                    statLog(!isSuccessful, "statBlocking[" + str + "] " + (isSuccessful ? "成功" : "非2xx") + " code=" + execute.code() + ", costMs=" + currentTimeMillis2, null);
                } catch (Throwable th) {
                    if (execute != null) {
                        try {
                            execute.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                    }
                    throw th;
                }
                execute.close();
                return isSuccessful;
            } catch (Throwable th3) {
                AppContainer.instance.recordResult(host, th3);
                throw th3;
            }
        } catch (Throwable th4) {
            statLog(true, "statBlocking[" + str + "] 异常 costMs=" + (System.currentTimeMillis() - currentTimeMillis) + ", err=" + th4, th4);
            return false;
        }
    }

    private static void statLog(boolean z, String str, Throwable th) {
        if (z) {
            Log.w(TAG, str, th);
        } else {
            Log.d(TAG, str);
        }
        try {
            VpnFileLogger networkInstance = VpnFileLogger.getNetworkInstance(MainApplication.instance);
            if (z) {
                networkInstance.w(TAG, str);
            } else {
                networkInstance.d(TAG, str);
            }
        } catch (Throwable unused) {
        }
    }

    public static void track(String str, String str2, String str3) {
        MainApplication.instance.submitTask(new TrackEvent(str, str2, str3, 1));
    }

    // rethrows checked exceptions from the interceptor without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
