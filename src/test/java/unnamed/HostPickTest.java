/*
 * Exercises host selection in AppContainer: a Session's speed test over the hosts TestHosts
 * configures, and HostFailover's runtime strike counting. Each test starts a fresh local
 * BackendServer, and TestHosts.dead() supplies hosts that refuse connections, so each test sets
 * host order and liveness itself. speedTest() builds a Session from the shared container's parts
 * and blocks until it signals ready.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import java.net.ConnectException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The speed test and the failover manager against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HostPickTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static AppContainer.Session speedTest() {
        AppContainer c = AppContainer.instance;
        // The Session reuses the container's context, prefs, store, config, options, client,
        // listener and handler. The test fails if readySignal does not open within 10 s.
        AppContainer.Session s = new AppContainer.Session(c.context, c.prefs, c.store, c.config, c.options, c.client,
                c.listener, c.handler);
        s.start();
        assertTrue(s.readySignal.block(10000L));
        return s;
    }

    @Test
    public void speedTestPicksTheLiveHost() throws Exception {
        TestHosts.use(TestHosts.dead(), server.baseUrl());
        // Clearing the current host makes the speed test choose from scratch rather than keep a
        // host from an earlier test.
        AppContainer.instance.hostFailover.currentHost = null;

        AppContainer.Session s = speedTest();

        assertTrue(s.success.get());
        assertEquals(server.baseUrl(), s.getHost());
        assertEquals(server.baseUrl(), AppContainer.instance.getHost());
    }

    @Test
    public void withEveryHostDownTheSummaryNamesEachFallbackIncluded() throws Exception {
        String dead = TestHosts.dead();
        String deadFallback = TestHosts.dead();
        TestHosts.use(dead);
        // Fallback hosts are tried as well, so the summary must name this one even though
        // TestHosts never lists it.
        AppContainer.instance.fallbackHosts.add(deadFallback);

        AppContainer.Session s = speedTest();

        assertFalse(s.success.get());
        String summary = s.failureSummary();
        // The summary is "no host answered: " followed by each host tried with " -> " and the
        // error name.
        assertTrue(summary, summary.startsWith("no host answered: ") && summary.contains(dead + " -> ConnectException")
                && summary.contains(deadFallback + " -> "));
    }

    @Test
    public void repeatedFailuresMoveThePickedHostAndReportTheSwitch() throws Exception {
        String dead = TestHosts.dead();
        TestHosts.use(dead, server.baseUrl());
        DeviceIdentity.getInstance().markFailOpen("test");
        HostFailover failover = AppContainer.instance.hostFailover;

        // Failure, answer, failure, failure gives two strikes, because the answer resets the
        // count. The fifth call makes three failures in a row, after which the picked host has
        // moved to the live server.
        failover.recordResult(dead, new ConnectException());
        failover.recordResult(dead, null);
        failover.recordResult(dead, new ConnectException());
        failover.recordResult(dead, new ConnectException());
        assertEquals("an answer clears the strikes", Integer.valueOf(2), failover.strikes.get(dead));
        failover.recordResult(dead, new ConnectException());

        List<BackendServer.Req> stats = server.await("/api/v1/log/re", 1, 10000L);
        assertEquals(server.baseUrl(), AppContainer.instance.getHost());
        assertEquals("HOST_FAILOVER", stats.get(0).param("type"));
        // The label starts with the phase, the source and the from and to hosts of the switch.
        assertTrue(stats.get(0).param("label"), stats.get(0).param("label").startsWith(
                "phase=switch src=runtime from=" + dead + " to=" + server.baseUrl()));
    }
}
