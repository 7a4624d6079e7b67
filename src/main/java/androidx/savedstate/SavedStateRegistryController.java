/*
 * Connects a SavedStateRegistry to its owner's lifecycle. performRestore must be called once,
 * while the owner's lifecycle is still INITIALIZED. It loads the registry's earlier state from a
 * bundle and registers the observers that act on it. performSave later writes the registry's state
 * back under the same bundle key, so the two calls share the registry's restoredState and
 * components.
 */
package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import collection.IterableMap;

import java.util.Map;

public final class SavedStateRegistryController {
    public final SavedStateRegistryOwner owner;
    public final SavedStateRegistry registry;

    public void performRestore(Bundle bundle) {
        Lifecycle lifecycle = this.owner.getLifecycle();
        // The cast assumes the owner's lifecycle is a LifecycleRegistry; any other Lifecycle type
        // makes this line throw ClassCastException.
        if (((LifecycleRegistry) lifecycle).state != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        } else {
            lifecycle.addObserver(new Recreator(this.owner));
            final SavedStateRegistry reg = this.registry;
            // restored is set only after a successful restore, so a second call on the same
            // registry always throws here.
            if (reg.restored) {
                throw new IllegalStateException("SavedStateRegistry was already restored.");
            } else {
                // With a null bundle, restoredState keeps its current value, which is null on a
                // registry built by this controller's constructor.
                if (bundle != null) {
                    reg.restoredState = bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
                }

                lifecycle.addObserver(new SavedStateRegistryObserver(reg));
                reg.restored = true;
            }
        }
    }

    /**
     * Saves into the given bundle under the same key that performRestore reads back.
     */
    public void performSave(Bundle bundle){
        SavedStateRegistry reg = this.registry;
        Bundle state = new Bundle();
        // Leftover restored entries are copied first, so a provider's fresh bundle put afterwards
        // under the same key replaces the old one.
        Bundle bundle1 = reg.restoredState;
        if (bundle1 != null) {
            state.putAll(bundle1);
        }

        // Each registered provider is asked for its state now, and its bundle is stored under the
        // key it was registered with.
        IterableMap.EntryIterator iterator = reg.components.entryIterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            state.putBundle((String)entry.getKey(), ((SavedStateRegistry.SavedStateProvider) entry.getValue()).saveState());
        }

        bundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", state);
    }

    public SavedStateRegistryController(SavedStateRegistryOwner owner) {
        this.owner = owner;
        this.registry = new SavedStateRegistry();
    }
}
