/*
 * Robolectric tests of the main screen's WebView host. Each test starts a local backend through
 * Screens (which also points the app's hosts and probe at it), registers the device identity, then
 * builds MainActivity over the unpacked web UI and keeps its WebView. The tests drive the
 * WebView's clients, keys and lifecycle directly, then read back through shadows what URL was
 * loaded, which panel shows and which intent was started. Teardown destroys the activity before
 * stopping the backend, so nothing the screen still runs talks to a closed server.
 */
package com.talreria.open.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import backend.BackendServer;

import com.renrarix.vpn.R;
import com.talreria.open.util.HttpUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import unnamed.AppContainer;
import unnamed.DeviceIdentity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started fresh for each test by Screens.backend and stopped in tearDown.
     */
    private BackendServer backend;
    private ActivityController<MainActivity> main;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // Screens.backend makes this server the only API host before the activity is built, so the
        // first page load and any API call already go to it.
        backend = Screens.backend(null);
        DeviceIdentity.getInstance().ensureRegistered();
        main = Screens.mainScreen();
        web = main.get().mWebView;
    }

    @After
    public void tearDown() {
        // The controller must walk pause, stop and destroy in that order, as Robolectric checks
        // lifecycle transitions.
        main.pause().stop().destroy();
        backend.stop();
    }

    /**
     * idleFor(0) runs only the main-looper work already due, without moving the clock, so a
     * loadUrl the activity posted is recorded before the shadow's last URL is read.
     */
    private String lastUrl() {
        Screens.idleFor(0L);
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * WebResourceRequest is an interface, so this builds a bare main-frame GET with a gesture and
     * no headers; the client methods under test only need its URL.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** index.html loads with the WebParams query; Back, pause and resume reach the page as events. */
    @Test
    public void loadsTheIndexWithParamsAndTellsThePageOfBackPauseAndResume() {
        String url = lastUrl();
        // The page comes from the extracted web UI on local storage, and the query carries the
        // params.
        assertTrue(url, url.startsWith("file:///") && url.contains("/running/web/vpk-web/index.html?"));
        assertTrue(url, url.contains("av=50432") && url.contains("pkg=com.renrarix.vpn"));
        // An http address stays a usable URL, its own query joined to the params by '&'.
        HttpUrl page = HttpUrl.parse(HttpUtils.generateUrl("http://127.0.0.1:1/index.html?x=1"));
        assertEquals("1", page.queryParameter("x"));
        assertEquals("50432", page.queryParameter("av"));

        // Back is not handled natively; it reaches the page as a javascript: URL, and the
        // try/catch keeps a page without onAppEvent from throwing.
        main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:try{onAppEvent(\"BACK\")}catch(error){}", lastUrl());
        main.pause();
        assertEquals("javascript:try{onAppEvent(\"BACKGROUND\")}catch(error){}", lastUrl());
        main.resume();
        // ACTIVE only appears once the looper clock has moved 500 ms, so resume posts it with a
        // delay of at most that.
        Screens.idleFor(500L);
        assertEquals("javascript:try{onAppEvent(\"ACTIVE\")}catch(error){}", lastUrl());
    }

    /** A page not loaded in 5 s shows the retry panel; its button restarts through the :restart trampoline. */
    @Test
    public void pageNotLoadedIn5sShowsRetryPanelThatRestartsTheProcess() {
        View panel = main.get().findViewById(R.id.webRetryPanel);
        // 4.9 s and then 5.1 s bracket the 5 s watchdog: hidden just before it, shown just after.
        Screens.idleFor(4_900L);
        assertEquals(View.GONE, panel.getVisibility());
        Screens.idleFor(200L);
        assertEquals(View.VISIBLE, panel.getVisibility());

        main.get().findViewById(R.id.webRetryButton).performClick();
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ProcessRestartActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent carries this process's pid under main_pid.
        assertEquals(android.os.Process.myPid(), restart.getIntExtra("main_pid", -1));
    }

    /** After onPageFinished the watchdog stands down: no retry panel. */
    @Test
    public void loadedPageKeepsTheRetryPanelHidden() {
        // Calling onPageFinished on the installed client stands for a finished load; 6 s then runs
        // past the 5 s watchdog.
        shadowOf(web).getWebViewClient().onPageFinished(web, lastUrl());
        Screens.idleFor(6_000L);
        assertEquals(View.GONE, main.get().findViewById(R.id.webRetryPanel).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.loadingPanel).getVisibility());
    }

    /**
     * A GET to an API host other than the picked one is answered through OkHttp from the picked
     * host (the stand-in); outside links go to the browser.
     */
    @Test
    public void apiHostGetsAreFetchedFromThePickedHostAndOutsideLinksGoToTheBrowser() throws Exception {
        // A second host is added; the backend's host stays the picked one.
        AppContainer.instance.hosts.add("http://localhost:1");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A request to the picked host itself is not intercepted (null), so the WebView loads it
        // on its own.
        assertNull(client.shouldInterceptRequest(web, get(backend.baseUrl() + "/api/v1/ping")));
        // The same path on the other API host is answered in Java, fetched from the picked host,
        // so its body is the backend's ping reply.
        WebResourceResponse response = client.shouldInterceptRequest(web, get("http://localhost:1/api/v1/ping"));
        assertNotNull(response);
        assertEquals(200, response.getStatusCode());
        String body = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("\"status\":1"));
        // Hosts outside the API list also get null and load normally.
        assertNull(client.shouldInterceptRequest(web, get("https://example.org/a.png")));

        // true means the WebView does not load the link; instead an ACTION_VIEW is started from
        // the application context.
        assertTrue(client.shouldOverrideUrlLoading(web, get("https://example.org/page")));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/page", browser.getDataString());
        // Local file URLs return false and stay inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, get("file:///android_asset/x.html")));
    }

    /** The page's file chooser opens the system picker and gets the picked image back. */
    @Test
    public void fileChooserHandsThePickedImageToThePage() {
        // A one-slot array lets the lambda hand the picked URIs back to the test.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        // Null params are passed; returning true means the client kept the callback and will call
        // it.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));

        ShadowActivity.IntentForResult chooser = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // receiveResult routes the chooser's result into the activity, which must pass the data
        // URI on to the callback.
        shadowOf(main.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked[0][0]);
    }
}
