/*
 * Request paths report each outcome through recordResult, which counts strikes and hands failover
 * to the executor, so the caller is not held up by pings. failover runs one at a time under this
 * object's lock, marks the host dead and lets pickHost race pings at every host still alive. The
 * maps and volatile fields are shared between request threads and the executor. The picked host is
 * also saved in prefs under api_host.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

/**
 * The host-failover manager: holds the picked API host, counts failed requests per host (strikes)
 * from the results the HTTP paths report, and after config.maxStrikes failures on the picked host
 * keeps that host out for config.deadMs and moves to the first other host that answers a ping; with
 * none left it runs callback (a new speed test). Its "phase=..." lines go to logger.
 */
public final class HostFailover {
    public static final String KEY_HOST = "api_host";

    /**
     * Only checked for null here; when it is set, failover events are also sent through
     * ResultHandler.reportHostFailover.
     */
    public volatile ResultHandler logger;
    /**
     * Maps a host to the elapsed-realtime time until which it is skipped; entries stay in the map,
     * and an expired time simply counts as alive.
     */
    public final Map<String, Long> deadUntil = new ConcurrentHashMap<>();
    public final Map<String, Integer> strikes = new ConcurrentHashMap<>();
    public final ExecutorService executor;
    public final Runnable callback;
    public volatile long lastReselectAt;
    public volatile String currentHost;
    private final SharedPreferences prefs;
    private final HostConfig config;
    private final List<String> hosts;
    private final List<String> fallbackHosts;
    private final AppContainer.Listener listener;

    public HostFailover(SharedPreferences prefs, HostConfig config, List<String> hosts, List<String> fallbackHosts,
            AppContainer.Listener listener, AppStore store, ExecutorService dispatcher, Runnable callback) {
        this.prefs = prefs;
        this.config = config;
        this.hosts = hosts;
        this.fallbackHosts = fallbackHosts;
        this.listener = listener;
        this.executor = dispatcher;
        this.callback = callback;
        // The lists start empty in each process; the setting fills them.
        if (hosts.isEmpty()) {
            // The given lists are filled in place, so the caller's lists hold the store's hosts
            // afterwards.
            Collections.addAll(hosts, store.hosts);
        }
        if (fallbackHosts.isEmpty()) {
            Collections.addAll(fallbackHosts, store.fallbackHosts);
        }
    }

    public boolean hasNetwork() {
        Context context = AppContainer.instance.context;
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void logEvent(String line) {
        listener.log(false, "[failover] " + line);
        if (logger != null) {
            ResultHandler.reportHostFailover(line);
        }
    }

    public void logDebug(String line) {
        listener.log(false, "[failover] " + line);
    }

    /** The API hosts, then the fallback hosts. */
    public String[] hosts() {
        List<String> all = new ArrayList<>(hosts);
        all.addAll(fallbackHosts);
        return all.toArray(new String[0]);
    }

    /** Pings the candidates at once: the first to answer, or null when none does in config.probeTimeoutMs. */
    public String pickHost(List<String> candidates) {
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        List<Call> calls = new ArrayList<>();
        for (String host : candidates) {
            Call call = AppContainer.ping(AppContainer.instance.client, host, config,
                    reason -> answers.add(reason == null ? host : ""));
            if (call != null) {
                calls.add(call);
            }
        }
        long end = SystemClock.elapsedRealtime() + config.probeTimeoutMs;
        try {
            // At most one answer per candidate is awaited against one shared deadline; e.g. with
            // 5000 ms and three hosts that each fail after 1 s, all three empty answers arrive and
            // null is returned without waiting out the time.
            for (int i = 0; i < candidates.size(); i++) {
                String answer = answers.poll(Math.max(0L, end - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
                if (answer == null) {
                    break;
                }
                if (!answer.isEmpty()) {
                    return answer;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Cancels every ping still running, also after a winner, so the losers do not keep
            // going.
            for (Call call : calls) {
                call.cancel();
            }
        }
        return null;
    }

    public void setCurrentHost(String host) {
        currentHost = host;
        if (prefs != null) {
            prefs.edit().putString(KEY_HOST, host).apply();
        }
    }

    /** A request to host was answered (error null) or failed. */
    public void recordResult(String host, Throwable error) {
        if (host == null || host.isEmpty()) {
            return;
        }
        if (error == null) {
            strikes.remove(host);
            return;
        }
        // merge adds atomically, so failures on parallel threads each count; e.g. with maxStrikes
        // 3, the third failure gives n=3 and starts failover if the host is the picked one.
        int n = strikes.merge(host, 1, Integer::sum);
        logDebug("strike host=" + host + " n=" + n + " err=" + error);
        // Strikes on any host other than the current one are only counted; a success on a host
        // clears its count.
        if (n >= config.maxStrikes && host.equals(currentHost)) {
            executor.execute(() -> failover(host, error));
        }
    }

    private synchronized void failover(String dead, Throwable error) {
        // Several strikes can queue failover for the same host; once the first has switched away,
        // the rest see another currentHost and return.
        if (!dead.equals(currentHost)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        deadUntil.put(dead, now + config.deadMs);
        strikes.remove(dead);
        List<String> candidates = new ArrayList<>();
        for (String host : hosts()) {
            Long until = deadUntil.get(host);
            // e.g. a host marked dead at 1000 with deadMs 90000 is left out until the elapsed time
            // reaches 91000.
            if (!host.equals(dead) && (until == null || until <= now)) {
                candidates.add(host);
            }
        }
        String next = candidates.isEmpty() ? null : pickHost(candidates);
        lastReselectAt = SystemClock.elapsedRealtime();
        if (next != null) {
            setCurrentHost(next);
            logEvent("phase=switch src=runtime from=" + dead + " to=" + next + " reason=" + error.getClass().getSimpleName());
        } else {
            logEvent("phase=all_dead src=runtime list=" + hosts().length);
            // pickHost has already waited up to probeTimeoutMs, and the callback then runs on the
            // executor thread while the lock is still held.
            callback.run();
        }
    }
}
