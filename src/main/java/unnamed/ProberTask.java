package unnamed;

import android.os.Build;

import com.talreria.open.service.LocalVPNService;

/**
 * The data-plane probe LocalVPNService schedules every 15 s while the tunnel is up (kind 0, the
 * only kind): asks the core's control port for its TUN status. Three failed probes in a row mean
 * the data plane is wedged: the diagnostics are collected, the kill is reported, the keep-alive
 * guide counts it, and the process is killed with the self-heal alarm set. A healthy probe after a
 * wedge kill reports the recovery.
 */
public final class ProberTask implements Runnable {
    private static final int WEDGE_FAILS = 3;

    public final LocalVPNService service;
    public final int kind;

    public ProberTask(LocalVPNService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        LocalVPNService svc = service;
        if (!svc.probing.compareAndSet(false, true)) {
            return;
        }
        try {
            if (svc.tearingDown || svc.vpnThread == null) {
                return;
            }
            LocalVPNService.TunStatus status = LocalVPNService.probeTunStatus();
            svc.lastProbeTime = System.currentTimeMillis();
            if (status.reachable && status.ok) {
                if (svc.proberFailCount > 0) {
                    svc.logger.i("LocalVPNService", "DataPlaneProber: recovered after " + svc.proberFailCount + " failed probes");
                }
                svc.proberFailCount = 0;
                StatManager.reportProbeRecoveryIfWedged("net=" + LocalVPNService.networkType(svc));
                return;
            }
            int fails = ++svc.proberFailCount;
            svc.logger.w("LocalVPNService", "DataPlaneProber: probe failed " + fails + "/" + WEDGE_FAILS + ", " + status.detail);
            if (fails < WEDGE_FAILS || svc.tearingDown) {
                return;
            }
            svc.logger.e("LocalVPNService", "DataPlaneProber: data plane wedged → diagnostics, report, self-heal kill");
            svc.collectWedgeDiagnostics();
            StatManager.reportProbeKill("fails=" + fails + " " + status.detail + " net=" + LocalVPNService.networkType(svc)
                    + " brand=" + Build.BRAND + " sdk=" + Build.VERSION.SDK_INT);
            svc.noteWedgeForKeepAliveGuide();
            svc.killForDataplaneWedge();
        } catch (Throwable t) {
            svc.logger.w("LocalVPNService", "DataPlaneProber: probe threw", t);
        } finally {
            svc.probing.set(false);
        }
    }
}
