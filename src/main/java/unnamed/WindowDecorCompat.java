/*
 * Forwards the flag straight to Window.setDecorFitsSystemWindows, with no other logic.
 */
package unnamed;

import android.view.Window;

public final class WindowDecorCompat {
    public static void setFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
