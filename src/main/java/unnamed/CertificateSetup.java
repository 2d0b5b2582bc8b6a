package unnamed;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * An https URL whose host is an IP address (a host reached by address) can't match the name in the
 * server's certificate: such URLs get a client that still checks the certificate chain but not the
 * host name.
 */
public final class CertificateSetup {
    public static boolean isIpUrl(String url) {
        HttpUrl u = url == null ? null : HttpUrl.parse(url);
        if (u == null || !u.isHttps()) {
            return false;
        }
        String host = u.host();
        return host.contains(":") || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    public static OkHttpClient.Builder configure(OkHttpClient.Builder builder) {
        return builder.hostnameVerifier((hostname, session) -> true);
    }
}
