/*
 * Nothing happens unless kind is 1. The zip is saved under a time-based name in the app cache and
 * unpacked into web_staging beside the manager's web folder. Only a staging folder that
 * WebUpdateManager accepts is swapped in. The zip is removed whatever happens, and staging is
 * removed on any failure.
 */
package unnamed;

import android.util.Log;

import com.renrarix.vpn.ui.MainActivity;
import com.talreria.open.util.FileUtils;

import java.io.File;

import net.lingala.zip4j.ZipFile;

/**
 * Kind 1: the older page's web update. Downloads the package (checked against its MD5), unpacks it
 * beside the web folder and swaps it in through the program's WebUpdateManager; then runs done on
 * the main thread, or reloads the page when done is null.
 */
public final class DownloadTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final String md5;
    public final Runnable done;
    public final int kind;

    public DownloadTask(MainActivity activity, String url, String md5, Runnable done, int kind) {
        this.activity = activity;
        this.url = url;
        this.md5 = md5;
        this.done = done;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 1) {
            return;
        }
        File zip = new File(MainApplication.instance.getCacheDir(), System.currentTimeMillis() + ".zip");
        File staging = new File(MainApplication.instance.manager.webDir.getParentFile(), "web_staging");
        try {
            String[] error = new String[1];
            // downloadFile returns null on failure and puts the reason into error[0], a
            // one-element array used as an out parameter.
            if (WebUpdateManager.downloadFile(url, zip.getAbsolutePath(), md5, error) == null) {
                Log.w("WebUpdateManager", "web update download failed: " + error[0]);
                return;
            }
            // Clears leftovers of an earlier attempt so files from an old package cannot mix into
            // the new one.
            FileUtils.deleteDir(staging);
            new ZipFile(zip).extractAll(staging.getAbsolutePath());
            if (!WebUpdateManager.isValidWebDir(staging) || !WebUpdateManager.swapWebDir()) {
                FileUtils.deleteDir(staging);
                Log.w("WebUpdateManager", "web update not applied: " + url);
                return;
            }
            // The follow-up must touch the WebView, so it is posted to the main thread; the
            // default reload is skipped while the page has no WebView.
            MainApplication.instance.mainHandler.post(done != null ? done : new Runnable() {
                @Override
                public void run() {
                    if (activity.webView != null) {
                        activity.webView.reload();
                    }
                }
            });
        } catch (Exception e) {
            FileUtils.deleteDir(staging);
            Log.w("WebUpdateManager", "web update failed", e);
        } finally {
            FileUtils.deleteDir(zip);
        }
    }
}
