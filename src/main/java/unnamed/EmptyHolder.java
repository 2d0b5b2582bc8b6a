/*
 * A subclass of BaseHolder that declares no members of its own.
 */
package unnamed;

public class EmptyHolder extends BaseHolder {
}
