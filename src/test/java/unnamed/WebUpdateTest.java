/*
 * Drives WebUpdateManager's fetchUpdate and applyUpdate against a BackendServer whose data/web
 * folder holds the offered zips. The server answers the version check with the highest-numbered
 * zip, its download link and its md5. setUp seeds the app's web dir with version 100 and an
 * index.html reading "old", so a test can tell from readVersion and index() whether the new web
 * replaced it. Failures handed to the listener are collected in failures.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.talreria.open.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Web update against the backend stand-in: check, download, md5, swap into files/running/web. */
@RunWith(RobolectricTestRunner.class)
public class WebUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;
    private File data;
    private File web;
    private final List<String> failures = new ArrayList<>();
    private final WebUpdateManager.Listener listener = failures::add;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data");
        new File(data, "web").mkdirs();
        backend = BackendServer.start(0, data);
        TestHosts.use(backend.baseUrl());
        assertTrue(DeviceIdentity.getInstance().ensureRegistered());
        web = MainApplication.instance.manager.webDir;
        // Wiped and reseeded so each test starts from version 100, whatever an earlier test
        // installed.
        FileUtils.deleteDir(web);
        write(new File(web, "version"), "100");
        write(new File(web, "vpk-web/index.html"), "old");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Offers web version vc as a zip of name/text pairs. */
    private void offer(int vc, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "web/" + vc + ".zip")))) {
            // Entries come in name, text pairs, so an odd count runs past the array.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private String index() throws Exception {
        return FileUtils.readToString(new File(web, "vpk-web/index.html").getAbsolutePath());
    }

    @Test
    public void newerWebIsDownloadedCheckedAndSwappedIn() throws Exception {
        offer(200, "version", "200", "vpk-web/index.html", "new");
        WebUpdateManager.UpdateInfo info = WebUpdateManager.fetchUpdate();
        assertEquals(200, info.version);

        WebUpdateManager.applyUpdate(info, listener);
        assertEquals(new ArrayList<>(), failures);
        assertEquals(200, MainApplication.instance.manager.readVersion());
        assertEquals("new", index());
        // The staging dir beside web is expected to be gone once the swap is done.
        assertFalse(new File(web.getParentFile(), "web_staging").exists());
    }

    /** A wrong md5, or a zip without a web UI in it, leaves the old web in place and is reported (the latter twice). */
    @Test
    public void badDownloadLeavesTheOldWebInPlace() throws Exception {
        offer(200, "version", "200", "vpk-web/index.html", "new");
        // The sidecar's md5 member is added to the check's result after the computed one and
        // replaces it, so the download fails its md5 check.
        write(new File(data, "web/200.json"), "{\"md5\":\"00000000000000000000000000000000\"}");
        WebUpdateManager.applyUpdate(WebUpdateManager.fetchUpdate(), listener);
        // Zip 300 is now the highest offered, and it has no vpk-web in it.
        offer(300, "readme.txt", "no web here");
        WebUpdateManager.applyUpdate(WebUpdateManager.fetchUpdate(), listener);

        assertEquals(2, failures.size());
        assertEquals(100, MainApplication.instance.manager.readVersion());
        assertEquals("old", index());
        // Three error reports are awaited: one for the bad md5 and two for the zip with no web UI.
        backend.await("/api/v1/log/rx", 3, 5000);
        List<String> events = new ArrayList<>();
        for (BackendServer.Req r : backend.received("/api/v1/log/rx")) {
            // Keeps only the leading event=NAME word of each reported value.
            events.add(r.param("value").split(" ")[0]);
        }
        assertTrue(events.toString(), events.contains("event=WEB_UPDATE_DOWNLOAD_ERR"));
        assertTrue(events.toString(), events.contains("event=WEB_UPDATE_OVERRIDE_ERR"));
    }
}
