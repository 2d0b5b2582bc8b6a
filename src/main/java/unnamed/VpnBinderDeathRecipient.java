/*
 * When the service's binder dies, logs it and asks VpnManager for a 300 ms rebind with
 * drainOnConnect set.
 */
package unnamed;

import android.os.IBinder;

/** binderDied 监听：服务进程死亡后重绑 */
public final class VpnBinderDeathRecipient implements IBinder.DeathRecipient {

    @Override
    public void binderDied() {
        VpnManager.log("binderDied: 服务进程 binder 死亡");
        VpnManager.scheduleRebind(300L, "binderDied", true);
    }
}
