/*
 * Stand-in for an ID-card reader on a serial port: a CardReader on the master side of a
 * pseudo-terminal (opened by the KT_serial_port stand-in library). The client opens path() as its
 * tty; each command it writes is answered after 20 ms (a device takes longer to answer than the
 * client to start waiting).
 */
package stubs.reader;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class SerialReader implements AutoCloseable {

    static {
        System.loadLibrary("KT_serial_port");
    }

    private static native String openPty(FileDescriptor master);

    public final CardReader device = new CardReader();
    private final FileDescriptor master = new FileDescriptor();
    private final String path;
    private final FileInputStream in;
    private final FileOutputStream out;
    private final Thread thread;

    public SerialReader() throws IOException {
        path = openPty(master);
        if (path == null) {
            throw new IOException("no pseudo-terminal");
        }
        in = new FileInputStream(master);
        out = new FileOutputStream(master);
        device.link = frame -> {
            try {
                out.write(frame);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        thread = new Thread(this::serve, "serial-reader");
        thread.setDaemon(true);
        thread.start();
    }

    /** The tty path the client opens. */
    public String path() {
        return path;
    }

    private void serve() {
        byte[] buffer = new byte[4096];
        try {
            int n;
            // the master read fails with EIO once the client has closed its side
            while ((n = in.read(buffer)) > 0) {
                byte[] replies = device.receive(buffer, n);
                if (replies.length > 0) {
                    Thread.sleep(20);
                    out.write(replies);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
