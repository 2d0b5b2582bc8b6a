/*
 * Sends one request through JsBridge.request the way the page would and follows it to the backend
 * and back. The server answers from files under a temporary folder, so api/v1/user/info.json is
 * served for /api/v1/user/info, and failNext makes the first attempt get a 503. The activity is
 * built without being set up, so its WebView and file logger are assigned by hand. The test checks
 * that the first attempt failed, that the retry succeeded carrying the device id and body, and
 * that the page callback got the answer.
 */
package com.talreria.open.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import backend.BackendServer;

import com.talreria.open.util.VpnFileLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.DeviceIdentity;
import unnamed.MainApplication;
import unnamed.TestHosts;

/** The page's network request: JsBridge.request to the backend stand-in and back to the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class JsRequestTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void aPageRequestReachesTheBackendRetriesA5xxAndAnswersTheCallback() throws Exception {
        File answer = new File(data.getRoot(), "api/v1/user/info.json");
        answer.getParentFile().mkdirs();
        Files.write(answer.toPath(), "{\"status\":1}".getBytes(StandardCharsets.UTF_8));
        BackendServer server = BackendServer.start(0, data.getRoot());
        try {
            TestHosts.use(server.baseUrl());
            DeviceIdentity.getInstance().ensureRegistered();
            // With one failure queued and retry_times 1 in the options, the second attempt must
            // succeed.
            server.failNext("/api/v1/user/info", 503, 1);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
            activity.mWebView = new WebView(activity);
            activity.fileLogger = VpnFileLogger.getActivityInstance(activity);

            // The arguments are the URL, body, method, options, an id passed back as the
            // callback's first argument, and the global callback's name.
            activity.new JsBridge().request(server.baseUrl() + "/api/v1/user/info", "{\"a\":1}", "POST",
                    "{\"retry_times\":1}", "7", "onInfo");

            // The answer is delivered on another thread, so up to 10 s are allowed for the script
            // to be evaluated.
            Screens.waitUntil(() -> shadowOf(activity.mWebView).getLastEvaluatedJavascript() != null, 10_000L);
            String js = shadowOf(activity.mWebView).getLastEvaluatedJavascript();
            // The script looks up window['onInfo'] and passes the id 7 and the body as a quoted
            // JSON string.
            assertTrue(js, js.contains("window['onInfo']") && js.contains("cb('7', \"{\\\"status\\\":1}\")"));
            List<BackendServer.Req> got = server.received("/api/v1/user/info");
            assertEquals(503, got.get(0).status);
            assertEquals(200, got.get(1).status);
            // The device id travels as the did query parameter, and the body as the POST text.
            assertEquals(MainApplication.instance.manager.obtainDeviceId(), got.get(1).query.get("did"));
            assertEquals("{\"a\":1}", got.get(1).text());
        } finally {
            server.stop();
        }
    }
}
