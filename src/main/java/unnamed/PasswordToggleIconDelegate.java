package unnamed;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

/** A text field's password-toggle end icon (material's own delegate is package-private): activated while the password shows. */
public final class PasswordToggleIconDelegate {
    public EditText textView;
    public View icon;

    public final void refreshState() {
        if (icon != null && textView != null) {
            icon.setActivated(!(textView.getTransformationMethod() instanceof PasswordTransformationMethod));
        }
    }
}
