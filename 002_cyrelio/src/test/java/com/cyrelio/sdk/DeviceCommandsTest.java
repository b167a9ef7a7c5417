/*
 * Runs one set of device commands through two links, a serial-port client and a USB (OTG) client.
 * The commands are ICCID, MCU serial, DN, correction data, Bluetooth firmware version, IMSI, M1
 * blocks, APDUs and pushed card data. Each link test connects, checks what only that link returns,
 * then hands the client and the reader's CardReader to the shared helper, whose fields supply the
 * expected answers. Every test disconnects in finally, so the singleton clients start the next
 * test closed. The power test checks that the reader's status for the power commands becomes each
 * method's result.
 */
package com.cyrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cyrelio.sdk.otg.OtgReadClient;
import com.cyrelio.sdk.serial.SerialReadClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.reader.CardReader;
import stubs.reader.SerialReader;
import stubs.reader.UsbReader;

/** The device commands KaerReadClient offers every reader client, on the serial and USB links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReader.class)
public class DeviceCommandsTest {

    @Test
    public void deviceCommandsGoThroughTheSerialReader() throws Exception {
        SerialReader reader = new SerialReader();
        SerialReadClient client = SerialReadClient.getInstance();
        try {
            // Set before the port opens: getDeviceInfo below returns the whole string, takes
            // KT8003 as deviceType and the trailing 0123456789AB as id.
            reader.device.deviceInfo = "KT8003_V1.52_0123456789AB";
            // 0 means the port opened at 115200 baud; every later command in this test depends on
            // it.
            assertEquals(0, client.openSerialPort(reader.path(), 115200));

            DeviceInfo info = client.getDeviceInfo();
            assertEquals(0, info.retCode);
            assertEquals("KT8003_V1.52_0123456789AB", info.data);
            assertEquals("KT8003", info.deviceType);
            assertEquals("0123456789AB", new String(info.id, StandardCharsets.UTF_8));
            // The tick command is answered with 0 once the port is open.
            assertEquals(0, client.deviceTickControl(1));
            commandsGiveTheDevicesData(client, reader.device);
        } finally {
            // Closing in finally frees the port even when an assert above fails.
            client.closeSerialPort();
            // the receive thread closes the port once more as it ends: let it end first
            for (int i = 0; i < 200 && receiveThreadAlive(); i++) {
                Thread.sleep(10);
            }
            // The reader is closed only after the receive thread has gone or 2 s have passed (200
            // tries of 10 ms).
            reader.close();
        }
    }

    @Test
    public void deviceCommandsGoThroughTheUsbReader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The returned CardReader is the device whose fields the shared helper sets and compares
        // against.
        CardReader device = UsbReader.attach(context, 0x5000, 0x500);
        OtgReadClient client = OtgReadClient.getInstance();
        try {
            assertEquals(0, client.connectDevice(context));
            // the status byte 0x80 (no card) was read signed: -128
            assertEquals(128, client.readCertWithoutNet().retCode);
            commandsGiveTheDevicesData(client, device);
        } finally {
            // The OTG client is a singleton, so it is disconnected even on failure to keep later
            // tests from finding it connected.
            client.disconnectOtg();
        }
    }

    /** A refused power command reported success: cardPowerOn gave 0, cardPowerOff a literal 0. */
    @Test
    public void powerCommandsReturnTheReadersStatus() {
        Context context = RuntimeEnvironment.getApplication();
        CardReader device = UsbReader.attach(context, 0x5000, 0x500);
        OtgReadClient client = OtgReadClient.getInstance();
        try {
            assertEquals(0, client.connectDevice(context));
            // Unrefused, both power commands return 0.
            assertEquals(0, client.cardPowerOn());
            assertEquals(0, client.cardPowerOff());
            // With these two commands refused with status 0x31, both power methods return 0x31, so
            // between them the two codes carry cardPowerOn and cardPowerOff.
            device.refuse(0x0802, 0x31);
            device.refuse(0x0804, 0x31);
            assertEquals(0x31, client.cardPowerOn());
            assertEquals(0x31, client.cardPowerOff());
        } finally {
            client.disconnectOtg();
        }
    }

    /**
     * Works for either link because it uses only KaerReadClient methods; each value it sets on
     * device must then come back through the client.
     */
    private static void commandsGiveTheDevicesData(KaerReadClient client, CardReader device) throws Exception {
        device.iccid = "89860099887766554433";
        assertEquals("89860099887766554433", client.readICCID());
        // getMCUSerial returns only the last 24 bytes of the device's MCU serial.
        assertArrayEquals(Arrays.copyOfRange(device.mcuSerial, device.mcuSerial.length - 24,
                device.mcuSerial.length), client.getMCUSerial());
        assertEquals(0, client.searchCardByDn());
        assertArrayEquals(device.dn, client.getDnCode());
        assertArrayEquals(device.correctData, client.readCorrectData());
        assertArrayEquals(device.bluetoothFirmware, client.readBluetoothFirmwareVersion());

        byte[] imsi = "460001234567890".getBytes(StandardCharsets.US_ASCII);
        // WriteIMSI and ReadIMSI return 1 on success, unlike the M1 and APDU calls, which return
        // 0.
        assertEquals(1, client.WriteIMSI(imsi, null));
        byte[] read = new byte[15];
        // Of the output arrays, only the 15-byte third one is checked; it must hold the IMSI
        // written above.
        assertEquals(1, client.ReadIMSI((byte) 1, new byte[1], read, new byte[1], new byte[15], new byte[1]));
        assertArrayEquals(imsi, read);

        byte[] key = {-1, -1, -1, -1, -1, -1};
        // One 16-byte block: written at (3, 1) it reads back unchanged, while (3, 2), never
        // written, reads as 16 zero bytes.
        byte[] block = "ABCDEFGHIJKLMNOP".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, client.writeM1Card((byte) 3, (byte) 1, key, block));
        byte[] m1 = new byte[16];
        assertEquals(0, client.readM1Card((byte) 3, (byte) 1, key, m1));
        assertArrayEquals(block, m1);
        assertEquals(0, client.readM1Card((byte) 3, (byte) 2, key, m1));
        assertArrayEquals(new byte[16], m1);

        // GET CHALLENGE for 8 bytes, then for 256 (Le 0) as a large APDU; an unknown INS gives 6D 00
        byte[] response = new byte[300];
        short[] length = new short[1];
        assertEquals(0, client.sendApduCommand(new byte[]{0, (byte) 0x84, 0, 0, 8}, response, length));
        // 10 = 8 challenge bytes + 2 status bytes, so the status 90 00 sits at indexes 8 and 9.
        assertEquals(10, length[0]);
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, Arrays.copyOfRange(response, 8, 10));
        assertEquals(0, client.sendLargeApduCommand(new byte[]{0, (byte) 0x84, 0, 0, 0}, response, length));
        // Le 0 asks for 256 bytes: 256 + 2 status bytes = 258.
        assertEquals(258, length[0]);
        assertEquals(0, client.sendApduCommand(new byte[]{0, 0x40, 0, 0}, response, length));
        assertArrayEquals(new byte[]{0x6D, 0}, Arrays.copyOf(response, 2));

        // The listener is called from the client's receive side, so a blocking queue hands the
        // data to this thread; poll waits up to 5 s.
        BlockingQueue<byte[]> cards = new ArrayBlockingQueue<>(1);
        client.setOnDataReceivedListener(new OnDataReceivedListener() {
            public void onCardReceived(byte[] data) {
                cards.add(data);
            }

            public void onTempReceived(byte[] data) {
            }

            public void onQRCodeReceived(byte[] data) {
            }

            public void onTempAndQRCodeReceived(byte[] data) {
            }

            public void onTempAndCardReceived(byte[] data) {
            }
        });
        // An unrequested 0x0606 report from the reader must reach onCardReceived with its data
        // unchanged.
        device.report(0x0606, new byte[]{0x0A, 0x0B, 0x0C, 0x0D});
        assertArrayEquals(new byte[]{0x0A, 0x0B, 0x0C, 0x0D}, cards.poll(5, TimeUnit.SECONDS));
        // Cleared so the listener does not stay on the singleton client after the helper returns.
        client.setOnDataReceivedListener(null);
    }

    private static boolean receiveThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by simple class name, so any thread of that class keeps the wait going.
            if (thread.getClass().getSimpleName().equals("SerialReceiveThread")) {
                return true;
            }
        }
        return false;
    }
}
