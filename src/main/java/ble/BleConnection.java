package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import app.swipe.CardRecord;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * One GATT link to a reader. No service UUID is known, so the reader's characteristics are picked
 * by their properties: the first one that takes writes carries the requests, the first one that
 * notifies carries the answers.
 */
public class BleConnection extends BluetoothGattCallback {
    public static final String TAG = "BleConnection";
    /** What one write takes on a link with the default ATT MTU of 23. */
    private static final int CHUNK = 20;
    /**
     * Client Characteristic Configuration descriptor; the reader sends notifications only after it
     * is written.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BleCentral central;
    public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic writer;
    /**
     * Collects notified pieces until frameLength finds a whole frame; guarded by its own monitor.
     */
    private final ByteArrayOutputStream answer = new ByteArrayOutputStream();
    /**
     * Released once per write callback; sendAndReceive waits for it before sending the next piece.
     */
    private final Semaphore written = new Semaphore(0);

    public BleConnection(BleCentral central) {
        this.central = central;
    }

    private CardRecord record(BluetoothGatt gatt) {
        return new CardRecord(gatt.getDevice().getName(), gatt.getDevice().getAddress(), null);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, "onConnectionStateChange " + status + " " + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // a link that was ready reports a disconnect, any other a failed connect
            int state = writer != null ? 2 : 0;
            // Cleared before reporting, so sendAndReceive returns null from here on.
            writer = null;
            gatt.close();
            central.listener.onConnectionStateChanged(state, record(gatt));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattCharacteristic write = null;
        BluetoothGattCharacteristic notify = null;
        // The first match in service order wins for each role; one characteristic may fill both.
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if (write == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    write = characteristic;
                }
                if (notify == null && (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    notify = characteristic;
                }
            }
        }
        // Without either role the link is dropped; the disconnect callback then reports a failed
        // connect, because writer is still null.
        if (write == null || notify == null || !gatt.setCharacteristicNotification(notify, true)) {
            Log.w(TAG, "no reader characteristics");
            gatt.disconnect();
            return;
        }
        // setCharacteristicNotification only enables local delivery; this descriptor write asks
        // the reader to send. It is not awaited.
        BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }
        bluetoothGatt = gatt;
        // writer is set last, so sendAndReceive refuses to send until discovery has finished.
        writer = write;
        central.listener.onConnectionStateChanged(1, record(gatt));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Released whatever the status, so a failed write still lets the next piece go.
        written.release();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        synchronized (answer) {
            answer.write(characteristic.getValue(), 0, characteristic.getValue().length);
            // Wakes sendAndReceive to check whether the frame is now whole.
            answer.notifyAll();
        }
    }

    /** The length of the whole answer frame ("AF", 2 length bytes, data, 0x03, LRC), or -1 while it is not all here. */
    private static int frameLength(byte[] bytes) {
        // Fewer than 4 bytes cannot hold the length yet.
        if (bytes.length < 4) {
            return -1;
        }
        // The length bytes count everything between them and 0x03; e.g. 0x00 0x2C gives 44 + 6 =
        // 50 bytes.
        int length = (((bytes[2] & 255) << 8) | (bytes[3] & 255)) + 6;
        return bytes.length >= length ? length : -1;
    }

    /**
     * Writes the frame in the pieces the link takes and returns the reader's whole answer frame,
     * {0x30, 0x37} ("07") when it did not come in time, null when not connected.
     */
    public byte[] sendAndReceive(byte[] frame, int seconds) {
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = writer;
        if (gatt == null || characteristic == null) {
            return null;
        }
        // One deadline covers all writes and the answer, so seconds bounds the whole exchange.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        synchronized (answer) {
            // Drops notifications left over from an earlier exchange before sending.
            answer.reset();
        }
        // Discards permits from earlier writes so each acquire matches a piece of this frame.
        written.drainPermits();
        try {
            // A 45-byte frame goes as 20, 20 and 5 bytes; each piece waits for the previous
            // write's callback.
            for (int start = 0; start < frame.length; start += CHUNK) {
                characteristic.setValue(Arrays.copyOfRange(frame, start, Math.min(frame.length, start + CHUNK)));
                // The stack allows one outstanding write at a time; waiting on written below keeps
                // to that.
                if (!gatt.writeCharacteristic(characteristic)) {
                    Log.w(TAG, "write refused");
                    return null;
                }
                // Math.max keeps the wait at zero once the deadline has passed, so only a permit
                // already released counts.
                if (!written.tryAcquire(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) {
                    // Same value as a missing answer, so callers cannot tell a stalled write from
                    // a silent reader.
                    return new byte[] {0x30, 0x37};
                }
            }
            synchronized (answer) {
                int length;
                while ((length = frameLength(answer.toByteArray())) < 0) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return new byte[] {0x30, 0x37};
                    }
                    // wait can return early or spuriously; the loop rechecks both the frame and
                    // the time left.
                    answer.wait(left);
                }
                // Bytes past the frame's end are dropped.
                return Arrays.copyOf(answer.toByteArray(), length);
            }
        } catch (InterruptedException e) {
            // Treated like a missing link: the caller gets null.
            return null;
        }
    }
}
