/*
 * Static wrappers that turn a color resource id into a ColorStateList or a single color int.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

public final class ResourceColors {
    public static final Object lock = new Object();

    public static ColorStateList getColorStateList(Context context, int resId) {
        // AppCompatResources also resolves theme attribute references inside color selectors on
        // older API levels.
        return AppCompatResources.getColorStateList(context, resId);
    }

    public static final class Resolver {
        public static int getColor(Context context, int resId) {
            return ContextCompat.getColor(context, resId);
        }
    }
}
