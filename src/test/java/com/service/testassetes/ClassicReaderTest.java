package com.service.testassetes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import app.swipe.CardRecord;
import app.swipe.SwipeController;
import ble.BleCentral;
import ble.BleConnection;
import bluetooth2.BlueManager;
import bluetooth2.BluetoothReceiver;
import callback.BluetoothCallback;
import ui.ProgressDialogs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import reader.CardReader;
import reader.ReaderSocketShadow;

/** Classic Bluetooth through MainActivity, with the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class ClassicReaderTest {
    private CardReader reader;
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void setUp() {
        // The same name and address are used in every test. The second reader in the scan test has
        // no name.
        reader = new CardReader("MPOS-A1", "00:11:22:33:44:55");
        screen = Support.readerScreen(reader, true);
        main = screen.get();
    }

    @After
    public void tearDown() {
        Support.reset();
    }

    private ListView list() {
        return main.findViewById(R.id.devicemanager_listv);
    }

    @Test
    public void scanListsEachReaderOnceAndStops() throws InterruptedException {
        // A reader with no name is listed by its address without colons.
        new CardReader(null, "00:11:22:33:44:66").placeInRange();
        Button scan = main.findViewById(R.id.buttonSearch);
        // onResume already started a scan, so the first click stops it and the second starts a
        // fresh one.
        main.onClick(scan); // stop the scan that onResume started
        Support.waitFor(() -> true);
        main.onClick(scan);
        assertEquals("Stop scan", scan.getText().toString());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        Support.waitFor(() -> list().getAdapter().getCount() == 2);
        assertFalse(ProgressDialogs.dialog.isShowing());
        assertEquals("MPOS-A1", ((CardRecord) list().getAdapter().getItem(0)).label);
        assertEquals("001122334466", ((CardRecord) list().getAdapter().getItem(1)).label);
        // A second report of a listed reader does not add a row.
        reader.found();
        Support.waitFor(() -> true);
        assertEquals(2, list().getAdapter().getCount());

        main.onClick(scan);
        assertEquals("Scan", scan.getText().toString());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(View.GONE, main.findViewById(R.id.scan_progress).getVisibility());
    }

    @Test
    public void theEndOfDiscoveryResetsTheScanButton() throws InterruptedException {
        Button scan = main.findViewById(R.id.buttonSearch);
        assertEquals("Stop scan", scan.getText().toString());
        // The end of discovery alone, with no click, puts the button back to Scan.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Support.waitFor(() -> !main.scanning);
        assertEquals("Scan", scan.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.scan_progress).getVisibility());
    }

    @Test
    public void aTapConnectsAndReadsTheDeviceInfo() throws InterruptedException {
        Support calls = Support.connect(main);
        // Connecting also opens Txn.
        assertEquals(Txn.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Support.waitFor(() -> "MPOS-A1".equals(main.nameView.getText().toString()));
        assertEquals(View.GONE, main.mainLayout.getVisibility());
        assertEquals("Reader connected", ShadowToast.getTextOfLatestToast());
        Map<?, ?> info = (Map<?, ?>) calls.args.get("onReturnDeviceInfo")[0];
        assertEquals("SN20260001", info.get("TERMINALSN"));
        assertEquals("FFFF9876543210E00001", info.get("KSN"));
        assertEquals("V2.1.07", MainActivity.controller.firmwareVersion);
        // The first request after connecting is F101, which fills onReturnDeviceInfo and
        // firmwareVersion.
        assertTrue(reader.requests.get(0).startsWith("F101"));
    }

    @Test
    public void aReaderThatCannotBeConnectedGivesConnectFailed() throws InterruptedException {
        reader.connectable = false;
        Support.waitFor(() -> list().getAdapter().getCount() > 0);
        shadowOf(list()).performItemClick(0);
        // mainLayout is shown while the connect runs and hidden again on failure.
        assertEquals(View.VISIBLE, main.mainLayout.getVisibility());
        Support.waitFor(() -> "Connect failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.mainLayout.getVisibility());
        assertFalse(MainActivity.controller.initialized);
        // Lifting the refusal shows whether the socket can still be used.
        BluetoothSocket socket = MainActivity.controller.blueManager.socketManager.blueSocket.socket;
        ((ReaderSocketShadow) shadowOf(socket)).refused = false;
        assertThrows(IOException.class, socket::connect); // the app closed the refused socket
    }

    @Test
    public void backSendsTheCancelAndClosesTheLink() throws InterruptedException {
        Support.connect(main);
        main.onBackPressed();
        // Back sends 1D08, closes the link and finishes the screen.
        assertTrue(reader.requests.get(reader.requests.size() - 1).startsWith("1D08"));
        assertFalse(MainActivity.controller.blueManager.socketManager.blueSocket.connected);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDisconnectFromTheReaderIsReported() throws Exception {
        Support.connect(main);
        // A disconnect of another device must leave the reader connected.
        Intent other = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"));
        RuntimeEnvironment.getApplication().sendBroadcast(other); // a headset, say
        Support.waitFor(() -> true);
        assertTrue(MainActivity.controller.initialized);
        reader.disconnect();
        Support.waitFor(() -> "Reader disconnected".equals(ShadowToast.getTextOfLatestToast()));
        // The name field is set to two spaces, not emptied.
        assertEquals("  ", main.nameView.getText().toString());
        assertFalse(MainActivity.controller.initialized);
    }

    @Test
    public void aNewScreenScansAgainAfterOnDestroy() throws InterruptedException {
        Support.waitFor(() -> list().getAdapter().getCount() > 0);
        // Destroying the screen clears BlueManager.instance and stops discovery, so the new screen
        // starts its own scan and lists the reader again.
        screen.pause().stop().destroy();
        assertNull(BlueManager.instance);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Support.waitFor(() -> list().getAdapter().getCount() == 1);
    }

    // ---- the rules underneath

    @Test
    public void deviceInfoAnswersMapToTheirCallbacks() throws InterruptedException {
        Support.connect(main);
        SwipeController controller = MainActivity.controller;
        Support calls = Support.record(controller);
        // Status 07 gives onTimeout 9001 and 05 gives onState 1001. Status 00 with no KSN gives
        // onState 3003 without onReturnDeviceInfo, and busy is clear afterwards.
        reader.status = "07";
        controller.getDeviceInfo();
        assertEquals(9001, calls.args.get("onTimeout")[0]);
        reader.status = "05";
        controller.getDeviceInfo();
        assertEquals(1001, calls.args.get("onState")[0]);
        reader.status = "00";
        reader.ksn = null;
        controller.getDeviceInfo();
        assertEquals(3003, calls.args.get("onState")[0]);
        assertFalse(calls.calls.contains("onReturnDeviceInfo"));
        assertFalse(controller.busy);
    }

    @Test
    public void sendBytesRejectsABadLrcAndAShortFrame() {
        BlueManager manager = new BlueManager();
        manager.bleMode = true;
        manager.bleManager = new BleCentral(RuntimeEnvironment.getApplication(), null);
        byte[][] answer = new byte[1][];
        manager.bleManager.connection = new BleConnection(manager.bleManager) {
            @Override
            public byte[] sendAndReceive(byte[] frame, int seconds) {
                return answer[0];
            }
        };
        // The frame is A, F, a two-byte length (0, 4), that many payload bytes, the byte 3, then a
        // check byte.
        byte[] request = {'A', 'F', 0, 4, '/', 0x1D, 0x08, 1, 3, 0};
        // The check byte is the XOR of the length bytes and the payload. Only the payload is
        // returned.
        answer[0] = new byte[] {'A', 'F', 0, 4, '/', 0x1D, 0x08, 1, 3, (byte) (4 ^ '/' ^ 0x1D ^ 0x08 ^ 1)};
        assertArrayEquals(new byte[] {'/', 0x1D, 0x08, 1}, manager.sendBytes(request, 1));
        // One flipped bit in the check byte makes the result null.
        answer[0][9] ^= 1;
        assertNull(manager.sendBytes(request, 1));
        // A length of 9 runs past the end of the frame.
        answer[0] = new byte[] {'A', 'F', 0, 9, '/', 0x1D, 0x08, 1, 3, 0};
        assertNull(manager.sendBytes(request, 1));
        // Too short to hold a length.
        answer[0] = new byte[] {'A', 'F', 0};
        assertNull(manager.sendBytes(request, 1));
        // A two-byte answer 0 7 is returned as it is.
        answer[0] = new byte[] {'0', '7'};
        assertArrayEquals(answer[0], manager.sendBytes(request, 1));
    }

    @Test
    public void theSequenceNumberRunsFrom1To255AndWraps() {
        BlueManager manager = new BlueManager();
        // The first nextSeq gives 1, and after 255 comes 1 again, so 0 is skipped.
        for (int seq = 1; seq <= 255; seq++) {
            manager.nextSeq();
            assertEquals(seq, manager.seq);
        }
        manager.nextSeq();
        assertEquals(1, manager.seq);
    }

    @Test
    public void theReceiverKeepsNamedReadersOnce() {
        BlueManager manager = new BlueManager();
        List<Integer> events = new ArrayList<>();
        manager.listener = new BluetoothCallback(null) {
            @Override
            public void onDiscoveryEvent(int event) {
                events.add(event);
            }
        };
        // Only devices matching MPOS are kept. The repeat, the headset and the unnamed device are
        // dropped, which leaves one device and one discovery event with value 1.
        manager.deviceNames = List.of("MPOS");
        BluetoothReceiver receiver = new BluetoothReceiver(manager);
        found(receiver, "MPOS-A1", "00:11:22:33:44:55");
        found(receiver, "MPOS-A1", "00:11:22:33:44:55");
        found(receiver, "Headset", "00:11:22:33:44:77");
        found(receiver, null, "00:11:22:33:44:88");
        assertEquals(1, manager.devices.size());
        assertEquals(List.of(1), events);
        // With no name list, an unnamed device is kept and labelled by its address without colons.
        manager.deviceNames = null;
        found(receiver, null, "00:11:22:33:44:88");
        assertEquals("001122334488", manager.devices.get(1).label);
    }

    private static void found(BluetoothReceiver receiver, String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }
}
