/*
 * Runs one small job per instance, chosen by the kind given at construction, on the target object.
 * Each branch casts the target to a different type, so kind and target must match. Kind 10 shuts
 * the app down: it wakes any waiting session, stops the worker, kills the package's other
 * processes, finishes activities on the main thread and schedules a follow-up 200 ms later. Kind
 * 11 reposts itself as kind 12 on the quota manager's handler, and kind 12 treats that listener as
 * a LocalVPNService. Kind 13 flushes a VpnFileLogger.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.talreria.open.service.LocalVPNService;
import com.talreria.open.service.VpnQuotaManager;
import com.talreria.open.util.VpnFileLogger;

import java.util.List;

/**
 * Runnable that performs one of several small tasks on its target, selected by {@code kind}.
 */
public final class TaskDispatcher implements Runnable {
    /**
     * Selects the branch in run(). Any value without a case reaches the default, which casts
     * target to AppContainer (the speed-test worker).
     */
    public final int kind;
    public final Object target;

    public TaskDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 10: {
                MainApplication host = (MainApplication) target;
                AppContainer worker = AppContainer.instance;
                // Under the worker's monitor, opening readySignal releases any thread blocked on
                // it, and the fresh ConditionVariable makes later waits block again.
                synchronized (worker) {
                    if (worker.session != null) {
                        AppContainer.Session session = worker.session;
                        session.readySignal.open();
                        session.readySignal = new ConditionVariable();
                        session.running.set(false);
                    }
                }
                worker.stop();
                ActivityManager activityManager = (ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE);
                int myPid = android.os.Process.myPid();
                String packageName = host.getPackageName();
                // Kill the app's other processes (those named "<package>:...")
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
                if (runningAppProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                        // Skips the current process so it survives long enough to finish
                        // activities and run the delayed task.
                        if (info.pid != myPid) {
                            String processName = info.processName;
                            if (processName != null && processName.startsWith(packageName + ":")) {
                                android.os.Process.killProcess(info.pid);
                            }
                        }
                    }
                }
                FinishActivitiesTask task = new FinishActivitiesTask(7, host);
                // Runs the finish task at once on the main thread, otherwise posts it to the main
                // handler; either way it comes before the delayed post below.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    task.run();
                } else {
                    host.mainHandler.post(task);
                }
                // Queued 200 ms later on the main handler, after the finish task.
                host.mainHandler.postDelayed(new DispatchRunnable(host, 1, packageName), 200L);
                return;
            }
            case 11: {
                VpnQuotaManager manager = (VpnQuotaManager) target;
                Handler handler = manager.handler;
                VpnQuotaManager.QuotaListener listener = manager.listener;
                // Hands off to the quota manager's handler; the listener must be a LocalVPNService
                // because case 12 casts it.
                handler.post(new TaskDispatcher(12, listener));
                return;
            }
            case 12:
                ((LocalVPNService) target).teardownAndKill("quota.onStopVpnRequested");
                return;
            case 13:
                VpnFileLogger.flush((VpnFileLogger) target);
                return;
            default:
                ((AppContainer) target).stop();
                return;
        }
    }
}
