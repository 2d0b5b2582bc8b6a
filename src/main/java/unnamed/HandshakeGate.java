package unnamed;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

/**
 * Holds back API-host requests until the security handshake is done: with neither a kid nor
 * fail-open, a request waits for the splash's gate (DeviceIdentity.ready) up to WAIT_MS and is
 * refused if there is still neither. The handshake's own requests and other URLs pass.
 */
public final class HandshakeGate {
    public static final long WAIT_MS = 15000L;

    public static boolean isBlocked(String url) {
        HttpUrl u = HttpUrl.parse(url);
        if (u == null || !AppContainer.instance.isApiHost(u) || u.encodedPath().startsWith("/api/v1/handshake/")) {
            return false;
        }
        DeviceIdentity identity = DeviceIdentity.getInstance();
        if (identity.getKid() != null || identity.isFailOpen()) {
            return false;
        }
        try {
            identity.ready.await(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return identity.getKid() == null && !identity.isFailOpen();
    }
}
