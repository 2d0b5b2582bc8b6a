package unnamed;

import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.renrarix.vpn.R;
import com.renrarix.vpn.ui.SplashActivity;

import java.util.List;

/** When the storage permission was denied, explains why it is needed and offers to ask again. */
public final class DeniedListener implements ExplainReasonCallback {
    public final SplashActivity activity;

    public DeniedListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onExplainReason(ExplainScope scope, List<String> deniedList) {
        scope.showRequestReasonDialog(deniedList, activity.getString(R.string.request_storage_permission_desc),
                activity.getString(R.string.allow));
    }
}
