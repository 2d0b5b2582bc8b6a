/*
 * Constraint helper that keeps a float progress and two boolean flags read from layout attributes.
 * setProgress stores the value, then, when b is positive, looks up each of the first b entries of
 * a in the parent ConstraintLayout's a_4 map, fills g with the results and exposes that array as
 * mappedViews. When b is not positive, it walks the parent's children instead.
 */
package unnamed;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class ProgressConstraintHelper extends androidx.constraintlayout.widget.b implements gn.c {
    public View[] mappedViews;
    public float progress;
    public boolean hasStartFlag;
    public boolean hasEndFlag;

    protected ProgressConstraintHelper() {
        super(null);
    }

    @Override
    public final void a() { }

    @Override
    public final void b() {

    }

    public float getProgress()
    {
        return this.progress;
    }

    /**
     * Runs after the superclass has parsed attrs. Index 1 of the vp.h array sets hasStartFlag and
     * index 0 sets hasEndFlag, each keeping its current value when absent, so null attrs leave
     * both false. The TypedArray is recycled afterwards.
     */
    @Override
    public final void i(AttributeSet attrs) {
        super.i(attrs);
        if (attrs != null) {
            TypedArray range =
            this.getContext().obtainStyledAttributes(
                    attrs, vp.h
            );
            int n = range.getIndexCount();

            for (int i = 0; i < n; ++i) {
                int attr = range.getIndex(i);
                if (attr == 1) {
                    this.hasStartFlag =
                    range.getBoolean(attr, this.hasStartFlag);
                }
                else if (attr == 0) {
                    this.hasEndFlag =
                    range.getBoolean(attr, this.hasEndFlag);
                }
            }
            range.recycle();
        }

    }

    /**
     * Requires a non-null parent, and that parent must be a ConstraintLayout whenever b is
     * positive, or the cast throws.
     */
    public void setProgress(float n) {
        this.progress = n;

        if (b > 0) {
            ConstraintLayout parent =
            (ConstraintLayout) getParent();
            View[] array = this.g;

            // Reallocates g only when it is missing or its length differs from b; otherwise the
            // existing array is overwritten in place.
            if (array == null || array.length != b) {
                this.g =
                new View[b];
            }

            for (int i = 0; i < b; ++i) {
                int weight =
                a[i];
                View view =
                parent.a_4.get(weight);
                this.g[i] = view;
            }
            // mappedViews and g now refer to the same array.
            this.mappedViews =
            this.g;
            final int length = mappedViews.length;

            for (int j = 0; j < length; ++j) {
                View view2 =
                this.mappedViews[j];
            }
        }
        else {
            ViewGroup parent2 = (ViewGroup) getParent();
            for (int k = 0, count = parent2.getChildCount(); k < count; ++k) {
                View view3 = parent2.getChildAt(k);
                boolean isHelper = view3 instanceof ProgressConstraintHelper;
            }
        }
    }
}
