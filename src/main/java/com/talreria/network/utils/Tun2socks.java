/*
 * Runs the bundled native tun2socks library from a command line built out of a configuration,
 * keeps the exit code and output of that run, and hands a file descriptor to the native side over
 * a filesystem-namespace local socket. sendFd sets a running flag and starts a thread that reaches
 * sendFdUntilConnected, which retries every two seconds until one connect-and-send succeeds or
 * stop clears the flag. start first writes the shared socket path into the configuration, so the
 * command's --sock-path and the sender point at the same file. The volatile fields let other
 * threads read the running flag and the last result.
 */
package com.talreria.network.utils;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;

import com.talreria.open.util.CloseUtils;

import unnamed.jp;

public class Tun2socks {
    private static final String TAG = "Tun2socks";
    private File mPath;
    private File mSocketPath;
    /**
     * Set by sendFd and cleared by stop; the retry loop checks it only before each attempt, so
     * clearing it ends the loop after the current attempt finishes.
     */
    private volatile boolean isRunning = false;
    /**
     * Integer.MIN_VALUE means no exit has been recorded; start resets to it before each run, so it
     * stays there if that run throws.
     */
    private volatile int lastExitCode = Integer.MIN_VALUE;
    private volatile String lastExitOutput;

    public Tun2socks(Context context) {
        this.mPath = new File(context.getApplicationInfo().nativeLibraryDir, "libtun2socks.so");
        // One socket file, used both in the command built by start and by every send attempt.
        this.mSocketPath = new File(context.getFilesDir(), "socket_path");
    }

    private void sendFdUntilConnected(FileDescriptor fileDescriptor) {
        while (isRunning) {
            LocalSocket localSocket = null;
            try {
                try {
                    // The sleep comes before each attempt, so even the first send happens two
                    // seconds after sendFd; an interrupt is ignored and the attempt goes ahead.
                    Thread.sleep(2000L);
                } catch (InterruptedException ignored) {
                }
                localSocket = new LocalSocket();
                localSocket.connect(new LocalSocketAddress(mSocketPath.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
                // The descriptor only travels with the next write, so the single byte written
                // below is what carries it across.
                localSocket.setFileDescriptorsForSend(new FileDescriptor[]{fileDescriptor});
                int tst = 0x2a;
                localSocket.getOutputStream().write(tst);
                Log.d("VPN", "run: send fd success");
                // The loop exits only after the write succeeds; any exception, such as the socket
                // file not existing yet, is logged and the loop retries.
                break;
            } catch (Exception e) {
                Log.d("VPN", "run: send fd wait");
            } finally {
                // Runs on success and failure alike, so each attempt opens a fresh socket.
                CloseUtils.close(localSocket);
            }
        }
    }

    public void sendFd(FileDescriptor fileDescriptor) {
        // Each call starts a new sender thread.
        this.isRunning = true;
        jp r = new jp(this, 1, fileDescriptor);
        new Thread(r).start();
    }

    public String[] start(Tun2socksConfigure configure) {
        // Replaces any sockpath the caller had set.
        configure.setSockpath(mSocketPath.getAbsolutePath());

        StringBuilder builder = new StringBuilder().append(mPath.getAbsolutePath())
                .append(" --netif-ipaddr ").append(configure.getIpaddr())
                .append(" --netif-netmask ").append(configure.getNetmask())
                .append(" --socks-server-addr ").append(configure.getServer())
                .append(" --tunmtu ").append(configure.getTunmtu())
                .append(" --loglevel ").append(configure.getLoglevel());
        if (configure.isUdprelay()) {
            builder.append(" --enable-udprelay");
        }
        // The IPv6 address is added only when IPv6 is enabled, the address is non-empty and the
        // prefix length is above 0; the prefix length itself is not put on the command line.
        if (configure.isEnableIPv6() && configure.getIp6addr() != null && !configure.getIp6addr().isEmpty() && configure.getIp6prefixlen() > 0) {
            builder.append(" --netif-ip6addr ").append(configure.getIp6addr());
        }
        if (configure.getDns() != null) {
        }
        builder.append(" --sock-path ").append(configure.getSockpath());

        String str = builder.toString();
        Log.d(TAG, str);
        // Cleared before the call, so the getters never report an earlier run's result after this
        // one fails.
        this.lastExitCode = Integer.MIN_VALUE;
        this.lastExitOutput = null;
        try {
            a.a_2 result = a.a(str);
            this.lastExitCode = result.a;
            this.lastExitOutput = result.a_5;
            Log.d(TAG, "tun2socks exited, exit=" + result.a + ", output=" + result.a_5);
        } catch (Throwable t) {
            Log.d(TAG, "tun2socks exec threw", t);
        }
        return str.split(" ");
    }

    public void stop() {
        this.isRunning = false;
        try {
            String psOutput = a.a("ps").a_5;
            // For a line like "u0_a1 4567 ... libtun2socks.so", splitting on whitespace gives
            // parts[1] = "4567", which is taken as the pid.
            for (String line : psOutput.split("\n")) {
                Log.d("Tun2socks", "line: " + line);
                if (line.contains("libtun2socks")) {
                    String[] parts = line.split("\\s+");
                    if (parts.length > 1) {
                        String pid = parts[1];
                        Log.d("Tun2socks", "kill pid: " + pid);
                        // A pid field that is not numeric throws here, and the outer catch then
                        // ends the whole scan.
                        android.os.Process.killProcess(Integer.parseInt(pid));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // Entry point for the runnable started by sendFd.
    public static void a(Tun2socks tun2socks, FileDescriptor fileDescriptor) {
        // Runs on the thread started by sendFd and returns once the descriptor is sent or the
        // running flag is cleared.
        tun2socks.sendFdUntilConnected(fileDescriptor);
    }

    public int getLastExitCode() {
        return lastExitCode;
    }

    public String getLastExitOutput() {
        return lastExitOutput;
    }

    public File getSocketPath() {
        return mSocketPath;
    }

    /**
     * Holds the command-line settings with usable defaults; only sockpath has none until start
     * fills it in.
     */
    public static class Tun2socksConfigure {
        private String ipaddr = "26.26.26.2";
        private String netmask = "255.255.255.252";
        private String server = "127.0.0.1:8086";
        private String dns = "127.0.0.1:8053";
        private int tunmtu = 2500;
        private String loglevel = "debug";
        private boolean udprelay = true;
        private String sockpath;
        private boolean enableIPv6 = false;
        private String ip6addr = null;
        /**
         * While this stays 0, start leaves out the IPv6 address even if enableIPv6 is true.
         */
        private int ip6prefixlen = 0;

        public String getDns() {
            return dns;
        }

        public String getIp6addr() {
            return ip6addr;
        }

        public int getIp6prefixlen() {
            return ip6prefixlen;
        }

        public String getIpaddr() {
            return ipaddr;
        }

        public String getLoglevel() {
            return loglevel;
        }

        public String getNetmask() {
            return netmask;
        }

        public String getServer() {
            return server;
        }

        public String getSockpath() {
            return sockpath;
        }

        public int getTunmtu() {
            return tunmtu;
        }

        public boolean isEnableIPv6() {
            return enableIPv6;
        }

        public boolean isUdprelay() {
            return udprelay;
        }

        public void setDns(String dns) {
            this.dns = dns;
        }

        public void setEnableIPv6(boolean enableIPv6) {
            this.enableIPv6 = enableIPv6;
        }

        public void setIp6addr(String ip6addr) {
            this.ip6addr = ip6addr;
        }

        public void setIp6prefixlen(int ip6prefixlen) {
            this.ip6prefixlen = ip6prefixlen;
        }

        public void setIpaddr(String ipaddr) {
            this.ipaddr = ipaddr;
        }

        public void setLoglevel(String loglevel) {
            this.loglevel = loglevel;
        }

        public void setNetmask(String netmask) {
            this.netmask = netmask;
        }

        public void setServer(String server) {
            this.server = server;
        }

        public void setSockpath(String sockpath) {
            this.sockpath = sockpath;
        }

        public void setTunmtu(int tunmtu) {
            this.tunmtu = tunmtu;
        }

        public void setUdprelay(boolean udprelay) {
            this.udprelay = udprelay;
        }
    }
}
