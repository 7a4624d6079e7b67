package androidx.savedstate;

/**
 * Lifecycle observer of the owner whose state SavedStateRegistryController restores.
 */
public final class Recreator {
    public final SavedStateRegistryOwner owner;

    /**
     * Holds the owner only; performRestore adds one on every call, even a call that then throws.
     */
    public Recreator(SavedStateRegistryOwner owner) {
        this.owner = owner;
    }
}
