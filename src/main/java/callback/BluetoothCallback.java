package callback;

import app.swipe.CardRecord;
import app.swipe.SwipeController;

import java.util.ArrayList;

/**
 * Bridge from the Bluetooth layer to the controller: scan and connection events become the
 * controller's handler messages, which SwipeMessageHandler turns into CardReaderListener calls.
 */
public class BluetoothCallback {
    public final SwipeController controller;

    public BluetoothCallback(SwipeController controller) {
        this.controller = controller;
    }

    /** 1: a reader was added to the found ones; 0: the scan is over. */
    public void onDiscoveryEvent(int event) {
        if (event == 1) {
            // A copy, so later scan results do not change the list the controller already holds.
            controller.devices = new ArrayList<>(controller.blueManager.devices);
            controller.handler.sendEmptyMessage(1063);
        } else {
            // Every event other than 1 counts as the end of the scan.
            controller.handler.sendEmptyMessage(1064);
        }
    }

    /** 1: connected; 0: the connect failed; 2: disconnected. */
    public void onConnectionStateChanged(int state, CardRecord record) {
        // Every state other than 0 and 1 is handled as a disconnect.
        if (state == 1) {
            // Set before the message is sent, so the handler already sees it.
            controller.initialized = true;
            controller.currentDevice = record;
            controller.handler.sendEmptyMessage(1001);
        } else if (state == 0) {
            controller.handler.sendEmptyMessage(1002);
        } else {
            controller.initialized = false;
            controller.handler.sendEmptyMessage(1004);
        }
    }
}
