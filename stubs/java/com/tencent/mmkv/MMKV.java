/*
 * Stand-in for Tencent's MMKV key-value store. The served AAR carries JNI built for Android
 * only, which can't load on the JVM; this keeps the members the app calls, backed by one
 * properties file per id under the directory given to initialize(). A value written by one
 * instance is on disk at once, so a new instance on the same id reads it.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("can't read " + file, e);
            }
        }
    }

    public static String initialize(Context context) {
        synchronized (instances) {
            rootDir = new File(context.getFilesDir(), "mmkv").getAbsolutePath();
            instances.clear();
            return rootDir;
        }
    }

    public static MMKV mmkvWithID(String id) {
        return mmkvWithID(id, SINGLE_PROCESS_MODE);
    }

    /**
     * The mode argument is ignored here. In MMKV, MULTI_PROCESS_MODE makes instances in different
     * processes share the file under a lock.
     */
    public static MMKV mmkvWithID(String id, int mode) {
        synchronized (instances) {
            if (rootDir == null) {
                throw new IllegalStateException("You should Call MMKV.initialize() first.");
            }
            MMKV kv = instances.get(id);
            if (kv == null) {
                kv = new MMKV(new File(rootDir, id));
                instances.put(id, kv);
            }
            return kv;
        }
    }

    private synchronized void set(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, String.valueOf(value));
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // A failed write throws IllegalStateException out of every encode and put method, while
        // MMKV's encode methods report a failed write by returning false.
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("can't write " + file, e);
        }
    }

    private synchronized String get(String key) {
        return values.getProperty(key);
    }

    public boolean encode(String key, String value) {
        set(key, value);
        return true;
    }

    public boolean encode(String key, int value) {
        set(key, value);
        return true;
    }

    public boolean encode(String key, long value) {
        set(key, value);
        return true;
    }

    public boolean encode(String key, boolean value) {
        set(key, value);
        return true;
    }

    public String decodeString(String key, String defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : v;
    }

    public int decodeInt(String key, int defaultValue) {
        String v = get(key);
        try {
            return v == null ? defaultValue : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long decodeLong(String key, long defaultValue) {
        String v = get(key);
        try {
            return v == null ? defaultValue : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    public String getString(String key, String defaultValue) {
        return decodeString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return decodeInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return decodeLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return decodeBool(key, defaultValue);
    }

    public MMKV putString(String key, String value) {
        set(key, value);
        return this;
    }

    public MMKV putInt(String key, int value) {
        set(key, value);
        return this;
    }

    public MMKV putLong(String key, long value) {
        set(key, value);
        return this;
    }

    public MMKV putBoolean(String key, boolean value) {
        set(key, value);
        return this;
    }

    public void removeValueForKey(String key) {
        set(key, null);
    }

    public MMKV remove(String key) {
        set(key, null);
        return this;
    }

    public synchronized String[] allKeys() {
        return values.stringPropertyNames().toArray(new String[0]);
    }
}
