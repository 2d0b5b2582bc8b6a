/*
 * Records the update downloader's progress into AppUpdateManager's shared static fields (current
 * line, line count and percent), and ignores every report once preloadCancelled is set.
 */
package com.talreria.open.upgrade;

public final class AppUpdateProgressListener implements AppUpdateManager.DownloadProgressCallback {
    @Override
    public final void onLineStarted(int line, int lineCount) {
        if (AppUpdateManager.preloadCancelled.get()) {
            return;
        }
        AppUpdateManager.downloadLine = line;
        AppUpdateManager.downloadLineCount = lineCount;
    }

    @Override
    public final void onPercent(int percent) {
        if (AppUpdateManager.preloadCancelled.get()) {
            return;
        }
        AppUpdateManager.downloadPercent = percent;
    }
}
