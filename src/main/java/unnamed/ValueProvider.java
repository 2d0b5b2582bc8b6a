/*
 * Subtype of TypedHolder for the same value type that adds no members.
 */
package unnamed;

public interface ValueProvider<V> extends TypedHolder<V> {
}
