/*
 * Holds the settings used to build a VPN interface: addresses, IPv4 and IPv6 routes, DNS servers,
 * per-app allow and deny lists, MTU, session name and loopback proxy endpoints. Instances come
 * only from the nested Builder, which mutates one instance in place. The fields are
 * package-private, so code in this package reads them directly. The getters return the live sets,
 * not copies.
 */
package com.talreria.network;

import android.app.PendingIntent;

import com.talreria.network.protocol.ip.IpAddress;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

public class VpnConfig {

    Set<String> dnsServers;

    Set<String> allowedApplications;

    Set<String> disallowedApplications;

    Set<IpAddress> routes;

    Set<IpAddress> routesV6;

    /**
     * Null unless set; VpnThread adds an interface address only when this is non-null, and the
     * same holds for ipAddressV6.
     */
    IpAddress ipAddress;

    IpAddress ipAddressV6;

    /**
     * Stays 0 unless setMtu is called; nothing in this class checks its range.
     */
    int mtu;

    InetSocketAddress dnsProxyAddress;

    InetSocketAddress socksProxyAddress;

    InetSocketAddress protectAddress;

    boolean enableDnsProxy;

    boolean enableProtectServer;

    String session;

    PendingIntent pendingIntent;

    private VpnConfig() {
    }


    public Set<String> getAllowedApplications() {
        return allowedApplications;
    }

    public Set<String> getDisallowedApplications() {
        return disallowedApplications;
    }

    public InetSocketAddress getDnsProxyAddress() {
        return dnsProxyAddress;
    }

    public Set<String> getDnsServers() {
        return dnsServers;
    }


    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public IpAddress getIpAddressV6() {
        return ipAddressV6;
    }

    public int getMtu() {
        return mtu;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public InetSocketAddress getProtectAddress() {
        return protectAddress;
    }

    public Set<IpAddress> getRoutes() {
        return routes;
    }

    public Set<IpAddress> getRoutesV6() {
        return routesV6;
    }

    public String getSession() {
        return session;
    }

    public InetSocketAddress getSocksProxyAddress() {
        return socksProxyAddress;
    }

    public boolean isEnableDnsProxy() {
        return enableDnsProxy;
    }

    public boolean isEnableProtectServer() {
        return enableProtectServer;
    }

    /**
     * Each Builder owns one VpnConfig from the moment it is constructed. build() returns that same
     * object, so setters called after build still change it, and a second build returns the same
     * instance.
     */
    public static class Builder {

        private final VpnConfig config = new VpnConfig();

        /**
         * Every set starts empty but non-null, which VpnThread relies on when it iterates routes
         * and DNS servers without a null check. DNS proxy is on and protect server is off by
         * default.
         */
        public Builder() {
                config.dnsServers = new HashSet<>();
                config.allowedApplications = new HashSet<>();
                config.disallowedApplications = new HashSet<>();
                config.routes = new HashSet<>();
                config.routesV6 = new HashSet<>();
                config.enableProtectServer = false;
                config.enableDnsProxy = true;
                config.socksProxyAddress = new InetSocketAddress("127.0.0.1", 8086);
                config.dnsProxyAddress = new InetSocketAddress("127.0.0.1", 8053);
                config.protectAddress = new InetSocketAddress("127.0.0.1", 4235);
        }

        public Builder addAllowedApplication(String packageName) {
            // All the collections are HashSets, so adding an equal value twice keeps one entry;
            // for IpAddress this follows its equals and hashCode.
            config.allowedApplications.add(packageName);
            return this;
        }

        public Builder addDisallowedApplication(String packageName) {
            config.disallowedApplications.add(packageName);
            return this;
        }

        public Builder addDnsServer(String host) {
            config.dnsServers.add(host);
            return this;
        }

        public Builder addRoute(IpAddress ipAddress) {
            config.routes.add(ipAddress);
            return this;
        }

        public Builder addRouteV6(IpAddress ipAddress) {
            config.routesV6.add(ipAddress);
            return this;
        }

        public Builder setConfigureIntent(PendingIntent pendingIntent) {
            config.pendingIntent = pendingIntent;
            return this;
        }

        public Builder setDnsProxyAddress(InetSocketAddress dnsProxyAddress) {
            config.dnsProxyAddress = dnsProxyAddress;
            return this;
        }

        public Builder setEnableDnsProxy(boolean enableDnsProxy) {
            config.enableDnsProxy = enableDnsProxy;
            return this;
        }

        public Builder setIpAddress(IpAddress ipAddress) {
            config.ipAddress = ipAddress;
            return this;
        }

        public Builder setIpAddressV6(IpAddress ipAddressV6) {
            config.ipAddressV6 = ipAddressV6;
            return this;
        }

        /**
         * The value is passed as given to VpnService.Builder.setMtu and VpkCore.startTun.
         */
        public Builder setMtu(int mtu) {
            config.mtu = mtu;
            return this;
        }

        public Builder setProtectAddress(InetSocketAddress protectAddress) {
            config.protectAddress = protectAddress;
            return this;
        }

        public Builder setSession(String session) {
            config.session = session;
            return this;
        }

        public Builder setSocksProxyAddress(InetSocketAddress socksProxyAddress) {
            config.socksProxyAddress = socksProxyAddress;
            return this;
        }

        public VpnConfig build() {
            return config;
        }
    }
}
