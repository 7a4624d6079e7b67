package androidx.savedstate;

import android.os.Bundle;

import collection.IterableMap;

public final class SavedStateRegistry {
    /** State restored by b_2.a and not yet consumed. */
    public Bundle b;
    /** Set once the state has been restored. */
    public boolean c;
    public final IterableMap<String, SavedStateProvider> a_4 = new IterableMap<>();

    public interface SavedStateProvider {
        Bundle saveState();
    }
}
