/*
 * Runs on WebSocketClient's connect thread: opens the socket (TLS for wss), sends the RFC 6455
 * upgrade request, checks the 101 reply and its Sec-WebSocket-Accept, reports onOpen and then
 * reads frames until the server closes. Failures go to onError.
 */
package com.cyrelio.websockets;

import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

class ConnectTask implements Runnable {
    final WebSocketClient client;

    ConnectTask(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        Socket socket = null;
        // Lets the catch block tell a failed connect (onError only) from a dropped open link
        // (onError and onClose).
        boolean opened = false;
        try {
            URI uri = client.uri;
            boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
            int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) {
                path += "?" + uri.getRawQuery();
            }
            socket = secure ? client.createSslSocketFactory().createSocket(uri.getHost(), port)
                    : new Socket(uri.getHost(), port);

            // The random key whose derived value the server must return in Sec-WebSocket-Accept.
            String key = client.generateKey();
            StringBuilder request = new StringBuilder();
            request.append("GET ").append(path).append(" HTTP/1.1\r\n");
            request.append("Host: ").append(uri.getHost());
            // The port goes into the Host header only when the URI named one.
            if (uri.getPort() != -1) {
                request.append(':').append(port);
            }
            request.append("\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n");
            request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
            request.append("Sec-WebSocket-Version: 13\r\n");
            // Extra headers from the client follow the standard ones, one per line.
            if (client.headers != null) {
                for (Object name : client.headers.keySet()) {
                    request.append(name).append(": ").append(client.headers.get(name)).append("\r\n");
                }
            }
            // The blank line ends the request headers.
            request.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();

            HybiParser.WsDataInputStream stream = new HybiParser.WsDataInputStream(socket.getInputStream());
            String statusLine = client.readLine(stream);
            if (statusLine == null) {
                throw new IOException("Received no reply from server.");
            }
            // Splitting into at most three parts lets the reason text hold spaces; "HTTP/1.1 101
            // Switching Protocols" gives status[1] = "101".
            String[] status = statusLine.split(" ", 3);
            if (status.length < 2 || !"101".equals(status[1])) {
                throw new IOException("Handshake refused: " + statusLine);
            }
            boolean accepted = false;
            String line;
            // Header lines are read until the blank line that ends them or the end of the stream.
            while ((line = client.readLine(stream)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && "Sec-WebSocket-Accept".equalsIgnoreCase(line.substring(0, colon).trim())) {
                    // The value is compared with the one computed from the key sent above, and any
                    // mismatch aborts the connect.
                    String expected = client.computeAcceptKey(key);
                    if (!expected.equals(line.substring(colon + 1).trim())) {
                        throw new IOException("Bad Sec-WebSocket-Accept header value.");
                    }
                    accepted = true;
                }
            }
            if (!accepted) {
                throw new IOException("No Sec-WebSocket-Accept header.");
            }

            // Publishing the socket under the lock lets CloseTask find and close it from now on.
            synchronized (client.lock) {
                client.socket = socket;
            }
            opened = true;
            client.onOpen();
            // Blocks this thread reading frames until a close frame arrives or the stream ends.
            client.parser.start(stream);
            // True only if CloseTask has not already taken the socket; only then does this task
            // answer the close and report it.
            if (release(socket, true)) {
                int code = client.parser.closeCode;
                // With no close frame (code -1), the close is reported as 1006, the
                // abnormal-closure code.
                client.onClose(code == -1 ? 1006 : code, client.parser.closeReason);
            }
        } catch (Exception e) {
            if (!opened) {
                LogUtils.e("websocket connect " + e);
                // Before the socket is published nothing else holds it, so it is closed here
                // directly.
                closeQuietly(socket);
                client.onError(e);
            } else if (release(socket, false)) {
                // 连接异常断开
                LogUtils.e("websocket " + e);
                client.onError(e);
                // A link lost after opening reports both the error and a 1006 close, but only if
                // CloseTask has not closed it already.
                client.onClose(1006, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * 连接仍是本任务打开的那个时才释放它(CloseTask 已关闭时什么也不做)
     */
    private boolean release(Socket socket, boolean answerClose) {
        // Uses the same lock as CloseTask, so exactly one of them clears the socket and reports
        // the close.
        synchronized (client.lock) {
            if (client.socket != socket) {
                return false;
            }
            client.socket = null;
            // Echoes the server's close code back; after an end of stream with no close frame,
            // nothing is sent.
            if (answerClose && client.parser.closeCode != -1) {
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(client.parser.closeFrame(client.parser.closeCode, ""));
                    out.flush();
                } catch (IOException e) {
                    LogUtils.w("close reply " + e.getMessage());
                }
            }
            closeQuietly(socket);
            return true;
        }
    }

    /**
     * Close errors are ignored because the socket is being dropped anyway.
     */
    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
