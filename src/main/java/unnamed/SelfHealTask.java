/*
 * Runs one of three deferred actions chosen by kind: 0 settles a side sheet to the state passed in
 * seq, 1 rebuilds the VPN core and waits for it to become ready, and any other value updates a
 * progress dialog using seq as the percent. The meaning of seq therefore depends on kind.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.talreria.network.VpkCore;
import com.talreria.open.service.LocalVPNService;
import com.talreria.open.upgrade.ProgressDialogFragment;
import com.talreria.open.util.ThreadUtils;

public final class SelfHealTask implements Runnable {
    public final int kind;

    public final Object target;

    public final int seq;

    public SelfHealTask(int seq, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.seq = seq;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The library keeps its view reference and startSettling private; setState settles
                // the sheet's view to the state the same way.
                ((SideSheetBehavior) this.target).setState(this.seq);
                break;
            case 1:
                LocalVPNService localVPNService = (LocalVPNService) this.target;
                int seq = this.seq;
                try {
                    // A teardown already in progress takes priority over self-heal; the break
                    // still passes through finally, so the in-flight flag is released.
                    if (localVPNService.tearingDown) {
                        localVPNService.logger.w("LocalVPNService", "自愈: 已进入 teardown,放弃重建");
                        break;
                    } else {
                        localVPNService.startCore();
                        localVPNService.setupVpnByCore();
                        // Blocks this thread for up to 20 s, which is about 40 polls at 500 ms. If
                        // teardown starts during the wait, the loop ends early through the same
                        // timeout branch.
                        long deadline = System.currentTimeMillis() + 20000;
                        // 最多等待 20s, 每 500ms 检查一次核心与代理是否就绪
                        while (true) {
                            if (System.currentTimeMillis() < deadline && !localVPNService.tearingDown) {
                                boolean ready;
                                try {
                                    // Ready requires both the core reporting 1 and the proxy
                                    // serving; an exception from either check counts as not ready,
                                    // and polling continues.
                                    ready = VpkCore.isReady() == 1 && localVPNService.isProxyServing();
                                } catch (Throwable th) {
                                    ready = false;
                                }
                                if (ready) {
                                    StatManager.reportVpnSelfHeal("success", "seq=" + seq);
                                    localVPNService.logger.i("LocalVPNService", "自愈成功: seq=" + seq);
                                    break;
                                }
                                ThreadUtils.sleep(500L);
                            } else {
                                // A timeout is only logged; unlike an exception, it does not
                                // disconnect the service.
                                localVPNService.logger.w("LocalVPNService", "自愈未确认就绪: seq=" + seq + "(失败事件由各自路径上报)");
                                break;
                            }
                        }
                    }
                } catch (Throwable error) {
                    localVPNService.logger.e("LocalVPNService", "自愈: 重建失败 → 诚实断开", error);
                    // Exceptions from startCore, setupVpnByCore or the waits end up here; the
                    // disconnect is posted to the main looper instead of running on this thread.
                    new Handler(Looper.getMainLooper()).post(new MainThreadTask(localVPNService, 1));
                    break;
                } finally {
                    // Cleared on every exit path, whether success, timeout, teardown or exception,
                    // so the flag never stays set after this attempt.
                    localVPNService.selfHealInFlight.set(false);
                }
                break;
            default:
                ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) this.target;
                int percent = this.seq;
                try {
                    // The fragment may already be detached when this runs; isAdded skips the
                    // update in that case, and any other exception is swallowed.
                    if (progressDialogFragment.isAdded()) {
                        progressDialogFragment.updateProgress(percent);
                    }
                } catch (Exception e) {
                    // 忽略
                }
                break;
        }
    }
}
