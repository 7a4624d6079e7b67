package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class LifecycleRegistry extends Lifecycle {
    /** The current state. */
    public Lifecycle.State state = Lifecycle.State.INITIALIZED;

    /**
     * Observers in the order they were added; addObserver never checks for duplicates.
     */
    public final List<Object> observers = new ArrayList<>();

    @Override
    public void addObserver(Object observer) {
        observers.add(observer);
    }
}
