/*
 * Static helpers that pass each nested scroll and fling event straight to the matching method of
 * the given ViewParent, returning its result where there is one.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

public final class ViewParentNestedHelper {

    public static boolean nestedFling(ViewParent p, View view, float velocityX, float velocityY, boolean consumed) {
        return p.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public static boolean nestedPreFling(ViewParent p, View target, float velocityX, float velocityY) {
        return p.onNestedPreFling(target, velocityX, velocityY);
    }

    /**
     * The parent fills consumed; under the ViewParent contract, index 0 is the x amount and index
     * 1 is the y amount.
     */
    public static void nestedPreScroll(ViewParent p, View target, int dx, int dy, int[] consumed) {
        p.onNestedPreScroll(target, dx, dy, consumed);
    }

    public static void nestedScroll(ViewParent p, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        p.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    public static void nestedScrollAccepted(ViewParent p, View child, View target, int axes) {
        p.onNestedScrollAccepted(child, target, axes);
    }

    /**
     * The parent's answer says whether it joins the gesture; under the nested-scrolling protocol,
     * a true answer is followed by nestedScrollAccepted, and stopNestedScroll ends the gesture.
     */
    public static boolean startNestedScroll(ViewParent p, View child, View target, int axes) {
        return p.onStartNestedScroll(child, target, axes);
    }

    public static void stopNestedScroll(ViewParent p, View target) {
        p.onStopNestedScroll(target);
    }
}
