/*
 * Base for coroutine dispatchers. As a context element under the interceptor key, it wraps each
 * continuation in a DispatchedContinuation and leaves it to subclasses to say how dispatch runs a
 * block. get and minusKey answer both the plain interceptor key and safe-cast keys whose base is
 * that key, so looking up by Key returns this dispatcher and removing it leaves the empty context.
 */
package unnamed;

public abstract class ContinuationDispatcher extends AbstractContextElement implements ContinuationInterceptor {
    // Key that finds dispatchers among context elements
    public static final DispatcherKey Key =
            new DispatcherKey(ContinuationInterceptor.InterceptorKey.INSTANCE,
                    element -> element instanceof ContinuationDispatcher ? (ContinuationDispatcher) element : null);

    public ContinuationDispatcher() {
        super(ContinuationInterceptor.InterceptorKey.INSTANCE);
    }

    @Override
    public final void releaseInterceptedContinuation(Continuation<?> continuation) {
        ((DispatchedContinuation) continuation).release();
    }

    @Override
    public final <E extends Element> E get(Key<E> key) {
        Element element = null;
        if (key instanceof SafeCastKey) {
            SafeCastKey safeCastKey = (SafeCastKey) key;
            Key ownKey = getKey();
            // The key matches if it is this element's key or has it as its base key
            if (ownKey == safeCastKey || safeCastKey.baseKey == ownKey) {
                // The cast may return null, in which case get returns null even though the key
                // matched.
                element = (Element) safeCastKey.cast.invoke(this);
            }
        } else if (ContinuationInterceptor.InterceptorKey.INSTANCE == key) {
            element = this;
        }
        return (E) element;
    }

    @Override
    public final DispatchedContinuation interceptContinuation(Continuation continuation) {
        return new DispatchedContinuation<>(this, continuation);
    }

    public boolean isDispatchNeeded() {
        // Only Unconfined reports that no dispatch is needed; all other dispatchers get true
        // unless they override this.
        return !(this instanceof Unconfined);
    }

    public abstract void dispatch(CoroutineContext context, Runnable block);

    @Override
    public final CoroutineContext minusKey(Key<?> key) {
        if (key instanceof SafeCastKey) {
            SafeCastKey safeCastKey = (SafeCastKey) key;
            Key ownKey = getKey();
            // Unlike get, a matching key whose cast yields null keeps this element in the context.
            if ((ownKey == safeCastKey || safeCastKey.baseKey == ownKey) && safeCastKey.cast.invoke(this) != null) {
                return EmptyContext.INSTANCE;
            }
        } else if (ContinuationInterceptor.InterceptorKey.INSTANCE == key) {
            return EmptyContext.INSTANCE;
        }
        return this;
    }

    public final static class DispatcherKey extends SafeCastKey<ContinuationInterceptor, ContinuationDispatcher> {
        public DispatcherKey(Key key, Function1 function1) {
            super(key, function1);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '@' + ClockSource.hexAddress(this);
    }
}
