/*
 * Connects to a Bluetooth device by address on a background thread, in one of two modes chosen by
 * the constructor. A task built from a SwipeController stops the manager's discovery, scales the
 * timeout by 1000 and starts a new thread running a task built from its BlueManager. That task
 * connects through the classic socket manager or the BLE central, depending on bleMode.
 */
package bluetooth2;

import android.util.Log;

import app.swipe.CardRecord;
import app.swipe.SwipeController;
import bluetooth.BlueSocket;
import bluetooth.ConnectThread;

public class ConnectTask implements Runnable {
    /**
     * Set to 0 by the BlueManager constructor and 1 by the SwipeController one; run casts owner
     * according to it.
     */
    public final int kind;
    public String address;
    /**
     * A SwipeController task multiplies this by 1000 before passing it on, e.g. 10 becomes 10000.
     * A BlueManager task hands it unchanged to socketManager.connect.
     */
    public long timeout;
    public Object owner;

    public ConnectTask(BlueManager manager, String address, long timeout) {
        kind = 0;
        this.owner = manager;
        this.address = address;
        this.timeout = timeout;
    }

    public ConnectTask(SwipeController controller, String address, long timeout) {
        kind = 1;
        this.owner = controller;
        this.address = address;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                try {
                    BlueManager manager = (BlueManager) this.owner;
                    // The classic path waits for connect and then checks blueSocket.connected. The
                    // BLE path only calls bleManager.connect, and this task reports no result for
                    // it.
                    if (!manager.bleMode) {
                        ConnectThread socketManager = manager.socketManager;
                        socketManager.connect(this.address, this.timeout);
                        if (manager.socketManager.blueSocket.connected) {
                            Log.d("BlueManager", "connect success:" + this.address);

                            BlueSocket blueSocket = manager.socketManager.blueSocket;
                            // Name and address come from blueSocket.remoteDevice; the record is
                            // then reported as connection state 1.
                            manager.connectedDevice = blueSocket.connected
                                    ? new CardRecord(blueSocket.remoteDevice.getName(),
                                    blueSocket.connected ? blueSocket.remoteDevice.getAddress() : null, null) : null;
                            manager.listener.onConnectionStateChanged(1, manager.connectedDevice);
                        } else {
                            Log.d("BlueManager", "connect failed:" + this.address);
                            // State 0 passes connectedDevice as it was before this attempt, which
                            // may be null or an earlier device.
                            manager.listener.onConnectionStateChanged(0, manager.connectedDevice);
                        }
                    } else {
                        Log.d("BlueManager", "BLE connect >>> ");
                        manager.bleManager.connect(this.address);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            default:
                SwipeController sc = (SwipeController) this.owner;
                long timeout = this.timeout * 1000;
                sc.blueManager.stopDiscovery();
                Log.d("BlueManager", "startConnect>>>addStr::" + this.address);
                // The connect runs on its own thread, so this run returns as soon as that thread
                // starts.
                new Thread(new ConnectTask(sc.blueManager, this.address, timeout)).start();
                return;
        }
    }
}
