package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import collection.IterableMap;

import java.util.Map;

public final class b_2 {
    public final SavedStateRegistryOwner a;
    public final SavedStateRegistry b;

    /**
     * Restores saved state into the registry and wires lifecycle observers; must run while the
     * owner is still INITIALIZED, otherwise it throws.
     */
    public void a(Bundle bundle) {
        Lifecycle lifecycle = this.a.getLifecycle();
        if (((LifecycleRegistry) lifecycle).b != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        } else {
            lifecycle.a(new Recreator(this.a));
            final SavedStateRegistry reg = this.b;
            // The registry may be restored only once; the flag is set after the observer is added,
            // so a second call always throws.
            if (reg.c) {
                throw new IllegalStateException("SavedStateRegistry was already restored.");
            } else {
                // A null bundle leaves the stored state as it was, so a first launch restores
                // nothing.
                if (bundle != null) {
                    reg.b = bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
                }

                lifecycle.a(new SavedStateRegistry$1(reg));
                reg.c = true;
            }
        }
    }

    /**
     * Saves into the given bundle under the same key that a() reads back.
     */
    public void b(Bundle bundle){
        SavedStateRegistry reg = this.b;
        Bundle state = new Bundle();
        Bundle bundle1 = reg.b;
        // Restored state not yet consumed is copied first, so a provider with the same key
        // overwrites it.
        if (bundle1 != null) {
            state.putAll(bundle1);
        }

        IterableMap.EntryIterator iterator = reg.a_4.entryIterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            state.putBundle((String)entry.getKey(), ((SavedStateRegistry.SavedStateProvider) entry.getValue()).saveState());
        }

        bundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", state);
    }

    public b_2(SavedStateRegistryOwner owner) {
        this.a = owner;
        this.b = new SavedStateRegistry();
    }
}
