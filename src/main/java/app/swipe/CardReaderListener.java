package app.swipe;

import java.util.List;
import java.util.Map;

/**
 * Callbacks from the card reader; every tlvs map is keyed by uppercase hex tag.
 */
public interface CardReaderListener {

    void onCardNumber(String cardNumber);

    void onCardRemoved();

    void onStart();

    void onStop2();

    void onCancel();

    void onReset();

    void onDataReceived(Map<String, String> tlvs2);

    void onMessage(String content);

    void onConnected();

    void onDisconnected();

    void onTagsRead(Map<String, String> tlvs);

    void onTimeout();

    void onPowerOn();

    void onError(String error);

    void onResponse(Map<String, String> tlvs);

    void onCardTypeSelected(CardType cardType, String name);

    void onSuccess();

    void onFailure();

    void onConfigured(Map<String, String> tlvs);

    void onApduResponse(int code, Map<String, String> tlvs, String message);

    void onProgress(float progress);

    void onStatus(String content);

    void onEnd();

    void onCode(int reason);

    void onState(int state);

    void onCardList(List<CardRecord> codes);
}
