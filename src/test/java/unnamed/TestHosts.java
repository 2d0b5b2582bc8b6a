package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

/** Points the app's API hosts at this machine: the backend stand-in, and ports nothing listens on. */
public final class TestHosts {
    /** A host that refuses connections. */
    public static String dead() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    /** Sets the host list (the first is the picked host) and starts from a fresh device identity. */
    public static void use(String... hosts) {
        AppContainer c = AppContainer.instance;
        c.hosts.clear();
        Collections.addAll(c.hosts, hosts);
        c.fallbackHosts.clear();
        c.hostFailover.setCurrentHost(hosts.length > 0 ? hosts[0] : null);
        DeviceIdentity.instance = null;
        SecurityFailureHandler.lastFailureCode = 0;
    }
}
