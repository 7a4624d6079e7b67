package com.service.testassetes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.swipe.SwipeController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import reader.CardReader;

/** SwipeController.updateFirmware over a classic link to the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final CardReader reader = new CardReader("MPOS-A1", "00:11:22:33:44:55");
    private MainActivity main;

    @Before
    public void setUp() {
        main = Support.readerScreen(reader, true).get();
    }

    @After
    public void tearDown() {
        Support.reset();
    }

    /** A firmware file: the 45056 bytes that are not sent, then the given bytes. */
    private String file(byte[] firmware) throws Exception {
        File file = folder.newFile();
        byte[] all = new byte[45056 + firmware.length];
        System.arraycopy(firmware, 0, all, 45056, firmware.length);
        Files.write(file.toPath(), all);
        return file.getPath();
    }

    @Test
    public void theWholeFirmwareReachesTheReader() throws Exception {
        Support calls = Support.connect(main);
        // 1323 bytes: three blocks of 400 and one of 123.
        byte[] firmware = new byte[3 * 400 + 123];
        // A fixed seed keeps the bytes the same on every run.
        new Random(7).nextBytes(firmware);
        List<Float> progress = new ArrayList<>();
        SwipeController controller = MainActivity.controller;
        String path = file(firmware);
        controller.updateFirmware(path);
        // Called again at once, while the first update is still running.
        controller.updateFirmware(path);
        assertEquals(1008, calls.args.get("onState")[0]); // the first update is still running
        Support.waitFor(() -> {
            Object[] last = calls.args.get("onProgress");
            // waitFor polls, so only changed progress values are recorded. They must rise
            // strictly.
            if (last != null && (progress.isEmpty() || !progress.get(progress.size() - 1).equals(last[0]))) {
                progress.add((Float) last[0]);
            }
            return calls.calls.contains("onFirmwareUpdateSuccess");
        });
        assertArrayEquals(firmware, reader.firmware);
        assertEquals(1, calls.calls.stream().filter("onFirmwareUpdateSuccess"::equals).count());
        assertEquals(6, reader.requests.stream().filter(r -> r.startsWith("E1EB")).count()); // begin, 4 blocks, hash
        assertTrue(progress.toString(), progress.size() > 1);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
        assertFalse(controller.busy);
    }

    @Test
    public void errorPathsReportTheirState() throws Exception {
        SwipeController controller = MainActivity.controller;
        Support calls = Support.record(controller);
        // Before a connect the call only reports onWaitingForDevice.
        controller.updateFirmware(file(new byte[10]));
        assertEquals("onWaitingForDevice", calls.calls.get(0));
        // An empty path gives 3001 even without a reader.
        controller.updateFirmware("");
        Support.waitFor(() -> calls.calls.size() == 2);
        assertEquals(3001, calls.args.get("onState")[0]);

        Support connected = Support.connect(main);
        // A missing file and a file shorter than 45056 bytes both give 3001 and leave busy
        // cleared.
        controller.updateFirmware(new File(folder.getRoot(), "none.bin").getPath());
        Support.waitFor(() -> connected.calls.contains("onState"));
        assertEquals(3001, connected.args.get("onState")[0]);
        assertFalse(controller.busy);

        connected.calls.clear();
        File small = folder.newFile(); // shorter than the part that is not sent
        Files.write(small.toPath(), new byte[100]);
        controller.updateFirmware(small.getPath());
        Support.waitFor(() -> connected.calls.contains("onState"));
        assertEquals(3001, connected.args.get("onState")[0]);
        assertFalse(controller.busy);

        // A 400-byte flash cannot take 1000 bytes. The update stops after the third E1EB request
        // with 1001 and no success.
        reader.flashSize = 400;
        connected.calls.clear();
        controller.updateFirmware(file(new byte[1000]));
        Support.waitFor(() -> connected.calls.contains("onState"));
        assertEquals(1001, connected.args.get("onState")[0]);
        assertEquals(3, reader.requests.stream().filter(r -> r.startsWith("E1EB")).count());
        assertFalse(connected.calls.contains("onFirmwareUpdateSuccess"));
        assertFalse(controller.busy);

        reader.status = null; // the reader stops answering; the app waits its own 30 seconds
        connected.calls.clear();
        controller.updateFirmware(file(new byte[900]));
        // Sleeps past the app's 30-second wait before looking for onTimeout 9001.
        Thread.sleep(30000);
        Support.waitFor(() -> connected.calls.contains("onTimeout"));
        assertEquals(9001, connected.args.get("onTimeout")[0]);
        assertFalse(controller.busy);
    }
}
