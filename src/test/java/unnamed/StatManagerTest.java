package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stats: events posted to /api/v1/log/re, and the pending queue sent once the host and handshake are ready. */
@RunWith(RobolectricTestRunner.class)
public class StatManagerTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(0, null);
        for (String key : StatManager.store.allKeys()) {
            StatManager.store.removeValueForKey(key);
        }
    }

    @After
    public void tearDown() {
        backend.stop();
        DeviceIdentity.getInstance().failOpen = false;
    }

    private List<String> sent(int count) throws Exception {
        List<String> out = new ArrayList<>();
        for (BackendServer.Req r : backend.await("/api/v1/log/re", count, 5000)) {
            out.add(r.param("type") + ": " + r.param("label"));
        }
        return out;
    }

    @Test
    public void queuedStatsAreSentLaterMarkedDeferred() throws Exception {
        AppContainer.instance.hostFailover.setCurrentHost("");
        StatManager.enqueuePendingStat("KEEPALIVE_GUIDE", "phase=x");
        StatManager.flushPendingStats();
        AppContainer.instance.hostFailover.setCurrentHost(backend.baseUrl());
        DeviceIdentity.getInstance().failOpen = true;
        StatManager.flushPendingStats();
        StatManager.reportEvent("DATAPLANE_WEDGE", "phase=diag");

        List<String> sent = sent(2);
        assertEquals(sent.toString(), 2, sent.size());
        assertTrue(sent.toString(), sent.contains("DATAPLANE_WEDGE: phase=diag"));
        assertTrue(sent.toString(), sent.stream().anyMatch(s -> s.startsWith("KEEPALIVE_GUIDE: phase=x deferred=1 origTs=")));
        assertEquals("", StatManager.store.decodeString("pending_stats", ""));
    }

    /** The queue keeps the newest 30; a recovery is reported only within 5 min of the kill it pairs with. */
    @Test
    public void queueKeepsNewestThirtyAndRecoveryPairsOnlyWithARecentKill() throws Exception {
        AppContainer.instance.hostFailover.setCurrentHost(backend.baseUrl());
        for (int i = 0; i < 32; i++) {
            StatManager.enqueuePendingStat("T", "n=" + i);
        }
        String[] queue = StatManager.store.decodeString("pending_stats", "").split("\n");
        assertEquals(30, queue.length);
        assertTrue(queue[0], queue[0].endsWith("\tn=2"));

        StatManager.store.encode("dataplane_wedge_kill", (System.currentTimeMillis() - 400_000L) + "\tstale");
        StatManager.reportProbeRecoveryIfWedged("");
        StatManager.store.encode("dataplane_wedge_kill", (System.currentTimeMillis() - 1_000L) + "\tfresh");
        StatManager.reportProbeRecoveryIfWedged("");
        List<String> sent = sent(1);
        Thread.sleep(300);
        assertEquals(1, backend.received("/api/v1/log/re").size());
        assertTrue(sent.get(0), sent.get(0).matches("DATAPLANE_WEDGE: phase=probe_recovered downMs=\\d+ orig=\\[fresh]"));
    }
}
