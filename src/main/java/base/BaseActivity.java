package base;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistryController;
import androidx.savedstate.SavedStateRegistryOwner;

import com.service.testassetes.BackPressHandler;

/**
 * Superclass of the app's screens: restores and saves their state through a
 * SavedStateRegistryController, and keeps the list of open screens that BackPressHandler closes.
 */
public class BaseActivity extends Activity implements SavedStateRegistryOwner {
    public final LifecycleRegistry lifecycle = new LifecycleRegistry();
    /**
     * Built with this during field setup; the constructor only stores the owner, so no lifecycle
     * call happens yet.
     */
    public final SavedStateRegistryController savedState = new SavedStateRegistryController(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run while the lifecycle is still INITIALIZED; savedInstanceState is null on a first
        // launch.
        savedState.performRestore(savedInstanceState);
        BackPressHandler.screens.add(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedState.performSave(outState);
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy, so BackPressHandler no longer finishes this screen.
        BackPressHandler.screens.remove(this);
        super.onDestroy();
    }
}
