package unnamed;

import android.app.PendingIntent;

import java.net.InetSocketAddress;
import java.util.Set;

/** The older VpnThread's settings for the TUN interface and the local proxy it feeds. */
public final class VpnConfig {
    public Set<String> dnsServers;
    public Set<String> allowedApps;
    public Set<String> disallowedApps;
    public Set<NetAddress> routes;
    public InetSocketAddress proxyAddress;
    public InetSocketAddress dnsAddress;
    public int mtu;
    public NetAddress address;
    public String session;
    public PendingIntent configureIntent;
}
