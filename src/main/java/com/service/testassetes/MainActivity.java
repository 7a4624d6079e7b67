/*
 * Lists card readers found over Bluetooth, lets the user scan for them and pick one, and connects
 * through a static SwipeController. onResume creates the controller with the callback and starts
 * scanning once Bluetooth is on. The callback fills the device list, dismisses the full-screen
 * Loading dialog when a scan begins or stops, and turns connect, failure and disconnect events
 * into handler messages. The handler then updates the overlay, the device name and the toasts. A
 * visible mainLayout serves as a busy flag that blocks clicks and back while a connection is
 * pending, and onDestroy tears down the controller and the dialog.
 */
package com.service.testassetes;

import app.swipe.CardReaderListener;
import app.swipe.CardRecord;
import app.swipe.CardType;
import app.swipe.SwipeController;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;
import ui.DeviceListAdapter;
import ui.ProgressDialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Static, so the reader connection is shared across activity instances; onResume creates it
     * only when it is null, and onDestroy shuts it down and clears it.
     */
    public static SwipeController controller;

    public ListView deviceList;
    /**
     * Set while this screen has a scan running and cleared when the scan is stopped here or
     * onDeviceScanStopped arrives; it picks the button text and whether a click starts or stops
     * scanning.
     */
    public boolean scanning;
    public Button scanButton;
    public TextView nameView;
    /**
     * deviceAdapter is built over this same list, so it is changed in place and each change is
     * followed by notifyDataSetChanged.
     */
    public List<CardRecord> devices = new ArrayList<>();
    public DeviceListAdapter deviceAdapter;
    public BluetoothAdapter bluetoothAdapter=null;

    public RelativeLayout mainLayout;
    public ProgressBar progressBar;
    public TextView messageView;
    /**
     * Stops onResume from repeating the Bluetooth prompt; onStop sets it, and only the disconnect
     * message (1004) clears it.
     */
    public boolean promptShown;
    /**
     * Set when a list row is tapped; the connect handler shows its label and the back key returns
     * its code.
     */
    public CardRecord selectedDevice;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // For request 999, a result other than RESULT_OK returns early and skips the disconnect;
        // every other case, including other request codes, ends in a disconnect.
        if (requestCode == 999)
            if (resultCode != RESULT_OK) return;
            else  {
                String msg = intent.getStringExtra("message");
            }
        controller.disconnectDevice();
    }

    @Override
    public void onBackPressed() {
        controller.disconnectDevice();
        BackPressHandler.handle();
        controller.disconnectDevice();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicemanager);
        // Null on hardware without Bluetooth; onResume checks for that before it scans.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        scanButton = (Button) findViewById(R.id.buttonSearch);
        progressBar = (ProgressBar) findViewById(R.id.scan_progress);
        ColorStateList color = ColorStateList.valueOf(Color.parseColor("#0077AC"));
        progressBar.setIndeterminateTintList(color);
        mainLayout = (RelativeLayout) findViewById(R.id.main_pro_linear);
        messageView = (TextView) findViewById(R.id.message);
        deviceList = (ListView) findViewById(R.id.devicemanager_listv);
        progressBar.setVisibility(View.GONE);
        scanButton.setText(R.string.blue_scan);
        scanButton.setOnClickListener(this);
        messageView.setText(R.string.toast_pro_connecting);
        nameView = (TextView) findViewById(R.id.devicemanager_name);
        nameView.setOnClickListener(this);
        // The adapter reads the devices list directly, so the refresh callback only has to refill
        // it and notify.
        deviceAdapter = new DeviceListAdapter(devices, this);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(this);
        // The loading dialog is stored statically so the scan callbacks can dismiss it; it covers
        // the full window until onDeviceScanning or onDeviceScanStopped runs, or the screen is
        // destroyed.
        ProgressDialogs.dialog = new ProgressDialogs(this, R.style.ProgressD);
        ProgressDialogs.dialog.setCanceledOnTouchOutside(true);
        ProgressDialogs.dialog.setTitle("");
        ProgressDialogs.dialog.setContentView(R.layout.progressd);
        if ("Loading".length() == 0) ProgressDialogs.dialog.findViewById(R.id.message).setVisibility(View.GONE);
        else ((TextView) ProgressDialogs.dialog.findViewById(R.id.message)).setText("Loading");
        ProgressDialogs.dialog.setCancelable(true);
        ProgressDialogs.dialog.setCanceledOnTouchOutside(true);
        ProgressDialogs.dialog.show();
        // Setting MATCH_PARENT on the shown dialog's window makes the dialog cover the whole
        // screen.
        ProgressDialogs.dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DeviceManagerActivity", "onDestroy...");
        controller.onDestroy();
        controller = null;
        ProgressDialogs.dialog.dismiss();
        // After this the static dialog is null, which the scan callbacks check before they dismiss
        // it.
        ProgressDialogs.dialog = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A visible mainLayout means a connection is pending, so further taps are ignored.
        if (mainLayout.isShown()) return;
        showLoading(true);
        selectedDevice = this.devices.get(i);
        // The transaction screen opens right after the connect call, without waiting for
        // onDeviceConnected; the outcome arrives later through the handler.
        controller.connectDevice(selectedDevice.code);
        Intent intent = new Intent(this, Txn.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press is handled here; repeats and other keys go to the
        // default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) return super.onKeyDown(keyCode, event);
        // Returning true swallows the back key while the loading overlay is up, so the screen
        // can't be left during a connection.
        if (mainLayout.isShown()) return true;
        Intent intent = new Intent();
        // Returns the chosen device code, or an empty string if none was picked, with RESULT_OK.
        intent.putExtra("devmac", this.selectedDevice != null ? this.selectedDevice.code : "");
        setResult(RESULT_OK, intent);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("DeviceManagerActivity", "onStop...");
        // Marking the prompt as shown keeps onResume from opening the Bluetooth request again when
        // the screen returns.
        this.promptShown = true;
        if (controller.initialized) Log.d("DeviceManagerActivity", "connectedDevice");
        // A running scan is stopped and the button and spinner are reset, so the screen comes back
        // in an idle state.
        if (this.scanning) {
            this.scanning = false;
            this.scanButton.setText(R.string.blue_scan);
            if (this.progressBar.isShown()) progressBar.setVisibility(View.GONE);
            controller.stopScanDevice();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResume() {
        super.onResume();
        Log.d("DeviceManagerActivity", "onResume...");

        // It is created here because onDestroy nulls the shared controller.
        if (controller==null)
            controller = new SwipeController(getApplicationContext(), callback);
        // Without an adapter nothing can be scanned, so the screen only reports this and returns.
        if (this.bluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), "No bluetooth device found", Toast.LENGTH_SHORT).show();
            this.nameView.setText("No bluetooth device found");
            return;
        }
        if (!this.bluetoothAdapter.isEnabled()) {
            if (!this.promptShown) {
                this.promptShown = true;
                Toast.makeText(getApplicationContext(), "Please turn on bluetooth first", Toast.LENGTH_SHORT).show();
                // The discoverable request asks the user to turn Bluetooth on; the duration extra
                // of 300 is in seconds, and the prompt shows once per promptShown cycle.
                Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
                intent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 300);
                startActivity(intent);
            }
        } else {
            // With Bluetooth on, any pending overlay is hidden and the name is cleared before the
            // scan starts.
            showLoading(false);
            nameView.setText("  ");

            if (!this.scanning) {
                this.scanning = true;
                this.scanButton.setText(R.string.blue_stop_scan);

                if (!progressBar.isShown()) progressBar.setVisibility(View.VISIBLE);
                controller.startScanDevice(null);
            }
            controller.startScanDevice(null);
        }
    }

    /**
     * Shows or hides the mainLayout overlay, checking its current visibility first, so a call that
     * asks for the current state changes nothing.
     */
    public final void showLoading(boolean show) {
        if (show) {
            if (this.mainLayout.isShown()) return;
            this.mainLayout.setVisibility(View.VISIBLE);
            return;
        }
        if (!this.mainLayout.isShown()) return;
        this.mainLayout.setVisibility(View.GONE);
    }

    /**
     * Receives reader events from the controller. Connection outcomes are not handled here but
     * posted to handler as codes 1001 connected, 1002 failed and 1004 disconnected, and the
     * handler acts on them.
     */
    public CardReaderListener callback = new CardReaderListener() {

        @Override
        public void onError(String message) {
        }

        @Override
        public void onProgress(float progress) {
            Log.d("DeviceManagerActivity", "update fW....");
        }

        @Override
        public void onSuccess() {
            Log.d("DeviceManagerActivity", "genrate qr Success....");
        }

        @Override
        public void onDeviceConnectFailed() {
            Log.d("DeviceManagerActivity", "onDeviceConnectedFailed....");
            Handler handler=MainActivity.this.handler;
            if(handler!=null){
                handler.sendEmptyMessage(1002);
            }
        }

        @Override
        public void onReset() {

        }

        @Override
        public void onTimeout(int i) {
            Log.d("DeviceManagerActivity", "timeout....");
        }

        @Override
        public void onCancel() {
            Log.d("DeviceManagerActivity", "press cancel key....");
        }

        @Override
        public void onTagsRead(Map<String, String> tagList) {
            Log.d("DeviceManagerActivity", "onReturnCardInfo....");

        }

        @Override
        public void onReturnESignature(String s) {
            Log.d("DeviceManagerActivity", "getESIGNATUre....");
        }

        @Override
        public void onApduResponse(int i, Map<String, String> apduResponse, String esignature) {

        }

        @Override
        public void onConfigured(Map<String, String> config) {

        }

        @Override
        public void onResponse(Map<String, String> response) {

        }

        @Override
        public void onNeedInsertICCard() {
            Log.d("DeviceManagerActivity", "onNeedInsertICCard....");
        }

        @Override
        public void onSwiperCancelled() {
            Log.d("DeviceManagerActivity", "cancel Swiper....");
        }

        @Override
        public void onFirmwareUpdateSuccess() {
            Log.d("DeviceManagerActivity", "FW update Success....");
        }

        @Override
        public void onDeviceConnected() {
            Log.d("DeviceManagerActivity", "onDeviceConnected....");
            Handler handler=MainActivity.this.handler;
            if(handler!=null){
                handler.sendEmptyMessage(1001);
            }

        }

        @Override
        public void onStatus(String s) {

        }

        @Override
        public void onReturnDeviceInfo(Map<String, String> resultMap) {
            Log.d("DeviceManagerActivity", "onReturnDeviceInfo....");
        }

        @Override
        public void onState(int i) {

        }

        @Override
        public void onReturnMoney(String s) {
            Log.d("DeviceManagerActivity", "return Money....");

        }

        // Replaces the whole list with the new snapshot instead of merging, so a device that is
        // missing from the latest refresh drops off the screen.
        @Override
        public void onDeviceListRefresh(List<CardRecord> list) {
            Log.d("DeviceManagerActivity", "onDeviceListRefresh....");
            MainActivity.this.devices.clear();
            for (CardRecord record : list) {
                Log.e("DeviceManagerActivity", "address::"+record.code);
                MainActivity.this.devices.add(record);
            }
            deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public void onCardTypeSelected(CardType cardType, String s) {

        }

        // The scan has begun, so the Loading dialog from onCreate is dismissed; any exception from
        // dismissing, such as a lost window token, is printed and ignored instead of crashing.
        @Override
        public void onDeviceScanning() {
            Log.d("DeviceManagerActivity", "onDeviceScanning....");
            try {
                if (ProgressDialogs.dialog != null) ProgressDialogs.dialog.dismiss();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onWaitingForDevice() {
            Log.d("DeviceManagerActivity", "onWaitingForDevice....");
        }

        // Keeps the scanning flag and button in step when the controller ends a scan on its own,
        // and clears the dialog and spinner the same way as onDeviceScanning.
        @Override
        public void onDeviceScanStopped() {
            Log.d("DeviceManagerActivity", "onDeviceScanStopped....");
            scanning = false;
            scanButton.setText(R.string.blue_scan);
            try {
                if (ProgressDialogs.dialog != null) ProgressDialogs.dialog.dismiss();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (progressBar.isShown()) progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onDeviceDisconnected() {
            Log.d("DeviceManagerActivity", "onDeviceDisconnected....");
            Handler handler=MainActivity.this.handler;
            if(handler!=null){
                handler.sendEmptyMessage(1004);
            }
        }

    };

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Connected: the overlay is hidden, scanning stops, and the chosen device's label
                // is shown.
                case 1001:
                    showLoading(false);
                    controller.stopScanDevice();
                    nameView.setText(selectedDevice.label);

                    if(selectedDevice != null){
                        selectedDevice.getLabel();
                    }
                    Toast.makeText(MainActivity.this, R.string.toast_connect_success,
                            Toast.LENGTH_LONG).show();
                    break;
                // Connect failed: the overlay is hidden so the list can be used again.
                case 1002:
                    showLoading(false);
                    Toast.makeText(MainActivity.this, R.string.toast_connect_fail,
                            Toast.LENGTH_LONG).show();
                    break;
                case 1003:
                    Toast.makeText(MainActivity.this, R.string.toast_no_connected,
                            Toast.LENGTH_LONG).show();
                    break;
                // Disconnected: clearing promptShown lets onResume prompt for Bluetooth again.
                case 1004:
                    promptShown = false;
                    nameView.setText("  ");

                    Toast.makeText(MainActivity.this, R.string.toast_device_disconnect,Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Clicks are ignored while a connection is pending; nameView shares this listener, but
        // only the scan button acts.
        if (mainLayout.isShown()) return;
        if (view.getId() != R.id.buttonSearch) return;
        // Starting a scan clears the old results first; stopping resets the button and spinner and
        // tells the controller.
        if (!this.scanning) {
            this.devices.clear();
            deviceAdapter.notifyDataSetChanged();
            this.scanning = true;
            this.scanButton.setText(R.string.blue_stop_scan);
            if (!this.progressBar.isShown()) this.progressBar.setVisibility(View.VISIBLE);
            controller.startScanDevice(null);
        }
        else {
            this.scanning = false;
            this.scanButton.setText(R.string.blue_scan);
            if (this.progressBar.isShown()) this.progressBar.setVisibility(View.GONE);
            controller.stopScanDevice();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("DeviceManagerActivity", "onPause...");
    }
}
