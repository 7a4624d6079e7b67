/*
 * Declares the callbacks through which reader events reach a listener. Every method returns void,
 * so all data arrives as arguments: string maps named tlvs, a CardType with a ksn string, a
 * progress float, int codes for timeouts and states, and a list of CardRecord devices.
 */
package app.swipe;

import java.util.List;
import java.util.Map;

public interface CardReaderListener {

    void onReturnESignature(String signature);

    void onDeviceConnected();

    void onWaitingForDevice();

    void onDeviceScanning();

    void onCancel();

    void onReset();

    void onReturnDeviceInfo(Map<String, String> tlvs);

    void onReturnMoney(String content);

    void onSwiperCancelled();

    void onFirmwareUpdateSuccess();

    void onTagsRead(Map<String, String> tlvs);

    void onDeviceScanStopped();

    void onNeedInsertICCard();

    void onError(String error);

    void onResponse(Map<String, String> tlvs);

    void onCardTypeSelected(CardType cardType, String ksn);

    void onSuccess();

    void onDeviceConnectFailed();

    void onConfigured(Map<String, String> tlvs);

    void onApduResponse(int code, Map<String, String> tlvs, String message);

    void onProgress(float progress);

    void onStatus(String content);

    void onDeviceDisconnected();

    void onTimeout(int reason);

    void onState(int state);

    void onDeviceListRefresh(List<CardRecord> devices);
}
