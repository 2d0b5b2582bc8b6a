package unnamed;

import android.util.Log;

import com.talreria.open.util.HttpUtils;
import com.tencent.mmkv.MMKV;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The splash ad's event queue: SplashAdActivity appends {token, eventId, ts} (at most 20) under
 * lock and schedules one flush (DelayedTask kind 1), which reports each event to
 * /api/v1/ad/splash/report and keeps those not sent for the next flush.
 */
public final class SplashAdManager {
    private static final String TAG = "SplashAdManager";
    private static final String KEY_QUEUE = "splash_event_queue";

    public static final Object lock = new Object();
    public static final AtomicBoolean flushScheduled = new AtomicBoolean(false);

    private static MMKV store() {
        return MainApplication.instance.manager.configStore;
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
