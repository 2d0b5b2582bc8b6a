/*
 * Callers push events through handleEvent, while each of the three owner getters calls
 * ensureInitialized first so the registry and controller exist before use. The ViewModelStore
 * comes from the constructor and is returned as given.
 */
package unnamed;

/**
 * 持有 lifecycle、SavedState 注册表与 ViewModelStore 的 owner；注册表在首次使用时创建。
 */
public final class LifecycleOwnerDelegate implements LifecycleOwner, SavedStateRegistryOwner,
        ViewModelStoreOwner {

    public androidx.lifecycle.f lifecycleRegistry = null;
    public SavedStateRegistryController savedStateController = null;

    public final ViewModelStore viewModelStore;

    public LifecycleOwnerDelegate(ViewModelStore viewModelStore) {
        this.viewModelStore = viewModelStore;
    }

    /** 把 lifecycle 事件转发给注册表。 */
    public final void handleEvent(androidx.lifecycle.d.b event) {
        // This does not initialize anything: lifecycleRegistry stays null until a getter or
        // ensureInitialized has run, so calling this first throws NullPointerException.
        lifecycleRegistry.f(event);
    }

    /** 首次调用时创建注册表。 */
    public final void ensureInitialized() {
        if (lifecycleRegistry == null) {
            lifecycleRegistry = new androidx.lifecycle.f(this);
            // Both are created in the same step, so savedStateController is non-null whenever
            // lifecycleRegistry is.
            savedStateController = new SavedStateRegistryController(this);
        }
    }

    @Override
    public final androidx.lifecycle.d getLifecycle() {
        ensureInitialized();
        return lifecycleRegistry;
    }

    @Override
    public final SavedStateRegistry getSavedStateRegistry() {
        ensureInitialized();
        return savedStateController.b;
    }

    @Override
    public final ViewModelStore getViewModelStore() {
        // Also initializes the registry, even though the store itself was supplied in the
        // constructor.
        ensureInitialized();
        return viewModelStore;
    }
}
