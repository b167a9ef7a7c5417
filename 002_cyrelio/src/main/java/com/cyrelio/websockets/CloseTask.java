/*
 * Runs on WebSocketClient's worker thread after the pending sends: sends the close frame (1000),
 * closes the socket and reports onClose.
 */
package com.cyrelio.websockets;

import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

class CloseTask implements Runnable {
    final WebSocketClient client;

    CloseTask(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // Holding the client lock keeps ConnectTask's release from closing the same socket at the
        // same time.
        synchronized (client.lock) {
            Socket socket = client.socket;
            if (socket == null) {
                return;
            }
            // Clearing the field first marks the link as closed, so ConnectTask then sees a
            // different socket and skips its own onClose.
            client.socket = null;
            try {
                OutputStream out = socket.getOutputStream();
                out.write(client.parser.closeFrame(1000, ""));
                out.flush();
            } catch (IOException e) {
                LogUtils.w("close frame " + e.getMessage());
            }
            try {
                socket.close();
            } catch (IOException e) {
                LogUtils.w("close socket " + e.getMessage());
            }
        }
        // Reached only when this task closed a live socket, since a null socket returns earlier;
        // it is called outside the lock.
        client.onClose(1000, "");
    }
}
