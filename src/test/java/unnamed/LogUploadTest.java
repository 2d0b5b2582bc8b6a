/*
 * Tests LogReportManager's zip-and-PUT upload with a local BackendServer as the object store
 * endpoint. setUp sets that endpoint through the manager's static oss fields and tearDown clears
 * it. Tests write files under the files directory of the context the manager holds, then start an
 * upload in one of three ways: from MainActivity's JsBridge, through a DispatchRunnable, or by
 * calling upload directly. uploaded() polls the server for PUTs under a report type's prefix and
 * returns the sorted zip entry names. callback() turns the ReportCallback into a future so each
 * test can wait for the outcome.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import backend.BackendServer;

import com.talreria.open.ui.MainActivity;
import com.talreria.open.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Log upload: the log folders zipped and PUT to the object store (the backend stand-in). */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private BackendServer backend;
    private Application app;
    private File files;
    /**
     * Emptied in setUp, so it holds only the files the test writes.
     */
    private File crashDir;

    @Before
    public void setUp() throws Exception {
        // The start-up crash upload of this test's application (a task that queues the upload in
        // turn) ends on the manager's one thread before the object store is set and files written.
        for (int i = 0; i < 2; i++) {
            // A single round would return before the task queued by the startup upload has run, so
            // it runs twice, each get waiting up to 10 s.
            LogReportManager.getInstance(RuntimeEnvironment.getApplication()).executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
        backend = BackendServer.start(0, null);
        // These fields are static, so they reach the singleton whenever it builds its client.
        LogReportManager.ossEndpoint = backend.baseUrl();
        LogReportManager.ossAccessKeyId = "test-key";
        LogReportManager.ossAccessKeySecret = "test-secret";
        app = RuntimeEnvironment.getApplication();
        // The manager, like the process, keeps the application it was first made with.
        files = LogReportManager.getInstance(app).context.getFilesDir();
        crashDir = new File(files, "crash_logs");
        FileUtils.deleteDir(crashDir);
    }

    @After
    public void tearDown() {
        // Later tests share this static field, and clearing it keeps them from PUTting to a
        // stopped server.
        LogReportManager.ossEndpoint = null;
        backend.stop();
    }

    private static void write(File file, String text) throws Exception {
        // Folders such as x_logs and the launcher path may not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The one object PUT under the bucket for report type, as its zip entry names. */
    private List<String> uploaded(String type) throws Exception {
        List<String> names = new ArrayList<>();
        String prefix = "/app-logs/logs/" + type + "/";
        // Polls every 20 ms, up to 500 times (about 10 s), until any request under the prefix
        // arrives.
        for (int i = 0; i < 500 && backend.received(null).stream().noneMatch(r -> r.path.startsWith(prefix)); i++) {
            Thread.sleep(20);
        }
        for (BackendServer.Req r : backend.received(null)) {
            if (r.method.equals("PUT") && r.path.startsWith(prefix)) {
                // object() returns the body stored at the PUT path, which is read as a zip to
                // collect its entry names.
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(backend.object(r.path)))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        names.add(e.getName());
                    }
                }
            }
        }
        // Sorting makes list comparisons independent of zip entry order.
        Collections.sort(names);
        return names;
    }

    @Test
    public void uploadLogFromThePageSendsTheLogFoldersAsAllLogs() throws Exception {
        TestHosts.use(backend.baseUrl());
        assertTrue(DeviceIdentity.getInstance().ensureRegistered());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        write(new File(crashDir, "crash_1.log"), "appVersion: 5.4.32 (50432)\n");
        // This file under runningPath appears in the zip as launcher/core.log, so entry names are
        // not paths relative to the files directory.
        write(new File(MainApplication.instance.manager.runningPath, "vpk/data/launcher/core.log"), "core");
        write(new File(files, "activity_logs/main_activity_1.log"), "line");

        // uploadLog is called on an inner JsBridge of the activity, the same way a page script
        // would call it.
        activity.new JsBridge().uploadLog();
        List<String> names = uploaded("all_logs");
        assertTrue(names.toString(), names.contains("crash_logs/crash_1.log"));
        assertTrue(names.toString(), names.contains("launcher/core.log"));
        assertTrue(names.toString(), names.contains("activity_logs/main_activity_1.log"));
        // Runs the activity to the end of its lifecycle so it does not outlive the test.
        main.pause().stop().destroy();
    }

    /** At start only this version's crash files go up, then are deleted; older ones are deleted unsent. */
    @Test
    public void crashFilesOfThisVersionAreUploadedAtStartThenDeleted() throws Exception {
        // The version is read from the appVersion line, not the file name. crash_new matches this
        // build's 5.4.32 (50432) and crash_old does not.
        write(new File(crashDir, "crash_new.log"), "time: now\nappVersion: 5.4.32 (50432)\nboom\n");
        write(new File(crashDir, "crash_old.log"), "appVersion: 5.4.31 (50431)\nboom\n");
        CompletableFuture<String> done = new CompletableFuture<>();
        new DispatchRunnable(LogReportManager.getInstance(app), 2, callback(done)).run();

        String key = done.get(10, TimeUnit.SECONDS);
        // The object key starts with logs/crash/, the same part that uploaded() expects after
        // /app-logs/.
        assertTrue(key, key.startsWith("logs/crash/"));
        assertEquals(Collections.singletonList("crash_logs/crash_new.log"), uploaded("crash"));
        assertFalse(new File(crashDir, "crash_new.log").exists());
        assertFalse(new File(crashDir, "crash_old.log").exists());
    }

    /** Files changed before the given time are left out; without an object store set the upload fails. */
    @Test
    public void uploadLeavesOutOlderFilesAndNeedsAnObjectStore() throws Exception {
        File dir = new File(files, "x_logs");
        write(new File(dir, "old.log"), "old");
        write(new File(dir, "new.log"), "new");
        // old.log is moved an hour back while new.log keeps its write time. With a cutoff one
        // minute back, only new.log is included.
        new File(dir, "old.log").setLastModified(System.currentTimeMillis() - 3_600_000L);
        List<String> paths = Collections.singletonList(dir.getAbsolutePath());
        CompletableFuture<String> done = new CompletableFuture<>();
        // The arguments are the folder paths, the report type used in the key, the cutoff in
        // milliseconds, and the callback.
        LogReportManager.getInstance(app).upload(paths, "type02", System.currentTimeMillis() - 60_000L, callback(done));
        assertTrue(done.get(10, TimeUnit.SECONDS).startsWith("logs/type02/"));
        assertEquals(Collections.singletonList("x_logs/new.log"), uploaded("type02"));

        LogReportManager.ossEndpoint = null;
        CompletableFuture<String> failed = new CompletableFuture<>();
        // A cutoff of 0 would include both files, so this failure comes from the missing endpoint,
        // reported through onFailure with the manager's error text.
        LogReportManager.getInstance(app).upload(paths, "type02", 0L, callback(failed));
        assertEquals("failed: OSS客户端未初始化，请检查配置信息", failed.get(10, TimeUnit.SECONDS));
    }

    private static LogReportManager.ReportCallback callback(CompletableFuture<String> outcome) {
        // Success completes the future with the object key and failure with "failed: " plus the
        // error, so get() returns in both cases and the test checks which one happened.
        return new LogReportManager.ReportCallback() {
            @Override
            public void onSuccess(String ossKey, String eTag) {
                outcome.complete(ossKey);
            }

            @Override
            public void onFailure(String error) {
                outcome.complete("failed: " + error);
            }
        };
    }
}
