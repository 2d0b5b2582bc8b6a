/*
 * With every permission granted, opens the main screen and finishes the splash. Otherwise it marks
 * the splash as checked and, one second later, runs ServiceTask kind 7 on the main handler.
 */
package unnamed;

import android.content.Intent;

import com.permissionx.guolindev.callback.RequestCallback;
import com.renrarix.vpn.ui.MainActivity;
import com.renrarix.vpn.ui.SplashActivity;

import java.util.List;

/** The older splash's permission result: granted opens the main screen, denied shows the prompt again. */
public final class GrantedListener implements RequestCallback {
    public final SplashActivity activity;

    public GrantedListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
        if (allGranted) {
            activity.startActivity(new Intent(activity, MainActivity.class));
            // Finishing the splash keeps it off the back stack behind the main screen.
            activity.finish();
            return;
        }
        activity.checked = true;
        MainApplication.instance.mainHandler.postDelayed(new ServiceTask(7, activity), 1000L);
    }
}
