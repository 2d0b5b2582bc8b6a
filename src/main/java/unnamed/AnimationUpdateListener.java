/*
 * Bridges a ValueAnimator to the splash screen. For kind 1, each frame applies the animator's
 * Integer value as the logo's rotation; other kinds do nothing.
 */
package unnamed;

import android.animation.ValueAnimator;

import com.talreria.open.ui.SplashActivity;

/** Animator updates by kind: 1 turns the splash logo to the animated angle (1..360 degrees). */
public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    public AnimationUpdateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (kind == 1) {
            SplashActivity activity = (SplashActivity) target;
            activity.logoView.setRotation((Integer) animation.getAnimatedValue());
        }
    }
}
