/*
 * Exercises VpnQuotaManager.start against quota records written through VpnQuotaStore, and the
 * store's own write and read. The store helper writes a record for the service's current user, so
 * each start in the first test reads what the step before it left. Today's use is carried over,
 * use beyond a smaller total gives an expired quota that tears the service down, and a record from
 * another day is ignored. The second test checks that the file on disk is lowercase hex without
 * the plain text and reads back to identical JSON.
 */
package com.talreria.open.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The quota rules the countdown rests on: what a start carries over, and the quota file's round trip. */
@RunWith(RobolectricTestRunner.class)
public class QuotaRulesTest {
    /**
     * remainingSeconds is derived as total minus used, so total 100 and used 40 store remaining
     * 60.
     */
    private static void store(LocalVPNService service, String date, String status, long total, long used) throws Exception {
        JSONObject s = new JSONObject().put("status", status).put("date", date).put("totalSeconds", total)
                .put("usedSeconds", used).put("remainingSeconds", total - used);
        VpnQuotaStore.writeToPublicFile(service, service.currentUserKey(), s.toString());
    }

    @Test
    public void aStartCarriesTodaysUsageAndNeverHandsOutMoreThanTheTotal() throws Exception {
        LocalVPNService service = Robolectric.buildService(LocalVPNService.class).create().get();
        VpnQuotaManager quota = new VpnQuotaManager(service, service);
        store(service, service.todayString(), "COUNTDOWN", 100, 40);
        // A total of 100 with 40 already used today leaves 60.
        assertEquals(60, quota.start(100, true).remainingSeconds);
        quota.stopTimer();
        // a smaller total than today's use leaves nothing: expired at once, and the VPN stops
        VpnQuotaManager.QuotaState spent = new VpnQuotaManager(service, service).start(30, true);
        assertEquals(VpnQuotaManager.QuotaStatus.EXPIRED, spent.status);
        assertEquals(30, spent.usedSeconds);
        assertEquals(0, spent.remainingSeconds);
        // The expiry tears the service down on another thread, so this polls for up to 50 rounds
        // of 100 ms.
        for (int i = 0; i < 50 && !service.tearingDown; i++) {
            Thread.sleep(100);
        }
        assertTrue(service.tearingDown);
        // yesterday's use doesn't count today
        store(service, "20000101", "EXPIRED", 100, 100);
        quota = new VpnQuotaManager(service, service);
        VpnQuotaManager.QuotaState fresh = quota.start(100, true);
        // The timer is stopped before the asserts so it cannot keep counting into later tests.
        quota.stopTimer();
        assertEquals(100, fresh.remainingSeconds);
        assertEquals(VpnQuotaManager.QuotaStatus.COUNTDOWN, fresh.status);
    }

    @Test
    public void quotaFileIsCipheredHexThatReadsBackWhole() throws Exception {
        Context context = Robolectric.buildService(LocalVPNService.class).create().get();
        String json = "{\"status\":\"COUNTDOWN\",\"date\":\"20260101\",\"totalSeconds\":7200,\"usedSeconds\":15,"
                + "\"remainingSeconds\":7185,\"lastUpdateTime\":1767225600,\"deviceId\":\"d-1\",\"userId\":\"42\"}";
        VpnQuotaStore.writeToPublicFile(context, "42", json);
        String onDisk = Files.readString(VpnQuotaStore.getQuotaFile(context, "42").toPath());
        // Hex-only content with no plain status word shows the file does not hold the JSON as
        // text.
        assertTrue(onDisk.matches("[0-9a-f]+"));
        assertFalse(onDisk.contains("COUNTDOWN"));
        VpnQuotaManager.QuotaState read = VpnQuotaStore.readState(context, "42");
        // toJson must rebuild the input exactly, field order included, so every field survives the
        // write and read.
        assertEquals(json, VpnQuotaStore.toJson(read, "42"));
    }
}
