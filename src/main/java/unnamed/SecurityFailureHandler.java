/*
 * Handles server verification failure codes 1006 through 1011 by first dropping quick repeats,
 * then either revoking a fail-open identity or acting on the code, and reports to the UI through
 * the static listener. The throttle fields are shared across threads and updated under the class
 * lock. The fail-open check runs before the code switch, so an identity with no kid in fail-open
 * mode takes the rejection path for every code in range, including 1006, and the per-code actions
 * are skipped.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

/**
 * 安全校验失败(1006..1011)处理.
 *
 * 同一失败码 3s 内只处理一次. fail-open 身份(尚无 kid)被拒时: 记录拒绝时间, 关闭 fail-open,
 * 回到严格门禁, 并弹出带错误码的提示. 其余情况按失败码处理:
 *   1006      → 不处理
 *   1008      → 终态弹窗
 *   1007/1009/1010/1011 → 清除本地 kid(下次启动重新注册), 弹出重启提示
 */
public final class SecurityFailureHandler {

    /** 界面回调, 由 MainActivity 实现. */
    public interface SecurityListener {
        void showSecurityFailOpenRejectedDialog(String errCode);

        void showSecurityRuntimeRestartDialog(int code);

        void showSecurityTerminalDialog(int code);
    }

    /**
     * Set by the UI; while null, failures are still handled but no dialog is shown.
     */
    public static volatile SecurityListener listener;

    /** 失败节流: 同一 code 3s 内的重复失败直接丢弃. */
    public static volatile long lastFailureTime = 0L;
    public static volatile int lastFailureCode = 0;

    public static void onVerifyFailure(int code) {
        if (code < 1006 || code > 1011) return;   // 仅处理 1006..1011.

        // 同 code 3s 内重复触发只处理首次, 后续丢弃.
        long now = SystemClock.elapsedRealtime();
        synchronized (SecurityFailureHandler.class) {
            // Only an exact repeat of the last code is dropped, and a different code replaces the
            // stored one. Example: 1007 at 0 ms is handled, 1007 at 2000 ms is dropped, 1009 at
            // 2500 ms is handled, and 1007 at 2800 ms is handled again. Elapsed realtime keeps the
            // window independent of wall-clock changes.
            if (code == lastFailureCode && now - lastFailureTime < 3000L) return;
            lastFailureTime = now;
            lastFailureCode = code;
        }
        Log.w("SecFailure", "verify failure code=" + code);

        // fail-open 身份被拒 → 关闭 fail-open, 重走严格门禁.
        DeviceIdentity di = DeviceIdentity.getInstance();
        if (di.getKid() == null && di.isFailOpen()) {
            String fo;   // fail-open 时记录的客户端失败原因, 用作错误码后缀
            try { fo = di.store.getString("gate_fail_open", null);
                  // An empty stored reason is treated like a missing one, so the error code never
                  // ends with a bare prefix.
                  if (fo == null || fo.isEmpty()) fo = null; } catch (Throwable t) { fo = null; }
            try { di.store.putLong("gate_fail_open_rejected_at", System.currentTimeMillis()); } catch (Throwable t) {
                Log.w("DeviceIdentity", "markFailOpenRejected failed: " + t.getMessage()); }
            di.failOpen = false;
            try {
                di.store.removeValueForKey("gate_fail_open");
            } catch (Throwable t) {
                // 清除失败不影响后续处理
            }
            Log.w("SecFailure", "fail-open rejected by server (code=" + code
                    + ", clientFail=" + fo + "), back to strict gate");
            // Copied to a local so that clearing the listener on another thread between the check
            // and the call cannot throw.
            SecurityListener current = listener;
            if (current != null) {
                // Example: a stored reason X gives ERR_SEC_X, and no reason gives ERR_SEC_EXCP.
                String errCode = (fo == null) ? "ERR_SEC_EXCP" : "ERR_SEC_" + fo;
                current.showSecurityFailOpenRejectedDialog(errCode);
            }
            return;
        }

        switch (code) {
            case 1006:
                return;
            case 1008: {
                SecurityListener current = listener;
                if (current != null) current.showSecurityTerminalDialog(code);
                return;
            }
            case 1007:
            case 1009:
            case 1010:
            case 1011: {
                // 清除本地 kid, 下次启动时重新注册.
                DeviceIdentity identity = DeviceIdentity.getInstance();
                try {
                    // Only the stored kid is removed; a failure here is logged and the restart
                    // dialog is still shown.
                    identity.store.removeValueForKey("x_kid");
                    Log.w("DeviceIdentity",
                            "kid cleared (runtime verify failure); will re-enroll at next splash gate");
                } catch (Throwable t) {
                    Log.w("DeviceIdentity", "clearKid failed: " + t.getMessage());
                }
                SecurityListener current = listener;
                if (current != null) current.showSecurityRuntimeRestartDialog(code);
                return;
            }
            default:
                return;
        }
    }
}
