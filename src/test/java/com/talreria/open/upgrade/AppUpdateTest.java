/*
 * Tests of AppUpdateManager's whole update flow against a local backend that serves offers from a
 * temporary data/app directory. offer() writes a random-bytes apk and a JSON file for version
 * 50433; check() runs checkUpdate on its own thread, joins it and then idles the main looper so
 * the dialogs it posted are added. Dialogs are found by tag in a plain AppCompatActivity that is
 * handed to the manager through activityRef, and clicks go to views inside them. The manager keeps
 * its state in static fields and a store, so setUp wipes the store and resets the flags before
 * every test. Some tests force an unmetered network or serve the apk from a slow local socket to
 * check preloading and background downloads.
 */
package com.talreria.open.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import backend.BackendServer;

import com.renrarix.vpn.R;

import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import unnamed.DeviceIdentity;
import unnamed.TestHosts;

/** App update against the backend stand-in: check, dialogs, download, install prompt. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The JSON is left open on purpose, so tests append more members and the closing brace;
     * preloadMaxAttempts is 0, and buttonB carries the browser link the footer link opens.
     */
    private static final String OFFER = "{\"versionName\":\"5.4.33\",\"message\":\"fixes\",\"preloadMaxAttempts\":0,"
            + "\"buttonB\":{\"title\":\"浏览器下载\",\"link\":\"https://example.org/app.apk\"}";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;
    private File data;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data");
        // The backend serves offers and apks from this app subfolder.
        new File(data, "app").mkdirs();
        backend = BackendServer.start(0, data);
        TestHosts.use(backend.baseUrl());
        assertTrue(DeviceIdentity.getInstance().ensureRegistered());
        // Clearing every key drops ignored versions, attempt counts and anything else an earlier
        // test stored.
        for (String key : AppUpdateManager.store.allKeys()) {
            AppUpdateManager.store.removeValueForKey(key);
        }
        // The manager's state is static: one test's leftovers must not gate the next.
        AppUpdateManager.downloadInProgress = false;
        AppUpdateManager.installDialogShowing = false;
        AppUpdateManager.silentPreloadActive.set(false);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The manager shows its dialogs on the activity held in this reference.
        AppUpdateManager.activityRef = new WeakReference<>(activity);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Offers 50433 (an apk of random bytes) with extra members for the check's result ("}" closes them). */
    private byte[] offer(String extraJson) throws Exception {
        // 300,000 bytes from Random(1) come out the same on every call; the slow-server test
        // relies on this when it calls offer a second time after capturing the bytes.
        byte[] apk = new byte[300_000];
        new Random(1).nextBytes(apk);
        Files.write(new File(data, "app/50433.apk").toPath(), apk);
        // The JSON sits next to the apk with the same version name, and its members go into the
        // check's result.
        Files.write(new File(data, "app/50433.json").toPath(), extraJson.getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    private void check(String from, boolean manual) throws Exception {
        // checkUpdate runs off the main thread; after join, idle runs the main-looper work it
        // posted, such as adding dialogs.
        Thread t = new Thread(() -> AppUpdateManager.checkUpdate(activity, true, from, manual));
        t.start();
        t.join();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment dialog(String tag) {
        // Returns null when no fragment with that tag is attached.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void click(String tag, int id) {
        DialogFragment d = dialog(tag);
        assertNotNull(tag, d);
        // The tag's dialog must be present; idling afterwards lets the click's posted work run.
        d.getDialog().findViewById(id).performClick();
        idle();
    }

    /** Runs the main looper until done (background threads post to it), at most 10 s. */
    private static void await(BooleanSupplier done) throws Exception {
        // Up to 1000 rounds of 10 ms sleep plus a looper idle, about 10 s, stopping early once
        // done holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Activities started from the application context are read here.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launchCheckOffersUpdateDownloadsWithProgressAndAsksToInstall() throws Exception {
        offer(OFFER + "}");
        check("check", false);

        click("app_update_dialog", R.id.btn_confirm);
        // Taken before the download ends, because the install step dismisses this dialog.
        ProgressDialogFragment progress = AppUpdateManager.progressDialog;
        await(() -> dialog("app_update_install_confirm") != null && !progress.isAdded());
        assertEquals("100%", progress.progressText.getText().toString());
        assertEquals("正在尝试线路 1/1", progress.lineStatusText.getText().toString());

        DialogFragment install = dialog("app_update_install_confirm");
        assertEquals("新版本 v5.4.33 已就绪", ((TextView) install.getDialog().findViewById(R.id.tv_title)).getText().toString());
        click("app_update_install_confirm", R.id.btn_confirm);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The apk is shared through the FileProvider's external_cache path, not as a file URI.
        assertEquals("content://com.renrarix.vpn.fileprovider/external_cache/update_50433.apk", intent.getData().toString());
    }

    @Test
    public void ignoredVersionStaysHiddenForSevenDays() throws Exception {
        offer(OFFER + "}");
        check("check", false);
        // The second footer link ignores this version.
        click("app_update_dialog", R.id.tv_footer_link2);
        assertNull(dialog("app_update_dialog"));

        check("resume", false);
        assertNull(dialog("app_update_dialog"));
        // Backdating the ignore by 8 days (8 × 86,400,000 ms) puts it past the 7-day hiding
        // period, so the dialog comes back.
        AppUpdateManager.store.putLong("ignored_50433", System.currentTimeMillis() - 8 * 86_400_000L);
        check("resume", false);
        assertNotNull(dialog("app_update_dialog"));
    }

    @Test
    public void silentPreloadOnUnmeteredNetworkPromptsInstallOnceReady() throws Exception {
        // The network must be unmetered before the check runs.
        unmetered();
        // No preloadMaxAttempts member is given here, and the apk is fetched silently before any
        // prompt.
        offer("{\"versionName\":\"5.4.33\",\"message\":\"fixes\"}");
        check("check", false);
        await(() -> dialog("app_update_install_confirm") != null);

        // The preload skips the manual offer dialog and goes straight to the install prompt, which
        // shows the offer's message.
        assertNull(dialog("app_update_dialog"));
        DialogFragment install = dialog("app_update_install_confirm");
        assertEquals("fixes", ((TextView) install.getDialog().findViewById(R.id.tv_message)).getText().toString());
        assertTrue(new File(activity.getExternalCacheDir(), "update_50433.apk").isFile());
    }

    /** A failed preload counts toward its limit; at the limit the check falls back to the manual dialog, reported once. */
    @Test
    public void failedPreloadsCountUntilTheManualDialogTakesOver() throws Exception {
        unmetered();
        // The offer carries an md5 that the test expects the download to fail, and a limit of one
        // preload attempt.
        offer("{\"versionName\":\"5.4.33\",\"md5\":\"00000000000000000000000000000000\",\"preloadMaxAttempts\":1}");
        check("check", false);
        // Wait until the preload stops running; its failure counts one attempt for 50433.
        await(() -> !AppUpdateManager.silentPreloadActive.get());
        assertEquals(1, AppUpdateManager.getAttemptCount(50433));
        assertNull(dialog("app_update_install_confirm"));
        assertNull(dialog("app_update_dialog"));

        // With the limit reached, the next check falls back to the manual dialog.
        check("check", false);
        assertNotNull(dialog("app_update_dialog"));
        // The fallback is reported to /api/v1/log/re under this type.
        await(() -> stats("APP_PRELOAD_FALLBACK_MANUAL") == 1);
        dialog("app_update_dialog").dismiss();
        check("check", false);
        // A pause gives any second report time to arrive before the count is checked again.
        Thread.sleep(300);
        assertEquals(1, stats("APP_PRELOAD_FALLBACK_MANUAL"));
    }

    @Test
    public void browserLinkOpensTheBrowser() throws Exception {
        offer(OFFER + "}");
        check("check", false);
        // The first footer link opens buttonB's link in the browser.
        click("app_update_dialog", R.id.tv_footer_link);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/app.apk", intent.getDataString());
    }

    @Test
    public void wrongMd5OnEveryLineShowsFailureDialogThatRetriesOrOpensTheBrowser() throws Exception {
        // Same offer plus an md5 the download is expected to fail.
        offer(OFFER + ",\"md5\":\"00000000000000000000000000000000\"}");
        check("check", false);
        click("app_update_dialog", R.id.btn_confirm);
        await(() -> dialog("app_update_failed") != null);
        assertEquals("下载失败", ((TextView) dialog("app_update_failed").getDialog().findViewById(R.id.tv_title)).getText().toString());

        // Retrying downloads the apk a second time, which fails again and brings the dialog back.
        click("app_update_failed", R.id.btn_confirm);
        await(() -> backend.received("/download/app/50433.apk").size() == 2 && dialog("app_update_failed") != null);
        assertEquals(2, backend.received("/download/app/50433.apk").size());
        click("app_update_failed", R.id.tv_footer_link);
        assertEquals("https://example.org/app.apk", nextStarted().getDataString());
    }

    /** "Background download" moves the progress to the notification; opening it brings the dialog back. */
    @Test
    public void backgroundDownloadMovesToTheNotificationAndBack() throws Exception {
        byte[] apk = offer(OFFER + "}");
        CountDownLatch release = new CountDownLatch(1);
        // A loopback server with backlog 1 takes a single connection, reads the request, sends a
        // header with the full length but only half the body, then waits on the latch before
        // sending the rest.
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = slow.accept(); OutputStream out = s.getOutputStream()) {
                s.getInputStream().read(new byte[4096]);
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + apk.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(apk, 0, apk.length / 2);
                out.flush();
                release.await();
                out.write(apk, apk.length / 2, apk.length - apk.length / 2);
            } catch (Exception ignored) {
            }
        }).start();
        // The offer is rewritten so buttonA points at the slow server; since Random(1) gives the
        // same bytes, the apk served there matches the offered one.
        offer(OFFER + ",\"buttonA\":{\"title\":\"直接下载\",\"links\":[\"http://127.0.0.1:" + slow.getLocalPort() + "/a.apk\"]}}");
        check("check", false);
        click("app_update_dialog", R.id.btn_confirm);
        // Half of 300,000 bytes is 150,000, so progress stops at 50 until the latch is released.
        await(() -> AppUpdateManager.downloadPercent == 50);

        click("app_update_progress", R.id.tv_background_download);
        assertNull(dialog("app_update_progress"));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The background download posts its progress under id 17188, and its text shows the same
        // 50%.
        Notification n = shadowOf(nm).getNotification(17188);
        assertEquals("下载进度: 50%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Asking to show the progress again brings the dialog back at 50% and cancels the
        // notification.
        AppUpdateManager.showUpgradeProgress(activity);
        idle();
        assertEquals("50%", AppUpdateManager.progressDialog.progressText.getText().toString());
        assertNull(shadowOf(nm).getNotification(17188));
        // Checking again while it runs and tapping download shows this download, not a second one.
        check("check", false);
        click("app_update_dialog", R.id.btn_confirm);
        assertEquals("50%", AppUpdateManager.progressDialog.progressText.getText().toString());
        // Releasing the latch sends the second half, so the download finishes and the install
        // prompt appears.
        release.countDown();
        await(() -> dialog("app_update_install_confirm") != null);
        slow.close();
    }

    @Test
    public void manualCheckWithoutUpdateSaysSo() throws Exception {
        // No apk is offered, so a manual check finds no update and says so in a toast.
        check("manual", true);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    private long stats(String type) {
        // Counts the stats reports whose type query parameter equals type.
        return backend.received("/api/v1/log/re").stream().filter(r -> type.equals(r.param("type"))).count();
    }

    private void unmetered() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fake capabilities with internet and not-metered are set on the active network, which the
        // manager reads when deciding whether to preload.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
