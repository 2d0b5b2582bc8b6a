/*
 * Runs DeviceIdentity's handshake against a fresh local BackendServer in each test, with TestHosts
 * setting which hosts the app tries and in what order. After each ensureRegistered call, the tests
 * compare what the server received (enroll requests, stat posts and their headers) with what the
 * client recorded (kid, failKind, failTrace and queued stats). The last test installs a
 * SecurityFailureHandler listener that logs which dialog each code would show, and resets it to
 * null when done.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.talreria.open.util.HttpUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The security handshake (challenge, enroll, kid), its host failover, and the server's rejections. */
@RunWith(RobolectricTestRunner.class)
public class HandshakeTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFreshInstallEnrollsKeepsItsKidAndSignsItsRequests() throws Exception {
        TestHosts.use(server.baseUrl());
        DeviceIdentity identity = DeviceIdentity.getInstance();
        // With no kid held yet, the enroll below is this install's first.
        assertNull(identity.getKid());

        assertTrue(identity.ensureRegistered());
        String kid = identity.getKid();
        // kids() maps each enrolled kid to its enroll body. The did in that body must equal the
        // device id the app reports.
        JSONObject enrolled = new JSONObject(server.kids().get(kid));
        assertEquals(MainApplication.instance.manager.obtainDeviceId(), enrolled.getString("did"));
        // Once a kid is held, a second call sends no new enroll, so exactly one reaches the
        // server.
        assertTrue(identity.ensureRegistered());
        assertEquals(1, server.received("/api/v1/handshake/enroll").size());

        // A stat sent after enrollment carries the kid in X-Kid, and the server answers it with
        // 200.
        HttpUtils.stat("VPN_CONNECTED", "signed");
        BackendServer.Req stat = server.await("/api/v1/log/re", 1, 10000L).get(0);
        assertEquals(kid, stat.header("X-Kid"));
        assertEquals(200, stat.status);
    }

    /** An enroll for a challenge this server never issued is refused, and the client's failure is ENRL. */
    @Test
    public void anEnrollForAChallengeNotIssuedHereIsRefused() throws Exception {
        TestHosts.use(server.baseUrl());
        // This challenge is set on the client and was never handed out by this server. The enroll
        // that uses it gets 403, and the client files the failure as ENRL.
        AttestationState.instance().setChallenge(new byte[32]);

        assertFalse(DeviceIdentity.getInstance().ensureRegistered());
        assertEquals("ENRL", DeviceIdentity.getInstance().failKind);
        assertEquals(403, server.received("/api/v1/handshake/enroll").get(0).status);
    }

    @Test
    public void aNetworkFailureMovesTheHandshakeToAnotherHost() throws Exception {
        String dead = TestHosts.dead();
        // The dead host is tried first and the server second, so the first challenge request fails
        // to connect.
        TestHosts.use(dead, server.baseUrl());

        assertTrue(DeviceIdentity.getInstance().ensureRegistered());

        assertEquals(server.baseUrl(), AppContainer.instance.getHost());
        String trace = DeviceIdentity.getInstance().failTrace;
        // The trace begins with the dead host, the step name challenge and net:ConnectException,
        // separated by |.
        assertTrue(trace, trace.startsWith(dead + "|challenge|net:ConnectException|"));
        BackendServer.Req stat = server.await("/api/v1/log/re", 1, 10000L).get(0);
        // The switch is reported as a HANDSHAKE_FAILOVER stat to the host that answered.
        assertEquals("HANDSHAKE_FAILOVER", stat.param("type"));
    }

    @Test
    public void withEveryHostDownTheFailureIsNetworkAndQueuedForLater() throws Exception {
        TestHosts.use(TestHosts.dead(), TestHosts.dead());
        DeviceIdentity identity = DeviceIdentity.getInstance();

        assertFalse(identity.ensureRegistered());

        // With no host reachable, failKind is NET, which isFatalFailure does not treat as fatal.
        // The failure stat is kept in pending_stats, its type followed by a tab, to be sent later.
        assertEquals("NET", identity.failKind);
        assertFalse(DeviceIdentity.isFatalFailure(identity.failKind));
        assertTrue(StatManager.store.decodeString("pending_stats", "").contains("SEC_HANDSHAKE_FAIL\t"));
    }

    @Test
    public void securityCodesTakeTheirPaths() {
        TestHosts.use(server.baseUrl());
        StringBuilder shown = new StringBuilder();
        SecurityFailureHandler.listener = new SecurityFailureHandler.SecurityListener() {
            @Override
            public void showSecurityFailOpenRejectedDialog(String errCode) {
                shown.append("rejected:").append(errCode).append(' ');
            }

            @Override
            public void showSecurityRuntimeRestartDialog(int code) {
                shown.append("restart:").append(code).append(' ');
            }

            @Override
            public void showSecurityTerminalDialog(int code) {
                shown.append("terminal:").append(code).append(' ');
            }
        };
        DeviceIdentity identity = DeviceIdentity.getInstance();
        // Code 1009 ends the fail-open state and records when it was rejected, checked to be
        // within the last 10 s. The listener receives ERR_SEC_ followed by the fail-open reason,
        // EXCP.
        identity.markFailOpen("EXCP");
        SecurityFailureHandler.onVerifyFailure(1009);
        assertFalse(identity.isFailOpen());
        long rejectedAt = identity.store.getLong("gate_fail_open_rejected_at", 0L);
        assertTrue(System.currentTimeMillis() - rejectedAt < 10000L);

        // With a kid stored, two 1008 codes clear the kid but show the terminal dialog only once,
        // as the expected string proves. 1010 then asks for a restart.
        identity.store.putString("x_kid", "k1");
        SecurityFailureHandler.onVerifyFailure(1008);
        SecurityFailureHandler.onVerifyFailure(1008);
        SecurityFailureHandler.onVerifyFailure(1010);
        assertNull(identity.getKid());
        assertEquals("rejected:ERR_SEC_EXCP terminal:1008 restart:1010 ", shown.toString());
        // The listener is static, so it is reset here to keep it from reaching other tests.
        SecurityFailureHandler.listener = null;
    }
}
