package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talreria.network.VpkCore;
import com.talreria.open.service.LocalVPNService;

/**
 * Registered by LocalVPNService while the tunnel is up (CONNECTIVITY_ACTION): tells the core the
 * network changed and gives it the new network's DNS servers as its upstream.
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registering is the current network, not a change.
        if (isInitialStickyBroadcast() || !VpkCore.isLoaded()) {
            return;
        }
        Log.i("LocalVPNService", "network changed: " + LocalVPNService.networkType(context));
        try {
            VpkCore.onNetworkChange();
        } catch (Throwable t) {
            Log.w("LocalVPNService", "VpkCore.onNetworkChange threw", t);
        }
        LocalVPNService.pushSystemDnsToCore(context);
    }
}
