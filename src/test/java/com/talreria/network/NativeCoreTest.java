package com.talreria.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;

/**
 * The native libraries' stand-ins, loaded for real in the Robolectric sandbox, as the app calls them.
 * Robolectric instruments no app package, so System.loadLibrary and the native methods stay the JVM's.
 * A JNI library binds to one class loader: the tests load it only while they all share one sandbox,
 * i.e. no @Config changes sdk, shadows, instrumentedPackages or a mode (robolectric.properties does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeCoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    public void coreServesTunStatusAndRelaysSocksUntilStopped() throws Exception {
        assertTrue(VpkCore.getLoadError(), VpkCore.isLoaded());
        int control = freePort(), proxy = freePort();
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = echo.accept()) {
                    s.getOutputStream().write(s.getInputStream().read());
                } catch (IOException ignored) {
                }
            }).start();
            assertEquals(0, VpkCore.start(tmp.newFolder("data").getPath(), tmp.newFolder("res").getPath(), control, proxy, 0));
            try {
                assertEquals(1, VpkCore.isReady());
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + control
                        + "/module/smart_router/control/tun_status?probe=1").openConnection();
                assertEquals(200, c.getResponseCode());
                JSONObject status = new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
                // no TUN handed over yet: the data plane is not ok
                assertFalse(status.getBoolean("ok"));
                assertFalse(status.getBoolean("bridge_alive"));
                assertEquals(0, status.getLong("consecutive_io_errors"));

                try (Socket s = new Socket("127.0.0.1", proxy)) {
                    s.setSoTimeout(5000);
                    OutputStream out = s.getOutputStream();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    out.write(new byte[] {5, 1, 0});
                    byte[] method = new byte[2];
                    in.readFully(method);
                    assertArrayEquals(new byte[] {5, 0}, method);
                    int port = echo.getLocalPort();
                    out.write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
                    byte[] reply = new byte[10];
                    in.readFully(reply);
                    assertEquals(0, reply[1]);
                    out.write('x');
                    assertEquals('x', in.read());
                }
            } finally {
                VpkCore.stop();
                VpkCore.stop();
            }
        }
        assertEquals(0, VpkCore.isReady());
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", control), 500);
            fail("control port still open after stop");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void crashHandlerLeavesTheJvmItsSignalsAndRecordsARealFault() throws Exception {
        File marker = new File(tmp.getRoot(), "native_crash.marker");
        NativeCrashGuard.installHandler(marker.getPath());
        // the JVM turns these null dereferences into exceptions through its own SIGSEGV handler
        Object nothing = null;
        int caught = 0;
        for (int i = 0; i < 20000; i++) {
            try {
                nothing.hashCode();
            } catch (NullPointerException e) {
                caught++;
            }
        }
        System.gc();
        assertEquals(20000, caught);
        assertNull(NativeCrashGuard.consumePending(marker.getPath()));

        // a real fault, in a process of its own that installs the same handler
        String dir = System.getProperty("java.library.path").split(File.pathSeparator)[0];
        Process probe = new ProcessBuilder(new File(dir, "crash_probe").getPath(), marker.getPath()).start();
        assertEquals(128 + 11, probe.waitFor());
        String report = NativeCrashGuard.consumePending(marker.getPath());
        assertTrue(report, report.startsWith("sig=11 ") && report.contains("sigName=SIGSEGV")
                && report.contains("buildids=[") && report.contains("crash_probe+0x"));
        assertFalse(marker.exists());
    }

    @Test
    public void signatureCheckComparesTheAppsOwnCertificate() throws Exception {
        byte[] cert = {0x30, 0x03, 0x02, 0x01, 0x07};
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert);
        assertEquals("no certificate to compare with", -2, NativeRisk.nativeCheckSig(digest));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(cert)};
        assertEquals(1, NativeRisk.nativeCheckSig(digest));
        digest[31] ^= 1;
        assertEquals(0, NativeRisk.nativeCheckSig(digest));
    }
}
