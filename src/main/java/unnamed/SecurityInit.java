package unnamed;

import android.util.Log;

import com.talreria.network.NativeRisk;

/** Once per process before the device identity is used: loads the native risk checks the enroll body carries. */
public final class SecurityInit {
    private static volatile boolean done;

    public static void init() {
        if (!done) {
            done = true;
            Log.i("SecurityInit", "native risk checks loaded=" + NativeRisk.loaded);
        }
    }
}
