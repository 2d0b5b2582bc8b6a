package unnamed;

import android.app.Activity;
import android.util.Log;

import java.util.concurrent.Callable;

/**
 * The splash's security gate: registers the device (DeviceIdentity.ensureRegistered) and gives
 * whether it holds a kid. mode is 1 when the last start was let in fail-open, else 2.
 */
public final class HandshakeGateTask implements Callable<Boolean> {
    public final Activity splash;
    public final int mode;

    public HandshakeGateTask(Activity splash, int mode) {
        this.splash = splash;
        this.mode = mode;
    }

    @Override
    public Boolean call() {
        Log.i("SplashActivity", "security gate start, mode=" + mode);
        return DeviceIdentity.getInstance().ensureRegistered();
    }
}
