/*
 * Lifecycle observer that holds the arguments of a pending scheduleInstall call. When the activity
 * resumes, it removes itself and makes that call again, so the install step is retried once the
 * activity is back in the foreground.
 */
package com.talreria.open.upgrade;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import unnamed.ResumeObserver;

// 等 Activity 回到前台后再重新调度安装
class InstallResumeObserver implements ResumeObserver {
    public final FragmentActivity activity;
    public final Context context;
    public final String apkPath;
    public final boolean isForce;
    public final boolean preloaded;
    public final int versionCode;
    public final String versionName;
    public final String message;

    public InstallResumeObserver(int versionCode, Context context, FragmentActivity activity, String apkPath,
                                 String versionName, String message, boolean isForce, boolean preloaded) {
        this.activity = activity;
        this.context = context;
        this.apkPath = apkPath;
        this.isForce = isForce;
        this.preloaded = preloaded;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.message = message;
    }

    @Override
    public final void onResume() {
        // The observer is removed before the call is repeated, so one registration fires only
        // once.
        activity.getLifecycle().removeObserver(this);
        AppUpdateManager.scheduleInstall(context, apkPath, isForce, preloaded, versionCode, versionName, message);
    }
}
