package com.cyrelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.cyrelio.sdk.bt.BtConnectTask;
import com.cyrelio.sdk.bt.OnBluetoothListener;
import com.cyrelio.sdk.union.BtReadClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.bt.BtReader;

/**
 * The classic Bluetooth client against the Bluetooth reader stand-in. connectBt's service
 * UUID is blank in this code, so the link is opened by BtConnectTask; the A frames' header is
 * blank as well, so readCard gets no device info from the reader and stops there (163).
 */
@RunWith(RobolectricTestRunner.class)
public class BtReaderTest {

    @Test
    public void connectBtReadCardAndDisconnect() throws Exception {
        BtReader reader = new BtReader("00:11:22:33:44:66", "KT8003_BT");
        reader.device.card = SerialReaderTest.cardBlock();
        BtReadClient client = BtReadClient.getInstance();
        final List<Boolean> results = new ArrayList<>();
        client.setBluetoothListener(new OnBluetoothListener() {
            @Override
            public void connectResult(boolean connected) {
                results.add(connected);
            }

            @Override
            public void connectionLost() {
            }
        });

        // the blank service UUID cannot make a socket
        assertFalse(client.connectBt(reader.bluetoothDevice));

        BtConnectTask task = new BtConnectTask(client, reader.bluetoothDevice);
        task.execute();
        BluetoothSocket socket = task.get(5, TimeUnit.SECONDS);
        reader.answer(socket);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, client.getBtState());
        assertEquals(true, results.get(0));

        // readCard asks the reader for its device info ([0x09 0x01] inside a B frame)
        assertEquals(163, client.readCard().retCode);
        byte[] command = reader.device.commands.get(0);
        assertEquals(0x09, command[3]);
        assertEquals(0x01, command[4]);

        assertTrue(client.disconnectBt());
        assertEquals(0, client.getBtState());
        assertFalse(socket.isConnected());
        for (int i = 0; i < 100 && reader.serving(); i++) {
            Thread.sleep(10);
        }
        assertFalse(reader.serving());
    }

    /** An encrypted (0x13) frame that did not decrypt, or had a bad padding byte, threw and ended the connection thread. */
    @Test
    public void frameThatDoesNotDecryptIsDropped() throws Exception {
        BtReader reader = new BtReader("00:11:22:33:44:67", "KT8003_BT");
        BtReadClient client = BtReadClient.getInstance();
        client.connectBt(reader.bluetoothDevice);
        BtConnectTask task = new BtConnectTask(client, reader.bluetoothDevice);
        task.execute();
        BluetoothSocket socket = task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // unanswered, the device info request sets the session key
            client.getDeviceInfo();
            OutputStream link = shadowOf(socket).getInputStreamFeeder();
            // 2 bytes do not decrypt; eight 0x03 decrypt to a last (padding) byte of 0x61
            for (byte[] frame : new byte[][]{{(byte) 0xBB, 0x13, 0x02, 0, 0, 0, 0, 1, 2, 3},
                    {(byte) 0xBB, 0x13, 0x08, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3, 0}}) {
                link.write(frame);
                for (int i = 0; i < 100 && socket.getInputStream().available() > 0; i++) {
                    Thread.sleep(10);
                }
            }
            // a 0x14 frame after them is still taken
            client.resultCode = -1;
            link.write(new byte[]{(byte) 0xBB, 0x14, 0x01, 0, 0, 0, 0, 0, 0});
            for (int i = 0; i < 100 && client.resultCode != 0; i++) {
                Thread.sleep(10);
            }
            assertEquals(0, client.resultCode);
        } finally {
            client.disconnectBt();
        }
    }
}
