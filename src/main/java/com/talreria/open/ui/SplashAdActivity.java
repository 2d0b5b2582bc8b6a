/*
 * Shows a full-screen splash ad image with a skip button and a countdown, and queues a single
 * event when the screen closes. setupSplashView decodes the stored image and discards broken
 * material if decoding fails. Otherwise it schedules the next show time in MMKV and clears the
 * used material before wiring the click, skip and countdown helpers. finishWithEvent is the single
 * exit: it records the event in SplashAdManager's shared queue under its lock and keeps only one
 * flush scheduled at a time.
 */
package com.talreria.open.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renrarix.vpn.R;
import com.tencent.mmkv.MMKV;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ActionClickListener;
import unnamed.AppStorage;
import unnamed.DelayedTask;
import unnamed.IndexedClickListener;
import unnamed.MainApplication;
import unnamed.RandomHolder;
import unnamed.SkipCountdown;
import unnamed.SplashAdManager;

/**
 * 开屏广告展示 Activity。<br>
 * 布局：全屏素材图 + 「跳过」按钮。
 */
public class SplashAdActivity extends AppCompatActivity {
    private static final String TAG = "SplashAdActivity";

    public String token;
    public String url;
    public int countdownSec;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean finished = false;
    public boolean eventReported = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setupSplashView();
        } catch (Throwable e) {
            Log.e(TAG, "开屏展示异常，放弃展示(不影响 App)", e);
            try {
                finish();
                overridePendingTransition(0, 0);
            } catch (Throwable ignored) {
            }
        }
    }

    public final void setupSplashView() {
        String imagePath = getIntent().getStringExtra("image");
        Bitmap bitmap = decodeBitmap(imagePath);
        // A null bitmap covers a missing path, a missing or empty file, and a failed or unreadable
        // decode.
        if (bitmap == null) {
            Log.w(TAG, "素材解码失败，直接退出: " + imagePath);
            // 丢弃损坏的素材：清除记录并删除文件
            try {
                AppStorage storage = MainApplication.instance.manager;
                if (imagePath != null) {
                    MMKV mmkv = storage.configStore;
                    // The stored path and token are cleared only if they still point at this file,
                    // so newer material saved in the meantime is kept.
                    if (imagePath.equals(mmkv.getString("splash_image_path", ""))) {
                        mmkv.putString("splash_image_path", "");
                        mmkv.putString("splash_token", "");
                    }
                    File file = new File(imagePath);
                    if (file.exists() && !file.delete()) {
                        Log.w("SplashAdManager", "坏素材删除失败: ".concat(imagePath));
                    }
                }
                Log.w("SplashAdManager", "已丢弃坏素材，等下次 prefetch 重新下载: " + imagePath);
            } catch (Throwable e) {
                Log.e("SplashAdManager", "dropBrokenMaterial 失败", e);
            }
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        setContentView(R.layout.activity_splash_ad);
        token = getIntent().getStringExtra("token");
        url = getIntent().getStringExtra("url");
        // A missing extra gives 5 seconds, and any value below 1 becomes 1.
        countdownSec = Math.max(1, getIntent().getIntExtra("countdownSec", 5));

        // 在最小与最大间隔之间随机计算下次展示时间，并清空已用素材
        AppStorage storage = MainApplication.instance.manager;
        int intervalMin = Math.max(0, storage.configStore.getInt("splash_interval_min", 120));
        MMKV mmkv = storage.configStore;
        int intervalMax = Math.max(intervalMin, mmkv.getInt("splash_interval_max", 300));
        // Example: min 120 and max 300 give a delay from 120 to 300 s inclusive; if max is stored
        // below min, it is raised to min and the delay is exactly min.
        int delaySec = intervalMin + (intervalMax > intervalMin ? RandomHolder.random.nextInt(intervalMax - intervalMin + 1) : 0);
        mmkv.putLong("splash_next_show_at", delaySec * 1000L + System.currentTimeMillis());
        // Clearing the token and path marks this material as used, so it is not shown again until
        // new material is stored.
        mmkv.putString("splash_token", "");
        mmkv.putString("splash_image_path", "");
        Log.d("SplashAdManager", "onShown: 下次展示在 " + delaySec + "s 后");

        ImageView ivSplashAd = findViewById(R.id.ivSplashAd);
        ivSplashAd.setImageBitmap(bitmap);
        ivSplashAd.setOnClickListener(new ActionClickListener(4, this));

        TextView tvSplashSkip = findViewById(R.id.tvSplashSkip);
        tvSplashSkip.setOnClickListener(new IndexedClickListener(2, this));

        SkipCountdown skipCountdown = new SkipCountdown(this, tvSplashSkip);
        handler.post(skipCountdown);
    }

    @Override
    public final void onBackPressed() {
        // 系统返回键：countdownSec>0 时上报 4，否则上报 5
        finishWithEvent(countdownSec > 0 ? 4 : 5);
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 幂等退出 + 上报。事件最多上报一次，token 为空时不上报。
     */
    public final void finishWithEvent(int eventId) {
        // finished makes repeated taps, back presses and countdown callbacks exit only once.
        if (finished) return;
        finished = true;
        handler.removeCallbacksAndMessages(null);
        // An empty token means no event is queued, but the screen still closes.
        if (!eventReported && !TextUtils.isEmpty(token)) {
            eventReported = true;
            Log.d(TAG, "上报 token=" + token + ", eventId=" + eventId);
            // 事件入队（最多保留 20 条），并在未调度时调度一次发送
            String pendingToken = token;
            synchronized (SplashAdManager.lock) {
                try {
                    JSONArray queue = SplashAdManager.loadQueue();
                    JSONObject event = new JSONObject();
                    event.put("token", pendingToken);
                    event.put("eventId", eventId);
                    event.put("ts", System.currentTimeMillis());
                    queue.put(event);
                    // Only the newest 20 events are kept; with 21 queued, the oldest is removed.
                    while (queue.length() > 20) {
                        queue.remove(0);
                    }
                    SplashAdManager.saveQueue(queue);
                    Log.d("SplashAdManager", "enqueue: 队列长度 " + queue.length());
                } catch (Throwable e) {
                    Log.e("SplashAdManager", "enqueue 失败", e);
                }
            }
            // Only the caller that flips flushScheduled from false to true submits the flush task,
            // so a burst of events schedules a single flush.
            if (SplashAdManager.flushScheduled.compareAndSet(false, true)) {
                MainApplication.instance.submitTask(new DelayedTask(1));
            }
        }
        finish();
        overridePendingTransition(0, 0);
    }

    private Bitmap decodeBitmap(String path) {
        if (TextUtils.isEmpty(path)) return null;
        File file = new File(path);
        if (!file.exists() || file.length() <= 0) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the dimensions without allocating pixels; if the header
            // cannot be read, the width check fails and the sample size stays 1.
            BitmapFactory.decodeFile(path, bounds);
            int screenWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels);
            int sampleSize = 1;
            while (bounds.outWidth / sampleSize > screenWidth * 2) sampleSize *= 2; // 粗略降采样防 OOM
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(path, opts);
        } catch (Throwable e) {
            Log.e(TAG, "decode 失败", e);
            return null;
        }
    }
}
