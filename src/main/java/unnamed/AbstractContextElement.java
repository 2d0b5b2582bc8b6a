/*
 * Base for a coroutine context element that holds one fixed key. Folding applies the operation
 * once to this element, lookups and key removal use the shared default element behaviour, and
 * combining with another context goes through that context's fold.
 */
package unnamed;

public abstract class AbstractContextElement implements CoroutineContext.Element {
    private final CoroutineContext.Key<?> key;

    public AbstractContextElement(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R r, Function2<? super R, ? super CoroutineContext.Element, ? extends R> foldOperation) {
        Intrinsics.checkNotNullParameter(foldOperation, "operation");
        return foldOperation.invoke(r, this);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> contextKey) {
        return CoroutineContext.Element.DefaultImpls.get(this, contextKey);
    }

    @Override
    public CoroutineContext.Key<?> getKey() {
        return this.key;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> contextKey) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, contextKey);
    }

    public CoroutineContext plus(CoroutineContext coroutineContext) {
        Intrinsics.checkNotNullParameter(coroutineContext, "context");
        // Adding the empty context returns this element unchanged. Any other context is folded
        // with this element as the starting accumulator, and PlusFold combines each step.
        return coroutineContext == EmptyCoroutineContext.INSTANCE ? this : coroutineContext.fold(this, PlusFold.INSTANCE);
    }
}
