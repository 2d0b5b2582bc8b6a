/*
 * Callback that receives a view and its insets and returns the insets to use from then on.
 */
package unnamed;

import android.view.View;

public interface WindowInsetsListener {
    ViewInsets onApplyWindowInsets(View v, ViewInsets insets);
}
