/*
 * Pairs a base key with a caster that narrows a base element to subtype E.
 */
package unnamed;

public abstract class SafeCastKey<B extends ElementContext.KeyElement, E extends B > implements ElementContext.Key<E> {

    public final ElementContext.Key<?> baseKey;

    public final Caster<ElementContext.KeyElement, E> safeCast;

    public SafeCastKey(ElementContext.Key<B> baseKey, Caster<? super ElementContext.KeyElement, ? extends E> safeCast) {
        Preconditions.checkNotNullParameter(baseKey, "baseKey");
        Preconditions.checkNotNullParameter(safeCast, "safeCast");
        // The unchecked cast through the raw type fits the caster's wildcards to the stored field
        // type.
        this.safeCast = (Caster<ElementContext.KeyElement, E>) (Caster) safeCast;
        // Nested keys collapse: wrapping another SafeCastKey stores that key's own base, so
        // baseKey is never a SafeCastKey.
        this.baseKey = baseKey instanceof SafeCastKey ? ((SafeCastKey<?, ?>) baseKey).baseKey : baseKey;
    }
}
