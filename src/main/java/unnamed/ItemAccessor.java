/*
 * Reads the rank and enabled flag from objects that must be ProbeState instances; any other object
 * fails the cast.
 */
package unnamed;

public final class ItemAccessor implements ItemSelection.ItemFieldAccessor {
    @Override
    public final int getRank(Object obj) {
        return ((ProbeState) obj).rank;
    }

    @Override
    public final boolean isEnabled(Object obj) {
        return ((ProbeState) obj).enabled;
    }
}
