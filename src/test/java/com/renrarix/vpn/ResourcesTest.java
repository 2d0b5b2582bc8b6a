/*
 * Checks the built manifest and resource table with Robolectric: the launcher intent must resolve
 * to the splash activity, and fixed numeric ids must still name the same drawable and layout root.
 */
package com.renrarix.vpn;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manifest and the resource package the build makes, as Android would load them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void launcherResolvesToTheSplashScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        // The activity class lives under com.talreria.open while the package name below stays
        // com.renrarix.vpn, so both are asserted separately.
        assertEquals("com.talreria.open.ui.SplashActivity", info.activityInfo.name);
        assertEquals("com.renrarix.vpn", context.getPackageName());
    }

    /** The resources the older version's code names keep the ids they had. */
    @Test
    public void pinnedIdsResolveToTheResourcesTheCodeMeans() {
        // Wrapped in AppTheme so inflating the layout can resolve its theme attributes.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // getResourceName turns the fixed integer back into package:type/name, so a build that
        // renumbers resources fails here.
        assertEquals("com.renrarix.vpn:drawable/bg_icon", context.getResources().getResourceName(2131165308));
        View splash = LayoutInflater.from(context).inflate(R.layout.activity_splash, null);
        assertEquals(2131231089, splash.getId());
    }
}
