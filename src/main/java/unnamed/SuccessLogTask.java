package unnamed;

import android.util.Log;

import com.talreria.open.service.VpnQuotaManager;

/**
 * Success steps, by kind: 8 the final usage the main process uploaded (VpnManager.uploadFinalQuota;
 * target the uploaded QuotaState), 9 a web update applied (posted to the main thread by
 * WebUpdateManager; target its listener, which is told only of failures).
 */
public final class SuccessLogTask implements Runnable {
    public final int kind;
    public final Object target;

    public SuccessLogTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 8) {
            VpnQuotaManager.QuotaState state = (VpnQuotaManager.QuotaState) target;
            VpnManager.log("uploadFinalQuotaFromMain: success, used=" + state.usedSeconds + ", date=" + state.date);
            return;
        }
        Log.i("WebUpdateManager", "web update applied, version=" + MainApplication.instance.manager.readVersion());
    }
}
