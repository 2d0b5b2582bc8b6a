package unnamed;

import android.os.Build;

import com.talreria.network.VpkCore;
import com.talreria.open.service.LocalVPNService;
import com.talreria.open.util.HttpUtils;

/**
 * Runs after VpkCore.start (kind 0, the only kind): waits up to 15 s for the core to be ready (the
 * native side says so and the proxy port answers SOCKS5), then stamps vpn_core_ready_ts (read by
 * the next start's exit report) and reports CORE_INIT_TIME, or CORE_INIT_FAIL when it never is.
 */
public final class PostStartTask implements Runnable {
    private static final int POLLS = 75;
    private static final long POLL_MS = 200L;

    public final LocalVPNService service;
    public final int kind;

    public PostStartTask(LocalVPNService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        for (int i = 0; i < POLLS; i++) {
            boolean ready;
            try {
                ready = VpkCore.isReady() == 1 && service.isProxyServing();
            } catch (Throwable t) {
                ready = false;
            }
            if (ready) {
                long now = System.currentTimeMillis();
                LocalVPNService.sessionStore.encode("vpn_core_ready_ts", now);
                String detail = StatManager.truncateForStat("costMs=" + (now - service.coreStartTime) + " launchCostMs="
                        + service.coreLaunchCost + " polls=" + (i + 1) + " brand=" + Build.BRAND + " sdk=" + Build.VERSION.SDK_INT);
                HttpUtils.stat("CORE_INIT_TIME", detail);
                service.logger.i("LocalVPNService", "VpkCore ready: " + detail);
                return;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        String detail = StatManager.truncateForStat("waitedMs=" + POLLS * POLL_MS + " launchCostMs=" + service.coreLaunchCost
                + " loadError=" + VpkCore.getLoadError() + " brand=" + Build.BRAND + " sdk=" + Build.VERSION.SDK_INT);
        HttpUtils.stat("CORE_INIT_FAIL", detail);
        service.logger.e("LocalVPNService", "VpkCore not ready: " + detail);
    }
}
