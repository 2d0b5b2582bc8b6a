/*
 * Stand-in for the device's VPN facility (the OS TUN device behind VpnService.Builder), which the
 * JVM doesn't have: under Robolectric the real Builder fails (InetAddress.parseNumericAddress is
 * Android-only) and establish() reaches no system service. This shadow records the settings the
 * app gives the builder, checks package names as the system does, and establish() hands back a
 * real file descriptor: the read end of an OS pipe, whose write end stands for the kernel side of
 * the TUN (bytes written there arrive as packets; closing it ends the device). Without VPN consent
 * (VpnService.prepare != null) establish() returns null, as on a device.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package shadows;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder whose establish() last handed out a TUN. */
    public static volatile ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder real;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public int mtu;
    public String session;
    public PendingIntent configureIntent;
    public boolean metered = true;
    /** The kernel side of the established TUN. */
    public Pipe.SinkChannel tunPeer;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        installed(packageName);
        allowedApplications.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        installed(packageName);
        disallowedApplications.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return real;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        this.configureIntent = intent;
        return real;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        this.metered = metered;
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        Set<String> known = new HashSet<>(pipes().values());
        Pipe pipe = Pipe.open();
        int readFd = -1;
        for (Map.Entry<Integer, String> end : pipes().entrySet()) {
            // the new pipe (an inode not held before), its read-only end
            if (!known.contains(end.getValue()) && accessMode(end.getKey()) == 0) {
                readFd = end.getKey();
            }
        }
        if (readFd < 0) {
            throw new IOException("TUN stand-in: pipe descriptor not found");
        }
        tunPeer = pipe.sink();
        lastEstablished = this;
        return new TunDescriptor(pipe.source(), readFd);
    }

    private void installed(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    // the pipe descriptors this process holds: fd -> "pipe:[inode]"
    private static Map<Integer, String> pipes() {
        Map<Integer, String> pipes = new HashMap<>();
        String[] fds = new File("/proc/self/fd").list();
        for (String fd : fds == null ? new String[0] : fds) {
            try {
                String link = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)).toString();
                if (link.startsWith("pipe:")) {
                    pipes.put(Integer.valueOf(fd), link);
                }
            } catch (IOException gone) {
                // closed meanwhile (the listing's own descriptor, another thread's)
            }
        }
        return pipes;
    }

    // O_ACCMODE of an open descriptor: 0 read-only, 1 write-only
    private static int accessMode(int fd) {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/self/fdinfo/" + fd))) {
                if (line.startsWith("flags:")) {
                    return Integer.parseInt(line.substring(6).trim(), 8) & 3;
                }
            }
        } catch (IOException gone) {
            // closed meanwhile
        }
        return -1;
    }

    /** The established TUN as the app holds it: a real descriptor, handed over by detachFd(). */
    static final class TunDescriptor extends ParcelFileDescriptor {
        private final Pipe.SourceChannel channel;
        private final int fd;
        private boolean detached;

        TunDescriptor(Pipe.SourceChannel channel, int fd) {
            super((ParcelFileDescriptor) null);
            this.channel = channel;
            this.fd = fd;
        }

        @Override
        public int getFd() {
            return fd;
        }

        @Override
        public int detachFd() {
            // the taker closes it from now on; the channel is dropped unclosed (channels have no cleaner)
            detached = true;
            return fd;
        }

        @Override
        public void close() throws IOException {
            if (!detached) {
                channel.close();
            }
        }
    }
}
