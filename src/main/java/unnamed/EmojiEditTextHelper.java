/*
 * Adds emoji support to an EditText by wrapping its key listener in mc and its input connection in
 * kc, and by switching the ic helper's watcher on or off. loadAttributes reads the enable flag
 * from the view's style attributes and passes it to setEnabled. setEnabled acts only on a real
 * change: it unregisters the watcher's pending init callback from the androidx.emoji2 d singleton,
 * stores the flag, and, when enabling, calls qc.a.
 */
package unnamed;

import android.content.res.TypedArray;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class EmojiEditTextHelper {
    public final EditText editText;
    public final ic emojiHelper;

    public EmojiEditTextHelper(EditText editText) {
        this.editText = editText;
        this.emojiHelper = new ic(editText);
    }

    /**
     * A NumberKeyListener, or a listener that is already an mc, is returned unchanged, so nothing
     * is wrapped twice; null gives null, and any other listener gets a new mc wrapper.
     */
    public final KeyListener getKeyListener(KeyListener keyListener) {
        if (keyListener instanceof NumberKeyListener) {
            return keyListener;
        }
        if (keyListener instanceof mc) {
            return keyListener;
        }
        if (keyListener == null) {
            return null;
        }
        if (keyListener instanceof NumberKeyListener) {
            return keyListener;
        }
        return new mc(keyListener);
    }

    public final void loadAttributes(AttributeSet attributeSet, int i) {
        boolean z = false;
        // Index 14 of the bq.i styleable holds the flag, and when the attribute is absent the
        // helper is enabled.
        TypedArray obtainStyledAttributes = this.editText.getContext().obtainStyledAttributes(attributeSet, bq.i, i, 0);
        try {
            if (obtainStyledAttributes.hasValue(14)) {
                z = obtainStyledAttributes.getBoolean(14, true);
            } else {
                z = true;
            }
        } finally {
            // Recycling in finally releases the TypedArray even when a read throws, and setEnabled
            // runs only after the release.
            obtainStyledAttributes.recycle();
        }
        setEnabled(z);
    }

    public final InputConnection createInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
        if (inputConnection == null) {
            return null;
        }
        ic.a helperImpl = this.emojiHelper.a;
        // An existing kc is passed back as it is, to avoid a second layer of wrapping.
        if (inputConnection instanceof kc) {
            return inputConnection;
        }
        return new kc(helperImpl.a, inputConnection, editorInfo);
    }

    public final void setEnabled(boolean enabled) {
        qc watcher = this.emojiHelper.a.b;
        // Calling this with the current state does nothing.
        if (watcher.d_3 != enabled) {
            if (watcher.c != null) {
                androidx.emoji2.text.d emojiCompat = androidx.emoji2.text.d.a();
                qc.a initCallback = watcher.c;
                ka.p(initCallback, "initCallback cannot be null");
                // The callback set b is changed only while holding the d singleton's write lock.
                ReentrantReadWriteLock reentrantReadWriteLock = emojiCompat.a;
                reentrantReadWriteLock.writeLock().lock();
                try {
                    emojiCompat.b.remove(initCallback);
                } finally {
                    reentrantReadWriteLock.writeLock().unlock();
                }
            }
            watcher.d_3 = enabled;
            if (enabled) {
                qc.a(watcher.a, androidx.emoji2.text.d.a().b());
            }
        }
    }
}
