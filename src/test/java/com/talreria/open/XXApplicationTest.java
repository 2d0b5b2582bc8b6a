package com.talreria.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import com.talreria.open.service.LocalVPNService;
import com.talreria.open.util.FileUtils;
import com.talreria.open.util.VpnFileLogger;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.CrashHandler;
import unnamed.DispatchRunnable;
import unnamed.LogReportManager;
import unnamed.MainApplication;
import unnamed.VpnManager;

/** The application's start in the main process and in the :vpn process, as Android runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XXApplicationTest {
    private final Application host = RuntimeEnvironment.getApplication();

    /** Creates the application as the system does in a process of that name. */
    private XXApplication start(String processName, boolean serviceRunning) {
        ActivityManager am = host.getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(processName, android.os.Process.myPid(), null)));
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (serviceRunning) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(host, LocalVPNService.class);
            services.add(info);
        }
        shadowOf(am).setServices(services);
        // a new process: no singleton or binding left from an earlier test in this sandbox
        ReflectionHelpers.setStaticField(LogReportManager.class, "instance", null);
        VpnManager.service = null;
        VpnManager.binding = false;
        XXApplication app = new XXApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ClassParameter.from(Context.class, host.getBaseContext()));
        app.onCreate();
        return app;
    }

    @Test
    public void mainProcessStartRebindsARunningServiceWithoutStartingIt() {
        XXApplication app = start(host.getPackageName(), true);
        assertSame(app, MainApplication.instance);
        assertTrue(new File(app.manager.runningPath).isDirectory());
        app.manager.configStore.putString("probe", "1");
        assertEquals("1", MMKV.mmkvWithID("app_config", 2).getString("probe", ""));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(VpnManager.bound);
        assertTrue(shadowOf(host).getBoundServiceConnections().contains(VpnManager.connection));
        // Robolectric lists a bound service among the started ones: one intent is the bind alone
        assertEquals(1, shadowOf(host).getAllStartedServices().size());
    }

    @Test
    public void vpnProcessStartUnpacksTheCoreResources() throws Exception {
        MMKV.initialize(host);
        MMKV.mmkvWithID("app_config", 2).putBoolean("vpn_running", true);
        XXApplication app = start(host.getPackageName() + ":vpn", false);
        File vpk = new File(app.manager.runningPath, "vpk");
        assertTrue(new File(vpk, "res/README.txt").isFile());
        assertFalse(new File(vpk, "res.zip").exists());
        assertTrue(new File(app.manager.runningPath, "Version_50432").exists());
        assertFalse(app.manager.configStore.getBoolean("vpn_running", true));
    }

    /**
     * A thread's crash leaves a file that the start-up crash upload keeps and sends; a crash file of
     * another version is deleted instead.
     */
    @Test
    public void crashFileIsKeptForUploadAndOtherVersionsAreDropped() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        try {
            XXApplication app = start(host.getPackageName(), false);
            LogReportManager.ossEndpoint = null;
            LogReportManager manager = LogReportManager.getInstance(app);
            // the start-up upload task runs on the manager's executor: let it finish first
            manager.executor.submit(() -> { }).get();
            File dir = VpnFileLogger.getCrashInstance(app).getLogDir();
            FileUtils.deleteDir(dir);
            File old = new File(dir, "crash_old.log");
            FileUtils.writeToFile("appVersion: 5.4.31 (50431)\n".getBytes(), old);
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            thread.join();

            List<String> results = new ArrayList<>();
            new DispatchRunnable(manager, 2, new LogReportManager.ReportCallback() {
                @Override public void onSuccess(String ossKey, String eTag) { results.add(eTag); }
                @Override public void onFailure(String error) { results.add("failure"); }
            }).run();
            assertFalse(old.exists());
            // this version's crash file went to the upload (failing here: no object store set) and stays
            assertEquals(Collections.singletonList("failure"), results);
            assertEquals(1, dir.listFiles().length);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
