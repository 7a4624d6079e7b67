package bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import app.swipe.CardRecord;
import app.util.CharUtils;
import ble.BleConnection;
import ble.BleCentral;
import bluetooth.BlueSocket;
import bluetooth.ConnectThread;
import callback.BluetoothCallback;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BlueManager {
   public boolean bleMode = false;
   public BleCentral bleManager;
   public BluetoothCallback listener;
   public ConnectThread socketManager;

   public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
   public static WeakReference<Context> contextRef;
   public boolean registered;
   public List<CardRecord> devices = new ArrayList<>();
   public CardRecord connectedDevice;
   public static BlueManager instance;
   public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
   public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
   public byte[] lastCmd = null;
   public List<String> deviceNames = null;
   public BroadcastReceiver receiver;

   public boolean discovering = false;
   public char seq = 0x00;


   public final void nextSeq() {
       // the sequence number wraps from 255 back to 1
       if (this.seq == 0xff) {
           this.seq = 0x01;
       } else {
           this.seq = (char) (this.seq + 1);
       }
   }

   public final Map<String, String> updateFirmware(boolean needResponse, int offset, byte[] data) {
       Log.d("BlueManager", "updateFirmwareDown...needResponse = true, offset = " + offset);

       HashMap<String, String> resMap = new HashMap<>();
       String byTag01 = packTlvWithLength("01", "01");
       String byTag02 = packTlvWithLength("02", String.format("%08x", offset));
       String byTag03 = packTlvWithLength("03", CharUtils.bytesToHex(data));
       String payload = byTag01 + byTag02 + byTag03;
       byte[] pay = CharUtils.hexToBytes(payload);
       this.nextSeq();
       this.lastCmd = CharUtils.buildPackageOrder('A', 'F', '/', '\u00e1', '\u00eb', this.seq, pay, '\u0003');
       byte[] receiveRes = this.sendBytes(this.lastCmd, 0);
       CharUtils.appendHexLog(receiveRes, CharUtils.newStringBuilder("receiveRes::"), "BlueManager");
       if (receiveRes == null) {
           resMap.put("0000", "0001");
           return resMap;
       }

       if (receiveRes.length == 2) {
           if ((receiveRes[0] == (byte) '0') && (receiveRes[1] == (byte) '7')) {
               resMap.put("0000", "0002");
               return resMap;
           }

           if ((receiveRes[0] == (byte) '0') && (receiveRes[1] == (byte) '@')) {
               resMap.put("0000", "0002");
               return resMap;
           }
       }

       if (receiveRes.length > 5) {
           byte res00 = receiveRes[4];
           byte res01 = receiveRes[5];

           if ((res00 == (byte) '0') && (res01 == (byte) '0')) {
               resMap.put("0000", "0000");
           } else {
               resMap.put("0000", "0001");
           }
       } else {
           resMap.put("0000", "0001");
       }

       return resMap;
   }


   public final void stopDiscovery() {
       Log.d("BlueManager", "stopDiscovery...");
       if (discovering) {
           this.discovering = false;
           if (this.bleMode) {
               BleCentral bleManager = this.bleManager;
               bleManager.listener.onDiscoveryEvent(0);
               bleManager.scanner.stopScan(bleManager.scanCallback);
           } else {
               this.adapter.cancelDiscovery();
           }
           this.listener.onDiscoveryEvent(0);
       }
   }

   public final byte[] sendBytes(byte[] message, int time) {
       byte[] revBytes = null;
       int outTime = time;
       if (time <= 0) {
           outTime = 30;
       }
       if (message != null) {
           CharUtils.appendHexLog(message, CharUtils.newStringBuilder("sendBytes::"), "BlueManager");
       } else {
           Log.e("BlueManager", "sendBytes is null...");
       }

       if (!this.bleMode) {

           ConnectThread socketManager = this.socketManager;
           BlueSocket blueSocket = socketManager.blueSocket;
           boolean connected = blueSocket.connected;
           BlueSocket _blueSocket;
           if (!connected || message == null) {
               revBytes = null;
           } else {
               int l = blueSocket.sendData(message, outTime);
               Log.d("ConnectDevice", "l::" + l);
               _blueSocket = socketManager.blueSocket;
               if (_blueSocket.connected) {
                   Log.d("BlueSocket", CharUtils.newStringBuilder("mbReceiveThread::").append(_blueSocket.receiving).toString());
                   if (!_blueSocket.receiving) {
                       if (BlueSocket.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                           _blueSocket.receiver.start();
                       }
                       SystemClock.sleep(50);
                   }
                   Log.d("BlueSocket", CharUtils.newStringBuilder("outTime* 1000::").append(_blueSocket.outTime * 1000).toString());
                   while (_blueSocket.dataSite <= 0) {
                       SystemClock.sleep(500);
                       long curTime = System.currentTimeMillis();
                       Log.d("BlueSocket", "curTime::" + curTime);
                       if ((curTime - _blueSocket.sendTime) > (_blueSocket.outTime * 1000)) {
                           Log.d("BlueSocket", CharUtils.newStringBuilder("超时(curTime - sendTime)>outTime * 1000::")
                                   .append(curTime - _blueSocket.sendTime).append(">").append(_blueSocket.outTime * 1000).toString());
                           Log.d("BlueSocket", "curTime::" + curTime);
                           Log.d("BlueSocket", "sendTime.in.while::" + _blueSocket.sendTime);
                           _blueSocket.timedOut = true;
                           break;
                       }
                   }
                   Log.d("BlueSocket", CharUtils.newStringBuilder("isTimeOut::").append(_blueSocket.timedOut).toString());

                   if (_blueSocket.timedOut) {
                       revBytes = new byte[2];
                       revBytes[0] = 0x30;
                       revBytes[1] = 0x37;
                   } else {
                       while (_blueSocket.connected) {

                           if (_blueSocket.dataSite <= 0) {
                               SystemClock.sleep(100);

                           } else {
                               Log.d("BlueSocket", CharUtils.newStringBuilder("miBufDataSite::").append(_blueSocket.dataSite).toString());
                               _blueSocket.lock((byte) 1);
                               revBytes = new byte[_blueSocket.dataSite];
                               int i;
                               for (i = 0; i < _blueSocket.dataSite; i++) {
                                   revBytes[i] = _blueSocket.buffer[i];
                               }
                               _blueSocket.dataSite = 0;
                               _blueSocket.bytesReceived = 0;
                               _blueSocket.dataLen = 0;
                               BlueSocket.bufferSize = BlueSocket.DEF_BUF_SIZE;
                               _blueSocket.buffer = new byte[BlueSocket.DEF_BUF_SIZE];
                               _blueSocket.readLocked = false;
                               Log.d("BlueSocket", "set outTime = 0");
                               _blueSocket.outTime = 0;
                               break;
                           }
                       }
                   }

               }
               if (l <= 0 || revBytes == null) {
                   revBytes = null;
               }
           }
       } else {
           BleCentral bleManager = this.bleManager;
           if (message != null) {
               BleConnection leService = bleManager.connection;
               if (leService == null) {
                   Log.e("BleDevice", "connect(), mBluetoothLeService is null");
                   revBytes = null;
               } else {
                   revBytes = leService.sendAndReceive(message, outTime);
               }
           } else {
               revBytes = null;
           }
       }
       if (revBytes == null) {
           return null;
       }
       if (revBytes.length == 2 && revBytes[0] == (byte) '0' && revBytes[1] == (byte) '7') {
           return revBytes;
       }
       CharUtils.appendHexLog(revBytes, CharUtils.newStringBuilder("revBytes::"), "BlueManager");
       if (revBytes.length < 4) {
           Log.d("BlueManager", "revBytes too short::" + revBytes.length);
           return null;
       }
       byte lenH = revBytes[2];
       byte lenL = revBytes[3];
       Log.d("BlueManager", CharUtils.newStringBuilder("lenH::").append(lenH & 255).append(">>>lenL::").append(lenL & 255).toString());
       int dataLen = ((lenH & 255) << 8) + (lenL & 255);
       Log.d("BlueManager", "dataLen::" + dataLen);
       if (dataLen + 6 > revBytes.length) {
           Log.d("BlueManager", CharUtils.newStringBuilder("dataLen exceeds revBytes::").append(dataLen)
                   .append(">").append(revBytes.length).toString());
           return null;
       }
       byte[] verifyRe = new byte[(dataLen + 4)];
       System.arraycopy(revBytes, 2, verifyRe, 0, verifyRe.length);
       String verifyStr = new String(CharUtils.toUnsignedChars(verifyRe));
       boolean verify = true;
       int verifyLen = verifyStr.length();
       if (verifyLen < 3) {
           verify = false;
       } else {
           // LRC: XOR of the length bytes and the body, leaving out the 0x03 end marker as
           // buildPackageOrder does, must equal the last character
           String verifyStr1 = verifyStr.substring(0, verifyLen - 1);
           String verifyStr2 = verifyStr.substring(verifyLen - 1, verifyLen);
           char[] chars = verifyStr1.toCharArray();
           char z = 0;
           for (int i = 0; i < verifyLen - 2; i++) {
               z = (char) (z ^ chars[i]);
           }
           if (verifyStr2.charAt(0) != z) {
               verify = false;
           }
       }
       byte[] bytes = null;
       if (!verify) {
           Log.d("BlueManager", "LRC 校验失败...");
       } else {
           bytes = new byte[dataLen];
           System.arraycopy(revBytes, 4, bytes, 0, bytes.length);
       }
       CharUtils.appendHexLog(bytes, CharUtils.newStringBuilder("verifyReVXXX return::"), "BlueManager");
       return bytes;
   }

   public final boolean cancelTrans() {
       Log.d("BlueManager", "cancleTrans()");
       boolean bool = false;
       this.nextSeq();
       byte[] pay = CharUtils.hexToBytes("00");
       byte[] revBytes = this.lastCmd = CharUtils.buildPackageOrder('A', 'F', '/', '\u001d', '\b', this.seq, pay, '\u0003');
       byte[] receiveRes = this.sendBytes(revBytes, 10);
       CharUtils.appendHexLog(receiveRes, CharUtils.newStringBuilder("receiveRes::"), "BlueManager");

       if (receiveRes != null && receiveRes.length >= 6) {
           byte id0 = receiveRes[1];
           byte id1 = receiveRes[2];
           Log.d("BlueManager", CharUtils.newStringBuilder("id::").append(CharUtils.bytesToHex(new byte[]{id0, id1})).toString());
           if ((id0 & 255) == 29 && (id1 & 255) == 8) {
               byte res00 = receiveRes[4];
               byte res01 = receiveRes[5];
               Log.d("BlueManager", CharUtils.newStringBuilder("id::").append(CharUtils.bytesToHex(new byte[]{res00, res01})).toString());
               if ((res00 & 255) == 48 && (res01 & 255) == 48) {
                   bool = true;
               }
           }
       }
       return bool;
   }



   public final void unregisterReceiver() {
       Log.d("BlueManager", CharUtils.newStringBuilder("unRegistReceive...isRegist::").append(this.registered).toString());
       if (this.registered) {
           contextRef.get().unregisterReceiver(this.receiver);
       }
       this.registered = false;
   }




   public static String packTlv(String tag, String value) {
       int valueLen = value.length() / 2;
       String valueLen16 = CharUtils.bytesToHex(CharUtils.toBytes(CharUtils.newStringBuilder("").append((char) valueLen).toString()));
       return CharUtils.newStringBuilder(tag).append(valueLen16).append(value).toString();
   }

   public static String packTlvWithLength(String tag, String value) {
       int n = value.length();
       StringBuilder sb;
       String valueLen16;
       // length: one plain byte, "81" plus one byte, or "82" plus two bytes
       if (n <= 254) {
           sb = CharUtils.newStringBuilder(tag);
           int valueLen = n / 2;
           valueLen16 = CharUtils.bytesToHex(CharUtils.toBytes(CharUtils.newStringBuilder("").append((char) valueLen).toString()));
       } else if (256 <= n && n <= 510) {
           String lenIndex = "81";
           sb = CharUtils.newStringBuilder(tag).append(lenIndex);
           int valueLen = n / 2;
           valueLen16 = CharUtils.bytesToHex(CharUtils.toBytes(CharUtils.newStringBuilder("").append((char) valueLen).toString()));
       } else {
           int valueLen = n / 2;
           String lenIndex = "82";
           sb = CharUtils.newStringBuilder(tag).append(lenIndex);
           int lenH = valueLen >> 8;
           String valueLenH16 = CharUtils.bytesToHex(CharUtils.toBytes(CharUtils.newStringBuilder("").append((char) lenH).toString()));
           sb.append(valueLenH16);
           int lenL = valueLen & 255;
           valueLen16 = CharUtils.bytesToHex(CharUtils.toBytes(CharUtils.newStringBuilder("").append((char) lenL).toString()));
       }
       return sb.append(valueLen16).append(value).toString();
   }

   public final Map<String, String> getESignature(int start, int len) {
       HashMap<String, String> resMap = CharUtils.logAndCreateMap("BlueManager", "getESignatureData...");
               this.nextSeq();
       byte[] byptStart = new byte[2];
       byte[] byptLen = new byte[2];
       byptStart[0] = (byte) (start >> 8);
       byptStart[1] = (byte) (start & 255);
       byptLen[0] = (byte) (len >> 8);
       byptLen[1] = (byte) (len & 255);
       String startStr = CharUtils.bytesToHex(byptStart);
       String lenStr = CharUtils.bytesToHex(byptLen);
       byte[] pay = CharUtils.hexToBytes(packTlvWithLength("01", startStr) + packTlvWithLength("02", lenStr));
       byte[] revBytes = this.lastCmd = CharUtils.buildPackageOrder('A', 'F', '/', '\u0095', '\u0002', this.seq, pay, '\u0003');
       CharUtils.appendHexLog(this.lastCmd, CharUtils.newStringBuilder("sendMsg::"), "BlueManager");
       byte[] receiveRes = this.sendBytes(revBytes, 0);
       CharUtils.appendHexLog(receiveRes, CharUtils.newStringBuilder("receiveRes::"), "BlueManager");
       if (receiveRes == null) {
           resMap.put("0000", "0001");
           return resMap;
       }
       if (receiveRes.length == 2 && receiveRes[0] == (byte) '0' && receiveRes[1] == (byte) '7') {
           resMap.put("0000", "0002");
           return resMap;
       }

       if (receiveRes.length > 5) {
           byte res00 = receiveRes[4];
           byte res01 = receiveRes[5];
           int resLen;
           if (res00 == (byte) '0' && res01 == (byte) '0') {
               resMap.put("0000", "0000");
               resLen = receiveRes.length - 6;
           } else if (res00 == (byte) '0' && res01 == (byte) '7') {
               resMap.put("0000", "0002");
               return resMap;
           } else if (res00 == (byte) '0' && res01 == (byte) '8') {
               resMap.put("0000", "0006");
               return resMap;
           } else {
               resMap.put("0000", "0001");
               return resMap;
           }
           byte[] resByte = new byte[resLen];
           System.arraycopy(receiveRes, 6, resByte, 0, resByte.length);
           ArrayList<DeviceInfo> entries = CharUtils.parseTlvs(resByte);
           if (entries == null) {
               return resMap;
           }
           //从TLV数据中取出目标数据
           Map<String, String> entriesMap = CharUtils.entriesToMap(entries, 2);
           if (entriesMap == null) {
               return resMap;
           } else {
               resMap.putAll(entriesMap);
               return resMap;
           }
       } else {
           resMap.put("0000", "0001");
           return resMap;
       }
   }



   public BlueManager() {
       this.receiver = new BluetoothReceiver(this);
   }
}
