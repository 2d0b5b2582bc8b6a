/*
 * Check box that can tint its button with colors derived from the theme. setUseMaterialThemeColors
 * applies a four-state tint list, built once and cached, or clears the tint. onAttachedToWindow
 * applies it again when the flag is on and the button has no tint.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.renrarix.vpn.R;

public final class MaterialCheckBox extends MaterialView {

  /**
   * ColorStateList picks the first state set that matches, and the colors array is filled in this
   * same index order, so the two must stay aligned.
   */
  public static final int[][] STATES = {
    new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, // checked
    new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked}, // unchecked
    new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked}, // disabled checked
    new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}, // disabled unchecked
  };

  public ColorStateList tintList;
  public boolean useMaterialThemeColors;

  public MaterialCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // Theme colors are resolved only on the first call; later calls return the cached list unless
    // tintList is set back to null.
    if (tintList == null) {
      int[] colors = new int[STATES.length];

      int colorControlActivated =
              ThemeColors.resolveThemeColor(this, R.attr.colorControlActivated);
      int colorOnSurface = ThemeColors.resolveThemeColor(this, R.attr.colorOnSurface);
      int colorSurface = ThemeColors.resolveThemeColor(this, R.attr.colorSurface);

      // Weights passed to blendColors over colorSurface: 1 with the activated color when checked,
      // 0.54 with on-surface when unchecked, 0.38 for both disabled states.
      colors[0] = ThemeColors.blendColors(colorSurface, colorControlActivated, 1f);
      colors[1] = ThemeColors.blendColors(colorSurface, colorOnSurface, 0.54f);
      colors[2] = ThemeColors.blendColors(colorSurface, colorOnSurface, 0.38f);
      colors[3] = ThemeColors.blendColors(colorSurface, colorOnSurface, 0.38f);

      tintList = new ColorStateList(STATES, colors);
    }

    return tintList;
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Runs only when no button tint is set, so a tint list assigned directly to the button is
    // kept.
    if (useMaterialThemeColors
            && ButtonTintHelper.getTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      ButtonTintHelper.setTintList(this, getMaterialThemeColorsTintList());
    } else {
      ButtonTintHelper.setTintList(this, null);
    }
  }

}
