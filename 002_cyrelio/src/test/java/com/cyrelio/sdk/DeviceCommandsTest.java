package com.cyrelio.sdk;

import static org.junit.Assert.assertEquals;

import com.cyrelio.sdk.serial.SerialReadClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import stubs.reader.SerialReader;

/** J13: the device commands KaerReadClient offers every reader client. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

    @Test
    public void deviceCommandsGoThroughTheSerialReader() throws Exception {
        SerialReader reader = new SerialReader();
        SerialReadClient client = SerialReadClient.getInstance();
        try {
            reader.device.deviceInfo = "KT8003_V1.52_0123456789AB";
            assertEquals(0, client.openSerialPort(reader.path(), 115200));

            DeviceInfo info = client.getDeviceInfo();
            assertEquals(0, info.retCode);
            assertEquals("KT8003_V1.52_0123456789AB", info.data);
            assertEquals("KT8003", info.deviceType);
            assertEquals("0123456789AB", new String(info.id, StandardCharsets.UTF_8));
            assertEquals(0, client.cardPowerOn());
            assertEquals(0, client.deviceTickControl(1));
        } finally {
            client.closeSerialPort();
            // the receive thread closes the port once more as it ends: let it end first
            for (int i = 0; i < 200 && receiveThreadAlive(); i++) {
                Thread.sleep(10);
            }
            reader.close();
        }
    }

    private static boolean receiveThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("SerialReceiveThread")) {
                return true;
            }
        }
        return false;
    }

    /** A refused power command reported success: cardPowerOn gave 0, cardPowerOff a literal 0. */
    @Test
    public void powerCommandsReturnTheReadersStatus() {
        int[] status = {0x90};
        TestReader reader = new TestReader((r, frame) -> r.replyA(TestReader.bodyOfA(frame), status[0], new byte[0]));
        assertEquals(0, reader.cardPowerOn());
        assertEquals(0, reader.cardPowerOff());
        status[0] = 0x31;
        assertEquals(0x31, reader.cardPowerOn());
        assertEquals(0x31, reader.cardPowerOff());
    }
}
