/*
 * Tests OtgReadClient with UsbReader shadowing Robolectric's USB service. A device attached with
 * ids 0x5000/0x500 is found, connected (state 2) and read; no device at all gives 217, and a
 * device with ids 0x1234/0x5678 gives 219. The card data is SerialReaderTest.cardBlock, so the
 * serial and USB clients are checked against the same block, and tearDown disconnects the client
 * after each test.
 */
package com.cyrelio.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cyrelio.sdk.otg.OtgReadClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.reader.CardReader;
import stubs.reader.UsbReader;

/** The USB reader client with the reader stand-in on Robolectric's UsbManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReader.class)
public class UsbReaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final OtgReadClient client = OtgReadClient.getInstance();

    @After
    public void tearDown() {
        client.disconnectOtg();
    }

    @Test
    public void connectDeviceFindsTheReaderAndReadsTheCard() {
        // attach returns the CardReader behind the attached device. Setting its card gives it a
        // card to report.
        CardReader reader = UsbReader.attach(context, 0x5000, 0x500);
        reader.card = SerialReaderTest.cardBlock();
        assertEquals(0, client.connectDevice(context));
        assertEquals(2, client.getOtgState());

        IDCardItem item = client.readCertWithoutNet();
        assertEquals(1, item.retCode);
        assertEquals("张三", item.partyName);
        assertEquals("110101199001011234", item.certNumber);

        assertEquals(0, client.fpPowerControl(1));
        assertEquals(true, client.disconnectOtg());
        // After disconnectOtg a read returns 217, the same code connectDevice gives with no device
        // attached.
        assertEquals(217, client.readCertWithoutNet().retCode);
    }

    @Test
    public void connectDeviceWithoutTheReaderGivesItsCode() {
        assertEquals(217, client.connectDevice(context));
        UsbReader.attach(context, 0x1234, 0x5678);
        assertEquals(219, client.connectDevice(context));
    }

    /** An idle IN transfer (-1) was copied before it was tested: the link dropped at the first timeout. */
    @Test
    public void linkStaysUpWhileIdle() throws Exception {
        UsbReader.attach(context, 0x5000, 0x500).card = SerialReaderTest.cardBlock();
        assertEquals(0, client.connectDevice(context));
        // 350 ms of IN transfers with nothing to read. State 2 and a successful read afterwards
        // show the link stayed up.
        Thread.sleep(350);
        assertEquals(2, client.getOtgState());
        assertEquals(1, client.readCertWithoutNet().retCode);
    }
}
