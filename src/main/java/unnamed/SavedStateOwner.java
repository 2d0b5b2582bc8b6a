/*
 * Interface for a lifecycle provider that also exposes a StateRegistry.
 */
package unnamed;

public interface SavedStateOwner extends LifecycleProvider {
    StateRegistry getSavedStateRegistry();
}
