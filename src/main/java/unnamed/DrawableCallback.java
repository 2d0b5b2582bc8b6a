/*
 * Base callback with two no-op drawable hooks for subclasses to override.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public abstract class DrawableCallback {
    public DrawableHost host;

    public void onDrawableInvalidated(Drawable who) {
    }

    public void onDrawableUnscheduled(Drawable who) {
    }
}
