/*
 * Builds a multi-line text report of the current reader's address, name and firmware version, plus
 * a fixed SDK version string, reading most fields from the controller it holds.
 */
package app.swipe;

import java.io.Serializable;

import app.util.CharUtils;

public class DeviceInfoLog implements Serializable {
    public String firmwareVersion;
    
    public final SwipeController controller;

    public DeviceInfoLog(SwipeController controller) {
        this.controller = controller;
    }

    @Override
    public String toString() {
        // A null or empty firmware version is filled from the controller's copy before printing.
        if ("".equals(this.firmwareVersion) || this.firmwareVersion == null)
            this.firmwareVersion = this.controller.firmwareVersion;
        StringBuilder stringBuilder = CharUtils.newStringBuilder("\n\t\t\n -----------------------------------------------------\n \t\t\t\tDeviceInformationLog\t\t\t\t\n DeviceAddress:\t");
        // The controller's current device must be set, or this throws.
        stringBuilder.append(this.controller.currentDevice.code);
        stringBuilder.append("\n DeviceName:\t").append(this.controller.currentDevice.label);
        stringBuilder.append("\n FirmwareVersion:\t").append(this.firmwareVersion);
        stringBuilder.append("\n SDKVersion:\t").append("202111151603");
        stringBuilder.append("\n -----------------------------------------------------");
        return stringBuilder.toString();
    }
}
