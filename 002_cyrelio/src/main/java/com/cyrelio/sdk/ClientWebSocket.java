/*
 * Turns each WebSocket event into a message on the Handler passed in, so the events are handled on
 * that Handler's thread and not on the socket's thread. Open and close send no payload. A text
 * frame sends the message string, and an error sends the exception.
 */
package com.cyrelio.sdk;

import android.os.Handler;

import java.net.URI;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket 进行通信
 */
public class ClientWebSocket extends WebSocketClient {

    /**
     * These are the what codes that ClientHandler switches on. They must stay distinct from the
     * 4097 and 4098 codes that the same handler also reads.
     */
    public static final int ONOPEN = 32;
    public static final int ONCLOSE = 33;
    public static final int ONERROR = 34;
    public static final int ONMESSAGE = 35;
    private Handler handler;

    public ClientWebSocket(URI serverUri, Handler h) {
        super(serverUri);
        handler = h;
    }

    @Override
    public void onOpen(ServerHandshake shake) {
        handler.obtainMessage(ONOPEN).sendToTarget();
    }

    @Override
    public void onMessage(String message) {
        handler.obtainMessage(ONMESSAGE, message).sendToTarget();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        handler.obtainMessage(ONCLOSE).sendToTarget();
    }

    @Override
    public void onError(Exception ex) {
        handler.obtainMessage(ONERROR, ex).sendToTarget();
    }

    /**
     * 设置受信任的证书
     */
    public void setTrustManagers(TrustManager[] trustManagers) {
        // Any failure here is only printed, so the socket keeps whatever factory it had before.
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sslContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
