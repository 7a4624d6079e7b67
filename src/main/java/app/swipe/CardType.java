/*
 * The four card kinds that onCardTypeSelected passes to a CardReaderListener together with a ksn
 * string.
 */
package app.swipe;

public enum CardType {

    /**
     * 全部卡
     */
    ALL_CARD,

    /**
     * 磁卡
     */
    MAGNETIC_CARD,

    /**
     * IC卡
     */
    IC_CARD,

    /**
     * RF卡
     */
    RF_CARD;

    private CardType() {
    }
}
