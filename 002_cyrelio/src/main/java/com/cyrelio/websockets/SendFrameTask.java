/*
 * Writes one prebuilt frame to the client's socket. It runs on the client's worker handler thread,
 * so frames are sent in the order they were posted. The write holds client.lock, and a missing
 * socket is reported through onError instead.
 */
package com.cyrelio.websockets;

import com.cyrelio.sdk.utils.LogUtils;

import java.io.OutputStream;

class SendFrameTask implements Runnable {
    final WebSocketClient client;
    final byte[] frame;

    SendFrameTask(WebSocketClient client, byte[] frame) {
        this.client = client;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            synchronized (client.lock) {
                if (client.socket == null) {
                    LogUtils.i("sendFrame Socket not connected");
                    client.onError(new Exception("sendFrame Socket not connected"));
                    return;
                }
                OutputStream outputStream = client.socket.getOutputStream();
                outputStream.write(frame);
                outputStream.flush();
            }
        } catch (Exception e) {
            client.onError(e);
        }
    }
}
