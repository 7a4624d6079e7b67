package app.swipe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import ble.BleCentral;
import ble.BleConnection;
import ble.MainThreadTask;
import bluetooth.ConnectThread;
import bluetooth2.BlueManager;
import bluetooth2.ConnectTask;
import callback.BluetoothCallback;
import app.util.CharUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwipeController {
    public CardReaderListener callback = null;

    public BlueManager blueManager = null;

    public BluetoothAdapter bluetoothAdapter = null;

    public List<CardRecord> devices = new ArrayList();

    public Map<String, String> resultMap = null;

    public Map<String, String> infoMap = null;

    public String money = "";

    public String cardNumber = "";

    public boolean busy = false;

    public boolean initialized = false;

    public BluetoothCallback scanCallback = new BluetoothCallback(this);

    public String firmwareVersion;

    public CardRecord currentDevice;

    public Handler handler = new SwipeMessageHandler(this);

    public float updateProgress;

    public DeviceInfoLog deviceInfoLog;

    public CardType cardType;

    public static long updateResponseTime;

    public SwipeController(Context context, CardReaderListener listener) {
        this.callback = listener;
        BluetoothCallback bluetoothCallback = this.scanCallback;
        BlueManager.contextRef = new WeakReference<Context>(context);
        if (BlueManager.instance == null) {
            Log.d("BlueManager", "blueManager is null and new instance");
            BlueManager.instance = new BlueManager();
            boolean hasClassicBluetooth = context.getPackageManager().hasSystemFeature("android.hardware.bluetooth");
            BlueManager.instance.bleMode = !hasClassicBluetooth;
            StringBuilder stringBuilder = CharUtils.newStringBuilder("Bluetooth mode:");
            stringBuilder.append(hasClassicBluetooth ? "FEATURE_BLUETOOTH" : "FEATURE_BLUETOOTH_LE");
            Log.d("BlueManager", stringBuilder.toString());
            if (BlueManager.instance.bleMode) {
                BlueManager.instance.bleManager = new BleCentral(context, bluetoothCallback);
            } else {
                BlueManager.instance.socketManager = new ConnectThread();
                if (BlueManager.instance.registered)
                    BlueManager.instance.unregisterReceiver();
                Log.d("BlueManager", "regisitBluetoothReceiver...");
                BlueManager.instance.registered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.bluetooth.device.action.FOUND");
                filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
                filter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
                filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
                filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                filter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
                filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
                filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
                BlueManager.contextRef.get().registerReceiver(BlueManager.instance.receiver, filter);
            }
        }
        BlueManager.instance.listener = bluetoothCallback;
        this.blueManager = BlueManager.instance;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static void notifyFirmwareProgress(SwipeController controller, float progress) {
        Log.d("CAFSwipeController", "enter dealUpdateFirmwareProgress ......");
        if (progress != controller.updateProgress) {
            controller.updateProgress = progress;
            controller.handler.post(new MainThreadTask(controller));
        }
    }

    public void connectDevice(String address) {
        Log.d("CAFSwipeController", "enter connectDevice ......" + address);
        // the controller's timeout is in seconds
        new ConnectTask(this, address, 10).run();
    }

    public void onDestroy() {
        Log.d("CAFSwipeController", "enter onDestroy ......");
        stopScanDevice();
        this.blueManager.unregisterReceiver();
        BlueManager.instance = null;
    }

    public void disconnectDevice() {
        Log.d("CAFSwipeController", "enter disconnectDevice ......");
        StringBuilder stringBuilder = CharUtils.newStringBuilder("enter disconnectDevice mBlueManager is ");
        stringBuilder.append(this.blueManager);
        Log.d("CAFSwipeController", stringBuilder.toString());
        this.deviceInfoLog = null;
        BlueManager blueManager = this.blueManager;
        if (blueManager != null) {
            Log.d("CAFSwipeController", "mBlueManager != null");
            blueManager.cancelTrans();
            if (!this.blueManager.bleMode) {
                this.blueManager.socketManager.blueSocket.closeConn();
            } else {
                BleCentral bleCentral = this.blueManager.bleManager;
                Log.d("BleDevice", "disConnect");
                BleConnection bleConnection = bleCentral.connection;
                if (bleConnection != null) {
                    String tag = BleConnection.TAG;
                    Log.i(tag, "disconnect");
                    if (bleConnection.bluetoothAdapter != null) {
                        BluetoothGatt gatt = bleConnection.bluetoothGatt;
                        if (gatt != null) {
                            gatt.disconnect();
                            return;
                        }
                    }
                    Log.w(tag, "BluetoothAdapter not initialized");
                }
            }
        }
    }

    public void getDeviceInfo() {
        Log.d("CAFSwipeController", "enter getDeviceInfo ...202111151603");
        if (this.deviceInfoLog == null)
            this.deviceInfoLog = new DeviceInfoLog(this);
        if (!this.initialized) {
            this.callback.onWaitingForDevice();
            return;
        }
        if (this.busy) {
            this.callback.onState(1008);
            return;
        }
        this.busy = true;
        BlueManager blueManager = this.blueManager;
        String public_result = "0000";
        Map<String, String> result = CharUtils.logAndCreateMap("BlueManager", "getDeviceInfo...");
        blueManager.nextSeq();
        blueManager.lastCmd = CharUtils.buildPackageOrder('A', 'F', '/', '\u00f1', '\u0001', blueManager.seq, null, '\u0003');
        StringBuilder sb = CharUtils.newStringBuilder("sendMsg::");
        CharUtils.appendHexLog(blueManager.lastCmd, sb, "BlueManager");
        byte[] response = blueManager.sendBytes(blueManager.lastCmd, 0);
        sb = CharUtils.newStringBuilder("receiveRes::");
        CharUtils.appendHexLog(response, sb, "BlueManager");
        if (response != null) {
            if (response.length == 2 && response[0] == 48 && response[1] == 55) {
                result.put(public_result, "0002");
            } else if (response.length > 5) {
                byte status = response[4];
                byte errorCode = response[5];
                if (status == 48 && errorCode == 48) {
                    result.put(public_result, "0000");
                    byte[] tlvBytes = new byte[response.length - 6];
                    System.arraycopy(response, 6, tlvBytes, 0, tlvBytes.length);
                    Map<String, String> tlvMap = CharUtils.entriesToMap(CharUtils.parseTlvs(tlvBytes), 2);
                    if (tlvMap != null && tlvMap.containsKey("01") && tlvMap.containsKey("06") && tlvMap.containsKey("0C")) {
                        String v = tlvMap.get("01").replace("FF", "");
                        tlvMap.put("01", new String(CharUtils.trimBytes(CharUtils.hexToBytes(v))));
                        String s1 = tlvMap.get("06").replace("FF", "");
                        tlvMap.put("06", new String(CharUtils.trimBytes(CharUtils.hexToBytes(s1))));
                        result.putAll(tlvMap);
                    } else {
                        result = null;
                    }
                } else if (status == 48 && errorCode == 55) {
                    result.put(public_result, "0002");
                } else {
                    result.put(public_result, "0001");
                }
            } else {
                result.put(public_result, "0001");
            }
        } else {
            result.put(public_result, "0001");
        }
        this.busy = false;
        if (result == null) {
            Log.d("CAFSwipeController", "getDeviceInfo...resMap is null");
            this.callback.onState(3003);
        } else {
            String res = result.get("0000");
            if ("0001".equals(res)) {
                this.callback.onState(1001);
            } else if ("0002".equals(res)) {
                this.callback.onTimeout(9001);
            } else {
                Map<String, String> deviceInfo = new HashMap();
                deviceInfo.put("TERMINALSN", result.get("01"));
                deviceInfo.put("INIT", result.get("02"));
                deviceInfo.put("KSN", result.get("06"));
                deviceInfo.put("MPOS", result.get("08"));
                try {
                    deviceInfo.put("T_KSN", result.get("11"));
                    deviceInfo.put("T_IPEK", result.get("12"));
                    deviceInfo.put("T_FUTER_KEY", result.get("13"));
                    deviceInfo.put("T_DES_KEY", result.get("14"));
                    deviceInfo.put("T_PIN_KEY", result.get("15"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String tmpFirmwareVer = result.get("0C");
                char[] hexChars = tmpFirmwareVer.toCharArray();
                int firmwareVerLen = tmpFirmwareVer.length() / 2;
                byte[] firmwareVerBytes = new byte[firmwareVerLen];
                for (int i = 0; i < firmwareVerLen; i++) {
                    int n = i * 2;
                    int z = "0123456789ABCDEF".indexOf(hexChars[n]);
                    n = "0123456789ABCDEF".indexOf(hexChars[n + 1]);
                    firmwareVerBytes[i] = (byte)((z << 4) + n);
                }
                this.firmwareVersion = new String(firmwareVerBytes);
                if (this.firmwareVersion.length() != 0) {
                    this.deviceInfoLog.firmwareVersion = this.firmwareVersion;
                    this.firmwareVersion.substring(0, 4).equals("4146");
                }
                if (this.busy) {
                    Log.d("CAFSwipeController", "The device is communicating...");
                } else if (this.deviceInfoLog != null) {
                    Log.d("CAFSwipeController", this.deviceInfoLog.toString());
                }
                this.callback.onReturnDeviceInfo(deviceInfo);
            }
        }
    }

    public void startScanDevice(String[] deviceNames) {
        Log.d("CAFSwipeController", "enter startScanDevice ......");
        BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
        if (bluetoothAdapter == null)
            return;
        if (!bluetoothAdapter.isEnabled()) {
            Log.d("CAFSwipeController", "please Open blueTooth...");
            this.callback.onState(1003);
            return;
        }
        this.callback.onDeviceScanning();
        BlueManager blueManager1 = this.blueManager;
        blueManager1.deviceNames = null;
        if (BlueManager.instance.bleMode) {
            BleCentral bleCentral = BlueManager.instance.bleManager;
            if (bleCentral != null)
                bleCentral.currentDevice = null;
        }
        List<CardRecord> list = blueManager1.devices;
        if (list != null)
            list.clear();
        blueManager1.discovering = true;
        if (blueManager1.bleMode) {
            Log.d("BlueManager", "正在搜索>>>蓝牙版本:4.0");
            BleCentral central = blueManager1.bleManager;
            BluetoothCallback listener = blueManager1.listener;
            Log.e("BleDevice", "***** startScan *****");
            central.listener = listener;
            central.foundDevices.clear();
            // the scan is ended after 30 seconds
            central.handler.postDelayed(new MainThreadTask(central), 30000L);
            central.scanner.startScan(central.scanCallback);
            return;
        }
        Log.d("BlueManager", "正在搜索>>>蓝牙版本:3.0");
        BluetoothAdapter adapter = blueManager1.adapter;
        adapter.startDiscovery();
        adapter.getScanMode();
    }

    public void stopScanDevice() {
        Log.d("CAFSwipeController", "enter stopScanDevice ......");
        BlueManager blueManager1 = this.blueManager;
        if (blueManager1 != null)
            blueManager1.stopDiscovery();
    }

    public void updateFirmware(String filePath) {
        Log.d("CAFSwipeController", "enter updateFirmware_toDevice ......filePath = " + filePath);
        updateResponseTime = 0L;
        this.updateProgress = 0.0F;
        if (TextUtils.isEmpty(filePath) || "".equals(filePath)) {
            this.handler.sendEmptyMessage(1070);
            return;
        }
        if (!this.initialized) {
            CardReaderListener cardReaderListener = this.callback;
            if (cardReaderListener != null)
                cardReaderListener.onWaitingForDevice();
            return;
        }
        if (this.busy) {
            CardReaderListener cardReaderListener = this.callback;
            if (cardReaderListener != null)
                cardReaderListener.onState(1008);
            return;
        }
        this.busy = true;
        (new Thread(new FirmwareUpdateTask(this, filePath))).start();
    }
}
