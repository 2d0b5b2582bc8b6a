package com.talreria.open.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import backend.BackendServer;

import com.renrarix.vpn.R;
import com.talreria.open.util.FileUtils;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.lingala.zip4j.ZipFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.AppStore;
import unnamed.MainApplication;
import unnamed.TestHosts;

/** What the screen tests share: the backend stand-in the app is pointed at, and the main looper run in step with real time. */
final class Screens {
    private Screens() {
    }

    /** Starts the backend stand-in on a free port and makes it the app's only API host and probe target. */
    static BackendServer backend(File dataDir) throws Exception {
        BackendServer backend = BackendServer.start(0, dataDir);
        pointAt(backend.baseUrl());
        return backend;
    }

    /** The app's hosts (TestHosts.use) and its public-network probe on host. */
    static void pointAt(String host) {
        TestHosts.use(host);
        AppStore.instance.probeTargets = new String[]{host + "/generate_204"};
    }

    /** The main screen, started on the web UI as the splash unpacks it. */
    static ActivityController<MainActivity> mainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File zip = new File(app.getCacheDir(), "web_ui.zip");
        FileUtils.copyFile(app.getResources().openRawResource(R.raw.web_ui), zip);
        new ZipFile(zip).extractAll(MainApplication.instance.manager.webDir.getAbsolutePath());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The JS bridge the main screen's page calls. */
    static MainActivity.JsBridge bridge(MainActivity main) {
        return (MainActivity.JsBridge) shadowOf(main.mWebView).getJavascriptInterface("nativeBridge");
    }

    /** Runs the main looper's due work (its clock stands) until cond holds or timeoutMs passes. */
    static boolean waitUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
        return true;
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
