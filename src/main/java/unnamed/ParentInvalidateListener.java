/*
 * On each animation frame, invalidates the parent of the view reached through the host's this$0
 * field, so that the parent redraws.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class ParentInvalidateListener implements ValueAnimator.AnimatorUpdateListener {
    public final AnimationHost target;

    public ParentInvalidateListener(AnimationHostImpl impl, View view) {
        super();
        target = impl;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator it) {
        ((View) ((AnimationHostImpl) target).this$0.view.getParent()).invalidate();
    }
}
