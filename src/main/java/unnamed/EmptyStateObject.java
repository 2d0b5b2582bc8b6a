/*
 * Placeholder state that is always active and has no parent; toString prints Empty{Active}.
 */
package unnamed;

public final class EmptyStateObject implements StateSource {
    public final boolean active;

    public EmptyStateObject() {
        active = true;
    }

    public final boolean isActive() {
        return active;
    }

    public final StateValue getParent() {
        return null;
    }

    @Override
    public final String toString() {
        return "Empty{" + (active ? "Active" : "New") + '}';
    }
}
