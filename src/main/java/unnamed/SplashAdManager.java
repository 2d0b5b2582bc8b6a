package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.talreria.open.ui.SplashAdActivity;
import com.talreria.open.util.FileUtils;
import com.talreria.open.util.HttpUtils;
import com.talreria.open.util.UtilsMd5;
import com.tencent.mmkv.MMKV;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The splash ad's material: the page hands it over (prefetch), and a move to the foreground shows
 * it once splash_next_show_at has passed (showIfDue). And its event queue: SplashAdActivity
 * appends {token, eventId, ts} (at most 20) under lock and schedules one flush (DelayedTask kind 1),
 * which reports each event to /api/v1/ad/splash/report and keeps those not sent for the next flush.
 */
public final class SplashAdManager {
    private static final String TAG = "SplashAdManager";
    private static final String KEY_QUEUE = "splash_event_queue";

    public static final Object lock = new Object();
    public static final AtomicBoolean flushScheduled = new AtomicBoolean(false);

    private static MMKV store() {
        return MainApplication.instance.manager.configStore;
    }

    /**
     * The page's material {image, token, url, countdownSec, splash_interval_min,
     * splash_interval_max}: the image is downloaded into the cache in the background and stored
     * with the rest. Data that can't be read, or an image that doesn't download, stores nothing.
     */
    public static void prefetch(String data) {
        final JSONObject material;
        try {
            material = new JSONObject(data);
        } catch (JSONException | NullPointerException e) {
            Log.w(TAG, "prefetch: 素材数据无法解析");
            return;
        }
        final String imageUrl = material.optString("image");
        if (imageUrl.isEmpty()) {
            Log.w(TAG, "prefetch: 素材没有图片");
            return;
        }
        MainApplication.instance.submitTask(() -> {
            File image = new File(MainApplication.instance.getCacheDir(), "splash_" + UtilsMd5.md5(imageUrl));
            try (Response response = WebUpdateManager.httpClient.newCall(new Request.Builder().url(imageUrl).build()).execute()) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, "prefetch: 素材下载失败 " + response.code());
                    return;
                }
                FileUtils.copyFile(response.body().byteStream(), image);
            } catch (Exception e) {
                Log.w(TAG, "prefetch: 素材下载失败", e);
                return;
            }
            MMKV store = store();
            store.putString("splash_token", material.optString("token"));
            store.putString("splash_url", material.optString("url"));
            store.putInt("splash_countdown_sec", material.optInt("countdownSec", 5));
            if (material.has("splash_interval_min")) {
                store.putInt("splash_interval_min", material.optInt("splash_interval_min"));
            }
            if (material.has("splash_interval_max")) {
                store.putInt("splash_interval_max", material.optInt("splash_interval_max"));
            }
            store.putString("splash_image_path", image.getAbsolutePath());
            Log.d(TAG, "prefetch: 素材已缓存 " + image);
        });
    }

    /** Starts SplashAdActivity from the activity when material is stored and splash_next_show_at has passed. */
    public static void showIfDue(Activity from) {
        MMKV store = store();
        String image = store.getString("splash_image_path", "");
        if (image.isEmpty() || System.currentTimeMillis() < store.getLong("splash_next_show_at", 0L)) {
            return;
        }
        from.startActivity(new Intent(from, SplashAdActivity.class).putExtra("image", image)
                .putExtra("token", store.getString("splash_token", "")).putExtra("url", store.getString("splash_url", ""))
                .putExtra("countdownSec", store.getInt("splash_countdown_sec", 5)));
    }

    public static JSONArray loadQueue() {
        try {
            return new JSONArray(store().getString(KEY_QUEUE, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static void saveQueue(JSONArray queue) {
        store().putString(KEY_QUEUE, queue.toString());
    }

    /** Sends the queued events; those not answered go back to the queue's head. */
    public static void flush() {
        flushScheduled.set(false);
        JSONArray pending;
        synchronized (lock) {
            pending = loadQueue();
            saveQueue(new JSONArray());
        }
        JSONArray failed = new JSONArray();
        for (int i = 0; i < pending.length(); i++) {
            JSONObject event = pending.optJSONObject(i);
            if (event == null) continue;
            if (!HttpUtils.splashReport(event.optString("token"), event.optInt("eventId"))) {
                failed.put(event);
            }
        }
        Log.d(TAG, "flush: 发送 " + pending.length() + " 条, 失败 " + failed.length() + " 条");
        if (failed.length() == 0) return;
        synchronized (lock) {
            JSONArray queue = loadQueue();
            for (int i = 0; i < queue.length(); i++) {
                failed.put(queue.opt(i));
            }
            while (failed.length() > 20) {
                failed.remove(0);
            }
            saveQueue(failed);
        }
    }
}
