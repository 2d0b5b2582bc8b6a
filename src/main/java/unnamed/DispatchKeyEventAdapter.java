/*
 * Adapts the given object, held as a KeyEventHandler, to the KeyEventDispatch listener interface
 * by forwarding superDispatchKeyEvent to it.
 */
package unnamed;

import android.view.KeyEvent;

public final class DispatchKeyEventAdapter implements KeyEventDispatch.DispatchKeyEventListener {
    public final KeyEventHandler dispatcher;

    public DispatchKeyEventAdapter(androidx.appcompat.app.b dialog) {
        this.dispatcher = dialog;
    }

    @Override // unnamed.KeyEventDispatch.DispatchKeyEventListener
    public final boolean superDispatchKeyEvent(KeyEvent keyEvent) {
        return this.dispatcher.superDispatchKeyEvent(keyEvent);
    }
}
