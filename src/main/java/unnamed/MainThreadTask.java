package unnamed;

import com.talreria.open.service.LocalVPNService;

/**
 * The honest disconnect, run on the main thread when the tunnel can't come up: 1 when vpk-tun
 * didn't take the TUN or the self-heal rebuild threw, 2 when the TUN couldn't be established.
 * The service tears down (user intent cleared, ACTION_VPN_STOPPED sent) instead of looking
 * connected without a data plane.
 */
public final class MainThreadTask implements Runnable {
    public final LocalVPNService service;
    public final int kind;

    public MainThreadTask(LocalVPNService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        service.teardownAndKill(kind == 2 ? "vpn-establish-fail" : "tun-start-fail");
    }
}
