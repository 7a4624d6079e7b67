package com.service.testassetes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Home asks for both location permissions in one request with code 111.
     */
    private static final String[] BOTH = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The bundle key under which androidx keeps saved-state registry data. The restore test nests
     * its state under it.
     */
    private static final String KEY = "androidx.lifecycle.BundlableSavedStateRegistry.key";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws ReflectiveOperationException {
        Support.reset();
        // the app-wide SnackbarManager would keep this test's Snackbar as the current one
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        // Clears the static field so no Snackbar carries into the next test.
        manager.set(null, null);
    }

    @Test
    public void withBothPermissionsHomeOpensTheReaderScreen() {
        // With both permissions granted, setup goes straight to MainActivity.
        shadowOf(app).grantPermissions(BOTH);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertTrue(opensMain(home));
    }

    @Test
    public void aRefusedPermissionIsAskedForAgainThroughTheSnackbar() {
        // Only fine location is granted, so the first request asks for both again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        PermissionsRequest first = shadowOf(home).getLastRequestedPermission();
        assertEquals(111, first.requestCode);
        assertEquals(BOTH.length, first.requestedPermissions.length);

        home.onRequestPermissionsResult(111, BOTH, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Lets the Snackbar appear before it is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(opensMain(home));
        clickEnable(home);
        PermissionsRequest again = shadowOf(home).getLastRequestedPermission();
        // This must be a new request object, not the first one read again.
        assertNotSame(first, again);
        assertEquals(111, again.requestCode);

        home.onRequestPermissionsResult(111, BOTH, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(opensMain(home));
    }

    private static boolean opensMain(Home home) {
        // Drains every started activity and stops at the first MainActivity.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aDueRationaleShowsTheSnackbarAtOnce() {
        // A due rationale shows the Snackbar first, so nothing is requested until ENABLE is
        // clicked.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertNull(shadowOf(home).getLastRequestedPermission());
        clickEnable(home);
        assertEquals(111, shadowOf(home).getLastRequestedPermission().requestCode);
    }

    private static void clickEnable(Home home) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = home.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Please Grant Permissions to Access Device", text.getText().toString());
        TextView action = home.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("ENABLE", action.getText().toString());
        action.performClick();
    }

    @Test
    public void theKeyExtraClosesTheTask() {
        shadowOf(app).grantPermissions(BOTH);
        // The KEY extra finishes Home without opening MainActivity, even with both permissions
        // granted.
        Home home = Robolectric.buildActivity(Home.class, new Intent().putExtra("KEY", "x")).setup().get();
        assertFalse(opensMain(home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void backOnEitherScreenClosesTheApp() {
        shadowOf(app).grantPermissions(BOTH);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back on Home also finishes MainActivity. Back on MainActivity finishes Home and Txn as
        // well.
        home.onBackPressed();
        assertTrue(home.isFinishing() && main.isFinishing());

        Home home2 = Robolectric.buildActivity(Home.class).setup().get();
        Txn txn = Robolectric.buildActivity(Txn.class).setup().get();
        MainActivity main2 = Robolectric.buildActivity(MainActivity.class).setup().get();
        main2.onBackPressed();
        assertTrue(home2.isFinishing() && txn.isFinishing() && main2.isFinishing());
    }

    @Test
    public void aRecreatedScreenGetsItsStateBack() {
        Bundle restored = new Bundle();
        restored.putString("reader", "MPOS-A1");
        Bundle saved = new Bundle();
        saved.putBundle(KEY, restored);
        // The saved state is given to setup so the registry restores it on create.
        ActivityController<Txn> controller = Robolectric.buildActivity(Txn.class).setup(saved);
        Bundle provided = new Bundle();
        provided.putInt("amount", 12);
        // A provider registered after setup must be saved on recreate and come back under its
        // name.
        controller.get().savedState.registry.components.put("provider", () -> provided);

        controller.recreate();
        Bundle state = controller.get().savedState.registry.restoredState;
        assertEquals("MPOS-A1", state.getString("reader"));
        assertEquals(12, state.getBundle("provider").getInt("amount"));
    }
}
