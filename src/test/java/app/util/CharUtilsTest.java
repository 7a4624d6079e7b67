package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.widget.WithHint;

import app.swipe.CardRecord;
import bluetooth2.BlueManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CharUtilsTest {

    @Test
    public void framesCarryBcdLengthAndLrc() {
        byte[] empty = CharUtils.buildPackageOrder('A', 'F', '/', '\u00f1', '\u0001', '\u0003', null, '\u0003');
        assertEquals("414600042FF1010303", CharUtils.bytesToHex(empty).substring(0, 18));
        assertEquals((byte) (0x04 ^ '/' ^ 0xF1 ^ 0x01 ^ 0x03), empty[empty.length - 1]);
        byte[] data = new byte[12];
        data[11] = 0x55;
        byte[] framed = CharUtils.buildPackageOrder('A', 'F', '/', '\u001d', '\u0008', '\u0001', data, '\u0003');
        assertEquals(2 + 2 + 4 + 12 + 2, framed.length);
        assertEquals(0x00, framed[2]);
        assertEquals(0x16, framed[3]);
        assertEquals(0x03, framed[framed.length - 2]);
        assertEquals((byte) (0x16 ^ '/' ^ 0x1D ^ 0x08 ^ 0x01 ^ 0x55), framed[framed.length - 1]);
    }

    @Test
    public void tlvsParseOneAndTwoByteTagsAndLongLengths() {
        byte[] value = new byte[200];
        value[199] = (byte) 0xAB;
        String hex = "5A02ABCD" + "9F02060000000012 34".replace(" ", "") + "DF7581C8" + CharUtils.bytesToHex(value)
                + "0182000101" + "8400";
        Map<String, String> map = CharUtils.entriesToMap(CharUtils.parseTlvs(CharUtils.hexToBytes(hex)), 2);
        assertEquals("ABCD", map.get("5A"));
        assertEquals("000000001234", map.get("9F02"));
        assertEquals(CharUtils.bytesToHex(value), map.get("DF75"));
        assertEquals("01", map.get("01"));
        assertEquals("", map.get("84"));
        assertEquals(5, map.size());

        assertNull(CharUtils.parseTlvs(CharUtils.hexToBytes("5A03ABCD")));
        assertNull(CharUtils.parseTlvs(CharUtils.hexToBytes("5A")));
        assertNull(CharUtils.parseTlvs(CharUtils.hexToBytes("9F02")));
        assertNull(CharUtils.parseTlvs(CharUtils.hexToBytes("5A81")));
        assertNull(CharUtils.entriesToMap(null, 2));
    }

    @Test
    public void entriesToMapDecodesByMode() {
        byte[] bytes = CharUtils.hexToBytes("0103414243" + "5F2002C3A9");
        Map<String, String> text = CharUtils.entriesToMap(CharUtils.parseTlvs(bytes), 0);
        assertEquals("ABC", text.get("01"));
        assertEquals("\u00e9", text.get("5F20"));
        Map<String, String> chars = CharUtils.entriesToMap(CharUtils.parseTlvs(bytes), 1);
        assertEquals("\u00c3\u00a9", chars.get("5F20"));
        Map<String, String> hex = CharUtils.entriesToMap(CharUtils.parseTlvs(bytes), 2);
        assertEquals("C3A9", hex.get("5F20"));
    }

    @Test
    public void hexRoundTripsHighBytesAndRefusesOddText() {
        byte[] bytes = {0x00, 0x0A, 0x7F, (byte) 0x80, (byte) 0xAB, (byte) 0xFF};
        assertEquals("000A7F80ABFF", CharUtils.bytesToHex(bytes));
        assertArrayEquals(bytes, CharUtils.hexToBytes("000a7f80abff"));
        assertNull(CharUtils.hexToBytes("ABC"));
        assertEquals("", CharUtils.bytesToHex(null));
    }

    @Test
    public void packedTlvsTakeTheirLengthForm() {
        assertEquals("9F0206000000001234", BlueManager.packTlv("9F02", "000000001234"));
        assertEquals("0102" + "ABCD", BlueManager.packTlvWithLength("01", "ABCD"));
        String value127 = "AB".repeat(127);
        assertEquals("017F" + value127, BlueManager.packTlvWithLength("01", value127));
        String value200 = "AB".repeat(200);
        assertEquals("0181C8" + value200, BlueManager.packTlvWithLength("01", value200));
        String value300 = "AB".repeat(300);
        assertEquals("0182012C" + value300, BlueManager.packTlvWithLength("01", value300));
    }

    @Test
    public void trimBytesDropsPaddingAtBothEnds() {
        assertEquals("SN 01", new String(CharUtils.trimBytes(new byte[] {0, ' ', 'S', 'N', ' ', '0', '1', '\n', 0})));
        assertArrayEquals(new byte[] {(byte) 0xFF}, CharUtils.trimBytes(new byte[] {0, (byte) 0xFF, 0}));
        assertEquals(0, CharUtils.trimBytes(new byte[] {0, 0}).length);
    }

    @Test
    public void amountsArePaddedToTenDigitsAndTwoDecimals() {
        assertEquals("000000012300", CharUtils.formatAmount("123"));
        assertEquals("000000000100", CharUtils.formatAmount("1."));
        assertEquals("000000000150", CharUtils.formatAmount("1.5"));
        assertEquals("000000000123", CharUtils.formatAmount("1.23"));
        assertEquals("000000000123", CharUtils.formatAmount("1.239"));
        assertEquals("", CharUtils.formatAmount("1.2.3"));
        assertEquals(0.33f, CharUtils.divideToFloat(1, 3), 0f);
        assertEquals(0.67f, CharUtils.divideToFloat(2, 3), 0f);
        assertEquals(0.13f, CharUtils.divideToFloat(1, 8), 0f);
    }

    @Test
    public void lookupsFollowTheirRules() {
        assertFalse(CharUtils.containsAny(null, List.of("MPOS")));
        assertFalse(CharUtils.containsAny("", null));
        assertTrue(CharUtils.containsAny("anything", null));
        assertTrue(CharUtils.containsAny("MPOS-A1", Arrays.asList("XX", "POS")));
        assertFalse(CharUtils.containsAny("mpos-a1", List.of("POS")));
        List<CardRecord> records = List.of(new CardRecord("A", "00:11:22:33:44:AA", ""));
        assertTrue(CharUtils.containsCode("00:11:22:33:44:aa", records));
        assertFalse(CharUtils.containsCode("00:11:22:33:44:AB", records));
    }

    @Test
    public void appPermissionIsRefusedGrantedOrBlockedByItsOp() {
        Application app = RuntimeEnvironment.getApplication();
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        assertEquals(-1, CharUtils.checkAppPermission(app, permission));
        shadowOf(app).grantPermissions(permission);
        assertEquals(0, CharUtils.checkAppPermission(app, permission));
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_FINE_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(-2, CharUtils.checkAppPermission(app, permission));
    }

    static class HintLayout extends FrameLayout implements WithHint {
        final String hint;

        HintLayout(Context context, String hint) {
            super(context);
            this.hint = hint;
        }

        @Override
        public CharSequence getHint() {
            return hint;
        }
    }

    @Test
    public void theNearestHintAncestorGivesTheHint() {
        Context context = RuntimeEnvironment.getApplication();
        HintLayout outer = new HintLayout(context, "outer");
        HintLayout inner = new HintLayout(context, "inner");
        FrameLayout plain = new FrameLayout(context);
        EditText field = new EditText(context);
        outer.addView(inner);
        inner.addView(plain);
        plain.addView(field);
        InputConnection connection = new BaseInputConnection(field, false);
        EditorInfo info = new EditorInfo();
        assertSame(connection, CharUtils.applyHintText(connection, info, field));
        assertEquals("inner", info.hintText);
        EditorInfo hinted = new EditorInfo();
        hinted.hintText = "own";
        CharUtils.applyHintText(connection, hinted, field);
        assertEquals("own", hinted.hintText);
    }
}
