/*
 * Runs one of several small deferred actions, picking it by kind and casting target and argument
 * to the types that kind expects. Kind 0 passes a Typeface to a font callback. Kind 1 records an
 * exit reason and then ends the current process. Kind 2 logs a quota sync result, kind 3 shows a
 * rejection dialog on the main activity, and any other kind logs shell diagnostics for a
 * java.lang.Process. Nothing is checked before the casts, so a mismatched kind, target and
 * argument fails with ClassCastException when run.
 */
package unnamed;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.talreria.open.service.LocalVPNService;
import com.talreria.open.service.VpnQuotaManager;
import com.talreria.open.ui.MainActivity;
import com.talreria.open.util.ShellUtils;
import com.tencent.mmkv.MMKV;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) argument);
                return;
            case 1:
                LocalVPNService localVPNService = (LocalVPNService) target;
                String reason = (String) argument;
                // A failing logger is swallowed so that the exit markers and the kill still
                // happen.
                try {
                    localVPNService.logger.w("LocalVPNService", "killVpnProcess: now, reason=" + reason + ", pid=" + android.os.Process.myPid());
                } catch (Throwable th) {
                }
                try {
                    MMKV session = LocalVPNService.sessionStore;
                    session.encode("vpn_intentional_exit_ts", System.currentTimeMillis());
                    // A null reason is stored as an empty string. Any MMKV failure is ignored so
                    // the process is still killed.
                    session.encode("vpn_intentional_exit_reason", reason == null ? "" : reason);
                } catch (Throwable th2) {
                }
                // The exit markers are written before this, since nothing after killProcess is
                // sure to run. System.exit only runs if the kill has not ended the process. The
                // log's buffered lines (the wedge diagnostics among them) are written out first.
                localVPNService.logger.shutdown();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                return;
            case 2:
                VpnQuotaManager quotaManager = (VpnQuotaManager) target;
                VpnQuotaManager.QuotaState quotaState = (VpnQuotaManager.QuotaState) argument;
                quotaManager.logger.d("VpnQuotaManager", "syncExpiredToServer: success, used=" + quotaState.usedSeconds);
                return;
            case 3:
                MainActivity.showFailOpenRejectedDialogOnUi((MainActivity) target, (String) argument);
                return;
            default:
                // Process here is java.lang.Process, since android.os.Process is written out in
                // full in case 1.
                ShellUtils.logDiagnostics((Process) target, (ShellUtils.DiagnosticResult) argument);
                return;
        }
    }
}
