/*
 * Unpacks bundled runtime resources onto disk when the application starts. The running directory
 * is created in every process, but the rest runs only where isVpnProcess(this) is true. A raw
 * resource named res is copied to vpk/res.zip, extracted into vpk with zip4j, and the zip is then
 * deleted. The Version_50432 flag file decides only whether an existing vpk/res tree is wiped
 * first, so the extraction itself runs on every start of that process. The flag is created only
 * after a successful unpack or when the resource is absent; every failure path returns before it,
 * so the next start wipes vpk/res again.
 */
package com.talreria.open;

import android.util.Log;

import com.talreria.open.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.ZipFile;

import unnamed.MainApplication;

public class XXApplication extends MainApplication {
    private static final String TAG = "V-App";

    @Override
    public final void onCreate() {
        super.onCreate();
        // Runs before the process check, so the running path exists in every process even where
        // nothing is unpacked.
        FileUtils.mkdirs(MainApplication.instance.manager.runningPath);

        if (!isVpnProcess(this)) {
            return;
        }

        String dir = MainApplication.instance.manager.runningPath;
        // While this flag is missing, the old res tree is deleted before re-extraction so stale
        // files cannot remain.
        File copyFlag = new File(dir, "Version_50432");
        if (!copyFlag.exists()) {
            FileUtils.deleteDir(new File(dir, "vpk/res"));
            Log.d(TAG, "removed running environment.");
        }

        File extractDir = new File(dir, "vpk");
        File resDir = new File(extractDir, "res");

        // listFiles returns null when vpk does not exist yet or cannot be read. Entries whose
        // names start with ".unpacked" are removed, and a failed delete is only logged.
        File[] existing = extractDir.listFiles();
        if (existing != null) {
            for (File f : existing) {
                String name = f.getName();
                if (name.startsWith(".unpacked") && !name.equals("") && !f.delete()) {
                    Log.w(TAG, "failed to delete stale marker " + f);
                }
            }
        }

        FileUtils.mkdirs(extractDir.getAbsolutePath());

        // getIdentifier returns 0 when no raw resource named res is packaged, which selects the
        // branch that just creates an empty res directory.
        int rawResId = MainApplication.instance.getResources()
                .getIdentifier("res", "raw", MainApplication.instance.getPackageName());

        if (rawResId != 0) {
            File destZip = new File(extractDir, "res.zip");
            File parent = destZip.getParentFile();
            // Short-circuit order: a null parent counts as ready, then an existing directory, and
            // only then is mkdirs attempted.
            boolean ready = (parent == null) || parent.isDirectory() || parent.mkdirs();
            boolean copied = false;
            if (ready) {
                try (InputStream in = MainApplication.instance.getResources().openRawResource(rawResId);
                     FileOutputStream out = new FileOutputStream(destZip)) {
                    // Copies 0x80000 = 524288 bytes per read until read returns -1 at end of
                    // stream.
                    byte[] buf = new byte[0x80000];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    copied = true;
                } catch (IOException e) {
                    // closing the streams may fail after the copy loop finished
                    copied = false;
                    Log.e(TAG, "copyRawTo " + destZip + " failed", e);
                }
            }
            if (ready && copied) {
                try {
                    new ZipFile(destZip).extractAll(extractDir.getAbsolutePath());
                } catch (Throwable e) {
                    Log.e(TAG, "unzip res.zip failed", e);
                    FileUtils.deleteDir(destZip);
                    Log.e(TAG, "prepare vpk res fail.");
                    return;
                }
                // The zip is only a temporary copy; deleteDir is used on this single file too.
                FileUtils.deleteDir(destZip);
                Log.d(TAG, "prepare vpk res success at " + resDir);
            } else {
                Log.e(TAG, "copy R.raw.res to " + destZip + " failed");
                Log.e(TAG, "prepare vpk res fail.");
                return;
            }
        } else {
            Log.w(TAG, "R.raw.res not present; skipping res unpack.");
            FileUtils.mkdirs(resDir.getAbsolutePath());
        }

        try {
            // createNewFile returns false without error when the flag already exists, so repeated
            // starts are harmless.
            copyFlag.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "create version file fail");
        }
    }
}
