/*
 * Gathers the app's storage paths and two multi-process MMKV stores, all derived from the
 * application's files directory in the constructor. Paths nest as filesDir/running/web, and
 * findIndexHtml and readVersion both read from that web directory. configStore holds the
 * VPN-running flag, a uid and the device id. obtainDeviceId keeps the device id in step with a
 * file on external storage.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.talreria.open.util.FileUtils;
import com.talreria.open.util.UtilsMd5;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.UUID;

public final class AppStorage {

    public final String runningPath;
    public final File webDir;
    public final MMKV configStore;
    public final MMKV webStore;
    // The app's data folder, the parent of filesDir.
    public final String dataDir;
    private final File filesDir;

    public AppStorage(MainApplication app) {
        // Both stores open with MULTI_PROCESS_MODE, so other processes of the app that open the
        // same IDs share their contents.
        this.configStore = MMKV.mmkvWithID("app_config", MMKV.MULTI_PROCESS_MODE);
        this.webStore = MMKV.mmkvWithID("web_storage", MMKV.MULTI_PROCESS_MODE);
        this.filesDir = app.getFilesDir();
        String path = filesDir.getAbsolutePath();
        this.dataDir = filesDir.getParent();
        // For example, filesDir /d/files gives runningPath /d/files/running and webDir
        // /d/files/running/web.
        this.runningPath = new File(path, "running").getAbsolutePath();
        this.webDir = new File(this.runningPath, "web");
    }



    public final File filesDir() {
        return filesDir;
    }

    public final void setVpnRunning(boolean isRunning) {
        this.configStore.putBoolean("vpn_running", isRunning);
    }

    public final int getUid() {
        // Returns 0 when no uid has been stored.
        return configStore.getInt("uid", 0);
    }

    public final String obtainDeviceId() {
        String result;
        MMKV mMKV = this.configStore;
        // The empty default makes a first run take the branch that creates a new id.
        String deviceId = mMKV.getString("id", "");
        if (TextUtils.isEmpty(deviceId)) {
            // The new id is saved at once, so it is reused on later calls even if the
            // external-file step below fails.
            deviceId = UtilsMd5.md5(UUID.randomUUID().toString());
            mMKV.putString("id", deviceId);
        }
        // An id read from this file takes priority over the stored one, but only when it is
        // exactly 32 characters long.
        File file = new File(Environment.getExternalStorageDirectory(), ".system_cid");
        try {
            // Without the permission, only the stored id is used.
            if (MainApplication.instance.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", MainApplication.instance.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return deviceId;
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            String readToString = FileUtils.readToString(file.getAbsolutePath());
            // Empty or wrong-length content, including a file just created, is overwritten with
            // the stored id.
            if (TextUtils.isEmpty(readToString) || readToString.length() != 32) {
                FileUtils.writeToFile(deviceId.getBytes(), file);
                result = deviceId;
            } else {
                result = readToString;
            }
            // Writing the result back keeps configStore matching the external file for later
            // calls.
            mMKV.putString("id", result);
            return result;
        } catch (Throwable th) {
            return deviceId;
        }
    }

    /**
     * Tries web/vpk-web/index.html first, then scans the direct children of web in listing order;
     * the first subdirectory holding index.html, or file named index.html, wins, otherwise null,
     * also when web can't be listed.
     */
    public final File findIndexHtml() {
        File webDir = this.webDir;
        File indexFile = new File(webDir, "vpk-web/index.html");
        if (!indexFile.exists()) {
            indexFile = null;
            File[] listFiles = webDir.listFiles();
            if (listFiles != null) {
                int length = listFiles.length;
                int i = 0;
                while (true) {
                    // Reset on every pass, so that running out of children leaves null.
                    indexFile = null;
                    if (i >= length) {
                        break;
                    }
                    File child = listFiles[i];
                    if (child.isDirectory()) {
                        File childIndex = new File(child, "index.html");
                        if (childIndex.exists()) {
                            indexFile = childIndex;
                            break;
                        }
                    } else if ("index.html".equals(child.getName())) {
                        indexFile = child;
                        break;
                    }
                    i++;
                }
            }
        }
        return indexFile;
    }

    /**
     * Returns 0 when the file is missing or its trimmed text isn't an int; for example, content
     * "12" plus a newline yields 12.
     */
    public final int readVersion() {
        File file = new File(this.webDir, "version");
        if (!file.exists()) {
            return 0;
        }
        try {
            return Integer.parseInt(FileUtils.readToString(file.getAbsolutePath()).trim());
        } catch (Throwable th) {
            th.printStackTrace();
            return 0;
        }
    }
}
