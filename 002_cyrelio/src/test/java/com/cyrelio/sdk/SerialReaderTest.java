package com.cyrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.cyrelio.sdk.serial.SerialReadClient;
import com.cyrelio.sdk.utils.LogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import stubs.reader.CardReader;
import stubs.reader.SerialReader;

/** The serial reader client on a pseudo-terminal, with the reader stand-in on its other end. */
@RunWith(RobolectricTestRunner.class)
public class SerialReaderTest {

    private final SerialReadClient client = SerialReadClient.getInstance();
    private SerialReader reader;

    @Before
    public void setUp() throws Exception {
        reader = new SerialReader();
    }

    @After
    public void tearDown() throws Exception {
        client.closeSerialPort();
        // the receive thread closes the port once more as it ends: let it end before the next open
        for (int i = 0; i < 200 && receiveThreadAlive(); i++) {
            Thread.sleep(10);
        }
        reader.close();
        LogUtils.setDebug(false);
    }

    private static boolean receiveThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("SerialReceiveThread")) {
                return true;
            }
        }
        return false;
    }

    /** The card block after the read command's status byte. */
    static byte[] cardBlock() {
        byte[] frame = CardReader.cardFrame(true);
        return Arrays.copyOfRange(frame, 3, frame.length);
    }

    @Test
    public void openSerialPortAndReadCertWithoutNet() {
        reader.device.card = cardBlock();
        assertEquals(0, client.openSerialPort(reader.path(), 115200));
        assertEquals(2, client.getSerialState());

        IDCardItem item = client.readCertWithoutNet();
        assertEquals(1, item.retCode);
        assertEquals("张三", item.partyName);
        assertEquals("110101199001011234", item.certNumber);
        assertEquals("北京市东城区测试路1号", item.certAddress);

        // no card on the reader: the search step's code
        reader.device.card = null;
        assertEquals(128, client.readCertWithoutNet().retCode);

        assertEquals(0, client.fingerModuleOper(0));
        byte[] secret = {1, 2, 3, 4, 5, 6, 7, 8};
        assertEquals(0, client.I2C_WriteCrypt(secret, secret.length));
        byte[] back = new byte[secret.length];
        assertEquals(0, client.I2C_ReadCrypt(back, 0));
        assertArrayEquals(secret, back);
    }

    @Test
    public void openSerialPortOnAMissingPathGivesItsCode() {
        assertEquals(5, client.openSerialPort("/dev/no-such-tty", 115200));
        assertEquals(0, client.getSerialState());
        assertEquals(225, client.readCertWithoutNet().retCode);
    }

    /** A port that failed to open (an unsupported baud rate) was reported as opened (0). */
    @Test
    public void openSerialPortThatFailsGivesThePortError() {
        assertEquals(1, client.openSerialPort(reader.path(), 1234));
        assertEquals(0, client.getSerialState());
    }

    /** An interrupt in the pause between reads was caught and cleared, so the thread never ended. */
    @Test
    public void receiveThreadEndsWhenInterrupted() throws Exception {
        assertEquals(0, client.openSerialPort(reader.path(), 115200));
        assertTrue(receiveThreadAlive());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("SerialReceiveThread")) {
                thread.interrupt();
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /** An idle read (-1) was copied before it was tested: each one threw and was logged as an error. */
    @Test
    public void idleReadsAreNoError() throws Exception {
        assertEquals(0, client.openSerialPort(reader.path(), 115200));
        LogUtils.setDebug(true);
        Thread.sleep(350);
        LogUtils.setDebug(false);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogUtils.getTAG())) {
            assertTrue(item.msg, item.type != Log.ERROR);
        }
    }
}
