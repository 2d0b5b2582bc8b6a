/*
 * One handler object serves several callback interfaces, and each casts the single host field to
 * the type it needs. Data-plane events expect a LocalVPNService, permission callbacks expect a
 * SplashActivity, and the OkHttp factory expects an EventListener. An instance built with one kind
 * of host throws ClassCastException if any other role's method is called. A successful TUN start
 * reports a stat at once, while the two failure events queue a pending stat and post a
 * MainThreadTask to the main looper. A permission grant prompts for notifications and starts a
 * background task; a denial shows a toast and schedules delayed setup.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.renrarix.vpn.R;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.talreria.network.VpnThread;
import com.talreria.open.service.LocalVPNService;
import com.talreria.open.ui.SplashActivity;
import com.talreria.open.util.HttpUtils;

import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.Util;

/**
 * 共用回调：TUN 数据面事件、SplashActivity 权限回调、OkHttp EventListener 工厂。
 */
public final class VpnEventHandler implements
        VpnThread.EventLogger,
        ExplainReasonCallback,
        VpnThread.Reporter,
        RequestCallback,
        EventListener.Factory {

    public final Object host; // LocalVPNService、SplashActivity 或 EventListener

    public VpnEventHandler(Object host) {
        this.host = host;
    }

    // === TUN 数据面事件处理 ===
    public void onDataPlaneEvent(String eventName, String detail) {
        LocalVPNService svc = (LocalVPNService) this.host;
        svc.logger.i("LocalVPNService", "数据面事件: " + eventName + ", " + detail);
        // The event is logged before the switch. A null eventName makes the string switch throw
        // NullPointerException, and unrecognised names are only logged.
        switch (eventName) {
            case "TUN_UP": {
                // TUN 就绪，VPN 成立
                String s = StatManager.truncateForStat(detail);
                HttpUtils.stat("VPN_CONNECTED", s);
                Log.d("StatManager", "VPN 连接成功: " + s);
                break;
            }
            case "TUN_START_FAIL": {
                // vpk-tun 接管失败，转诚实断开
                StatManager.enqueuePendingStat("TUN_START_FAIL", StatManager.truncateForStat(detail));
                Log.d("StatManager", "vpk-tun 接管失败转诚实断开(入队待补报): " + StatManager.truncateForStat(detail));
                // Posting to the main looper moves the follow-up off the calling thread. The
                // second argument tells this case (1) apart from VPN_ESTABLISH_FAIL (2).
                new Handler(Looper.getMainLooper()).post(new MainThreadTask(svc, 1));
                break;
            }
            case "VPN_ESTABLISH_FAIL": {
                // TUN establish 重试仍失败
                StatManager.enqueuePendingStat("VPN_ESTABLISH_FAIL", StatManager.truncateForStat(detail));
                Log.d("StatManager", "TUN establish 重试仍失败(入队待补报): " + StatManager.truncateForStat(detail));
                new Handler(Looper.getMainLooper()).post(new MainThreadTask(svc, 2));
                break;
            }
            default:
                break;
        }
    }

    // === EventListener.Factory 接口：OkHttp 每次 HTTP 请求创建 EventListener ===
    @Override
    public EventListener create(Call call) {
        // Util.asFactory returns a factory that always yields the same host listener, so every
        // Call shares that one EventListener instance.
        return Util.asFactory((EventListener) this.host).create(call);
    }

    // === ExplainReasonCallback 接口：权限说明对话框 ===
    @Override
    public void onExplainReason(ExplainScope scope, List deniedList) {
        SplashActivity act = (SplashActivity) this.host;
        act.logger.d("SplashActivity", "显示权限申请说明对话框");
        // The denied permissions are handed back to the dialog, which re-requests exactly those
        // when the positive button is chosen. The message joins the app name and the explanation
        // with no separator.
        scope.showRequestReasonDialog(
                deniedList,
                act.getString(R.string.app_name) + act.getString(R.string.request_permission_msg),
                act.getString(R.string.ok),
                act.getString(R.string.cancel));
    }

    // === RequestCallback 接口：存储权限申请结果 ===
    @Override
    public void onResult(boolean allGranted, List grantedList, List deniedList) {
        SplashActivity activity = (SplashActivity) this.host;
        if (allGranted) {
            activity.logger.i("SplashActivity", "存储权限申请成功");
            activity.titleView.setText(R.string.launch_title);
            activity.permissionLayout.setVisibility(android.view.View.GONE);

            try {
                android.app.NotificationManager nm =
                        (android.app.NotificationManager) activity.getSystemService(
                                android.content.Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // Channel setup runs only on API 26 and above, where a notification needs a
                    // channel. On older versions the notification is posted without one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannels.ensureChannelGroup();
                        android.app.NotificationChannel triggerCh = NotificationChannels.createTriggerChannel();
                        NotificationChannels.configure(triggerCh);
                        nm.createNotificationChannel(triggerCh);
                    }
                    // 发送临时通知然后立即取消——触发Android原生通知权限弹窗
                    NotificationBuilder triggerNotif = new NotificationBuilder(activity, "permission_trigger");
                    triggerNotif.notification.icon = R.drawable.bg_icon;
                    triggerNotif.contentTitle = NotificationBuilder.limitCharSequenceLength(activity.getString(R.string.app_name));
                    triggerNotif.contentText = NotificationBuilder.limitCharSequenceLength(activity.getString(R.string.vpn_preparing));
                    // Notifying and then cancelling with the same id 99999 leaves nothing visible.
                    // Any other notification that uses this id would be replaced and then removed.
                    nm.notify(99999, triggerNotif.build());
                    nm.cancel(99999);
                    activity.logger.i("SplashActivity", "已发送临时通知触发权限弹窗");
                }
            } catch (Throwable e) {
                // Failures here are only logged, so the granted path still goes on to start the
                // background thread below.
                activity.logger.w("SplashActivity", "触发通知权限失败", e);
            }
            // On a full grant, NoNetworkDialogTask variant 0 runs on a new thread. The return
            // skips the denial handling below.
            new Thread(new NoNetworkDialogTask(activity, 0)).start();
            return;
        }
        activity.logger.w("SplashActivity", "存储权限被拒绝: " + deniedList.toString());
        Toast.makeText(activity, activity.getString(R.string.permission_denial), Toast.LENGTH_LONG).show();
        // On denial the activity is still marked initialized, and WebSetupTask runs 1000 ms later
        // on the application's main handler, so startup continues without the permission.
        activity.initialized = true;
        MainApplication.instance.mainHandler.postDelayed(
                new WebSetupTask(activity, 0), 1000L);
    }
}
