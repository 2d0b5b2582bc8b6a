/*
 * Tests of the launch screen's startup flow against a local backend, with storage permission
 * granted by default. Each test builds SplashActivity itself, sometimes after pointing the hosts
 * or the network probe somewhere else, then waits in real time while pumping the main looper,
 * either for the next started activity or for a dialog under a given tag. The normal run unpacks
 * the web UI, enrolls and opens MainActivity; the others force no network, a failed handshake or
 * dead hosts with a live probe, and check which dialog appears and what its buttons do. One test
 * stops the screen with its state saved, runs a dialog task, and checks the dialog is there after
 * the screen returns.
 */
package com.talreria.open.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import backend.BackendServer;

import com.renrarix.vpn.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppStore;
import unnamed.DeviceIdentity;
import unnamed.MainApplication;
import unnamed.NoNetworkDialogTask;
import unnamed.TestHosts;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private BackendServer backend;
    private ActivityController<SplashActivity> splash;

    @Before
    public void setUp() throws Exception {
        // This also sets the network probe target to the backend, so the public-network check
        // passes unless a test points it elsewhere.
        backend = Screens.backend(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The waitUntil result is ignored, so after 30 s without a start this returns null and the
     * caller fails on getComponent.
     */
    private Intent started() throws InterruptedException {
        Intent[] next = new Intent[1];
        Screens.waitUntil(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null, 30_000L);
        return next[0];
    }

    /** First run: the web UI is unpacked with its marker, the speed test and handshake pass, MainActivity opens. */
    @Test
    public void firstRunUnpacksTheWebUiAndOpensTheMainScreen() throws Exception {
        // setup() runs create, start and resume, which begins the startup flow.
        splash = Robolectric.buildActivity(SplashActivity.class).setup();

        Intent next = started();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertNotNull(MainApplication.instance.manager.findIndexHtml());
        // The marker file the unpack leaves in the data dir, named with the web UI version the
        // tests expect.
        assertTrue(new File(MainApplication.instance.manager.dataDir, "WEB_Version_50432").exists());
        // Exactly one enroll call: the handshake ran once.
        assertEquals(1, backend.received("/api/v1/handshake/enroll").size());
    }

    /** No host and no public network: the no-network dialog; its retry runs the flow again. */
    @Test
    public void noNetworkShowsItsDialogAndRetryTriesAgain() throws Exception {
        // pointAt changes both hosts and probe, so neither API nor public network answers.
        Screens.pointAt(TestHosts.dead());
        splash = Robolectric.buildActivity(SplashActivity.class).setup();

        DialogFragment[] dialog = new DialogFragment[1];
        assertTrue(Screens.waitUntil(() -> (dialog[0] = Screens.dialog(splash.get(), "no_network")) != null, 30_000L));
        // The hosts are pointed back at the live backend before the retry, so the second run
        // reaches MainActivity.
        Screens.pointAt(backend.baseUrl());
        dialog[0].getDialog().findViewById(R.id.btn_confirm).performClick();

        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    /** A launch error dialog due while the user is away (the screen's state saved) is there on return. */
    @Test
    public void aLaunchErrorDueWhileTheUserIsAwayIsThereOnReturn() throws Exception {
        // This test denies the storage permission that setUp grants.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screen's state is saved and it is stopped before the task runs, so any dialog it
        // adds now falls after onSaveInstanceState.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().pause().saveInstanceState(new Bundle()).stop();

        // The task is run directly on the test thread while the screen is stopped.
        new NoNetworkDialogTask(splash.get(), 1).run();
        // Coming back through start and resume, the screen must have shown the dialog.
        splash.start().resume();
        assertTrue(Screens.dialog(splash.get(), "no_network").getDialog().isShowing());
    }

    /** A failed handshake shows the security dialog; its retry waits out the cooldown, then passes. */
    @Test
    public void failedHandshakeShowsSecurityDialogWhoseRetryWaitsOutItsCooldown() throws Exception {
        // The backend answers challenge calls with 500, with a count of 100.
        backend.failNext("/api/v1/handshake/challenge", 500, 100);
        splash = Robolectric.buildActivity(SplashActivity.class).setup();

        DialogFragment[] dialog = new DialogFragment[1];
        assertTrue(Screens.waitUntil(() -> (dialog[0] = Screens.dialog(splash.get(), "security_error")) != null, 30_000L));
        assertEquals("错误代码: ERR_SEC_CHAL", ((android.widget.TextView) dialog[0].getDialog().findViewById(R.id.tv_error_code)).getText().toString());
        // Re-armed with a count of 0 so the challenge after the cooldown gets through and the flow
        // reaches MainActivity.
        backend.failNext("/api/v1/handshake/challenge", 500, 0);
        View retry = dialog[0].getDialog().findViewById(R.id.btn_confirm);
        // The retry comes at once after the failure (the looper clock may have moved meanwhile).
        DeviceIdentity.getInstance().deadline = SystemClock.elapsedRealtime();
        retry.performClick();
        // The first click is refused with a toast asking to wait 3 s, and the dialog stays up.
        assertEquals("操作过于频繁，请 3 秒后再试", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog[0].getDialog().isShowing());

        // Moving the looper clock 3 s past the deadline set above lets the second click run the
        // flow.
        Screens.idleFor(3_000L);
        retry.performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    /** Hosts down while the public network answers (plain http only): the launch error dialog, whose copy-log button copies the failure. */
    @Test
    public void hostsDownWithAPublicNetworkShowTheLaunchErrorDialog() throws Exception {
        // Hosts and probe first go to a dead address; then only the probe is set to the live
        // backend.
        Screens.pointAt(TestHosts.dead());
        // With the public network answering but no host reachable, the flow picks network_error
        // rather than no_network.
        AppStore.instance.probeTargets = new String[]{backend.baseUrl() + "/generate_204"};
        splash = Robolectric.buildActivity(SplashActivity.class).setup();

        DialogFragment[] dialog = new DialogFragment[1];
        assertTrue(Screens.waitUntil(() -> (dialog[0] = Screens.dialog(splash.get(), "network_error")) != null, 30_000L));
        // The neutral button copies the failure log to the clipboard.
        dialog[0].getDialog().findViewById(R.id.btn_neutral).performClick();
        ClipboardManager clipboard = (ClipboardManager) splash.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("2、错误类型: ERR_NET_001"));
    }
}
