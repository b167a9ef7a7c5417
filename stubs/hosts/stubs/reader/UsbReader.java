/*
 * Stand-in for an ID-card reader on USB: attach() puts a device with the reader's vendor and
 * product id (one interface, a bulk IN and a bulk OUT endpoint) into Robolectric's UsbManager, and
 * this shadow of UsbDeviceConnection (Robolectric's own one cannot carry IN data) hands what the
 * client sends OUT to a CardReader and gives its replies back on IN in 64-byte packets, once the
 * sending thread waits for them (a reader takes longer to answer than the client to start
 * waiting). An IN transfer with nothing to read returns -1 after its timeout, cut to 100 ms to
 * keep tests quick.
 * Use with @Config(shadows = UsbReader.class).
 */
package stubs.reader;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class UsbReader {

    /** The reader behind every connection opened while a test runs. */
    static volatile CardReader device;
    private static final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    private byte[] current;
    private int offset;
    private volatile Thread sender;

    /** Plugs in a reader with the given ids and returns it. */
    public static CardReader attach(Context context, int vendorId, int productId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", 0xff, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId,
                0, 0, 0, "reader", "reader", "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(usbDevice, true);
        packets.clear();
        device = new CardReader();
        device.link = packets::add;
        return device;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] replies = device.receive(buffer, length);
            if (replies.length > 0) {
                sender = Thread.currentThread();
                packets.add(replies);
            }
            return length;
        }
        try {
            if (current == null || offset == current.length) {
                current = packets.poll(Math.min(timeout, 100), TimeUnit.MILLISECONDS);
                offset = 0;
                if (current == null) {
                    return -1;
                }
                for (int i = 0; i < 100 && sender != null && sender.getState() == Thread.State.RUNNABLE; i++) {
                    Thread.sleep(5);
                }
            }
            int n = Math.min(Math.min(length, 64), current.length - offset);
            System.arraycopy(current, offset, buffer, 0, n);
            offset += n;
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
