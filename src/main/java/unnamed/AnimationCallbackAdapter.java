/*
 * Adapts the platform's Animatable2 animation callback to a DrawableCallback. Each start and end
 * notification is passed, with the same drawable, to the target given at construction, and the
 * adapter holds no other state.
 */
package unnamed;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

public final class AnimationCallbackAdapter extends Animatable2.AnimationCallback {
    public final DrawableCallback target;

    public AnimationCallbackAdapter(DrawableCallback drawableCallback) {
        this.target = drawableCallback;
    }

    @Override
    public final void onAnimationEnd(Drawable drawable) {
        DrawableCallback drawableCallback = this.target;
        drawableCallback.onAnimationEnd(drawable);
    }

    @Override
    public final void onAnimationStart(Drawable drawable) {
        DrawableCallback drawableCallback = this.target;
        drawableCallback.onAnimationStart(drawable);
    }
}
