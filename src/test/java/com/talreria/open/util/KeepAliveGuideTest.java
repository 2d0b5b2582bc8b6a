package com.talreria.open.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import backend.BackendServer;

import com.renrarix.vpn.R;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import unnamed.AppContainer;

/** The keep-alive guide: shown after a kill while connected, within its limits; "go to settings". */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveGuideTest {
    private BackendServer backend;
    private AppCompatActivity activity;
    private MMKV store;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(0, null);
        AppContainer.instance.hostFailover.setCurrentHost(backend.baseUrl());
        Field field = KeepAliveGuide.class.getDeclaredField("MMKV_LOCAL_VPN");
        field.setAccessible(true);
        store = (MMKV) field.get(null);
        for (String key : store.allKeys()) {
            store.removeValueForKey(key);
        }
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ShadowBuild.setManufacturer("Xiaomi");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private DialogFragment resume() {
        KeepAliveGuide.maybeShowOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("keepalive_guide_dialog");
    }

    private String tracked() throws Exception {
        StringBuilder events = new StringBuilder();
        for (BackendServer.Req r : backend.received("/api/v1/log/track")) {
            events.append(r.text());
        }
        return events.toString();
    }

    @Test
    public void killWhileConnectedShowsGuideOnNextResumeAndGoesToOemSettings() throws Exception {
        KeepAliveGuide.markKilledWhileConnected("swipeupclean");
        DialogFragment guide = resume();
        String title = ((TextView) guide.getDialog().findViewById(R.id.tv_title)).getText().toString();
        assertTrue(title, title.endsWith("连接刚被上滑清理后台中断了"));

        guide.getDialog().findViewById(R.id.btn_confirm).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                started.getComponent());
        KeepAliveGuide.maybeReportSettingsReturn();
        backend.await("/api/v1/log/track", 3, 5000);
        assertTrue(tracked(), tracked().contains("keepalive_return_from_settings"));
    }

    /** One guide a week; a wedge kill shows it 3 times in all; a return after 30 min is not reported. */
    @Test
    public void guideKeepsToItsWeeklyAndLifetimeLimits() throws Exception {
        KeepAliveGuide.markKilledWhileConnected("swipeupclean");
        resume().dismiss();
        KeepAliveGuide.markKilledWhileConnected("swipeupclean");
        assertNull(resume());

        store.encode("keepalive_guide_shown_ts", 0L);
        store.encode("keepalive_wedge_guide_shown_count", 3);
        KeepAliveGuide.markKilledWhileConnected("dataplane-wedge");
        assertNull(resume());

        store.encode("keepalive_settings_jump_ts", System.currentTimeMillis() - 31 * 60_000L);
        KeepAliveGuide.maybeReportSettingsReturn();
        Thread.sleep(300);
        assertTrue(tracked(), !tracked().contains("keepalive_return_from_settings"));
    }

    @Test
    public void missingOemPageFallsBackToAppDetails() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.renrarix.vpn"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "AppDetails";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, info);

        KeepAliveGuide.openOemAutoStart(activity);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.renrarix.vpn", started.getDataString());
    }
}
