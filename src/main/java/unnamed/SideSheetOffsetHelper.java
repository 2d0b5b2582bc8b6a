/*
 * Offset calculator for a SideSheetBehavior that clamps m minus l minus n to zero or more.
 */
package unnamed;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetOffsetHelper extends OffsetCalculator {

    public final SideSheetBehavior<? extends View> behavior;

    public SideSheetOffsetHelper(SideSheetBehavior<? extends View> behavior) {
        this.behavior = behavior;
    }

    public final int getOffset() {
        // Example: m=300, l=200, n=40 gives 60; m=100 with the same others gives -140, which
        // becomes 0.
        return Math.max(0, behavior.m - behavior.l - behavior.n);
    }
}
