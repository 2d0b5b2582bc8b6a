/*
 * Writes each animated float into the sheet's drawable through its a_4.j field. It marks e and
 * invalidates only when the value changes, and does nothing while the sheet has no drawable.
 */
package unnamed;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class SheetAnimationListener implements ValueAnimator.AnimatorUpdateListener {
   public final BottomSheetBehavior sheet;

   public SheetAnimationListener(BottomSheetBehavior sheet) {
      super();
      this.sheet = sheet;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator animation) {
      // The animated value must be a Float; any other type throws ClassCastException.
      float robValue = (Float)animation.getAnimatedValue();
      MaterialShapeDrawable drawable = this.sheet.i_2;
      if(drawable != null) {
         float current = drawable.a_4.j;
         if (current != robValue) {
            drawable.a_4.j = robValue;
            drawable.e = true;
            drawable.invalidateSelf();
         }
      }
   }
}
