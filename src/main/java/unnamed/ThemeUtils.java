/*
 * Resolves colors from the current theme, reading one attribute either as a color state list or as
 * a plain color, and derives a disabled-state color from them. Both lookups write the attribute
 * into the static tempAttrs array and recycle their TypedArray in finally. getDisabledThemeColor
 * combines the two with the theme's disabledAlpha, read into a per-thread TypedValue.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.ColorUtils;

public final class ThemeUtils {
    /**
     * A negative attribute id means state_enabled is false, so this set matches the disabled
     * state.
     */
    public static final int[] DISABLED_STATE_SET = {-android.R.attr.state_enabled};
    public static final int[] FOCUSED_STATE_SET = {android.R.attr.state_focused};
    public static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    public static final int[] EMPTY_STATE_SET = new int[0];
    public static final ThreadLocal<TypedValue> TL_TYPED_VALUE = new ThreadLocal<>();

    /**
     * Only logs an error when windowActionBar is absent from the theme; it does not throw, so the
     * view keeps running.
     */
    public static void checkAppCompatTheme(View view, Context context) {
        TypedArray typedArray = context.obtainStyledAttributes(androidx.appcompat.R.styleable.AppCompatTheme);
        try {
            if (!typedArray.hasValue(androidx.appcompat.R.styleable.AppCompatTheme_windowActionBar)) {
                StringBuilder sb = new StringBuilder("View ");
                sb.append(view.getClass());
                sb.append(" is an AppCompat widget that can only be used with a Theme.AppCompat theme (or descendant).");
                Log.e("ThemeUtils", sb.toString());
            }
        } finally {
            typedArray.recycle();
        }
    }

    public static int getDisabledThemeColor(Context context, int attr) {
        ColorStateList themeAttrColorStateList = getThemeAttrColorStateList(context, attr);
        // A stateful list already carries its disabled color; otherwise the base color's alpha is
        // scaled by disabledAlpha. Example: alpha 255 with disabledAlpha 0.5 gives round(127.5) =
        // 128.
        if (themeAttrColorStateList == null || !themeAttrColorStateList.isStateful()) {
            ThreadLocal<TypedValue> tLTypedValue = TL_TYPED_VALUE;
            TypedValue typedValue = tLTypedValue.get();
            // Creates one TypedValue per thread on first use and keeps it for later calls.
            if (typedValue == null) {
                typedValue = new TypedValue();
                tLTypedValue.set(typedValue);
            }
            context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, typedValue, true);
            float disabledAlpha = typedValue.getFloat();
            int themeAttrColor = getThemeAttrColor(context, attr);
            return ColorUtils.setAlphaComponent(themeAttrColor, Math.round(((float) Color.alpha(themeAttrColor)) * disabledAlpha));
        }
        return themeAttrColorStateList.getColorForState(DISABLED_STATE_SET, themeAttrColorStateList.getDefaultColor());
    }

    public static ColorStateList getThemeAttrColorStateList(Context context, int attr) {
        int[] attrs = tempAttrs;
        attrs[0] = attr;
        TypedArray typedArray = context.obtainStyledAttributes(null, attrs);
        try {
            // A resource reference is inflated through AppCompatResources. A literal color or a
            // failed inflation falls back to the TypedArray's own list, which is null when the
            // attribute is unset.
            if (typedArray.hasValue(0)) {
                int resourceId = typedArray.getResourceId(0, 0);
                if (resourceId != 0) {
                    ColorStateList inflatedColorStateList = AppCompatResources.getColorStateList(context, resourceId);
                    if (inflatedColorStateList != null) {
                        return inflatedColorStateList;
                    }
                }
            }
            return typedArray.getColorStateList(0);
        } finally {
            typedArray.recycle();
        }
    }

    public static int getThemeAttrColor(Context context, int attr) {
        int[] attrs = tempAttrs;
        attrs[0] = attr;
        TypedArray typedArray = context.obtainStyledAttributes(null, attrs);
        try {
            // Returns 0 when the attribute is not set in the theme.
            return typedArray.getColor(0, 0);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Scratch array for the single requested attribute; each lookup overwrites slot 0 before use.
     */
    public static final int[] tempAttrs = new int[1];

}
