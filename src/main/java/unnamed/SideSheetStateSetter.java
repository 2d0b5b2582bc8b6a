/*
 * Asks a SideSheetBehavior to move to a fixed state when invoked on a view, always returning true.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;
import java.util.WeakHashMap;

public final class SideSheetStateSetter implements b0 {
    public final SideSheetBehavior sideSheet;
    public final int state;

    public SideSheetStateSetter(SideSheetBehavior sideSheet, int state) {
        this.sideSheet = sideSheet;
        this.state = state;
    }

    @Override
    public final boolean a(View view) {
        SideSheetBehavior behavior = this.sideSheet;
        // Throws NullPointerException early if sideSheet is null.
        behavior.getClass();
        int state = this.state;
        // dragging and settling are transient states driven by the behavior itself
        if (state == 1 || state == 2) {
            throw new IllegalArgumentException(v0.i(new StringBuilder("STATE_"), state == 1 ? "DRAGGING" : "SETTLING",
                    " should not be set externally."));
        }
        // With a live sheet view, the settle task is posted when the parent has a layout pending
        // and rz.g.b accepts the view, so it runs on a later message-loop pass; otherwise it runs
        // at once. With no view, the state is set directly through s.
        Reference viewRef = behavior.o;
        if (viewRef != null && viewRef.get() != null) {
            View sheetView = (View) behavior.o.get();
            gt settleTask = new gt(state, 0, behavior);
            ViewParent parent = sheetView.getParent();
            if (parent != null && parent.isLayoutRequested()) {
                WeakHashMap<View, k00> viewAnimators = rz.a_4;
                if (rz.g.b(sheetView)) {
                    sheetView.post(settleTask);
                    return true;
                }
            }
            settleTask.run();
        } else {
            behavior.s(state);
        }
        return true;
    }
}
