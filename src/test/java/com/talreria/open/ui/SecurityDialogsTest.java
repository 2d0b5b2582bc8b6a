/*
 * Tests of the security codes the backend can answer a page request with, and the dialogs
 * MainActivity shows for them. Each test starts the backend, builds the main screen and takes its
 * JS bridge; dialogFor sends a ping through the bridge and pumps the main looper until a dialog
 * fragment with the given tag exists. Before each request the test sets up the state that draws a
 * given code: it arms the backend with secCodeNext, swaps the stored kid or the software signing
 * key, or marks the identity as started fail-open. Tags are reused across requests, so each dialog
 * has to be dismissed and the fragment transaction flushed before the next lookup.
 */
package com.talreria.open.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import backend.BackendServer;

import com.renrarix.vpn.R;

import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.AttestationState;
import unnamed.DeviceIdentity;

/** The security codes the backend answers a page request with, and the dialogs the main screen shows for them. */
@RunWith(RobolectricTestRunner.class)
public class SecurityDialogsTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;
    /**
     * Found through the WebView's registered javascript interface, the same object the page calls.
     */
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

    /** Sends a page request; returns the dialog it brings up under tag. */
    private DialogFragment dialogFor(String tag) throws Exception {
        // The request goes out through the bridge like a page call; the dialog is then posted back
        // onto the main looper.
        bridge.request(backend.baseUrl() + "/api/v1/ping", "{}", "GET", "{}", "r" + tag, "cb");
        DialogFragment[] dialog = new DialogFragment[1];
        // waitUntil pumps the looper for up to 10 s of real time; the lambda stores each lookup in
        // the array so the found fragment can be returned.
        assertTrue(tag, Screens.waitUntil(() -> (dialog[0] = Screens.dialog(main.get(), tag)) != null, 10_000L));
        return dialog[0];
    }

    private static String errorCode(DialogFragment dialog) {
        // The code is read from the dialog's own view, so the dialog must be showing.
        return ((TextView) dialog.getDialog().findViewById(R.id.tv_error_code)).getText().toString();
    }

    private void dismiss(DialogFragment dialog) {
        dialog.dismiss();
        // Without executePendingTransactions the dismissed fragment would stay findable by tag,
        // and the next dialogFor("sec_runtime_restart") would return the old one at once.
        main.get().getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * 1008 is final; a kid the backend never issued (1007) and a request signed with another key
     * (1009) clear the kid and ask for a restart (through the :restart trampoline).
     */
    @Test
    public void eachRuntimeCodeShowsItsDialog() throws Exception {
        DeviceIdentity identity = DeviceIdentity.getInstance();
        assertTrue(identity.ensureRegistered());
        // The backend is armed to answer with 1008, which leaves the kid in place.
        backend.secCodeNext(1008, 1);
        DialogFragment dialog = dialogFor("sec_terminal");
        assertEquals("错误代码: ERR_SEC_1008", errorCode(dialog));
        assertNotNull(identity.getKid());
        dismiss(dialog);

        // Overwriting the stored kid makes the next request use one the backend never issued.
        identity.store.putString("x_kid", "k-never-issued");
        dialog = dialogFor("sec_runtime_restart");
        assertEquals("错误代码: ERR_SEC_1007", errorCode(dialog));
        assertEquals(null, identity.getKid());
        dismiss(dialog);

        assertTrue(identity.ensureRegistered());
        // A fresh EC P-256 private key, PKCS#8 base64 encoded, replaces the stored software key,
        // so requests are signed with a key the backend has not registered.
        KeyPairGenerator other = KeyPairGenerator.getInstance("EC");
        other.initialize(256);
        AttestationState.prefs().putString("att_sw_key",
                Base64.encodeToString(other.generateKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP));
        dialog = dialogFor("sec_runtime_restart");
        assertEquals("错误代码: ERR_SEC_1009", errorCode(dialog));
        assertEquals(null, identity.getKid());
        dialog.getDialog().findViewById(R.id.btn_confirm).performClick();
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ProcessRestartActivity.class.getName(), restart.getComponent().getClassName());
    }

    /** A start let in fail-open that the backend rejects: the rejection dialog names the client's failure. */
    @Test
    public void rejectedFailOpenShowsItsDialog() throws Exception {
        // The fail-open mark records the client's own failure code, and the dialog shows that code
        // instead of the backend's 1008.
        DeviceIdentity.getInstance().markFailOpen("EXCP");
        backend.secCodeNext(1008, 1);
        DialogFragment dialog = dialogFor("sec_fail_open_rejected");
        assertEquals("错误代码: ERR_SEC_EXCP", errorCode(dialog));
        // After the rejection the identity is no longer fail-open.
        assertTrue(!DeviceIdentity.getInstance().isFailOpen());
    }
}
