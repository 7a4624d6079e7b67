package androidx.savedstate;

import android.os.Bundle;

import collection.IterableMap;

public final class SavedStateRegistry {
    /** State restored by SavedStateRegistryController.performRestore and not yet consumed. */
    public Bundle restoredState;
    /** Set once the state has been restored. */
    public boolean restored;
    /**
     * Providers in insertion order; performSave writes each one's bundle under its own key, in
     * that order.
     */
    public final IterableMap<String, SavedStateProvider> components = new IterableMap<>();

    public interface SavedStateProvider {
        Bundle saveState();
    }
}
