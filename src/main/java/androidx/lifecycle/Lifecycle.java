package androidx.lifecycle;

/**
 * The owner's lifecycle, as SavedStateRegistryController reads it: its observers and its state.
 */
public abstract class Lifecycle {

    /**
     * Observers are not checked for duplicates; LifecycleRegistry appends every one.
     */
    public abstract void addObserver(Object observer);

    /**
     * INITIALIZED is the only value, so a registry's state is either it or null.
     */
    public enum State {
        INITIALIZED
    }
}
