/*
 * Builds the parameter map for web requests. Caller-set custom values are kept in a multi-process
 * MMKV store, and fourteen base values are computed fresh on each call. get() copies every stored
 * key and then applies the base map on top, so a base key wins even if a stored copy of it
 * remains. put and update silently ignore BASE_KEYS, and purgeLegacyBaseKeys deletes any of those
 * keys that are still stored. The MMKV instance is opened lazily on first use and then reused.
 */
package com.talreria.open.http;

import android.os.Build;
import android.text.TextUtils;

import com.meituan.android.walle.WalleChannelReader;
import com.tencent.mmkv.MMKV;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import unnamed.MainApplication;

/**
 * 基础参数管理器 - MMKV版本
 */
public class WebParams {
    /**
     * Created by getMMKV on first access; every method goes through that getter instead of this
     * field.
     */
    private static MMKV mmkv;
    private static final String MMKV_ID = "base_params";

    // 基础参数 key 集合
    private static final Set<String> BASE_KEYS = new HashSet<>(Arrays.asList(
            "pl", "avn", "av", "wv", "pv", "m", "d", "did", "sv", "cid", "lang", "region", "pkg", "ts"
    ));

    /**
     * 获取所有参数（自定义参数 + 基础参数）
     */
    public static Map<String, String> get() {
        Map<String, String> map = new HashMap<>();
        MMKV mmkv = getMMKV();
        
        // 读取自定义参数
        String[] keys = mmkv.allKeys();
        if (keys != null) {
            for (String key : keys) {
                // Every stored value is read back as a string, with "" as the default.
                String value = mmkv.getString(key, "");
                map.put(key, value);
            }
        }

        // Must come after the custom values: putAll overwrites any stored key with the same name
        // as a base key.
        map.putAll(getBaseParams());
        return map;
    }
    
    /**
     * 获取基础参数
     * 这些参数由系统自动设置，不允许动态修改
     */
    public static Map<String, String> getBaseParams() {
        Map<String, String> map = new HashMap<>();
        
        String pl = "2";
        String avn = "5.4.32";
        String av = String.valueOf(50432);
        
        // wv, did and cid are looked up on every call, while pl, avn, av and pv are fixed
        // literals.
        String wv = String.valueOf(MainApplication.instance.manager.readVersion());
        
        String pv = "6.5.4";
        
        // 设备信息
        String m = Build.MODEL;
        String d = Build.DEVICE;
        String did = MainApplication.instance.manager.obtainDeviceId();
        String sv = String.valueOf(Build.VERSION.SDK_INT);
        
        // 渠道信息
        String cid = getChannel();
        
        // 本地化信息
        String lang = Locale.getDefault().getLanguage();
        String region = Locale.getDefault().getCountry();
        
        // 应用信息
        String pkg = MainApplication.instance.getPackageName();
        // Milliseconds since the epoch, so two calls never return identical maps.
        String ts = String.valueOf(System.currentTimeMillis());
        
        map.put("pl", pl);
        map.put("avn", avn);
        map.put("av", av);
        map.put("wv", wv);
        map.put("pv", pv);
        map.put("m", m);
        map.put("d", d);
        map.put("did", did);
        map.put("sv", sv);
        map.put("cid", cid);
        map.put("lang", lang);
        map.put("region", region);
        map.put("pkg", pkg);
        map.put("ts", ts);

        return map;
    }
    
    /**
     * 获取渠道ID
     * 如果没有则返回默认值
     */
    public static String getChannel() {
        // Falls back to "1000" when Walle returns null or an empty string.
        String channel = WalleChannelReader.getChannel(MainApplication.instance);
        if (TextUtils.isEmpty(channel)) {
            channel = "1000";
        }
        return channel;
    }

    private static MMKV getMMKV() {
        if (mmkv == null) {
            // MULTI_PROCESS_MODE lets the app's other processes read and write the same store.
            mmkv = MMKV.mmkvWithID(MMKV_ID, MMKV.MULTI_PROCESS_MODE);
        }
        return mmkv;
    }

    /**
     * Deletes each base key from storage, so stored copies stop appearing in allKeys() and get().
     */
    public static void purgeLegacyBaseKeys() {
        MMKV mmkv = getMMKV();
        for (String k : BASE_KEYS) {
            mmkv.removeValueForKey(k);
        }
    }

    public static void put(String key, String value) {
        if (BASE_KEYS.contains(key)) {
            return;
        }
        // A null or empty value deletes the key instead of storing "", unlike update, which stores
        // the value as given.
        if (TextUtils.isEmpty(value)) {
            getMMKV().removeValueForKey(key);
        } else {
            getMMKV().putString(key, value);
        }
    }

    public static void remove(String key) {
        // Has no BASE_KEYS check, so it can also clear a stored base key.
        getMMKV().removeValueForKey(key);
    }
    
    /**
     * 更新参数（不允许改动基础参数）
     */
    public static void update(String key, String value) {
        if (BASE_KEYS.contains(key)) {
            return;
        }
        getMMKV().putString(key, value);
    }
}
