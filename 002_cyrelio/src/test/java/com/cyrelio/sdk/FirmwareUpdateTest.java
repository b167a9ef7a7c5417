/*
 * Drives firmware upgrades through a USB-attached reader, and once through a BLE reader. Each
 * upgrade reports to a main-looper Handler: 4099 when the reader got all the firmware, 4100 on
 * failure, with a code in arg1 or a text in obj. setUp fills a 2500-byte firmware pattern and
 * connects the OTG client. Each test starts checkUpdate, then result() runs the looper until one
 * of the two codes arrives, and received() joins the frames the reader took for comparing with the
 * file. The server tests put version.xml and fw.bin in the temporary folder that UpdateServer
 * serves.
 */
package com.cyrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrelio.sdk.ble.BleReadClient;
import com.cyrelio.sdk.otg.OtgReadClient;
import com.cyrelio.sdk.serial.update.UpdateArmHelper;
import com.cyrelio.sdk.utils.SharedConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.bt.BleReader;
import stubs.reader.CardReader;
import stubs.reader.UsbReader;
import stubs.update.UpdateServer;

/** Firmware upgrade through the USB reader, from a local file and from the update server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReader.class)
public class FirmwareUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final OtgReadClient client = OtgReadClient.getInstance();
    private final List<Message> messages = new ArrayList<>();
    /**
     * Message.obtain copies each message, because the looper recycles the one it dispatched once
     * the callback returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));
    private CardReader reader;
    private final byte[] firmware = new byte[2500];

    @Before
    public void setUp() {
        for (int i = 0; i < firmware.length; i++) {
            // i * 7 cut to a byte changes from one byte to the next, so a dropped, repeated or
            // misplaced frame shows in the compare.
            firmware[i] = (byte) (i * 7);
        }
        reader = UsbReader.attach(context, 0x5000, 0x500);
        assertEquals(0, client.connectDevice(context));
    }

    @After
    public void tearDown() {
        client.disconnectOtg();
    }

    /** Runs the main looper until the upgrade reports 4099 or 4100. */
    private Message result() throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s, before the test fails.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            for (Message m : messages) {
                // Every message gathered so far is checked, so earlier messages with other codes
                // are passed over.
                if (m.what == 4099 || m.what == 4100) {
                    return m;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no upgrade result");
    }

    private byte[] received() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Frames are joined in the order the reader got them, so a wrong order fails the byte
        // compare.
        for (byte[] data : reader.firmware) {
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    @Test
    public void localFileGoesToTheReaderFrameByFrame() throws Exception {
        File file = folder.newFile("fw.bin");
        Files.write(file.toPath(), firmware);
        // With 1024 here the 2500 bytes reach the reader as three frames: 1024 + 1024 + 452.
        client.checkUpdate(context, handler, file.getPath(), 1024);
        assertEquals(4099, result().what);
        assertEquals(3, reader.firmware.size());
        assertArrayEquals(firmware, received());
    }

    /** A missing file was split into no frames and reported as a successful upgrade. */
    @Test
    public void missingFileReportsItsCode() throws Exception {
        client.checkUpdate(context, handler, new File(folder.getRoot(), "none.bin").getPath(), 1024);
        Message m = result();
        assertEquals(4100, m.what);
        // The missing file gives code 9 in arg1, and nothing reaches the reader.
        assertEquals(9, m.arg1);
        assertTrue(reader.firmware.isEmpty());
    }

    /** A frame whose sending threw (the BLE link closed during the upgrade) was reported as a successful upgrade. */
    @Test
    public void frameThatCannotBeSentReportsAFailure() throws Exception {
        File file = folder.newFile("fw.bin");
        Files.write(file.toPath(), firmware);
        BleReader ble = new BleReader(context, "00:11:22:33:44:77", "KT8000_BLE");
        BleReadClient bleClient = BleReadClient.getInstance();
        assertEquals(0, bleClient.connectBle(context, "00:11:22:33:44:77"));
        try {
            bleClient.checkUpdate(context, handler, file.getPath(), 1024);
            // the first frame gets no reply it can take; its next try goes to the closed link
            for (int i = 0; i < 500 && ble.device.firmware.isEmpty(); i++) {
                Thread.sleep(10);
            }
            bleClient.disconnectBle();
            Message m = result();
            assertEquals(4100, m.what);
            // The upgrade ends with 4100 and code 3 once a frame cannot go out on the closed link.
            assertEquals(3, m.arg1);
        } finally {
            // Disconnecting again in finally closes the link if an assert above failed.
            bleClient.disconnectBle();
        }
    }

    /**
     * The XML sets versionCode, versionName fw-<code> and an apkUrl that points at fw.bin on the
     * same server; the caller closes the server with try-with-resources.
     */
    private UpdateServer serve(int versionCode) throws Exception {
        Files.write(folder.newFile("fw.bin").toPath(), firmware);
        UpdateServer server = new UpdateServer(folder.getRoot());
        String xml = "<update><versionCode>" + versionCode + "</versionCode><versionName>fw-" + versionCode
                + "</versionName><apkUrl>" + server.baseUrl() + "/fw.bin</apkUrl></update>";
        Files.write(folder.newFile("version.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return server;
    }

    @Test
    public void updateCheckDownloadsTheNewerFirmwareAndSendsIt() throws Exception {
        // the reader reports version 1.00, read by checkUpdate as 100
        try (UpdateServer server = serve(101)) {
            // 101 is above the reader's 100, so the firmware is downloaded and then sent.
            client.checkUpdate(context, handler, server.baseUrl() + "/version.xml");
            assertEquals(4099, result().what);
        }
        assertArrayEquals(firmware, received());
        // The download is saved in the app's files directory under the versionName.
        File saved = new File(context.getFilesDir(), "fw-101");
        assertArrayEquals(firmware, Files.readAllBytes(saved.toPath()));
        SharedConfig config = SharedConfig.getInstance(context);
        // The shared config records the downloaded version and maps the versionName to the saved
        // path.
        assertEquals("101", config.readString("HAVE_DOWNLOAD_VERSION", null));
        assertEquals(saved.getPath(), config.readString("fw-101", null));
    }

    /** Built without a handler, the helper threw at the null handler on an empty answer. */
    @Test
    public void helperWithoutHandlerTakesAnEmptyAnswer() {
        // Neither constructor is given a handler; the test passes if both take an empty answer
        // without throwing.
        new UpdateArmHelper(context).onData("");
        new UpdateArmHelper(context, 100).onData("");
    }

    @Test
    public void updateCheckWithNoNewerVersionReportsIt() throws Exception {
        // 100 equals the reader's version, so nothing is downloaded and obj carries the no-update
        // text.
        try (UpdateServer server = serve(100)) {
            client.checkUpdate(context, handler, server.baseUrl() + "/version.xml");
            Message m = result();
            assertEquals(4100, m.what);
            assertEquals("应用当前没有更新版本", m.obj);
        }
        assertTrue(reader.firmware.isEmpty());
    }
}
