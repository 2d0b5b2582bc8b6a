/*
 * Holds input content behind the empty InputContentApi marker; the wrapper casts the given Object
 * to the platform InputContentInfo and forwards permission requests to it.
 */
package unnamed;

import android.view.inputmethod.InputContentInfo;

public final class InputContentHolder {
    public final InputContentApi impl;

    public static final class InputContentWrapper implements InputContentApi {
        public final InputContentInfo info;

        public InputContentWrapper( Object inputContentInfo) {
            // Any argument that is not an InputContentInfo throws ClassCastException here, at
            // construction rather than at first use.
            this.info = (InputContentInfo) inputContentInfo;
        }

        public final Object getInfo() {
            return info;
        }

        public final void requestPermission() {
            info.requestPermission();
        }
    }

    public interface InputContentApi {
    }

    public InputContentHolder( InputContentWrapper inputContentWrapper) {
        impl = inputContentWrapper;
    }
}
