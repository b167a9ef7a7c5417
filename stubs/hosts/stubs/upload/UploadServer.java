/*
 * Stand-in for the log upload endpoint that LogFileUploadTask posts to: an HTTP server on
 * 127.0.0.1 (ephemeral port) that takes a multipart/form-data POST, splits it at the boundary its
 * Content-Type names and keeps each file part (field name, file name, bytes). It answers 200 with
 * the number of bytes it took, and 400 to a body that is not multipart.
 */
package stubs.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UploadServer implements AutoCloseable {

    public static final class Part {
        public final String name, fileName;
        public final byte[] content;

        Part(String name, String fileName, byte[] content) {
            this.name = name;
            this.fileName = fileName;
            this.content = content;
        }
    }

    /** The file parts received, in order. */
    public final List<Part> parts = Collections.synchronizedList(new ArrayList<Part>());
    private final HttpServer server;

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Matcher m = Pattern.compile("multipart/form-data;\\s*boundary=(\\S+)").matcher(type);
            byte[] body = readAll(exchange.getRequestBody());
            int taken = m.find() && "POST".equals(exchange.getRequestMethod())
                    ? split(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1)) : -1;
            byte[] reply = String.valueOf(Math.max(taken, 0)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(taken < 0 ? 400 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    /** Keeps the parts between the boundary lines; returns the bytes of file content taken. */
    private int split(byte[] body, byte[] boundary) {
        int taken = 0;
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2; // the line end after the boundary
            int next = indexOf(body, boundary, start);
            if (next < 0 || start > body.length) {
                break;
            }
            byte[] blank = {'\r', '\n', '\r', '\n'};
            int headEnd = indexOf(body, blank, start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                parts.add(new Part(name.find() ? name.group(1) : null,
                        file.find() ? file.group(1) : null, content));
                taken += content.length;
            }
            at = next;
        }
        return taken;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
