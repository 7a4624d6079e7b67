/*
 * Watches one connect attempt, polling every 100 ms until the socket reports connected, the time
 * since connectStartTime exceeds the timeout, or errorFlag is set. When the time limit is hit
 * without an error, it closes the streams and socket itself, which makes the blocked connect in
 * ConnectThread fail. When errorFlag is set, it returns, because ConnectThread has already closed
 * the connection.
 */
package bluetooth;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

public final class ConnectTimeoutTask implements Runnable {

    public BlueSocket blueSocket;
    /**
     * Milliseconds, compared with differences of System.currentTimeMillis.
     */
    public long timeout;

    public ConnectTimeoutTask(BlueSocket socket, long outTime) {
        this.blueSocket = socket;
        this.timeout = outTime;

    }

    @Override
    public final void run() {

        try {
            this.blueSocket.errorFlag = false;
            // 连接成功 break
            while (!this.blueSocket.connected) {
                SystemClock.sleep(100L);
                this.blueSocket.currentTime = System.currentTimeMillis(); // 当前时间
                // Example: connectStartTime 10000 and timeout 5000 give a break on the first poll
                // after 15000, so the attempt lasts at most about 100 ms beyond the limit.
                if (this.blueSocket.currentTime - this.blueSocket.connectStartTime > timeout || this.blueSocket.errorFlag) { // 超时或出错
                    Log.d("BlueSocket", "break");
                    break;
                }
            }

            Log.d("BlueSocket", "mbConectOk::" + this.blueSocket.connected);
            if (this.blueSocket.errorFlag) { // 出错
                Log.d("BlueSocket", "errortag == true");
                return;
            }

            // connected may still turn true between the loop and this check, in which case nothing
            // is closed.
            if (!this.blueSocket.connected) {
                // 连接未成功 关闭流 释放资源
                Log.d("BlueSocket", "timerOut");

                // Same steps as closeConn, done directly because closeConn requires connected or a
                // socket, and here the socket is closed whenever present.
                this.blueSocket.closing = true;
                // 关闭流
                if (this.blueSocket.inputStream != null) {
                    this.blueSocket.inputStream.close();
                }

                if (this.blueSocket.outputStream != null) {
                    this.blueSocket.outputStream.close();
                }

                if (this.blueSocket.socket != null) {
                    this.blueSocket.socket.close();
                }

                this.blueSocket.connected = false;
            }
        } catch (IOException e) {
            Log.d("BlueSocket", "connect e" + e);
            // If a close fails, the references are dropped so that nothing later tries to use the
            // half-closed streams.
            this.blueSocket.inputStream = null;
            this.blueSocket.outputStream = null;
            this.blueSocket.socket = null;
            this.blueSocket.connected = false;
        }

    }

}
