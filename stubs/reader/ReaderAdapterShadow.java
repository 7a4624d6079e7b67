package reader;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the phone's classic discovery: readers in range are found when it starts, and it
 * reports its end when it is cancelled.
 */
@Implements(BluetoothAdapter.class)
public class ReaderAdapterShadow extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        for (CardReader reader : CardReader.inRange) {
            reader.found();
        }
        // This discovery never finishes by itself, unlike a phone's.
        return started;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        boolean discovering = isDiscovering();
        boolean cancelled = super.cancelDiscovery();
        if (discovering) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return cancelled;
    }
}
