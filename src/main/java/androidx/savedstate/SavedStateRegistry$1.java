package androidx.savedstate;

/**
 * Lifecycle observer of the registry that b_2 restores.
 */
public final class SavedStateRegistry$1 {
    public final SavedStateRegistry registry;

    public SavedStateRegistry$1(SavedStateRegistry registry) {
        this.registry = registry;
    }
}
