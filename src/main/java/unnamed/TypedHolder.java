/*
 * Empty interface with one type parameter R and no methods.
 */
package unnamed;

public interface TypedHolder<R> {}
