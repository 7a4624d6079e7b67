package androidx.savedstate;

/**
 * Lifecycle observer of the owner whose state b_2 restores.
 */
public final class Recreator {
    public final SavedStateRegistryOwner owner;

    public Recreator(SavedStateRegistryOwner owner) {
        this.owner = owner;
    }
}
