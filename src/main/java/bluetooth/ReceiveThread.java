/*
 * Reads the connection's input stream in chunks of up to 1024 bytes and appends them to the
 * BlueSocket buffer, then parses frames from it. A frame starts with the bytes 'A' and 'F',
 * followed by a big-endian 16-bit length at bytes 2 and 3, and is complete when length + 6 bytes
 * are buffered. A complete frame is published by storing its byte count in dataSite, under the
 * socket's write lock. No further bytes are appended until dataSite is reset to 0, which sendData
 * does. The outer loop keeps going while the socket is connected and receiving, and a read failure
 * closes everything.
 */
package bluetooth;

import android.util.Log;

import java.io.IOException;

public final class ReceiveThread extends Thread {
    public byte[] readBuffer;
    public BlueSocket blueSocket;

    public ReceiveThread(BlueSocket socket) {
        // Chunk size per read; each read adds at most 1024 bytes, which one buffer growth step
        // always covers.
        this.readBuffer = new byte[1024];
        this.blueSocket = socket;
        this.setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public final void run() {
        this.blueSocket.receiving = true; //开始读取信息时
        this.blueSocket.dataSite = 0;
        this.blueSocket.bytesReceived = 0; // 标记已经接收到的字节数
        this.blueSocket.dataLen = 0; // 标记当前帧数据长度

        while (this.blueSocket.connected && this.blueSocket.receiving) {

            boolean bReceiveOK = false;
            try {
                // Loops until one frame is complete; reads returning 0 or -1, and data read while
                // a frame is still published, are dropped.
                while (!bReceiveOK) {

                    Log.d("BlueSocket", "starting receive data...");
                    int len = this.blueSocket.inputStream.read(this.readBuffer, 0, 1024); // 读取数据
                    Log.d("BlueSocket", "len::" + len + ">>>miBufDataSite::" + this.blueSocket.dataSite);

                    if (len > 0) { // 读取到有效数据
                        if (this.blueSocket.dataSite == 0) { // 主线程没有读数据
                            this.blueSocket.bytesReceived = this.blueSocket.bytesReceived + len;
                            StringBuilder builder;
                            int single;
                            byte[] b;
                            // Example: bufferSize 3072, 3000 bytes held, and a 200-byte read gives
                            // a total of 3200, so the buffer grows to 4096 and the new bytes land
                            // at positions 3000 to 3199.
                            if (this.blueSocket.bytesReceived > BlueSocket.bufferSize) {
                                b = new byte[BlueSocket.bufferSize];
                                System.arraycopy(this.blueSocket.buffer, 0, b, 0, b.length); // 复制缓存数组
                                BlueSocket.bufferSize = BlueSocket.bufferSize + 1024; // 缓存区扩大
                                this.blueSocket.buffer = new byte[BlueSocket.bufferSize]; // 增大缓存区
                                System.arraycopy(b, 0, this.blueSocket.buffer, 0, b.length); // 把b的数据复制到buffer
                            }

                            // 把readBuffer的数据接着上次读取的下一位置读数据，注意：buffer数组的起始位置
                            System.arraycopy(this.readBuffer, 0, this.blueSocket.buffer, this.blueSocket.bytesReceived - len, len);
                            // The header needs only 4 bytes, but parsing waits until at least 5
                            // are buffered.
                            if (this.blueSocket.bytesReceived >= 5) { // 标记首次读取到超过5字节数据
                                // A dataLen of 0 means no header has been accepted yet, so the
                                // header is parsed once per frame.
                                if (this.blueSocket.dataLen == 0) // 标记章节数据长度为空
                                {
                                    single = this.blueSocket.buffer[0]; //把数组中的第一个字符赋给single
                                    byte byteCache = this.blueSocket.buffer[1]; //把第二个字符赋给byteCache
                                    // Masking with 255 compares the raw bytes as unsigned values.
                                    if ((char) ((char) single & 255) == 'A' && (char) ((char) byteCache & 255) == 'F') {
                                        // single == A, byteCache = F
                                        single = this.blueSocket.buffer[2]; // 第3字符 long H
                                        byteCache = this.blueSocket.buffer[3]; // long L
                                        builder = new StringBuilder();
                                        builder.append("lenH::").append((char) single & 255);
                                        builder.append(">>>lenL::").append((char) byteCache & 255);
                                        Log.d("BlueSocket", builder.toString());
                                        // Example: lenH 0x01 and lenL 0x2C give 256 + 44 = 300, so
                                        // the frame is complete at 306 buffered bytes.
                                        this.blueSocket.dataLen = (char) ((char) byteCache & 255) + ((char) ((char) single & 255) << 8); // 计算数据帧长度
                                        Log.d("BlueSocket", "dataLen::" + this.blueSocket.dataLen);
                                        if (this.blueSocket.bytesReceived >= this.blueSocket.dataLen + 6) { // 数据帧读满
                                            this.blueSocket.frameReady = true;
                                        } else {
                                            this.blueSocket.frameReady = false;
                                        }
                                    } else {
                                        // A bad header discards everything received so far; the
                                        // next read is written from position 0 and checked as a
                                        // new header.
                                        this.blueSocket.dataLen = 0;
                                        this.blueSocket.bytesReceived = 0;
                                    }
                                }

                                // The second condition catches frames completed on later reads,
                                // when the header was parsed earlier and frameReady is no longer
                                // set.
                                if (this.blueSocket.frameReady || this.blueSocket.dataLen != 0 && this.blueSocket.bytesReceived >= this.blueSocket.dataLen + 6) { // 加锁读取字节
                                    this.blueSocket.frameReady = false;
                                    this.blueSocket.lock((byte) 3);
                                    this.blueSocket.readCount = this.blueSocket.readCount + (long) this.blueSocket.bytesReceived;
                                    if (this.blueSocket.buffer != null) {
                                        Log.d("BlueSocket", "iReadCnt::" + this.blueSocket.bytesReceived);
                                        // Publishes the total buffered count, which includes any
                                        // bytes beyond dataLen + 6 that arrived in the same read.
                                        this.blueSocket.dataSite = this.blueSocket.bytesReceived;
                                        this.blueSocket.bytesReceived = 0;
                                        this.blueSocket.dataLen = 0;
                                        // Releases the write lock taken above, so that a waiting
                                        // reader can take the read lock.
                                        this.blueSocket.writeLocked = false;
                                    }

                                    bReceiveOK = true;
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.e("BlueSocket", "IOException e" + e.toString());
                // closeConn still sees connected as true here, so it really closes the streams
                // before their references are cleared.
                this.blueSocket.closeConn();
                this.blueSocket.inputStream = null;
                this.blueSocket.outputStream = null;
                this.blueSocket.socket = null;
                // A read failure closes and drops the streams and ends both loops.
                this.blueSocket.connected = false;
                this.blueSocket.receiving = false;
                return;
            }
        }

        return;
    }

}
