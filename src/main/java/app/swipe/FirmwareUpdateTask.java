package app.swipe;

import android.util.Log;

import ble.MainThreadTask;
import bluetooth2.BlueManager;
import app.util.CharUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class FirmwareUpdateTask implements Runnable {
    public final SwipeController controller;

    public final String filePath;

    public FirmwareUpdateTask(SwipeController controller, String filePath) {
        this.controller = controller;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        FileInputStream fileInputStream;
        long timeSeq = System.currentTimeMillis();
        this.controller.busy = true;
        try {
            fileInputStream = new FileInputStream(this.filePath);
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            this.controller.handler.sendEmptyMessage(1070);
            this.controller.busy = false;
            return;
        }
        byte[] bytes;
        int readLength;
        try {
            int available = fileInputStream.available();
            // the first 45056 bytes of the file are not sent to the device; skip() may report
            // bytes past the end of a shorter file as skipped
            long skipped = fileInputStream.skip(45056L);
            if (skipped != 45056L || skipped > available) {
                this.controller.handler.sendEmptyMessage(1070);
                return;
            }
            bytes = new byte[available - 45056];
            readLength = fileInputStream.read(bytes);
            if (readLength != available - skipped) {
                this.controller.handler.sendEmptyMessage(1070);
                this.controller.busy = false;
                return;
            }
            fileInputStream.close();
        } catch (IOException iOException) {
            iOException.printStackTrace();
            this.controller.handler.sendEmptyMessage(1070);
            this.controller.busy = false;
            return;
        }
        int block_size = 400;
        int file_size = readLength;
        int cycle = file_size / block_size;
        int last = file_size % block_size;
        Log.d("CAFSwipeController", "updateFirmware block = " + block_size);
        Log.d("CAFSwipeController", "updateFirmware fileSize = " + file_size);
        Log.d("CAFSwipeController", "updateFirmware cycle = " + cycle);
        Log.d("CAFSwipeController", "updateFirmware last = " + last);
        BlueManager blueManager = this.controller.blueManager;
        Log.d("BlueManager", "updateFirmwareStart...size = " + file_size);
        HashMap reponsePacket = new HashMap();
        byte[] beginTlv = CharUtils.hexToBytes(BlueManager.packTlvWithLength("01", "00")
                + BlueManager.packTlvWithLength("02", String.format("%08x", Integer.valueOf(file_size))));
        blueManager.nextSeq();
        byte[] data = blueManager.lastCmd = CharUtils.buildPackageOrder('A', 'F', '/', '\u00e1', '\u00eb', blueManager.seq, beginTlv, '\u0003');
        byte[] response = blueManager.sendBytes(data, 0);
        CharUtils.appendHexLog(response, CharUtils.newStringBuilder("receiveRes::"), "BlueManager");
        if (response == null) {
            reponsePacket.put("0000", "0001");
        } else if (response.length == 2 && response[0] == 48 && response[1] == 55) {
            reponsePacket.put("0000", "0002");
        } else if (response.length > 5) {
            byte b = response[4];
            byte b1 = response[5];
            if (b == 48 && b1 == 48) {
                reponsePacket.put("0000", "0000");
            } else {
                reponsePacket.put("0000", "0001");
            }
        } else {
            reponsePacket.put("0000", "0001");
        }
        String status = (String) reponsePacket.get("0000");
        if ("0001".equals(status)) {
            this.controller.handler.sendEmptyMessage(1072);
            this.controller.busy = false;
            return;
        }
        if ("0002".equals(status)) {
            this.controller.handler.sendEmptyMessage(1075);
            this.controller.busy = false;
            return;
        }
        byte[] blockBuffer = new byte[block_size];
        int index;
        for (index = 0; index < cycle; index++) {
            Log.d("CAFSwipeController", "updateFirmware cycle_block i = " + index);
            int offset = index * block_size;
            Log.d("CAFSwipeController", "updateFirmware cycle_block offset = " + offset);
            System.arraycopy(bytes, offset, blockBuffer, 0, block_size);
            boolean needResponse = true;
            Log.d("CAFSwipeController", "updateFirmware needResponse = " + needResponse);
            long startTime = System.currentTimeMillis();
            reponsePacket = (HashMap) this.controller.blueManager.updateFirmware(needResponse, offset, blockBuffer);
            long endTime = System.currentTimeMillis();
            SwipeController.updateResponseTime = endTime - startTime;
            Log.d("CAFSwipeController", "updateFirmware (updatefirmware_response_time) = " + SwipeController.updateResponseTime);
            status = (String) reponsePacket.get("0000");
            if ("0001".equals(status)) {
                this.controller.handler.sendEmptyMessage(1072);
                this.controller.busy = false;
                return;
            }
            if ("0002".equals(status)) {
                this.controller.handler.sendEmptyMessage(1075);
                this.controller.busy = false;
                return;
            }
            Log.d("CAFSwipeController", "level version 2 :" + CharUtils.divideToFloat((offset + last), (file_size + 256)));
            SwipeController.notifyFirmwareProgress(this.controller, CharUtils.divideToFloat(offset, file_size + 256));
        }
        if (last > 0) {
            Log.d("CAFSwipeController", "updateFirmware last_block offset = " + (index * block_size + last));
            byte[] lastBlock = new byte[last];
            System.arraycopy(bytes, index * block_size, lastBlock, 0, last);
            reponsePacket = (HashMap) this.controller.blueManager.updateFirmware(true, (index * block_size), lastBlock);
            status = (String) reponsePacket.get("0000");
            if ("0001".equals(status)) {
                this.controller.handler.sendEmptyMessage(1072);
                this.controller.busy = false;
                return;
            }
            if ("0002".equals(status)) {
                this.controller.handler.sendEmptyMessage(1075);
                this.controller.busy = false;
                return;
            }
        }
        Log.d("CAFSwipeController", "level version 2 :" + CharUtils.divideToFloat(((index * block_size) + last), (file_size + 256)));
        byte[] hash = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes);
            hash = messageDigest.digest();
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {}
        BlueManager blueManager1 = this.controller.blueManager;
        HashMap hashMap1 = CharUtils.logAndCreateMap("BlueManager", "updateFirmwareHash...");
        byte[] hashTlv = CharUtils.hexToBytes(BlueManager.packTlvWithLength("01", "02")
                + BlueManager.packTlvWithLength("02", CharUtils.bytesToHex(hash)));
        blueManager1.nextSeq();
        byte[] data1 = blueManager1.lastCmd = CharUtils.buildPackageOrder('A', 'F', '/', '\u00e1', '\u00eb', blueManager1.seq, hashTlv, '\u0003');
        byte[] response2 = blueManager1.sendBytes(data1, 0);
        if (response2 != null) {
            if ((response2.length == 2 && response2[0] == 48 && response2[1] == 55) || (response2.length == 2 && response2[0] == 48 && response2[1] == 64)) {
                hashMap1.put("0000", "0002");
            } else if (response2.length > 5) {
                byte b5 = response2[4];
                byte b6 = response2[5];
                if (b5 == 48 && b6 == 48) {
                    hashMap1.put("0000", "0000");
                } else {
                    hashMap1.put("0000", "0001");
                }
            } else {
                hashMap1.put("0000", "0001");
            }
        } else {
            hashMap1.put("0000", "0001");
        }
        String status1 = (String) hashMap1.get("0000");
        if ("0001".equals(status1)) {
            this.controller.handler.sendEmptyMessage(1072);
            this.controller.busy = false;
            return;
        }
        if ("0002".equals(status1)) {
            this.controller.handler.sendEmptyMessage(1075);
            this.controller.busy = false;
            return;
        }
        Log.d("CAFSwipeController", "level version 3 :" + CharUtils.divideToFloat(((index * block_size) + last), (file_size + 256)));
        SwipeController.notifyFirmwareProgress(this.controller, CharUtils.divideToFloat(((index * block_size) + last), (file_size + 256)));
        long totalTimeEnd = System.currentTimeMillis();
        Log.d("CAFSwipeController", "升级总时长为:" + (totalTimeEnd - timeSeq) / 1000L + "S");
        this.controller.handler.post(new MainThreadTask(this));
        this.controller.busy = false;
    }
}
