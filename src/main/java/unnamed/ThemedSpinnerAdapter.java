/*
 * A SpinnerAdapter that also exposes a dropdown view theme and a cache-clearing call.
 */
package unnamed;

import android.content.res.Resources;
import android.widget.SpinnerAdapter;

public interface ThemedSpinnerAdapter extends SpinnerAdapter {
    void clearCache();

    Resources.Theme getDropDownViewTheme();
}
