/*
 * Sends telemetry through HttpUtils and keeps an MMKV-backed queue for events that must wait for a
 * later send. enqueuePendingStat stores each event as a tab-separated line of type, timestamp and
 * detail, and keeps only the newest 30. flushPendingStats drains that queue once the host and
 * device identity are ready, tagging each line with deferred=1 and its original timestamp.
 * reportProbeKill and reportProbeRecoveryIfWedged share one marker key: the first writes the kill
 * time, and the second reads it, removes it and reports recovery only within five minutes.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.talreria.open.util.HttpUtils;
import com.tencent.mmkv.MMKV;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 端侧统计上报管理器:终末埋点落盘补报、时钟兜底基线记录,以及升级/保活/数据面判死/自愈相关埋点。
 */
public final class StatManager {

    private static final String TAG = "StatManager";

    /** 待补报终末埋点队列的 MMKV key。 */
    private static final String KEY_PENDING_STATS = "pending_stats";


    /** 独立 MMKV 存储实例(多进程模式)。 */
    public static final MMKV store = MMKV.mmkvWithID("stat_manager", MMKV.MULTI_PROCESS_MODE);

    /** 本进程是否已上报过页面载入成功(older version's JsBridge.loadFinished)。 */
    public static final AtomicBoolean loaded = new AtomicBoolean(false);

    /** 本进程是否已记录过时钟兜底基线。 */
    public static final AtomicBoolean clockFallbackRecorded = new AtomicBoolean(false);
    /**
     * Written at most once per process by recordClockFallback; volatile so a thread that reads it
     * sees the whole string.
     */
    public static volatile String secClockFallbackInfo = null;

    /**
     * 上报 app 升级检查接口失败。
     *
     * @param detail 失败摘要(截断后拼接)
     */
    public static void reportAppUpdateApiError(String detail) {
        // attempts=3 is a fixed literal, not a count this method keeps.
        String body = "attempts=3, " + "detail=" + truncateForStat(detail);
        HttpUtils.reportError("APP_UPDATE_API_ERR", body);
        Log.d(TAG, "app升级检查接口失败: " + body);
    }

    /**
     * 终末埋点入队(落盘待补报),下次经 {@link #flushPendingStats()} 补报。
     * 进程内互斥 + 上限 30 条防无限膨胀;序列化用 tab/换行。
     *
     * @param type   埋点 type(如 KEEPALIVE_GUIDE)
     * @param detail 已拼好的 detail 正文
     */
    public static synchronized void enqueuePendingStat(String type, String detail) {
        try {
            // Tabs and newlines in detail become spaces, so each entry stays on one line with
            // three tab-separated fields; callers must pass a type with no tab or newline.
            String line = type + "\t" + System.currentTimeMillis() + "\t"
                    + truncateForStat(detail).replace('\n', ' ').replace('\t', ' ');
            String queue = store.decodeString(KEY_PENDING_STATS, "");
            // The default covers a missing key, and an empty stored string also starts a fresh
            // queue, which is the state flushPendingStats leaves after clearing.
            if (queue == null || queue.isEmpty()) {
                queue = line;
            } else {
                queue = queue + "\n" + line;
            }
            // 上限 30 条：只保留最新的
            String[] arr = queue.split("\n");
            // Example: 30 stored lines plus the new one give 31 entries, and the loop copies
            // indexes 1 to 30, dropping the oldest.
            if (arr.length > 30) {
                StringBuilder keep = new StringBuilder();
                for (int i = arr.length - 30; i < arr.length; i++) {
                    if (keep.length() > 0) {
                        keep.append('\n');
                    }
                    keep.append(arr[i]);
                }
                queue = keep.toString();
            }
            // The whole queue is rewritten as one string on every call; the method lock covers
            // only this process, while the store is opened in multi-process mode.
            store.encode(KEY_PENDING_STATS, queue);
            Log.d(TAG, "终末埋点入队(待下次补报): " + line);
        } catch (Throwable e) {
            Log.w(TAG, "enqueuePendingStat 异常", e);
        }
    }

    /**
     * 补报落盘的终末埋点队列。host 未就绪或安全握手未完成时保留待下次;
     * 补发行带 deferred=1 与原时间戳 origTs。队列为空立即返回,消费后清空。进程内互斥。
     */
    public static synchronized void flushPendingStats() {
        try {
            String queue = store.decodeString(KEY_PENDING_STATS, "");
            if (queue == null || queue.isEmpty()) {
                return;
            }
            // This check and the next return before clearing, so the queue stays intact for a
            // later flush.
            if (!HttpUtils.isHostReady()) {
                Log.d(TAG, "flushPendingStats: host 未就绪,保留待下次");
                return;
            }
            // Proceeds when a kid exists, or when DeviceIdentity reports fail-open without one.
            if (DeviceIdentity.getInstance().getKid() == null
                    && !DeviceIdentity.getInstance().isFailOpen()) {
                Log.d(TAG, "flushPendingStats: 安全握手未完成,保留待下次");
                return;
            }
            // The store is cleared before sending, so lines are consumed even if sending fails,
            // and an exception partway through drops the rest.
            store.encode(KEY_PENDING_STATS, "");
            for (String line : queue.split("\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                // Split limit 3 keeps any later tabs inside the detail, and lines with fewer than
                // three fields are skipped. Example: "T\t123\tx" sends type T with detail "x
                // deferred=1 origTs=123".
                String[] f = line.split("\t", 3);
                if (f.length >= 3) {
                    String detail = f[2] + " deferred=1 origTs=" + f[1];
                    HttpUtils.stat(f[0], detail);
                    Log.d(TAG, "补发终末埋点: " + f[0] + " / " + detail);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "flushPendingStats 异常", e);
        }
    }

    /**
     * 保活引导弹窗曝光埋点。
     *
     * @param detail 调用方拼好的一段文本
     */
    public static void reportKeepaliveGuideShow(String detail) {
        // The truncated detail is sent, but the log line shows the full text.
        HttpUtils.track("keepalive_guide_show", "", truncateForStat(detail));
        Log.d(TAG, "保活引导曝光: " + detail);
    }

    /**
     * 反复判死触发保活引导:经 {@link #enqueuePendingStat} 落盘入队,下次启动补报。
     *
     * @param detail 调用方拼好的一段文本
     */
    public static void reportWedgeRepeatTrigger(String detail) {
        String payload = "phase=wedge_repeat_trigger " + truncateForStat(detail);
        enqueuePendingStat("KEEPALIVE_GUIDE", payload);
        Log.d(TAG, "反复判死→保活引导触发(落盘补报): " + payload);
    }

    /**
     * 记录时钟兜底基线(待锚定后补发)。幂等:本进程只记录第一次。
     *
     * @param source      偏差来源
     * @param clockMs     设备墙钟
     * @param offsetMs    偏移量
     * @param fallbackMs  实际使用的时间戳
     */
    public static void recordClockFallback(String source, long clockMs, long offsetMs, long fallbackMs) {
        try {
            // The plain get is a fast path, and compareAndSet lets only one of several racing
            // threads go on to write secClockFallbackInfo.
            if (clockFallbackRecorded.get()) {
                return;
            }
            if (!clockFallbackRecorded.compareAndSet(false, true)) {
                return;
            }
            // wallToTs is fallbackMs minus clockMs; for example, tsUsed 5000 with devWall 3000
            // gives 2000.
            secClockFallbackInfo = "src=" + truncateForStat(source)
                    + " devWall=" + clockMs
                    + " offset=" + offsetMs
                    + " tsUsed=" + fallbackMs
                    + " wallToTs=" + (fallbackMs - clockMs);
            Log.d(TAG, "时钟兜底基线(待锚定后补发): " + secClockFallbackInfo);
        } catch (Throwable e) {
            Log.w(TAG, "recordSecClockFallback 异常", e);
        }
    }

    /** 截断至 4096 字符;null/空串 → 空串。 */
    public static String truncateForStat(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        // Length counts UTF-16 chars, so the cut can split a surrogate pair.
        return s.length() > 4096 ? s.substring(0, 4096) : s;
    }

    /**
     * 数据面判死上报(phase=probe_kill)。短超时同步直发,失败则经 {@link #enqueuePendingStat} 入队补报;
     * 无论发送结果都落盘判死 marker,供 {@link #reportProbeRecoveryIfWedged} 配对恢复上报。
     *
     * @param detail 一段 KV 文本
     */
    public static void reportProbeKill(String detail) {
        String body = "phase=probe_kill " + truncateForStat(detail);
        // Blocks the caller while statBlocking runs with a limit of 4000; a false result queues
        // the same body for flushPendingStats.
        boolean sent = HttpUtils.statBlocking("DATAPLANE_WEDGE", body, 4000L);
        if (!sent) {
            enqueuePendingStat("DATAPLANE_WEDGE", body);
        }
        try {
            // Marker format is current millis, a tab, then the truncated detail; storage errors
            // are ignored so the log line still runs.
            store.encode("dataplane_wedge_kill",
                    System.currentTimeMillis() + "\t" + truncateForStat(detail));
        } catch (Throwable ignored) {
        }
        Log.d(TAG, "数据面判死[probe_kill] " + (sent ? "同步上报成功" : "转补报") + ": " + body);
    }

    /**
     * 判死后首条恢复上报。读取并删除判死 marker;downMs = 当前时刻 − 判死时刻,
     * 在 [0, 5min] 内才上报,否则视为陈旧 marker 丢弃不报。marker 不存在时不做任何事。
     *
     * @param detail 附加的一段 KV 文本
     */
    public static void reportProbeRecoveryIfWedged(String detail) {
        try {
            String mark = store.decodeString("dataplane_wedge_kill", "");
            if (mark != null && !mark.isEmpty()) {
                // Removed before parsing, so a marker is used only once, whether it is reported or
                // dropped.
                store.removeValueForKey("dataplane_wedge_kill");
                String[] kv = mark.split("\t", 2);
                long downMs = -1L;
                try {
                    // If the stored timestamp does not parse, downMs stays -1 and the marker is
                    // dropped as stale.
                    downMs = System.currentTimeMillis() - Long.parseLong(kv[0]);
                } catch (Throwable ignored) {
                }
                String origDetail = (kv.length > 1) ? kv[1] : "";
                // Example: a marker written 120000 ms ago gives downMs 120000, inside 0 to 300000,
                // so it is reported; a clock moved backwards gives a negative value and is
                // dropped.
                if (downMs >= 0L && downMs <= 300_000L) {
                    String msg = "phase=probe_recovered downMs=" + downMs
                            + " orig=[" + truncateForStat(origDetail) + "]"
                            + (TextUtils.isEmpty(detail) ? "" : (" " + truncateForStat(detail)));
                    HttpUtils.stat("DATAPLANE_WEDGE", msg);
                    Log.d(TAG, "数据面判死[probe_recovered]: " + msg);
                    return;
                }
                Log.d(TAG, "数据面判死: wedge marker 陈旧(downMs=" + downMs + "),丢弃不报");
            }
        } catch (Throwable e) {
            Log.w(TAG, "tunProbeReportRecoveryIfWedged 异常", e);
        }
    }

    /**
     * 升级漏斗:点立即更新/去安装。
     */
    public static void reportClickUpdate(String detail) {
        HttpUtils.track("upgrade_click_update", "", truncateForStat(detail));
        Log.d(TAG, "点立即更新/去安装: " + detail);
    }

    /**
     * 升级漏斗:点忽略此版本。
     */
    public static void reportClickIgnoreVersion(String detail) {
        HttpUtils.track("upgrade_click_ignore", "", truncateForStat(detail));
        Log.d(TAG, "点忽略此版本: ".concat(detail));
    }

    /**
     * 升级漏斗:点浏览器下载。
     */
    public static void reportClickBrowserDownload(String detail) {
        HttpUtils.track("upgrade_click_browser", "", truncateForStat(detail));
        Log.d(TAG, "点浏览器下载: ".concat(detail));
    }

    /**
     * 升级漏斗:升级弹窗曝光。
     */
    public static void reportUpgradeDialogShow(String detail) {
        HttpUtils.track("upgrade_dialog_show", "", truncateForStat(detail));
        Log.d(TAG, "升级弹窗曝光: ".concat(detail));
    }

    /**
     * START_STICKY 自愈埋点。phase=giveup 经 {@link #enqueuePendingStat} 落盘下次补报,其余 phase 直接上报。
     *
     * @param phase  自愈阶段
     * @param detail 一段 KV 文本
     */
    public static void reportVpnSelfHeal(String phase, String detail) {
        // A null or empty detail adds nothing, so the body is just phase= followed by the phase.
        String body = "phase=" + phase
                + ((TextUtils.isEmpty(detail)) ? "" : (" " + truncateForStat(detail)));
        // Only the exact phase "giveup" is queued; any other value, including null, is sent now.
        if ("giveup".equals(phase)) {
            enqueuePendingStat("VPN_SELF_HEAL", body);
        } else {
            HttpUtils.stat("VPN_SELF_HEAL", body);
        }
        Log.d(TAG, "START_STICKY 自愈[" + phase + "]: " + body);
    }

    /** 一条埋点:type 加调用方拼好的 KV 文本,直接上报。 */
    public static void reportEvent(String type, String detail) {
        String body = truncateForStat(detail);
        HttpUtils.stat(type, body);
        Log.d(TAG, type + ": " + body);
    }

    /** 上报 web 升级检查接口失败。 */
    public static void reportWebUpdateApiError(String detail) {
        String body = "attempts=3, " + "detail=" + truncateForStat(detail);
        HttpUtils.reportError("WEB_UPDATE_API_ERR", body);
        Log.d(TAG, "web升级检查接口失败: " + body);
    }
}
