/*
 * Relays animation start and end to every DrawableCallback registered on a TransitionOwner,
 * passing the owner as the argument. Start maps to onDrawableUnscheduled and end maps to
 * onDrawableInvalidated.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.ArrayList;

/**
 * 在动画开始/结束时通知 TransitionOwner 的回调。
 */
public final class TransitionAnimatorListener extends AnimatorListenerAdapter {

    public final TransitionOwner owner;

    public TransitionAnimatorListener(TransitionOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        TransitionOwner t = owner;
        // Dispatch runs over a snapshot copy. A callback that adds or removes entries in
        // owner.callbacks during dispatch therefore cannot trigger a
        // ConcurrentModificationException or shift the loop.
        ArrayList<DrawableCallback> c = new ArrayList<>(t.callbacks);
        int count = c.size();
        for (int i = 0; i < count; i++) {
            c.get(i).onDrawableInvalidated(t);
        }
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        TransitionOwner t = owner;
        ArrayList<DrawableCallback> c = new ArrayList<>(t.callbacks);
        int count = c.size();
        for (int i = 0; i < count; i++) {
            c.get(i).onDrawableUnscheduled(t);
        }
    }
}
