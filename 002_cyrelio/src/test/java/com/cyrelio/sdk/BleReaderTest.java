package com.cyrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.cyrelio.sdk.ble.BleReadClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.List;

import stubs.bt.BleReader;

/**
 * The BLE reader client against the BLE reader stand-in. The A frames' header (headerA) is
 * blank in this code, so the client cannot take the reader's A replies: device info and the
 * search/select/read path stop there; the unicom read returns the card.
 */
@RunWith(RobolectricTestRunner.class)
public class BleReaderTest {

    private static final String MAC = "00:11:22:33:44:55";
    private final BleReadClient client = BleReadClient.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private BleReader reader;

    @Before
    public void setUp() {
        reader = new BleReader(context, MAC, "KT8000_BLE");
        reader.device.card = SerialReaderTest.cardBlock();
    }

    @After
    public void tearDown() {
        client.disconnectBle();
    }

    /** The bodies ([command 2][data]) of the A commands the reader received. */
    private List<String> commands() {
        List<String> bodies = new ArrayList<>();
        for (byte[] frame : new ArrayList<>(reader.device.commands)) {
            bodies.add(String.format("%02x%02x", frame[3], frame[4]));
        }
        return bodies;
    }

    @Test
    public void connectBleReadCertOverUnicomAndDisconnect() {
        assertEquals(0, client.connectBle(context, MAC));
        // connectBle asked for the device info
        assertEquals("0901", commands().get(0));

        // KT8000, read type 1: the unicom read command, answered with the card
        IDCardItem item = client.readCert(1);
        assertEquals(1, item.retCode);
        assertEquals("张三", item.partyName);
        assertEquals("110101199001011234", item.certNumber);
        assertEquals("19900101", item.bornDay);
        assertEquals("20150101", item.effDate);
        assertEquals("20250101", item.expDate);
        byte[] command = reader.unicomCommands.get(0);
        assertArrayEquals(new byte[]{10, 4}, new byte[]{command[12], command[13]});

        // a reply whose checksum does not match is refused with the checksum code
        reader.corruptNext = true;
        assertEquals(0x10, client.readCertWithUnicom().retCode);

        client.disconnectBle();
        assertTrue(shadowOf(reader.bluetoothDevice).getBluetoothGatts().get(0) != null
                && shadowOf(shadowOf(reader.bluetoothDevice).getBluetoothGatts().get(0)).isClosed());
        assertEquals(186, client.readCertWithoutNet().retCode);
    }

    /** A reader whose link had dropped kept its GATT client open when another reader was connected. */
    @Test
    public void connectingAnotherReaderClosesTheDroppedOnesGatt() {
        assertEquals(0, client.connectBle(context, MAC));
        // the first link drops: the manager lists no connected device
        ShadowBluetoothManager.reset();
        new BleReader(context, "00:11:22:33:44:56", "KT8000_BLE");
        assertEquals(0, client.connectBle(context, "00:11:22:33:44:56"));
        assertTrue(shadowOf(shadowOf(reader.bluetoothDevice).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void readCertWithoutNetStopsAtTheBlankFrameHeader() {
        assertEquals(0, client.connectBle(context, MAC));
        // the reader answers each search, but the client cannot take an A reply: the search
        // times out, is tried once more, and the read ends with 2
        assertEquals(2, client.readCertWithoutNet().retCode);
        assertEquals("2001", commands().get(1));
        assertEquals("2001", commands().get(2));
        assertEquals(3, commands().size());
    }
}
