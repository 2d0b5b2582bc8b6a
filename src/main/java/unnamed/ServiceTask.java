/*
 * Casts target according to kind, so target must be a LocalVPNService for kind 5 and a
 * SplashActivity for kind 7.
 */
package unnamed;

import com.renrarix.vpn.service.LocalVPNService;
import com.renrarix.vpn.ui.SplashActivity;

/** Kind 5 runs the older service's notification loop; kind 7 shows the splash's permission prompt. */
public final class ServiceTask implements Runnable {
    public final int kind;
    public final Object target;

    public ServiceTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Any other kind does nothing.
        switch (kind) {
            case 5:
                LocalVPNService.checkServerNotifications((LocalVPNService) target);
                break;
            case 7:
                ((SplashActivity) target).snackbar.show();
                break;
        }
    }
}
