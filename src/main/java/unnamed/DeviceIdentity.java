/*
 * Registers the device with a server and keeps the returned kid in a multi-process MMKV store, so
 * later calls can read it without a network round trip. ensureRegistered checks the stored kid,
 * then, under the instance lock, takes the speed-tested host and runs handshakeWithHosts. That
 * loop calls registerDevice once per host: fetch a server challenge when no attestation key is
 * usable, then post an enroll body and read the kid from the reply. Each failure sets failKind,
 * failDetail and stage, which the loop reads to decide whether another host can help; network
 * failures move on through failoverPolicy, and a final network failure queues a SEC_HANDSHAKE_FAIL
 * stat.
 */
package unnamed;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.talreria.open.util.HttpUtils;
import com.tencent.mmkv.MMKV;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * 设备身份：通过握手（challenge + enroll）注册设备，并把 kid 保存在 MMKV "sec_identity" 中。
 */
public final class DeviceIdentity {
    /**
     * Double-checked locking: volatile makes the fully built instance visible to threads that skip
     * the synchronized block.
     */
    public static volatile DeviceIdentity instance;
    /**
     * Opened in multi-process mode, so x_kid and gate_fail_open written by one process are read by
     * the others.
     */
    public final MMKV store;

    public static DeviceIdentity getInstance() {
        if (instance == null) {
            synchronized (DeviceIdentity.class) {
                if (instance == null) {
                    instance = new DeviceIdentity();
                }
            }
        }
        return instance;
    }

    public DeviceIdentity() {
        SecurityInit.init();
        store = MMKV.mmkvWithID("sec_identity", MMKV.MULTI_PROCESS_MODE);
    }

    /**
     * 已保存的 kid；没有或为空时返回 null。
     */
    public final String getKid() {
        String v = store.getString("x_kid", null);
        return TextUtils.isEmpty(v) ? null : v;
    }

    /**
     * 已有 kid 直接返回 true；否则用测速选出的 host 做一次握手注册。
     * 返回是否拿到可用 kid。
     */
    public final boolean ensureRegistered() {
        // Lock-free fast path. The check is repeated inside the lock so that two threads that both
        // miss here register only once.
        if (getKid() != null) {
            return true;
        }
        synchronized (this) {
            if (getKid() != null) {
                return true;
            }
            // AppContainer.instance is read without a null check, so it must exist before the
            // first registration.
            String host = AppContainer.instance.getHost();
            if (TextUtils.isEmpty(host)) {
                // 测速还没有结果：不盲目请求
                stage = "host";
                // No request is made. The kind HOST, lowercased to host by classifyFailure, marks
                // that no speed-test result was available yet.
                recordFailure("HOST", "speedtest host empty");
                return false;
            }
            return handshakeWithHosts(host);
        }
    }

    /**
     * 握手遇到网络故障时挑选下一个备选 host：把失败的 host 标记为 90 秒内不可用，
     * 从其余未试过、未被标记的 host 中重新选择。
     */
    public static volatile FailoverPolicy failoverPolicy = (deadHost, lastError, tried) -> {
        // Returns a HostPick of host and publicNetOk. A null host ends the retry loop, and
        // publicNetOk chooses the stop reason: no_alt_host when true, no_public_net when false.
        HostFailover manager = AppContainer.instance.hostFailover;
        AppContainer.HostPick pick;
        if (manager == null) {
            // Without a failover manager there is no other host, but public network is assumed, so
            // the handshake stops with no_alt_host.
            pick = new AppContainer.HostPick(null, true);
        } else {
            // The timeout test only changes the logged reason, TIMEOUT or REACH; it does not
            // affect which host is picked.
            boolean timeout = lastError != null
                    && (lastError instanceof SocketTimeoutException || lastError instanceof InterruptedIOException);
            try {
                // With no network, switching host cannot help. The failed host is not banned in
                // this case, and publicNetOk false makes the caller stop with no_public_net.
                if (!manager.hasNetwork()) {
                    manager.logEvent("phase=skip_nonet src=handshake host=" + deadHost);
                    pick = new AppContainer.HostPick(null, false);
                } else {
                    long now = SystemClock.elapsedRealtime();
                    if (deadHost != null && !deadHost.isEmpty()) {
                        // Uses the uptime clock, so wall-clock changes do not shorten the ban.
                        // Example: a failure at 100000 ms bans the host until 190000 ms. Its
                        // strike count is cleared at the same time.
                        manager.deadUntil.put(deadHost, 90000L + now);
                        manager.strikes.remove(deadHost);
                    }
                    String[] hosts = manager.hosts();
                    ArrayList<String> candidates = new ArrayList<>();
                    for (String candidate : hosts) {
                        // A candidate must be non-empty, differ from the host that just failed,
                        // not be in tried, and have no active ban. An expired ban (until <= now)
                        // counts as available.
                        if (candidate != null && !candidate.isEmpty() && !candidate.equals(deadHost)
                                && !tried.contains(candidate)) {
                            Long until = manager.deadUntil.get(candidate);
                            if (until == null || until <= now) {
                                candidates.add(candidate);
                            }
                        }
                    }
                    String reason = timeout ? "TIMEOUT" : "REACH";
                    manager.logDebug("handshake failover dead=" + deadHost + " reason=" + reason
                            + " 候选=" + candidates.size() + "/" + hosts.length);
                    if (candidates.isEmpty()) {
                        manager.logEvent("phase=all_dead src=handshake list=" + hosts.length);
                        // Every host is excluded, so FailoverCallback code 10 is run on the
                        // manager's executor and the handshake stops with no_alt_host.
                        manager.executor.execute(new FailoverCallback(10, manager));
                        pick = new AppContainer.HostPick(null, true);
                    } else {
                        // pickHost may still return null for a non-empty list. That path logs
                        // reselect_fail and runs callback code 14.
                        String next = manager.pickHost(candidates);
                        manager.lastReselectAt = SystemClock.elapsedRealtime();
                        if (next != null) {
                            // The chosen host becomes the manager's current host and loses any
                            // strike or ban, so later requests use it as well.
                            manager.setCurrentHost(next);
                            manager.strikes.remove(next);
                            manager.deadUntil.remove(next);
                            manager.logEvent("phase=switch src=handshake from=" + deadHost + " to=" + next
                                    + " reason=" + reason);
                            pick = new AppContainer.HostPick(next, true);
                        } else {
                            manager.logEvent("phase=reselect_fail src=handshake tried=" + candidates.size());
                            manager.executor.execute(new FailoverCallback(14, manager));
                            pick = new AppContainer.HostPick(null, true);
                        }
                    }
                }
            } catch (Throwable t) {
                // Any error while choosing gives a null host with publicNetOk true. The loop then
                // ends as no_alt_host instead of the error reaching the handshake.
                manager.logDebug("failoverNow error: " + t);
                pick = new AppContainer.HostPick(null, true);
            }
        }
        return pick;
    };

    /**
     * 依次在最多 3 个 host 上尝试握手，总预算 45 秒；只有网络故障（NET）才换 host 重试。
     */
    public final boolean handshakeWithHosts(String initialHost) {
        final long t0 = SystemClock.elapsedRealtime();
        // The deadline is published through HttpState and reset to 0 on every exit, including the
        // success return and a rethrown error.
        HttpState.handshakeDeadline = t0 + HANDSHAKE_DEADLINE_MS;
        String stopReason = null;
        // Per-run diagnostics are cleared so that values from an earlier handshake do not show up
        // in this run's stat.
        publicNetSeen = null;
        failTrace = null;

        String host = initialHost;
        final ArrayList<String> tried = new ArrayList<>();
        final StringBuilder trace = new StringBuilder();

        int attempt = 0;
        try {
            while (attempt < HANDSHAKE_MAX_ATTEMPTS) {
                // tried grows by one host per attempt, so failover never offers a host that was
                // already used in this handshake.
                tried.add(host);
                long stepStart = SystemClock.elapsedRealtime();
                // Returns the kid or null. On null, registerDevice has already set failKind,
                // failDetail and stage, which the checks below read.
                String kid = registerDevice(host);
                long stepDur = SystemClock.elapsedRealtime() - stepStart;

                if (trace.length() > 0) {
                    trace.append(';');
                }
                // Entries look like h1|enroll|net:SocketTimeoutException|5012ms. On success the
                // stage slot reads done.
                trace.append(host).append('|').append(kid != null ? "done" : stage)
                        .append('|').append(classifyFailure(kid)).append('|').append(stepDur).append("ms");

                if (kid != null) {
                    try {
                        // The host is reported with no error. Any error thrown by the report is
                        // swallowed so the stored kid is still returned.
                        AppContainer.instance.recordResult(host, null);
                    } catch (Throwable ignored) {
                    }
                    failTrace = trace.toString();
                    // A stat is sent only when success came after at least one host switch. For
                    // example, success on the second host reports hosts=2.
                    if (attempt > 0) {
                        String msg = StatManager.truncateForStat(
                                "hosts=" + (attempt + 1)
                                        + " total=" + (SystemClock.elapsedRealtime() - t0)
                                        + "ms final=" + host
                                        + " trace=[" + trace + "]");
                        HttpUtils.stat("HANDSHAKE_FAILOVER", msg);
                        Log.d("StatManager", "握手换地址后成功: " + msg);
                    }
                    HttpState.handshakeDeadline = 0L;
                    return true;
                }

                // A network failure is reported with its error, and an HTTP reply (code > 0) is
                // reported with none because the host answered. When neither holds, nothing is
                // reported.
                if (HttpState.networkError) {
                    try {
                        AppContainer.instance.recordResult(host, HttpState.lastError);
                    } catch (Throwable ignored) {
                    }
                } else if (HttpState.httpCode > 0) {
                    try {
                        AppContainer.instance.recordResult(host, null);
                    } catch (Throwable ignored) {
                    }
                }
                // 非网络故障：换 host 也无济于事
                if (!"NET".equals(failKind)) {
                    break;
                }
                attempt++;
                // After the third failed attempt the loop stops with max_hosts, before asking for
                // another host.
                if (attempt >= HANDSHAKE_MAX_ATTEMPTS) {
                    stopReason = "max_hosts";
                    break;
                }
                long spent = SystemClock.elapsedRealtime() - t0;
                // Another host is tried only if at least 10 s of the 45 s budget remain. Example:
                // after 36 s spent, only 9 s remain, so the loop stops with budget.
                if (HANDSHAKE_DEADLINE_MS - spent < 10000L) {
                    stopReason = "budget";
                    break;
                }
                // Called with the failed host, the last network error, and every host tried so
                // far.
                AppContainer.HostPick pick = failoverPolicy.failover(host, HttpState.lastError, tried);
                publicNetSeen = pick.publicNetOk;
                host = pick.host;
                if (host == null) {
                    stopReason = publicNetSeen ? "no_alt_host" : "no_public_net";
                    break;
                }
            }
        } catch (Throwable t) {
            // The deadline is cleared before rethrowing, so a thrown error does not leave it set.
            HttpState.handshakeDeadline = 0L;
            throw t;
        }

        HttpState.handshakeDeadline = 0L;
        failTrace = trace.toString();
        // Only a final network failure is reported. Other kinds break out after their attempt and
        // leave stopReason null.
        if ("NET".equals(failKind)) {
            long dur = SystemClock.elapsedRealtime() - t0;
            // na means no failover was attempted; otherwise it is 1 or 0, taken from the last
            // HostPick.
            String pnStr = publicNetSeen == null ? "na" : (publicNetSeen ? "1" : "0");
            String extra = "hosts=" + tried.size() + " stop=" + stopReason + " publicNet=" + pnStr + " total=" + dur + "ms";
            // Appends the whole-run summary to failDetail, so readers see every host that was
            // tried, not only the last failure.
            failDetail = failDetail + " | " + extra + " trace=[" + trace + "]";
            Throwable lastError = HttpState.lastError;
            String detail = "code=NET step=" + stage + " err=" + (lastError == null ? "na" : lastError.getClass().getSimpleName()) + " " + extra + " trace=[" + trace + "]";
            // 待上报队列中 SEC_HANDSHAKE_FAIL 达到 5 条时，只保留最新的 4 条
            synchronized (StatManager.class) {
                try {
                    // pending_stats keeps one stat per line, with the name followed by a tab.
                    // Example: 6 SEC_HANDSHAKE_FAIL lines give drop = 2, so the first two in the
                    // list are removed; 4 remain, and the new one makes 5.
                    String raw = StatManager.store.decodeString("pending_stats", "");
                    if (!TextUtils.isEmpty(raw)) {
                        String[] lines = raw.split("\n");
                        int total = 0;
                        for (String line : lines) {
                            if (line.startsWith("SEC_HANDSHAKE_FAIL\t")) {
                                total++;
                            }
                        }
                        if (total >= 5) {
                            int drop = total - 4;
                            StringBuilder reb = new StringBuilder();
                            for (String line : lines) {
                                if (drop > 0 && line.startsWith("SEC_HANDSHAKE_FAIL\t")) {
                                    drop--;
                                    continue;
                                }
                                if (reb.length() > 0) {
                                    reb.append('\n');
                                }
                                reb.append(line);
                            }
                            StatManager.store.encode("pending_stats", reb.toString());
                        }
                    }
                } catch (Throwable t) {
                    // A failed trim is only logged, and the new stat is still enqueued.
                    Log.w("StatManager", "secHandshakeFailPending 裁剪异常", t);
                }
                StatManager.enqueuePendingStat("SEC_HANDSHAKE_FAIL", detail);
            }
        }
        return false;
    }

    /**
     * 是否处于放行（fail-open）状态：内存标记或已持久化的 gate_fail_open。
     */
    public final boolean isFailOpen() {
        // The memory flag is checked first. Otherwise any non-empty stored reason counts, so the
        // state survives a restart and is shared across processes.
        if (failOpen) {
            return true;
        }
        try {
            String v = store.getString("gate_fail_open", null);
            return v != null && !v.isEmpty();
        } catch (Throwable ignored) {
            // An error reading the store is treated as not fail-open.
            return false;
        }
    }

    /**
     * 记录放行原因到 gate_fail_open，并置内存标记。
     */
    public final void markFailOpen(String reason) {
        try {
            store.putString("gate_fail_open", reason);
        } catch (Throwable t) {
            Log.w("DeviceIdentity", "markFailOpen failed: " + t.getMessage());
        }
        // The memory flag is set even if persisting fails, so this process still sees fail-open.
        failOpen = true;
    }

    /**
     * Runs one challenge-and-enroll attempt against one host and returns the kid, or null after
     * recordFailure. stage moves from keygen to challenge to enroll so that a failure shows where
     * it stopped. Any thrown error is recorded as EXCP.
     */
    public final String registerDevice(String host) {
        stage = "keygen";
        try {
            // 已有密钥但 challenge 不是服务端下发的：重置后重新取服务端 challenge
            AttestationState att = AttestationState.instance();
            boolean hasKey = AttestationState.isSoftware() || AttestationState.isAttested();
            if (hasKey && !AttestationState.prefs().getBoolean("att_challenge_from_server", false)) {
                Log.w("DeviceIdentity", "existing key uses local-placeholder challenge; reset for a server one");
                att.reset();
            }
            // Read again after a possible reset, because the reset may have removed the key.
            hasKey = AttestationState.isSoftware() || AttestationState.isAttested();

            // A server challenge is fetched only when no key exists. An existing server-backed key
            // goes straight to enroll.
            if (!hasKey) {
                byte[] real = null;
                try {
                    // A null reply means the request failed. HttpState's networkError, httpCode
                    // and body are then read for the failure record below.
                    String resp = HttpState.postJson(host, "/api/v1/handshake/challenge", null);
                    if (resp == null) {
                        Log.d("HandshakeChallenge", "challenge unavailable (server/flavor not open), fallback to local placeholder");
                    } else {
                        org.json.JSONObject o = new org.json.JSONObject(resp);
                        String b64 = o.optString("challenge", null);
                        if (!TextUtils.isEmpty(b64)) {
                            try {
                                // Standard Base64 is tried first, then URL-safe Base64 without
                                // padding if the first decode throws.
                                real = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP);
                            } catch (Throwable ignore) {
                                try {
                                    real = android.util.Base64.decode(b64, android.util.Base64.URL_SAFE
                                            | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
                                } catch (Throwable ignore2) {
                                    real = null;
                                }
                            }
                            // An empty decoded array is treated the same as having no challenge.
                            if (real != null && real.length != 0) {
                                Log.i("HandshakeChallenge", "server challenge fetched (" + real.length
                                        + " bytes, ttl=" + o.optInt("ttl", -1) + ")");
                            } else {
                                Log.w("HandshakeChallenge", "challenge base64 decode empty");
                                real = null;
                            }
                        } else {
                            Log.w("HandshakeChallenge", "challenge response missing 'challenge' field: " + resp);
                        }
                    }
                } catch (Throwable e) {
                    Log.w("HandshakeChallenge", "fetch challenge failed (non-blocking): " + e.getMessage());
                    real = null;
                }
                // Without a usable challenge, no enroll is sent. The failure is NET if the
                // transport failed, or CHAL with the HTTP code and body otherwise.
                if (real == null) {
                    stage = "challenge";
                    if (HttpState.networkError) {
                        recordFailure("NET", "challenge network error: " + HttpState.body + " host=" + host);
                    } else {
                        recordFailure("CHAL", "challenge http error: code=" + HttpState.httpCode
                                + " body=" + HttpState.body + " host=" + host);
                    }
                    return null;
                }
                // The challenge is stored on the attestation state before enrollment.
                att.setChallenge(real);
            }

            stage = "enroll";
            String body = ClockSource.snapshot().toString();
            // A null snapshot string is sent as an empty body.
            String resp = HttpState.postJson(host, "/api/v1/handshake/enroll", body == null ? "" : body);
            if (resp == null) {
                // Same split as the challenge step: NET for transport errors, ENRL for an HTTP
                // error reply.
                if (HttpState.networkError) {
                    recordFailure("NET", "enroll network error: " + HttpState.body + " host=" + host);
                } else {
                    recordFailure("ENRL", "enroll http error: code=" + HttpState.httpCode
                            + " body=" + HttpState.body + " host=" + host);
                }
                return null;
            }

            // kid 可能在顶层，也可能在 data / result 中
            org.json.JSONObject json = new org.json.JSONObject(resp);
            String kid = json.optString("kid", null);
            if (TextUtils.isEmpty(kid)) {
                org.json.JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    kid = data.optString("kid", null);
                }
            }
            if (TextUtils.isEmpty(kid)) {
                org.json.JSONObject result = json.optJSONObject("result");
                if (result != null) {
                    kid = result.optString("kid", null);
                }
            }
            // With no kid at any level, the status, message, challenge source, software-key flag
            // and the first 300 characters of the reply are kept as an SRV failure.
            if (TextUtils.isEmpty(kid)) {
                // Uses msg if present, otherwise message.
                Object msg = json.opt(json.has("msg") ? "msg" : "message");
                StringBuilder errResp = new StringBuilder("no kid, server status=").append(json.opt("status"))
                        .append(" msg=").append(msg)
                        .append(" fromServer=").append(AttestationState.prefs().getBoolean("att_challenge_from_server", false))
                        .append(" sw=").append(AttestationState.isSoftware())
                        .append(" host=").append(host)
                        .append(" resp=").append(resp.length() > 300 ? resp.substring(0, 300) + "…" : resp);
                recordFailure("SRV", errResp.toString());
                Log.w("DeviceIdentity", "handshake response has no kid: " + resp);
                return null;
            }

            // Once stored, the kid lets later getKid calls in any process skip registration.
            store.putString("x_kid", kid);
            // 注册成功：清除放行状态和失败信息
            failOpen = false;
            try {
                store.removeValueForKey("gate_fail_open");
            } catch (Throwable ignored) {
            }
            store.removeValueForKey("gate_fail_open_rejected_at");
            failKind = null;
            failDetail = null;

            // expire defaults to 0 when absent and is only logged.
            int expire = json.optInt("expire", 0);
            boolean attViaServer = AttestationState.prefs().getBoolean("att_challenge_from_server", false);
            String message = "device registered, kid=" + kid + " expire=" + expire
                    + " (att.fromServer=" + attViaServer
                    + " sw=" + AttestationState.isSoftware() + ')';
            Log.i("DeviceIdentity", message);
            return kid;
        } catch (Throwable e) {
            // Errors before enroll, such as a failing reset or setChallenge, are labelled local.
            // Errors during enroll, such as parsing the reply, keep stage enroll.
            if (!"enroll".equals(stage)) {
                stage = "local";
            }
            recordFailure("EXCP", AttestationState.describe(e));
            return null;
        }
    }

    /**
     * Overwrites the previous failure, so only the latest kind and detail are kept.
     * handshakeWithHosts reads failKind to decide whether to try another host.
     */
    public final void recordFailure(String kind, String detail) {
        this.failKind = kind;
        this.failDetail = detail;
        Log.w("DeviceIdentity", "handshake fail [" + kind + "] " + detail);
    }

    public static boolean isFatalFailure(String kind) {
        // Only EXCP and HANG count as fatal. NET, CHAL, ENRL, SRV, HOST and null return false.
        return "EXCP".equals(kind) || "HANG".equals(kind);
    }

    /** 单次尝试结果的简短分类：ok、net:<异常类>、http:<状态码> 或小写的失败类型。 */
    public final String classifyFailure(String kid) {
        if (kid != null) return "ok";
        if ("NET".equals(failKind)) {
            Throwable lastError = HttpState.lastError;
            String cls = lastError != null
                    ? lastError.getClass().getSimpleName() : "na";
            return "net:" + cls;
        }
        if ("CHAL".equals(failKind) || "ENRL".equals(failKind)) {
            return "http:" + HttpState.httpCode;
        }
        // Other kinds are lowercased, so SRV gives srv. A null failKind gives the text null.
        return String.valueOf(failKind).toLowerCase(java.util.Locale.ROOT);
    }

    /** 最近一次握手各 host 的尝试记录（host|阶段|分类|耗时）。 */
    public volatile String failTrace = null;

    /**
     * Attempts count hosts, not requests: each attempt can make both a challenge call and an
     * enroll call.
     */
    private static final int HANDSHAKE_MAX_ATTEMPTS = 3;
    /**
     * Total budget for all attempts. The loop also stops early when less than 10 s remain.
     */
    private static final long HANDSHAKE_DEADLINE_MS = 45000L;

    /**
     * Set by markFailOpen and cleared by a successful registration. isFailOpen also checks the
     * stored reason.
     */
    public volatile boolean failOpen = false;
    public final java.util.concurrent.CountDownLatch ready = new java.util.concurrent.CountDownLatch(1);
    /** 最近一次失败的类型与详情。 */
    public volatile String failKind = null;
    public volatile String failDetail = null;
    public volatile long deadline = 0L;
    public volatile int retries = 0;
    /** 当前握手所处阶段。 */
    public volatile String stage = null;
    /** 换 host 时是否判断有公网；null 表示未判断。 */
    public volatile Boolean publicNetSeen = null;

    /**
     * Replaceable through the static failoverPolicy field. It receives the failed host, the last
     * error and the tried list, and returns the next host or null.
     */
    public interface FailoverPolicy {
        AppContainer.HostPick failover(String deadHost, Throwable lastError, ArrayList tried);
    }
}
