package com.service.testassetes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import app.swipe.CardReaderListener;
import app.swipe.SwipeController;
import bluetooth2.BlueManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import reader.CardReader;

/** Test helpers: the app's static state reset, waiting on the reader's threads, listener calls recorded. */
public final class Support implements InvocationHandler {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final Map<String, Object[]> args = new ConcurrentHashMap<>();
    private final Object target;

    private Support(Object target) {
        this.target = target;
    }

    /**
     * Static fields outlive a test; clearing them keeps an earlier test's manager, controller,
     * screen stack and readers in range out of the next one.
     */
    public static void reset() {
        BlueManager.instance = null;
        MainActivity.controller = null;
        BackPressHandler.screens.clear();
        CardReader.inRange.clear();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The real 10 ms sleep lets the reader's own threads run; idle() only runs main-looper
        // tasks already due and does not move the clock.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * A phone with Bluetooth on (classic too, or BLE only), the reader in range and MainActivity
     * up, scanning.
     */
    public static ActivityController<MainActivity> readerScreen(CardReader reader, boolean classic) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, classic);
        reader.placeInRange();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Taps the first reader listed and waits for its device info; records the listener calls from the tap on. */
    public static Support connect(MainActivity main) throws InterruptedException {
        ListView list = main.findViewById(R.id.devicemanager_listv);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Recording starts before the tap so the device info it triggers is caught.
        Support calls = record(MainActivity.controller);
        shadowOf(list).performItemClick(0);
        waitFor(() -> calls.calls.contains("onReturnDeviceInfo"));
        return calls;
    }

    /** Records the controller's listener calls, still handing each on to the listener. */
    public static Support record(SwipeController controller) {
        Support support = new Support(controller.callback);
        controller.callback = (CardReaderListener) Proxy.newProxyInstance(CardReaderListener.class.getClassLoader(),
                new Class<?>[] {CardReaderListener.class}, support);
        return support;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
        // equals, hashCode and toString are answered by this handler, not the listener, and are
        // not recorded.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, arguments);
        }
        calls.add(method.getName());
        // Only the latest arguments of each method are kept; a call without arguments stores an
        // empty array.
        args.put(method.getName(), arguments == null ? new Object[0] : arguments);
        return target == null ? null : method.invoke(target, arguments);
    }
}
