/*
 * Stand-in for a classic Bluetooth ID-card reader: behind Robolectric's BluetoothSocket, on the
 * socket a client opened it reads each frame the client writes - a B frame [length 2][A frame][xor]
 * (its header is blank in this code, so nothing comes before the length) - and writes back the
 * reply stubs.reader.CardReader computes for the A frame inside, once the client waits for it.
 * It stops and ends the client's input when the socket is closed.
 */
package stubs.bt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import stubs.reader.CardReader;

public class BtReader {

    /** The reader's card, device text and the A commands it received. */
    public final CardReader device = new CardReader();
    public final BluetoothDevice bluetoothDevice;
    private final Thread host;
    private volatile Thread thread;

    /** A bonded reader with this address and name; the calling thread is the one that waits for it. */
    public BtReader(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bluetoothDevice = adapter.getRemoteDevice(address);
        shadowOf(bluetoothDevice).setName(name);
        shadowOf(bluetoothDevice).setBondState(BluetoothDevice.BOND_BONDED);
        host = Thread.currentThread();
    }

    /** Answers on the socket a client opened to this reader. */
    public void answer(final BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        final InputStream in = shadow.getOutputStreamSink();
        final OutputStream out = shadow.getInputStreamFeeder();
        thread = new Thread(() -> {
            try {
                byte[] pending = new byte[0];
                while (socket.isConnected()) {
                    int n = in.available();
                    if (n == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    int old = pending.length;
                    pending = Arrays.copyOf(pending, old + n);
                    in.read(pending, old, n);
                    int len;
                    while (pending.length >= 2
                            && pending.length >= 2 + (len = ((pending[0] & 0xff) << 8) | (pending[1] & 0xff))) {
                        byte[] reply = device.receive(Arrays.copyOfRange(pending, 2, 2 + len - 1), len - 1);
                        pending = Arrays.copyOfRange(pending, 2 + len, pending.length);
                        long end = System.nanoTime() + 5_000_000_000L;
                        while (host.getState() != Thread.State.TIMED_WAITING && System.nanoTime() < end) {
                            Thread.yield();
                        }
                        out.write(reply);
                        out.flush();
                    }
                }
                out.close();
            } catch (IOException | InterruptedException e) {
                // the link is gone
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Whether the reader still serves the link. */
    public boolean serving() {
        return thread != null && thread.isAlive();
    }
}
