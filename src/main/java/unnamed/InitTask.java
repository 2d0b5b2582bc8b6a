package unnamed;

import android.content.Context;
import android.content.Intent;

import com.renrarix.vpn.service.LocalVPNService;
import com.renrarix.vpn.ui.MainActivity;

/**
 * Kind 0: once the older main page has stored its data, binds the older service (which starts
 * the core) and tells the page whether the core came up.
 */
public final class InitTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public InitTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 0) {
            return;
        }
        activity.dataLoaded.block();
        Context context = MainApplication.instance;
        context.bindService(new Intent(context, LocalVPNService.class), VpnController.connection,
                Context.BIND_AUTO_CREATE);
        boolean started = PythonTask.waitForCore(60);
        MainApplication.instance.mainHandler.post(new EventTask(activity, started ? 0 : 1, null));
    }
}
