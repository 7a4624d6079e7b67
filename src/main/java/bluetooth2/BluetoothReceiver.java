/*
 * Turns Android Bluetooth broadcasts into updates on the BlueManager passed to the constructor.
 * Found devices whose names match manager.deviceNames are added to manager.devices and reported as
 * listener event 1. A disconnect of the recorded connectedDevice is reported as connection state
 * 2, and the end of discovery as event 0. Bond, scan mode, adapter state and pairing broadcasts
 * are only logged.
 */
package bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.swipe.CardRecord;
import app.util.CharUtils;

public class BluetoothReceiver extends BroadcastReceiver {
   /**
    * Holds the device from the latest FOUND, ACL_DISCONNECTED or BOND_STATE_CHANGED broadcast;
    * each of those overwrites it.
    */
   public BluetoothDevice device;
   public BlueManager manager;
   public BluetoothReceiver(BlueManager manager) {
       this.manager = manager;
   }
   @Override
   public void onReceive(Context context, Intent intent) {
       String action = intent.getAction();
       Log.e("actionOnReceive", action);
       // Every action except ACTION_DISCOVERY_FINISHED is routed through the chain below.
       // Discovery finishing drops to the final else.
       if (!action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
               device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               // An address already in manager.devices ends handling early, so a device reported
               // twice during one discovery is added only once.
               if (CharUtils.containsCode(device.getAddress(), this.manager.devices)) {
                   return;
               }
               Log.d("BlueManager", CharUtils.newStringBuilder("Found Device>>>Name::").append(device.getName())
                       .append(">>>Address::getAddress::").append(device.getAddress()).toString());
               Log.d("BlueManager", "fFilterMatch::true");
               if (!CharUtils.containsCode(device.getAddress(), this.manager.devices)) {
                   Log.d("BlueManager", "onDeviceDiscovered...");
                   String name = device.getName();
                   if (name == null) {
                       Log.e("BlueManager", CharUtils.newStringBuilder("设备名称为空...地址::")
                               .append(device.getAddress()).toString());
                       // A device with no name gets a name made from its address with the colons
                       // removed, e.g. "00:11:22:33:44:55" becomes "001122334455". That name is
                       // what gets matched against deviceNames below.
                       name = device.getAddress().replace(":", "");
                       Log.d("BlueManager", "获得设备名称::" + name);
                   }
                   // The record keeps the chosen name and the address, with an empty third field.
                   CardRecord card = new CardRecord(name, device.getAddress(), "");
                   // Only devices whose name matches one of manager.deviceNames are kept; listener
                   // event 1 means a device was added.
                   if (CharUtils.containsAny(name, this.manager.deviceNames)) {
                       this.manager.devices.add(card);
                       this.manager.listener.onDiscoveryEvent(1);
                   }


               }
           } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
               Log.d("BlueManager", "蓝牙连接断开");
               device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

               // State 2 reports a disconnect only when the device is the one recorded as
               // connected; otherwise the broadcast is only logged.
               if (this.manager.connectedDevice != null && device.getAddress().equals(this.manager.connectedDevice.code)) {
                   this.manager.listener.onConnectionStateChanged(2, this.manager.connectedDevice);
                   return;
               }

               return;
           } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
               Log.d("BlueManager", "ACTION_BOND_STATE_CHANGED。。。");
               device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               // Each bond state is only logged.
               switch (device.getBondState()) {
                   case BluetoothDevice.BOND_NONE:
                       Log.i("BlueToothTestActivity", "取消配对");
                       return;
                   case BluetoothDevice.BOND_BONDING:
                       Log.i("BlueToothTestActivity", "正在配对......");
                       return;
                   case BluetoothDevice.BOND_BONDED:
                       Log.i("BlueToothTestActivity", "完成配对");
                       Log.i("BlueToothTestActivity", "完成配对---连接设备----");
                       return;
                   default:
                       return;
               }
           } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
               Log.d("BlueManager", "ACTION_SCAN_MODE_CHANGED");
           } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
               Log.d("BlueManager", "ACTION_STATE_CHANGED>>>bleState::" + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0));

         } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
               Log.d("BlueManager", "PAIRING_REQUEST...");
               // Integer.MIN_VALUE is the fallback when the extra is absent, so the log shows a
               // missing variant or key. The request is only logged and not answered here.
               int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
               Log.e("BlueManager", "type:" + type);
               int pairingKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, Integer.MIN_VALUE);
               Log.e("BlueManager", "pairingKey:" + pairingKey);
               }
           
       } else {
           // Event 0 is the same signal that BlueManager.stopDiscovery sends, so the listener gets
           // it both when discovery ends by itself and when it is stopped.
           this.manager.listener.onDiscoveryEvent(0);
       }
   }
}
