/*
 * Abstract hook that binds one element, given a Kotlin Continuation.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public abstract class ElementBinder<T> {
    public abstract void bind(Object element, Continuation continuation);
}
