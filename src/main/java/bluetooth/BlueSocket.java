/*
 * Holds the state of one RFCOMM connection to a remote Bluetooth device as public fields shared by
 * ConnectThread, ConnectTimeoutTask and ReceiveThread: streams, connection flags, timing values
 * and the receive buffer. sendData resets the receive bookkeeping before writing a request, so the
 * reply is assembled from the start of the buffer. closeConn closes the streams and socket. lock
 * spins on two boolean flags so that buffer readers and the receiving thread take turns.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BlueSocket {
    public static final int DEF_BUF_SIZE = 3072;

    /**
     * Static, so growth done by ReceiveThread changes the size seen by every instance and by every
     * buffer allocated afterwards.
     */
    public static int bufferSize = DEF_BUF_SIZE;
    public byte[] buffer = new byte[BlueSocket.bufferSize];
    /**
     * Non-zero means ReceiveThread has completed a frame and stored its byte count here; while it
     * stays non-zero, newly read bytes are not appended.
     */
    public int dataSite = 0;
    public boolean connected = false;
    public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public BluetoothDevice remoteDevice;

    public BluetoothSocket socket = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    public String macAddress;

    public long readCount = 0L;
    public long sentCount = 0L;
    public boolean receiving = false;
    public boolean readLocked = false;
    public boolean writeLocked = false;
    public boolean closing = false;
    /**
     * Created with the socket but started only by ConnectThread after a successful connect; a
     * Thread can be started just once.
     */
    public ReceiveThread receiver = new ReceiveThread(this);

    public boolean timedOut = false;
    public long connectStartTime = 0L;
    public long sendTime = 0L;
    public long currentTime = 0L;
    public int outTime = 0;
    public boolean frameReady = false;
    public boolean errorFlag = false;

    public int bytesReceived = 0;
    public int dataLen = 0;

    private static final String TAG = "BlueSocket";

    public static int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Leaves macAddress null and connected false, so closeConn on such an instance does nothing
     * until a socket is assigned.
     */
    public BlueSocket(){

    }

    public BlueSocket(String mac) { // 初始化socket
        outTime = 0;
        sendTime = 0L;
        currentTime = 0L;

        Log.d(TAG, "BlueSocket::");
        this.macAddress = mac;
    }

    /**
     * Flag 1 waits for the write lock to clear and then takes the read lock; flag 3 does the
     * reverse; any other value does nothing. Nothing here releases a lock, so the holder must
     * reset its flag, as ReceiveThread does with writeLocked.
     */
    public final void lock(byte flag) { // 加锁（防止重复读写）
        if (1 == flag) {  // 加读锁
            while (this.writeLocked) { // 写锁 true
                SystemClock.sleep(2L); // 退让的艺术
            }
            this.readLocked = true;
        } else if (3 == flag) { // 加写锁
            while (this.readLocked) { // 读锁 true
                SystemClock.sleep(2L); // 退让的艺术
            }
            this.writeLocked = true;
        }
    }

    /**
     * 向蓝牙输出流写入"数据"
     */
    public final int sendData(byte[] data, int outTime) {
        // Returns -2 when not connected, -3 after an IOException (which also closes the
        // connection), otherwise the number of bytes written.
        if (!this.connected) {
            // 如果连接已关闭
            return -2;  // 中断连接 [-2]
        } else {
            try {
                // Clears any frame published by ReceiveThread and shrinks the buffer back to the
                // default size, so the reply to this request is assembled from position 0.
                this.dataSite = 0;
                this.bytesReceived = 0; // 存储已接收的数据
                this.dataLen = 0; // 待读取的数据长度
                BlueSocket.bufferSize = DEF_BUF_SIZE;
                this.buffer = new byte[DEF_BUF_SIZE]; // 接收缓冲区
                this.outTime = outTime;
                this.sendTime = System.currentTimeMillis();

                Log.d(TAG, "sendTime.in.SendData::" + this.sendTime);
                this.timedOut = false;
                this.frameReady = false;

                // Every call blocks for at least 100 ms before anything is written.
                SystemClock.sleep(100L); //发送线程休眠
                this.outputStream.flush(); //刷新输出流
                this.outputStream.write(data); //写入数据
                this.outputStream.flush(); //刷新输出流
                this.sentCount += data.length;
                return data.length;
            } catch (IOException e) {
                Log.d(TAG, "SendData IOException e::closeConn");
                // Tearing the connection down here makes later sends return -2 until a new connect
                // succeeds.
                this.closeConn();
                return -3;
            }
        }
    }

    public final void closeConn() {
        Log.d(TAG, "closeConn");

        // Does nothing unless connected or a socket is left, as by a failed connect attempt.
        if (this.connected || this.socket != null) {
            this.outTime = 0;
            this.sendTime = 0L;
            this.currentTime = 0L;

            // connected is cleared only if every close succeeds; on success the closed streams
            // stay referenced, and on failure all three references are dropped.
            try {
                this.closing = true;
                if (this.inputStream != null) {
                    this.inputStream.close();
                    Log.d(TAG, "closeConn::this.misIn.close()");
                }

                if (this.outputStream != null) {
                    this.outputStream.close();
                }

                if (this.socket != null) {
                    this.socket.close();
                }

                this.connected = false;
            } catch (IOException e) {
                this.inputStream = null;
                this.outputStream = null;
                this.socket = null;
                this.connected = false;
            }
        }
    }
}
