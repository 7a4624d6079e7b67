package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.swipe.CardRecord;
import app.util.CharUtils;
import bluetooth2.BlueManager;
import callback.BluetoothCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * BLE scanning and connecting. Found readers go into the same list, with the same name filter,
 * as on the classic scan; the link to the chosen one is a BleConnection.
 */
public class BleCentral {
    public final Context context;
    public BluetoothCallback listener;
    public final List<BluetoothDevice> foundDevices = new ArrayList<>();
    public BluetoothDevice currentDevice;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read when BleCentral is built; without a default adapter, construction throws
     * NullPointerException.
     */
    public final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    public BleConnection connection;

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // BluetoothDevice equality is by address, so a reader reported repeatedly during a
            // scan is listed once.
            if (foundDevices.contains(device)) {
                return;
            }
            String name = device.getName();
            BlueManager manager = BlueManager.instance;
            // Nothing is listed before BlueManager.instance exists; an unnamed device never passes
            // containsAny, while a null name list lets every named one through.
            if (manager != null && CharUtils.containsAny(name, manager.deviceNames)) {
                Log.d("BleDevice", "found " + name + " " + device.getAddress());
                foundDevices.add(device);
                manager.devices.add(new CardRecord(name, device.getAddress(), ""));
                // Event 1 makes the callback copy manager.devices for the controller.
                listener.onDiscoveryEvent(1);
            }
        }
    };

    public BleCentral(Context context, BluetoothCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Opens a GATT link; the outcome reaches listener.onConnectionStateChanged. */
    public void connect(String address) {
        currentDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        connection = new BleConnection(this);
        // autoConnect is false, so this is one direct attempt; onServicesDiscovered stores the
        // link again, so an early callback does not rely on this assignment.
        connection.bluetoothGatt = currentDevice.connectGatt(context, false, connection);
    }
}
