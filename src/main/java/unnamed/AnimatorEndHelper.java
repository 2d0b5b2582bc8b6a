/*
 * Forwards Animator lifecycle callbacks to a ViewAnimationListener. Only the cancel path passes
 * the stored view; the start and end callbacks reach the host with no arguments.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * 将动画的开始、结束、取消事件转发给 ViewAnimationListener。
 */
public final class AnimatorEndHelper extends AnimatorListenerAdapter {

    public final ViewAnimationListener host;
    public final View view;

    public AnimatorEndHelper(ViewAnimationListener host, View view) {
        this.host = host;
        this.view = view;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        // An Animator that is cancelled still calls onAnimationEnd afterwards, so the host
        // receives onCanceled(view) followed by onEnded().
        host.onCanceled(view);
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        host.onEnded();
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        host.onStarted();
    }
}
