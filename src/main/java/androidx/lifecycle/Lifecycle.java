package androidx.lifecycle;

/**
 * The owner's lifecycle, as b_2 reads it: its observers and its state.
 */
public abstract class Lifecycle {

    public abstract void a(Object observer);

    public enum State {
        INITIALIZED
    }
}
