package reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain stand-in for a card reader, a device that cannot run here, and for the phone's Bluetooth
 * stack around it under Robolectric (with ReaderAdapterShadow and ReaderDeviceShadow). A reader
 * placed in range is found by classic discovery and by BLE scans, takes the app's RFCOMM socket or
 * GATT connection, reads each request frame ("AF", BCD length, '/', command, sequence, data, 0x03,
 * LRC), checks its LRC and answers ("AF", binary length, '/', command, sequence, status, TLVs, 0x03,
 * LRC) from the request and from what it was given.
 */
public class CardReader {
    public static final List<CardReader> inRange = new CopyOnWriteArrayList<>();
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    /** Null leaves its tag out of the device info. */
    public String serialNumber = "SN20260001";
    public String ksn = "FFFF9876543210E00001";
    public String firmwareVersion = "V2.1.07";
    /** The swiped card: tag (05 PAN, 06 expiry, 08 service code, 0A track 2, 0B track 3) to hex value. */
    public final Map<String, String> magneticCard = new LinkedHashMap<>();
    /** The chip card's tags, hex; an IC or RF read returns those that the request asks for, and DF75. */
    public final Map<String, String> chipCard = new LinkedHashMap<>();
    public String df75 = "9000";
    public byte[] signature = new byte[0];
    /** The status of every answer; null: it answers nothing. */
    public String status = "00";
    public boolean connectable = true;
    /** Each request it took: command, sequence and data, hex. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** A block that would end past its flash is refused. */
    public int flashSize = 1 << 20;
    /** The firmware as received, block by block at their offsets. */
    public byte[] firmware = new byte[0];

    private OutputStream link;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifier;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    public CardReader(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** In range: found by a discovery or a BLE scan from now on. */
    public CardReader placeInRange() {
        inRange.add(this);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The result has no scan record, which a phone's scan results carry.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
        shadowOf(device).setGattConnectionInterceptor(this::acceptGatt);
        return this;
    }

    static CardReader at(String address) {
        for (CardReader reader : inRange) {
            if (reader.address.equalsIgnoreCase(address)) {
                return reader;
            }
        }
        return null;
    }

    public void found() {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The reader ends its link, as when it is switched off. */
    public void disconnect() throws IOException {
        if (gatt != null) {
            // Only the GATT callback hears of it; unlike a phone, no ACL_DISCONNECTED broadcast
            // follows for the BLE link.
            shadowOf(gatt).notifyDisconnection(address);
        }
        if (link != null) {
            link.close();
            Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
    }

    // ---- classic: the RFCOMM socket's pipes, served by a thread that lives as long as the link

    void acceptSocket(BluetoothSocket socket) throws IOException {
        if (!connectable) {
            ((ReaderSocketShadow) shadowOf(socket)).refused = true;
            return;
        }
        InputStream in = shadowOf(socket).getOutputStreamSink();
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        link = out;
        Thread thread = new Thread(() -> {
            try {
                byte[] frame;
                while ((frame = readFrame(in)) != null) {
                    byte[] answer = answer(frame);
                    if (answer != null) {
                        out.write(answer);
                        out.flush();
                    }
                }
                out.close();
            } catch (IOException e) {
                // the link is gone
            }
        }, "card reader " + address);
        thread.setDaemon(true);
        thread.start();
    }

    /** One request frame, or null when the app closed the link. */
    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int length = -1;
        while (length < 0 || frame.size() < length) {
            int b;
            try {
                b = in.read();
            } catch (IOException e) {
                // "Write end dead": the app's thread that wrote last has ended; another may write
                if ("Pipe closed".equals(e.getMessage())) {
                    return null;
                }
                sleep();
                continue;
            }
            if (b < 0) {
                return null;
            }
            if (frame.size() == 0 && b != 'A' || frame.size() == 1 && b != 'F') {
                frame.reset();
                continue;
            }
            frame.write(b);
            if (frame.size() == 4) {
                length = requestLength(frame.toByteArray());
            }
        }
        return frame.toByteArray();
    }

    /** A request frame's whole length: its length bytes are decimal digits (BCD), plus "AF", themselves, 0x03 and LRC. */
    private static int requestLength(byte[] head) {
        return Integer.parseInt(String.format("%02X%02X", head[2], head[3])) + 6;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- BLE: one service with a characteristic to write and one that notifies

    void acceptGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        if (!connectable) {
            app.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writer = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifier = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifier.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writer);
        service.addCharacteristic(notifier);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                written.write(shadowOf(g).getLatestWrittenBytes(), 0, shadowOf(g).getLatestWrittenBytes().length);
                byte[] bytes = written.toByteArray();
                if (bytes.length >= 4 && bytes.length >= requestLength(bytes)) {
                    written.reset();
                    byte[] answer = answer(bytes);
                    // Chunks stay 20 bytes whatever MTU the app requests; a phone's link carries
                    // up to the agreed MTU less 3.
                    for (int start = 0; answer != null && start < answer.length; start += 20) {
                        notifier.setValue(Arrays.copyOfRange(answer, start, Math.min(answer.length, start + 20)));
                        app.onCharacteristicChanged(g, notifier);
                    }
                }
            }
        });
        shadow.notifyConnection(address);
    }

    // ---- the reader's own work

    /** The answer frame to a request frame, or null for none. */
    byte[] answer(byte[] frame) {
        int end = frame.length - 2;
        byte lrc = 0;
        for (int i = 2; i < end; i++) {
            lrc ^= frame[i];
        }
        if (frame[end] != 3 || frame[end + 1] != lrc || frame[4] != '/') {
            return null;
        }
        byte[] data = Arrays.copyOfRange(frame, 8, end);
        String command = String.format("%02X%02X", frame[5], frame[6]);
        requests.add(command + String.format("%02X", frame[7]) + hex(data));
        if (status == null) {
            return null;
        }
        String answerStatus = status;
        String tlvs = "";
        if ("00".equals(status)) {
            try {
                tlvs = work(command, hex(data));
            } catch (RuntimeException e) {
                // a request it cannot read is answered with an error
                answerStatus = e instanceof IllegalStateException ? e.getMessage() : "01";
            }
        }
        byte[] body = concat(new byte[] {'/', frame[5], frame[6], frame[7]}, answerStatus.getBytes(), unhex(tlvs));
        byte[] head = {'A', 'F', (byte) (body.length >> 8), (byte) body.length};
        lrc = (byte) (head[2] ^ head[3]);
        for (byte b : body) {
            lrc ^= b;
        }
        return concat(head, body, new byte[] {3, lrc});
    }

    /** The answer's TLVs; an IllegalStateException carries an error status instead. */
    private String work(String command, String data) {
        switch (command) {
            case "F101": // device info
                return (serialNumber == null ? "" : Tlv.of("01", hex(serialNumber.getBytes()) + "FFFF")) + Tlv.of("02", "01")
                        + (ksn == null ? "" : Tlv.of("06", hex(ksn.getBytes()) + "FF")) + Tlv.of("08", "01")
                        + Tlv.of("0C", hex(firmwareVersion.getBytes()));
            case "E1EB": // firmware: 00 begin with the size, 01 a block at an offset, 02 the SHA-256
                return firmware(Tlv.parse(data));
            case "D122": { // magnetic card
                StringBuilder tlvs = new StringBuilder(Tlv.of("01", "00"));
                magneticCard.forEach((tag, value) -> tlvs.append(Tlv.of(tag, value)));
                return tlvs.toString();
            }
            case "1C05": // IC card
            case "1C08": { // RF card
                // the terminal's tags (amount, date...) come from the request, the others from the card
                StringBuilder tlvs = new StringBuilder();
                Map<String, String> terminal = Tlv.parse(Tlv.parse(data).get("01"));
                for (String tag : Tlv.tags(terminal.get("DF35"))) {
                    String value = terminal.containsKey(tag) ? terminal.get(tag) : chipCard.get(tag);
                    if (value != null && !tag.equals("DF75")) {
                        tlvs.append(Tlv.of(tag, value));
                    }
                }
                return Tlv.of("01", tlvs + Tlv.of("DF75", df75));
            }
            case "9502": { // e-signature: the bytes at the start and length asked for
                Map<String, String> request = Tlv.parse(data);
                int start = Integer.parseInt(request.get("01"), 16);
                int length = Integer.parseInt(request.get("02"), 16);
                if (start + length > signature.length) {
                    throw new IllegalStateException("01");
                }
                return Tlv.of("01", hex(Arrays.copyOfRange(signature, start, start + length)));
            }
            case "1D08": // cancel
                return "";
            default:
                throw new IllegalStateException("01");
        }
    }

    private String firmware(Map<String, String> request) {
        switch (request.get("01")) {
            case "00":
                firmware = new byte[Integer.parseInt(request.get("02"), 16)];
                return "";
            case "01": {
                byte[] block = unhex(request.get("03"));
                int offset = Integer.parseInt(request.get("02"), 16);
                if (offset + block.length > flashSize) {
                    throw new IllegalStateException("01");
                }
                System.arraycopy(block, 0, firmware, offset, block.length);
                return "";
            }
            default:
                try {
                    if (!hex(MessageDigest.getInstance("SHA-256").digest(firmware)).equals(request.get("02"))) {
                        throw new IllegalStateException("01");
                    }
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IllegalStateException("01");
                }
                return "";
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    static byte[] unhex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }
}
