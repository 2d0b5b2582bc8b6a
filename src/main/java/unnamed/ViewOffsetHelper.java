/*
 * Repositions a view relative to its recorded initial position: vertically by topAndBottomOffset,
 * and horizontally back to initialLeft.
 */
package unnamed;

import android.view.View;

import java.util.WeakHashMap;

public final class ViewOffsetHelper {
    public int initialLeft;
    public int initialTop;
    public int topAndBottomOffset;
    public final View view;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    public final void applyOffsets() {
        View view = this.view;
        int offset = this.topAndBottomOffset;
        int top = view.getTop();
        int initialTop = this.initialTop;
        WeakHashMap<View, PropertyAnimatorCompat> weakHashMap = ViewCompatHelper.animatorMap;
        // The shift is the target offset minus the current one. With initialTop 10, top 15 and
        // offset 20, the shift is 15, which leaves top at 30.
        view.offsetTopAndBottom(offset - (top - initialTop));
        view.offsetLeftAndRight(0 - (view.getLeft() - this.initialLeft));
    }
}
