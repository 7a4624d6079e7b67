/*
 * Opens an RFCOMM connection to the device named by a MAC address and replaces the held BlueSocket
 * with a fresh one on each call. connect starts a ConnectTimeoutTask thread before the blocking
 * socket connect so that the attempt can be cut off. On success it stores the streams, marks the
 * socket connected and starts that socket's ReceiveThread. The work runs on whichever thread calls
 * connect.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public final class ConnectThread extends Thread {
    public BlueSocket blueSocket = new BlueSocket();

    public final void connect(String mac, long outTime) {
        // The old connection is closed before its BlueSocket is replaced, because its fields
        // become unreachable afterwards.
        if (this.blueSocket.connected) {
            this.blueSocket.closeConn();
        }

        // 各项参数初始化，装填mac地址，开始连接
        this.blueSocket = new BlueSocket(mac);
        // With Bluetooth disabled the call returns quietly, leaving a new unconnected socket and
        // no error flag.
        if(!this.blueSocket.adapter.isEnabled()){
            return;
        }

        if (this.blueSocket.connected) {
            Log.d("BlueSocket", "createConn::closeConn");
            this.blueSocket.closeConn();
        }

        Log.d("BlueSocket", "outTime::" + outTime);
        Log.d("BlueSocket", "MAC::" + this.blueSocket.macAddress);

        this.blueSocket.remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.blueSocket.macAddress);
        // The standard Serial Port Profile service UUID.
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        try {
            Log.d("BlueSocket", "start outTimetask...");
            // Must be set before the timeout task starts, because that task measures elapsed time
            // from this value.
            this.blueSocket.connectStartTime = System.currentTimeMillis();
            (new Thread(new ConnectTimeoutTask(this.blueSocket, outTime))).start(); // 超时判断任务线程开启

            Log.d("BlueSocket", "SDK_VER::" + BlueSocket.sdkVersion);
            // Device discovery is cancelled first because an ongoing discovery slows down
            // connection attempts.
            this.blueSocket.adapter.cancelDiscovery();

            // From API 10 on, an insecure socket is used, which connects without pairing
            // authentication.
            this.blueSocket.socket = BlueSocket.sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1 ? this.blueSocket.remoteDevice.createInsecureRfcommSocketToServiceRecord(uuid) : this.blueSocket.remoteDevice.createRfcommSocketToServiceRecord(uuid);
            Log.d("BlueSocket", "mbsSocket.connect()...");
            // Blocks until connected or failed; if the timeout task closes the socket meanwhile,
            // this throws IOException and ends up in the catch.
            this.blueSocket.socket.connect();
            this.blueSocket.closing = false;
            this.blueSocket.outputStream = this.blueSocket.socket.getOutputStream();
            this.blueSocket.inputStream = this.blueSocket.socket.getInputStream();

            // Set only after both streams are obtained, so the timeout task and the receiver see
            // usable streams once they observe it.
            this.blueSocket.connected = true;
            this.blueSocket.receiver.start(); // 接收数据 start()
            this.blueSocket.outputStream.flush();
            SystemClock.sleep(200L);
            return;

        } catch (IOException e) {
            Log.e("BlueSocket", "createConn IOException e::closeConn::" + e);
            this.blueSocket.closeConn();
            // Set after closing so that the timeout task stops polling and returns without closing
            // again.
            this.blueSocket.errorFlag = true;
            return;
        }

    }

}
