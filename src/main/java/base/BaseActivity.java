package base;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistryOwner;
import androidx.savedstate.b_2;

import com.service.testassetes.BackPressHandler;

/**
 * Superclass of the app's screens: restores and saves their state through b_2, and keeps the
 * list of open screens that BackPressHandler closes.
 */
public class BaseActivity extends Activity implements SavedStateRegistryOwner {
    public final LifecycleRegistry lifecycle = new LifecycleRegistry();
    public final b_2 savedState = new b_2(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState.a(savedInstanceState);
        BackPressHandler.screens.add(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedState.b(outState);
    }

    @Override
    public void onDestroy() {
        BackPressHandler.screens.remove(this);
        super.onDestroy();
    }
}
