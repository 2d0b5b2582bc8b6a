/*
 * Copies the raw web_ui archive to a zip beside the web folder and extracts it there, skipping the
 * work when another kind is given or an index page is already found.
 */
package unnamed;

import android.util.Log;

import com.renrarix.vpn.R;
import com.renrarix.vpn.ui.SplashActivity;
import com.talreria.open.util.FileUtils;

import java.io.File;

import net.lingala.zip4j.ZipFile;

/** Kind 0: while the older splash shows, unpacks the web UI into the web folder if it is not there. */
public final class WarmupTask implements Runnable {
    public final SplashActivity activity;
    public final int kind;

    public WarmupTask(SplashActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 0 || MainApplication.instance.manager.findIndexHtml() != null) {
            return;
        }
        File webDir = MainApplication.instance.manager.webDir;
        // Named from the folder's path, so a web folder at files/web gets files/web.zip next to
        // it.
        File zip = new File(webDir.getAbsolutePath() + ".zip");
        try {
            FileUtils.copyFile(activity.getResources().openRawResource(R.raw.web_ui), zip);
            new ZipFile(zip).extractAll(webDir.getAbsolutePath());
        } catch (Exception e) {
            Log.e("SplashActivity", "web UI unpack failed", e);
        }
    }
}
