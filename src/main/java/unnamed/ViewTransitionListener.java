/*
 * Animation listener that makes a view visible when its transition starts and cleans up when the
 * transition ends. It works on the view and listener held in a shared TransitionHolder.
 */
package unnamed;

import android.view.View;

import java.util.WeakHashMap;

public final class ViewTransitionListener extends AnimationListenerAdapter {
    public final TransitionHolder holder;

    public ViewTransitionListener(TransitionHolder transitionHolder) {
        this.holder = transitionHolder;
    }

    @Override
    public final void onAnimationEnd() {
        TransitionHolder transitionHolder = this.holder;
        transitionHolder.view.setAlpha(1.0f);
        // Clears the listener on the holder's listener object, then drops the holder's reference
        // to it.
        transitionHolder.listener.setListener(null);
        transitionHolder.listener = null;
    }

    @Override
    public final void onAnimationStart() {
        TransitionHolder transitionHolder = this.holder;
        // 0 is View.VISIBLE.
        transitionHolder.view.setVisibility(0);
        if (transitionHolder.view.getParent() instanceof View) {
            View view = (View) transitionHolder.view.getParent();
            WeakHashMap<View, PropertyAnimatorCompat> weakHashMap = ViewCompatHelper.animatorMap;
            // Window insets are requested again only when the parent is itself a View.
            ViewCompatHelper.impl.requestApplyInsets(view);
        }
    }
}
