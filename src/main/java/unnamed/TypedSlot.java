/*
 * Empty interface with one type parameter C and no methods.
 */
package unnamed;

public interface TypedSlot<C> {}
