/*
 * Stores per-user VPN quota state as encrypted JSON, one file per userId, in a package-named
 * folder under the shared Documents directory. readState reads the file, decrypts it with
 * Decryptor and parses it into a QuotaState. Going the other way, toJson serialises a state and
 * writeToPublicFile encrypts it to lowercase hex and replaces the file through a temp file, while
 * holding an exclusive lock file. Read and write failures are caught and logged, so callers get
 * null or a skipped write. parseQuotaState and toJson pass JSONException on to their callers.
 */
package com.talreria.open.service;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Decryptor;

public final class VpnQuotaStore {
    private static final String TAG = "VpnQuotaStore";

    /**
     * Returns null for a missing file, a decrypt failure or a parse error, including an unknown
     * status name, which valueOf rejects.
     */
    public static VpnQuotaManager.QuotaState readState(Context context, String userId) {
        try {
            String json = readFromPublicFile(context, userId);
            if (json == null) return null;
            return parseQuotaState(json, userId);
        } catch (Throwable t) {
            Log.w(TAG, "readState failed", t);
            return null;
        }
    }

    public static String readFromPublicFile(Context context, String userId) {
        try {
            File f = getQuotaFile(context, userId);
            // A missing file is the normal first-use case and returns null without logging.
            if (!f.exists()) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            Decryptor decryptor = new Decryptor();
            return decryptor.decrypt(sb.toString());
        } catch (Throwable t) {
            Log.w(TAG, "readFromPublicFile failed", t);
            return null;
        }
    }

    public static void writeToPublicFile(Context context, String userId, String json) {
        try {
            Decryptor textEncryptor = new Decryptor();
            String encryptedHex = null;
            try {
                byte[] data = json.getBytes();
                // Any encryption exception leaves encryptedHex null, and the method returns
                // without touching the file.
                byte[] encrypted = textEncryptor.encryptCipher.doFinal(data);
                int len = encrypted.length;
                StringBuffer sb = new StringBuffer(len * 2);
                for (byte b : encrypted) {
                    // Maps the signed byte to 0..255 and pads to two digits, for example -1 → 255
                    // → "ff" and 10 → "0a".
                    int value = b;
                    while (value < 0) value += 256;
                    if (value < 16) sb.append("0");
                    sb.append(Integer.toString(value, 16));
                }
                encryptedHex = sb.toString();
            } catch (Exception ignored) {
            }
            if (encryptedHex == null) return;

            File target = getQuotaFile(context, userId);
            File dir = target.getParentFile();
            File tmp = new File(dir, target.getName()
                    + "." + android.os.Process.myPid() + "_" + System.nanoTime() + ".tmp");
            File lock = new File(dir, target.getName() + ".lock");

            // The exclusive lock on a separate .lock file serialises writers across processes and
            // is released when the channel closes.
            try (RandomAccessFile raf = new RandomAccessFile(lock, "rw");
                 FileChannel ch = raf.getChannel();
                 FileLock flock = ch.lock()) {
                try (FileOutputStream out = new FileOutputStream(tmp, false)) {
                    out.write(encryptedHex.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // Syncing before the rename means the target is replaced only by fully written
                    // content.
                    out.getFD().sync();
                }
                // If the first rename fails, the target is deleted and the rename is retried once;
                // after a second failure this write is dropped.
                if (!tmp.renameTo(target)) {
                    target.delete();
                    if (!tmp.renameTo(target)) {
                        Log.w(TAG, "writeToPublicFile: rename tmp→target failed");
                        tmp.delete();
                    }
                }
            } finally {
                // Removes a temp file left behind by a failed rename or a thrown exception.
                if (tmp.exists()) tmp.delete();
            }
        } catch (Throwable t) {
            Log.w(TAG, "writeToPublicFile failed", t);
        }
    }

    public static File getQuotaFile(Context context, String userId) {
        // All users of the app share one folder named after the package plus "_quota"; the result
        // of mkdirs is not checked.
        File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File appDir = new File(baseDir, context.getPackageName() + "_quota");
        if (!appDir.exists()) appDir.mkdirs();
        return new File(appDir, "quota_" + userId + ".json.enc");
    }

    public static VpnQuotaManager.QuotaState parseQuotaState(String json, String defaultUserId) throws JSONException {
        JSONObject obj = new JSONObject(json);
        VpnQuotaManager.QuotaState s = new VpnQuotaManager.QuotaState();
        String statusStr = obj.optString("status", null);
        // A missing status stays null; otherwise the text must match an enum constant name
        // exactly, or valueOf throws.
        s.status = statusStr == null ? null : VpnQuotaManager.QuotaStatus.valueOf(statusStr);
        s.date = obj.optString("date", null);
        // Missing numeric fields become 0.
        s.totalSeconds = obj.optLong("totalSeconds", 0L);
        s.usedSeconds = obj.optLong("usedSeconds", 0L);
        s.remainingSeconds = obj.optLong("remainingSeconds", 0L);
        s.lastUpdateTime = obj.optLong("lastUpdateTime", 0L);
        s.deviceId = obj.optString("deviceId", null);
        // A userId stored in the JSON takes precedence over the one the caller asked for.
        String jsonUserId = obj.optString("userId", defaultUserId);
        s.userId = jsonUserId;
        return s;
    }

    public static String toJson(VpnQuotaManager.QuotaState s, String defaultUserId) throws JSONException {
        JSONObject obj = new JSONObject();
        VpnQuotaManager.QuotaStatus status = s.status;
        // org.json's put with a null value removes the key, so a null status, date or deviceId is
        // omitted and later parsed back as null.
        obj.put("status", status == null ? null : status.name());
        obj.put("date", s.date);
        obj.put("totalSeconds", s.totalSeconds);
        obj.put("usedSeconds", s.usedSeconds);
        obj.put("remainingSeconds", s.remainingSeconds);
        obj.put("lastUpdateTime", s.lastUpdateTime);
        obj.put("deviceId", s.deviceId);
        String userId = s.userId;
        // Falls back to the caller's userId so the written file always carries one.
        obj.put("userId", userId != null ? userId : defaultUserId);
        return obj.toString();
    }
}
