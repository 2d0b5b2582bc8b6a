/*
 * Runs RequestHandler and HttpUtils against a BackendServer started for each test on a free
 * loopback port, serving one canned JSON answer from a temporary data folder. setUp points the
 * app's hosts at that server and registers the device, so later requests are signed with an
 * enrolled kid. Tests then steer the server (secCodeNext) or the app's state (host list, current
 * host, stored kid, clock anchor) and read back what the server recorded through received and
 * await.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.talreria.open.http.RequestHandler;
import com.talreria.open.util.HttpUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RequestHandler's rules (host rewrite, security codes) and HttpUtils' stats, tracks and error reports, at the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestPathTest {
    private static final String PATH = "/api/v1/user/info";
    private static final String ANSWER = "{\"status\":1,\"name\":\"n\"}";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The server's default route maps /api/v1/user/info to api/v1/user/info.json under its
        // data folder, so this file is what PATH answers with.
        File answer = new File(data.getRoot(), "api/v1/user/info.json");
        answer.getParentFile().mkdirs();
        Files.write(answer.toPath(), ANSWER.getBytes(StandardCharsets.UTF_8));
        server = BackendServer.start(0, data.getRoot());
        TestHosts.use(server.baseUrl());
        // Enrolls a kid through the server's challenge and enroll handshake, so the signed
        // requests below carry a key the server knows.
        assertTrue(DeviceIdentity.getInstance().ensureRegistered());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String request(String url, String config) {
        RequestHandler.Config c = AppContainer.instance.gson.fromJson(config, RequestHandler.Config.class);
        return RequestHandler.getInstance().request(url, "{\"a\":1}", "POST", c);
    }

    @Test
    public void anUrlOnAnotherApiHostGoesToThePickedOne() throws Exception {
        // A loopback port whose socket is already closed, so nothing answers there; the request
        // can only get ANSWER if it is sent to the picked host instead.
        String old = TestHosts.dead();
        AppContainer.instance.hosts.add(old);

        assertEquals(ANSWER, request(old + PATH, "{}"));
    }

    @Test
    public void paramsReachTheServerWholeInAFormBodyOrTheQuery() throws Exception {
        RequestHandler.Config form = AppContainer.instance.gson.fromJson(
                "{\"headers\":{\"Content-Type\":\"application/x-www-form-urlencoded\"}}", RequestHandler.Config.class);
        // The value holds & and = on purpose: the server splits form pairs on & before
        // URL-decoding, so q arrives whole only if the client encoded it.
        RequestHandler.getInstance().post(server.baseUrl() + PATH, "{\"q\":\"a&b=c d\"}", form);
        assertEquals("a&b=c d", server.received(PATH).get(0).param("q"));

        assertEquals(ANSWER, RequestHandler.getInstance().get(server.baseUrl() + PATH, "{\"q\":\"x y\"}", null));
        assertEquals("x y", server.await(PATH, 2, 10000L).get(1).query.get("q"));
    }

    @Test
    public void securityCodesAreResyncedOrHandedToTheHandler() throws Exception {
        // Only the next /api request gets 1006, and the server never gives 1006 to a request
        // carrying X-Ts-Resync, so the retry is answered.
        server.secCodeNext(1006, 1);
        assertEquals(ANSWER, request(server.baseUrl() + PATH, "{}"));
        List<BackendServer.Req> got = server.received(PATH);
        assertEquals("1", got.get(got.size() - 1).header("X-Ts-Resync"));

        // The server's signatureCode finds no key for this kid and answers 1007; the test expects
        // the client to surface it as SEC_1007 and drop the stored kid.
        DeviceIdentity.getInstance().store.putString("x_kid", "k-never-issued");
        JSONObject failed = new JSONObject(request(server.baseUrl() + PATH, "{}"));
        assertEquals("SEC_1007", failed.getString("code"));
        assertEquals(null, DeviceIdentity.getInstance().getKid());
    }

    @Test
    public void statsTracksAndErrorReportsArriveWithTheirFields() throws Exception {
        HttpUtils.stat("VPN_CONNECTED", "up");
        HttpUtils.track("share_done", "", "wx");
        HttpUtils.reportError("WEB_SHOW_ERR", "blank");

        BackendServer.Req stat = server.await("/api/v1/log/re", 1, 10000L).get(0);
        assertEquals("2001", stat.param("eid"));
        assertEquals("VPN_CONNECTED", stat.param("type"));
        assertEquals("up", stat.param("label"));
        JSONObject track = new JSONObject(server.await("/api/v1/log/track", 1, 10000L).get(0).text());
        assertEquals("share_done", track.getString("e"));
        assertEquals("wx", track.getString("t"));
        BackendServer.Req error = server.await("/api/v1/log/rx", 1, 10000L).get(0);
        assertEquals("error", error.param("type"));
        assertEquals("event=WEB_SHOW_ERR blank", error.param("value"));
    }

    @Test
    public void pendingStatsWaitForAHostAndAreSentOnceOneIsReady() throws Exception {
        // Empties the queue so only the stat enqueued below is sent; with no current host the
        // first flush must leave it queued.
        StatManager.store.encode("pending_stats", "");
        AppContainer.instance.hostFailover.currentHost = null;
        StatManager.enqueuePendingStat("VPN_BIND_FAIL", "queued");
        StatManager.flushPendingStats();
        AppContainer.instance.hostFailover.setCurrentHost(server.baseUrl());
        StatManager.flushPendingStats();

        BackendServer.Req stat = server.await("/api/v1/log/re", 1, 10000L).get(0);
        assertEquals("VPN_BIND_FAIL", stat.param("type"));
        assertTrue(stat.param("label"), stat.param("label").startsWith("queued deferred=1 origTs="));
    }

    @Test
    public void aRequestSignedBeforeTheClockIsAnchoredIsReportedOnceItIs() throws Exception {
        SecurityClock.anchor = null;
        SecurityClock.offsetMs = 0L;
        // Clears the anchor, the offset and the once-only fallback flag, so the first stat below
        // goes out before any anchor exists.
        StatManager.clockFallbackRecorded.set(false);

        HttpUtils.stat("VPN_CONNECTED", "first");
        server.await("/api/v1/log/re", 1, 10000L);
        HttpUtils.stat("VPN_CONNECTED", "second");

        List<BackendServer.Req> stats = server.await("/api/v1/log/re", 3, 10000L);
        // After the first stat, the fallback report and the second stat can reach the server in
        // either order, so the fallback is looked for at index 1 or 2.
        BackendServer.Req fallback = stats.get(1).param("type").equals("SEC_CLOCK_FALLBACK") ? stats.get(1) : stats.get(2);
        assertEquals("SEC_CLOCK_FALLBACK", fallback.param("type"));
        assertTrue(fallback.param("label"), fallback.param("label").startsWith("src=wall "));
    }
}
