package androidx.savedstate;

import androidx.lifecycle.Lifecycle;

public interface SavedStateRegistryOwner {
    /**
     * SavedStateRegistryController casts what this returns to LifecycleRegistry.
     */
    Lifecycle getLifecycle();
}
