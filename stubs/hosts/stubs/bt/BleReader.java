/*
 * Stand-in for a BLE ID-card reader: under Robolectric's Bluetooth shadows it offers the GATT
 * service BleGattCallback looks for (the notify characteristic 1E4D with its configuration
 * descriptor, the write characteristic 8841), lets connectGatt connect once the client waits for
 * it, takes each frame the client writes and notifies the reply in 20-byte pieces. Robolectric
 * fires no notifications, so the pieces go to the client's BluetoothGattCallback the way the
 * platform delivers them (setValue, then onCharacteristicChanged).
 * A frames go to stubs.reader.CardReader. Unicom frames (8 x 0x55, type, length low byte first,
 * [sequence][class][command][data], XOR of all after the 0x55s) it answers itself, with
 * [sequence][class][command][status][data]: status 0x10 when the frame's length or checksum is
 * wrong, 0x11 for a command it lacks; the read command (class 10, command 4) gets status 0 and,
 * as data, the reply frame of its own card read (0x30 0x10): 7-byte header, then the body.
 */
package stubs.bt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.reader.CardReader;

public class BleReader implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final UUID WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The reader's card, device text and the A commands it received. */
    public final CardReader device = new CardReader();
    /** Every unicom frame received, in order. */
    public final List<byte[]> unicomCommands = Collections.synchronizedList(new ArrayList<byte[]>());
    /** When set, the next unicom reply goes out with a wrong checksum (a corrupted link). */
    public volatile boolean corruptNext;
    public final BluetoothDevice bluetoothDevice;

    private final BluetoothManager manager;
    private final Thread host;
    private final ExecutorService link = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ble-reader");
        thread.setDaemon(true);
        return thread;
    });
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback client;
    private BluetoothGattCharacteristic notify;

    /** A reader with this address and name; the calling thread is the one that waits for it. */
    public BleReader(Context context, String address, String name) {
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothDevice = manager.getAdapter().getRemoteDevice(address);
        shadowOf(bluetoothDevice).setName(name);
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(this);
        host = Thread.currentThread();
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        client = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        BluetoothGattService service = new BluetoothGattService(SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        later(() -> {
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                    bluetoothDevice);
            shadow.notifyConnection(bluetoothDevice.getAddress());
        });
    }

    /** Runs the task on the reader's own thread once the client waits for an answer. */
    private void later(Runnable task) {
        link.execute(() -> {
            long end = System.nanoTime() + 5_000_000_000L;
            while (host.getState() != Thread.State.TIMED_WAITING && System.nanoTime() < end) {
                Thread.yield();
            }
            task.run();
        });
    }

    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            client.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] frame = c.getValue().clone();
            later(() -> send(answer(frame)));
        }
    }

    private void send(byte[] reply) {
        for (int i = 0; i < reply.length; i += 20) {
            byte[] piece = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20));
            notify.setValue(piece);
            client.onCharacteristicChanged(gatt, notify, piece);
        }
    }

    private byte[] answer(byte[] frame) {
        if (frame.length < 15 || frame[0] != 0x55 || frame[7] != 0x55) {
            return device.receive(frame, frame.length);
        }
        unicomCommands.add(frame);
        int len = (frame[9] & 0xff) | (frame[10] & 0xff) << 8;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int status = 0x11;
        if (11 + len != frame.length || xor(frame) != frame[frame.length - 1]) {
            status = 0x10;
        } else if (frame[12] == 10 && frame[13] == 4) {
            status = 0;
            byte[] a = device.receive(new byte[]{0x69, 0x00, 0x03, 0x30, 0x10, 0x20}, 6);
            data.write(a, 0, a.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 8; i++) {
            out.write(0x55);
        }
        int replyLen = 4 + data.size() + 1;
        out.write(0x02);
        out.write(replyLen);
        out.write(replyLen >> 8);
        out.write(frame, 11, 3);
        out.write(status);
        out.write(data.toByteArray(), 0, data.size());
        out.write(0);
        byte[] reply = out.toByteArray();
        reply[reply.length - 1] = (byte) (xor(reply) ^ (corruptNext ? 0xff : 0));
        corruptNext = false;
        return reply;
    }

    private static byte xor(byte[] frame) {
        byte x = 0;
        for (int i = 8; i < frame.length - 1; i++) {
            x ^= frame[i];
        }
        return x;
    }
}
