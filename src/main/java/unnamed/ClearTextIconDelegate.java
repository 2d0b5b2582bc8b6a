package unnamed;

import android.view.View;
import android.widget.EditText;

/** A text field's clear-text end icon (material's own delegate is package-private): shown while there is text. */
public final class ClearTextIconDelegate {
    public EditText editText;
    public View icon;

    public final void refreshState() {
        if (icon != null && editText != null) {
            icon.setVisibility(editText.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
