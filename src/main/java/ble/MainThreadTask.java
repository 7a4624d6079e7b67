package ble;

import app.swipe.FirmwareUpdateTask;
import app.swipe.SwipeController;
import bluetooth2.BlueManager;

/**
 * Runnable with three roles chosen by the constructor, posted to the main thread: report the
 * firmware update's progress, report its end, or end a BLE scan whose 30 seconds ran out.
 */
public class MainThreadTask implements Runnable {
    public final Object owner;

    public MainThreadTask(SwipeController controller) {
        this.owner = controller;
    }

    public MainThreadTask(FirmwareUpdateTask task) {
        this.owner = task;
    }

    public MainThreadTask(BleCentral central) {
        this.owner = central;
    }

    @Override
    public void run() {
        // The constructor fixed the owner's type, so only one branch matches; a BleCentral acts
        // only while it is still BlueManager's bleManager, so a timeout left over from an earlier
        // central does nothing.
        if (owner instanceof SwipeController) {
            SwipeController controller = (SwipeController) owner;
            // Reads updateProgress when the task runs, not when it was posted.
            controller.callback.onProgress(controller.updateProgress);
        } else if (owner instanceof FirmwareUpdateTask) {
            ((FirmwareUpdateTask) owner).controller.callback.onFirmwareUpdateSuccess();
        } else if (BlueManager.instance != null && BlueManager.instance.bleManager == owner) {
            // stopDiscovery does nothing when the scan was already stopped
            BlueManager.instance.stopDiscovery();
        }
    }
}
