/*
 * Immutable holder that pairs a BottomSheetBehavior with a skipCollapsed flag and is passed around
 * as a ViewActions.Action.
 */
package unnamed;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class BottomSheetConfig implements ViewActions.Action {
  public final BottomSheetBehavior behavior;
  public final boolean skipCollapsed;

  public BottomSheetConfig(BottomSheetBehavior behavior, boolean skipCollapsed) {
    this.behavior = behavior;
    this.skipCollapsed = skipCollapsed;
  }
}
