/*
 * Helpers that build stepped and half-open integer ranges.
 */
package unnamed;

public class RangeUtils extends ka {
    public static ai withStep(ci intRange, int step) {
        ei.e(intRange, "<this>");
        if (step <= 0) {

            throw new IllegalArgumentException("Step must be positive, was: " + step + ".");
        }
        // The positive step is negated when the range's d field is not positive.
        if (intRange.d <= 0) {
            step = -step;
        }
        return new ai(intRange.b, intRange.c, step);
    }

    public static ci until(int from, int to) {
        // A to of Integer.MIN_VALUE would overflow in to - 1, so ci.e is returned instead.
        if (to <= Integer.MIN_VALUE) {
            return ci.e;
        }
        return new ci(from, to - 1, 1);
    }
}
