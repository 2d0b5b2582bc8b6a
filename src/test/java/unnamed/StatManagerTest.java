/*
 * Checks StatManager's immediate event reports, its capped pending queue and its kill/recovery
 * pairing against a BackendServer with no data folder, reading stats back from /api/v1/log/re.
 * setUp removes every StatManager store key, so no queued line or kill marker carries over between
 * tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stats posted to /api/v1/log/re (the pending queue's sending is RequestPathTest's). */
@RunWith(RobolectricTestRunner.class)
public class StatManagerTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(0, null);
        TestHosts.use(backend.baseUrl());
        assertTrue(DeviceIdentity.getInstance().ensureRegistered());
        for (String key : StatManager.store.allKeys()) {
            StatManager.store.removeValueForKey(key);
        }
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String sent() throws Exception {
        // Waits up to 5 s for the first stat and renders it as "type: label".
        BackendServer.Req r = backend.await("/api/v1/log/re", 1, 5000).get(0);
        return r.param("type") + ": " + r.param("label");
    }

    /** An event goes out at once; the pending queue keeps its newest 30 lines. */
    @Test
    public void eventGoesOutAtOnceAndTheQueueKeepsTheNewestThirty() throws Exception {
        StatManager.reportEvent("DATAPLANE_WEDGE", "phase=diag");
        assertEquals("DATAPLANE_WEDGE: phase=diag", sent());

        // 32 lines go in (n=0 to n=31); keeping the newest 30 drops n=0 and n=1, so the oldest
        // line left ends with a tab and n=2.
        for (int i = 0; i < 32; i++) {
            StatManager.enqueuePendingStat("T", "n=" + i);
        }
        String[] queue = StatManager.store.decodeString("pending_stats", "").split("\n");
        assertEquals(30, queue.length);
        assertTrue(queue[0], queue[0].endsWith("\tn=2"));
    }

    /** A recovery is reported only within 5 min of the kill marker it pairs with; a stale one is dropped. */
    @Test
    public void recoveryPairsOnlyWithARecentKill() throws Exception {
        // 400 000 ms is past the 5 min (300 000 ms) pairing limit, so this marker must not be
        // reported; the one written below is 1 s old.
        StatManager.store.encode("dataplane_wedge_kill", (System.currentTimeMillis() - 400_000L) + "\tstale");
        StatManager.reportProbeRecoveryIfWedged("");
        StatManager.store.encode("dataplane_wedge_kill", (System.currentTimeMillis() - 1_000L) + "\tfresh");
        StatManager.reportProbeRecoveryIfWedged("");

        String sent = sent();
        // Gives a late report of the stale marker time to arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(1, backend.received("/api/v1/log/re").size());
        assertTrue(sent, sent.matches("DATAPLANE_WEDGE: phase=probe_recovered downMs=\\d+ orig=\\[fresh]"));
    }
}
