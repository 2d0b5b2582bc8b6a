package unnamed;

import android.util.Log;

import com.talreria.open.util.HttpUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Kind 1 (HttpUtils' client): HttpUtils.intercept, the gate and the security codes. Kind 0 (the
 * network interceptor): signs each request to an API host with the enrolled device key, as
 * X-Kid, X-Ts (the SecurityClock time) and X-Sign over "METHOD\npath\nts". Without a kid
 * (fail-open) requests go unsigned.
 */
public final class ResponseInterceptor implements Interceptor {
    public final int kind;

    public ResponseInterceptor(int kind) {
        this.kind = kind;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (kind == 1) {
            return HttpUtils.intercept(chain);
        }
        Request request = chain.request();
        String kid = DeviceIdentity.getInstance().getKid();
        if (kid == null || !AppContainer.instance.isApiHost(request.url())) {
            return chain.proceed(request);
        }
        SecurityClock.ClockReading now = SecurityClock.now();
        if (!"anchor".equals(now.source)) {
            StatManager.recordClockFallback(now.source, now.wallMs, now.offsetMs, now.timeMs);
        }
        String ts = String.valueOf(now.timeMs);
        String sign = null;
        try {
            sign = AttestationState.instance().sign(request.method() + "\n" + request.url().encodedPath() + "\n" + ts);
        } catch (Exception e) {
            Log.w("ResponseInterceptor", "sign failed, sent unsigned: " + AttestationState.describe(e));
        }
        Request.Builder signed = request.newBuilder().header("X-Kid", kid).header("X-Ts", ts);
        if (sign != null) {
            signed.header("X-Sign", sign);
        }
        return chain.proceed(signed.build());
    }
}
