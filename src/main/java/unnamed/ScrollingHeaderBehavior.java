/*
 * Coordinator layout behavior that places a scrolling view directly below its first app bar
 * dependency. Measuring sizes the child from the parent height plus the overlap height, adding the
 * app bar's insets when it fits system windows and taking off the app bar height unless this is
 * the search bar's behavior. Layout then puts the child below the app bar, applies gravity and an
 * optional upward shift, and records how far its top sits from the app bar bottom. Subclasses
 * choose the dependency and may change the scroll ratio and overlap height.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.search.SearchBar;

import java.util.ArrayList;
import java.util.WeakHashMap;

public abstract class ScrollingHeaderBehavior extends OffsetBehavior<View> {
    /**
     * Scratch rects reused on every layout: childBounds is the space under the app bar and
     * resultBounds the frame after gravity is applied.
     */
    public final Rect childBounds = new Rect();
    public final Rect resultBounds = new Rect();
    /**
     * Set on each layout to the child's top minus the app bar bottom, or 0 when there is no
     * dependency.
     */
    public int childOffset = 0;
    /**
     * Largest upward shift in pixels; 0 turns the shift off.
     */
    public int offsetFactor;

    public ScrollingHeaderBehavior() {
    }

    public ScrollingHeaderBehavior( Context context,  AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract AppBarLayout findFirstDependency( ArrayList dependencies);

    public float getScrollRatio( View view) {
        // With the default ratio of 1, a non-zero offsetFactor gives the full shift.
        return 1.0f;
    }

    public int getOverlapHeight( View view) {
        // Extra height added to the parent height when the child is measured.
        return view.getMeasuredHeight();
    }

    @Override
    public final void onLayoutChild( CoordinatorLayout parent,  View child, int layoutDirection) {
        AppBarLayout firstDependency = findFirstDependency(parent.d(child));
        if (firstDependency != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int left = parent.getPaddingLeft() + layoutParams.leftMargin;
            int top = firstDependency.getBottom() + layoutParams.topMargin;
            int right = parent.getWidth() - parent.getPaddingRight() - layoutParams.rightMargin;
            // The area runs one parent height below the app bar bottom; for example, an app bar
            // ending at 200 in a 1000px parent gives a bottom of 1200, before padding and margins.
            int bottom = (firstDependency.getBottom() + parent.getHeight()) - parent.getPaddingBottom() - layoutParams.bottomMargin;
            Rect rect = this.childBounds;
            rect.set(left, top, right, bottom);
            SystemInsets lastWindowInsets = parent.getLastWindowInsets();
            if (lastWindowInsets != null) {
                WeakHashMap weakHashMap = ViewSupport.viewAnimators;
                // Horizontal insets are removed only when the parent fits system windows and the
                // child does not.
                if (ViewSupport.WindowFit.fitsSystemWindows(parent) && !ViewSupport.WindowFit.fitsSystemWindows(child)) {
                    rect.left += lastWindowInsets.getLeftInset();
                    rect.right -= lastWindowInsets.getRightInset();
                }
            }
            Rect rect2 = this.resultBounds;
            int gravity = layoutParams.c;
            // A zero gravity is replaced by a default before placement.
            if (gravity == 0) {
                gravity = 8388659;
            }
            GravityUtils.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), rect, rect2, layoutDirection);
            int overlay = this.offsetFactor;
            // The raw shift is the scroll ratio times offsetFactor, passed to ClockSource.clamp
            // with bounds 0 and offsetFactor; for example, ratio 0.5 with factor 40 gives 20.
            int offset = overlay != 0 ? ClockSource.clamp((int) (getScrollRatio(firstDependency) * overlay), 0, overlay) : 0;
            child.layout(rect2.left, rect2.top - offset, rect2.right, rect2.bottom - offset);
            // Measured from rect2.top before the shift, so the shift does not count toward
            // childOffset.
            this.childOffset = rect2.top - firstDependency.getBottom();
            return;
        }
        parent.q(child, layoutDirection);
        this.childOffset = 0;
    }

    @Override
    public final boolean i( CoordinatorLayout parent,  View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec) {
        int height = child.getLayoutParams().height;
        if (height != -1 && height != -2) {
            return false;
        }
        AppBarLayout firstDependency = findFirstDependency(parent.d(child));
        if (firstDependency == null) {
            return false;
        }
        int size = View.MeasureSpec.getSize(parentHeightMeasureSpec);
        // A spec size of 0 falls back to the parent's current height.
        if (size > 0) {
            WeakHashMap weakHashMap = ViewSupport.viewAnimators;
            if (ViewSupport.WindowFit.fitsSystemWindows(firstDependency)) {
                SystemInsets lastWindowInsets = parent.getLastWindowInsets();
                if (lastWindowInsets != null) {
                    // For example, a size of 1600 with a top inset of 80 and a bottom inset of 40
                    // becomes 1720.
                    size = lastWindowInsets.getTopInset() + lastWindowInsets.getBottomInset() + size;
                }
            }
        } else {
            size = parent.getHeight();
        }
        int overlapHeight = getOverlapHeight(firstDependency) + size;
        int measuredHeight = firstDependency.getMeasuredHeight();
        // The search bar's behavior keeps the app bar height in the size and moves the child up by
        // it; with the default overlap, a 200px app bar and size 1720, it measures 1920 with
        // translation -200, while other behaviors measure 1720 with no translation.
        if (this instanceof SearchBar.ScrollingViewBehavior) {
            child.setTranslationY(-measuredHeight);
        } else {
            child.setTranslationY(0.0f);
            overlapHeight -= measuredHeight;
        }
        parent.r(child, parentWidthMeasureSpec, widthUsed, View.MeasureSpec.makeMeasureSpec(overlapHeight, height == -1 ? 1073741824 : Integer.MIN_VALUE));
        return true;
    }
}
