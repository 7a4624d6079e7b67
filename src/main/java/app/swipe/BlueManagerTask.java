package app.swipe;

import android.util.Log;

import app.util.CharUtils;
import ble.BleCentral;
import bluetooth.ConnectThread;
import bluetooth2.BlueManager;
import bluetooth2.DeviceInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BlueManagerTask implements Runnable {

    public final int mode;
    public final SwipeMessageHandler session;

    public BlueManagerTask(SwipeMessageHandler session, int mode) {
        this.mode = mode;
        this.session = session;
    }


    private void dealPbocStandTrans() {
        StringBuilder builder = CharUtils.newStringBuilder("dealPBOCStandTrans before...");
        Log.d("CAFSwipeController", builder.append(String.valueOf(0)).toString());

        SwipeController controller = this.session.controller;
        BlueManager blueManager = controller.blueManager;
        String money = controller.money;
        Log.d("BlueManager", "dealPBOCStandTrans...tradeType::0::money::" + money + "\tTransTypeCase:0");
        HashMap resultMap = new HashMap<>();
        String date = BlueManager.dateFormat.format(new Date());
        String time = BlueManager.timeFormat.format(new Date());
        String amount = CharUtils.formatAmount(money);
        String tlvStr = (date != null && !"".equals(date) ? BlueManager.packTlvWithLength("9A", date) : "")
                + (time != null && !"".equals(time) ? BlueManager.packTlvWithLength("9F21", time) : "")
                + (amount != null && !"".equals(amount) ? BlueManager.packTlvWithLength("9F02", amount) : "")
                + BlueManager.packTlvWithLength("9F03", "000000000000")
                + ("".equals("01") ? "" : BlueManager.packTlvWithLength("9C", "01"))
                + BlueManager.packTlvWithLength("DF7C", "01") + BlueManager.packTlvWithLength("DF70", "00")
                + BlueManager.packTlvWithLength("DF71", "06") + BlueManager.packTlvWithLength("DF72", "01")
                + BlueManager.packTlvWithLength("DF73", "00") + BlueManager.packTlvWithLength("DF35",
                "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B");
        Log.d("BlueManager", "tlvStr::" + tlvStr);
        byte[] data = CharUtils.hexToBytes(BlueManager.packTlvWithLength("01", tlvStr));
        byte[] response = blueManager.sendBytes(blueManager.lastCmd = CharUtils.buildPackageOrder('A', 'F', '/', '\u001c', '\u0005', blueManager.seq, data, '\u0003'), 0);
        CharUtils.appendHexLog(response, CharUtils.newStringBuilder("receiveRes::"), "BlueManager");
        if (response != null) {
            if (response.length == 2 && response[0] == 48 && response[1] == 55) {
                resultMap.put("0000", "0002");
            } else if (response.length > 5) {
                // bytes 4 and 5 hold the status code
                byte status1 = response[4];
                byte status2 = response[5];
                if (status1 != 48 || status2 != 48) {
                    if (status1 != 48 || status2 != 55) {
                        if ((status1 != 48 || status2 != 50) && (status1 != 48 || status2 != 54)) {
                            resultMap.put("0000", "0001");
                        } else {
                            resultMap.put("0000", "0003");
                        }
                    } else {
                        resultMap.put("0000", "0002");
                    }
                } else {
                    resultMap.put("0000", "0000");
                    int length = response.length - 6;
                    byte[] payload = new byte[length];
                    System.arraycopy(response, 6, payload, 0, length);
                    ArrayList<DeviceInfo> entries = CharUtils.parseTlvs(payload);
                    if (entries == null) {
                        resultMap.put("0000", "0001");
                    } else {
                        String cardTlv = entries.get(0).value;
                        if (cardTlv != null && !"".equals(cardTlv)) {
                            Map cardData = CharUtils.entriesToMap(CharUtils.parseTlvs(CharUtils.hexToBytes(cardTlv)), 2);
                            if (cardData != null && cardData.size() > 1) {
                                cardData.put("57", cardData.get("57") == null ? "" : (String) cardData.get("57"));
                                String issuerId = cardData.get("5A") == null ? "" : ((String) cardData.get("5A")).substring(0, 6);
                                String aip = cardData.get("82") == null ? "" : (String) cardData.get("82");
                                String dfName = cardData.get("84") == null ? "" : (String) cardData.get("84");
                                String tvr = cardData.get("95") == null ? "" : (String) cardData.get("95");
                                String transDate = cardData.get("9A") == null ? "" : (String) cardData.get("9A");
                                String transType = cardData.get("9C") == null ? "" : (String) cardData.get("9C");
                                String currencyCode = cardData.get("5F2A") == null ? "" : (String) cardData.get("5F2A");
                                String amountAuthorized = cardData.get("9F02") == null ? "" : (String) cardData.get("9F02");
                                String amountOther = cardData.get("9F03") == null ? "" : (String) cardData.get("9F03");
                                String issuerAppData = cardData.get("9F10") == null ? "" : (String) cardData.get("9F10");
                                String countryCode = cardData.get("9F1A") == null ? "" : (String) cardData.get("9F1A");
                                String cryptogram = cardData.get("9F26") == null ? "" : (String) cardData.get("9F26");
                                String cryptogramInfo = cardData.get("9F27") == null ? "" : (String) cardData.get("9F27");
                                String terminalCapabilities = cardData.get("9F33") == null ? "" : (String) cardData.get("9F33");
                                String cvmResults = cardData.get("9F34") == null ? "" : (String) cardData.get("9F34");
                                String atc = cardData.get("9F36") == null ? "" : (String) cardData.get("9F36");
                                String unpredictableNumber = cardData.get("9F37") == null ? "" : (String) cardData.get("9F37");
                                String terminalType = cardData.get("9F35") == null ? "" : (String) cardData.get("9F35");
                                String sequenceCounter = cardData.get("9F41") == null ? "" : (String) cardData.get("9F41");
                                String expiryDate = cardData.get("5F24") == null ? "" : ((String) cardData.get("5F24")).substring(0, 4);
                                String aid = cardData.get("9F06") == null ? "" : (String) cardData.get("9F06");
                                String usageControl = cardData.get("9F07") == null ? "" : (String) cardData.get("9F07");
                                if (cardData.get("42") != null && !"".equals(cardData.get("42"))) {
                                    issuerId = (String) cardData.get("42");
                                }
                                String appVersion = cardData.get("9F08") == null ? "" : (String) cardData.get("9F08");
                                String terminalAppVersion = cardData.get("9F09") == null ? "" : (String) cardData.get("9F09");
                                String panSequence = cardData.get("5F34") != null ? (String) cardData.get("5F34") : "";
                                // Field 55: ICC data rebuilt from the card's tags
                                cardData.put("55",
                                        BlueManager.packTlv("9F33", terminalCapabilities) + BlueManager.packTlv("95", tvr)
                                        + BlueManager.packTlv("9F1A", countryCode) + BlueManager.packTlv("9A", transDate)
                                        + BlueManager.packTlv("9F37", unpredictableNumber) + BlueManager.packTlv("82", aip)
                                        + BlueManager.packTlv("9F36", atc) + BlueManager.packTlv("9F26", cryptogram)
                                        + BlueManager.packTlv("9F10", issuerAppData) + BlueManager.packTlv("9C", transType)
                                        + BlueManager.packTlv("9F02", amountAuthorized) + BlueManager.packTlv("5F2A", currencyCode)
                                        + BlueManager.packTlv("9F03", amountOther) + BlueManager.packTlv("9F34", cvmResults)
                                        + BlueManager.packTlv("9F27", cryptogramInfo) + BlueManager.packTlv("84", dfName)
                                        + BlueManager.packTlv("9F35", terminalType) + BlueManager.packTlv("9F41", sequenceCounter)
                                        + BlueManager.packTlv("9F06", aid) + BlueManager.packTlv("9F07", usageControl)
                                        + BlueManager.packTlv("42", issuerId) + BlueManager.packTlv("9F08", appVersion)
                                        + BlueManager.packTlv("9F09", terminalAppVersion) + BlueManager.packTlv("5F34", panSequence)
                                        + "9F1E083132333435363738");
                                cardData.put("5F24", expiryDate);
                                resultMap.putAll(cardData);
                            } else {
                                if (cardData != null && cardData.containsKey("DF75")) {
                                    controller.resultMap = cardData;
                                    this.session.controller.handler.sendEmptyMessage(1026);
                                    return;
                                }
                                resultMap.put("0000", "0001");
                            }
                        } else {
                            resultMap.put("0000", "0001");
                        }
                    }
                }
            } else {
                resultMap.put("0000", "0001");
            }
        } else {
            resultMap.put("0000", "0001");
        }

        controller.resultMap = resultMap;
        this.session.controller.handler.sendEmptyMessage(1026);
    }


    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                SwipeController controller = this.session.controller;
                BlueManager blueManager = controller.blueManager;
                HashMap resultMap = CharUtils.logAndCreateMap("BlueManager", "getCardNumber...");
                byte[] data = CharUtils.hexToBytes(BlueManager.packTlvWithLength("01", "06") + BlueManager.packTlvWithLength("02", "00000000ffffff000000"));
                byte[] response = blueManager.sendBytes(blueManager.lastCmd = CharUtils.buildPackageOrder('A', 'F', '/', '\u00d1', '"', blueManager.seq, data, '\u0003'), 0);
                CharUtils.appendHexLog(response, CharUtils.newStringBuilder("receiveRes::"), "BlueManager");
                if (response != null) {
                    if (response.length != 2 || response[0] != 48 || response[1] != 55) {
                        if (response.length <= 5) {
                            resultMap.put("0000", "0001");
                        } else {
                            // bytes 4 and 5 hold the status code
                            byte status1 = response[4];
                            byte status2 = response[5];
                            if (status1 == 48 && status2 == 48) {
                                resultMap.put("0000", "0000");
                                int length = response.length - 6;
                                byte[] payload = new byte[length];
                                System.arraycopy(response, 6, payload, 0, length);
                                Map cardData = CharUtils.entriesToMap(CharUtils.parseTlvs(payload), 2);
                                cardData.put("0A", cardData.get("0A"));
                                resultMap.putAll(cardData);
                            } else if (status1 != 48 || status2 != 55) {
                                if (status1 == 48 && status2 == 54) {
                                    resultMap.put("0000", "0003");
                                } else if (status1 != 48 || status2 != 57) {
                                    resultMap.put("0000", "0001");
                                } else {
                                    resultMap.put("0000", "0005");
                                }
                            } else {
                                resultMap.put("0000", "0002");
                            }
                        }
                    } else {
                        resultMap.put("0000", "0002");
                    }
                } else {
                    resultMap.put("0000", "0001");
                }

                controller.resultMap = resultMap;
                this.session.controller.handler.sendEmptyMessage(1022);
                break;
            }
            case 1: {
                StringBuilder builder = CharUtils.newStringBuilder("dealPBOCStandTrans before...");
                Log.d("CAFSwipeController", builder.append(String.valueOf(0)).toString());
                SwipeController controller = this.session.controller;
                BlueManager blueManager = controller.blueManager;
                String money = controller.money;
                Log.d("BlueManager", "dealPBOCStandTrans_RFCard...tradeType::0::money::" + money + "\tTransTypeCase:0");
                HashMap resultMap = new HashMap<>();
                String date = BlueManager.dateFormat.format(new Date());
                String time = BlueManager.timeFormat.format(new Date());
                String amount = CharUtils.formatAmount(money);
                String tlvStr = (date != null && !"".equals(date) ? BlueManager.packTlvWithLength("9A", date) : "")
                        + (time != null && !"".equals(time) ? BlueManager.packTlvWithLength("9F21", time) : "")
                        + (amount != null && !"".equals(amount) ? BlueManager.packTlvWithLength("9F02", amount) : "")
                        + BlueManager.packTlvWithLength("9F03", "000000000000")
                        + ("".equals("01") ? "" : BlueManager.packTlvWithLength("9C", "01"))
                        + BlueManager.packTlvWithLength("DF7C", "01") + BlueManager.packTlvWithLength("DF70", "00")
                        + BlueManager.packTlvWithLength("DF71", "06") + BlueManager.packTlvWithLength("DF72", "01")
                        + BlueManager.packTlvWithLength("DF73", "00") + BlueManager.packTlvWithLength("DF35",
                        "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F099B");
                Log.d("BlueManager", "tlvStr::" + tlvStr);
                byte[] data = CharUtils.hexToBytes(BlueManager.packTlvWithLength("01", tlvStr));
                byte[] response = blueManager.sendBytes(blueManager.lastCmd = CharUtils.buildPackageOrder('A', 'F', '/', '\u001c', '\b', blueManager.seq, data, '\u0003'), 0);
                CharUtils.appendHexLog(response, CharUtils.newStringBuilder("receiveRes::"), "BlueManager");
                if (response != null) {
                    if (response.length == 2 && response[0] == 48 && response[1] == 55) {
                        resultMap.put("0000", "0002");
                    } else if (response.length > 5) {
                        // bytes 4 and 5 hold the status code
                        byte status1 = response[4];
                        byte status2 = response[5];
                        if (status1 != 48 || status2 != 48) {
                            if (status1 == 48 && status2 == 55) {
                                resultMap.put("0000", "0002");
                            } else if ((status1 != 48 || status2 != 50) && (status1 != 48 || status2 != 54)) {
                                resultMap.put("0000", "0001");
                            } else {
                                resultMap.put("0000", "0003");
                            }
                        } else {
                            resultMap.put("0000", "0000");
                            int length = response.length - 6;
                            byte[] payload = new byte[length];
                            System.arraycopy(response, 6, payload, 0, length);
                            ArrayList<DeviceInfo> entries = CharUtils.parseTlvs(payload);
                            if (entries == null) {
                                resultMap.put("0000", "0001");
                            } else {
                                String cardTlv = entries.get(0).value;
                                if (cardTlv != null && !"".equals(cardTlv)) {
                                    Map cardData = CharUtils.entriesToMap(CharUtils.parseTlvs(CharUtils.hexToBytes(cardTlv)), 2);
                                    if (cardData != null && cardData.size() > 1) {
                                        cardData.put("57", cardData.get("57") == null ? "" : (String) cardData.get("57"));
                                        String issuerId = cardData.get("5A") == null ? "" : ((String) cardData.get("5A")).substring(0, 6);
                                        String aip = cardData.get("82") == null ? "" : (String) cardData.get("82");
                                        String dfName = cardData.get("84") == null ? "" : (String) cardData.get("84");
                                        String tvr = cardData.get("95") == null ? "" : (String) cardData.get("95");
                                        String transDate = cardData.get("9A") == null ? "" : (String) cardData.get("9A");
                                        String transType = cardData.get("9C") == null ? "" : (String) cardData.get("9C");
                                        String currencyCode = cardData.get("5F2A") == null ? "" : (String) cardData.get("5F2A");
                                        String amountAuthorized = cardData.get("9F02") == null ? "" : (String) cardData.get("9F02");
                                        String amountOther = cardData.get("9F03") == null ? "" : (String) cardData.get("9F03");
                                        String issuerAppData = cardData.get("9F10") == null ? "" : (String) cardData.get("9F10");
                                        String countryCode = cardData.get("9F1A") == null ? "" : (String) cardData.get("9F1A");
                                        String cryptogram = cardData.get("9F26") == null ? "" : (String) cardData.get("9F26");
                                        String cryptogramInfo = cardData.get("9F27") == null ? "" : (String) cardData.get("9F27");
                                        String terminalCapabilities = cardData.get("9F33") == null ? "" : (String) cardData.get("9F33");
                                        String cvmResults = cardData.get("9F34") == null ? "" : (String) cardData.get("9F34");
                                        String atc = cardData.get("9F36") == null ? "" : (String) cardData.get("9F36");
                                        String unpredictableNumber = cardData.get("9F37") == null ? "" : (String) cardData.get("9F37");
                                        String terminalType = cardData.get("9F35") == null ? "" : (String) cardData.get("9F35");
                                        String sequenceCounter = cardData.get("9F41") == null ? "" : (String) cardData.get("9F41");
                                        String expiryDate = cardData.get("5F24") == null ? "" : ((String) cardData.get("5F24")).substring(0, 4);
                                        String aid = cardData.get("9F06") == null ? "" : (String) cardData.get("9F06");
                                        String usageControl = cardData.get("9F07") == null ? "" : (String) cardData.get("9F07");
                                        if (cardData.get("42") != null && !"".equals(cardData.get("42"))) {
                                            issuerId = (String) cardData.get("42");
                                        }
                                        String appVersion = cardData.get("9F08") == null ? "" : (String) cardData.get("9F08");
                                        String terminalAppVersion = cardData.get("9F09") == null ? "" : (String) cardData.get("9F09");
                                        String panSequence = cardData.get("5F34") != null ? (String) cardData.get("5F34") : "";
                                        // Field 55: ICC data rebuilt from the card's tags
                                        cardData.put("55",
                                                BlueManager.packTlv("9F33", terminalCapabilities) + BlueManager.packTlv("95", tvr)
                                                + BlueManager.packTlv("9F1A", countryCode) + BlueManager.packTlv("9A", transDate)
                                                + BlueManager.packTlv("9F37", unpredictableNumber) + BlueManager.packTlv("82", aip)
                                                + BlueManager.packTlv("9F36", atc) + BlueManager.packTlv("9F26", cryptogram)
                                                + BlueManager.packTlv("9F10", issuerAppData) + BlueManager.packTlv("9C", transType)
                                                + BlueManager.packTlv("9F02", amountAuthorized) + BlueManager.packTlv("5F2A", currencyCode)
                                                + BlueManager.packTlv("9F03", amountOther) + BlueManager.packTlv("9F34", cvmResults)
                                                + BlueManager.packTlv("9F27", cryptogramInfo) + BlueManager.packTlv("84", dfName)
                                                + BlueManager.packTlv("9F35", terminalType) + BlueManager.packTlv("9F41", sequenceCounter)
                                                + BlueManager.packTlv("9F06", aid) + BlueManager.packTlv("9F07", usageControl)
                                                + BlueManager.packTlv("42", issuerId) + BlueManager.packTlv("9F08", appVersion)
                                                + BlueManager.packTlv("9F09", terminalAppVersion) + BlueManager.packTlv("5F34", panSequence)
                                                + "9F1E083132333435363738");
                                        cardData.put("5F24", expiryDate);
                                        resultMap.putAll(cardData);
                                    } else {
                                        if (cardData != null && cardData.containsKey("DF75")) {
                                            controller.resultMap = cardData;
                                            this.session.controller.handler.sendEmptyMessage(1026);
                                            return;
                                        }
                                        resultMap.put("0000", "0001");
                                    }
                                } else {
                                    resultMap.put("0000", "0001");
                                }
                            }
                        }
                    } else {
                        resultMap.put("0000", "0001");
                    }
                } else {
                    resultMap.put("0000", "0001");
                }

                controller.resultMap = resultMap;
                this.session.controller.handler.sendEmptyMessage(1026);
                break;
            }
            case 2:
                this.dealPbocStandTrans();
                break;
            case 3: {
                SwipeController controller = this.session.controller;
                controller.blueManager.cancelTrans();
                break;
            }
            default: {
                BlueManager blueManager = this.session.controller.blueManager;
                blueManager.nextSeq();
                byte[] data = CharUtils.hexToBytes("00");
                byte[] order = CharUtils.buildPackageOrder('A', 'F', '/', '\u001d', '\b', blueManager.seq, data, '\u0003');
                blueManager.lastCmd = order;
                CharUtils.appendHexLog(order, CharUtils.newStringBuilder("sendOrder_onlySend::endBytes::"), "BlueManager");
                Log.e("BlueManager", CharUtils.newStringBuilder("connectDevice == null:").append(blueManager.socketManager == null).toString());
                int sendCount;
                if (!blueManager.bleMode) {
                    ConnectThread connectDevice = blueManager.socketManager;
                    if (connectDevice.blueSocket.connected) {
                        CharUtils.appendHexLog(order, CharUtils.newStringBuilder("orderStr::"), "ConnectDevice");
                        sendCount = connectDevice.blueSocket.sendData(order, 30);
                        Log.d("ConnectDevice", "l::" + sendCount);
                        if (sendCount != order.length) {
                            sendCount = 0;
                        }
                    } else {
                        sendCount = 0;
                    }
                } else {
                    BleCentral bleCentral = blueManager.bleManager;
                    CharUtils.appendHexLog(order, CharUtils.newStringBuilder("orderStr::"), "BleDevice");
                    if (bleCentral.connection.sendAndReceive(order, 30).length > 1) {
                        sendCount = 1;
                    } else {
                        sendCount = 0;
                    }
                }
                Log.d("BlueManager", "cancleTrans_onlySend::sendCount::" + sendCount);
            }
        }

    }


}
