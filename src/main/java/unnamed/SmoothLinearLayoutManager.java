package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Linear layout manager that performs a smooth scroll to the target position.
 */
public class SmoothLinearLayoutManager extends LinearLayoutManager {
    public SmoothLinearLayoutManager(final int orientation) {
        super(orientation);
    }

    @Override
    public final void u0(final RecyclerView recyclerView, final int targetPosition) {
        // A new scroller is built on every call, with the target set before it is passed to v0.
        final PositionSmoothScroller scroller = new PositionSmoothScroller(recyclerView.getContext());
        scroller.targetPosition = targetPosition;
        v0(scroller);
    }
}
