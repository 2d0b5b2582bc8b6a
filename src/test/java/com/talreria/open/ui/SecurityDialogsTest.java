package com.talreria.open.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import backend.BackendServer;

import com.renrarix.vpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.DeviceIdentity;

/** The security codes the backend answers a page request with, and the dialogs the main screen shows for them. */
@RunWith(RobolectricTestRunner.class)
public class SecurityDialogsTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;
    private MainActivity.JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        backend = Screens.backend(null);
        main = Screens.mainScreen();
        bridge = Screens.bridge(main.get());
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        backend.stop();
    }

    /** Sends a page request answered with code; returns the dialog shown under tag, dismissed again. */
    private DialogFragment dialogFor(int code, String tag) throws Exception {
        backend.secCodeNext(code, 1);
        bridge.request(backend.baseUrl() + "/api/v1/ping", "{}", "GET", "{}", "r" + code, "cb");
        DialogFragment[] dialog = new DialogFragment[1];
        assertTrue(tag, Screens.waitUntil(() -> (dialog[0] = Screens.dialog(main.get(), tag)) != null, 10_000L));
        return dialog[0];
    }

    private static String errorCode(DialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(R.id.tv_error_code)).getText().toString();
    }

    /** 1007/1009-1011 clear the kid and ask for a restart (through the :restart trampoline); 1008 is final. */
    @Test
    public void eachRuntimeCodeShowsItsDialog() throws Exception {
        for (int code : new int[]{1007, 1009, 1010, 1011}) {
            assertTrue(DeviceIdentity.getInstance().ensureRegistered());
            DialogFragment dialog = dialogFor(code, "sec_runtime_restart");
            assertEquals("错误代码: ERR_SEC_" + code, errorCode(dialog));
            assertEquals(null, DeviceIdentity.getInstance().getKid());
            if (code != 1011) {
                dialog.dismiss();
                main.get().getSupportFragmentManager().executePendingTransactions();
            } else {
                dialog.getDialog().findViewById(R.id.btn_confirm).performClick();
                Intent restart = shadowOf(main.get()).getNextStartedActivity();
                assertEquals(ProcessRestartActivity.class.getName(), restart.getComponent().getClassName());
            }
        }
        assertTrue(DeviceIdentity.getInstance().ensureRegistered());
        DialogFragment terminal = dialogFor(1008, "sec_terminal");
        assertEquals("错误代码: ERR_SEC_1008", errorCode(terminal));
        assertNotNull(DeviceIdentity.getInstance().getKid());
    }

    /** A start let in fail-open that the backend rejects: the rejection dialog names the client's failure. */
    @Test
    public void rejectedFailOpenShowsItsDialog() throws Exception {
        DeviceIdentity.getInstance().markFailOpen("EXCP");
        DialogFragment dialog = dialogFor(1009, "sec_fail_open_rejected");
        assertEquals("错误代码: ERR_SEC_EXCP", errorCode(dialog));
        assertTrue(!DeviceIdentity.getInstance().isFailOpen());
    }
}
