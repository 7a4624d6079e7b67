package com.service.testassetes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import app.swipe.CardType;
import app.swipe.SwipeController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import reader.CardReader;

/** SwipeMessageHandler and BlueManagerTask against the stand-in reader over a classic link. */
@RunWith(RobolectricTestRunner.class)
public class CardReadingTest {
    /**
     * One reader per test. Its magneticCard and chipCard maps are filled in setUp before any
     * connect.
     */
    private final CardReader reader = new CardReader("MPOS-A1", "00:11:22:33:44:55");
    private SwipeController controller;
    private Support calls;

    @Before
    public void setUp() {
        // Swipe fields by key: 05 is the card number with a trailing F, 06 the expiry, 08 the
        // service code, 0A the second track and 0B the third. CARDNUMBER is expected without the
        // F.
        reader.magneticCard.put("05", "6222021234567890123F");
        reader.magneticCard.put("06", "2512");
        reader.magneticCard.put("08", "0201");
        reader.magneticCard.put("0A", "6222021234567890123D2512201000");
        reader.magneticCard.put("0B", "996222021234567890123D156156");
        // The chip and contactless reads build ICDATA, TRACK2, CARDNUMBER, CRDSQN and EXPIRED from
        // these tags. EXPIRED keeps the first four digits of 5F24, so 251231 gives 2512.
        reader.chipCard.put("5A", "6222021234567890123F");
        reader.chipCard.put("57", "6222021234567890123D25122010");
        reader.chipCard.put("5F24", "251231");
        reader.chipCard.put("5F34", "01");
        reader.chipCard.put("9F26", "1122334455667788");
        reader.chipCard.put("82", "7C00");
        // Each test sets controller through connect or alone before using it.
        controller = null;
    }

    @After
    public void tearDown() {
        Support.reset();
    }

    private void connect() throws InterruptedException {
        MainActivity main = Support.readerScreen(reader, true).get();
        Support.connect(main);
        controller = MainActivity.controller;
        calls = Support.record(controller);
    }

    /** A controller with no reader, for the handler's rules alone. */
    private void alone() {
        // The reader argument is null, so only messages dispatched by hand drive this controller.
        controller = new SwipeController(org.robolectric.RuntimeEnvironment.getApplication(), null);
        calls = Support.record(controller);
    }

    /**
     * Pairs a flat key, value list into a map. An odd count throws on the last key.
     */
    private static Map<String, String> answer(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private Map<?, ?> readCard(String type) throws InterruptedException {
        // The 0000 key carries the status, 01 the card type and 02 the KSN. onCardTypeSelected
        // gets the KSN as its second argument.
        controller.resultMap = answer("0000", "0000", "01", type, "02", "KSN-1");
        // The message is sent rather than dispatched, so the read runs through the looper and the
        // reader link. The wait below covers that.
        controller.handler.sendEmptyMessage(1014);
        Support.waitFor(() -> calls.calls.contains("onTagsRead"));
        assertEquals("KSN-1", calls.args.get("onCardTypeSelected")[1]);
        assertFalse(controller.busy);
        return (Map<?, ?>) calls.args.get("onTagsRead")[0];
    }

    private void handle(int code, String... keysAndValues) {
        controller.resultMap = answer(keysAndValues);
        // Dispatched on the calling thread, so most answers are recorded before this returns. 1073
        // is the exception.
        controller.handler.dispatchMessage(Message.obtain(null, code));
    }

    private Object last(String callback) {
        // Throws NullPointerException if the callback was never recorded.
        return calls.args.get(callback)[0];
    }

    @Test
    public void aSwipedCardIsRead() throws InterruptedException {
        connect();
        Map<?, ?> tags = readCard("01");
        assertEquals(CardType.MAGNETIC_CARD, controller.cardType);
        assertEquals("6222021234567890123", tags.get("CARDNUMBER"));
        assertEquals("2512", tags.get("EXPIRED"));
        assertEquals("6222021234567890123D2512201000", tags.get("TRACK2"));
        // Counts the characters of TRACK2: 19 digits, the separator and 10 more give 30.
        assertEquals("30", tags.get("TRACK2LENGTH"));
        assertEquals("996222021234567890123D156156", tags.get("TRACK3"));
        assertEquals("01", tags.get("NEEDPIN"));
        // A swipe read ends with a D122 request. Chip reads end with 1C05 and contactless reads
        // with 1C08.
        assertTrue(reader.requests.get(reader.requests.size() - 1).startsWith("D122"));
    }

    @Test
    public void aChipCardIsReadWithTheAmount() throws InterruptedException {
        connect();
        controller.money = "12.34";
        Map<?, ?> tags = readCard("02");
        assertEquals(CardType.IC_CARD, controller.cardType);
        assertTrue(reader.requests.get(reader.requests.size() - 1).startsWith("1C05"));
        String icData = (String) tags.get("ICDATA");
        assertTrue(icData, icData.startsWith("9F33009500") && icData.endsWith("9F1E083132333435363738"));
        assertTrue(icData, icData.contains("82027C00") && icData.contains("9F26081122334455667788"));
        // The amount 12.34 appears as the twelve digits 000000001234, after tag 9F02 and length
        // 06.
        assertTrue(icData, icData.contains("9F0206000000001234"));
        assertEquals("6222021234567890123D25122010", tags.get("TRACK2"));
        assertEquals("6222021234567890123", tags.get("CARDNUMBER"));
        assertEquals("01", tags.get("CRDSQN"));
        assertEquals("2512", tags.get("EXPIRED"));
        assertEquals("00", tags.get("NEEDPIN"));
        assertEquals("01", tags.get("ICCARDFLAG"));
    }

    @Test
    public void aContactlessCardIsRead() throws InterruptedException {
        connect();
        reader.df75 = "9099";
        Map<?, ?> tags = readCard("03");
        assertEquals(CardType.RF_CARD, controller.cardType);
        assertTrue(reader.requests.get(reader.requests.size() - 1).startsWith("1C08"));
        // No amount was set, so the same field carries twelve zeros.
        assertTrue(((String) tags.get("ICDATA")).contains("9F0206000000000000"));
        assertEquals("01", tags.get("NEEDPIN"));
    }

    @Test
    public void bothCancelsReachTheReader() throws InterruptedException {
        connect();
        reader.requests.clear();
        controller.handler.sendEmptyMessage(1065);
        // Waiting for each request before sending the next keeps the two cancels in order.
        Support.waitFor(() -> reader.requests.size() == 1);
        controller.handler.sendEmptyMessage(1066);
        Support.waitFor(() -> reader.requests.size() == 2);
        assertTrue(reader.requests.get(0).startsWith("1D08") && reader.requests.get(1).startsWith("1D08"));
    }

    @Test
    public void theSignatureIsReadInBlocks() throws InterruptedException {
        connect();
        reader.signature = new byte[450];
        for (int i = 0; i < reader.signature.length; i++) {
            reader.signature[i] = (byte) i;
        }
        // 01C2 is 450 in hex, the length of the signature filled above.
        handle(1073, "0000", "0000", "01", "01C2");
        assertFalse(calls.calls.contains("onReturnESignature")); // the looper is not held while the blocks are read
        Support.waitFor(() -> calls.calls.contains("onReturnESignature"));
        StringBuilder whole = new StringBuilder();
        for (byte b : reader.signature) {
            whole.append(String.format("%02X", b));
        }
        assertEquals(whole.toString(), last("onReturnESignature"));
        // The 450 bytes are fetched in three 9502 requests.
        assertEquals(3, reader.requests.stream().filter(r -> r.startsWith("9502")).count());

        assertEquals(1001, signature("01F4")); // 500 bytes: the last block is past the signature
        // 101F4 has five digits and gives the same failure as a missing length.
        assertEquals(4001, signature("101F4"));
        assertEquals(4001, signature(null));
    }

    /** The state that a signature of this length gives. */
    private Object signature(String length) throws InterruptedException {
        // Cleared so the wait below sees only this call's onState.
        calls.calls.clear();
        handle(1073, "0000", "0000", "01", length);
        Support.waitFor(() -> calls.calls.contains("onState"));
        return last("onState");
    }

    @Test
    public void answersReachTheirCallbacks() {
        alone();
        handle(1032, "0000", "0000", "01", "A1B2C3D4");
        assertEquals(answer("PINBLOCK", "A1B2C3D4"), last("onResponse"));
        handle(1068, "0000", "0000", "01", "000000001000");
        assertEquals("000000001000", last("onReturnMoney"));
        handle(1074, "0000", "0000");
        assertTrue(calls.calls.contains("onSuccess"));
        handle(1076, "0000", "0000");
        assertTrue(calls.calls.contains("onReset"));
        handle(1077, "0000", "0000", "isNewVer", "true", "KEY", "k");
        assertEquals("true", ((Map<?, ?>) last("onConfigured")).get("isNewVer"));
        handle(1078, "0000", "0000", "FILE_FULLPATH", "/sdcard/fw.bin");
        assertEquals("/sdcard/fw.bin", last("onStatus"));
        // The value under 02 is passed as the third onApduResponse argument. The call also ends in
        // onState 1009.
        handle(1028, "0000", "0000", "02", "9F2608", "DF75", "01", "DF76", "01");
        assertEquals(1, last("onApduResponse"));
        assertEquals("9F2608", calls.args.get("onApduResponse")[2]);
        assertEquals(1009, last("onState"));
    }

    // ---- the rules underneath

    @Test
    public void statusCodesMapToTheirCallbacks() throws InterruptedException {
        alone();
        // Each row holds a message code, a status, the callback expected last and, when not null,
        // its first argument. A status of 0000 with no data gives 1001 for 1068 and 1032, but 2008
        // for 1028.
        Object[][] table = {
            {1022, "0001", "onState", 1001}, {1022, "0002", "onTimeout", 9004}, {1022, "0003", "onState", 2005},
            {1022, "0005", "onNeedInsertICCard", null},
            {1026, "0001", "onState", 1001}, {1026, "0002", "onTimeout", 9011}, {1026, "0003", "onState", 2006},
            {1014, "0001", "onState", 1001}, {1014, "0002", "onTimeout", 9003}, {1014, "0006", "onCancel", null},
            {1014, "0007", "onSwiperCancelled", null}, {1014, "0009", "onError", "0009"},
            {1074, "0001", "onState", 1001}, {1074, "0002", "onTimeout", 9008}, {1074, "0006", "onCancel", null},
            {1068, "0002", "onTimeout", 9008}, {1068, "0000", "onState", 1001},
            {1073, "0002", "onTimeout", 9008}, {1073, "0007", "onSwiperCancelled", null},
            {1032, "0002", "onTimeout", 9007}, {1032, "0006", "onCancel", null}, {1032, "0000", "onState", 1001},
            {1028, "0002", "onTimeout", 9010}, {1028, "0003", "onState", 2006}, {1028, "0000", "onState", 2008},
            {1076, "0002", "onTimeout", 9013}, {1076, "0007", "onSwiperCancelled", null},
            {1077, "0012", "onState", 1107}, {1077, "0009", "onState", 1108}, {1078, "0010", "onState", 1109},
            {1078, "0011", "onState", 1111},
        };
        for (Object[] row : table) {
            // Only the last recorded callback is checked, so the list is emptied for each row.
            calls.calls.clear();
            handle((Integer) row[0], "0000", (String) row[1]);
            Support.waitFor(() -> !calls.calls.isEmpty()); // 1073 answers from its own thread
            String where = row[0] + " " + row[1];
            assertEquals(where, row[2], calls.calls.get(calls.calls.size() - 1));
            if (row[3] != null) {
                assertEquals(where, row[3], last((String) row[2]));
            }
        }
        // The first 0008 reports onDeviceDisconnected and clears initialized. The second, with
        // initialized already false, reports nothing.
        controller.initialized = true;
        handle(1076, "0000", "0008");
        handle(1076, "0000", "0008");
        assertEquals(1, calls.calls.stream().filter("onDeviceDisconnected"::equals).count());
        assertFalse(controller.initialized);
    }

    @Test
    public void aSwipeWithoutServiceCodeOrCardNumberIsRejected() {
        alone();
        String[] card = {"0000", "0000", "01", "00", "05", "6222F", "06", "2512", "08", "0201", "0A", "6222D2512"};
        // A missing, empty, 00 or FF service code is refused with 2002, even though the other
        // fields are present.
        for (String serviceCode : new String[] {null, "", "00", "FF"}) {
            Map<String, String> map = answer(card);
            map.put("08", serviceCode);
            controller.resultMap = map;
            controller.handler.dispatchMessage(Message.obtain(null, 1022));
            assertEquals(2002, last("onState"));
        }
        // A swipe with no card number, with no expiry, or with card type 01 and no track data
        // fails with 1002.
        handle(1022, "0000", "0000", "01", "00", "06", "2512");
        assertEquals(1002, last("onState"));
        handle(1022, "0000", "0000", "01", "00", "05", "6222F");
        assertEquals(1002, last("onState"));
        handle(1022, "0000", "0000", "01", "01", "05", "6222F", "06", "2512");
        assertEquals(1002, last("onState"));
        assertFalse(calls.calls.contains("onTagsRead"));
        assertNull(controller.infoMap);
    }

    @Test
    public void theChipReadFollowsDf75() {
        alone();
        // With DF75 0 and no 5F34 or 5F24, CRDSQN and EXPIRED fall back to 00.
        handle(1026, "0000", "0000", "DF75", "0", "55", "9F2608", "57", "6222D2512");
        assertEquals("01", ((Map<?, ?>) last("onTagsRead")).get("NEEDPIN"));
        assertEquals("00", ((Map<?, ?>) last("onTagsRead")).get("CRDSQN"));
        assertEquals("00", ((Map<?, ?>) last("onTagsRead")).get("EXPIRED"));
        // DF75 6985 is reported as onState 6985, a number. 69X5 is not a number, so it goes to
        // onError unchanged.
        handle(1026, "0000", "0000", "DF75", "6985", "57", "6222D2512");
        assertEquals(6985, last("onState"));
        handle(1026, "0000", "0000", "DF75", "69X5", "57", "6222D2512");
        assertEquals("69X5", last("onError"));
        // 9000 without tag 57 gives 2002. A card number made only of F digits gives 1002.
        handle(1026, "0000", "0000", "DF75", "9000");
        assertEquals(2002, last("onState"));
        handle(1026, "0000", "0000", "DF75", "9000", "57", "6222D2512", "5A", "FFFF");
        assertEquals(1002, last("onState"));
        assertNull(controller.infoMap);
    }

    @Test
    public void anUnknownCardTypeIsAFailure() {
        alone();
        controller.cardType = CardType.RF_CARD;
        // Card type 4 matches none of 01, 02 and 03, so the read fails with 1001 even though
        // cardType was already set.
        handle(1014, "0000", "0000", "01", "4", "02", "KSN-2");
        assertEquals(1001, last("onState"));
        assertFalse(calls.calls.contains("onCardTypeSelected"));
        assertFalse(calls.calls.contains("onTagsRead"));
    }
}
