/*
 * Drives LocalVPNService end to end under Robolectric against a local BackendServer. Each test
 * first points the app's current host and the direct probe host at that server, then builds the
 * service as Android would. bindAndStartCore binds the service through VpnManager and waits for
 * the core. startVpn then opens a countdown quota and waits until the TUN probe reports ok. The
 * tests check setup, teardown, quota expiry, wedge diagnosis, binder-death rebinds and crash
 * reports against what the backend received. tearDown stops the quota timer, destroys the service
 * and resets VpnManager's and VpkCore's static state, which would otherwise carry into the next
 * test.
 */
package com.talreria.open.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talreria.network.VpkCore;
import com.talreria.network.VpnConfig;
import com.talreria.network.VpnThread;
import com.talreria.network.protocol.ip.IpAddress;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.BackendServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;
import shadows.ShadowVpnServiceBuilder;
import unnamed.AppContainer;
import unnamed.MainApplication;
import unnamed.ProberTask;
import unnamed.StatManager;
import unnamed.VpnBinderDeathRecipient;
import unnamed.VpnManager;

/** The VPN service's jobs, through VpnManager and the binder as the page drives them, with the native core stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalVPNServiceTest {
    private Application app;
    private BackendServer backend;
    /**
     * Left null by tests that never build the service; tearDown checks for that before destroying
     * it.
     */
    private LocalVPNService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; the test reads the chosen one back through
        // baseUrl.
        backend = BackendServer.start(0, null);
        // The app's reports then reach this server, where backend.received and backend.await can
        // see them.
        AppContainer.instance.hostFailover.setCurrentHost(backend.baseUrl());
        // This is a static field, so it is set again before every test; loopback keeps direct
        // probes on the test machine.
        LocalVPNService.DIRECT_PROBE_HOST = "127.0.0.1";
        ShadowVpnService.setPrepareResult(null);   // the user's VPN consent
    }

    @After
    public void tearDown() {
        if (service != null) {
            // nothing of this service may run on into later tests (timer, prober, TUN, core)
            if (service.quotaManager != null) {
                service.quotaManager.stopTimer();
            }
            service.onDestroy();
        }
        // VpnManager and VpkCore hold static state that outlives the test, so the binding, pending
        // state and core are reset here.
        VpnManager.detachServiceReference("test");
        VpnManager.resetPendingState();
        VpkCore.stop();
        backend.stop();
    }

    /**
     * Polls every 100 ms for at most 100 rounds, about 10 s, then asserts, so a condition that
     * never holds fails instead of hanging the run.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Polls the requests logged for path for up to 50 rounds of 100 ms, about 5 s, and returns
     * whether any matched, leaving the assertion to the caller.
     */
    private boolean reported(String path, Predicate<BackendServer.Req> match) throws InterruptedException {
        for (int i = 0; i < 50 && backend.received(path).stream().noneMatch(match); i++) {
            Thread.sleep(100);
        }
        return backend.received(path).stream().anyMatch(match);
    }

    // the service created as Android would, bound through VpnManager with the core started (restartCore)
    private void bindAndStartCore() throws Exception {
        // create() runs onCreate as the system would; get() returns the instance whose fields the
        // tests read.
        service = Robolectric.buildService(LocalVPNService.class).create().get();
        // Makes bindService for LocalVPNService hand back this instance's binder, so VpnManager
        // talks to the service under test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalVPNService.class),
                service.onBind(new Intent(app, LocalVPNService.class)));
        VpnManager.restartCore();
        // Robolectric runs queued main-looper work, such as the service connection callback, only
        // when idled; core readiness is then polled.
        shadowOf(Looper.getMainLooper()).idle();
        await(VpnManager::isCoreReady);
    }

    private void startVpn(long totalSeconds) throws Exception {
        bindAndStartCore();
        // The JSON is built by concatenation, so startVpn(600) sends enableCountDown true with
        // totalSeconds 600.
        VpnManager.service.startVpnV2("{\"enableCountDown\":true,\"totalSeconds\":" + totalSeconds + "}");
        // The tunnel comes up asynchronously after this dispatch, so the TUN probe is polled
        // rather than checked once.
        VpnManager.dispatchAction(2);
        await(() -> LocalVPNService.probeTunStatus().ok);
    }

    @Test
    public void startBringsUpCoreTunAndNotification() throws Exception {
        bindAndStartCore();
        // The control port must be the same CONTROL_PORT in two places: the session store and the
        // launcher config file the core reads.
        assertEquals(LocalVPNService.CONTROL_PORT, LocalVPNService.sessionStore.decodeInt("vpk_port_control", 0));
        File launcher = new File(MainApplication.instance.manager.runningPath, "vpk/data/launcher/config.json");
        assertEquals("{\"control_port\":" + LocalVPNService.CONTROL_PORT + "}", Files.readString(launcher.toPath()).trim());

        // With no earlier use recorded today, a 600-second countdown reports all 600 seconds
        // remaining.
        JSONObject quota = new JSONObject(VpnManager.service.startVpnV2("{\"enableCountDown\":true,\"totalSeconds\":600}"));
        assertEquals("COUNTDOWN", quota.getString("status"));
        assertEquals(600, quota.getLong("remainingSeconds"));

        VpnManager.dispatchAction(2);
        await(() -> LocalVPNService.probeTunStatus().ok);
        // lastEstablished is the builder behind the most recent establish call, so it holds the
        // TUN's addresses, routes, DNS and excluded apps.
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished;
        assertEquals(List.of("10.0.0.2/24"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0"), tun.routes);
        assertEquals(List.of("1.1.1.1"), tun.dnsServers);
        // The app's own package is kept out of the tunnel.
        assertEquals(List.of(app.getPackageName()), tun.disallowedApplications);
        // The same notification id is checked as gone after a stop.
        assertEquals(17186, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(MainApplication.instance.manager.configStore.getBoolean("vpn_running", false));
    }

    /** A thread made for a reconnect before the old one is stopped keeps the service: it still builds its TUN. */
    @Test
    public void aReconnectThreadMadeBeforeTheOldOneStopsStillBuildsItsTun() throws Exception {
        bindAndStartCore();
        VpnConfig config = new VpnConfig.Builder().setMtu(1500).setIpAddress(new IpAddress("10.0.0.2", 24)).build();
        // Both threads exist before old is interrupted, as in a reconnect; next must still get the
        // service and build its TUN.
        VpnThread old = new VpnThread(service, config);
        VpnThread next = new VpnThread(service, config);
        old.interrupt();
        next.start();
        await(() -> LocalVPNService.probeTunStatus().ok);
        next.interrupt();
        // The join is bounded to 5 s so a stuck thread cannot hang the suite.
        next.join(5_000L);
    }

    @Test
    public void stopTearsDownAndReturnsTheQuota() throws Exception {
        startVpn(600);
        // The answer is the quota as it stood at stop, still COUNTDOWN with time left of the 600
        // s.
        JSONObject stopped = new JSONObject(VpnManager.stopVpnV2());
        assertEquals("COUNTDOWN", stopped.getString("status"));
        assertFalse(LocalVPNService.probeTunStatus().ok);
        // Stopping must clear the network change receiver and the prober's future, not just close
        // the TUN.
        assertNull(service.networkChangeReceiver);
        assertNull(service.proberFuture);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.renrarix.ACTION_VPN_STOPPED".equals(i.getAction())));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17186));
        assertFalse(MainApplication.instance.manager.configStore.getBoolean("vpn_running", true));
        // the main process uploads the final usage; unbound, the stored state answers
        assertEquals("COUNTDOWN", backend.await("/api/v1/log/quota/sync-usage", 1, 5000).get(0).param("status"));
        // A second stop reporting the same usedSeconds shows no time was counted after the first
        // stop.
        assertEquals(stopped.getLong("usedSeconds"), new JSONObject(VpnManager.stopVpnV2()).getLong("usedSeconds"));
    }

    @Test
    public void countdownRunsOutSyncsAndStopsTheVpn() throws Exception {
        // A 2-second quota runs out within the clock-advancing loop below.
        startVpn(2);
        ILocalVPNService binder = VpnManager.service;
        assertEquals("COUNTDOWN", new JSONObject(binder.getCountDownStatus()).getString("status"));
        // Each round moves Robolectric's clock by 1 s and sleeps 600 ms so the timer thread can
        // act; the loop ends once teardown starts or after 10 rounds.
        for (int i = 0; i < 10 && !service.tearingDown; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(600);
        }
        BackendServer.Req sync = backend.await("/api/v1/log/quota/sync-usage", 1, 5000).get(0);
        assertEquals("EXPIRED", sync.param("status"));
        // usedSeconds equals the 2-second total, so no time past the quota is counted.
        assertEquals("2", sync.param("usedSeconds"));
        await(() -> service.tearingDown && !LocalVPNService.probeTunStatus().ok);
        // the teardown runs on the quota timer's thread: it ends before the test goes on
        CountDownLatch tornDown = new CountDownLatch(1);
        // The handler runs posts in order, so when this runnable runs, the teardown queued before
        // it has finished.
        service.quotaManager.handler.post(tornDown::countDown);
        assertTrue(tornDown.await(10, TimeUnit.SECONDS));

        binder.releaseQuota();
        // After releaseQuota there is no countdown to report, and the binder answers null.
        assertNull(binder.getCountDownStatus());
    }

    @Test
    public void wedgedDataPlaneIsDiagnosedReportedAndSelfHealed() throws Exception {
        startVpn(600);
        ShadowVpnServiceBuilder.lastEstablished.tunPeer.close();   // the device goes away under the core
        await(() -> !LocalVPNService.probeTunStatus().ok);
        // The prober is run by hand three times against the dead TUN; the report, kill record and
        // self-heal alarm checked below are expected from these runs.
        for (int i = 0; i < 3; i++) {
            new ProberTask(service, 0).run();
        }
        assertTrue(reported("/api/v1/log/re", r -> "DATAPLANE_WEDGE".equals(r.param("type"))
                && r.param("label").startsWith("phase=diag")));
        assertTrue(StatManager.store.decodeString("dataplane_wedge_kill", "").length() > 0);
        // The next alarm's PendingIntent is unwrapped to the intent it would deliver, which must
        // carry the self-heal flag.
        Intent alarm = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        assertTrue(alarm.getBooleanExtra("vpn_self_heal", false));
    }

    @Test
    public void binderDeathRebindsWithinTheSelfHealLimit() throws Exception {
        bindAndStartCore();
        MainApplication.instance.manager.configStore.putBoolean("vpn_user_desired", true);
        // Clearing earlier starts leaves only the intents caused by the four deaths to be counted.
        shadowOf(app).clearStartedServices();
        for (int i = 0; i < 4; i++) {
            VpnManager.lastBindAttemptMs = 0L;   // each death comes more than 3 s after the last rebind
            new VpnBinderDeathRecipient().binderDied();
            // Idling 300 ms runs the rebind work queued on the main looper before the next death.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // four deaths in the window: three self-heal rebinds, then a plain rebind
        assertEquals(3, shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getBooleanExtra("vpn_self_heal", false)).count());
        // After all four deaths VpnManager is bound to a service again.
        assertNotNull(VpnManager.service);
    }

    @Test
    public void nativeCrashLeftByTheLastRunIsReportedAtStart() throws Exception {
        File marker = new File(app.getFilesDir(), "native_crash.marker");
        Files.writeString(marker.toPath(), "sig=11 code=1 addr=0x0\nframes=0x7000012345\nbuildids=abc");
        // Only onCreate runs; the marker is already gone when it returns, while the report is
        // polled for because it reaches the server later.
        service = Robolectric.buildService(LocalVPNService.class).create().get();
        assertFalse(marker.exists());
        assertTrue(reported("/api/v1/log/rx", r -> r.param("value").startsWith("event=DATAPLANE_NATIVE_CRASH")
                && r.param("value").contains("SIGSEGV")));
    }
}
