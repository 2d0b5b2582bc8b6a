/*
 * Restarts the app. It reads the main_pid extra, kills that process if it is a different one,
 * starts the package's launch intent in a cleared new task, and then kills its own process. If the
 * package has no launch intent, it only finishes and exits.
 */
package com.talreria.open.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

/**
 * 重启应用：结束 {@code main_pid} 指定的主进程后重新拉起启动 Activity，再结束当前进程。
 */
public class ProcessRestartActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int mainPid = -1;
        if (getIntent() != null) {
            mainPid = getIntent().getIntExtra("main_pid", -1);
        }

        Intent launchIntent = null;
        try {
            launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        } catch (Throwable ignored) {
        }

        if (launchIntent == null) {
            finish();
            Process.killProcess(Process.myPid());
            System.exit(0);
            return;
        }

        // Clearing the task keeps the old activities from reappearing behind the fresh launch.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A missing or non-positive pid, or this process's own pid, is not killed here, because
        // the own process is ended last.
        if (mainPid > 0 && mainPid != Process.myPid()) {
            Process.killProcess(mainPid);
        }
        try {
            startActivity(launchIntent);
        } catch (Throwable ignored) {
        }
        finish();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }
}
