package com.talreria.open;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import backend.BackendServer;

import com.talreria.open.service.LocalVPNService;
import com.talreria.open.ui.MainActivity;
import com.talreria.open.ui.SplashActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppContainer;
import unnamed.DeviceIdentity;

/**
 * The start command (README): starts the program as Android would, under Robolectric. The
 * Application (the manifest's XXApplication) is created, the launcher activity is set up, and the
 * flow goes on against the backend stand-in (on 127.0.0.1, at the host res/values/hosts.xml names)
 * and the core stand-in to the main screen; what each screen shows is printed.
 * Run: mvn -o -q test -Dtest=StartProgram (not part of the normal test run: no *Test name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(18080, null);
        // the data-plane probe's direct address is a setting: this machine
        LocalVPNService.DIRECT_PROBE_HOST = "127.0.0.1";
        try {
            Application app = RuntimeEnvironment.getApplication();
            say("Application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
            say("backend stand-in: " + backend.baseUrl());
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            show(splash.get());
            Intent next = waitForStart(splash.get(), 90_000L);
            say("speed test picked: " + AppContainer.instance.speedtestHost()
                    + ", handshake kid: " + DeviceIdentity.getInstance().getKid());
            if (next == null) {
                show(splash.get());
                say("the splash started no screen");
                return;
            }
            say("splash -> " + next.getComponent().getClassName());
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
            show(main.get());
            // The WebView's part (Robolectric's runs no page): the page finishes loading and, as its
            // onload does, asks the bridge for its params and hosts.
            WebView web = main.get().mWebView;
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            MainActivity.JsBridge bridge = (MainActivity.JsBridge) shadowOf(web).getJavascriptInterface("nativeBridge");
            say("page -> getParams(): " + bridge.getParams());
            say("page -> getHost(): " + bridge.getHost() + ", getHosts(): " + bridge.getHosts());
            bridge.loadFinished();
            idle(1_000L);
            say("app -> page: " + shadowOf(web).getLastLoadedUrl());
            show(main.get());
            main.pause().stop().destroy();
        } finally {
            backend.stop();
        }
    }

    /** Runs the main looper while the splash's background flow goes on, until it starts an activity. */
    private static Intent waitForStart(Activity activity, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        int shownDialogs = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            int dialogs = dialogs(activity).size();
            if (dialogs > shownDialogs) {
                shownDialogs = dialogs;
                show(activity);
            }
            Thread.sleep(50L);
        }
        return null;
    }

    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L));
            Thread.sleep(50L);
        }
    }

    private static List<Fragment> dialogs(Activity activity) {
        List<Fragment> out = new java.util.ArrayList<>();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /** Prints the activity's visible texts and web page, its dialogs and the last toast. */
    private static void show(Activity activity) {
        say("== screen: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        walk(activity.getWindow().getDecorView(), "  ");
        for (Fragment f : dialogs(activity)) {
            Dialog d = ((DialogFragment) f).getDialog();
            say("  dialog '" + f.getTag() + "'" + (d.isShowing() ? "" : " (closed)") + ":");
            walk(d.getWindow().getDecorView(), "    ");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            say("  toast: " + toast);
        }
    }

    private static void walk(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null) {
                say(indent + "page: " + url);
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                say(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), indent);
            }
        }
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
