package androidx.savedstate;

/**
 * Lifecycle observer of the registry that SavedStateRegistryController restores.
 */
public final class SavedStateRegistryObserver {
    public final SavedStateRegistry registry;

    /**
     * Holds the registry only; performRestore adds one per successful restore.
     */
    public SavedStateRegistryObserver(SavedStateRegistry registry) {
        this.registry = registry;
    }
}
