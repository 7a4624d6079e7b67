package com.service.testassetes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import app.swipe.CardRecord;
import app.util.CharUtils;
import ble.BleConnection;
import bluetooth2.BlueManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import reader.CardReader;

/** BLE readers through MainActivity, BleCentral and BleConnection, with the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class BleReaderTest {
    private final CardReader reader = new CardReader("MPOS-B2", "00:11:22:33:44:AA");
    private MainActivity main;

    @Before
    public void setUp() {
        main = Support.readerScreen(reader, false).get();
    }

    @After
    public void tearDown() {
        Support.reset();
    }

    private ListView list() {
        return main.findViewById(R.id.devicemanager_listv);
    }

    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void scanListsTheReaderOnceAndStops() throws InterruptedException {
        assertTrue(BlueManager.instance.bleMode);
        Support.waitFor(() -> list().getAdapter().getCount() > 0);
        assertEquals(1, list().getAdapter().getCount()); // onResume scans twice
        assertEquals("MPOS-B2", ((CardRecord) list().getAdapter().getItem(0)).label);
        assertTrue(scanning());
        Button scan = main.findViewById(R.id.buttonSearch);
        main.onClick(scan);
        assertFalse(scanning());
        assertEquals("Scan", scan.getText().toString());
    }

    @Test
    public void theScanEndsByItselfAfterThirtySeconds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(scanning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(scanning());
        assertEquals("Scan", ((Button) main.findViewById(R.id.buttonSearch)).getText().toString());
    }

    @Test
    public void aTapConnectsOverGattAndReadsTheDeviceInfo() throws InterruptedException {
        Support calls = Support.connect(main);
        Support.waitFor(() -> "MPOS-B2".equals(main.nameView.getText().toString()));
        assertEquals("Reader connected", ShadowToast.getTextOfLatestToast());
        Map<?, ?> info = (Map<?, ?>) calls.args.get("onReturnDeviceInfo")[0];
        assertEquals("SN20260001", info.get("TERMINALSN"));
        assertEquals("FFFF9876543210E00001", info.get("KSN"));
    }

    @Test
    public void aReaderThatCannotBeConnectedGivesConnectFailed() throws InterruptedException {
        reader.connectable = false;
        Support.waitFor(() -> list().getAdapter().getCount() > 0);
        shadowOf(list()).performItemClick(0);
        Support.waitFor(() -> "Connect failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.mainLayout.isShown());
    }

    @Test
    public void longFramesGoInPiecesAndAnswersComeWhole() throws InterruptedException {
        Support.connect(main);
        BleConnection connection = BlueManager.instance.bleManager.connection;
        byte[] data = new byte[60];
        byte[] request = CharUtils.buildPackageOrder('A', 'F', '/', '\u00d1', '"', '\u0001', data, '\u0003');
        reader.magneticCard.put("0B", CharUtils.bytesToHex(new byte[40]));
        byte[] answer = connection.sendAndReceive(request, 5);
        assertEquals(request.length % 20, shadowOf(connection.bluetoothGatt).getLatestWrittenBytes().length);
        assertTrue(reader.requests.get(reader.requests.size() - 1).endsWith(CharUtils.bytesToHex(data)));
        assertTrue(answer.length > 40);
        assertEquals(answer.length, ((answer[2] & 255) << 8) + (answer[3] & 255) + 6);
        assertArrayEquals(new byte[] {'0', '0'}, new byte[] {answer[8], answer[9]});

        reader.status = null;
        long start = System.currentTimeMillis();
        assertArrayEquals(new byte[] {0x30, 0x37}, connection.sendAndReceive(request, 1));
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void backClosesTheGattLink() throws InterruptedException {
        Support.connect(main);
        BleConnection connection = BlueManager.instance.bleManager.connection;
        main.onBackPressed();
        assertTrue(reader.requests.get(reader.requests.size() - 1).startsWith("1D08"));
        assertTrue(shadowOf(connection.bluetoothGatt).isClosed());
        Support.waitFor(() -> "Reader disconnected".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDisconnectFromTheReaderIsReported() throws Exception {
        Support.connect(main);
        reader.disconnect();
        Support.waitFor(() -> "Reader disconnected".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MainActivity.controller.initialized);
        assertEquals("  ", main.nameView.getText().toString());
    }
}
