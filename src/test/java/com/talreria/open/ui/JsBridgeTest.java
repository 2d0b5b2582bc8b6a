/*
 * Plays the web page against MainActivity.JsBridge: each test calls bridge methods directly and
 * checks their effects through Robolectric shadows or the BackendServer from Screens. setUp
 * registers the device and opens the main screen before taking its bridge. tearDown destroys the
 * screen and stops the server, so nothing a test starts outlives it. The tests cover stored data
 * and params, hosts and port, the browser, installed-app checks, quit and restart, image saving,
 * sharing and version checks.
 */
package com.talreria.open.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.TextView;

import backend.BackendServer;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import unnamed.DeviceIdentity;
import unnamed.MainApplication;

/** The page's calls on the bridge "nativeBridge" (Robolectric's WebView runs no page: the test is the page). */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;
    private MainActivity.JsBridge bridge;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        backend = Screens.backend(null);
        DeviceIdentity.getInstance().ensureRegistered();
        main = Screens.mainScreen();
        bridge = Screens.bridge(main.get());
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        backend.stop();
    }

    @Test
    public void dataParamsUidHostsAndPort() {
        bridge.setData("ck_uid", "{\"value\":42}");
        assertEquals("{\"value\":42}", bridge.getData("ck_uid"));
        bridge.delData("ck_uid");
        // A deleted key reads back as the empty string, not null.
        assertEquals("", bridge.getData("ck_uid"));

        bridge.setParams("theme", "dark");
        bridge.setParams("av", "1");
        String params = bridge.getParams();
        // av was set to 1 yet reads 50432, so getParams puts its own value under that key while
        // keeping the page's theme.
        assertTrue(params, params.contains("\"theme\":\"dark\"") && params.contains("\"av\":\"50432\""));

        bridge.setUid(42);
        // setUid persists the value in the config store under uid.
        assertEquals(42, MainApplication.instance.manager.configStore.getInt("uid", 0));
        assertEquals(backend.baseUrl(), bridge.getHost());
        // getHosts is a JSON array holding the single host in use.
        assertEquals("[\"" + backend.baseUrl() + "\"]", bridge.getHosts());
        assertEquals(8085, bridge.getPyPort());
    }

    @Test
    public void browserInstalledAppsQuitAndRestart() {
        bridge.openUrlByDefaultBrowser("https://example.org/");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/", browser.getDataString());

        // Answers 1 or 0 rather than a boolean; the test's own package counts as installed.
        assertEquals(1, bridge.appIsInstalled(app.getPackageName()));
        assertEquals(0, bridge.appIsInstalled("org.example.none"));

        bridge.quit();
        // quit shows up as the task moved to the back.
        assertTrue(shadowOf(main.get()).isTaskMovedToBack());

        bridge.restartApp();
        // The relaunch is scheduled, so 200 ms of idling is needed before SplashActivity's start
        // can be seen.
        Screens.idleFor(200L);
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void imageSaveStoresTheImageAndTellsTheUser() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A small real PNG gives the data URL valid image bytes to decode.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

        bridge.imageSave("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        // The save finishes with work on the main looper, which runs here before the checks.
        Screens.idleFor(0L);

        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        String name = insert.getContentValues().getAsString("_display_name");
        // The name must end in a single .jpg even though the data is a PNG.
        assertTrue(name, name.startsWith("renrarix_") && name.endsWith(".jpg") && !name.endsWith(".jpg.jpg"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("已成功保存到相册，请自行分享到微信或其他社交软件",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The page calls the bridge on a thread of its own; a save that fails (no data) is told on the main thread.
        Thread pageThread = new Thread(() -> bridge.imageSave(null));
        pageThread.start();
        // join makes sure the failing call has queued its toast before the main looper is idled.
        pageThread.join();
        Screens.idleFor(0L);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("保存失败"));
    }

    @Test
    public void shareOpensTheChooserAndTheReceiverTracksTheTarget() throws Exception {
        bridge.shareAndroid("come and see");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("come and see", send.getStringExtra(Intent.EXTRA_TEXT));

        // The receiver is called directly with a chosen component, as the chooser would deliver it
        // after the user picks a target.
        new ShareChosenReceiver().onReceive(app, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")));
        // The track upload arrives later, so the server is waited on for up to 10 s for a
        // share_done event naming the target.
        assertTrue(backend.await("/api/v1/log/track", 1, 10_000L).stream()
                .anyMatch(r -> r.text().contains("share_done") && r.text().contains("wechat")));
    }

    @Test
    public void checkVersionAsksBothVersionChecks() throws Exception {
        bridge.checkVersion();
        // At least one request is required on each path; more may arrive.
        assertTrue(backend.await("/api/v1/web/version/check", 1, 10_000L).size() >= 1);
        assertTrue(backend.await("/api/v1/app/version/check", 1, 10_000L).size() >= 1);
        // the answer ends in a toast; it is waited for, or it would show in the next test
        assertTrue(Screens.waitUntil(() -> ShadowToast.getLatestToast() != null, 10_000L));
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }
}
