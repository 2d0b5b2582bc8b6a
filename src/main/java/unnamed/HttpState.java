package unnamed;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The handshake's HTTP calls and the outcome of the last one, which DeviceIdentity reads:
 * networkError with lastError when no answer came, else httpCode, and body (the answer, or the
 * error's text). A call is cut at handshakeDeadline when one is set.
 */
public final class HttpState {
    public static volatile long handshakeDeadline;
    public static volatile boolean networkError;
    public static volatile Throwable lastError;
    public static volatile int httpCode;
    public static volatile String body;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();

    /** POSTs json (null: an empty object) to host + path; the answer when it is 2xx, else null. */
    public static String postJson(String host, String path, String json) {
        networkError = false;
        lastError = null;
        httpCode = 0;
        body = null;
        OkHttpClient c = client;
        long deadline = handshakeDeadline;
        if (deadline > 0) {
            long left = Math.max(1000L, deadline - SystemClock.elapsedRealtime());
            c = c.newBuilder().callTimeout(left, TimeUnit.MILLISECONDS).build();
        }
        if (CertificateSetup.isIpUrl(host)) {
            c = CertificateSetup.configure(c.newBuilder()).build();
        }
        try {
            Request request = new Request.Builder().url(host + path)
                    .post(RequestBody.create(json == null ? "{}" : json, JSON)).build();
            try (Response response = c.newCall(request).execute()) {
                SecurityClock.syncServerTime(response.header("X-Server-Time"));
                httpCode = response.code();
                String text = response.body() != null ? response.body().string() : "";
                body = text;
                return response.isSuccessful() ? text : null;
            }
        } catch (Throwable e) {
            networkError = true;
            lastError = e;
            body = String.valueOf(e);
            return null;
        }
    }
}
