/*
 * Holds a rectangle's four float edges as public mutable fields.
 */
package unnamed;

public final class FloatBounds extends BaseShape implements Cloneable {

    public float left;

    public float top;

    public float right;

    public float bottom;
}
