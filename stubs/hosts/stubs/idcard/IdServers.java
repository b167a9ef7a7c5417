/*
 * Stand-in for the hosts behind IDCardConfig.SERVER_HOST, all on 127.0.0.1:
 *  - the verification server (ephemeral port, for IDCardConfig.SERVER_PORT): reads the terminal's
 *    C__VERIFY__token__serial__version__date__note__adore__phone__imei and answers the line
 *    C__VERIFY__ACCESS__127.0.0.1_<data port>_<session> (a new session each time) to a terminal
 *    that sent a token and a serial, C__VERIFY__DENY to any other;
 *  - the data server that reply names: reads the session frame (AA AA AA 05 00 00 len session 00) and
 *    answers AA AA AA 05 <status> 00 00 with status 0 for a session it issued, 7 for any other. The
 *    card exchange that follows runs on the hidden card template and is not modelled: it closes;
 *  - startOnline(): the HTTP endpoint NetTools.getOnline asks, GET /online on the port the code
 *    fixes (64580), answering {"sessions":<sessions issued>,"client":"<asking address>"}.
 */
package stubs.idcard;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class IdServers implements AutoCloseable {

    public static final int ONLINE_PORT = 64580;

    private final ServerSocket verify;
    private final ServerSocket data;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private HttpServer online;
    /** Requests each server has had. */
    public final AtomicInteger verifyRequests = new AtomicInteger();
    public final AtomicInteger dataRequests = new AtomicInteger();

    public IdServers() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        verify = new ServerSocket(0, 50, lo);
        data = new ServerSocket(0, 50, lo);
        accept(verify, this::verify);
        accept(data, this::data);
    }

    public String verifyPort() {
        return String.valueOf(verify.getLocalPort());
    }

    public void startOnline() throws IOException {
        online = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ONLINE_PORT), 0);
        online.createContext("/online", exchange -> {
            String client = exchange.getRemoteAddress().getAddress().getHostAddress();
            byte[] body = ("{\"sessions\":" + sessions.size() + ",\"client\":\"" + client + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        online.start();
    }

    private interface Handler {
        void handle(Socket s) throws IOException;
    }

    private static void accept(ServerSocket server, Handler handler) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(5000);
                    handler.handle(s);
                } catch (IOException e) {
                    // closed, or one bad connection
                }
            }
        }, "IdServers-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private void verify(Socket s) throws IOException {
        verifyRequests.incrementAndGet();
        byte[] buf = new byte[4096];
        int n = s.getInputStream().read(buf);
        String[] f = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8).split("__", -1) : new String[0];
        String reply = "C__VERIFY__DENY";
        if (f.length >= 4 && "C".equals(f[0]) && "VERIFY".equals(f[1]) && !f[2].isEmpty() && !f[3].isEmpty()) {
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.add(session);
            reply = "C__VERIFY__ACCESS__127.0.0.1_" + data.getLocalPort() + "_" + session;
        }
        s.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private void data(Socket s) throws IOException {
        dataRequests.incrementAndGet();
        InputStream in = s.getInputStream();
        byte[] head = in.readNBytes(7);
        if (head.length < 7 || head[3] != 5) return;
        byte[] token = in.readNBytes((head[6] & 0xFF) - 1);
        in.readNBytes(1); // the frame's last byte
        String[] f = new String(token, StandardCharsets.UTF_8).split("_");
        boolean known = f.length == 3 && sessions.contains(f[2]);
        s.getOutputStream().write(new byte[] {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, 5, (byte) (known ? 0 : 7), 0, 0});
    }

    @Override
    public void close() throws IOException {
        verify.close();
        data.close();
        if (online != null) online.stop(0);
    }
}
