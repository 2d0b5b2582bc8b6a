/*
 * Tests of the splash ad screen and the path that feeds it. setUp writes an 8×8 PNG into the
 * directory the backend serves files from, starts the backend on it and registers the identity;
 * show() opens SplashAdActivity with that image, a token, a link and a 3 s countdown. The tests
 * check the countdown and the next-show time, check that skip and tap events reach
 * /api/v1/ad/splash/report, and check that a refused report stays in SplashAdManager's queue until
 * a flush. The last test hands material to MainActivity's JS bridge and watches it appear at the
 * next return to the foreground, but not at the one after that.
 */
package com.talreria.open.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;

import com.renrarix.vpn.R;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.DeviceIdentity;
import unnamed.MainApplication;
import unnamed.SplashAdManager;

@RunWith(RobolectricTestRunner.class)
public class SplashAdActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private File image;

    @Before
    public void setUp() throws Exception {
        // The image lives in the backend's data dir, so the backend can also serve it under
        // /download/splash.png.
        File data = new File(app.getCacheDir(), "backend");
        image = new File(data, "splash.png");
        data.mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8×8 ARGB bitmap compressed to PNG is enough for the ImageView to get a drawable.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        backend = Screens.backend(data);
        DeviceIdentity.getInstance().ensureRegistered();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The extras name a local image path, the report token, the link a tap opens, and the
     * countdown in seconds.
     */
    private ActivityController<SplashAdActivity> show(String token) {
        Intent intent = new Intent(app, SplashAdActivity.class).putExtra("image", image.getAbsolutePath())
                .putExtra("token", token).putExtra("url", "https://ad.example/splash").putExtra("countdownSec", 3);
        return Robolectric.buildActivity(SplashAdActivity.class, intent).setup();
    }

    /** A cached image shows with its countdown; skip is queued and reported to the backend. */
    @Test
    public void cachedImageShowsWithItsCountdownAndSkipIsReported() throws Exception {
        ActivityController<SplashAdActivity> ad = show("t1");
        assertNotNull(((ImageView) ad.get().findViewById(R.id.ivSplashAd)).getDrawable());
        TextView skip = ad.get().findViewById(R.id.tvSplashSkip);
        // The countdown starts at 3 and drops to 2 after 1 s of looper time.
        assertEquals("跳过 3", skip.getText().toString());
        Screens.idleFor(1_000L);
        assertEquals("跳过 2", skip.getText().toString());
        // Showing the ad has already pushed splash_next_show_at past the current wall-clock time.
        assertTrue(MainApplication.instance.manager.configStore.getLong("splash_next_show_at", 0L) > System.currentTimeMillis());

        skip.performClick();
        assertTrue(ad.get().isFinishing());
        List<BackendServer.Req> reports = backend.await("/api/v1/ad/splash/report", 1, 10_000L);
        // The report body must be exactly the token and eventId 4, with no other members.
        assertTrue(reports.get(0).text(), reports.get(0).text().matches("\\{\"token\":\"t1\",\"eventId\":4\\}"));
    }

    /** A tap opens the ad's link; a report the backend refuses stays queued and goes with the next flush. */
    @Test
    public void tapOpensTheLinkAndARefusedReportStaysQueued() throws Exception {
        // The backend refuses the next report with a 500, once.
        backend.failNext("/api/v1/ad/splash/report", 500, 1);
        ActivityController<SplashAdActivity> ad = show("t2");
        ad.get().findViewById(R.id.ivSplashAd).performClick();
        // The link is opened with a started activity from the application context, its data being
        // the ad URL.
        assertEquals("https://ad.example/splash", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(500, backend.await("/api/v1/ad/splash/report", 1, 10_000L).get(0).status);
        // Queueing happens off the main thread, so the test waits until the refused report is in
        // the queue.
        assertTrue(Screens.waitUntil(() -> SplashAdManager.loadQueue().length() == 1, 10_000L));

        // flush is called on the test thread; the queue is already empty when it returns, and a
        // second report with status 200 is recorded.
        SplashAdManager.flush();
        assertEquals(0, SplashAdManager.loadQueue().length());
        List<BackendServer.Req> reports = backend.received("/api/v1/ad/splash/report");
        assertEquals(200, reports.get(1).status);
        assertTrue(reports.get(1).text().contains("\"token\":\"t2\""));
    }

    /** Material the page hands over shows at the next return to the foreground, and not again before splash_next_show_at. */
    @Test
    public void handedOverMaterialShowsAtTheNextReturnToTheForeground() throws Exception {
        ActivityController<MainActivity> main = Screens.mainScreen();
        MainActivity.JsBridge bridge = Screens.bridge(main.get());
        MMKV store = MainApplication.instance.manager.configStore;
        // A truncated JSON document is ignored: no image path is stored.
        bridge.splashCache("{\"image\":");
        assertEquals("", store.getString("splash_image_path", ""));
        // The image URL points at the backend's download path for the PNG from setUp.
        String material = "{\"image\":\"" + backend.baseUrl() + "/download/splash.png\",\"token\":\"t3\","
                + "\"url\":\"https://ad.example/splash\",\"countdownSec\":3}";
        bridge.splashCache(material);
        // The download runs in the background; a stored path shows it finished.
        assertTrue(Screens.waitUntil(() -> !store.getString("splash_image_path", "").isEmpty(), 10_000L));
        // Starts left over from building the main screen are cleared, so the next start read is
        // the one caused by the foreground return.
        shadowOf(app).clearNextStartedActivities();

        // One trip to the background and back triggers the ad.
        main.pause().stop().start().resume();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashAdActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("t3", shown.getStringExtra("token"));
        assertEquals("https://ad.example/splash", shown.getStringExtra("url"));
        // Building the ad screen from the intent that was started proves the stored image loads.
        ActivityController<SplashAdActivity> ad = Robolectric.buildActivity(SplashAdActivity.class, shown).setup();
        assertNotNull(((ImageView) ad.get().findViewById(R.id.ivSplashAd)).getDrawable());
        ad.pause().stop().destroy();

        // The same material is cached again; showing it once has already set splash_next_show_at
        // in the future.
        bridge.splashCache(material);
        assertTrue(Screens.waitUntil(() -> !store.getString("splash_image_path", "").isEmpty(), 10_000L));
        main.pause().stop().start().resume();
        // The second foreground return starts nothing, because the next-show time has not come.
        assertNull(shadowOf(app).getNextStartedActivity());
        main.pause().stop().destroy();
    }
}
